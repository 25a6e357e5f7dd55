/*
 * Runs the first registration screen: the user picks a country from a list dialog and types a
 * phone number, which is checked locally and then sent to the server for verification.
 * applyListener binds the views, prefills the country and number from VPHOData and wires the
 * Continue button. Continue leads through a confirmation dialog to VerificationTask, which calls
 * doVerifyNumber off the main thread and maps its numeric result either to openStepTwo or to an
 * error dialog through messageHandler. Dialogs are managed by the Activity by id, so
 * onCreateDialog builds each one once and onPrepareDialog refreshes it before every show. While
 * the screen is resumed, an SMS receiver watches for a PIN and, when registration data is already
 * stored, offers to jump to step two.
 */
package com.altetia.ui.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SmsMessage;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.VPHOData;
import com.altetia.bean.Country;
import com.altetia.constant.AnalyticsConstant;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOHttpManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOProgressDialog;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;
import com.altetia.util.VPHOUtil;
import com.altetia.widget.LinearLayoutSKB;
import com.altetia.widget.SoftKeyboardShownListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Back is swallowed by onBackPressed and onKeyDown. The activity calls finish() in just two
 * places, both right after starting RegistrationStepTwoActivity: openStepTwo and the OK button of
 * the IDD_SMS_MESSAGE dialog.
 */
public class RegistrationStepOneActivity extends Activity {
	private static final String LOG_TAG = "VPHO:RegistrationStepOne";
	
	private GoogleAnalytics mGaInstance; // Analytics instance
	private Tracker mGaTracker; // Analytics tracker
	
	private EditText etCountryCode = null;
	private EditText etPhoneCode = null;
	private EditText etPhoneNumber = null;
	private Button btnContinue = null;
	private ListView lvCountries = null;
	private LinearLayout layRegDesc = null;
	
	private VPHOProgressDialog pdLoad = null;
	private OrderAdapter mCountryAdapter = null;
	/**
	 * Built in applyListener with one Country per entry of Country.sCountries, in that order.
	 * Positions in this list therefore match adapter positions and mCurrentCountryPos.
	 */
	private ArrayList<Country> mCountryList = null;		// contains list of countries
	private Country mCurrentCountry = null;
	/**
	 * Phone code of the selected country, as returned by getPhoneCd or getPhoneCodeByCountyPrefix.
	 * Its length decides how many characters countryClickListener strips from a number typed with
	 * a leading '+'.
	 */
	private String mCurrentCountryCode = "";			// use for parsing phone number
	/**
	 * Country prefix of the selection. Upper-cased, it is sent as the country field of the
	 * verification request, and openStepTwo passes it to step two and saves it to preferences.
	 */
	private String mCurrentCountryPrefix = "";
	/**
	 * Index of the chosen row in mCountryList, or -1 until the user picks from the dialog.
	 * onPrepareDialog scrolls the list back to it.
	 */
	private int mCurrentCountryPos = -1;
	/**
	 * True until the country dialog has been prepared once; it gates the one-time window and
	 * button styling in onPrepareDialog.
	 */
	private boolean isFirstTime = true;
	/**
	 * When true, Continue skips the empty-country check and goes straight to number validation.
	 */
	private boolean isCountryDisabled = false;
	/**
	 * Saved registration number and country prefix, reloaded from preferences on every onResume.
	 * The SMS receiver stores a PIN only when both are non-empty.
	 */
	String spPhoneNumber = ""; 
	String spCountryCode = "";
	
	/**
	 * Created in onCreate on the main thread. VerificationTask hands its outcome here as a Message
	 * whose what is a dialog id or an error code.
	 */
	private Handler messageHandler;
	
	/**
	 * Dialog ids for showDialog. They share one id space with the error codes below, several of
	 * which are also passed to showDialog and onCreateDialog directly.
	 */
	private static final int IDD_SHOW_COUNTRY = 100;
	private static final int IDD_PROGRESS_DIALOG = 101;
	private static final int IDD_COUNTRY_EMPTY = 102;
	private static final int IDD_VERIFY_PHONE = 103;
	private static final int IDD_SUPPORT = 104;
	private static final int IDD_SUPPORT_PHONE = 105;
	
	// alert with service return codes
	private static final int ERRORCODE_UNKNOWN = 1;
	/**
	 * Result codes that VerificationTask.onPostExecute compares against the value from
	 * doVerifyNumber. ERRORCODE_UNKNOWN above is also what doVerifyNumber returns when the reply
	 * cannot be read.
	 */
	private static final int ERRORCODE_PHONEFOMAT = 99986;
	private static final int ERRORCODE_SMSLIMIT = 99987;
	private static final int ERRORCODE_INTERNETNOTAVAILABLE = 99881;
	private static final int ERRORCODE_DEVIDLIMIT = 99971;
	private static final int ERRORCODE_DEVIDLIMIT2 = 99972;
	private static final int ERRORCODE_NODEVID = 99973;
	private static final int ERRORCODE_SYSPASS = 99974;
	private static final int ERRORCODE_SMSNOTSENT = 99981;
	private static final int ERRORCODE_WRONG_COUNTRY = 99977;
	private static final int ERRORCODE_USEREXIST = 99980;
	private static final int ADDINFO_PHONEINREGPIN = 99880;
	
	/**
	 * Dialog offering to continue to step two once a PIN is stored.
	 */
	private static final int IDD_SMS_MESSAGE = 109;
	private static final int SMS_SENT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//BugSense to Log errors.
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        
		Log.d(LOG_TAG, "Registration step 1 onCreate");
		
		// get tracker
		mGaInstance = GoogleAnalytics.getInstance(this);
	    mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
	    
		// requestWindowFeature has to run before setContentView, otherwise Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.new_registration_step1);
		
		// Records in the login preferences that the user has reached this step.
		VPHOConfigManager.setConfigString(this, VPHOConstant.VPHO_REGISTRATION_LOCATION, "REGISRATIONSTEPONE", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
		
		// Must run before the low-density keyboard listener below can fire, because that listener
		// uses layRegDesc, which applyListener looks up.
		applyListener();
		
		// Maps a what value to a dialog; ERRORCODE_PHONEFOMAT shows the same wrong-number dialog
		// as IDD_SUPPORT_PHONE. Every branch checks isFinishing so that no dialog is attached to a
		// closing activity, and unknown values are ignored.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ERRORCODE_UNKNOWN:
						if(!isFinishing())
							showDialog(ERRORCODE_UNKNOWN);
						break;
				case ERRORCODE_PHONEFOMAT:
						if(!isFinishing())
							showDialog(IDD_SUPPORT_PHONE);
						break;
				case IDD_SUPPORT:
					if(!isFinishing())
						showDialog(IDD_SUPPORT);
					break;
				case IDD_SUPPORT_PHONE: 
					if(!isFinishing())
						showDialog(IDD_SUPPORT_PHONE);
					break;
				default:
						break;
				}
			}
		};
		
		// verify resolution of the screen. 
		DisplayMetrics metrics= new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Only low-density screens get the keyboard listener. On other densities nothing here
		// changes the visibility of the header or the description.
		switch (metrics.densityDpi) {
		    case DisplayMetrics.DENSITY_LOW:
	            
	            /*
				 * Register the keyboard listener and hide the header to show the text fields. 
				 */
				View mainLayout = findViewById(R.id.rootview);
				
				// The listener is attached only when the root view is a LinearLayoutSKB, the
				// layout that reports the keyboard being shown and hidden.
				if (mainLayout instanceof LinearLayoutSKB) {
					((LinearLayoutSKB)mainLayout).setSoftKeyboardShownListener(new SoftKeyboardShownListener(){

						@Override
						public void onSoftKeyboardShown(boolean isShowing) {
							Log.d(LOG_TAG, "VPHO:RegistrationStepOne" + " -- Keyboard listener activated. Showing: " + isShowing);
							LinearLayout header = (LinearLayout)findViewById(R.id.titleLay);
							if(isShowing) {
								header.setVisibility(View.GONE);
								layRegDesc.setVisibility(View.GONE);
							} else {
								header.setVisibility(View.VISIBLE);
								layRegDesc.setVisibility(View.VISIBLE);
							}
						}
					});
				}

		        break;
		    default:
		        break;
		}
	}	
	@Override
	protected void onStart() {
	  super.onStart();
	  // Reports the start of this screen to EasyTracker; onStop sends the matching stop.
	  EasyTracker.getInstance().activityStart(this);
	}
	@Override
	protected void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Set true here and false in onPause, so it is true exactly while this screen is resumed.
		LogInPack.isRegistrationOpened = true;
		
		// The receiver is registered in onResume and unregistered in onPause, so PINs are picked
		// up only while the screen is in the foreground. The two calls must stay paired, or
		// unregisterReceiver throws IllegalArgumentException.
		IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(smsReceiver, smsFilter);
		
		// Reloaded on every resume because openStepTwo writes these values and the SMS receiver
		// reads them.
		spPhoneNumber = VPHOConfigManager.getConfigString(this, VPHOConstant.VPHO_REGISTRATION_PHONE_NUMBER, "", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
		spCountryCode = VPHOConfigManager.getConfigString(this, VPHOConstant.VPHO_REGISTRATION_COUNTRY_CODE, "", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
		
		// If registration data and a PIN are already saved, offer to continue with step 2.
		if(spPhoneNumber.length() > 0 && spCountryCode.length() > 0){
			String spPin = VPHOConfigManager.getConfigString(this, VPHOConstant.VPHO_REGISTRATION_PIN, "", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
			if(spPin.length() > 0) {
				showDialog(IDD_SMS_MESSAGE);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(smsReceiver);
		LogInPack.isRegistrationOpened = false;
	}
	
	/**
	 * Looks up the views, builds the country list and adapter, wires the Continue, description and
	 * country-field listeners, and prefills the country and number from VPHOData. onCreate calls
	 * it once, before anything that uses these fields.
	 */
	private void applyListener(){
		
		etCountryCode = (EditText)findViewById(R.id.new_reg_country);
		etPhoneNumber = (EditText)findViewById(R.id.new_reg_phone);
		etPhoneCode = (EditText)findViewById(R.id.new_reg_phonecode);
		btnContinue = (Button)findViewById(R.id.new_reg_continue);
		layRegDesc = (LinearLayout)findViewById(R.id.lay_reg1_desc);
		
		mCountryList = new ArrayList<Country>();
		int i;
		for (i=0; i<Country.sCountries.length; i++) {
			mCountryList.add(new Country(Country.sCountries[i]));
		}   
		
		mCountryAdapter = new OrderAdapter(this, mCountryList);

		btnContinue.requestFocus();
		
		if(btnContinue != null){
			btnContinue.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Log.d(LOG_TAG, "onClickListener btnContinue + " + etCountryCode.getText().toString());
					
					// Without a chosen country the request would have no country prefix, so the
					// user gets the empty-country dialog instead.
					if(mCurrentCountry == null && !isCountryDisabled){
						if(!isFinishing()){
							mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PHONE_NUMBER", "CONTINUE_CLICKED.EMPTY_COUNTRY", null);
							showDialog(IDD_COUNTRY_EMPTY);
						}
					}else {
						
						// drop a leading zero (0) from the phone number
						if (etPhoneNumber.getText().toString().startsWith("0")) {
							// Writes the value back to the field because the verification dialog
							// and the request both read it again. Only one zero is removed, so
							// '00123' becomes '0123'.
							etPhoneNumber.setText(etPhoneNumber.getText().toString().substring(1));
						}
		
						/*
						 *	Check the phone number regex.
						 *	If phone number does not meet the regex we show an error message,
						 *	otherwise we ask to verify the number.
						 */
						
						Log.d(LOG_TAG, "countryCode:" + mCurrentCountryCode + " prefix:" + mCurrentCountryPrefix);
						
						// Validates the phone code and number joined into one string; for example,
						// code '44' and number '7911123456' give '447911123456'. Only a passing
						// number goes on to the internet check and then to IDD_VERIFY_PHONE.
						if (StringUtil.isPhoneNumberCorrect(etPhoneCode.getText().toString() + etPhoneNumber.getText().toString())) {
							
							// Checked before asking for confirmation, so an offline device gets
							// the ERRORCODE_INTERNETNOTAVAILABLE dialog at once instead of a
							// failing request.
							if (NativeLib.isInternetAvailable()) {
								if(!isFinishing()){
									mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PHONE_NUMBER", "CONTINUE_CLICKED.START_VERIFYING_PHONE", AnalyticsConstant.REGISTRATION_STEP_ONE_VERIFYING);
									showDialog(IDD_VERIFY_PHONE);
								}
							} else {
								if(!isFinishing()){
									mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PHONE_NUMBER", "CONTINUE_CLICKED.NO_INTERNET", AnalyticsConstant.NO_INTERNET);
									showDialog(ERRORCODE_INTERNETNOTAVAILABLE);
								}
							}
						} else {
							if(!isFinishing()){
								mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PHONE_NUMBER", "CONTINUE_CLICKED.WRONG_PHONE_NUMBER_REGEX", AnalyticsConstant.REGISTRATION_STEP_ONE_WRONG_PHONE_BY_REGEX);
								showDialog(IDD_SUPPORT_PHONE);
							}
						}
					}
				}
				
			});
			
			if(layRegDesc != null){
				// Tapping the description block opens RegistrationDescriptionActivity on top of
				// this screen.
				layRegDesc.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						showRegistrationDescription();
					}
				});
			}
		}
		
		if (etCountryCode != null) {
			// On ACTION_DOWN the soft keyboard is hidden and the country picker opens. Returning
			// false lets the EditText still process the touch as usual.
			etCountryCode.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					  if (event.getAction() == MotionEvent.ACTION_DOWN) {

						    InputMethodManager mgr = (InputMethodManager) RegistrationStepOneActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						    mgr.hideSoftInputFromWindow(etCountryCode.getWindowToken(), 0);
					        if(!isFinishing())
								showDialog(IDD_SHOW_COUNTRY);
					  }						
					return false;	
				}
			});
		}
		
		// Prefill runs only when the application object is a VPHOData. It takes the stored number
		// and country prefix from VPHOData.getMe().
		if ((etPhoneNumber != null) && (getApplication() instanceof VPHOData)){
			String phoneNumberComplete = VPHOData.getMe().getMyPhoneNumber();
			String countryPrefix = VPHOData.getMe().getMyCountry();
			
			// With an empty prefix nothing is looked up, and the number is shown as stored minus
			// one leading zero.
			if (!countryPrefix.equals("")) {
				
				// The phone code found for the prefix is stripped from the number below.
				// Pattern.quote makes a '+' in the code match literally, so code '+44' turns
				// '+447911123456' into '7911123456'.
				String countryPhoneCode = Country.getPhoneCodeByCountyPrefix(countryPrefix);

				// Removes only the first occurrence of the code in the number, which is the
				// leading one.
				phoneNumberComplete = phoneNumberComplete.replaceFirst(Pattern.quote(countryPhoneCode), "");
				etPhoneCode.setText(countryPhoneCode);

				// Case-insensitive linear search for the prefix. After the loop, bufferCountry is
				// either the match or simply the last element, so the prefix is compared again
				// before it is taken; an empty list leaves it null.
				Country bufferCountry = null;
				for (i=0; i<mCountryList.size(); i++) {
					bufferCountry = mCountryList.get(i);
					if (bufferCountry.getPrefix().equalsIgnoreCase(countryPrefix)) {
						break;
					}
				}
				if (bufferCountry != null && bufferCountry.getPrefix().equalsIgnoreCase(countryPrefix)) {
					mCurrentCountry = bufferCountry;
					mCurrentCountryPrefix = countryPrefix;
					mCurrentCountryCode = countryPhoneCode;
					etCountryCode.setText(bufferCountry.getCountry());
				}
			}
			
			// Same single-zero trim as the Continue button, so '07911123456' is shown as
			// '7911123456'.
			if (phoneNumberComplete.startsWith("0")) {
				phoneNumberComplete = phoneNumberComplete.substring(1);
			}
			etPhoneNumber.setText(phoneNumberComplete);
		}
	}
	
	/**
	 * Runs before every showDialog, while onCreateDialog runs only once per id, so anything that
	 * depends on the current state is set here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case IDD_SHOW_COUNTRY:
				// Done once: it stretches the dialog window to full screen, restyles the Cancel
				// button and caches the list view, which later shows reuse.
				if (isFirstTime) {
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(dialog.getWindow().getAttributes());
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.MATCH_PARENT;
					dialog.getWindow().setAttributes(lp);
					
					Button negativeButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
					
					if (negativeButton != null) {
						negativeButton.setBackgroundResource(R.drawable.button_yellow_l);
						negativeButton.setTypeface(negativeButton.getTypeface(), Typeface.BOLD);
						negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.unit_desc_size));
						
						ViewGroup.LayoutParams vlp = negativeButton.getLayoutParams();
						if(vlp instanceof LinearLayout.LayoutParams){
							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vlp;
							layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
							layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
							// Weight 0 makes the width come from MATCH_PARENT rather than from
							// weight distribution in the button bar.
							layoutParams.weight = 0.0f;
							negativeButton.setLayoutParams(vlp);
						}
				    }
					
					lvCountries = ((AlertDialog)dialog).getListView();
					isFirstTime = false;
				}
				if (lvCountries != null) {
					// Scrolls to the last chosen country so that reopening the picker starts
					// there. Nothing happens before the first choice.
					if (mCurrentCountryPos > -1) lvCountries.setSelection(mCurrentCountryPos);
				}
				
				break;
			case IDD_VERIFY_PHONE:
				// The cached dialog would otherwise keep the number from when it was created, so
				// the body is formatted again with the current code and number.
				String body = this.getResources().getString(R.string.verify_phone_body);
				body = String.format(body, (etPhoneCode.getText().toString() + etPhoneNumber.getText().toString()));
				((VPHODialog)dialog).setDescription(body);
				break;
			default:
				break;
		}
		super.onPrepareDialog(id, dialog);
	}
	
	private void doVerificationAsyncTask(){
		// Copies the number and prefix into the task at call time, as Strings, so edits made after
		// confirming do not change the request.
		VerificationTask task = new VerificationTask();
		task.setPhoneNumber(etPhoneCode.getText().toString() + etPhoneNumber.getText().toString());
		// Only the copy sent to the server is upper-cased; mCurrentCountryPrefix keeps its
		// original case, and that value is what step two receives.
		task.setCountryIsoCode(mCurrentCountryPrefix.toUpperCase());
		task.execute(2);
	}
	
	@Override
	public void onBackPressed() {
		// Back does nothing on this screen; onKeyDown also keeps the first back press from
		// reaching super.
		return;
	}
	
	@Override	
	protected Dialog onCreateDialog(int id) {
		// Builds each dialog once per id, and the Activity then keeps and reuses it. Ids without a
		// case fall through to super, which returns null.
		Dialog dialog = null;
		switch (id) {
		
		case IDD_SMS_MESSAGE:
			// Offered when a PIN is already stored. OK moves to step two with no extras and
			// finishes this activity; the dialog cannot be cancelled, so OK is the only way out.
			final VPHODialog alertSMSsBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			alertSMSsBuilder.setTitle(this.getResources().getString(R.string.sms_send_title));
			alertSMSsBuilder.setPositiveButton(R.string.ok, new View.OnClickListener() {
				 @Override
				    public void onClick(View v) {
					 Intent stepTwoIntent = new Intent(getApplicationContext(), RegistrationStepTwoActivity.class);
					 
					 startActivity(stepTwoIntent);
					 alertSMSsBuilder.dismiss();
						RegistrationStepOneActivity.this.finish();
				    }
			 });
			alertSMSsBuilder.setCancelable(false);
			alertSMSsBuilder.setDescription(this.getResources().getString(R.string.sms_send_body));
		    dialog = alertSMSsBuilder;
		    break;
		case IDD_PROGRESS_DIALOG:
			String st = getResources().getString(R.string.verifyingphone);
			// Shown by VerificationTask.onPreExecute and dismissed in onPostExecute.
			pdLoad = new VPHOProgressDialog(this, R.style.Theme_Transparent);
			pdLoad.setMessage(st);
			dialog = pdLoad;
		    break;
		case IDD_SHOW_COUNTRY:
			// The country picker is not cancelable and has a key listener that consumes every key,
			// back included. It closes only through Cancel or by picking a row, which
			// countryClickListener handles.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.choose_country);
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.setCancelable(false);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				  @Override
				  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				    return true;
				  }
			});
			builder.setAdapter(mCountryAdapter, countryClickListener);
			AlertDialog alertListView = builder.create();
			dialog = alertListView;
		    break;
		case IDD_SUPPORT_PHONE:
			// Wrong-number dialog, used both for a local regex failure and for
			// ERRORCODE_PHONEFOMAT from the server. Help opens the uri_support_phone address in a
			// browser.
			final VPHODialog supportPhoneDialog = new VPHODialog(this, R.style.Theme_Transparent);
			supportPhoneDialog.setTitle(this.getResources().getString(R.string.wrongphonenumber));
			supportPhoneDialog.setNegativeButton(R.string.ok, new View.OnClickListener() {
				 @Override
				    public void onClick(View v) {
					 supportPhoneDialog.cancel();
				    }
			 });
			supportPhoneDialog.setPositiveButton(R.string.help, new View.OnClickListener() {
				 @Override
				    public void onClick(View v) {
					 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getApplicationContext().getResources().getString(R.string.uri_support_phone)));
					 startActivity(browserIntent);
					 supportPhoneDialog.cancel();
				    }
			 });
			supportPhoneDialog.setCancelable(true);
			supportPhoneDialog.setDescription(this.getResources().getString(R.string.areusurephone));
			dialog = supportPhoneDialog;
		    break;
		case IDD_COUNTRY_EMPTY:
			final VPHODialog alertCountryDialog = new VPHODialog(this, R.style.Theme_Transparent);
			alertCountryDialog.setTitle(this.getResources().getString(R.string.nocountry));
			alertCountryDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
				 @Override
				    public void onClick(View v) {
					 alertCountryDialog.cancel();
				    }
			 });
			alertCountryDialog.setCancelable(true);
			alertCountryDialog.setDescription(this.getResources().getString(R.string.pleaseselectcountry));
			dialog = alertCountryDialog;
		    break;
		case IDD_VERIFY_PHONE:
			// Initial body only; onPrepareDialog overwrites it before each show.
			String body = this.getResources().getString(R.string.verify_phone_body);
			body = String.format(body, (etPhoneCode.getText().toString() + etPhoneNumber.getText().toString()));
			final VPHODialog alertVerifyBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			alertVerifyBuilder.setTitle(this.getResources().getString(R.string.verify_phone_title));
			alertVerifyBuilder.setNegativeButton(R.string.no, new View.OnClickListener() {
				 @Override
				    public void onClick(View v) {
					 alertVerifyBuilder.cancel();
				    }
			 });
			// Yes starts VerificationTask and cancels this dialog, leaving the progress dialog
			// from onPreExecute on screen.
			alertVerifyBuilder.setPositiveButton(R.string.yes, new View.OnClickListener() {
				 @Override
				    public void onClick(View v) {
					 doVerificationAsyncTask();
					 alertVerifyBuilder.cancel();
				    }
			 });
			alertVerifyBuilder.setCancelable(true);
			alertVerifyBuilder.setDescription(body);
		    dialog = alertVerifyBuilder;
		    break;
		case IDD_SUPPORT:
			// Shown for the server codes that onPostExecute maps to IDD_SUPPORT. Support opens the
			// uri_support address in a browser.
			final VPHODialog supportBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			supportBuilder.setTitle(this.getResources().getString(R.string.problemhappen));
			supportBuilder.setNegativeButton(R.string.close, new View.OnClickListener() {
				 @Override
				    public void onClick(View v) {
					 supportBuilder.cancel();
				    }
			 });
			supportBuilder.setPositiveButton(R.string.support, new View.OnClickListener() {
				 @Override
				    public void onClick(View v) {
					 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getApplicationContext().getResources().getString(R.string.uri_support)));
					 startActivity(browserIntent);
					 supportBuilder.cancel();
				    }
			 });
			supportBuilder.setCancelable(true);
			supportBuilder.setDescription(this.getResources().getString(R.string.sms_support));
			dialog = supportBuilder;
		    break;
		case ERRORCODE_INTERNETNOTAVAILABLE:
			// Shown when NativeLib reports no connection at the moment Continue is pressed.
			final VPHODialog alertInternetBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			alertInternetBuilder.setTitle(this.getResources().getString(R.string.problemhappen));
			alertInternetBuilder.setPositiveButton(R.string.ok, new View.OnClickListener() {
				 @Override
				    public void onClick(View v) {
					 alertInternetBuilder.cancel();
				    }
			 });
			alertInternetBuilder.setCancelable(true);
			alertInternetBuilder.setDescription(this.getResources().getString(R.string.makesureinternet));
			dialog = alertInternetBuilder;
		    break;
		case ERRORCODE_DEVIDLIMIT:
			final VPHODialog devidBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			devidBuilder.setTitle(this.getResources().getString(R.string.somethingwrong));
			devidBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
				 @Override
				    public void onClick(View v) {
					 devidBuilder.cancel();
				    }
			 });
			devidBuilder.setCancelable(true);
			devidBuilder.setDescription(this.getResources().getString(R.string.limitverifyphone));
			dialog = devidBuilder;
		    break;
		case ERRORCODE_SMSNOTSENT:
			final VPHODialog alertSMSBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			alertSMSBuilder.setTitle(this.getResources().getString(R.string.problemhappen));
			alertSMSBuilder.setPositiveButton(R.string.ok, new View.OnClickListener() {
				 @Override
				    public void onClick(View v) {
					 alertSMSBuilder.cancel();
				    }
			 });
			alertSMSBuilder.setCancelable(true);
			alertSMSBuilder.setDescription(this.getResources().getString(R.string.smsnotsent));
			dialog = alertSMSBuilder;
		    break;
		case ERRORCODE_SMSLIMIT:
			final VPHODialog alertSMSLimitBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			alertSMSLimitBuilder.setTitle(this.getResources().getString(R.string.problemhappen));
			alertSMSLimitBuilder.setPositiveButton(R.string.ok, new View.OnClickListener() {
				 @Override
				    public void onClick(View v) {
					 alertSMSLimitBuilder.cancel();
				    }
			 });
			alertSMSLimitBuilder.setCancelable(true);
			alertSMSLimitBuilder.setDescription(this.getResources().getString(R.string.smslimit));
			dialog = alertSMSLimitBuilder;
		    break;
		case ERRORCODE_PHONEFOMAT:
			final VPHODialog alertBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			alertBuilder.setTitle(this.getResources().getString(R.string.wrongphonenumber));
			alertBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {
					 dialog.cancel();
				    }
				 @Override
				    public void onClick(View v) {
					 alertBuilder.cancel();
				    }
			 });
			alertBuilder.setCancelable(true);
			alertBuilder.setDescription(this.getResources().getString(R.string.areusurephone));
			dialog = alertBuilder;
		    break;
		case ERRORCODE_UNKNOWN:
			final VPHODialog alertErrorBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			alertErrorBuilder.setTitle(this.getResources().getString(R.string.somethingwrong));
			alertErrorBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
				 @Override
				    public void onClick(View v) {
					 alertErrorBuilder.cancel();
				    }
			 });
			alertErrorBuilder.setCancelable(true);
			alertErrorBuilder.setDescription(this.getResources().getString(R.string.cannotverifyphone));
			dialog = alertErrorBuilder;
		    break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/*
	 * Open registration step 2.
	 */
	private void openStepTwo(String phoneNumber){
		// Passes the number and prefix as extras and also saves them in the login preferences. A
		// later onResume finds them there and, if a PIN is stored too, offers to resume; this
		// screen then finishes.
		mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PHONE_NUMBER", "OPEN_REGISTRATION_STEP_TWO", null);
		Intent stepTwoIntent = new Intent(getApplicationContext(), RegistrationStepTwoActivity.class);
		stepTwoIntent.putExtra("EXTRA_REGISTRATION_PHONE_NUMBER", phoneNumber);
		stepTwoIntent.putExtra("EXTRA_REGISTRATION_COUNTRY_CODE", mCurrentCountryPrefix);	
		VPHOConfigManager.setConfigString(this, VPHOConstant.VPHO_REGISTRATION_PHONE_NUMBER, phoneNumber, VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
		VPHOConfigManager.setConfigString(this, VPHOConstant.VPHO_REGISTRATION_COUNTRY_CODE, mCurrentCountryPrefix, VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
		
		startActivity(stepTwoIntent);
		RegistrationStepOneActivity.this.finish();
	}
	
	private void showRegistrationDescription(){
		Intent popupIntent = new Intent(this, RegistrationDescriptionActivity.class);
		startActivity(popupIntent);
	}
	
	/*
	 * 
	 * Show the keyboard, put the cursor in the position 'position' and focus on the EditText 'et'.
	 * 
	 * */
	private void showKeyboard(final EditText et, final int position){
		// Posted 200 ms later on the main thread, so it runs after the current click handling. A
		// synthetic DOWN/UP tap at (0,0) makes the EditText react as if touched, then the cursor
		// moves to position, which must lie within the text or setSelection throws
		// IndexOutOfBoundsException.
		if(et != null){
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			        et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
			        et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			        et.setSelection(position);
			    }
			}, 200);
		}
	}

	/**
	 * Handles a row tap in the picker. It ignores positions outside mCountryList, stores the
	 * choice, fills in the country name and phone code, then adjusts the number field.
	 */
	private DialogInterface.OnClickListener countryClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int position) {
			if (mCountryList != null) {
				if (position < mCountryList.size() && position > -1) {
					Country selectedCountry = mCountryList.get(position);
					if (selectedCountry != null ) {
						mCurrentCountry = selectedCountry;
						mCurrentCountryPos = position;
						etCountryCode.setText(selectedCountry.getCountry());
						etPhoneCode.setText(selectedCountry.getPhoneCd());
						
						String phoneNumber = etPhoneNumber.getText().toString();
						mCurrentCountryCode = selectedCountry.getPhoneCd();
						mCurrentCountryPrefix = selectedCountry.getPrefix();
						
						// A short number (empty or under 6 characters) gets focus and the
						// keyboard. The cursor goes to the end when the field is empty and one
						// before the end otherwise; for example, '12345' puts it at index 4.
						if (phoneNumber.equals("") || phoneNumber.length() < 6) {
							Log.d(LOG_TAG, "phoneNumber.equals(\"\")");

							// put cursor into the phone number field and show keyboard again 
							if(phoneNumber.length() == 0){
								etPhoneNumber.setSelection(phoneNumber.length());
								etPhoneNumber.requestFocus();
								showKeyboard(etPhoneNumber, phoneNumber.length());
							}else{
								etPhoneNumber.setSelection(phoneNumber.length() - 1);
								etPhoneNumber.requestFocus();
								showKeyboard(etPhoneNumber, phoneNumber.length() - 1);
							}
							
						} else {
								// Only numbers longer than 6 characters are trimmed, so a
								// 6-character number is left as is. A leading '0' loses one
								// character: '07911123456' becomes '7911123456'.
								if (phoneNumber.startsWith("0") && phoneNumber.length() > 6) {
							
								Log.d(LOG_TAG, "phoneNumber.startsWith(\"0\")");
								
								phoneNumber = phoneNumber.substring(1);
								etPhoneNumber.setText(phoneNumber);
								
							} else if (phoneNumber.startsWith("+") && phoneNumber.length() > 6) {

								Log.d(LOG_TAG, "phoneNumber.startsWith(\"+\")");
								
								// Drops as many leading characters as the selected phone code has,
								// without comparing them. With code '+44' (3 characters),
								// '+447911123456' becomes '7911123456'.
								phoneNumber = phoneNumber.substring(mCurrentCountryCode.length());
								etPhoneNumber.setText(phoneNumber);
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Adapter for the picker over the same list object as mCountryList; item ids are simply the
	 * positions.
	 */
	private class OrderAdapter extends BaseAdapter implements ListAdapter {
        private List<Country> countryList;

        @Override
        public int getCount() {
			return countryList.size();
        }

        @Override
        public Country getItem(int position) {
			return countryList.get(position);
        }

        @Override
        public long getItemId(int position) {
        	return position;
        }

        public OrderAdapter(Activity context, ArrayList<Country> items) {
            countryList = items;           
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is reused when offered, and spinnerline is inflated only otherwise.
                // Every field below must therefore be set on each call, or a recycled row would
                // keep another country's data.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.spinnerline, null);
                }
                Country country = countryList.get(position);
                if (country != null) {
                        final TextView tvPhone = (TextView) v.findViewById(R.id.stPhone);
                        final TextView tvCountry = (TextView) v.findViewById(R.id.stCountry);
                        final ImageView ivFlag = (ImageView) v.findViewById(R.id.flag);
                        
                        String countryName = country.getPrefix().toLowerCase();
                		// Flag drawables are looked up in the com.altetia package under the
                		// lower-cased country prefix. getIdentifier returns 0 when no drawable of
                		// that name exists.
                		int resID = getResources().getIdentifier(countryName , "drawable", "com.altetia");
                        if (ivFlag != null) {
                        	ivFlag.setImageResource(resID); 
                        }
                        if (tvCountry != null) {
                        	tvCountry.setText(country.getCountry());
                        }
                        if (tvPhone != null) {
                        	tvPhone.setText(country.getPhoneCd());
                        }
                }
                return v;
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press returns false without calling super, so the default back handling
		// does not run. Repeats and other keys go to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * onPreExecute shows the progress dialog on the main thread, and doInBackground runs
	 * doVerifyNumber off it. onPostExecute dismisses the progress dialog and turns the result code
	 * into the next step.
	 */
	private class VerificationTask extends AsyncTask<Integer, Integer, Integer>{
		private String phoneNumber = "";
		private String countryIsoCode = "";
		
		public void setPhoneNumber(String phoneNumber){
			this.phoneNumber = phoneNumber;
		}
		
		public void setCountryIsoCode(String isoCode){
			this.countryIsoCode = isoCode;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!RegistrationStepOneActivity.this.isFinishing())
				showDialog(IDD_PROGRESS_DIALOG);
		}
		
		@Override
		protected Integer doInBackground(Integer... urls) {
			return doVerifyNumber(phoneNumber, countryIsoCode);
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Every result, success or failure, is reported with the code appended to the event
			// label, for example FINISH_VERIFYING_PHONE_NUMBER_0.
			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PHONE_NUMBER", "FINISH_VERIFYING_PHONE_NUMBER_" + result, null);
			
			try{
				// dismissDialog throws IllegalArgumentException when no dialog with that id was
				// shown, for example if onPreExecute skipped it because the activity was
				// finishing.
				dismissDialog(IDD_PROGRESS_DIALOG);
			}
			catch (IllegalArgumentException iae) {
			}
			Log.d(LOG_TAG, "onPostExecute VerificationTask");
			
			// ERRORCODE_PHONEFOMAT goes to the wrong-number dialog. 0, ADDINFO_PHONEINREGPIN,
			// ERRORCODE_USEREXIST and ERRORCODE_WRONG_COUNTRY continue to step two. The device-id,
			// SMS and syspass codes go to IDD_SUPPORT, and ERRORCODE_UNKNOWN or any other value
			// shows the generic error. handleMessage is called directly, so the dialog opens
			// synchronously on the main thread.
			if(result == ERRORCODE_PHONEFOMAT){
				if (messageHandler != null) {
					Message msg = new Message();
					msg.what = IDD_SUPPORT_PHONE;
					messageHandler.handleMessage(msg);
				}
			}else if ((result == 0) || (result == ADDINFO_PHONEINREGPIN) || (result == ERRORCODE_USEREXIST) || (result == ERRORCODE_WRONG_COUNTRY)) {
				openStepTwo(phoneNumber);
			}else if(result == ERRORCODE_UNKNOWN){
				if (messageHandler != null) {
					Message msg = new Message();
					msg.what = ERRORCODE_UNKNOWN;
					messageHandler.handleMessage(msg);
				}
			} 
			else if(result == ERRORCODE_DEVIDLIMIT){
				if (messageHandler != null) {
					Message msg = new Message();
					msg.what = IDD_SUPPORT;
					messageHandler.handleMessage(msg);
				}
			} 
			else if(result == ERRORCODE_DEVIDLIMIT2){
				if (messageHandler != null) {
					Message msg = new Message();
					msg.what = IDD_SUPPORT;
					messageHandler.handleMessage(msg);
				}
			} 
			else if (result == ERRORCODE_SMSNOTSENT) {
				if (messageHandler != null) {
					Message msg = new Message();
					msg.what = IDD_SUPPORT;
					messageHandler.handleMessage(msg);
				}
			}
			else if (result == ERRORCODE_SMSLIMIT) {
				if (messageHandler != null) {
					Message msg = new Message();
					msg.what = IDD_SUPPORT;
					messageHandler.handleMessage(msg);
				}
			}
			else if (result == ERRORCODE_NODEVID) {
				if (messageHandler != null) {
					Message msg = new Message();
					msg.what = IDD_SUPPORT;
					messageHandler.handleMessage(msg);
				}
			}
			else if (result == ERRORCODE_SYSPASS) {
				if (messageHandler != null) {
					Message msg = new Message();
					msg.what = IDD_SUPPORT;
					messageHandler.handleMessage(msg);
				}
			}
			else{
				if (messageHandler != null) {
					Message msg = new Message();
					msg.what = ERRORCODE_UNKNOWN;
					messageHandler.handleMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Sends the phone number, device id, syspass and country to the registration endpoint and
	 * reduces the reply map to one code. No map or no 'rc' key gives ERRORCODE_UNKNOWN; a map
	 * holding only 'rc' gives that code; 'rc' equal to 0 with an 'addinfo' key gives the addinfo
	 * code. Any other shape, and any exception, leaves ERRORCODE_UNKNOWN.
	 */
	private int doVerifyNumber(String phoneNumber, String countryIsoCode) {
		int vphoCode = ERRORCODE_UNKNOWN;
		
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("phoneMobile", phoneNumber));
			nameValuePairs.add(new BasicNameValuePair("deviceId", VPHOHttpManager.getInstance().getDeviceId(this)));
			nameValuePairs.add(new BasicNameValuePair("syspass", StringUtil.getSysPass(phoneNumber)));
			nameValuePairs.add(new BasicNameValuePair("country", countryIsoCode));
			
			Log.d(LOG_TAG, "Request for phone verification. phoneMobile:"+phoneNumber+" country:"+countryIsoCode);
			
			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PHONE_NUMBER", "START_VERIFYING_PHONE_NUMBER", null);
			
			HashMap<String, String> retMap = VPHOHttpManager.getInstance().registrationRequest(VPHOConstant.REGISTRATION_VERIFY_PHONE, nameValuePairs, mGaTracker);
			if (retMap == null) {
				return ERRORCODE_UNKNOWN;
			}else if (!retMap.containsKey("rc")) {
				return ERRORCODE_UNKNOWN;
			}else if (retMap.size() == 1) {
					vphoCode = StringUtil.stringToInteger(retMap.get("rc"));
			}else if ((StringUtil.stringToInteger(retMap.get("rc")) == 0) && retMap.containsKey("addinfo")) {
				vphoCode = StringUtil.stringToInteger(retMap.get("addinfo"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return vphoCode;
		
	}
	
	/**
	 * Reads every PDU in the broadcast, and the first message from which
	 * StringUtil.checkSmsContent extracts a non-empty PIN ends the loop. The PIN is saved and
	 * IDD_SMS_MESSAGE shown only when saved registration data exists; otherwise the PIN is
	 * dropped. A missing 'pdus' extra or any parse failure is caught and printed.
	 */
	BroadcastReceiver smsReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
           
            Bundle bundle = null;
			try {
				
				bundle = intent.getExtras();
				Log.d("VPHO:SMSReceiver", "onReceive:" + context.getPackageName() + " intent:" + intent.toString());
				if(bundle!=null) {
					Object[] pdukeys = (Object[])bundle.get("pdus");
					SmsMessage[] msg = new SmsMessage[pdukeys.length];
					for(int i=0;i<msg.length;i++) {
						msg[i] = SmsMessage.createFromPdu((byte[])pdukeys[i]);
						String pin = StringUtil.checkSmsContent(msg[i].getMessageBody().toString());
						
						if (pin.length() > 0 ) {
							mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PHONE_NUMBER", "SMS_RECEIVED_ON_FOREGROUND", null);
							if(spPhoneNumber.length() > 0 && spCountryCode.length() > 0){
								VPHOConfigManager.setConfigString(RegistrationStepOneActivity.this, VPHOConstant.VPHO_REGISTRATION_PIN, pin, VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
								showDialog(IDD_SMS_MESSAGE);
							}
							return;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}                     
 
        }
	};
}
