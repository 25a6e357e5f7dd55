/*
 * Sets up the app process at startup. It prepares storage folders through the native library,
 * starts and binds the background service, and later opens the database that it hands to native
 * code. It also builds status-bar notifications for chat messages and for contacts who have just
 * joined. sMySelf keeps the single instance so other code can reach it through getMe().
 * initDatabase must run before native code uses the database, and doClearElements detaches and
 * closes it before clearing the call, chat and contact managers.
 */
package com.altetia;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.altetia.bean.Contact;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOCallManager;
import com.altetia.manager.VPHOChatManager;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.manager.VPHODatabaseManager;
import com.altetia.manager.VPHOLockManager;
import com.altetia.service.VPHOService;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;

import java.util.Date;

public class VPHOData extends Application {

	private static final String LOG_TAG = "VPHO:VPHOData";
	public static final int NOTIFICATION_TYPE_CHAT = 0;
	public static final int NOTIFICATION_TYPE_AUDIO = 1;
	public static final int NOTIFICATION_TYPE_VIDEO = 2;
	public static final int NOTIFICATION_TYPE_PICTURE = 3;
	private static final int NOTIFICATION_CHAT = R.string.chat;
	/**
	 * Set in onCreate, so getMe() returns null if it is called before the Application has been
	 * created.
	 */
	private static VPHOData sMySelf = null;
	private static final int REQUEST_CODE = 1;
	/**
	 * The writable database shared with native code through svpSetDB; it is null until
	 * initDatabase runs and again after doClearElements.
	 */
	private SQLiteDatabase mDatabase;
	private VPHODatabaseManager mVphoDbSqlHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before vphoDataInit so that getMe() already returns this instance while
		// initialisation runs.
		sMySelf = this;
		vphoDataInit();
	}

	public static VPHOData getMe() {
		return sMySelf;
	}

	public void vphoDataInit() {
		Context context = getApplicationContext();
		VPHOLockManager.WifiLock(context);

		// Both paths are static fields on VPHOConstant that other code reads, so they must be set
		// before any file work; the home dir is on external storage and the private dir is under
		// the app's files dir.
		VPHOConstant.VPHOHomeDir = Environment.getExternalStorageDirectory() + "/" + VPHOConstant.VPHOPath;
		VPHOConstant.VPHOPrivateDir = context.getFilesDir() + "/" + VPHOConstant.VPHOPath;

		Log.i(LOG_TAG, "VPHOPrivateDir = " + VPHOConstant.VPHOPrivateDir);
		Log.i(LOG_TAG, "VPHOAPPDir = " + VPHOConstant.VPHOHomeDir);

		NativeLib.makeFileStruct(VPHOConstant.VPHOPrivateDir);
		// The external folder structure is created only when the external storage path is a
		// non-empty string.
		if (Environment.getExternalStorageDirectory().toString().length() > 0) {
			Log.d(LOG_TAG, "VPHOData NativeLib.makeFileStruct(NativeLib.VPHOHomeDir) " + VPHOConstant.VPHOHomeDir);
			NativeLib.makeFileStruct(VPHOConstant.VPHOHomeDir);
		}

		// The service is both started and bound: starting keeps it running apart from the binding,
		// and binding delivers it to serviceConnection, which publishes it in
		// NativeLib.sVphoService.
		this.startService(new Intent(this, VPHOService.class));
		Intent mIntent = new Intent(this, VPHOService.class);
		bindService(mIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Each call makes a new helper and closes any database that is already open before opening a
	 * fresh writable one, so after a second call only the newest handle is open and known to
	 * native code.
	 */
	public void initDatabase() {
		mVphoDbSqlHelper = new VPHODatabaseManager(this);
		if (mDatabase != null) {
			mDatabase.close();
		}
		mDatabase = mVphoDbSqlHelper.getWritableDatabase();
		NativeLib.svpSetDB(mDatabase);
	}

	public String getMyPhoneNumber() {
		TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String mPhoneNumber = tMgr.getLine1Number();

		Log.i(LOG_TAG, "Phone Number:" + mPhoneNumber + "::" + tMgr.getNetworkCountryIso() + "::" + tMgr.getSimCountryIso() + "::" + tMgr.getSimOperator() + "::");

		// getLine1Number can return null, which is turned into an empty string so callers never
		// get null.
		if (mPhoneNumber == null) {
			mPhoneNumber = "";
		}
		return mPhoneNumber;
	}

	/**
	 * Returns the SIM country ISO code, or an empty string when the telephony service reports
	 * none.
	 */
	public String getMyCountry() {
		TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String mPhoneNumber = tMgr.getSimCountryIso();

		if (mPhoneNumber == null) {
			mPhoneNumber = "";
		}
		return mPhoneNumber;
	}

	public void doClearElements() {
		// Native code is given null before the handle is closed, so it never holds a closed
		// database; the order here matters.
		if (mDatabase != null) {
			NativeLib.svpSetDB(null);
			mDatabase.close();
			mDatabase = null;
		}
		VPHOCallManager.clearMe();
		VPHOChatManager.clearMe();
		VPHOContactManager.clearMe();
	}

	/**
	 * Shows notification with the fullName + message
	 * 
	 * @param fullName
	 */
	public void displayNewContactNotification(String fullName) {

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_nofication);
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		CharSequence messageToShow = "Has joined VPHO!";
		Notification notification = new Notification(R.drawable.tab_profile, messageToShow, System.currentTimeMillis());
		// With a fullName of X, the ticker reads "X Has joined VPHO!".
		notification.tickerText = fullName + " " + messageToShow;

		Intent notificationIntent = new Intent(getMe(), Boot.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent contentIntent = PendingIntent.getActivity(getMe(), REQUEST_CODE, notificationIntent, 0);

		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Notification sound
		if (VPHOConfigManager.getConfigBoolean(getApplicationContext(), "PREF_NOTIFICATION_SOUND", true)) {
			notification.sound = Uri.parse("android.resource://com.altetia/raw/chatincoming");
		}
		if (VPHOConfigManager.getConfigBoolean(getApplicationContext(), "PREF_NOTIFICATION_VIBRATE", true)) {
			Vibrator v = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
			v.vibrate(100);
		}

		notification.ledARGB = 0x00ffff00;
		// The LED blinks 300 ms on and 1000 ms off.
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		notification.setLatestEventInfo(this, fullName, messageToShow, contentIntent);
		contentView.setTextViewText(R.id.status_message, messageToShow);
		contentView.setTextViewText(R.id.status_timestamp, StringUtil.getLocaleTime(this, new Date()));
		contentView.setTextViewText(R.id.status_text, fullName);
		contentView.setImageViewResource(R.id.notify_icon, R.drawable.logo);
		notification.contentView = contentView;

		notification.contentIntent = contentIntent;

		// This uses the same id as chat notifications, so it replaces any chat notification
		// already showing, and the reverse holds too.
		mNotificationManager.notify(NOTIFICATION_CHAT, notification);
	}

	/**
	 * Shows notification for an incoming Message
	 * 
	 * @param vName
	 * @param userName
	 * @param message
	 * @param mediaType
	 * @return true - in case the notification is suppressed for an accepted
	 *         invitation from a contact that is not registered, false - otherwise
	 */
	public boolean displayChatNotification(String vName, String userName, String message, int mediaType) {

		// A null result means an unknown sender, and the else branch below then falls back to the
		// raw names.
		Contact contact = VPHOContactManager.getInstance().getContactByVNameOrVnumber(vName);
		String fullName = vName;

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_nofication);

		// Check if the username is saved in the database
		if (contact != null) {
			// Check if the message sent is an invite for registration
			if (message.equals("I have accepted your invitation and added you to my contacts.")) {
				if (contact.getFlags() != 2) {
					// If so, then don't display a notification
					return true;
				}
			}
			contentView.setImageViewBitmap(R.id.notify_icon, contact.getLastPictureBitmap());
			contentView.setTextViewText(R.id.status_text, contact.getFullName());
			fullName = contact.getFullName();
		} else {
			// In case the message does not contain the nick of the user, use the vname.
			contentView.setImageViewResource(R.id.notify_icon, R.drawable.logo);
			// The shown name is userName when it is non-empty, and otherwise vName; removeVN is
			// applied in both cases.
			contentView.setTextViewText(R.id.status_text, StringUtil.removeVN(userName.equals("") ? StringUtil.removeVN(fullName) : userName));
		}

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		CharSequence text;
		CharSequence messageToShow;
		// We need to determine in the notification where it is a TEXT notification
		if (mediaType == NOTIFICATION_TYPE_CHAT) {
			text = message;
			messageToShow = text;
		} else {
			// Noification is not text, we will show picture/video/audio notification
			messageToShow = "New file";
		}

		Log.d(LOG_TAG, "VPHOService DEBUG . . . message to show:" + messageToShow);

		CharSequence tickerText = StringUtil.removeVN(fullName) + ": " + messageToShow;
		Notification notification = new Notification(R.drawable.tab_chat, tickerText, System.currentTimeMillis());
		notification.tickerText = StringUtil.removeVN(fullName) + ": " + messageToShow;

		Intent notificationIntent = new Intent(getMe(), Boot.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent contentIntent = PendingIntent.getActivity(getMe(), REQUEST_CODE, notificationIntent, 0);

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		if (VPHOConfigManager.getConfigBoolean(getApplicationContext(), "PREF_NOTIFICATION_SOUND", true)) {
			notification.sound = Uri.parse("android.resource://com.altetia/raw/chatincoming");
		}
		// Vibration happens before the PREF_NOTIFICATION_TEXT check below, so it fires even when
		// that preference stops the notification from being posted.
		if (VPHOConfigManager.getConfigBoolean(getApplicationContext(), "PREF_NOTIFICATION_VIBRATE", true)) {
			Vibrator v = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
			v.vibrate(100);
		}

		notification.ledARGB = 0x00ffff00;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.setLatestEventInfo(this, StringUtil.removeVN(userName.equals("") ? StringUtil.removeVN(fullName) : userName), messageToShow, contentIntent);

		contentView.setTextViewText(R.id.status_message, messageToShow);
		contentView.setTextViewText(R.id.status_timestamp, StringUtil.getLocaleTime(this, new Date()));

		notification.contentView = contentView;

		notification.contentIntent = contentIntent;

		// The notification is posted only while PREF_NOTIFICATION_TEXT is true, which is its
		// default.
		if (VPHOConfigManager.getConfigBoolean(getApplicationContext(), "PREF_NOTIFICATION_TEXT", true)) {
			if (mNotificationManager != null && notification != null) {
				mNotificationManager.notify(NOTIFICATION_CHAT, notification);
			}
		}

		// Every call that gets this far returns false, whether or not the notification was posted.
		return false;
	}

	/**
	 * This keeps NativeLib.sVphoService in step with the binding: it is set on connect and cleared
	 * to null on disconnect.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			NativeLib.sVphoService = ((VPHOService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			NativeLib.sVphoService = null;
		}

	};

	private native void ntTest();

}
