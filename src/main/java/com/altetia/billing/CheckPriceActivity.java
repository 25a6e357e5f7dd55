/*
 * Lets the user pick a country and enter a phone number, fetches the per-minute rate for that
 * number from the server, shows it, and can start a call to it. The country field opens a list
 * dialog backed by the static country table, and a pick stores the chosen Country, its list
 * position and its phone code. The price button checks the combined code-plus-number, then a
 * background task posts a form request, fills the result views on success and re-enables the
 * button. Errors and prompts are managed dialogs whose int ids include the error codes, and
 * tapping the result row dials the shown number after a credit check.
 */
package com.altetia.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.VPHOData;
import com.altetia.bean.Country;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOHttpManager;
import com.altetia.ui.call.CallPack;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.profile.ProfilePack;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Runs as a child of a parent activity: getParent() supplies the context for the call and credit
 * intents, and dialogs are built on the tab context from ActiveFrame.
 */
public class CheckPriceActivity extends Activity{
	/** log tag */
	private static final String LOG_TAG = "VPHO:CheckPriceActivity";	
	/** dialog id. */	
	private static final int IDD_RETRIEVAL_SUCCESS = 0;
	private static final int IDD_SHOW_COUNTRY = 100;
	private static final int IDD_COUNTRY_EMPTY = 102;
	private static final int IDD_SHOWCREDIT = 103;
	
	/**
	 * These codes are both GetPriceTask results and showDialog ids, so they must stay distinct
	 * from the IDD_ values handled in onCreateDialog.
	 */
	private static final int ERRORCODE_RATENOTAVAILABLE = 99111;
	private static final int ERRORCODE_INTERNETNOTAVAILABLE = 99881;
	private static final int ERRORCODE_PHONEFOMAT = 99986;
	
	/** Country array. */	
	public static String[][] sCountries = Country.sCountries;
	
	/**
	 * Linear scan of the table: returns column 1 of the first row whose column 0 equals the prefix
	 * ignoring case, or null when no row matches or the table is empty.
	 */
	public static String getCountry(String prefix) {
		for (int i = 0; i < sCountries.length; i++) {
			if (sCountries[i][0] != null && sCountries[i][0].equalsIgnoreCase(prefix)) {
				return sCountries[i][1];
	        }
        }
        return null;	
	}
	
	private LinearLayout llSpinner = null; 
	private LinearLayout llCheckResult = null;
	private LinearLayout llCallNumber = null;
	
	private EditText etCountryCode = null;
	private EditText etPhoneCode = null;
	private EditText etPhoneNumber = null;	
	private Button btnGetPrice = null;
	private ListView lvCountries = null;
	
	private OrderAdapter mCountryAdapter = null;
	private ArrayList<Country> mCountryList = null;
	/**
	 * Null until the user picks a country or the stored country is prefilled; the price button
	 * refuses to run while it is null.
	 */
	private Country mCurrentCountry = null;
	private String mCurrentCountryCode = "";
	private String mCurrentCountryPrefix = "";
	/**
	 * -1 means no pick from the list yet; onPrepareDialog scrolls the list only for values of 0 or
	 * more.
	 */
	private int mCurrentCountryPos = -1;
	/**
	 * The country dialog is cached after creation, so its one-time window and button styling in
	 * onPrepareDialog is guarded by this flag.
	 */
	private boolean isFirstTime = true;
	
	private ImageView ivCountry = null;
	private TextView tvCountryRates = null;
	private TextView tvPhoneNumber = null;
	
	/* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	// Paired with activityStop in onStop so the analytics library sees each visible period of
    	// this screen.
    	EasyTracker.getInstance().activityStart(this);
    }
    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	EasyTracker.getInstance().activityStop(this);
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.checkprice);
        
        etCountryCode = (EditText) findViewById(R.id.checkprice_country);
        etPhoneNumber = (EditText) findViewById(R.id.checkprice_phone);
        etPhoneCode = (EditText) findViewById(R.id.checkprice_phonecode);
        btnGetPrice = (Button) findViewById(R.id.bt_checkprice_continue);
        llSpinner = (LinearLayout) findViewById(R.id.lay_spinner);
        llCheckResult = (LinearLayout) findViewById(R.id.lay_checkresult);
        llCallNumber = (LinearLayout) findViewById(R.id.lay_callnumber);
        ivCountry = (ImageView) findViewById(R.id.countryflag);
        tvCountryRates = (TextView) findViewById(R.id.countryrates);
        tvPhoneNumber = (TextView) findViewById(R.id.phonenumber);
        
        // Built in table order, so a list position equals the table row index; the adapter and the
        // country click listener both read this same list.
        mCountryList = new ArrayList<Country>();
        for (int i = 0; i < sCountries.length; i++) {			
			mCountryList.add(new Country(sCountries[i]));
		}
        mCountryAdapter = new OrderAdapter(this, mCountryList);
        
        applyListener();
        
        // Gives the button initial focus so no edit field takes it when the screen opens.
        btnGetPrice.requestFocus();
	}
    
    /**
     * Apply listeners.
     */
    private void applyListener() {
    	if (btnGetPrice != null) {
    		btnGetPrice.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Log.d(LOG_TAG, "onClickListener btnGetPrice + " + etCountryCode.getText().toString());
					
					// Enters the busy state: hides the old result, shows the spinner and blocks
					// repeat taps; every failure branch below undoes all three before showing its
					// dialog.
					llCheckResult.setVisibility(View.GONE);
					llSpinner.setVisibility(View.VISIBLE);
					btnGetPrice.setEnabled(false);
					
					
					if (mCurrentCountry == null) {
						llCheckResult.setVisibility(View.GONE);
						llSpinner.setVisibility(View.GONE);
						btnGetPrice.setEnabled(true);
						showDialog(IDD_COUNTRY_EMPTY);
						return;
					}
					else {
						// Removes one leading zero only, e.g. "0612345" becomes "612345", and
						// "00612" becomes "0612".
						if (etPhoneNumber.getText().toString().startsWith("0")) {
							etPhoneNumber.setText(etPhoneNumber.getText().toString().substring(1));
						}
						
						// The checked string is the code field followed by the number field, and
						// the same string is what the task sends.
						if (isPhoneNumberCorrect((etPhoneCode.getText().toString() + etPhoneNumber.getText().toString()))) {
							if (NativeLib.isInternetAvailable()) {
								GetPriceTask aGetPriceTask = new GetPriceTask();
								aGetPriceTask.setPhoneNumber((etPhoneCode.getText().toString() + etPhoneNumber.getText().toString()));
								// The integer argument is not read by doInBackground; the number
								// travels through setPhoneNumber instead.
								aGetPriceTask.execute(2);
							}
							else {
								llCheckResult.setVisibility(View.GONE);
								llSpinner.setVisibility(View.GONE);
								btnGetPrice.setEnabled(true);
								showDialog(ERRORCODE_INTERNETNOTAVAILABLE);
							}
						}
						else {
							llCheckResult.setVisibility(View.GONE);
							llSpinner.setVisibility(View.GONE);
							btnGetPrice.setEnabled(true);
							showDialog(ERRORCODE_PHONEFOMAT);
						}
					}
				}    		
    		});
    	}
    	if (etCountryCode != null) {
    	    etCountryCode.setOnTouchListener(new OnTouchListener(){
	    		@Override
	    		public boolean onTouch(View v, MotionEvent event) {
					// On the first touch the soft keyboard is hidden and the country list opens
					// instead of typing.
					if (event.getAction() == MotionEvent.ACTION_DOWN ) {
	    				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    				mgr.hideSoftInputFromWindow(etCountryCode.getWindowToken(), 0);    				
	    				showDialog(IDD_SHOW_COUNTRY);
	    			}
	    			// Returning false lets the EditText still process the touch as usual.
	    			return false;
	    		} 
    	    });
    	}
    	if (etPhoneNumber != null) {
    		// Prefill from the stored subscriber data only runs when the application object is a
    		// VPHOData.
    		if (getApplication() instanceof VPHOData) {
    			// auto set country and phone number base subscribe country and phone number
    			String xPhoneNumber = ((VPHOData) getApplication()).getMyPhoneNumber();
    			String xCountryPrefix = ((VPHOData) getApplication()).getMyCountry();
    			// An empty stored country, or one the country table lacks, skips the country prefill,
    			// but the phone number is still filled in below.
    			if (!xCountryPrefix.equals("") && getCountry(xCountryPrefix) != null) {
    				String xCountryCode = Country.getPhoneCodeByCountyPrefix(xCountryPrefix);
    				// String.replace drops every occurrence of the code text in the stored number,
    				// leaving the local part for the number field.
    				xPhoneNumber = xPhoneNumber.replace(xCountryCode, "");
    				etPhoneCode.setText(xCountryCode);
    				Country xCurrentCountry = null;
    				// Stops at the first entry whose prefix matches ignoring case, leaving that
    				// entry in xCurrentCountry.
    				for (int i = 0; i < mCountryList.size(); i++) {
						xCurrentCountry = mCountryList.get(i);
						if (xCurrentCountry.getPrefix().equalsIgnoreCase(xCountryPrefix)) {
							break;
						}
    				}
    				// mCurrentCountryPos is not set here, so the country dialog does not scroll to
    				// this prefilled country until the user picks one.
    				mCurrentCountry = xCurrentCountry;
    				mCurrentCountryPrefix = xCountryPrefix;
    				mCurrentCountryCode = xCountryCode;
    				etCountryCode.setText(xCurrentCountry.getCountry());
    			}
    			// Same single leading-zero rule as the price button, e.g. "0612" becomes "612".
    			if (xPhoneNumber.startsWith("0")) {
    				xPhoneNumber = xPhoneNumber.substring(1);
    			}
    			etPhoneNumber.setText(xPhoneNumber);
    	    }
    	}
    	// Tapping the result row dials the number shown in tvPhoneNumber, which is only set after
    	// a successful price fetch.
    	if (llCallNumber != null) {
    		llCallNumber.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					doCall();
				}    		
    		});
    	}
    }
    
    /**
     * A background job for get price.
     */   
    private class GetPriceTask extends AsyncTask<Integer, Integer, Long> {
    	
    	/** phone number. **/
    	private String phoneNumber;
    	/** Check status. **/
    	private int checkStatus = -1;

    	/**
    	 * set phone number.
    	 * @param number phone number
    	 */
    	protected void setPhoneNumber(String number) {
    		this.phoneNumber = number;
    	}
    	
    	/**
    	 * get price. 
    	 * @return status code, 0 on success
    	 */
    	protected int getPrice() {
			// Runs on the worker thread: posts three form pairs, and returns IDD_RETRIEVAL_SUCCESS
			// only when the reply has rc 0 and a non-empty rate; every other outcome, including
			// any exception, returns ERRORCODE_RATENOTAVAILABLE.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
    		// The syspass value is derived from the same phone number sent in phoneMobile.
    		nameValuePairs.add(new BasicNameValuePair("syspass", StringUtil.getSysPass(phoneNumber)));
			nameValuePairs.add(new BasicNameValuePair("phoneMobile", phoneNumber));
			final String answerType = "dollarPerMinute";
			nameValuePairs.add(new BasicNameValuePair("answertype", answerType));
			
			try {
				HashMap<String, String> map = VPHOHttpManager.getInstance().checkPriceRequest(nameValuePairs);
                
                // A null map from the HTTP manager is treated as no rate, like a failed reply.
                if (map == null) {
                		return ERRORCODE_RATENOTAVAILABLE;
                }
                
                // A missing rc or any value that does not convert to 0 fails; for example rc "0"
                // continues and rc "3" returns the rate error.
                if (map.get("rc") == null || StringUtil.stringToInteger(map.get("rc")) != 0) {
                	return ERRORCODE_RATENOTAVAILABLE;
                }
                
                String i_return = "";
                
                // The rate is read under the same key sent as answertype, so both must stay equal.
                if (map.get(answerType) != null) {
                	i_return = map.get(answerType);
                }
                
                Log.d(LOG_TAG, LOG_TAG + " -- getCallPrice() country resid: " + ActiveFrame.getTabContext().getResources().
                		getIdentifier(mCurrentCountry.getPrefix(), "drawable", "com.altetia"));
                
                // An absent or empty rate is a failure even when rc was 0.
                if (!i_return.equals("")) {

                	// update UI
       				final String s = i_return;
       				// Views may only be changed on the UI thread, so the flag, rate text and
       				// number are posted there; mCurrentCountry was checked non-null before the
       				// task started.
       				runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// The flag drawable is looked up by the lowercased country prefix as
							// its resource name.
							ivCountry.setImageResource(ActiveFrame.getTabContext().getResources().
				                	getIdentifier(mCurrentCountry.getPrefix().toLowerCase(), "drawable", "com.altetia"));
							tvCountryRates.setText(mCurrentCountry.getCountry() + ": $ " + s);
							tvPhoneNumber.setText(phoneNumber);
						}
       				});
                	return IDD_RETRIEVAL_SUCCESS;
                }
                return ERRORCODE_RATENOTAVAILABLE;
			}
			catch (Exception e) {
				e.printStackTrace();
				return ERRORCODE_RATENOTAVAILABLE;
			}
    	}
    	
    	@Override
    	protected Long doInBackground(Integer... params) {
    		// The status is kept in checkStatus because the Long result is always null;
    		// onPostExecute reads the field instead.
    		checkStatus = getPrice();
			return null;
    	}
    	
    	@Override
    	protected void onPostExecute(final Long result) {
    		// onPostExecute already runs on the UI thread, so runOnUiThread executes this block at
    		// once.
    		runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Both branches hide the spinner and re-enable the button, ending the busy
					// state begun by the click.
					if (checkStatus == IDD_RETRIEVAL_SUCCESS) {
						llCheckResult.setVisibility(View.VISIBLE);
						llSpinner.setVisibility(View.GONE);
						btnGetPrice.setEnabled(true);
					}
					else {
				    	llCheckResult.setVisibility(View.GONE);
						llSpinner.setVisibility(View.GONE);
						btnGetPrice.setEnabled(true);
						showDialog(ERRORCODE_RATENOTAVAILABLE);
		        	}
				}
       		});	        		
    	}
    }
    
    /**
     * request is phone number correct format
     * @param callNo number to make call
     * @return true call number correct format else return false
     */
    private boolean isPhoneNumberCorrect(String callNo) {    	
    	boolean aBl = false;
    	// A leading "+" is required; without it the method returns false before the digit check.
    	if (!callNo.startsWith("+")) {
    		return aBl;
    	}
    	String aVNumber = callNo.substring(1);
    	
        // matches() needs the whole rest to be 9 to 20 digits: "+441234567890" leaves 12 digits
        // and passes, while "+12345678" leaves 8 and fails, as does any space or dash.
        Pattern p = Pattern.compile("\\d{9,20}$");
		Matcher m = p.matcher(aVNumber);
		aBl = m.matches();
    	return aBl;
    }
    
    /**
     * Do call
     */
    private void doCall() {
    	// Concatenation turns the CharSequence into a String; an empty result view means no price
    	// was fetched, so nothing is dialed.
    	String aNo = tvPhoneNumber.getText() + "";
		if (aNo.length() == 0) {
			return;
		}
        // Numbers whose address type is 1 skip the credit check; any other type needs a positive
        // call credit, or the buy-credit prompt opens instead.
        int aType = NativeLib.svpgetAddressType(aNo);
        if (aType != 1) {
	    	// check account credit
	    	int aCreD = NativeLib.svpGetCallCredit();
	    	if (aCreD <= 0) {
	    		showDialog(IDD_SHOWCREDIT);
	    		return;
	    	}
        }	    	
		// push dailling layout
		Intent aIt = new Intent(getParent(), CallPack.SHOW_VOICE_CALL_CLASS);
    	// The extras give the call screen the number as both the target and the display name, with
    	// call id 0 and the outgoing-service flag set.
    	Bundle aBun = new Bundle();
        aBun.putInt("EXTRA_CALLID", 0);
        aBun.putString("EXTRA_VNUMBER", aNo );
        aBun.putString("EXTRA_VNAME", aNo);
        aBun.putBoolean("EXTRA_CALLING_OUT_SERVICE", true);
        aIt.putExtras(aBun);
        // Swaps in the voice-call screen, then adds the in-call tab and switches to it, in that
        // order.
        CallPack.changeActivity("SHOW_VOICE_CALL", aIt, true);
        ActiveFrame.getMe().addInCallTab();
        ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
    }
    
    /**
     * open buy credit activity.
     */
    protected void doOpenCredits() {
    	// Opens the credit purchase screen inside the profile tab's activity stack rather than
    	// with startActivity.
    	Intent aIt = new Intent(getParent(), CreditPurchaseActivity.class);
        ProfilePack.changeActivity("SHOW_CREDIT", aIt);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every show of a managed dialog, after onCreateDialog built it once; only the
		// country list needs per-show work.
		switch (id) {
		case IDD_SHOW_COUNTRY:
			if (isFirstTime) {
    			// Copies the current window attributes and widens the dialog to fill the screen in
    			// both directions.
    			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    		    lp.copyFrom(dialog.getWindow().getAttributes());
    		    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    		    lp.height = WindowManager.LayoutParams.MATCH_PARENT;    		    
    		    dialog.getWindow().setAttributes(lp);
    		    
    		    // The null check skips the Cancel button styling when the dialog has no negative
    		    // button.
    		    Button aCancelButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
    		    if (aCancelButton != null) { 
    			    aCancelButton.setBackgroundResource(R.drawable.button_yellow_l);
    			    aCancelButton.setTypeface(aCancelButton.getTypeface(), Typeface.BOLD);
    	            aCancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.unit_desc_size));               
    	           
    	            LayoutParams vlp = aCancelButton.getLayoutParams();
    	            
    	            // Size and weight are only reset when the button sits in a LinearLayout, since
    	            // only those params carry weight.
    	            if (vlp instanceof LinearLayout.LayoutParams) {
    	            	LinearLayout.LayoutParams vlpL = (LinearLayout.LayoutParams) vlp;
    	            	
    	            	vlpL.height = LayoutParams.WRAP_CONTENT;
    	            	vlpL.width = LayoutParams.MATCH_PARENT;
    	            	vlpL.weight = 0;
    	            	
        	            aCancelButton.setLayoutParams(vlp);    		            	
            	    }
    		    }
    		    
    		    // Kept so later shows can scroll the list without looking it up again.
    		    lvCountries = ((AlertDialog) dialog).getListView();
    		    isFirstTime = false;
			}
			// Scrolls to the last picked row, e.g. a pick at position 40 reopens the list at row
			// 40.
			if (lvCountries != null && mCurrentCountryPos > -1) {				
				lvCountries.setSelection(mCurrentCountryPos);
			}
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}
    
    @Override
	protected Dialog onCreateDialog(int id) {
		// Called once per id by showDialog; the returned dialog is cached and reused for later
		// shows of that id.
		Dialog dialog = null;
		switch(id) {
	    case ERRORCODE_PHONEFOMAT:
	    	final VPHODialog alertBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
	    	alertBuilder.setTitle(getResources().getString(R.string.wrongphonenumber));
	    	
	    	alertBuilder.setNegativeButton(R.string.cancel, new OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}

				@Override
				public void onClick(View v) {
					alertBuilder.cancel();
				}
	    	});
	    	alertBuilder.setCancelable(true);
	    	
	    	alertBuilder.setDescription(getResources().getString(R.string.areusurephone));
	    	dialog = alertBuilder;
	    	break;
	    case ERRORCODE_RATENOTAVAILABLE:
	    	final VPHODialog alertRateBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
	    	alertRateBuilder.setTitle(getResources().getString(R.string.problemhappen));
	    	
	    	alertRateBuilder.setPositiveButton(R.string.ok, new OnClickListener(){
				@Override
				public void onClick(View v) {
					alertRateBuilder.cancel();
				}
	    	});
	    	alertRateBuilder.setCancelable(true);
	    	
	    	alertRateBuilder.setDescription(ActiveFrame.getTabContext().getResources().
                	getString(R.string.checkpricenoretrieve));
	    	dialog = alertRateBuilder;
	    	
	    	break;
	    case ERRORCODE_INTERNETNOTAVAILABLE:
	    	final VPHODialog alertInternetBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
	    	alertInternetBuilder.setTitle(getResources().getString(R.string.problemhappen));
	    	
	    	alertInternetBuilder.setPositiveButton(R.string.ok, new OnClickListener(){
				@Override
				public void onClick(View v) {
					alertInternetBuilder.cancel();
				}
	    	});
	    	alertInternetBuilder.setCancelable(true);
	    	
	    	alertInternetBuilder.setDescription(getResources().getString(R.string.makesureinternet));
	    	dialog = alertInternetBuilder;
	    	break;
	    case IDD_SHOW_COUNTRY:
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(ActiveFrame.getTabContext());
	    	
	    	builder.setTitle(R.string.choose_country);
	    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
	    	});
	    	builder.setCancelable(true);
	    	
	    	// Rows come from mCountryAdapter; the row index handed to countryClickListener is a
	    	// position in mCountryList.
	    	builder.setAdapter(mCountryAdapter, countryClickListener);
	    	dialog = builder.create();
	    	
	    	break;
	    case IDD_COUNTRY_EMPTY:	
	    	
	    	final VPHODialog alertCountryDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
	    	alertCountryDialog.setTitle(getResources().getString(R.string.nocountry));
	    	
	    	alertCountryDialog.setNegativeButton(R.string.cancel, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					alertCountryDialog.cancel();
				}
		    });
	    	alertCountryDialog.setCancelable(true);
	    	
	    	alertCountryDialog.setDescription(getResources().getString(R.string.pleaseselectcountry));
	    	dialog = alertCountryDialog;
	    	break;
	    case IDD_SHOWCREDIT:
	    	
	    	final VPHODialog creditDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
	    	creditDialog.setTitle(getResources().getString(R.string.problemhappen));
	    	
	    	creditDialog.setDescription(ActiveFrame.getTabContext().getResources().
	    			getString(R.string.dialpad_alert));
	    	// Not cancelable, so the user must choose Buy credit or Cancel to close it.
	    	creditDialog.setCancelable(false);
	    	creditDialog.setPositiveButton(R.string.buy_credit, new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					Log.i(LOG_TAG, "Make Call. clicked 'Buy credit'");
					// Opens the purchase screen before dismissing this prompt.
					doOpenCredits();
					creditDialog.dismiss();
				}
	        });
	    	creditDialog.setNegativeButton(R.string.cancel, new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					Log.i(LOG_TAG, "Make Call. clicked 'cancel'");
					creditDialog.dismiss();
				}
	        });
	    	
	    	dialog = creditDialog;	        	            
	    	break;
	     default:
	        // Unknown ids fall back to the Activity default.
	        dialog = super.onCreateDialog(id);
	    	break;
    	}
		return dialog;
	}
    
    /**
     * show keyboard.
     */
    private void showKeyboard(final EditText et, final int position) {
    	
    	// A null field is ignored and nothing is scheduled.
    	if (et != null) {
        	Log.d(LOG_TAG, "show Keyboard for: " + et.getId());
        	
        	// wait 200ms, then simulate a touch on the field to bring up the keyboard
        	new Handler().postDelayed(new Runnable() {
        	    @Override
        	    public void run() {
        			// After 200 ms a synthetic down and up at (0,0) reach the field as a tap,
        			// which brings up the soft keyboard; the cursor is then moved to the given
        			// position.
        			et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
        			                                   SystemClock.uptimeMillis(),
        			                                   MotionEvent.ACTION_DOWN, 0, 0, 0));
        			et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
    		                SystemClock.uptimeMillis(),
    		                MotionEvent.ACTION_UP, 0, 0, 0));
        			et.setSelection(position);  
        	    } 
        	}, 200);
    	}
	}

	/**
	 * Supplies one inflated row per Country with its flag, name and phone code, reading the list
	 * passed to the constructor.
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
            // The row id is just the position, matching the index used by the click listener.
            return position;
        }    	

        public OrderAdapter(Activity context, ArrayList<Country> items) {
            countryList = items;
        }    	

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when one is given and inflates a new one only otherwise.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.spinnerline, null);
            }
            final Country country = countryList.get(position);
            if (country != null) {
                TextView tvPhone = (TextView) v.findViewById(R.id.stPhone);
                TextView tvCountry = (TextView) v.findViewById(R.id.stCountry);
                ImageView ivFlag = (ImageView)v.findViewById(R.id.flag);
                String resName = country.getPrefix().toLowerCase();
                
                // getIdentifier returns 0 when no drawable has that lowercased prefix as its name.
                int resID = getResources().getIdentifier(resName, "drawable", "com.altetia");

                if(ivFlag != null) {
                	ivFlag.setImageResource(resID);
                }

                if(tvCountry != null) {
                	tvCountry.setText(country.getCountry());
                }

                if(tvPhone != null) {
                	tvPhone.setText(country.getPhoneCd());
                }
            }
            return v;
        }
    }
    
    /** country click listener. */
    private DialogInterface.OnClickListener countryClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int position) {
          	// Ignores positions outside the list bounds or a missing list.
          	if (mCountryList == null || position >= mCountryList.size() || position < 0) {
          		return;
          	}
          	Country aCountry = mCountryList.get(position);
          	if (aCountry != null) {
          		mCurrentCountry = aCountry;
          		// Stored so onPrepareDialog can scroll the list back to this row on the next show.
          		mCurrentCountryPos = position;
          		etCountryCode.setText(aCountry.getCountry());
          		etPhoneCode.setText(aCountry.getPhoneCd());
          		String aStr = etPhoneNumber.getText().toString();
          		mCurrentCountryCode = aCountry.getPhoneCd();
          		mCurrentCountryPrefix = aCountry.getPrefix();
          		// Numbers of 6 or more characters may be trimmed; shorter or empty ones instead
          		// get focus and the keyboard.
          		if (!aStr.equals("") && aStr.length() >= 6) {
          			// Only numbers longer than 6 lose their leading zero: "0612345" becomes
          			// "612345", while "061234" stays unchanged.
          			if (aStr.startsWith("0") && aStr.length() > 6) {
          				// strip the leading 0
          				Log.d(LOG_TAG, "phoneNumber.startsWith(\"0\")");
          				aStr = aStr.substring(1);
              			etPhoneNumber.setText(aStr);
          			}
          			else if (aStr.startsWith("+") && aStr.length() > 6) {
          				// strip the + country code
          				Log.d(LOG_TAG, "phoneNumber.startsWith(\"+\")");
          				// Drops as many leading characters as the phone code has, so a
          				// three-character code removes the first three characters of the number.
          				aStr = aStr.substring(mCurrentCountryCode.length());
              			etPhoneNumber.setText(aStr);
          			}
          		}
          		else {
          			// phone number is empty or short
          			Log.d(LOG_TAG, "phoneNumber.equals(\"\")");
          			
          			// An empty field puts the cursor at 0 before showing the keyboard.
          			if (aStr.length() == 0) {
          				etPhoneNumber.setSelection(aStr.length());
          			    etPhoneNumber.requestFocus();
      					showKeyboard(etPhoneNumber, aStr.length());
          			}
          			else {
          				// A short number such as "123" puts the cursor at 2, just before its last
          				// digit.
          				etPhoneNumber.setSelection(aStr.length() - 1);
      				    etPhoneNumber.requestFocus();
      					showKeyboard(etPhoneNumber, aStr.length() - 1);          				
          			}    			
          		}
          	}
        }
    };

}
