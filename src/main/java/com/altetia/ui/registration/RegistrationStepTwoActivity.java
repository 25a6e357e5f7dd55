/*
 * Runs the PIN-entry step of registration. The phone number and country code come from the
 * launching intent or, when there are no extras, from the login preferences. The PIN comes from
 * the edit field, an incoming SMS, or a PIN already saved in preferences. Verification, phone-call
 * PIN requests and SMS resends each run on an AsyncTask whose background half calls
 * VPHOHttpManager.registrationRequest, and the numeric result is mapped to a next screen or passed
 * straight to showDialog as a dialog id, so onCreateDialog serves both UI dialogs and server error
 * codes. Verified new users go to step 3 with the returned credentials, complete existing users go
 * to the welcome screen for direct login, and the SMS receiver is registered only between onResume
 * and onPause.
 */
package com.altetia.ui.registration;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsMessage;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.adapter.CustomDialogInfoAdapter;
import com.altetia.bean.DialogEntry;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOHttpManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOListDialog;
import com.altetia.ui.dialog.VPHOProgressDialog;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;
import com.altetia.widget.LinearLayoutSKB;
import com.altetia.widget.SoftKeyboardShownListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/*
 * Registration step 2 - Activity handling
 *<p> 
 * The user enters the PIN code received by SMS (or requested via a phone
 * call). The PIN is verified with the server; on success the registration
 * continues to step 3 or logs in directly, otherwise an error is shown.
 */
public class RegistrationStepTwoActivity extends Activity implements
		View.OnClickListener {
	private static final String LOG_TAG = "VPHO:RegistrationStepTwo";
	/**
	 * Set only when a five-entry response reports USER_EXIST with credentials; being static it is
	 * shared by all instances, and doPinVerification resets it at the start of each call.
	 */
	private static boolean isUserExist = false;
	/* Successful verification */
	private static final int SUCCESSFULL_VERIFICATION = 0;
	/**
	 * Result codes double as dialog ids in onCreateDialog; most are read from the rc or addinfo
	 * value of a server response, while ERRORCODE_UNKNOWN is also produced locally for a null
	 * response, a missing rc or an exception.
	 */
	private static final int USER_EXIST = 99980;
	private static final int ERRORCODE_UNKNOWN = 1;
	private static final int ERRORCODE_TIMER_NOT_EXPIRED = 80808;
	private static final int ERRORCODE_NOREGPIN = 99978;
	private static final int ERRORCODE_REGPINEXPIRE = 99977;
	private static final int ERRORCODE_REGPINENTRIES = 99976;
	private static final int ERRORCODE_SYSPASS = 99974;
	private static final int ERRORCODE_IVRNORESPONSE = 77763;
	private static final int ERRORCODE_IVRUNAVAIL = 77770;
	private static final int ERRORCODE_IVRNOCALL = 77771;
	private static final int ERRORCODE_IVRNOLANG = 77772;
	private static final int ERRORCODE_IVRNOTACCEPT = 77773;
	private static final int ERRORCODE_IVRMORE = 77775;
	private static final int ERRORCODE_IVRCONFIG = 77776;
	private static final int ERRORCODE_LANGFOMAT = 99988;
	private static final int ERRORCODE_REGTABLEERROR = 99985;
	private static final int ERRORCODE_PHONEFOMAT = 99986;

	/**
	 * Local code for a failed connectivity check in onClick, used only as a dialog id.
	 */
	private static final int ERRORCODE_INTERNETNOTAVAILABLE = 135;
	/* Dialog ID */
	private static final int IDD_PROGRESS_DIALOG = 100;
	/**
	 * Dialog ids 100 to 109 must stay distinct from every result code above, because both kinds
	 * are cases of the same switch in onCreateDialog.
	 */
	private static final int IDD_EMPTY_PIN = 101;
	private static final int IDD_NOTEXACTCOUNT_PIN = 102;
	private static final int IDD_SMS_PROGRESS_DIALOG = 103;
	private static final int IDD_SMS_MESSAGE = 104;
	private static final int IDD_SEND_AGAIN = 105;
	private static final int IDD_GO_BACK = 106;
	private static final int IDD_SEND_VIA_PHONE = 107;
	private static final int IDD_SEND_CHOICE = 108;
	private static final int IDD_IVR_PROGRESS_DIALOG = 109;

	/* Controls */
	private Button btnContinue;
	private EditText etPinCode;
	private TextView tvTryAgain;
	private TextView tvUseDiff;

	/**
	 * pdSMSLoad and pdIVRLoad are kept as fields because their CountDownTimers update and dismiss
	 * them; pdLoad is closed through dismissDialog instead.
	 */
	private VPHOProgressDialog pdLoad;
	private VPHOProgressDialog pdSMSLoad;
	private VPHOProgressDialog pdIVRLoad;
	/**
	 * PIN sent for verification: filled from the edit field on Continue, from a matching SMS, or
	 * from a PIN found in preferences in onResume.
	 */
	private String mPinCode = null;
	private String mPhoneNumber = null;
	/**
	 * Credentials returned by verification; openStepThree runs only when both are non-null, and
	 * both are handed to the next screen and saved to preferences.
	 */
	private String mUserName = null;
	private String mPassword = null;
	private String mCountryCode = null;
	/**
	 * Cleared when the activity starts without extras, so the SMS countdown dialog is skipped when
	 * the screen is restored from preferences.
	 */
	private boolean isToShowLoadingSms = true;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		Log.d(LOG_TAG, "Registration step 2 onCreate");
		mGaInstance = GoogleAnalytics.getInstance(RegistrationStepTwoActivity.this);
		mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
		// Must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_registration_step2);
		// Extras win over preferences: with any extras bundle each value is read only if its key
		// is present and otherwise stays null; without extras both are loaded from the login
		// preferences with an empty default.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("EXTRA_REGISTRATION_PHONE_NUMBER")) {
				mPhoneNumber = bundle.getString("EXTRA_REGISTRATION_PHONE_NUMBER");
			}
			if (bundle.containsKey("EXTRA_REGISTRATION_COUNTRY_CODE")) {
				mCountryCode = bundle.getString("EXTRA_REGISTRATION_COUNTRY_CODE");
			}
		} else {
			mPhoneNumber = VPHOConfigManager.getConfigString(this, VPHOConstant.VPHO_REGISTRATION_PHONE_NUMBER, "", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
			mCountryCode = VPHOConfigManager.getConfigString(this, VPHOConstant.VPHO_REGISTRATION_COUNTRY_CODE, "", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
			isToShowLoadingSms = false;
		}
		// Records this step's name in the login preferences only when both values are non-empty.
		if (mPhoneNumber != null && mCountryCode != null && mPhoneNumber.length() > 0 && mCountryCode.length() > 0) {
			VPHOConfigManager.setConfigString(this, VPHOConstant.VPHO_REGISTRATION_LOCATION, "REGISRATIONSTEPTWO", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
		}
		// Must follow setContentView, since applyWidgets looks up views of that layout.
		applyWidgets();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so the countdown dialog appears only on a start with extras and not
		// while the activity is closing.
		if (isToShowLoadingSms && !isFinishing()) {
			showDialog(IDD_SMS_PROGRESS_DIALOG);
		}
	}
	@Override
	protected void onStart() {
	   super.onStart();
	   // Paired with activityStop in onStop, so the tracker sees the span during which this screen
	   // is visible.
	   EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
	   super.onStop();
	   EasyTracker.getInstance().activityStop(this);
	}
	/**
	 * Register a broadcast receiver to handle sms message receive from server
	 * <p>
	 * If a PIN is already stored in the preferences, ask to verify it
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Raised while this screen is resumed and lowered again in onPause.
		LogInPack.isRegistrationOpened = true;
		// Registration here and unregistration in onPause keep SMS PIN detection limited to the
		// resumed screen.
		IntentFilter intentFilterSMS = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// For smsReceiver
		registerReceiver(smsReceiver, intentFilterSMS);
		// getting information from SharedPreferences
		// check if there are info about pinCode, phoneNumber
		String spPhoneNumber = VPHOConfigManager.getConfigString(this, VPHOConstant.VPHO_REGISTRATION_PHONE_NUMBER, "", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
		String spCountryCode = VPHOConfigManager.getConfigString(this, VPHOConstant.VPHO_REGISTRATION_COUNTRY_CODE, "", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
		// A saved PIN is used only when a phone number and a country code are saved as well.
		if (spPhoneNumber.length() > 0 && spCountryCode.length() > 0) {
			String spPin = VPHOConfigManager.getConfigString(this, VPHOConstant.VPHO_REGISTRATION_PIN, "", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
			if (spPin.length() > 0) {
				mPinCode = spPin;
				// The saved PIN is cleared before the dialog is shown, so it is offered once; OK
				// on IDD_SMS_MESSAGE then verifies mPinCode directly, without the format and
				// connectivity checks of onClick.
				VPHOConfigManager.setConfigString(this, VPHOConstant.VPHO_REGISTRATION_PIN, "", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
				showDialog(IDD_SMS_MESSAGE);
			}
		}
	}

	/**
	 * <p>
	 * Stop receive broadcast when onPause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// For smsReceiver
		unregisterReceiver(smsReceiver);
		LogInPack.isRegistrationOpened = false;
	}

	/**
	 * Handle when the user click on other control in the window, like button
	 * continue, or try again <p>
	 * When "Continue" is selected, it will: <li>Check the validity of
	 * the passcode <li>Call <code>doPinVerificationAsyncTask</code> to start
	 * the PIN verification with Server<br>
	 * When "Try Again" is selected, it will show the choice of sending the PIN
	 * again via SMS or via phone<br>
	 * When "Use a Different Number" is selected, it asks whether to go back to
	 * step 1
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_reg_2_try_again:

			// Try Again leads to IDD_SEND_CHOICE, where the user picks an SMS resend or a phone
			// call.
			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PIN", "TRY_AGAIN_CLICKED",null);
			showDialog(IDD_SEND_CHOICE);
			break;
		case R.id.new_reg_2_use_diff:
			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PIN", "DIFF_NUMBER_CLICKED",null);
			showDialog(IDD_GO_BACK);
			break;
		case R.id.new_reg_2_continue:
			// The typed value replaces any PIN set earlier by an SMS or by preferences.
			mPinCode = etPinCode.getText().toString();
			Log.d("VPHO:RegistrationStepTwo", "PIN CODE entered");
			// Checks run in order: empty input, then a missing phone number or a PIN rejected by
			// StringUtil.isPinCorrect, then connectivity; only input that passes all three starts
			// the verification task.
			if (mPinCode == null || mPinCode.equals("")) {
				if (!isFinishing()) {
					mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PIN", "CONTINUE_CLICKED.EMPTY_PIN",null);
					showDialog(IDD_EMPTY_PIN);
				}
				
			} else {
				// A null phone number shows the same invalid-PIN dialog as a badly formed PIN.
				if (mPhoneNumber == null
						|| StringUtil.isPinCorrect(mPinCode) == false) {
					if (!isFinishing()) {
						mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PIN", "CONTINUE_CLICKED.NOT_4_DIGIT",null);
						showDialog(IDD_NOTEXACTCOUNT_PIN);
					}
					
				} else {
					if (NativeLib.isInternetAvailable()) {
						doPinVerificationAsyncTask();
					} else {
						if (!isFinishing()){
							mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PIN", "CONTINUE_CLICKED.NO_INTERNET",null);
							// The error code itself serves as the dialog id.
							showDialog(ERRORCODE_INTERNETNOTAVAILABLE);
						}
						
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * <p>
	 * Underline the link texts, bind the controls and, on low density
	 * screens, hide the header while the soft keyboard is shown
	 */
	@SuppressWarnings("deprecation")
	private void applyWidgets() {
		// One local variable is reused for both link views; each text gets an UnderlineSpan over
		// its full length, e.g. a 9-character string is underlined from 0 to 9.
		TextView tvExpireTimer = (TextView) findViewById(R.id.new_reg_2_try_again);
		SpannableString content = new SpannableString(getResources().getString(
				R.string.tryagain));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		tvExpireTimer.setText(content);
		tvExpireTimer = (TextView) findViewById(R.id.new_reg_2_use_diff);
		content = new SpannableString(getResources()
				.getString(R.string.usediff));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		tvExpireTimer.setText(content);
		btnContinue = (Button) findViewById(R.id.new_reg_2_continue);
		etPinCode = (EditText) findViewById(R.id.new_reg_2_pin);
		tvTryAgain = (TextView) findViewById(R.id.new_reg_2_try_again);
		tvUseDiff = (TextView) findViewById(R.id.new_reg_2_use_diff);
		btnContinue.setOnClickListener(this);
		tvTryAgain.setOnClickListener(this);
		tvUseDiff.setOnClickListener(this);
		etPinCode.requestFocus();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		// Only low-density screens get the keyboard listener; on other densities the header always
		// stays visible.
		switch(metrics.densityDpi){
		case DisplayMetrics.DENSITY_LOW:
			View mainLayout = findViewById(R.id.rootview);
			// The listener is attached only if the root view is a LinearLayoutSKB; otherwise
			// nothing changes.
			if (mainLayout instanceof LinearLayoutSKB) {  
    		    ((LinearLayoutSKB)mainLayout).setSoftKeyboardShownListener(new SoftKeyboardShownListener() {

					public void onSoftKeyboardShown(boolean boolSHOWSoftKeyboard) {
						Log.d(LOG_TAG, "VPHO:RegistrationStepTwo -- Keyboard listener activated. Showing: " + boolSHOWSoftKeyboard);
						LinearLayout titleLay = (LinearLayout) findViewById(R.id.titleLay);

						if (boolSHOWSoftKeyboard) {
							// 8 and 0 are View.GONE and View.VISIBLE, so the header leaves the
							// layout while the keyboard is shown and returns when it hides.
							titleLay.setVisibility(8);
						} else {
							titleLay.setVisibility(0);
						}

					}
    		    });
			}
			break;
		}

	}

	/**
	 * Runs verification off the UI thread; the integer passed to execute is not read by
	 * doInBackground.
	 */
	private void doPinVerificationAsyncTask() {
		PinVerificationTask pinVerificationTask = new PinVerificationTask();
		pinVerificationTask.execute(2);
	}

	/**
	 * Starts a phone-call PIN request in the given language, such as the device locale's code, or
	 * en after a language error.
	 */
	private void doIVRAsyncTask(String language) {
		IVRTask ivrTask = new IVRTask();
		ivrTask.setLanguage(language);
		ivrTask.execute(2);
	}

	/**
	 * Requests a PIN call in the background and turns the numeric result into a dialog; language
	 * stays en unless setLanguage is called before execute.
	 */
	private class IVRTask extends AsyncTask<Integer, Integer, Integer> {
		String language = "en";

		public void setLanguage(String language) {
			this.language = language;
		}

		/**
		 * Display on ProgressDialog while requesting the call
		 * <p>
		 * <code>showDialog(IDD_IVR_PROGRESS_DIALOG)</code>
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// No dialog is shown while the activity is finishing, which is why onPostExecute must
			// tolerate dismissing one that was never shown.
			if (!isFinishing())
				showDialog(IDD_IVR_PROGRESS_DIALOG);
		}

		/**
		 * <p>
		 * Request the PIN via a phone call in the given language
		 * 
		 * @return <code>SUCCESSFULL_VERIFICATION</code>if it is successful;
		 *         <p>
		 *         Otherwise, return other ErrorCode
		 */
		@Override
		protected Integer doInBackground(Integer... values) {
			int result = doRequestPINViaIVR(language);
			return Integer.valueOf(result);
		}

		/**
		 * When the result return from the server, dismiss the progress bar
		 * dialog.
		 * <p>
		 * Otherwise petition an appropriate error message
		 */
		@Override
		protected void onPostExecute(Integer result) {
			try {
				// dismissDialog throws IllegalArgumentException for an id never shown through
				// showDialog, e.g. when onPreExecute skipped it; the exception is only logged.
				dismissDialog(IDD_IVR_PROGRESS_DIALOG);
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();

			}
			// Any non-zero result is used as a dialog id, e.g. 77772 opens the no-language dialog,
			// whose OK retries the call request with en.
			if (result != SUCCESSFULL_VERIFICATION && !isFinishing()) {
				showDialog(result);
			}
		}
	}

	/**
	 * Its worker half reads mPinCode and mPhoneNumber and writes mUserName, mPassword and
	 * isUserExist through doPinVerification; onPostExecute then reads them on the UI thread.
	 */
	private class PinVerificationTask extends
			AsyncTask<Integer, Integer, Integer> {

		/**
		 * Display on ProgressDialog while "Sending"
		 * <p>
		 * <code>showDialog(IDD_PROGRESS_DIALOG)</code>
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isFinishing())
				showDialog(IDD_PROGRESS_DIALOG);
		}

		/**
		 * <p>
		 * Do verification using PIN
		 * 
		 * @return <code>SUCCESSFULL_VERIFICATION</code>if it is successful;
		 *         <code>USER_EXIST</code>if the user already exists;
		 *         <p>
		 *         Otherwise, return other ErrorCode
		 */
		@Override
		protected Integer doInBackground(Integer... urls) {
			int result = doPinVerification();
			return Integer.valueOf(result);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Log.d("VPHO:RegistrationStepTwo", "onProgressUpdate");
		}

		/**
		 * When the result return from the server, dismiss the progress bar
		 * dialog.
		 * <p>
		 * Handle when <code>result</code>is equivalent with
		 * <code>ERRORCODE_REGPINEXPIRE</code>, propmt an appropriate message
		 * <p>
		 * Handle when <code>result</code>is equivalent with
		 * <code>USER_EXIST</code> for a complete user, log in directly
		 * <p>
		 * Handle when <code>result</code>is equivalent with
		 * <code>SUCCESSFULL_VERIFICATION</code>, continue to start registrationStep
		 * 3
		 * <p>
		 * Otherwise petition an appropriate error message
		 */
		@Override
		protected void onPostExecute(Integer result) {
			try {
				// The empty catch covers the case where onPreExecute did not show the dialog
				// because the activity was finishing.
				dismissDialog(IDD_PROGRESS_DIALOG);
			} catch (IllegalArgumentException e) {

			}
			// The numeric result is appended to the event label, e.g. FINISH_VERIFYING_PIN_99977
			// for an expired PIN.
			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PIN", "FINISH_VERIFYING_PIN_"+result, null);
			if (result == ERRORCODE_UNKNOWN) {
				Log.d(LOG_TAG, "ERRORCODE_UNKNOWN");
				if (!isFinishing())
					showDialog(ERRORCODE_UNKNOWN);
			} else if (result == ERRORCODE_REGPINEXPIRE) {
				Log.d(LOG_TAG, "ERRORCODE_REGPINEXPIRE");
				if (!isFinishing())
					showDialog(ERRORCODE_REGPINEXPIRE);
			}
			else if (result == SUCCESSFULL_VERIFICATION  || result == USER_EXIST ) {
				// Direct login needs both USER_EXIST and isUserExist, and only the five-entry
				// response sets that flag.
				if (result == USER_EXIST && isUserExist)
				{
					// User is exist in the platform
					Log.d(LOG_TAG, "User is exist with first name and last name, will login directly");
					mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PIN", "FINISH_VERIFYING_EXISTING_USER", null);
					completeRegistration();
				}
				else
				{
					// Step 3 opens only when both credentials were returned; otherwise no screen
					// or dialog follows.
					if (mUserName != null && mPassword != null)
					{
						// Redirect to step 3
						Log.d(LOG_TAG, "User is exist without first name and last name, will open step 3");
						mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PIN", "FINISH_VERIFYING_NEW_USER", null);
						openStepThree();
					}
				}
			} else {
				// showDialog(int, Bundle) returns false when onCreateDialog yields null, that is,
				// for a code with no case there, so such codes fall back to the generic error
				// dialog.
				if (!isFinishing() && !showDialog(result, null))
					showDialog(ERRORCODE_UNKNOWN);
			}
		}
	}

	/**
	 * In Registration Step 2, the first back key press is not handled
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press with repeat count 0 is reported as not handled and skips super.onKeyDown;
		// repeated presses and all other keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Overide back key so it can not draw screen to previous screen
	 */
	@Override
	public void onBackPressed() {
		return;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// The managed-dialog mechanism calls this once per id, and later showDialog calls with the
		// same id reuse the built dialog. All setup here, including the countdown timers,
		// therefore runs only on first creation.
		Dialog dialog;
		switch (id) {
		// Error dialogs share one pattern: a themed VPHODialog with a common title, a button that
		// cancels it, and a message chosen per code.
		case ERRORCODE_UNKNOWN:
			final VPHODialog unknownErrorBuilder = new VPHODialog(this,
					R.style.Theme_Transparent);

			unknownErrorBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			unknownErrorBuilder.setNegativeButton(R.string.cancel,
					new View.OnClickListener() {
						public void onClick(View view) {
							unknownErrorBuilder.cancel();
						}
					});
			unknownErrorBuilder.setCancelable(true);
			unknownErrorBuilder.setDescription(getResources().getString(
					R.string.pleaseretypepin));
			dialog = unknownErrorBuilder;
			break;
		case IDD_PROGRESS_DIALOG:
			String string = getResources().getString(R.string.verifypin);
			// Not cancelable, so it stays until onPostExecute of the verification task dismisses
			// it.
			pdLoad = new VPHOProgressDialog(this, R.style.Theme_Transparent);
			pdLoad.setMessage(string);
			pdLoad.setCancelable(false);
			dialog = pdLoad;
			break;
		case IDD_EMPTY_PIN:
			final VPHODialog alertErrorBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			dialog = alertErrorBuilder;
			alertErrorBuilder.setTitle(getResources().getString(
					R.string.emptypin));
			alertErrorBuilder.setNegativeButton(R.string.cancel,
					new View.OnClickListener() {
						public void onClick(View view) {
							alertErrorBuilder.cancel();
						}
					});
			alertErrorBuilder.setCancelable(true);
			alertErrorBuilder.setDescription(getResources().getString(
					R.string.ureceivesms));
			dialog = alertErrorBuilder;
			break;
		case IDD_NOTEXACTCOUNT_PIN:
			final VPHODialog alertErrorPINBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			alertErrorPINBuilder.setTitle(getResources().getString(
					R.string.invalidpin));
			alertErrorPINBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							alertErrorPINBuilder.cancel();
						}
					});
			alertErrorPINBuilder.setCancelable(true);
			alertErrorPINBuilder.setDescription(getResources().getString(
					R.string.invalidpininput));
			dialog = alertErrorPINBuilder;
			break;
		case IDD_SMS_PROGRESS_DIALOG:
			pdSMSLoad = new VPHOProgressDialog(this, R.style.Theme_Transparent);
			// The first message shows the full 10 seconds before the timer's first tick.
			pdSMSLoad.setMessage(getResources().getString(
					R.string.please_wait)
					+ " "
					+ 10
					+ " "
					+ getResources().getString(R.string.seconds));
			pdSMSLoad.setCancelable(false);
			// Counts 10000 ms down in 1000 ms steps; integer division turns millisUntilFinished
			// into whole seconds, e.g. 7400 becomes 7, and onFinish closes the dialog.
			new CountDownTimer(10000, 1000) {
				public void onTick(long millisUntilFinished) {
					pdSMSLoad.setMessage(getResources().getString(
							R.string.please_wait)
							+ " "
							+ millisUntilFinished
							/ 1000
							+ " "
							+ getResources().getString(R.string.seconds));

				}

				public void onFinish() {
					try {
						pdSMSLoad.dismiss();
					} catch (Exception e) {
					}

				}
			}.start();
			pdSMSLoad.setCancelable(false);
			dialog = pdSMSLoad;
			break;
		case IDD_SMS_MESSAGE:
			// Confirms a PIN obtained without typing; it is not cancelable, so OK, which starts
			// verification, is the only way out.
			final VPHODialog alertSMSBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			String title = getResources().getString(R.string.sms_send_title);
			alertSMSBuilder.setTitle(title);
			alertSMSBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							// Verification starts before the dialog closes and uses mPinCode as
							// set by the SMS receiver or onResume, not the edit field.
							doPinVerificationAsyncTask();
							alertSMSBuilder.dismiss();
						}
					});
			alertSMSBuilder.setCancelable(false);
			alertSMSBuilder.setDescription(getResources().getString(
					R.string.sms_send_body));
			dialog = alertSMSBuilder;
			break;
		case IDD_SEND_AGAIN:
			final VPHODialog sendPINBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			sendPINBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			sendPINBuilder.setPositiveButton(R.string.yes,
					new View.OnClickListener() {
						public void onClick(View view) {
							// Resends the PIN by SMS for the current phone number; no progress
							// dialog is shown, and the task reports only an analytics event.
							VerificationTask vtask = new VerificationTask();
							vtask.setPhoneNumber(mPhoneNumber);
							vtask.execute(1);
							sendPINBuilder.cancel();

						}
					});
			sendPINBuilder.setNegativeButton(R.string.no,
					new View.OnClickListener() {
						public void onClick(View view) {
							sendPINBuilder.cancel();
						}
					});
			sendPINBuilder.setCancelable(true);
			sendPINBuilder.setDescription(getResources().getString(
					R.string.sendagain_desc));
			dialog = sendPINBuilder;
			break;
		case IDD_IVR_PROGRESS_DIALOG:
			// Same 10-second countdown as the SMS wait dialog; the IVR task's onPostExecute may
			// dismiss it sooner.
			pdIVRLoad = new VPHOProgressDialog(this, R.style.Theme_Transparent);
			pdIVRLoad.setMessage(getResources().getString(
					R.string.please_wait)
					+ " "
					+ 10
					+ " "
					+ getResources().getString(R.string.seconds));
			pdIVRLoad.setCancelable(false);
			new CountDownTimer(10000, 1000) {
				public void onTick(long millisUntilFinished) {
					pdIVRLoad.setMessage(getResources().getString(
							R.string.please_wait)
							+ " "
							+ millisUntilFinished
							/ 1000
							+ " "
							+ getResources().getString(R.string.seconds));

				}

				public void onFinish() {
					try {
						pdIVRLoad.dismiss();
					} catch (Exception e) {
					}

				}
			}.start();
			pdIVRLoad.setCancelable(false);
			dialog = pdIVRLoad;
			break;
		case IDD_GO_BACK:
			final VPHODialog goBackBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			goBackBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			goBackBuilder.setPositiveButton(R.string.yes,
					new View.OnClickListener() {
						public void onClick(View view) {
							// Going back to step 1 finishes this activity, so the entered PIN is
							// dropped.
							goBackBuilder.cancel();
							openRegistrationStepOne();
						}
					});
			goBackBuilder.setNegativeButton(R.string.no,
					new View.OnClickListener() {
						public void onClick(View view) {
							goBackBuilder.cancel();
						}
					});
			goBackBuilder.setCancelable(true);
			goBackBuilder.setDescription(getResources().getString(
					R.string.usediff_desc));
			dialog = goBackBuilder;
			break;

		case IDD_SEND_VIA_PHONE:
			final VPHODialog phonePINBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			phonePINBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			phonePINBuilder.setPositiveButton(R.string.yes,
					new View.OnClickListener() {
						public void onClick(View view) {
							// Locale.getLanguage gives the lower-case language code of the device
							// locale, e.g. fr for a French locale, and that code is sent as the
							// call language.
							String ivrProviderLanguage = Locale.getDefault()
									.getLanguage();
							doIVRAsyncTask(ivrProviderLanguage);
							phonePINBuilder.cancel();

						}
					});
			phonePINBuilder.setNegativeButton(R.string.no,
					new View.OnClickListener() {
						public void onClick(View view) {
							phonePINBuilder.cancel();
						}
					});
			phonePINBuilder.setCancelable(true);
			phonePINBuilder.setDescription(getResources().getString(
					R.string.send_via_phone_desc));
			dialog = phonePINBuilder;
			break;
		case IDD_SEND_CHOICE:
			// get list send method
			final VPHOListDialog actionDialog = new VPHOListDialog(
					this, R.style.Theme_Transparent);
			// The entry ids 0 and 1, not the list positions, decide which dialog comes next.
			final ArrayList<DialogEntry> customDialogEntries = new ArrayList<DialogEntry>(2);
			customDialogEntries.add(new DialogEntry(getResources().getString(
					R.string.send_via_sms), R.drawable.list_logo_email, 0));
			customDialogEntries.add(new DialogEntry(getResources().getString(
					R.string.send_via_phone), R.drawable.list_logo_phone, 1));
			CustomDialogInfoAdapter infoAdapter = new CustomDialogInfoAdapter(
					this, customDialogEntries);
			actionDialog.setListEntries(infoAdapter);
			actionDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long itemId) {
					// itemId is used as the index into customDialogEntries, so the adapter's item
					// ids must match positions within this two-entry list.
					DialogEntry selectedEntry = customDialogEntries
							.get((int) itemId);
					switch (selectedEntry.getId()) {
					case 0:
						// send via sms
						showDialog(IDD_SEND_AGAIN);
						break;
					case 1:
						// send via phone
						showDialog(IDD_SEND_VIA_PHONE);
						break;

					}
					// The list closes after the next dialog has been requested.
					actionDialog.dismiss();
				}
			});
			actionDialog.setTitle(getResources()
					.getString(R.string.send_method));
			actionDialog.setCancelable(true);
			dialog = actionDialog;
			break;
		case ERRORCODE_REGPINEXPIRE:
			final VPHODialog alertExpireBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			alertExpireBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			alertExpireBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							alertExpireBuilder.cancel();
						}
					});
			alertExpireBuilder.setCancelable(true);
			alertExpireBuilder.setDescription(getResources().getString(
					R.string.pinexpire));

			dialog = alertExpireBuilder;
			break;
		// Shown when the connectivity check fails before verification, in which case no request is
		// made.
		case ERRORCODE_INTERNETNOTAVAILABLE:
			final VPHODialog alertInternetBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			alertInternetBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			alertInternetBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							alertInternetBuilder.cancel();
						}
					});
			alertInternetBuilder.setCancelable(true);
			alertInternetBuilder.setDescription(getResources().getString(
					R.string.makesureinternet));

			dialog = alertInternetBuilder;
			break;
		case ERRORCODE_REGPINENTRIES:
			final VPHODialog ivrPINEntriesBuilder = new VPHODialog(
					this, R.style.Theme_Transparent);
			ivrPINEntriesBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			ivrPINEntriesBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							ivrPINEntriesBuilder.cancel();
						}
					});
			ivrPINEntriesBuilder.setCancelable(true);
			ivrPINEntriesBuilder.setDescription(getResources().getString(
					R.string.errorcode_ivrpinentries));

			dialog = ivrPINEntriesBuilder;
			break;
		case ERRORCODE_IVRNOCALL:
			final VPHODialog ivrNoCallBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			ivrNoCallBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			ivrNoCallBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							ivrNoCallBuilder.cancel();
						}
					});
			ivrNoCallBuilder.setCancelable(true);
			ivrNoCallBuilder.setDescription(getResources().getString(
					R.string.errorcode_ivrnocall));

			dialog = ivrNoCallBuilder;
			break;
		case ERRORCODE_IVRMORE:
			final VPHODialog ivrMoreBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			ivrMoreBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			ivrMoreBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							ivrMoreBuilder.cancel();
						}
					});
			ivrMoreBuilder.setCancelable(true);
			ivrMoreBuilder.setDescription(getResources().getString(
					R.string.errorcode_ivrmore));

			dialog = ivrMoreBuilder;
			break;
		case ERRORCODE_IVRNOLANG:
			final VPHODialog ivrNoLangBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			ivrNoLangBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			ivrNoLangBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							// OK retries the call request with en through a new task, since an
							// AsyncTask instance can run only once.
							IVRTask ivrTask = new IVRTask();
							ivrTask.setLanguage("en");
							ivrTask.execute(2);
							ivrNoLangBuilder.cancel();
						}
					});
			ivrNoLangBuilder.setNegativeButton(R.string.cancel,
					new View.OnClickListener() {
						public void onClick(View view) {
							ivrNoLangBuilder.cancel();
						}
					});
			ivrNoLangBuilder.setCancelable(true);
			ivrNoLangBuilder.setDescription(getResources().getString(
					R.string.errorcode_ivrnolang));

			dialog = ivrNoLangBuilder;
			break;
		case ERRORCODE_IVRNOTACCEPT:
			final VPHODialog ivrNotAcceptBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			ivrNotAcceptBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			ivrNotAcceptBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							ivrNotAcceptBuilder.cancel();
						}
					});
			ivrNotAcceptBuilder.setCancelable(true);
			ivrNotAcceptBuilder.setDescription(getResources().getString(
					R.string.errorcode_ivrnotaccept));

			dialog = ivrNotAcceptBuilder;
			break;
		case ERRORCODE_IVRNORESPONSE:
			final VPHODialog ivrNoResponseBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			ivrNoResponseBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			ivrNoResponseBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							ivrNoResponseBuilder.cancel();
						}
					});
			ivrNoResponseBuilder.setCancelable(true);
			ivrNoResponseBuilder.setDescription(getResources().getString(
					R.string.errorcode_ivrnoresponse));

			dialog = ivrNoResponseBuilder;
			break;
		case ERRORCODE_IVRUNAVAIL:
			final VPHODialog ivrUnavailBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			ivrUnavailBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			ivrUnavailBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							ivrUnavailBuilder.cancel();
						}
					});
			ivrUnavailBuilder.setCancelable(true);
			ivrUnavailBuilder.setDescription(getResources().getString(
					R.string.errorcode_ivrunavail));

			dialog = ivrUnavailBuilder;
			break;
		// Shares its description with ERRORCODE_IVRNORESPONSE, as does ERRORCODE_SYSPASS below.
		case ERRORCODE_IVRCONFIG:
			final VPHODialog ivrConfigBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			ivrConfigBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			ivrConfigBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							ivrConfigBuilder.cancel();
						}
					});
			ivrConfigBuilder.setCancelable(true);
			ivrConfigBuilder.setDescription(getResources().getString(
					R.string.errorcode_ivrnoresponse));

			dialog = ivrConfigBuilder;
			break;
		case ERRORCODE_SYSPASS:
			final VPHODialog ivrSysPassBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			ivrSysPassBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			ivrSysPassBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							ivrSysPassBuilder.cancel();
						}
					});
			ivrSysPassBuilder.setCancelable(true);
			ivrSysPassBuilder.setDescription(getResources().getString(
					R.string.errorcode_ivrnoresponse));

			dialog = ivrSysPassBuilder;
			break;
		// ERRORCODE_NOREGPIN and ERRORCODE_REGTABLEERROR show the same text.
		case ERRORCODE_NOREGPIN:
			final VPHODialog ivrNoPINBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			ivrNoPINBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			ivrNoPINBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							ivrNoPINBuilder.cancel();
						}
					});
			ivrNoPINBuilder.setCancelable(true);
			ivrNoPINBuilder.setDescription(getResources().getString(
					R.string.errorcode_ivrbad));

			dialog = ivrNoPINBuilder;
			break;
		case ERRORCODE_REGTABLEERROR:
			final VPHODialog ivrRegTableBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			ivrRegTableBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			ivrRegTableBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							ivrRegTableBuilder.cancel();
						}
					});
			ivrRegTableBuilder.setCancelable(true);
			ivrRegTableBuilder.setDescription(getResources().getString(
					R.string.errorcode_ivrbad));

			dialog = ivrRegTableBuilder;
			break;
		case ERRORCODE_PHONEFOMAT:
			final VPHODialog ivrPhoneFomatBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			ivrPhoneFomatBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			ivrPhoneFomatBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							ivrPhoneFomatBuilder.cancel();
						}
					});
			ivrPhoneFomatBuilder.setCancelable(true);
			ivrPhoneFomatBuilder.setDescription(getResources().getString(
					R.string.errorcode_ivrphonefomat));

			dialog = ivrPhoneFomatBuilder;
			break;
		// Handled like ERRORCODE_IVRNOLANG: the same text, and OK retries the call request in en.
		case ERRORCODE_LANGFOMAT:
			final VPHODialog ivrLangFomatBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			ivrLangFomatBuilder.setTitle(getResources().getString(
					R.string.problemhappen));
			ivrLangFomatBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							IVRTask ivrTask = new IVRTask();
							ivrTask.setLanguage("en");
							ivrTask.execute(2);
							ivrLangFomatBuilder.cancel();
						}
					});
			ivrLangFomatBuilder.setNegativeButton(R.string.cancel,
					new View.OnClickListener() {
						public void onClick(View view) {
							ivrLangFomatBuilder.cancel();
						}
					});
			ivrLangFomatBuilder.setCancelable(true);
			ivrLangFomatBuilder.setDescription(getResources().getString(
					R.string.errorcode_ivrnolang));

			dialog = ivrLangFomatBuilder;
			break;
		case ERRORCODE_TIMER_NOT_EXPIRED:
			final VPHODialog timerBuilder = new VPHODialog(this, R.style.Theme_Transparent);
			timerBuilder.setTitle(getResources().getString(R.string.problemhappen));
			timerBuilder.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						public void onClick(View view) {
							timerBuilder.cancel();
						}
					});
			timerBuilder.setCancelable(true);
			// Literal text rather than a string resource, so it is not translated.
			timerBuilder.setDescription("Please wait patiently until we are sure that your PIN-code failed to be delivered.");
			dialog = timerBuilder;
			break;
		default:
			// Unmapped ids reach Activity.onCreateDialog, which returns null; PinVerificationTask
			// relies on that to detect codes without a dialog.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * <p>
	 * Open Registration Step 3 screen, send into extra: User Name, Password,
	 * Phone Number and Country Code
	 */
	private void openStepThree() {
		// Hides the keyboard before this window finishes.
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etPinCode.getWindowToken(), 0);
		Intent intentStepThree = new Intent(getApplicationContext(),
				RegistrationStepThreeActivity.class);
		intentStepThree.putExtra("EXTRA_REGISTRATION_USER_NAME",
				mUserName);
		intentStepThree.putExtra("EXTRA_REGISTRATION_PASSWORD",
				mPassword);
		intentStepThree.putExtra("EXTRA_REGISTRATION_PHONE_NUMBER",
				mPhoneNumber);
		intentStepThree.putExtra("EXTRA_REGISTRATION_COUNTRY_CODE",
				mCountryCode);
		// Save User Name & PassWord to shared Preferences
		VPHOConfigManager.setConfigString(RegistrationStepTwoActivity.this,
				VPHOConstant.VPHO_REGISTRATION_USERNAME, mUserName,
				VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
		VPHOConfigManager.setConfigString(RegistrationStepTwoActivity.this,
				VPHOConstant.VPHO_REGISTRATION_PASSWORD, mPassword,
				VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
		// Credentials are saved to preferences before the switch; finish then removes step 2 from
		// the back stack, so back from step 3 does not return here.
		startActivity(intentStepThree);
		finish();
	}

	/**
	 * <p>
	 * Open Registration step 1
	 */
	private void openRegistrationStepOne() {
		// Step 1 is started without extras, and this screen finishes.
		Intent intentStepOne = new Intent(getApplicationContext(),
				RegistrationStepOneActivity.class);
		startActivity(intentStepOne);
		finish();
	}

	/**
	 * Verify the entered PIN for the phone number with the server:
	 * <code>registrationRequest</code>
	 * <p>
	 * Stores the returned user name and password when present
	 * 
	 * @return <code>SUCCESSFULL_VERIFICATION</code>, <code>USER_EXIST</code>,
	 *         the server's result code, or <code>ERRORCODE_UNKNOWN</code>
	 */
	private int doPinVerification() {
		// Reset first, so a true value left by an earlier call cannot trigger direct login.
		isUserExist = false;
		try {
			// Sends the phone number, the PIN and a syspass that StringUtil derives from the phone
			// number.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					3);
			nameValuePairs.add(new BasicNameValuePair(
					"phoneMobile", mPhoneNumber));
			nameValuePairs.add(new BasicNameValuePair(
					"pin", mPinCode));
			nameValuePairs.add(new BasicNameValuePair(
					"syspass", StringUtil
							.getSysPass(mPhoneNumber)));
			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS","VERIFY_PIN","START_VERIFYING_PIN",null);
			HashMap<String, String> result = VPHOHttpManager.getInstance().registrationRequest(
					VPHOConstant.REGISTRATION_VERIFY_PIN,
					nameValuePairs, mGaTracker);
			// A null map or one without rc counts as an unknown failure.
			if (result == null) {
				return ERRORCODE_UNKNOWN;
			}
			if (!result.containsKey("rc")) {
				return ERRORCODE_UNKNOWN;
			}
			// The response size selects the shape: 1 entry carries only rc, returned as is; 3
			// entries need username and password with rc 0 or USER_EXIST; 5 entries are accepted
			// only with rc USER_EXIST.
			if (result.size() == 1) {
				return StringUtil.stringToInteger(result.get("rc"));
			}
			else if (result.size() == 3)
			{
				if (!result.containsKey("username") || !result.containsKey("password"))
				{
					return ERRORCODE_UNKNOWN;
				}
				else
				{
					// Credentials are stored before rc is checked, so a three-entry reply with
					// another rc keeps them but still ends as ERRORCODE_UNKNOWN.
					mUserName = result.get("username");
					mPassword = result.get("password");
					if (StringUtil.stringToInteger(result.get("rc")) == 0)
					{
						return SUCCESSFULL_VERIFICATION;
					}
					else if (StringUtil.stringToInteger(result.get("rc")) == USER_EXIST)
					{
						// E.g. rc 99980 with username and password returns USER_EXIST while
						// isUserExist stays false, so onPostExecute opens step 3 instead of the
						// welcome screen.
						return USER_EXIST;
					}
				}
			}
			else if (result.size() == 5)
			{
				if (StringUtil.stringToInteger(result.get("rc")) == USER_EXIST)
				{
					if (!result.containsKey("username") || !result.containsKey("password"))
					{
						return ERRORCODE_UNKNOWN;
					}
					else
					{
						mUserName = result.get("username");
						mPassword = result.get("password");
						// Only this branch marks the user as complete, which sends onPostExecute
						// to completeRegistration.
						isUserExist = true;
						return USER_EXIST;
					}
				}
			}
			
		} catch (Exception e) {
			// Any exception during the request or parsing ends as ERRORCODE_UNKNOWN.
			e.printStackTrace();
		}
		return ERRORCODE_UNKNOWN;
	}

	private int doRequestPINViaIVR(String ivrProviderLang) {
		Log.d(LOG_TAG, "VPHO:RegistrationStepTwo -- getRequestPINViaIVR()");
		try {
			// Besides the phone number and syspass, the request carries the device id and the
			// requested language.
			String sDeviceId = VPHOHttpManager.getInstance().getDeviceId(this);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					3);
			nameValuePairs.add(new BasicNameValuePair(
					"phoneMobile", mPhoneNumber));
			nameValuePairs.add(new BasicNameValuePair(
					"deviceId", sDeviceId));
			nameValuePairs.add(new BasicNameValuePair(
					"syspass", StringUtil
							.getSysPass(mPhoneNumber)));
			nameValuePairs.add(new BasicNameValuePair(
					"language", ivrProviderLang));
			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS","VERIFY_PHONE_IVR","START_REQUEST_IVR",null);
			HashMap<String, String> result = VPHOHttpManager.getInstance().registrationRequest(
					VPHOConstant.REGISTRATION_REQUEST_IVR, nameValuePairs,mGaTracker);
			if (result == null) {
				return ERRORCODE_UNKNOWN;
			}
			if (!result.containsKey("rc")) {
				return ERRORCODE_UNKNOWN;
			}
			// With one entry rc is the result; with two entries addinfo carries it and rc is
			// ignored, e.g. addinfo 77775 yields ERRORCODE_IVRMORE. Any other size ends as
			// ERRORCODE_UNKNOWN.
			if (result.size() == 1) {
				return StringUtil.stringToInteger(result.get("rc"));
			} else if (result.size() == 2) {
				return StringUtil.stringToInteger(result.get("addinfo"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ERRORCODE_UNKNOWN;
	}
	/**
	 * Hands the returned credentials to the welcome screen with the direct-login flag set, saves
	 * them to preferences, and finishes this screen; unlike openStepThree it passes no phone
	 * number or country code.
	 */
	private void completeRegistration() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etPinCode.getWindowToken(), 0);
		Intent intentLogin = new Intent(getApplicationContext(),
				WelcomeScreenActivity.class);
		intentLogin.putExtra("EXTRA_REGISTRATION_USER_NAME",
				mUserName);
		intentLogin.putExtra("EXTRA_REGISTRATION_PASSWORD",
				mPassword);
		VPHOConfigManager.setConfigString(this,VPHOConstant.VPHO_REGISTRATION_USERNAME, mUserName,VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
		VPHOConfigManager.setConfigString(this,VPHOConstant.VPHO_REGISTRATION_PASSWORD, mPassword,VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
		intentLogin.putExtra("EXTRA_REGISTRATION_DIRECT_LOGIN",true);
		startActivity(intentLogin);
		finish();
	}
	/**
	 * Active only between onResume and onPause; it scans each PDU of an incoming SMS and takes the
	 * first body that StringUtil.checkSmsContent turns into a non-empty string as the PIN.
	 */
	BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				// ---get the SMS message passed in---
				SmsMessage[] msgs = null;
				Log.d("VPHO:SMSReceiver",
						"onReceive:" + context.getPackageName() + " intent:"
								+ intent.toString());
				if (bundle != null) {
					// ---retrieve the SMS message received---
					Object[] pdus = (Object[]) bundle.get("pdus");
					// Any exception, e.g. from an extras bundle without pdus, is caught below and
					// only logged.
					msgs = new SmsMessage[pdus.length];
					for (int i = 0; i < msgs.length; i++) {
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						String sResult = StringUtil.checkSmsContent(msgs[i].getMessageBody().toString());
						if (sResult.length() > 0){
							mPinCode = sResult;
							mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PIN", "SMS_RECEIVED_ON_FOREGROUND",null);
							showDialog(IDD_SMS_MESSAGE);
							// Stops at the first match, so the confirm dialog is requested once
							// per broadcast.
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/*
	 *  Send Request to gateway to resend PIN
	 */
	private class VerificationTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Set via setPhoneNumber before execute; otherwise the empty default is sent.
		 */
		private String phoneNumber = "";

		public void setPhoneNumber(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... values) {
			int result = doVerifyNumber(phoneNumber);
			return Integer.valueOf(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Integer result) {
			// The value returned by doVerifyNumber is not examined; only the finish event is sent.
			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "VERIFY_PHONE_NUMBER", "FINISH_VERIFYING_PHONE_SEND_AGAIN",null);
		}
	}

	/**
	 * <p>
	 * Resend PIN Code to the phone
	 * 
	 * @return always <code>ERRORCODE_UNKNOWN</code>; the server's answer is
	 *         not evaluated
	 */
	private int doVerifyNumber(String phoneNumber) {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					3);
			nameValuePairs.add(new BasicNameValuePair(
					"phoneMobile", phoneNumber));
			// The phone number argument, not mPhoneNumber, is sent, together with the device id
			// and the syspass.
			nameValuePairs.add(new BasicNameValuePair(
					"deviceId", VPHOHttpManager.getInstance().getDeviceId(this)));
			nameValuePairs.add(new BasicNameValuePair(
					"syspass", StringUtil
							.getSysPass(phoneNumber)));

			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS","VERIFY_PHONE_NUMBER","START_VERIFYING_PHONE_SEND_AGAIN",null);
			// The response map is discarded.
			VPHOHttpManager.getInstance().registrationRequest(
					VPHOConstant.REGISTRATION_VERIFY_PHONE,
					nameValuePairs,mGaTracker);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ERRORCODE_UNKNOWN;
	}
}
