/*
 * Connects the app's screens to the native call and messaging stack in library "vp". Static svp*
 * methods forward to private native ntvp* methods on one shared instance from getMe(); some of
 * them also write call history or local database rows first. Events come back through
 * svpNotifyRoutine and the svpSyncNotifyRoutine overloads. These dispatch each event code to
 * whichever activities have stored themselves in the static window fields through the set*
 * methods, and record chats in the SQLiteDatabase handed in by svpSetDB. A window receives events
 * only while its field is non-null, so screens must set themselves on open and pass null on close.
 */
package com.altetia;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.altetia.bean.Contact;
import com.altetia.constant.VPHOConstant;
import com.altetia.constant.VPMSG;
import com.altetia.manager.VPHOCallManager;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.manager.VPHODatabaseManager;
import com.altetia.manager.VPHOLocationManager;
import com.altetia.manager.VPHOServerTransferManager;
import com.altetia.service.ContactsSyncAdapterService;
import com.altetia.service.VPHOService;
import com.altetia.ui.call.DialpadActivity;
import com.altetia.ui.call.IncomingCallActivity;
import com.altetia.ui.call.VoiceCallActivity;
import com.altetia.ui.chat.ChatListActivity;
import com.altetia.ui.chat.ChattingActivity;
import com.altetia.ui.chat.NewMessagePopupActivity;
import com.altetia.ui.contact.ContactFullProfileActivity;
import com.altetia.ui.contact.ContactListActivity;
import com.altetia.ui.contact.ContactProfileActivity;
import com.altetia.ui.contact.FriendContactListActivity;
import com.altetia.ui.contact.PhoneContactActivity;
import com.altetia.ui.contact.PhoneContactProfileActivity;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.history.CallHistoryListActivity;
import com.altetia.ui.profile.BlockListActivity;
import com.altetia.ui.registration.WelcomeScreenActivity;
import com.altetia.util.DeviceCompatibility;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * JNI library for interacting between UI and VPHONE Stack
 */
public class NativeLib {
    private static final String LOG_TAG = "VPHO:" + NativeLib.class.getSimpleName();

    public static final boolean RELEASE = true;

    public static final String VPHO_VERSION = "1.8.2" + "-" + "1950";
    public static final String VPHO_SVNTAG = "1950";
    public static final String VPHO_RELEASETAG = "37";
    public static final String VPHO_SUBVERSION = "1";
    public static final boolean VPHO_DEBUG = false;
    public static final int VPHO_DEBUG_LEVEL = 0;

    /**
     * Volatile so that a write from one thread is seen by reads on other threads without locking.
     */
    public static volatile boolean isLoginFromBoot = false;
    public static volatile boolean isStartFromBoot = false;

    public static boolean isReasonLoggedOn = false;
    public static boolean isReasonAuthError = false;
    public static boolean isReasonTimeOut = false;
    public static boolean isReasonNotFound = false;

    /**
     * a NativeLib's instance
     */
    public static NativeLib sMySelf = null;

    /**
     * Main frame activity. Several paths cast it to ActiveFrame for badge updates and contact
     * prompts, and its being null decides whether popups, incoming-call screens or Boot are
     * started.
     */
    public static Activity sActiveFrame = null;

    public static NewMessagePopupActivity sMessagePopupActivity = null;

    public static ChattingActivity sChattingWindow = null;
    public static ChatListActivity sChatWindow = null;

    public static VPHOService sVphoService = null;

    public static ContactsSyncAdapterService sContactSyncService = null;

    public static VPHONative sSettingWindow = null;

    public static FriendContactListActivity sFriendContactList = null;

    public static VoiceCallActivity sVoiceCallWindow = null;

    public static CallHistoryListActivity sHistory = null;

    public static VPHONative sVideoCallWindow = null;

    public static Boot sBootWindow = null;

    public static ContactListActivity sContactWindow = null;

    public static PhoneContactActivity sAllContactWindow = null;

    public static WelcomeScreenActivity sWelcomeScreen = null;

    public static IncomingCallActivity sIncomingCallActivity = null;

    public static ContactProfileActivity sContactProfileActivity = null;

    public static PhoneContactProfileActivity sPhoneContactProfileActivity = null;

    public static DialpadActivity sDialpadActivity = null;

    /**
     * Shared database set by svpSetDB. svpPendingAction, svpHistoryEvent and the file-delivered
     * handler each check it for null before writing.
     */
    public static SQLiteDatabase sDatabase = null;

    public static int SDK = 7;

    /**
     * VName of the user shown in the open chatting window
     */
    public static String sChatUserName = "";

    /**
     * a flag to check if we loaded native library successfully
     */
    public static boolean isLibraryReady = true;

    static {
        // Runs once when the class is first loaded. If the library cannot be linked, the class
        // still loads with isLibraryReady false, and any later ntvp* call then throws
        // UnsatisfiedLinkError.
        try {
            Log.d(LOG_TAG, "VP Library load");
            System.loadLibrary("vp");
        } catch (UnsatisfiedLinkError ule) {
            Log.d(LOG_TAG, "VP Library is not ready");
            isLibraryReady = false;
        } catch (Exception e) {
            Log.d(LOG_TAG, "VP Library is not ready");
            isLibraryReady = false;
        }
    }

    /**
     * Passed to VPHOContactManager.getContactsFromFiles on a contact download and cleared after
     * the first download that reaches that step.
     */
    private static boolean isFirstTimeDownloadContact = true;

    /**
     * A flag to check if a contact download from the server is in progress
     */
    private static boolean isGetContactsFromServer = false;

    /**
     * The instance is stored in sMySelf before svpInit runs. svpInit calls getMe(), which then
     * returns this same object and does not build a second one. If an instance already exists, the
     * new object is not stored, and svpInit runs vpInit on the existing instance again.
     */
    public NativeLib() {
        if (sMySelf == null) {
            sMySelf = this;
        }
        svpInit();
    }

    /**
     * Returns the shared NativeLib instance, creating it if needed
     * 
     * @return NativeLib
     */
    private static NativeLib getMe() {
        // Creates the instance lazily on first use. The constructor sets sMySelf itself, so the
        // assignment here stores the same object. There is no locking, so two threads arriving at
        // once could each construct an instance.
        if (sMySelf == null) {
            sMySelf = new NativeLib();
        }
        return sMySelf;
    }

    /**
     * Sets the native log path and log type, then initialises the stack, logs device build data,
     * and pushes the default video settings and the async play/record mode. Always returns 0,
     * whatever the native calls report.
     */
    private int vpInit() {
        Log.i(LOG_TAG, "VPInit");
        // The native log folder is the external storage root, and it is set before ntvpInit is
        // called.
        svpSetVpstackLogPath(Environment.getExternalStorageDirectory().toString());
        svpSetVpstackLogType(0);
        ntvpInit();

        Log.d(LOG_TAG, "DEVICE=" + Build.DEVICE);
        Log.d(LOG_TAG, "MODEL=" + Build.MODEL);
        Log.d(LOG_TAG, "CPU_ABI=" + Build.CPU_ABI);
        Log.d(LOG_TAG, "PRODUCT=" + Build.PRODUCT);

        Log.d(LOG_TAG, "CODENAME=" + Build.VERSION.CODENAME);
        Log.d(LOG_TAG, "INCREMENTAL=" + Build.VERSION.INCREMENTAL);
        Log.d(LOG_TAG, "RELEASE=" + Build.VERSION.RELEASE);
        Log.d(LOG_TAG, "SDK_INT=" + Build.VERSION.SDK_INT);

        // On devices flagged by DeviceCompatibility, the shared defaults are overwritten with
        // 160x120. They stay that way for every later read, including svpInitUserEnv.
        if (DeviceCompatibility.useVideoSmallerResolution()) {
            VPHOConstant.DEFAULT_VIDEOWIDTH = 160;
            VPHOConstant.DEFAULT_VIDEOHEIGHT = 120;
        }

        svpSetDefaultVideoParameters(VPHOConstant.DEFAULT_VIDEOCODEC,
            VPHOConstant.DEFAULT_VIDEOWIDTH, VPHOConstant.DEFAULT_VIDEOHEIGHT,
            VPHOConstant.DEFAULT_FRAMERATE, VPHOConstant.DEFAULT_VIDEOQUALITY);
        // Async play/record is turned on (1) for SDK level 14 and above and off (0) below it.
        if (getSDKNumber() >= 14) {
            svpAsyncPlayRec(1);
        } else {
            svpAsyncPlayRec(0);
        }
        return 0;
    }

    public static int svpGetPrice(String number) {
        return getMe().ntvpGetPrice(number);
    }

    /**
     * Set the agreement between customer and server...
     * 
     * @return
     */
    public static int svpSetTOS() {
        return getMe().ntvpSetTOS();
    }

    /**
     * Set the location of current device
     * 
     * @param latitude
     * @param longitude
     * @return
     */
    public static int svpSetUserLocation(double latitude, double longitude) {
        return getMe().ntvpSetUserLocation(latitude, longitude);
    }

    /**
     * Send current Android version to server using VPHONE stack
     * 
     * @return
     */
    public static int svpSetVersion() {
        // Sends the mapped OS level from getOSVersion and the release tag constant parsed as an
        // int. A non-numeric tag would make parseInt throw NumberFormatException.
        return getMe().ntvpSetVersion(getOSVersion(), Integer.parseInt(VPHO_RELEASETAG));
    }

    public static int svpDropMultipleCalls() {
        return getMe().ntvpDropMultipleCalls();
    }

    public static String svpGetCallRemoteFullName(int vpcall) {
        return getMe().ntvpGetCallRemoteFullName(vpcall);
    }

    public static int svpSetDefaultLocalFullName(String name) {
        return getMe().ntvpSetDefaultLocalFullName(name);
    }

    private static int svpSetMissedCallBC(int vpcall, int bc) {
        return getMe().ntvpSetMissedCallBC(vpcall, bc);
    }

    public static int svpCallHasBeenAnswered(int vpcall) {
        return getMe().ntvpCallHasBeenAnswered(vpcall);
    }

    public static int svpGetMissedCallsData(int vpcall) {
        return getMe().ntvpGetMissedCallsData(vpcall);
    }

    public static int svpGetNetworkQuality() {
        return getMe().ntvpGetNetworkQuality();
    }

    public static String[] svpGetLogOnData() {
        return getMe().ntvpGetLogOnData();
    }

    public static void svpSetDefaultVideoParameters(long fourcc, long width, long height, long framerate, long quality) {
        getMe().ntvpSetDefaultVideoParameters(fourcc, width, height, framerate, quality);
    }

    public static int svpRecordWAVFile(String filename) {
        return getMe().ntvpRecordWAVFile(filename, VPHOConstant.CODEC_LINEARLE);
    }

    public static int svpStopWAVRecord() {
        return getMe().ntvpStopWAVRecord();
    }

    public static void svpSetCameraRotation(int mode) {
        getMe().ntvpSetCameraRotation(mode);
    }

    public static int svpAsyncPlayRec(int enable) {
        return getMe().ntvpAsyncPlayRec(enable);
    }

    public static void svpSetAcousticEchoSuppression(int mode) {
        getMe().ntvpSetAcousticEchoSuppression(mode);
    }

    /**
     * The native cancellation is used only when isArmV7cpu reports an armeabi-v7a ABI. Every other
     * ABI gets the suppression call with the same mode.
     */
    public static void svpSetAcousticEchoCancellation(int mode) {
        if (isArmV7cpu()) {
            getMe().ntvpSetAcousticEchoCancellation(mode);
        } else {
            getMe().ntvpSetAcousticEchoSuppression(mode);
        }
    }

    public static int svpRecordToFile(String path) {
        return getMe().ntvpRecordToFile(path);
    }

    public static int svpStopRecordToFile() {
        return getMe().ntvpStopRecordToFile();
    }

    public static int svpgetVideoBuffer(int vpcall) {
        return getMe().ntvpgetVideoBuffer(vpcall);
    }

    public static int svpfreeVideoBuffer(int vpcall) {
        return getMe().ntvpfreeVideoBuffer(vpcall);
    }

    public static int svpfreeVideoBuffers(int idx) {
        return getMe().ntvpfreeVideoBuffers(idx);
    }

    /**
     * get the address type
     * 
     * @param addr
     * @return
     */
    public static int svpgetAddressType(String addr) {
        return getMe().ntvpgetAddressType(addr);
    }

    public static void svpSetVpstackLogPath(String path) {
        getMe().ntvpSetVpstackLogPath(path);
    }

    public static void svpSetVpstackLogType(int logtype) {
        getMe().ntvpSetVpstackLogType(logtype);
    }

    public static int svpConferenceTwoCalls(int vpcall1, int vpcall2, boolean detach) {
        return getMe().ntvpConferenceTwoCalls(vpcall1, vpcall2, detach);
    }

    public static int svpConferenceCalls(int[] vpcalls, int ncalls, boolean detach) {
        return getMe().ntvpConferenceCalls(vpcalls, ncalls, detach);
    }

    public static int svpAddToConference(int vpcall) {
        return getMe().ntvpAddToConference(vpcall);
    }

    public static int svpRemoveFromConference(int vpcall) {
        return getMe().ntvpRemoveFromConference(vpcall);
    }

    public static int svpConferenceAll() {
        return getMe().ntvpConferenceAll();
    }

    public static int svpStopConference() {
        return getMe().ntvpStopConference();
    }

    public static int svpAcceptConference(int vpcall, boolean accept) {
        return getMe().ntvpAcceptConference(vpcall, accept);
    }

    /**
     * Release the native call object
     * 
     * @param vpcall
     */
    public static void svpFreeCall(int vpcall) {
        getMe().ntvpFreeCall(vpcall);
    }

    /**
     * Turns the raw remote identifier from the stack into the contact's VName when
     * VPHOContactManager finds a contact by VName or VNumber. Otherwise the raw string is returned
     * unchanged.
     */
    public static String svpGetCallRemoteName(int vpcall) {
        String remoteName = getMe().ntvpGetCallRemoteName(vpcall);

        Contact buffer = VPHOContactManager.getInstance().getContactByVNameOrVnumber(remoteName);

        if (buffer != null) {
            remoteName = buffer.getVname();
        }
        return remoteName;
    }

    public static String svpGetCallText(int vpcall) {
        return getMe().ntvpGetCallText(vpcall);
    }

    public static int svpSetCallText(int vpcall, String message) {
        return getMe().ntvpSetCallText(vpcall, message);
    }

    public static int svpSetCallDisconnectMessage(int vpcall, String message) {
        return getMe().ntvpSetCallDisconnectMessage(vpcall, message);
    }

    public static int svpGetSMSType(int vpcall) {
        return getMe().ntvpGetSMSType(vpcall);
    }

    public static int svpGetSMSId(int vpcall) {
        return getMe().ntvpGetSMSId(vpcall);
    }

    public static int svpGetCallTime(int vpcall) {
        return getMe().ntvpGetCallTime(vpcall);
    }

    public static int svpGetCallBearer(int vpcall) {
        return getMe().ntvpGetCallBearer(vpcall);
    }

    /**
     * Stores the handle for every database write in this class. Until it is set, svpHistoryEvent
     * takes its null-database path instead of recording.
     */
    public static void svpSetDB(SQLiteDatabase sqldb) {
        sDatabase = sqldb;
    }

    public static SQLiteDatabase svpGetDB() {
        return sDatabase;
    }

    /**
     * The native flag counts as true only when it equals exactly 1. Any other value, including
     * negative codes, reads as false.
     */
    public static boolean svpIsLoggedOn() {
        return getMe().ntvpIsLoggedOn() == 1;
    }

    public static boolean svpIsTryingLogon() {
        return getMe().ntvpIsTryingLogon() == 1;
    }

    public static int svpGetCallStatus(int vpcall) {
        return getMe().ntvpGetCallStatus(vpcall);
    }

    public static boolean svpIsCallOffline(int vpcall) {
        return getMe().ntvpIsCallOffline(vpcall);
    }

    /**
     * Writes the pendingactions table. Command 0 inserts a row and returns its row id, which
     * SQLiteDatabase.insert gives as -1 on failure. Command 1 updates status and type on every row
     * with this vname and returns 0. Any other command, or a null database, does nothing and
     * returns 0.
     */
    public static long svpPendingAction(String vname, int type, int status, int eventCommand) {
        long result = 0;
        Log.d(LOG_TAG, "pendingactions:vname" + vname + " type:" + type + " status:" + status
                + " eventCommand:" + eventCommand);
        if (sDatabase != null) {
            ContentValues values = new ContentValues();

            switch (eventCommand) {
            case 0:
                values.putNull("id");
                values.put("vname", vname);
                values.put("type", type);
                values.put("status", status);
                result = sDatabase.insert("pendingactions", null, values);
                break;
            case 1:
                // Status and type are bound as strings, and the update matches every row for
                // vname, not a single record.
                sDatabase.execSQL("UPDATE pendingactions set status=?,type=? where vname=?",
                    new Object[] { String.valueOf(status), String.valueOf(type), vname });
                break;

            default:
                break;
            }

        }
        return result;
    }

    /**
     * Applies a chat or contact-log change picked by eventCommand, then refreshes the open chat
     * list and chatting windows and the badge as needed. It returns the inserted row id for
     * commands 10 and 0 and 0 for all others. With a null or closed database nothing is written;
     * if the main frame is up, the app logs off and restarts at Boot.
     */
    public static long svpHistoryEvent(int eventCommand, long dbId, String name, String vname, int type,
            int status, long startTime, long endTime, int seen, String message) {
        boolean isUpdateChat = false;
        boolean updateBadge = false;
        long result = 0;

        if (sDatabase != null && sDatabase.isOpen()) {
            ContentValues values;
            switch (eventCommand) {
            // Command 10 inserts into contactlogs, storing the name argument as vnumber.
            // handleSmsTypeContactAdded uses it for contact requests, with type 100.
            case 10:
                values = new ContentValues();

                values.putNull("id");
                values.put("vname", vname);
                values.put("vnumber", name);
                values.put("type", type);
                values.put("status", status);
                values.put("last", startTime);
                values.put("end", 0);
                values.put("seen", seen);
                values.put("message", message);

                result = sDatabase.insert("contactlogs", null, values);
                break;
            // Command 0 inserts a chat row with vnumber set equal to vname, so the name argument
            // is ignored here. The chat windows are refreshed afterwards.
            case 0:
                values = new ContentValues();
                values.putNull("id");
                values.put("vname", vname);
                values.put("vnumber", vname);
                values.put("type", type);
                values.put("status", status);
                values.put("last", startTime);
                values.put("end", 0);
                values.put("seen", seen);
                values.put("message", message);
                result = sDatabase.insert("chats", null, values);
                isUpdateChat = true;
                break;

            // Command 2 writes nothing and only triggers the chat window refresh below.
            case 2:
                isUpdateChat = true;
                break;

            // Command 4 sets status and end time on the chat row whose id is dbId. The SMS
            // handlers in svpNotifyRoutine pass the SMS id as dbId.
            case 4:
                String sql = "UPDATE chats SET status='" + status + "',end='" + endTime
                        + "' WHERE id='" + dbId + "'";
                Log.d(LOG_TAG, "VPHOdb DEBUG . . . HISTORY_CHAT_UPD sql: " + sql);
                sDatabase.execSQL(sql);
                isUpdateChat = true;
                // falls through: the chat is also marked as seen

            case 7:
                // Reached by command 7 and by the fall-through from 4. It marks every chat row for
                // vname as seen = 0 and requests a badge update.
                sql = "UPDATE chats SET seen = 0 WHERE vname=?";
                sDatabase.execSQL(sql, new Object[] { vname });
                updateBadge = true;
                break;

            // Command 11 resets seen and updates status and end time on every contactlogs row for
            // vname.
            case 11:
                sql = "UPDATE contactlogs SET seen=0,status='" + status + "',end='" + endTime
                        + "' WHERE vname=?";
                sDatabase.execSQL(sql, new Object[] { vname });
                break;

            default:
                break;
            }
            // The refreshes run after the write, so the windows reload data that already includes
            // this change. Commands 10 and 11 never refresh chat windows.
            if (sChatWindow != null && isUpdateChat) {
                sChatWindow.updateRecords();
            }

            if (sChattingWindow != null && isUpdateChat) {
                sChattingWindow.updateRecords(false);
            }

            // Only commands 4 and 7 set updateBadge. The frame is cast to ActiveFrame without a
            // type check.
            if (sActiveFrame != null && updateBadge) {
                ((ActiveFrame) sActiveFrame).doUpdateChatBadge();
            }

        } else // NULL Database
        {
            // When the database is gone, in-memory data is cleared and the session logged off
            // before Boot is brought to the front. This happens only while a main frame is
            // registered; otherwise the call just returns 0.
            if (sActiveFrame != null) {
                VPHOData.getMe().doClearElements();
                NativeLib.svpLogoff();
                Intent intent = new Intent();
                intent.setClass(VPHOData.getMe(), Boot.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                VPHOData.getMe().startActivity(intent);
            }
        }

        return result;
    }

    /**
     * A request from a contact that VPHOContactManager already treats as regular and symmetric is
     * acknowledged automatically with a type 4 message. Otherwise the user is notified only once:
     * contactlogs is checked for an existing type 100 entry before a new one is inserted, so a
     * repeated request is silently dropped.
     */
    private static void handleSmsTypeContactAdded(String remoteName, String fullName,
            String smsText, long currentTime) {
        if (VPHOContactManager.getInstance().isRegularSymmetricContact(remoteName)) {
            svpSendContactAck(remoteName);
        } else { // contact req seen already?
            // The count check comes before the insert below. Once the first request has been
            // logged with type 100, the count is at least 1, and later requests from the same name
            // skip the notification, log row and AddContact prompt.
            if (VPHODatabaseManager.checkContactNotificationCount(remoteName, 100) < 1) {
                VPHOData.getMe().displayChatNotification(remoteName, fullName, smsText, 0);
                NativeLib.svpHistoryEvent(10, 0, fullName, remoteName, 100, 0, currentTime, 0, 1,
                    smsText);
                if (NativeLib.sActiveFrame != null
                        && NativeLib.sActiveFrame instanceof ActiveFrame) {
                    ((ActiveFrame) NativeLib.sActiveFrame).AddContact(remoteName, fullName);
                }
            }
        }
    }

    /**
     * Completes a pending contact only when the contact is stored locally and its flags equal 2.
     * It then notifies, tells the contact manager the acknowledgement arrived, and reloads the
     * contact list. It returns whether that happened; the dispatcher ignores the result.
     */
    private static boolean handleSmsTypeContactAddedAck(String remoteName, String fullName,
            String smsText) {
        Log.d(LOG_TAG, "NativeLib DEBUG . . . handleSmsTypeContactAddedAck remoteName:"
                + remoteName);
        if (VPHOContactManager.getInstance().checkContactExistInDatabase(remoteName)
                && VPHOContactManager.getInstance().getContactByVName(remoteName).getFlags() == 2) {
            VPHOData.getMe().displayChatNotification(remoteName, fullName, smsText, 0);
            VPHOContactManager.getInstance().receiveAckFromServer(remoteName);
            if (sContactWindow != null) {
                sContactWindow.updateRecords(true);
            }
            return true;
        }
        return false;
    }

    /**
     * A decline always raises a notification and deletes the local contact before refreshing the
     * list and letting the main frame show the rejection.
     */
    private static void handleSmsTypeContactAddedNack(String remoteName, String fullName,
            String smsText) {
        VPHOData.getMe().displayChatNotification(remoteName, fullName, smsText, 0);
        VPHOContactManager.getInstance().deleteContact(remoteName);
        if (sContactWindow != null) {
            sContactWindow.updateRecords(true);
        }
        if (sActiveFrame != null && sActiveFrame instanceof ActiveFrame) {
            ((ActiveFrame) sActiveFrame).rejectContact(remoteName, fullName);
        }
    }

    /**
     * Marks file-message rows (type 4) for this sender whose text contains smsText as status 6
     * with the current time as end. It then tells the transfer manager and refreshes the open
     * chatting window.
     */
    private static void handleSmsTypeFileDelivered(String remoteName, String smsText,
            long currentTime) {
        if (sDatabase != null) {
            // The sender name and the LIKE pattern are bound as arguments. The pattern wraps
            // smsText in %, so any chat row containing that text matches.
            final String fileSql = "UPDATE chats SET status='6',end='" + currentTime
                    + "' WHERE type='4' AND vname=? AND message like ?";
            sDatabase.execSQL(fileSql, new Object[] { remoteName, "%" + smsText + "%" });
        }

        VPHOServerTransferManager.fileDelivered(remoteName, smsText);

        if (sChattingWindow != null) {
            sChattingWindow.updateRecords(false);
        }
    }

    /**
     * Triggers a full contact download. If a download is already in progress,
     * svpGetContactsFromServer makes no new request.
     */
    private static void handleSmsTypeContactUpdated(String smsText) {
        Log.d(LOG_TAG, "handleSmsTypeContactUpdated: " + smsText);
        svpGetContactsFromServer();
    }

    /**
     * Stores an incoming chat message as type 3 with its server time. It is recorded as already
     * seen (0) only when the chatting window is open for this same sender, and as unseen (1)
     * otherwise. A reply popup may follow, then the badge update and the notification.
     */
    private static void hanldeSmsTypeNormal(String remoteName, String fullName, long messageTime,
            String smsText) {
        // sChatUserName is set by setChatVName and cleared when setChatting gets null. For
        // example, with the window open for "anna", a message from "ben" is still stored unseen.
        if (sChattingWindow != null && sChatUserName.equals(remoteName)) {
            NativeLib.svpHistoryEvent(0, 0, remoteName, remoteName, 3, 0, messageTime, 0, 0,
                smsText);
        } else {
            NativeLib.svpHistoryEvent(0, 0, remoteName, remoteName, 3, 0, messageTime, 0, 1,
                smsText);
        }

        // The reply popup is only shown while no main frame is active
        boolean can_send_reply = sActiveFrame == null;

        // The reply popup also needs the PREF_CHAT_REPLY setting, which counts as on when it has
        // never been stored.
        if (can_send_reply) {
            can_send_reply = VPHOConfigManager.getConfigBoolean(VPHOData.getMe(),
                "PREF_CHAT_REPLY", true);
            if (can_send_reply) {
                Intent popupIntent = null;
                // A new popup activity starts only when none has registered itself. An open popup
                // is refreshed in place with the latest sender and text.
                if (sMessagePopupActivity == null) {
                    popupIntent = new Intent(VPHOData.getMe(), NewMessagePopupActivity.class);
                    popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putString("EXTRA_TEXT_MESSAGE", smsText);
                    bundle.putString("EXTRA_VNAME", remoteName);
                    popupIntent.putExtras(bundle);
                    VPHOData.getMe().startActivity(popupIntent);
                } else {
                    sMessagePopupActivity.refreshContent(remoteName, smsText);
                }
            }
        }
        updateChatBadge();
        displayNotification(remoteName, fullName, smsText, 0);
    }

    /**
     * Records a received file as an unseen chat row of type 4 and raises a notification of type 3.
     */
    private static void handleSmsTypeNewFile(String remoteName, String fullName, long messageTime,
            String smsText) {
        NativeLib.svpHistoryEvent(0, 0, remoteName, remoteName, 4, 0, messageTime, 0, 1, smsText);
        updateChatBadge();
        displayNotification(remoteName, fullName, smsText, 3);
    }

    /**
     * Casts the main frame to ActiveFrame without a type check whenever it is non-null.
     */
    private static void updateChatBadge() {
        if (sActiveFrame != null) {
            ((ActiveFrame) sActiveFrame).doUpdateChatBadge();
        }
    }

    private static void displayNotification(String remoteName, String fullName, String smsText,
            int type) {
        VPHOData.getMe().displayChatNotification(remoteName, fullName, smsText, type);
    }

    /**
     * Check if a call from remoteName must be refused because calls from
     * unknown users are disabled.
     * 
     * @return true if the call must be refused
     */
    private static boolean receiveUnknownCall(String remoteName) {
        // Returns true, meaning refuse, only when PREF_UNKNOWN_CALL is stored as false and the
        // caller is unknown or has flags other than 0 and 32. Because && binds before ||, a
        // missing contact always counts as unknown. A contact with flags 2 is refused, while flags
        // 0 or 32 is let through.
        boolean rejectCall = false;
        boolean receiveUnkCall = VPHOConfigManager.getConfigBoolean(VPHOData.getMe(),
            "PREF_UNKNOWN_CALL", true);
        if (!receiveUnkCall) {
            Contact bufferContact = VPHOContactManager.getInstance().getContactByVName(remoteName);
            if (bufferContact == null
                    || bufferContact.getFlags() != 0 && bufferContact.getFlags() != 32) {
                rejectCall = true;
            }
        }
        return rejectCall;
    }

    /**
     * With no incoming-call screen yet, the keyguard is unlocked and the screen opened. It goes
     * directly to IncomingCallActivity when a main frame exists; otherwise the call data is saved
     * to config and Boot is started. If a screen is already registered, the new call is
     * disconnected as busy.
     */
    private static void showIncommingCallWindow(String remoteName, int vpCall, int callType,
            int uparam, int msg, int pcall, int param) {
        boolean isExistUnansweredCall = true;
        if (sIncomingCallActivity == null) {
            isExistUnansweredCall = false;
        }
        if (!isExistUnansweredCall) {
            // The keyguard is unlocked through the service only when the service has registered
            // itself.
            if (sVphoService != null) {
                sVphoService.unLockKeyguard();
            }
            // The activity receives the call handle, bearer and remote name as extras, and needs
            // FLAG_ACTIVITY_NEW_TASK because VPHOData.getMe() is used as the context.
            if (sActiveFrame != null) {
                Intent incomingCallIntent = new Intent(VPHOData.getMe(),
                        IncomingCallActivity.class);
                incomingCallIntent.putExtra("EXTRA_CALLID", vpCall);
                incomingCallIntent.putExtra("EXTRA_CALL_TYPE", callType);
                incomingCallIntent.putExtra("EXTRA_VNAME", remoteName);
                incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                VPHOData.getMe().startActivity(incomingCallIntent);
            } else {
                // Without a main frame, the call id, bearer and remote name go into config before
                // Boot starts, and Boot also gets the handle as EXTRA_BUFFER. The bearer and name
                // are fetched again from the stack with pcall rather than taken from the
                // parameters.
                VPHOConfigManager.setConfig(VPHOData.getMe(),
                    "EXTRA_INCOMING_CALL_ID", pcall);
                VPHOConfigManager.setConfig(VPHOData.getMe(),
                    "EXTRA_INCOMING_CALL_TYPE", svpGetCallBearer(pcall));
                VPHOConfigManager.setConfigString(VPHOData.getMe(),
                    "EXTRA_INCOMING_CALL_VNAME", svpGetCallRemoteName(pcall));

                Intent newIntent = new Intent(VPHOData.getMe(), Boot.class);
                newIntent.putExtra("EXTRA_BUFFER", pcall);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Log.d(LOG_TAG, "will start Boot by new call");
                VPHOData.getMe().startActivity(newIntent);
            }
        } else { // an incoming call is already shown -> busy
            // The four-argument overload logs a history entry with callType 9 and then asks the
            // stack to disconnect with reason 6.
            svpDisconnectCallWithReason(vpCall, 9, 6, "");
        }
    }

    /**
     * Returns false when receiveUnknownCall refuses the caller. In that case no history is written
     * and the caller opens no window. Otherwise an incoming-call history entry is recorded first
     * and true is returned.
     */
    private static boolean handleIncommingCall(String remoteName, int vpCall, int callType,
            long currentTime) {
        boolean shouldReceiveCall = true;
        // Refuse the call if unknown callers are not accepted
        if (receiveUnknownCall(remoteName)) {
            shouldReceiveCall = false;
        } else {
            VPHOCallManager.getMe().svpCallHistoryEvent(1, 0, remoteName, callType, 0,
                currentTime, 0, 0, 33, 0);
        }
        return shouldReceiveCall;
    }

    /**
     * Returns true when an incoming-call screen was registered. That screen then receives the
     * close event, and a history entry with status 9 and seen 1 is written. Without a screen,
     * status 8 is recorded, and false tells the dispatcher to forward the event to the call
     * windows instead.
     */
    private static boolean closeIncommingCallWindow(String remoteName, long currentTime, int uparam,
            int msg, int pcall, int param) {
        boolean existedWindow = true;
        if (sIncomingCallActivity != null) {
            sIncomingCallActivity.NotifyRoutine(uparam, msg, pcall, param);
            VPHOCallManager.getMe().svpCallHistoryEvent(
                14,
                0,
                remoteName,
                0,
                9,
                0,
                currentTime,
                1,
                0, 0);
        } else {
            existedWindow = false;
            VPHOCallManager.getMe().svpCallHistoryEvent(
                14,
                0,
                remoteName,
                0,
                8,
                0,
                currentTime,
                0, 0, 0);
        }
        return existedWindow;
    }

    /**
     * This is a callback from VPHONE library
     * 
     * @param uparam
     * @param msg
     * @param pcall
     * @param param
     */
    synchronized public static void svpNotifyRoutine(long uparam, long msg, long pcall, long param) {
        // Runs under the class lock because it is static and synchronized, so events are handled
        // one at a time. msg selects the event. The meaning of pcall depends on msg: a login
        // reason code for 2, an operation code for 4, and a call handle elsewhere.
        String remoteName = "Unknown";
        // Handles from the stack are narrowed to int, the type the other wrappers and the windows
        // use.
        int vpCall = (int) pcall;
        // One timestamp in milliseconds is taken per event and used for every history write in
        // this call.
        long currentTime = new Date().getTime();
        Log.d(LOG_TAG,
            "NativeLib DEBUG . . . svpNotifyRoutine uparam:" + uparam + " msg:"
                    + VPMSG.convertVpMsg((int) msg) + " pcall:" + pcall + " param:" + param);
        switch ((int) msg) {
        // For msg 2, pcall holds a login reason, and each reason goes to the screens that care
        // about it.
        case 2:
            switch ((int) pcall) {
            case 9: // double login
                if (sActiveFrame != null) {
                    // The static doubleLogin flag is cleared before the frame is told, so a
                    // repeated event does nothing until ActiveFrame sets the flag again.
                    if (ActiveFrame.doubleLogin) {
                        ActiveFrame.doubleLogin = false;
                        ((ActiveFrame) sActiveFrame).doubleLogin();
                        if (sSettingWindow != null) {
                            sSettingWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall,
                                (int) param);
                        }
                    }
                }
                break;
            // Both reasons are passed as the message code to the welcome screen's handler, which
            // exists only while that screen is up.
            case VPHOConstant.REASON_AUTHERROR: // wrong password
            case VPHOConstant.REASON_NOTFOUND: // no such account
                if (WelcomeScreenActivity.handler != null) {
                    WelcomeScreenActivity.handler.sendEmptyMessage((int) pcall);
                }
                break;
            // After a successful login, the OS level and the agreement are sent to the stack
            // before the settings and Boot windows are notified.
            case VPHOConstant.REASON_LOGGEDON: // login ready
                if (WelcomeScreenActivity.handler != null) { // Still Welcome Screen
                    WelcomeScreenActivity.handler.sendEmptyMessage((int) pcall);
                }
                svpSetVersion();

                svpSetTOS();

                if (sSettingWindow != null) {
                    sSettingWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall, (int) param);
                }
                if (sBootWindow != null) {
                    sBootWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall, (int) param);
                }
                break;
            default:
                break;
            }
            break;

        // msg 7 goes only to the video window; a voice window does not receive it.
        case 7:
            if (sVideoCallWindow != null) {
                sVideoCallWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall, (int) param);
            }
            break;

        // msg 9 is forwarded to the video window, or else the voice window. A history entry with
        // status 7 is then written using the current time as both start and end.
        case 9:
            if (sVideoCallWindow != null) {
                sVideoCallWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall, (int) param);
            } else if (sVoiceCallWindow != null) {
                sVoiceCallWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall, (int) param);
            }
            // Add To Call History
            remoteName = svpGetCallRemoteName(vpCall);
            // svpGetCallRemoteName has already mapped the name through the contact manager, so
            // this lookup maps it a second time.
            Contact remotecontact = VPHOContactManager.getInstance()
                    .getContactByVNameOrVnumber(remoteName);
            if (remotecontact != null) remoteName = remotecontact.getVname();
            VPHOCallManager
                    .getMe()
                    .svpCallHistoryEvent(5,
                        0,
                        remoteName,
                        0,
                        7,
                        currentTime,
                        currentTime,
                        0, 0, 0);
            break;

        // For msg 10 and 13, the stack's extra calls are dropped before the open call window is
        // notified.
        case 10:
            svpDropMultipleCalls();
            if (sVideoCallWindow != null) {
                sVideoCallWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall, (int) param);
            } else if (sVoiceCallWindow != null) {
                sVoiceCallWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall, (int) param);
            }

            // Add To Call History
            remoteName = svpGetCallRemoteName(vpCall);
            Contact contact = VPHOContactManager.getInstance().getContactByVNameOrVnumber(
                remoteName);
            if (contact != null) remoteName = contact.getVname();
            // msg 10 records status 3 with only a start time.
            VPHOCallManager
                    .getMe()
                    .svpCallHistoryEvent(5,
                        0,
                        remoteName,
                        0,
                        3,
                        currentTime,
                        0,
                        0, 0, 0);
            break;

        case 13:
            svpDropMultipleCalls();
            if (sVideoCallWindow != null) {
                sVideoCallWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall, (int) param);
            } else if (sVoiceCallWindow != null) {
                sVoiceCallWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall, (int) param);
            }
            break;

        // A new call or message. It is read by bearer: 0 and 1/5 are calls, and 3 carries an
        // SMS-style message whose handle is freed at the end.
        case 18: // new call
            int callType = svpGetCallBearer(vpCall);
            remoteName = svpGetCallRemoteName(vpCall);
            String fullName = svpGetCallRemoteFullName(vpCall);
            boolean shouldReceiveCall = true;
            // Check for Blocked Contact first
            if (VPHOContactManager.getInstance().isBlockedContact(remoteName)) {
                // Blocked callers are cut with reason 0 through the two-argument overload, so no
                // history entry is written. The break leaves the whole msg case.
                svpDisconnectCallWithReason(vpCall, 0);
                break;
            }
            Log.d(LOG_TAG, "NativeLib DEBUG . . . VPMSG_NEWCALL callType: " + callType);
            // Call bearers are accepted only when no video, voice or incoming-call window is
            // registered. Otherwise the call is disconnected as busy.
            switch (callType) {
            case 0:
                shouldReceiveCall = handleIncommingCall(remoteName, vpCall, callType, currentTime);
                if (shouldReceiveCall) {
                    if (sVideoCallWindow == null && sVoiceCallWindow == null
                            && sIncomingCallActivity == null) {
                        showIncommingCallWindow(remoteName, vpCall, callType, (int) uparam,
                            (int) msg, (int) pcall, (int) param);
                    } else // In call
                    {
                        svpDisconnectCallWithReason(vpCall, 9, 6, "");
                    }
                }
                break;
            // For bearers 1 and 5, when the user is in a call and the caller is already in the
            // active call set, the event goes to the current call window instead of being refused.
            // Any other caller is disconnected as busy.
            case 1:
            case 5:
                shouldReceiveCall = handleIncommingCall(remoteName, vpCall, callType, currentTime);
                if (shouldReceiveCall) {
                    if (sVideoCallWindow == null && sVoiceCallWindow == null
                            && sIncomingCallActivity == null) {
                        showIncommingCallWindow(remoteName, vpCall, callType, (int) uparam,
                            (int) msg, (int) pcall, (int) param);
                    } else if (VPHOCallManager.isInCall()) // Waiting / InCall
                    {
                        // Replace call case
                        if (VPHOCallManager.getActiveCallSet().contains(remoteName)) {
                            if (sVideoCallWindow != null) {
                                sVideoCallWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall,
                                    (int) param);
                            } else if (sVoiceCallWindow != null) {
                                sVoiceCallWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall,
                                    (int) param);
                            }
                        } else {
                            svpDisconnectCallWithReason(vpCall, 9, 6, "");
                        }
                    } else // In call
                    {
                        svpDisconnectCallWithReason(vpCall, 9, 6, "");
                    }
                }
                break;
            // The message's text, subtype, id and time are read before the handle is freed at the
            // end of this case.
            case 3: // SMS
                String smsText = svpGetCallText(vpCall);
                int smsType = svpGetSMSType(vpCall);
                int smsId = svpGetSMSId(vpCall);
                // The stack time is in seconds and is converted to milliseconds as a long, so it
                // cannot overflow an int. For example, 1000 becomes 1,000,000.
                long messageTime = Long.valueOf(svpGetCallTime(vpCall)) * 1000L;

                // Subtypes 3, 4 and 5 match the types sent by svpSendContactAdded,
                // svpSendContactAck and svpSendContactNack.
                switch (smsType) {
                // Normal message
                case 0:
                    hanldeSmsTypeNormal(remoteName, fullName, messageTime, smsText);
                    break;
                case 3:
                    handleSmsTypeContactAdded(remoteName, fullName, smsText, currentTime);
                    break;
                case 4:
                    handleSmsTypeContactAddedAck(remoteName, fullName, smsText);
                    break;
                case 5:
                    handleSmsTypeContactAddedNack(remoteName, fullName, smsText);
                    break;
                case 1:
                    Log.d(LOG_TAG, "NativeLib DEBUG . . . SMSTYPE_MISSEDCALLS");

                    // A history entry is written only when the stack reports at least one missed
                    // call. It uses the current time for start and end and is marked seen 1.
                    int missCallCount = svpGetMissedCallsData((int) pcall);
                    if (missCallCount > 0) {
                        VPHOCallManager.getMe().svpCallHistoryEvent(
                            1, 0, remoteName,
                            callType, 9, currentTime,
                            currentTime, 1, 0, 0);
                    }
                    break;
                case 2:
                    // Subtype 2 sets status 6 on the chat row whose id is the message's SMS id,
                    // through command 4 of svpHistoryEvent.
                    svpHistoryEvent(4, smsId, "", "", 0, 6, currentTime, currentTime, 0, "");
                    break;
                case 6:
                    handleSmsTypeNewFile(remoteName, fullName, messageTime, smsText);
                    break;
                case 7:
                    handleSmsTypeFileDelivered(remoteName, smsText, currentTime);
                    break;
                case 8:
                    handleSmsTypeContactUpdated(smsText);
                    break;
                default:
                    break;
                }
                // Both chat windows are refreshed for every subtype, including unknown ones.
                if (sChatWindow != null) {
                    sChatWindow.updateRecords();
                }
                if (sChattingWindow != null) {
                    sChattingWindow.updateRecords(false);
                }
                // The message handle is freed here, so it must not be used after this point.
                svpFreeCall(vpCall);
                break;
            default:
                break;
            }
            break;

        // These events go only to the video window when one exists, and otherwise to the voice
        // window.
        case 15:
        case 16:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
            if (sVideoCallWindow != null) {
                sVideoCallWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall, (int) param);
                break;
            } else if (sVoiceCallWindow != null) {
                sVoiceCallWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall, (int) param);
            }
            break;

        // Call closed. Video bearers 1 and 5 free the handle's video buffer first and then fall
        // through to the voice handling.
        case 17: // call closed
            callType = svpGetCallBearer(vpCall);
            remoteName = svpGetCallRemoteName(vpCall);
            switch (callType) {
            case 1:
            case 5:
                svpfreeVideoBuffer(vpCall);
                // falls through: the call window is closed as well
            case 0: {
                // The call windows are told only when no incoming-call screen took the event,
                // since closeIncommingCallWindow returns false exactly then.
                if (!closeIncommingCallWindow(remoteName, currentTime, (int) uparam, (int) msg,
                    (int) pcall, (int) param)) {
                    if (sVideoCallWindow != null) {
                        sVideoCallWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall,
                            (int) param);
                    } else if (sVoiceCallWindow != null) {
                        sVoiceCallWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall,
                            (int) param);
                    } else {
                        Log.d(LOG_TAG, "NativeLib DEBUG . . . svpNotifyRoutine callWindow == null");
                    }
                }
                break;
            }
            // A closed message updates its chat row by SMS id. param 0 sets status 3 if the stack
            // reports the call offline and 6 otherwise. Any nonzero param sets status 7.
            case 3: { // SMS
                int smsId = svpGetSMSId(vpCall);
                if (param == 0) {
                    if (svpIsCallOffline(vpCall)) {
                        svpHistoryEvent(4, smsId, "", "", 0, 3, currentTime, currentTime, 0, "");
                    } else {
                        svpHistoryEvent(4, smsId, "", "", 0, 6, currentTime, currentTime, 0, "");
                    }
                } else {
                    svpHistoryEvent(4, smsId, "", "", 0, 7, currentTime, currentTime, 0, "");
                }
                break;
            }
            default:
                break;
            } // switch (callType)
            break;

        // Server transfer results: the transfer manager is notified and both chat windows reloaded
        // before the operation code carried in vpCall is examined.
        case 4:
            VPHOServerTransferManager.NotifyRoutine((int) uparam, (int) msg, vpCall, (int) param);
            if (sChatWindow != null) {
                sChatWindow.updateRecords();
            }
            if (sChattingWindow != null) {
                sChattingWindow.updateRecords(true);
            }

            switch (vpCall) {
            // Code 18 is also the operation used by svpPartialDeleteContact and
            // svpPartialUpdateContact. Contacts are reloaded only when a pending add request was
            // saved in config, and that entry is cleared first so a later result with code 18 does
            // not reload again.
            case 18: // answer to an add-contact request
                String is_request_contact_vname = VPHOConfigManager.getConfigString(
                    VPHOData.getMe(), "is_request_to_add_contact", "");

                // Only reload contacts if we asked to add a contact
                if (!is_request_contact_vname.equals("")) {
                    VPHOConfigManager.setConfigString(VPHOData.getMe(),
                        "is_request_to_add_contact", "");

                    svpGetContactsFromServer();
                }
                break;
            // Code 6 is the operation svpGetContactsFromServer passes to the stack.
            case 6: // contacts downloaded
                Log.d(LOG_TAG, "VPHO:NativeLib -- Parameter: Uparam = " + uparam + ", MSG: "
                        + msg + ", VPCall: " + vpCall + ", Param" + param + ", RemoteName: "
                        + remoteName);

                // Clearing the flag lets svpGetContactsFromServer send its next request. It
                // happens here even when the friend list takes the result.
                isGetContactsFromServer = false;
                // When the friend contact list is open with a saved friend_contact_list value,
                // only that screen gets the result. The break skips loading the contact file, the
                // list callback, the progress flags and the first-download reset.
                if (sFriendContactList != null) {
                    String FbVname = VPHOConfigManager.getConfigString(sFriendContactList,
                        "friend_contact_list", "");
                    if (!FbVname.equals("")) {
                        sFriendContactList.NotifyRoutine((int) uparam, (int) msg, vpCall,
                            (int) param);
                        break;
                    }
                }
                // Loads the downloaded contacts from file. The flag tells the manager whether this
                // is the first download since the class was loaded.
                VPHOContactManager.getInstance().getContactsFromFiles("",
                    isFirstTimeDownloadContact);
                if (sContactWindow != null) {
                    sContactWindow.onCallBack();
                }
                if (BlockListActivity.isProgressDialogShown) {
                    BlockListActivity.isProgressDialogShown = false;
                }
                if (ContactListActivity.isProgressDialogShown) {
                    ContactListActivity.isProgressDialogShown = false;
                }
                if (ContactFullProfileActivity.isProgressDialogShown) {
                    ContactFullProfileActivity.isProgressDialogShown = false;
                }
                // Cleared only after a download reaches this step, so results handled by the
                // friend list leave it unchanged.
                isFirstTimeDownloadContact = false;
                break;
            case 9:
                Log.d(LOG_TAG, "VPHO:NativeLib -- Parameter: Uparam = " + uparam + ", MSG: "
                        + msg + ", VPCall: " + vpCall + ", Param" + param + ", RemoteName: "
                        + remoteName);
                break;
            default:
                break;
            }
            break;

        // msg 48 goes to both the settings window and the dialpad, whichever are registered.
        case 48:
            if (sSettingWindow != null) {
                sSettingWindow.NotifyRoutine((int) uparam, (int) msg, (int) pcall, (int) param);
            }
            if (sDialpadActivity != null) {
                sDialpadActivity.NotifyRoutine((int) uparam, (int) msg, (int) pcall, (int) param);
            }
            break;

        // msg 51 goes only to the server transfer manager, with no window refresh.
        case 51:
            VPHOServerTransferManager.NotifyRoutine((int) uparam, (int) msg, vpCall, (int) param);
            break;

        default:
            break;
        } // Main Switch:msg
    }

    /**
     * This is another callback from VPHONE library to notify about the status
     * of current user we are chatting with
     * 
     * @param uparam
     * @param msg
     * @param param1
     * @param param2
     */
    public static void svpSyncNotifyRoutine(long uparam, long msg, long param1, long param2) {
        // Only msg 206 is handled. param1 2 sets the chatting window status to -1 with no time.
        // param1 1 treats param2 as last-seen seconds and reports 0 for today, 1 for yesterday or
        // 2 for an older day.
        Log.i(LOG_TAG, "NativeLib DEBUG  . . . svpSyncNotifyRoutine uparam:" + uparam + " msg:"
                + msg + " param1:" + param1 + " param2:" + param2);
        switch ((int) msg) {
        case 206:

            switch ((int) param1) {
            case 2:
                if (sChattingWindow != null) {
                    sChattingWindow.updateStatus(-1, null, null, "");
                }
                break;
            case 1: // last seen time in param2
                if (sChattingWindow != null) {
                    // Seconds are converted to milliseconds and formatted with the window's
                    // locale.
                    Date date = new Date(param2 * 1000);
                    Date today = new Date();
                    String lastSeenTime = StringUtil.getLocaleTime(sChattingWindow, date);
                    String lastSeenDate = StringUtil.getLocaleDate(sChattingWindow, date);

                    // A last-seen time equal to or later than now updates nothing.
                    if (today.after(date)) {

                        Calendar calToday = Calendar.getInstance();
                        calToday.setTime(today);

                        Calendar calUserTime = Calendar.getInstance();
                        calUserTime.setTime(date);

                        // Today means the same year and the same day of the year in the device's
                        // default time zone.
                        if (calToday.get(Calendar.YEAR) == calUserTime.get(Calendar.YEAR)
                                && calToday.get(Calendar.DAY_OF_YEAR) == calUserTime
                                        .get(Calendar.DAY_OF_YEAR)) {
                            // It's today
                            if (sChattingWindow != null) {
                                sChattingWindow.updateStatus(0, lastSeenTime, lastSeenDate, "");
                            }
                        } else if (calToday.get(Calendar.YEAR) == calUserTime.get(Calendar.YEAR)
                                && calToday.get(Calendar.DAY_OF_YEAR)
                                        - calUserTime.get(Calendar.DAY_OF_YEAR) == 1) {
                            // It's yesterday
                            if (sChattingWindow != null) {
                                // Yesterday needs the same year and a day-of-year difference of
                                // exactly 1. A time on the last day of the previous year therefore
                                // falls into the other-day branch.
                                sChattingWindow.updateStatus(1, lastSeenTime, lastSeenDate, "");
                            }
                        } else {
                            // It must be some other day
                            if (!lastSeenDate.contains("1970")) { // for 1970

                                // The other-day status is shown only when the formatted date does
                                // not contain the literal checked above.
                                if (sChattingWindow != null) {
                                    sChattingWindow.updateStatus(2, lastSeenTime, lastSeenDate, "");
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        } // Main Switch:msg
    }

    /**
     * This is an additional callback from VPHONE library to notify about price
     * of a contact
     * 
     * @param msg
     * @param price
     * @param reason
     * @param number
     */
    public static void svpSyncNotifyRoutine(long msg, long price, long reason, String number) {
        // Only msg 208 with reason 0 is used. The price for the number then goes to whichever
        // contact profile screens are open, and any other reason is ignored.
        Log.d(LOG_TAG, "NativeLib DEBUG svpNotifyRoutine msg:" + msg + " price:" + price
                + " reason:" + reason + " number:" + number);
        if (msg == 208L) {
            if (sContactProfileActivity != null && reason == 0) {
                sContactProfileActivity.updateCallPrice(number, price);
            }
            if (sPhoneContactProfileActivity != null && reason == 0) {
                sPhoneContactProfileActivity.updateCallPrice(number, price);
            }
        }
    }

    /**
     * This is another callback from VPHONE library to notify about the status
     * and geographic location of current user we are chatting with
     * 
     * @param uparam
     * @param msg
     * @param param1
     * @param param2
     * @param latitude
     * @param longitude
     */
    public static void svpSyncNotifyRoutine(long uparam, long msg, long param1, long param2,
            double latitude, double longitude) {
        // Works like the four-argument overload, but also turns the coordinates into a place name
        // for the status. In the other-day branch, no date is filtered out.
        Log.i(LOG_TAG, "NativeLib DEBUG  . . . svpSyncNotifyRoutine uparam:" + uparam + " msg:"
                + msg + " param1:" + param1 + " param2:" + param2 + " latitude: " + latitude
                + " longitude:" + longitude);
        switch ((int) msg) {
        case 206:
            switch ((int) param1) {
            case 2:
                if (sChattingWindow != null) {
                    // The place name is looked up before the status update, whatever the branch.
                    String location = VPHOLocationManager.getLocationName(latitude, longitude,
                        sChattingWindow);
                    // Any exception from the status update is swallowed, so a failure here does
                    // not reach the native caller.
                    try {
                        sChattingWindow.updateStatus(-1, null, null, location);
                    } catch (Exception e) {
                        // pass
                    }
                }
                break;
            case 1: // last seen time in param2
                if (sChattingWindow != null) {
                    String location = VPHOLocationManager.getLocationName(latitude, longitude,
                        sChattingWindow);
                    // Same seconds-to-milliseconds conversion and same today/yesterday rules as
                    // the four-argument overload.
                    Date date = new Date(param2 * 1000);
                    Date today = new Date();
                    String lastSeenTime = StringUtil.getLocaleTime(sChattingWindow, date);
                    String lastSeenDate = StringUtil.getLocaleDate(sChattingWindow, date);
                    if (today.after(date)) {

                        Calendar calToday = Calendar.getInstance();
                        calToday.setTime(today);

                        Calendar calUserTime = Calendar.getInstance();
                        calUserTime.setTime(date);

                        if (calToday.get(Calendar.YEAR) == calUserTime.get(Calendar.YEAR)
                                && calToday.get(Calendar.DAY_OF_YEAR) == calUserTime
                                        .get(Calendar.DAY_OF_YEAR)) {
                            // It's today
                            if (sChattingWindow != null) {
                                sChattingWindow.updateStatus(0, lastSeenTime, lastSeenDate,
                                    location);
                            }
                        } else if (calToday.get(Calendar.YEAR) == calUserTime.get(Calendar.YEAR)
                                && calToday.get(Calendar.DAY_OF_YEAR)
                                        - calUserTime.get(Calendar.DAY_OF_YEAR) == 1) {
                            // It's yesterday
                            if (sChattingWindow != null) {
                                sChattingWindow.updateStatus(1, lastSeenTime, lastSeenDate,
                                    location);
                            }
                        } else {
                            // It must be some other day
                            if (sChattingWindow != null) {
                                // Unlike the four-argument overload, the other-day status is sent
                                // for any date earlier than now.
                                sChattingWindow.updateStatus(2, lastSeenTime, lastSeenDate,
                                    location);
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        } // Main Switch:msg
    }

    public static String[] svpGetAskOnlineResult() {
        return getMe().ntvpGetAskOnlineResult();
    }

    public static int svpAskOnlineSingle(String vnumber, String userdata) {
        return getMe().ntvpAskOnlineSingle(vnumber, userdata);
    }

    public static int svpAskOnline(String[] vnumbers) {
        return getMe().ntvpAskOnline(vnumbers);
    }

    public static int svpQueryAccountInfo() {
        return getMe().ntvpQueryAccountInfo();
    }

    public static int svpGetCallCredit() {
        return getMe().ntvpGetCallCredit();
    }

    public static int svpGetSMSCredit() {
        return getMe().ntvpGetSMSCredit();
    }

    public static int svpGetCallForwardingStatus() {
        return getMe().ntvpGetCallForwardingStatus();
    }

    public static String svpGetCallForwardingNumber() {
        return getMe().ntvpGetCallForwardingNumber();
    }

    public static int svpCallForwardingRequest(int op, String number) {
        return getMe().ntvpCallForwardingRequest(op, number);
    }

    public static int svpSpeaker(int on) {
        return getMe().ntvpSpeaker(on);
    }

    public static int svpIsSpeaker() {
        return getMe().ntvpIsSpeaker();
    }

    public static byte[] svpUserSearch2(String name, String country, int flags, int param) {
        return getMe().ntvpUserSearch2(name, country, flags, param);
    }

    public static int svpNotifyAddedContact(String name, String message) {
        return getMe().ntvpNotifyAddedContact(name, message);
    }

    public static int svpSendFile(int vpcall, String path) {
        return getMe().ntvpSendFile(vpcall, path);
    }

    /**
     * The chatting window is reloaded before the upload is queued. The upload itself uses transfer
     * operation 12 with the recipient's vname.
     */
    public static int svpSendFileThruServer(String filename, String vname) {
        if (sChattingWindow != null) {
            sChattingWindow.updateRecords(false);
        }
        return svpServerTransfer(12, filename, true, vname);
    }

    /**
     * Operations 13 and 14 upload a file with no vname.
     */
    public static int svpSendPhoneBookToServer(String filename) {
        return svpServerTransfer(13, filename, true, "");
    }

    public static int svpSendFacebookContactToServer(String filename) {
        return svpServerTransfer(14, filename, true, "");
    }

    /**
     * An empty localpath puts the file in VPHOFiles under VPHOHomeDir. Otherwise localpath is
     * created if missing and used as the folder. The target is then checked to stay inside that
     * folder, and -1 is returned without starting the download if it does not.
     */
    public static int svpReceiveFileThruServer(String localpath, String filename) {
        String path = localpath;
        String baseDir;
        if (path.equals("")) {
            baseDir = VPHOConstant.VPHOHomeDir + "/" + "VPHOFiles";
            path = baseDir + "/" + filename;
        } else {
            // The folder is created before the containment check, so it exists even when the file
            // is then rejected.
            File file = new File(localpath);
            if (!file.exists()) {
                file.mkdirs();
            }
            baseDir = localpath;
            path = localpath + "/" + filename;
        }
        // Example: folder "/a/VPHOFiles" with filename "../b" resolves to "/a/b", which does not
        // start with "/a/VPHOFiles/", so -1 is returned.
        if (!isInsideFolder(new File(baseDir), new File(path))) {
            Log.d(LOG_TAG, "svpReceiveFileThruServer rejected path:" + path);
            return -1;
        }
        Log.d(LOG_TAG, "svpReceiveFileThruServer path:" + path);
        return svpServerTransfer(11, path, true, filename);
    }

    /**
     * Compares canonical paths, with "." and ".." resolved. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            // A trailing separator is added so that a sibling such as "/a/VPHOFilesX" does not
            // pass as inside "/a/VPHOFiles". A target equal to the folder itself also fails,
            // because its canonical path has no trailing separator.
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The outgoing-call history entry is written before the stack is asked to dial, so it exists
     * even if ntvpMakeCall fails. The history uses vname while the stack dials vnumber.
     */
    public static int svpMakeCall(String vnumber, int bearer, String vname, int callMethod) {
        long currentTime = new Date().getTime();
        VPHOCallManager.getMe().svpCallHistoryEvent(1,
            0, vname,
            bearer,
            3, currentTime, 0, 0, callMethod, 0);
        Log.d(LOG_TAG, "svpMakeCall to:" + vnumber + " vname:" + vname);
        return getMe().ntvpMakeCall(vnumber, bearer);
    }

    /**
     * Messages sent this way always carry SMS id 0. svpSendSMSwithId sends type 0 with a
     * caller-chosen id instead.
     */
    public static int svpSendSMSMessage(String vname, int smstype, String message) {
        return getMe().ntvpSendSMSMessageId(vname, smstype, message, 0);
    }

    public static int svpSendMissedCallSMS(String vName, int bc) {
        return getMe().ntvpSendMissedCallSMS(vName, bc);
    }

    public static int svpSendSMSwithId(String vname, String message, long smsId) {
        return getMe().ntvpSendSMSMessageId(vname, 0, message, smsId);
    }

    /**
     * The three contact messages use types 3, 4 and 5, the same subtypes the receiving side
     * dispatches in svpNotifyRoutine.
     */
    public static int svpSendContactAdded(String vname) {
        return svpSendSMSMessage(vname, 3, "I have added you to my contacts.");
    }

    public static int svpSendContactAck(String vname) {
        return svpSendSMSMessage(vname, 4,
            "I have accepted your invitation and added you to my contacts.");
    }

    public static int svpSendContactNack(String vname) {
        return svpSendSMSMessage(vname, 5, "I have declined your invitation.");
    }

    public static int svpSendChatMsg(int vpcall, String message) {
        return getMe().ntvpSendChatMsg(vpcall, message);
    }

    public static int svpAcceptFile(int vpcall) {
        return getMe().ntvpAcceptFile(vpcall);
    }

    public static int svpRejectFile(int vpcall) {
        return getMe().ntvpRejectFile(vpcall);
    }

    public static int svpAnswerCall(int vpcall) {
        return getMe().ntvpAnswerCall(vpcall);
    }

    /**
     * A null or empty name is replaced by the call's mapped remote name. A history entry with
     * status 5 is then written before the native disconnect.
     */
    public static int svpDisconnectCall(int vpcall, String vName) {
        long currentTime = new Date().getTime();
        if (vName == null) {
            vName = "";
        }
        if (vName.length() == 0) {
            vName = svpGetCallRemoteName(vpcall);
        }
        VPHOCallManager.getMe().svpCallHistoryEvent(14,
            0, vName, 0, 5, 0,
            currentTime, 0, 0, 0);
        return getMe().ntvpDisconnectCall(vpcall);
    }

    /**
     * vName must not be null, since its length is read directly. callType 9 logs status 9 with
     * start and end times and seen 1; any other value logs status 5 with only an end time. reason
     * goes to the stack unchanged.
     */
    public static int svpDisconnectCallWithReason(int vpcall, int callType, int reason,
            String vName) {
        long currentTime = new Date().getTime();
        if (vName.length() == 0) {
            vName = svpGetCallRemoteName(vpcall);
        }

        if (callType == 9) {
            VPHOCallManager.getMe().svpCallHistoryEvent(14,
                0, vName, callType, 9, currentTime, currentTime, 1, 0, 0);
        } else {
            VPHOCallManager.getMe().svpCallHistoryEvent(14,
                0, vName, 0, 5, 0,
                currentTime, 0, 0, 0);
        }
        return getMe().ntvpDisconnectCallWithReason(vpcall, reason);
    }

    /**
     * Disconnects without writing any history. The blocked-caller path in svpNotifyRoutine uses
     * this overload.
     */
    public static int svpDisconnectCallWithReason(int vpcall, int reason) {
        return getMe().ntvpDisconnectCallWithReason(vpcall, reason);
    }

    public static int svpHangupCall(int vpcall) {
        return getMe().ntvpHangupCall(vpcall);
    }

    public static int svpHoldCall(int vpcall) {
        return getMe().ntvpHoldCall(vpcall);
    }

    public static int svpResumeCall(int vpcall) {
        return getMe().ntvpResumeCall(vpcall);
    }

    public static int svpIsHeldCall(int vpcall) {
        return getMe().ntvpIsHeldCall(vpcall);
    }

    public static int svpIsMute() {
        return getMe().ntvpIsMute();
    }

    /**
     * The stack takes 1 for mute and 0 for unmute.
     */
    public static int svpMute(boolean on) {
        if (on) {
            return getMe().ntvpMute(1);
        } else {
            return getMe().ntvpMute(0);
        }
    }

    /**
     * Reads the whole photo file named after vname from VPHOFiles into an array sized to the file
     * length. It returns null when the file is missing. An exception while reading is swallowed,
     * and the array is returned as far as it was filled.
     */
    public static byte[] svpGetPhoto(String vname) {
        String path = VPHOConstant.VPHOPrivateDir + "/" + "VPHOFiles" + "/" + vname
                + ".jpeg";
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        byte[] imagedata = new byte[(int) file.length()];
        try {
            FileInputStream fs = new FileInputStream(file);
            fs.read(imagedata);
            fs.close();
        } catch (Exception ex) {
            // does nothing
        }
        return imagedata;
    }

    /**
     * The file name combines vname and lastpicture. When the file is missing and lastpicture is
     * exactly 14 characters, a download to that path is queued with operation 9. null is returned
     * either way, so the caller must ask again once the download has finished.
     */
    public static byte[] svpGetPhoto(String vname, String lastpicture) {
        Log.d(LOG_TAG, "svpGetPhoto for:" + vname);
        String path = VPHOConstant.VPHOPrivateDir + "/" + "VPHOFiles" + "/" + vname
                + "_" + lastpicture + ".jpeg";
        File file = new File(path);
        if (!file.exists()) {
            if (lastpicture.length() == 14) {
                svpServerTransfer(9, path, true, vname);
            }
            return null;
        }
        byte[] imagedata = new byte[(int) file.length()];
        try {
            FileInputStream fs = new FileInputStream(file);
            fs.read(imagedata);
            fs.close();
        } catch (Exception ex) {
            // does nothing
        }
        return imagedata;
    }

    /**
     * Queues a server transfer in the stack. op selects the kind, and path is either a file path
     * or, for op 18, the command text itself.
     */
    public static int svpServerTransfer(int op, String path, boolean amactive, String vname) {
        return getMe().ntvpServerTransfer(op, path, amactive, vname);
    }

    /**
     * Synchronous form used by svpGetFriendContacts, which uses op 6 with a caller-supplied file
     * path.
     */
    private static int svpSyncServerTransfer(int op, String path, boolean amactive, String vname) {
        return getMe().ntvpSyncServerTransfer(op, path, amactive, vname);
    }

    public static String svpLogonName() {
        return getMe().ntvpLogonName();
    }

    public static String svpLogonNumber() {
        return getMe().ntvpLogonNumber();
    }

    public static int svpInit() {
        return getMe().vpInit();
    }

    /**
     * caller is only written to the log. The third native argument is always true.
     */
    public static int svpAsyncLogin(String caller, String login, String password) {
        int result = getMe().ntvpAsyncLogin(login, password, true);
        Log.d(LOG_TAG, "NativeLib DEBUG svpAsyncLogin caller:" + caller);
        return result;
    }

    public static int svpAutomaticAsyncLogin(String login, String password) {
        int result = getMe().ntvpAutomaticAsyncLogin(login, password, true);
        Log.d(LOG_TAG, "NativeLib DEBUG svpAutomaticAsyncLogin");
        return result;
    }

    /**
     * Queries call forwarding and account info, then reapplies the same video defaults as vpInit.
     * Always returns 0.
     */
    public static int svpInitUserEnv() {
        svpCallForwardingRequest(0, "");
        svpQueryAccountInfo();

        if (DeviceCompatibility.useVideoSmallerResolution()) {
            VPHOConstant.DEFAULT_VIDEOWIDTH = 160;
            VPHOConstant.DEFAULT_VIDEOHEIGHT = 120;
        }

        svpSetDefaultVideoParameters(VPHOConstant.DEFAULT_VIDEOCODEC,
            VPHOConstant.DEFAULT_VIDEOWIDTH,
            VPHOConstant.DEFAULT_VIDEOHEIGHT, VPHOConstant.DEFAULT_FRAMERATE,
            VPHOConstant.DEFAULT_VIDEOQUALITY);
        return 0;
    }

    public static int svpLogoff() {
        return getMe().ntvpLogoff();
    }

    public static int svpUserSearch(String name, String country, int flags, int param) {
        return getMe().ntvpUserSearch(name, country, flags, param);
    }

    public static void svpSetUserStatus(int userstatus) {
        getMe().ntvpSetUserStatus(userstatus);
    }

    public static int svpGetUserStatus() {
        return getMe().ntvpGetUserStatus();
    }

    /**
     * Sends at most one contact download at a time. While the flag is set, calls return 0 without
     * a request. The flag is cleared only when svpNotifyRoutine gets transfer result 6, so if that
     * result never comes, no further download is requested.
     */
    public static int svpGetContactsFromServer() {
        int result = 0;

        if (!isGetContactsFromServer) {
            Log.d(LOG_TAG, "NativeLib DEBUG . . . svpGetContactsFromServer");
            String strFilePath = VPHOConstant.VPHOPrivateDir + "/contacts.txt";
            result = svpServerTransfer(6, strFilePath, true, "");
            // The flag is set even when the native call returns an error code.
            isGetContactsFromServer = true;
        }
        return result;
    }

    public static int svpGetFriendContacts(String filepath, String vname) {
        Log.d(LOG_TAG, "NativeLib DEBUG . . . svpGetFriendContacts filepath:" + filepath
                + " vname:" + vname);
        return svpSyncServerTransfer(6, filepath, true, vname);
    }

    /**
     * Builds a one-row tab-separated table with CRLF line ends and sends it as the path argument
     * of op 18. For vName "bob" and vNumber "123", the row is "bob", "123", "Delete".
     */
    public static int svpPartialDeleteContact(String vNumber, String vName, String ourVname) {

        String command = "Vname\tVnumber\tFlags\r\n" + vName + "\t" + vNumber + "\t" + "Delete"
                + "\r\n";
        Log.d(LOG_TAG, "svpPartialDeleteContact:" + vNumber + " command: " + command);

        return svpServerTransfer(18, command, true, ourVname);
    }

    public static int svpPartialUpdateContact(String vName, int flag, String ourVname) {

        // Same table layout as the delete command, with "0" in the Vnumber column and the numeric
        // flag in Flags. For example, vName "bob" with flag 2 gives the row "bob", "0", "2".
        String command = "Vname\tVnumber\tFlags\r\n" + vName + "\t0\t" + flag + "\r\n";
        Log.d(LOG_TAG, "svpPartialUpdateContact:" + vName + " command:" + command);

        return svpServerTransfer(18, command, true, ourVname);
    }

    /**
     * Uploads partialcontacts.txt from the private folder with operation 17.
     */
    public static int svpPartialUpdateProfile() {
        String strFilePath = VPHOConstant.VPHOPrivateDir + "/partialcontacts.txt";
        return svpServerTransfer(17, strFilePath, true, "");
    }

    // Native methods
    private native int ntvpAcceptConference(int vpcall, boolean accept);

    /**
     * Every native method below is implemented in library "vp" and declared per instance, so the
     * static wrappers reach them through getMe().
     */
    private native int ntvpAcceptFile(int vpcall);

    private native int ntvpAddToConference(int vpcall);

    private native int ntvpAnswerCall(int vpcall);

    private native int ntvpAskOnline(String[] vnumbers);

    private native int ntvpAskOnlineSingle(String vnumber, String userdata);

    private native int ntvpAsyncLogin(String login, String password, boolean updateRegistrationKey);

    private native int ntvpAsyncPlayRec(int enable);

    private native int ntvpAutomaticAsyncLogin(String login, String password,
            boolean updateRegistrationKey);

    private native int ntvpCallForwardingRequest(int op, String number);

    private native int ntvpCallHasBeenAnswered(int vpcall);

    private native int ntvpConferenceAll();

    private native int ntvpConferenceCalls(int[] vpcalls, int ncalls, boolean detach);

    private native int ntvpConferenceTwoCalls(int vpcall1, int vpcall2, boolean detach);

    private native int ntvpDisconnectCall(int vpcall);

    private native int ntvpDisconnectCallWithReason(int vpcall, int reason);

    private native int ntvpDropMultipleCalls();

    private native void ntvpFreeCall(int vpcall);

    private native String[] ntvpGetAskOnlineResult();

    private native int ntvpGetCallBearer(int vpcall);

    private native int ntvpGetCallCredit();

    private native String ntvpGetCallFilePath(int vpcall);

    private native String ntvpGetCallForwardingNumber();

    private native int ntvpGetCallForwardingStatus();

    private native String ntvpGetCallRemoteFullName(int vpcall);

    private native String ntvpGetCallRemoteName(int vpcall);

    private native int ntvpGetCallStatus(int vpcall);

    private native String ntvpGetCallText(int vpcall);

    private native int ntvpGetCallTime(int vpcall);

    private native String ntvpGetChatMessage(int vpcall);

    private native String[] ntvpGetLogOnData();

    private native int ntvpGetMissedCallsData(int vpcall);

    private native int ntvpGetNetworkQuality();

    private native byte[] ntvpGetPhoto(String vname);

    private native int ntvpGetPrice(String number);

    private native int ntvpGetSMSCredit();

    private native int ntvpGetSMSId(int vpcall);

    private native int ntvpGetSMSType(int vpcall);

    private native int ntvpGetUserStatus();

    private native int ntvpHangupCall(int vpcall);

    private native int ntvpHoldCall(int vpcall);

    private native int ntvpInit();

    private native boolean ntvpIsCallOffline(int vpcall);

    private native int ntvpIsHeldCall(int vpcall);

    private native int ntvpIsLoggedOn();

    private native int ntvpIsMute();

    private native int ntvpIsSpeaker();

    private native int ntvpIsTryingLogon();

    private native int ntvpLogin(String login, String password, boolean updateRegistrationKey);

    private native int ntvpLogoff();

    private native String ntvpLogonName();

    private native String ntvpLogonNumber();

    private native int ntvpMakeCall(String vnumber, int bearer);

    private native int ntvpMute(int on);

    private native int ntvpNotifyAddedContact(String name, String message);

    private native int ntvpQueryAccountInfo();

    private native int ntvpRecordToFile(String path);

    private native int ntvpRecordWAVFile(String filename, int codec);

    private native int ntvpRejectFile(int vpcall);

    private native int ntvpRemoveFromConference(int vpcall);

    private native int ntvpResumeCall(int vpcall);

    private native int ntvpSendChatMsg(int vpcall, String message);

    private native int ntvpSendFile(int vpcall, String path);

    private native int ntvpSendMissedCallSMS(String vName, int bc);

    private native int ntvpSendSMSMessage(String vname, int smstype, String message);

    private native int ntvpSendSMSMessageId(String vname, int smstype, String message, long smsId);

    private native int ntvpServerTransfer(int op, String path, boolean amactive, String vname);

    private native void ntvpSetAcousticEchoCancellation(int mode);

    private native void ntvpSetAcousticEchoSuppression(int mode);

    private native int ntvpSetCallDisconnectMessage(int vpcall, String message);

    private native int ntvpSetCallFilePath(int vpcall, String path);

    private native int ntvpSetCallText(int vpcall, String message);

    private native int ntvpSetCameraRotation(int mode);

    private native int ntvpSetDefaultLocalFullName(String name);

    private native void ntvpSetDefaultVideoParameters(long fourcc, long width, long height,
            long framerate, long quality);

    private native int ntvpSetMissedCallBC(int vpcall, int bc);

    private native int ntvpSetTOS();

    private native int ntvpSetUserLocation(double latitude, double longitude);

    private native void ntvpSetUserStatus(int userstatus);

    private native int ntvpSetVersion(int osVersion, int version);

    private native void ntvpSetVpstackLogPath(String path);

    private native void ntvpSetVpstackLogType(int logtype);

    private native int ntvpSpeaker(int on);

    private native int ntvpStopConference();

    private native int ntvpStopRecordToFile();

    private native int ntvpStopWAVRecord();

    private native int ntvpSyncServerTransfer(int op, String path, boolean amactive, String vname);

    private native int ntvpUserSearch(String name, String country, int flags, int param);

    private native byte[] ntvpUserSearch2(String name, String country, int flags, int param);

    private native int ntvpfreeVideoBuffer(int vpcall);

    private native int ntvpfreeVideoBuffers(int idx);

    private native int ntvpgetAddressType(String addr);

    private native int ntvpgetVideoBuffer(int vpcall);

    // ************************************
    // END NATIVE METHODS
    // ************************************
    // return SDK number of Android
    public static int getSDKNumber() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    /**
     * Each setter replaces a single static reference that the callbacks read. Passing null stops
     * that screen from receiving events.
     */
    public static void setContactProfileActivity(ContactProfileActivity t) {
        sContactProfileActivity = t;
    }

    public static void setPhoneContactProfileActivity(PhoneContactProfileActivity t) {
        sPhoneContactProfileActivity = t;
    }

    public static void setIncomingCallWindow(IncomingCallActivity t) {
        sIncomingCallActivity = t;
    }

    public static void setWelcomeScreen(WelcomeScreenActivity t) {
        sWelcomeScreen = t;
    }

    public static void setSettingWindow(VPHONative t) {
        sSettingWindow = t;
    }

    public static void setVoiceCallWindow(VoiceCallActivity voiceCall) {
        sVoiceCallWindow = voiceCall;
    }

    public static void setDialpadWindow(DialpadActivity dialpad) {
        sDialpadActivity = dialpad;
    }

    public static void setMessagePopupWindow(NewMessagePopupActivity activity) {
        sMessagePopupActivity = activity;
    }

    public static void setVideoCallWindow(VPHONative videoCall) {
        sVideoCallWindow = videoCall;
    }

    public static void setHistory(CallHistoryListActivity history) {
        sHistory = history;
    }

    public static void setFriendContactListWindow(FriendContactListActivity contactList) {
        sFriendContactList = contactList;
    }

    public static void setContactWindow(ContactListActivity t) {
        sContactWindow = t;
    }

    public static void setAllContactWindow(PhoneContactActivity allContactsActivity) {
        sAllContactWindow = allContactsActivity;
    }

    /**
     * Setting the ChatWindow opened by user
     * 
     * @param t
     */
    public static void setChatting(ChattingActivity t) {
        // Both branches store t. Only null also clears sChatUserName, so the chat user's name must
        // be set separately through setChatVName when a chat opens.
        if (t != null) {
            sChattingWindow = t;
        } else {
            sChattingWindow = t;
            sChatUserName = "";
        }
    }

    /**
     * hanldeSmsTypeNormal compares this name with the sender to decide whether a new message is
     * stored as seen.
     */
    public static void setChatVName(String vName) {
        sChatUserName = vName;
    }

    public static void setBoot(Boot b) {
        sBootWindow = b;
    }

    public static void setChat(ChatListActivity t) {
        sChatWindow = t;
    }

    /**
     * The main frame stored here is cast to ActiveFrame in several callbacks without a type check.
     */
    public static void setmActivity(Activity t) {
        sActiveFrame = t;
    }

    /**
     * Maps the SDK level to the OS code sent by svpSetVersion. For example, SDK 10 gives 5 and SDK
     * 16 gives 9. Levels outside 5 to 16 give 0.
     */
    public static int getOSVersion() {
        int os_level = 0;
        switch (Build.VERSION.SDK_INT) {
        case 5:
        case 6:
        case 7:
            os_level = 3;
            break;
        case 8:
            os_level = 4;
            break;
        case 9:
        case 10:
            os_level = 5;
            break;
        case 11:
        case 12:
        case 13:
            os_level = 6;
            break;
        case 14:
        case 15:
            os_level = 7;
            break;
        case 16:
            os_level = 9;
            break;
        }
        return os_level;
    }

    /**
     * check CPU type
     * 
     * @return TRUE if armv7 or FALSE otherwise
     */
    public static boolean isArmV7cpu() {
        // Returns true only for the exact ABI "armeabi-v7a". "armeabi" and every other value give
        // false.
        String cpuType = getCpuAbi();
        boolean isArmV7 = false;
        if (cpuType.equals("armeabi-v7a")) {
            isArmV7 = true;
        } else if (cpuType.equals("armeabi")) {
            isArmV7 = false;
        }
        return isArmV7;
    }

    /**
     * @return true if external storage is available and writable false, otherwise
     */
    public static boolean isExternalStorageAvailable() {
        // False when the service has not registered itself. Otherwise it needs both the available
        // and the writeable flags the service keeps.
        return sVphoService != null && sVphoService.mExternalStorageAvailable
                && sVphoService.mExternalStorageWriteable;
    }

    /**
     * @return true if internet is available false, otherwise
     */
    public static boolean isInternetAvailable() {
        // Reports no connection whenever the service is not registered.
        return (sVphoService != null) ? sVphoService.isInternetAvailable() : false;
    }

    /**
     * Show alert when there is no internet connection
     * 
     * @param ct
     */
    public static void noConnectionAlert(Context ct) {
        // Shows a dialog that cannot be cancelled with the back key and closes only through its OK
        // button.
        final Resources rc = ct.getResources();
        final VPHODialog builder = new VPHODialog(ct, R.style.Theme_Transparent);

        builder.setTitle(rc.getString(R.string.problemhappen));
        builder.setDescription(rc.getString(R.string.nointernetconnection));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Create private folder to store application data
     * 
     * @param path
     */
    public static void makeFileStruct(String path) {
        // Creates the root folder and its Data, VPHOCache, VPHOFiles and VPHOChatBackground
        // subfolders when missing. Only a failure on the root is logged. The subfolder mkdirs
        // results are ignored.
        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.d(LOG_TAG, "ERROR creating " + path);
            }
        }
        file = new File(path + "/" + "Data");
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(path + "/" + "VPHOCache");
        if (!file.exists()) {
            file.mkdirs();
        }
        // VPHOFiles is the folder svpGetPhoto reads from and svpReceiveFileThruServer uses by
        // default under VPHOHomeDir.
        file = new File(path + "/" + "VPHOFiles");
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(path + "/" + "VPHOChatBackground");
        if (!file.exists()) {
            file.mkdirs();
        }
    }
}
