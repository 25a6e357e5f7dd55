package com.altetia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.manager.VPHODatabaseManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.registration.RegistrationStepOneActivity;
import com.altetia.ui.registration.RegistrationStepThreeActivity;
import com.altetia.ui.registration.RegistrationStepTwoActivity;
import com.altetia.ui.registration.SplashScreenActivity;
import com.altetia.ui.registration.WelcomeScreenActivity;
import com.altetia.util.DeviceCompatibility;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;

/**
 * Entry activity: checks that the native library is loaded, checks for a
 * pending incoming call, then either starts a silent login with the stored
 * credentials or continues the registration sequence where it was left.
 */
public class Boot extends Activity implements VPHONative {
	private static final String LOG_TAG = "VPHO:Boot";
	public static final String BOOT_DELAY = "BOOTDELAY";
	public int bootDelay = 4000;

	@Override
	protected void onStart() {
		super.onStart();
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
		// In case that for some crazy reason, the library has not been loaded,
		// Show an error dialog.
		if (!NativeLib.isLibraryReady) {
			// While this dialog is up, Boot stays open and nothing is started. Neither button
			// finishes the activity or attempts a login.
			VPHODialog d = new VPHODialog(Boot.this, R.style.Theme_Transparent);
			d.setTitle(Boot.this.getResources().getString(R.string.problemhappen));
			d.setDescription(Boot.this.getResources().getString(R.string.liberror));
			d.setNegativeButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Boot.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VPHOConstant.VPHO_GOOGLE_PLAY_URL)));
				}
			});

			d.setPositiveButton(R.string.support, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Boot.this
							.startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://support.example/entries/android-start-issue")));
				}
			});
			d.show();
		} else {
			// startApp returns false only when no session is active and either the stored vname or
			// the stored password is empty. Registration then takes over, and Boot finishes so it
			// does not stay underneath.
			if (!startApp()) {
				showRegistrationProcess();
				finish();
			} else {
				// First run check
				DeviceCompatibility.setFirstRunParameters(getSharedPreferences("config_shared_preferences", 0));

				// Check if an incoming call is pending
				if (checkForIncomingCall()) {
					// A pending call takes priority, so any share, tel, smsto or contact data on
					// the intent is dropped.
					startActiveFrame(null);

				} else {

					Bundle localBundle = null;
					Bundle extras = getIntent().getExtras();
					String action = getIntent().getAction();

					if (checkForActionSend(extras, action)) {
						localBundle = new Bundle();
						// The first EXTRA_EMAIL entry is used as the target vname, or an empty
						// string when that array is absent.
						localBundle.putString("EXTRA_VNAME", extras.getStringArray(Intent.EXTRA_EMAIL) != null ? extras.getStringArray(Intent.EXTRA_EMAIL)[0] : "");
						localBundle.putParcelable("EXTRA_IMAGE_URI", extras.getParcelable(Intent.EXTRA_STREAM));
						getIntent().removeExtra("EXTRA_IMAGE_URI");
					} else {
						if (getIntent().getData() != null) {
							String uriData = getIntent().getData().toString();
							localBundle = new Bundle();
							// This matches anywhere in the string and replace strips every
							// occurrence, so "tel:+123" becomes "+123".
							if (uriData.contains("tel:")) {
								uriData = uriData.replace("tel:", "");
								localBundle.putString("EXTRA_VNAME_TO_CALL", StringUtil.convertRawPhoneNumberToVName(uriData, getApplicationContext()));
							} else if (uriData.contains("smsto:")) {
								uriData = uriData.replace("smsto:", "");
								localBundle.putString("EXTRA_VNAME_TO_SMS", StringUtil.convertRawPhoneNumberToVName(uriData, getApplicationContext()));
							} else {
								// Only the first row's DATA3 column is read. With no rows, an
								// empty bundle is still passed on.
								Cursor cur = managedQuery(getIntent().getData(), null, null, null, null);
								if (cur.moveToNext()) {
									localBundle.putString("EXTRA_VNAME_FROM_PHONEBOOK", StringUtil.addVN(cur.getString(cur.getColumnIndex("DATA3"))));
								}
							}
						}
					}
					// Show Active Frame .
					startActiveFrame(localBundle);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		Log.d(LOG_TAG, "Boot DEBUG . . . onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcomescreen);
		// This registers the activity with the native layer. onDestroy clears it, so no reference
		// to a destroyed Boot is kept.
		NativeLib.setBoot(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NativeLib.setBoot(null);
	}

	/**
	 * Checks for incoming call
	 * 
	 * @return the answer is true or false
	 */
	private boolean checkForIncomingCall() {
		// The stored id must be positive. The default of -1, and 0, both mean no call is pending.
		return VPHOConfigManager.getConfigInteger(this, "EXTRA_INCOMING_CALL_ID", -1) > 0;
	}

	/**
	 * Checks for "Intent.ACTION_SEND"
	 * 
	 * @param extras
	 * @param action
	 * @return the answer is true or false
	 */
	private boolean checkForActionSend(Bundle extras, String action) {
		// Both the SEND action and a stream extra are required. A text-only share falls through to
		// the URI data checks.
		return Intent.ACTION_SEND.equals(action) && extras.containsKey(Intent.EXTRA_STREAM);
	}

	/**
	 * Start the Active Call Activity into which we pass the Bundle data in
	 * order to process them later on
	 * 
	 * @param object
	 *            the bundle object
	 */
	private void startActiveFrame(Object object) {
		// This clears the flag that startApp sets before an automatic login.
		NativeLib.isLoginFromBoot = false;
		Intent i = new Intent();
		i.setClass(getApplicationContext(), ActiveFrame.class);
		// Combined with SINGLE_TOP, REORDER_TO_FRONT brings an existing ActiveFrame forward
		// instead of stacking a second one.
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Anything other than a Bundle is ignored, and ActiveFrame is started without extras.
		if (object != null && object instanceof Bundle) {
			Bundle bundle = (Bundle) object;
			// The timestamp is written into the caller's own bundle before it is copied into the
			// intent.
			bundle.putLong("EXTRA_TIMESTAMP", System.currentTimeMillis());
			i.putExtras((Bundle) object);
		}
		startActivity(i);
		finish();
	}

	/**
	 * Back is ignored, so Boot is left only through its own navigation and finish calls.
	 */
	@Override
	public void onBackPressed() {
		// Do not do anything because the user presses Back button while on BOOT
	}

	/**
	 * Method that checks the Shared Preferences password and vname, and depict
	 * if they are not null or empty
	 * 
	 * @return if vname and password have any kind of value
	 */
	private boolean startApp() {

		SharedPreferences settings = getSharedPreferences(VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES, 0);
		String vphoLogin = settings.getString(VPHOConstant.VPHO_LOGIN_USER_NAME, "");
		String vphoPassword = settings.getString(VPHOConstant.VPHO_LOGIN_PASSWORD, "");

		Log.d(LOG_TAG, "Boot DEBUG vname:" + vphoLogin + " isLoggedOn? " + NativeLib.svpIsLoggedOn());

		// Check if the Data is correct
		if (NativeLib.svpIsLoggedOn()) {
			return true;
		} else if ((!vphoLogin.equals("")) && (!vphoPassword.equals(""))) {

			// This is set before the login starts. It is cleared by NotifyRoutine on class 2, call
			// 1000, or by startActiveFrame.
			NativeLib.isLoginFromBoot = true;
			// The login is asynchronous, so true is returned with stored credentials whatever the
			// outcome.
			NativeLib.svpAutomaticAsyncLogin(vphoLogin, vphoPassword);
			NativeLib.svpInitUserEnv();
			((VPHOData) getApplication()).initDatabase();

			// Contacts are loaded from files only after the database has been initialised, and
			// only when the list is empty.
			if (VPHOContactManager.getInstance().getContactListSize(null) < 1) {
				VPHOContactManager.getInstance().getContactsFromFiles("", true);
			}

			// After a database upgrade the contacts are reloaded once. The flag is then reset so
			// later boots skip this step.
			if (VPHODatabaseManager.isUpgrade) {
				VPHOContactManager.getInstance().getContactsFromFiles("", true);
				VPHODatabaseManager.isUpgrade = false;
			}
			addSyncAccount();

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Method that controls the registration process
	 */
	private void showRegistrationProcess() {

		// On the first login, resume the registration at the stored step
		if (VPHOConfigManager.getConfigBoolean(Boot.this, "first_time_login", true)) {
			// The stored step name must match one of the literals below exactly. Empty goes to the
			// splash screen, and any other value goes to the welcome screen.
			String location = VPHOConfigManager.getConfigString(Boot.this, VPHOConstant.VPHO_REGISTRATION_LOCATION, "", VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
			if (location.equals("")) {
				startActivity(new Intent(Boot.this, SplashScreenActivity.class));

			} else if (location.equals("REGISRATIONSTEPONE")) {
				startActivity(new Intent(Boot.this, RegistrationStepOneActivity.class));

			} else if (location.equals("REGISRATIONSTEPTWO")) {
				startActivity(new Intent(Boot.this, RegistrationStepTwoActivity.class));

			} else if (location.equals("REGISRATIONSTEPTHREE")) {
				startActivity(new Intent(Boot.this, RegistrationStepThreeActivity.class));
			} else {
				startActivity(new Intent(Boot.this, WelcomeScreenActivity.class));

			}
		} else {
			startActivity(new Intent(Boot.this, WelcomeScreenActivity.class));
		}
	}

	/**
	 * Adds a VPHO user as a synchronization account
	 */
	private void addSyncAccount() {
		try {
			if (!StringUtil.removeVN(VPHOContactManager.getInstance().getOwnerVName()).equals("")) {
				Account account = new Account(StringUtil.removeVN(VPHOContactManager.getInstance().getOwnerVName()), "com.altetia.account");
				AccountManager am = AccountManager.get(getApplicationContext());
				am.addAccountExplicitly(account, "xxx", null);
			}
		} catch (SecurityException e) {
			// ok we got security exception
		}
	}

	@Override
	public void onCallBack() {
		// Not implemented at this class

	}

	@Override
	public void NotifyRoutine(int uOwnRef, int pMsgClass, int pCall, int lParam) {

		// Only message class 2 with call 1000 is handled. Every other notification is ignored
		// here.
		switch (pMsgClass) {

		case 2:
			switch (pCall) {
			case 1000:

				NativeLib.isLoginFromBoot = false;
				break;

			}
			break;
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

}
