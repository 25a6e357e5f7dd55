/*
 * Decides at startup whether to log in automatically or send the user to registration step one,
 * then runs an asynchronous login through NativeLib and reacts to its result. onCreate picks
 * credentials from intent extras, the registration config or the saved login preferences and sets
 * isDoLogin; onResume then calls doLogin, which shows a progress dialog, starts the native login
 * and arms a 15-second CountDownTimer. Result codes arrive as Messages on the static LoginHandler,
 * which forwards them to handleMessage. Timeout and disconnect retry the login, auth and not-found
 * errors lead to step one, and success opens ActiveFrame, through completeFirstTimeLogin on the
 * first login.
 */
package com.altetia.ui.registration;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.VPHOData;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOProgressDialog;
import com.altetia.util.Log;

public class WelcomeScreenActivity extends Activity {

	private static final String LOG_TAG = "VPHO:WelcomeScreen";
	/**
	 * Static so the login timer can post reason codes without holding the activity; set in
	 * onCreate, recreated in onResume when null, cleared in onDestroy, and null-checked before
	 * every send in this class.
	 */
	public static LoginHandler handler;
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; SHOW_LOGIN is also dismissed at
	 * the start of every handleMessage call.
	 */
	private static final int SHOW_LOGIN = 1000;
	private static final int SHOW_ERROR = 1001;
	private static final int SHOW_DOWNLOAD_CONTACT = 1002;
	/**
	 * Also used as a dialog id; onCreateDialog builds the internet warning for it.
	 */
	private static final int ERRORCODE_INTERNETNOTAVAILABLE = 135;
	private String mUserName, mPassword;
	/**
	 * Deferred-login flag: onCreate only sets it, and onResume consumes it once, so the login
	 * starts after the activity is visible and later resumes do not start another one.
	 */
	private boolean isDoLogin = false;
	private CountDownTimer loginCheckerTimerTask;
	private Tracker mGaTracker;
	private GoogleAnalytics mGaInstance;
	private VPHOProgressDialog loginDialog;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(WelcomeScreenActivity.this,
				"YOUR_BUGSENSE_API_KEY");

		// Get the GA tracker
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");

		Log.d(LOG_TAG, " onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.welcomescreen);

		handler = new LoginHandler(this);

		Bundle bundle = getIntent().getExtras();

		// Credential sources are tried in order: direct-login extras, then registration config
		// (only when there are no extras), then saved login preferences.
		if (bundle != null) {

			// A bundle without this key skips the registration-config branch entirely and falls
			// through to the saved login preferences below.
			if (bundle.containsKey("EXTRA_REGISTRATION_DIRECT_LOGIN")) {
				NativeLib.setWelcomeScreen(this);
				mUserName = bundle
						.getString("EXTRA_REGISTRATION_USER_NAME");
				mPassword = bundle
						.getString("EXTRA_REGISTRATION_PASSWORD");
				isDoLogin = true;
				return;
			}

		} else {
			mUserName = VPHOConfigManager
					.getConfigString(
							WelcomeScreenActivity.this,
							VPHOConstant.VPHO_REGISTRATION_USERNAME,
							"",
							VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
			mPassword = VPHOConfigManager
					.getConfigString(
							WelcomeScreenActivity.this,
							VPHOConstant.VPHO_REGISTRATION_PASSWORD,
							"",
							VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);

			// Both values default to "", so a missing key fails this check and falls through.
			if (mUserName.length() > 0 && mPassword.length() > 0) {
				NativeLib.setWelcomeScreen(this);
				isDoLogin = true;
				return;
			}

		}

		// Fall back to the saved login credentials; the login itself runs in onResume
		SharedPreferences settings = getSharedPreferences(
				VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES, 0);

		String VphoLogin = settings.getString(VPHOConstant.VPHO_LOGIN_USER_NAME,
			"");

		String VphoPassword = settings.getString(
				VPHOConstant.VPHO_LOGIN_PASSWORD, "");

		// Already logged on, or either saved value empty, means no automatic login here; the user
		// goes to step one instead.
		if (VphoLogin.equals("") || VphoPassword.equals("")
				|| NativeLib.svpIsLoggedOn()) {
			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "LOGIN_PROCESS", "OPEN_STEP_ONE_FROM_LOGIN_UNKNOWN_ERROR", null);
			openStepOne();

		} else {

			NativeLib.setWelcomeScreen(this);
			mUserName = VphoLogin;
			mPassword = VphoPassword;
			isDoLogin = true;

		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Start an Google analytics activity
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stop the Google analytics activity
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Process authenticate result message. <br>
	 * REASON_LOGGEDON, <br>
	 * REASON_AUTHERROR, <br>
	 * REASON_DISCONNECTED, <br>
	 * REASON_TIMEOUT, <br>
	 * REASON_NOTFOUND
	 * 
	 * @param msg
	 */
	public void handleMessage(Message msg) {

		try {
			// dismissDialog throws when SHOW_LOGIN was never shown, for example when doLogin could
			// not show it while finishing, so the exception is swallowed.
			dismissDialog(SHOW_LOGIN);
		} catch (Exception err) {
		}

		int msgAuthReason = msg.what;
		switch (msgAuthReason) {

		case VPHOConstant.REASON_AUTHERROR:

			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "LOGIN_PROCESS", "REASON_AUTHERROR", null);

			Log.d(LOG_TAG, "handleMessage: REASON_AUTHERROR");
			// Cancelling stops the timer from later posting REASON_TIMEOUT, which would start
			// another login.
			if (loginCheckerTimerTask != null) {
				loginCheckerTimerTask.cancel();
			}

			// A finishing activity cannot show a dialog, so it goes straight to step one instead.
			if (!isFinishing()) {
				showDialog(SHOW_ERROR);
			} else {
				openStepOne();
			}
			break;

		case VPHOConstant.REASON_DISCONNECTED:

			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "LOGIN_PROCESS", "REASON_DISCONNECTED", null);

			Log.d(LOG_TAG, "handleMessage: REASON_DISCONNECTED");

			if (loginCheckerTimerTask != null) {
				loginCheckerTimerTask.cancel();
			}

			// ignore the case, keep in try to login
			doLogin(mUserName, mPassword);

			break;

		case VPHOConstant.REASON_NOTFOUND:

			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "LOGIN_PROCESS", "REASON_NOTFOUND", null);

			Log.d(LOG_TAG, "handleMessage: REASON_NOTFOUND");
			if (loginCheckerTimerTask != null) {
				loginCheckerTimerTask.cancel();
			}
			// Unlike REASON_AUTHERROR, a finishing activity does nothing further here.
			if (!isFinishing()) {
				showDialog(SHOW_ERROR);
			}
			break;

		case VPHOConstant.REASON_TIMEOUT:

			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "LOGIN_PROCESS", "REASON_TIMEOUT", null);

			Log.d(LOG_TAG, "handleMessage: REASON_TIMEOUT");
			// The timer has already finished, so nothing is cancelled; a server that never answers
			// is retried every 15 seconds until another reason arrives.
			doLogin(mUserName, mPassword);
			break;

		case VPHOConstant.REASON_LOGGEDON:

			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "LOGIN_PROCESS", "REASON_LOGGEDON", null);

			Log.d(LOG_TAG, "handleMessage: REASON_LOGGEDON");

			if (loginCheckerTimerTask != null) {
				loginCheckerTimerTask.cancel();
			}

			// The default true makes a missing key count as a first login.
			if (VPHOConfigManager.getConfigBoolean(WelcomeScreenActivity.this, "first_time_login", true)) {
				completeFirstTimeLogin();
			} else {
				NativeLib.setWelcomeScreen(null);

				Intent intent = new Intent(getApplicationContext(),
						ActiveFrame.class);
				startActivity(intent);
				finish();
			}

			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the shared field makes the timer's null check skip posting after destruction.
		handler = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume isDoLogin:" + isDoLogin);

		// An earlier instance's onDestroy clears the shared static field and may run after this
		// instance's onCreate; recreating it keeps login results routed here.
		if (handler == null) {
			handler = new LoginHandler(this);
		}

		if (isDoLogin) {
			doLogin(mUserName, mPassword);
			isDoLogin = false;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "onPause");
	}

	private void openStepOne() {
		Intent intent = new Intent(getApplicationContext(),
				RegistrationStepOneActivity.class);
		startActivity(intent);
		finish();
	}

	private void doLogin(final String username, final String password) {
		Log.d(LOG_TAG, "doLogin");
		
		mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "LOGIN_PROCESS", "START_LOGIN_PROCESS", null);


		// Either value can be null when the direct-login extras lack the user name or password
		// keys.
		if (username != null && password != null) {

			if (!WelcomeScreenActivity.this.isFinishing()) {
				WelcomeScreenActivity.this.showDialog(SHOW_LOGIN);
			}

			VPHOConfigManager.setConfigString(WelcomeScreenActivity.this,
					VPHOConstant.VPHO_REGISTRATION_LOCATION, "WELCOMESCREEN",
					VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
			// Init database
			((VPHOData) this.getApplication()).initDatabase();

			// Returns without a result; the outcome comes back later as a reason code through
			// handleMessage.
			NativeLib.svpAsyncLogin("doLogin welcomescreenactivity", username,
					password);

			// Starts the watchdog only after the native login is requested, so a silent login ends
			// up as REASON_TIMEOUT.
			runTimerForLogin();

		} else {

			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "LOGIN_PROCESS", "ERROR_DOLOGIN", null);

			if (!WelcomeScreenActivity.this.isFinishing()) {
				WelcomeScreenActivity.this.showDialog(SHOW_ERROR);
			} else {
				openStepOne();
			}
			// The welcome screen is cleared because no login is pending from it.
			NativeLib.setWelcomeScreen(null);

		}

	}

	private void runTimerForLogin() {
		
		mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "LOGIN_PROCESS", "RUN_TIMER_FOR_TIMEOUT", null);
		
		// Fires onFinish once, 15000 ms after start; the 1000 ms ticks do nothing.
		loginCheckerTimerTask = new CountDownTimer(15000, 1000) {
			@Override
			public void onTick(final long millisUntilFinished) {
			}

			@Override
			public void onFinish() {

				mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "LOGIN_PROCESS", "LOGIN_TIMEOUT_MORETHAN_15_SECONDS", null);
				
				if (WelcomeScreenActivity.handler != null) {
					Log.d(LOG_TAG, "runTimerForLogin onFinish will send REASON_TIMEOUT");
					WelcomeScreenActivity.handler.sendEmptyMessage(VPHOConstant.REASON_TIMEOUT);
				}
			}
		}.start();

	}

	/**
	 * Save logon data in shared preference.
	 * <p>
	 * 0: User Name
	 * <p>
	 * 1: Password
	 * <p>
	 * 
	 * @param logOnData
	 */
	private void savePreferences(final String logOnData[]) {

		// A null array leaves any previously saved credentials untouched; mode 0 is private to the
		// app.
		if (logOnData != null) {
			// We need an Editor object to make preference changes.
			SharedPreferences settings = getSharedPreferences(
					VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(VPHOConstant.VPHO_LOGIN_USER_NAME, logOnData[0]);
			editor.putString(VPHOConstant.VPHO_LOGIN_PASSWORD, logOnData[1]);
			// Commit the edits!
			editor.commit();
		}

	}

	/**
	 * Runs only after REASON_LOGGEDON while the first_time_login flag is still true.
	 */
	public void completeFirstTimeLogin() {

		mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "LOGIN_PROCESS", "START_COMPLETE_FIRST_TIME_LOGIN", null);

		// The flag is cleared first, so every later REASON_LOGGEDON takes the direct ActiveFrame
		// path.
		VPHOConfigManager.setConfigBoolean(getApplicationContext(), "first_time_login", false);
		VPHOConfigManager.setConfigLong(getApplicationContext(), "DATE_WHEN_SINGUP",System.currentTimeMillis());

		// Save preference
		savePreferences(NativeLib.svpGetLogOnData());

		NativeLib.svpInitUserEnv();

		VPHOContactManager.getInstance().retrieveContactToSync(true, false);
		VPHOContactManager.getInstance().getContactListFromServerSync();


		// While the activity is alive, the download dialog stays up for a fixed 10 seconds before
		// ActiveFrame opens; otherwise ActiveFrame opens at once.
		if (!isFinishing()) {

			showDialog(SHOW_DOWNLOAD_CONTACT);

			new CountDownTimer(10000, 1000) {
				@Override
				public void onTick(final long millisUntilFinished) {
				}

				@Override
				public void onFinish() {

					// The dialog may already be gone by the time the timer ends, so a failing
					// dismiss is ignored.
					try {
						dismissDialog(SHOW_DOWNLOAD_CONTACT);
					} catch (Exception e) {
					}

					mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "LOGIN_PROCESS", "FINISH_COMPLETE_FIRST_TIME_LOGIN_WITH_TIMER", null);
					
					NativeLib.setWelcomeScreen(null);

					Intent intent = new Intent(getApplicationContext(),
							ActiveFrame.class);
					intent.putExtra("EXTRA_FIRST_TIME_LOGIN", true);
					startActivity(intent);
					finish();
				}
			}.start();

		} else {

			mGaTracker.sendEvent("ANDROID_REGISTRATION_PROCESS", "LOGIN_PROCESS", "FINISH_COMPLETE_FIRST_TIME_LOGIN_NO_TIMER", null);
			
			NativeLib.setWelcomeScreen(null);

			Intent intent = new Intent(getApplicationContext(),
					ActiveFrame.class);
			intent.putExtra("EXTRA_FIRST_TIME_LOGIN", true);
			startActivity(intent);
			finish();
		}

	}
	

	/**
	 * showDialog calls this once per id and reuses the dialog afterwards; loginDialog ends up
	 * holding whichever progress dialog was built last.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		String message;
		Dialog dialog = null;

		if (id == SHOW_LOGIN) {
			message = getResources().getString(R.string.logginguin);
			loginDialog = new VPHOProgressDialog(this, R.style.Theme_Transparent);
			loginDialog.setMessage(message);
			loginDialog.setCancelable(false);
			dialog = loginDialog;
		} else if (id == SHOW_ERROR) {

			// Declared final so the button listener can cancel this same dialog.
			final VPHODialog errorDialog = new VPHODialog(WelcomeScreenActivity.this,
					R.style.Theme_Transparent);
			dialog = errorDialog;
			errorDialog
					.setTitle(getResources().getString(R.string.problemhappen));

			errorDialog.setNegativeButton(R.string.ok,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							errorDialog.cancel();
							// Every error path ends in step one once the user confirms.
							openStepOne();
						}
					});
			errorDialog.setCancelable(true);

			errorDialog.setDescription(getResources().getString(
					R.string.problemhappenlogin));

		} else if (id == SHOW_DOWNLOAD_CONTACT) {
			message = getResources().getString(R.string.downloading);
			loginDialog = new VPHOProgressDialog(this, R.style.Theme_Transparent);
			loginDialog.setMessage(message);
			loginDialog.setCancelable(false);
			dialog = loginDialog;

		} else if (id == ERRORCODE_INTERNETNOTAVAILABLE) {
			final VPHODialog internetErrorDialog = new VPHODialog(WelcomeScreenActivity.this,
					R.style.Theme_Transparent);
			internetErrorDialog
					.setTitle(getResources().getString(R.string.problemhappen));

			internetErrorDialog.setPositiveButton(R.string.ok,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							internetErrorDialog.cancel();
						}
					});
			// Unlike the other dialogs, dismissing this one leads nowhere; the user stays on this
			// screen.
			internetErrorDialog.setCancelable(true);

			internetErrorDialog.setDescription(getResources().getString(
					R.string.makesureinternet));
			dialog = internetErrorDialog;
		} else {

			dialog = super.onCreateDialog(id);
		}

		return dialog;

	}

	/**
	 * Left empty so Back cannot leave the screen during login.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press is consumed without reaching the default handling; repeated key
		// events fall through to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			return false;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created with the no-argument Handler constructor on the main thread in onCreate or onResume,
	 * so messages run on the UI thread and can touch dialogs.
	 */
	public class LoginHandler extends Handler {

		private WelcomeScreenActivity activity;

		public LoginHandler(final WelcomeScreenActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			activity.handleMessage(msg);
		}

	}

}
