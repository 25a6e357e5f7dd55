/*
 * Runs the settings screen of the profile tab. It shows status icons for Facebook sync and
 * phone-book sync and the number of blocked contacts, and routes each click either to another
 * screen through ProfilePack.changeActivity or to a managed dialog opened by id with showDialog
 * and built in onCreateDialog. mMyProfile is loaded once in onCreate and read by the Facebook
 * checks and the tell-a-friend actions. isPhoneBookSynced mirrors the "phone_book_sync" config
 * flag. Between onResume and onPause the activity is registered with NativeLib.setSettingWindow,
 * and onCallBack refreshes the display on the UI thread.
 */
package com.altetia.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.VPHONative;
import com.altetia.adapter.CustomDialogInfoAdapter;
import com.altetia.bean.Contact;
import com.altetia.bean.DialogEntry;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOListDialog;
import com.altetia.ui.misc.GenericWebViewActivity;
import com.altetia.util.EMailUtil;
import com.altetia.util.FacebookSessionStore;
import com.altetia.util.FacebookUtil;
import com.altetia.util.SmsUtil;

import java.util.ArrayList;

/**
 * A single onClick handles every widget by checking the view id, and the VPHONative methods let
 * the activity be registered with NativeLib while it is in the foreground.
 */
public class SettingsActivity extends Activity implements View.OnClickListener, VPHONative {
	// ================================ Private Constants ========================================
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "VPHO:SettingsActivity";

	// ================================ Private Variables ========================================

	private boolean isPhoneBookSynced = false;

	/**
	 * These views are looked up in applyWidgets; each must exist in R.layout.settings, or the
	 * setOnClickListener calls there fail with a null reference.
	 */
	private Button btnHelp = null;
	private Button btnAbout = null;
	private Button btnTellFriend = null;
	private Button btnPreferences = null;
	private LinearLayout llBlackList = null;
	private LinearLayout llPhoneBookSync = null;
	private LinearLayout llFacebookSync = null;
	/**
	 * The owner's contact profile, whose Facebook id decides whether Facebook sync counts as
	 * active.
	 */
	private Contact mMyProfile;

	private TextView tvBlackListCount = null;
	private ImageView tvPhoneBookSyncStatus = null;
	private ImageView tvFacebookSyncStatus = null;

	/**
	 * Kept in a field so miPhoneSyncListener can close the phone-book dialog once a choice is
	 * made.
	 */
	private AlertDialog adState = null;
	
	/**
	 * These values are the ids passed to showDialog and matched in onCreateDialog, so each must be
	 * unique among them.
	 */
	private static final short IDD_TELL_FRIEND = 1;
	private static final short ERRORCODE_INTERNETNOTAVAILABLE = 9;
	private static final short IDD_PHONEBOOKSYNC = 4;
	private static final short IDD_TURNOFFFACEBOOKSYNC = 5;

	// ================================ Public Activity Methods ========================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView; Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.settings);
		// The profile is loaded before applyWidgets because applyWidgets reads its Facebook id.
		mMyProfile = VPHOContactManager.getInstance().getOwnerProfile();
		applyWidgets();
	}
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
	/**
	 * Binds the views, attaches this activity as their click listener and sets the initial status
	 * icons and blocked count.
	 */
	private void applyWidgets() {
		btnHelp = (Button) findViewById(R.id.btn_help);
		btnAbout = (Button) findViewById(R.id.btn_about);
		btnTellFriend = (Button) findViewById(R.id.btn_tellfriend);
		btnPreferences = (Button) findViewById(R.id.btn_preferences);
		llBlackList = (LinearLayout) findViewById(R.id.btn_blacklist);

		llPhoneBookSync = (LinearLayout) findViewById(R.id.lay_phoneBookSync);
		llFacebookSync = (LinearLayout) findViewById(R.id.lay_FacebookSync);

		tvPhoneBookSyncStatus = (ImageView) findViewById(R.id.txt_phoneBookSyncState);
		tvFacebookSyncStatus = (ImageView) findViewById(R.id.txt_FacebookSyncState);

		tvBlackListCount = (TextView) findViewById(R.id.txt_blacklistCount);

		btnHelp.setOnClickListener(this);
		btnAbout.setOnClickListener(this);
		btnTellFriend.setOnClickListener(this);
		llBlackList.setOnClickListener(this);
		btnPreferences.setOnClickListener(this);

		llFacebookSync.setOnClickListener(this);
		llPhoneBookSync.setOnClickListener(this);

		// Facebook counts as active only when the profile has a non-null, non-empty Facebook id
		// and the Facebook session is valid; failing any one of these shows the inactive icon.
		if (mMyProfile.getFacebookId() != null && !mMyProfile.getFacebookId().equals("") && FacebookUtil.getMe(ActiveFrame.getTabContext()).getFacebook().isSessionValid()) {
			tvFacebookSyncStatus.setImageResource(R.drawable.button_status_active);
		} else {
			tvFacebookSyncStatus.setImageResource(R.drawable.button_status_inactive);
		}

		// Falls back to false when the flag has never been saved, so a fresh install shows
		// phone-book sync as off.
		isPhoneBookSynced = VPHOConfigManager.getConfigBoolean(this, "phone_book_sync", false);

		if (isPhoneBookSynced) {

			tvPhoneBookSyncStatus.setImageResource(R.drawable.button_status_active);

		} else {
			tvPhoneBookSyncStatus.setImageResource(R.drawable.button_status_inactive);
		}

		// The count is shown in parentheses, so three blocked contacts display as "(3)".
		int blockCount = VPHOContactManager.getInstance().getBlockedContacts().size();
		tvBlackListCount.setText("(" + blockCount + ")");
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case IDD_TELL_FRIEND:
			// Offers two ways to tell a friend, SMS and e-mail, as list entries whose ids are 0
			// and 1.
			final VPHOListDialog tellFriendDialog = new VPHOListDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			dialog = tellFriendDialog;
			final ArrayList<DialogEntry> customDialogEntries = new ArrayList<DialogEntry>();
			customDialogEntries.add(new DialogEntry(getResources().getString(R.string.cmc_tell_sms), R.drawable.list_logo_sms, 0));
			customDialogEntries.add(new DialogEntry(getResources().getString(R.string.cmc_tell_email), R.drawable.list_logo_email, 1));

			CustomDialogInfoAdapter adapter = new CustomDialogInfoAdapter(SettingsActivity.this, customDialogEntries);
			tellFriendDialog.setListEntries(adapter);
			tellFriendDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row id picks the entry, and the entry's own id chooses the action: 0
					// sends by SMS and 1 sends by e-mail.
					DialogEntry selectedEntry = customDialogEntries.get((int) id);
					switch (selectedEntry.getId()) {
					case 0:
						SmsUtil.doTellFriendBySMS(getResources(), null, mMyProfile.getFullName(), ActiveFrame.getTabContext());
						break;
					case 1:
						EMailUtil.doTellFriendByEMail(getResources(), mMyProfile.getFullName(), ActiveFrame.getTabContext());
						break;
					}
					// The dialog closes after any choice, including an entry id that matches
					// neither case.
					tellFriendDialog.dismiss();
				}
			});
			tellFriendDialog.setTitle(getResources().getString(R.string.tellfriend));
			tellFriendDialog.setCancelable(true);
			break;

		case IDD_PHONEBOOKSYNC:

			AlertDialog.Builder syncBuilder = new AlertDialog.Builder(ActiveFrame.getTabContext());
			syncBuilder.setTitle(R.string.phoneBookSync_Title);
			syncBuilder.setCancelable(true);

			Resources res = getResources();
			CharSequence[] syncChoiceItems = new CharSequence[] { res.getString(R.string.cmc_callf_on), res.getString(R.string.cmc_callf_off) };

			// Index 0 is "on" and index 1 is "off", so a synced phone book pre-selects the first
			// item.
			int checkedItem = (isPhoneBookSynced ? 0 : 1);
			syncBuilder.setSingleChoiceItems(syncChoiceItems, checkedItem, miPhoneSyncListener);
			// The dialog is stored in adState before it is returned, so the choice listener can
			// cancel it.
			adState = syncBuilder.create();
			dialog = adState;
			break;
		case IDD_TURNOFFFACEBOOKSYNC:
			final VPHODialog facebookSync = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			dialog = facebookSync;
			facebookSync.setTitle(getResources().getString(R.string.turninactivefb));
			facebookSync.setDescription(getResources().getString(R.string.areusureinactivefb));
			facebookSync.setPositiveButton(R.string.yes, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty Facebook id is enough to make the active check in updateDisplay
					// fail, so the icon turns inactive after onCallBack.
					mMyProfile.setFacebookId("");
					FacebookUtil.getMe(ActiveFrame.getTabContext()).getFacebook().setAccessExpires(1L);
					onCallBack();
					facebookSync.cancel();
				}
			});
			facebookSync.setNegativeButton(R.string.no, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					facebookSync.cancel();
				}
			});
			facebookSync.setCancelable(true);
			break;

		// A shared message for every action that needs a network connection when none is
		// available.
		case ERRORCODE_INTERNETNOTAVAILABLE:
			final VPHODialog alertInternetBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			dialog = alertInternetBuilder;
			alertInternetBuilder.setTitle(getResources().getString(R.string.problemhappen));
			alertInternetBuilder.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertInternetBuilder.cancel();
				}
			});
			alertInternetBuilder.setCancelable(true);
			alertInternetBuilder.setDescription(getResources().getString(R.string.makesureinternet));
			break;
		default:
			// Unknown ids go to the base class, which yields no dialog.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Applies the chosen item and closes the phone-book dialog held in adState.
	 */
	private DialogInterface.OnClickListener miPhoneSyncListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int item) {
			setPhoneSyncState(item);
			if (adState != null) {
				adState.cancel();
			}
		}
	};

	/**
	 * Item 1 turns sync off and any other item turns it on; the icon, the field and the saved flag
	 * are updated together so they agree.
	 */
	private void setPhoneSyncState(int item) {

		if (item == 1) // No
		{
			tvPhoneBookSyncStatus.setImageResource(R.drawable.button_status_inactive);
			isPhoneBookSynced = false;
			VPHOConfigManager.setConfigBoolean(ActiveFrame.getTabContext(), "phone_book_sync", false);
		} else {

			tvPhoneBookSyncStatus.setImageResource(R.drawable.button_status_active);
			isPhoneBookSynced = true;
			VPHOConfigManager.setConfigBoolean(ActiveFrame.getTabContext(), "phone_book_sync", true);
		}
	}

	// ======================= Overriden Handlers and Listeners ==============================

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; ids not listed here are ignored.
		switch (v.getId()) {
		case R.id.btn_preferences:
			doPreferences();
			break;
		case R.id.btn_blacklist:
			doBlockList();
			break;
		case R.id.lay_FacebookSync:
			// Facebook sync, the phone-book dialog and help all check for internet first and show
			// ERRORCODE_INTERNETNOTAVAILABLE instead when offline.
			if (NativeLib.isInternetAvailable()) {
				doFacebookSync();
			} else {
		        // No dialog is shown once the activity is finishing, because its window may
		        // already be going away.
		        if(!isFinishing()) {
		            showDialog(ERRORCODE_INTERNETNOTAVAILABLE);
		        }
			}
			break;
		case R.id.btn_phoneBookSync:
			if (NativeLib.isInternetAvailable()) {
		        if(!isFinishing()) {
		            showDialog(IDD_PHONEBOOKSYNC);
		        }
			} else {
                if(!isFinishing()) {
                    showDialog(ERRORCODE_INTERNETNOTAVAILABLE);
                }
			}
			break;
		// Tapping the phone-book row opens the on/off choice dialog.
		case R.id.lay_phoneBookSync:
			if (NativeLib.isInternetAvailable()) {
                if(!isFinishing()) {
                    showDialog(IDD_PHONEBOOKSYNC);
                }
			} else {
                if(!isFinishing()) {
                    showDialog(ERRORCODE_INTERNETNOTAVAILABLE);
                }
			}
			break;
		case R.id.btn_help:
			if (NativeLib.isInternetAvailable()) {
				doHelp();
			} else {
                if(!isFinishing()) {
                    showDialog(ERRORCODE_INTERNETNOTAVAILABLE);
                }
			}
			break;
		case R.id.btn_about:
			doAbout();
			break;
		case R.id.btn_tellfriend:
			doTellFriend();
			break;
		}
	}

	/**
	 * Loads the help address from resources and opens it in GenericWebViewActivity inside the
	 * profile tab.
	 */
	private void doHelp() {
		String uri_str = getApplicationContext().getResources().getString(R.string.uri_help);

		if (!uri_str.startsWith("http://") && !uri_str.startsWith("https://")) {
			uri_str = "http://" + uri_str;
		}
		// The parent activity is used as the Intent's context, and ProfilePack.changeActivity
		// shows the screen under the given tag.
		Intent creditActivityIntent = new Intent(getParent(), GenericWebViewActivity.class);
		creditActivityIntent.putExtra("EXTRA_WEBVIEW_URL", uri_str);
		ProfilePack.changeActivity("SHOW_HELP_ACTIVITY", creditActivityIntent);
	}

	private void doAbout() {

		Intent aboutActivityIntent = new Intent(getParent(), AboutActivity.class);
		ProfilePack.changeActivity("SHOW_ABOUT", aboutActivityIntent);

	}

	private void doBlockList() {
		Intent blackListIntent = new Intent(getParent(), BlockListActivity.class);
		ProfilePack.changeActivity("SHOW_BLOCKLIST", blackListIntent);
	}

	private void doPreferences() {

		Intent preferencesIntent = new Intent(getParent(), PreferencesActivity.class);
		ProfilePack.changeActivity("SHOW_PREFERENCES", preferencesIntent);

	}

	/**
	 * Asks for confirmation when Facebook sync is active; otherwise it tries to connect and then
	 * starts a contact sync.
	 */
	private void doFacebookSync() {
		if (mMyProfile.getFacebookId() != null && !mMyProfile.getFacebookId().equals("") && FacebookUtil.getMe(ActiveFrame.getTabContext()).getFacebook().isSessionValid()) {

	        if(!isFinishing()) {
	            showDialog(IDD_TURNOFFFACEBOOKSYNC);
	        }
		} else {

			// With a valid session but no stored Facebook id, a user id containing "error" causes
			// the saved session to be cleared and an error toast to be shown.
			if (FacebookUtil.getMe(ActiveFrame.getTabContext()).getFacebook().isSessionValid()) {
				if (FacebookUtil.getMe(ActiveFrame.getTabContext()).getFacebookUserId().contains("error")) {
					FacebookSessionStore.clear(ActiveFrame.getTabContext(), FacebookUtil.getMe(ActiveFrame.getTabContext()).getFacebook());
					Toast.makeText(ActiveFrame.getTabContext(), getResources().getString(R.string.errorfbconnect), Toast.LENGTH_LONG).show();
				}

			} else {
				// Without a valid session, a login is started; its result comes back through
				// onActivityResult.
				FacebookUtil.getMe(ActiveFrame.getTabContext()).loginAndGetUserId(ActiveFrame.getTabContext(), ActiveFrame.getMe());
			}
			// Runs after either connect path, then refreshes the status icon through onCallBack.
			VPHOContactManager.getInstance().retrieveContactToSync(false, true);
			onCallBack();
		}

	}

	private void doTellFriend() {
  
        if(!isFinishing()) {
            showDialog(IDD_TELL_FRIEND);
        }

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every activity result to the Facebook object, so a login started in
		// doFacebookSync can complete.
		FacebookUtil.getFacebookMe().authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes on each resume, so a change to the block list on another screen shows when the
		// user comes back.
		updateDisplay();
		ActiveFrame.getMe().setTabVisibility(true);

		// Registers this activity with NativeLib only while it is in the foreground; onPause
		// clears the registration.
		NativeLib.setSettingWindow(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NativeLib.setSettingWindow(null);
	}

	/**
	 * Re-runs the same Facebook check as applyWidgets and recounts the blocked contacts.
	 */
	private void updateDisplay() {
		if (mMyProfile.getFacebookId() != null && !mMyProfile.getFacebookId().equals("") && FacebookUtil.getMe(ActiveFrame.getTabContext()).getFacebook().isSessionValid()) {
			tvFacebookSyncStatus.setImageResource(R.drawable.button_status_active);
		} else {
			tvFacebookSyncStatus.setImageResource(R.drawable.button_status_inactive);
		}
		// Checks tvBlackListCount for null before setting the blocked count.
		if (tvBlackListCount != null) {
			int blockCount = VPHOContactManager.getInstance().getBlockedContacts().size();
			tvBlackListCount.setText("(" + blockCount + ")");
		}

	}

	@Override
	public void NotifyRoutine(int uparam, int msg, int pcall, int param) {

	}

	@Override
	public void onCallBack() {
		// Posts the refresh to the UI thread, so onCallBack can be called from any thread while
		// views are only touched on the main thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateDisplay();
			}
		});
	}

	@Override
	public Context getContext() {
		return null;
	}
}
