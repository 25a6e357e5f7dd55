package com.altetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.standin.StackCore;
import com.altetia.standin.StackServer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running the app: launches activities with the intent the system would give them, brings up each
 * activity the app starts, idles the main looper while the stand-ins answer from their own threads, and saves screens.
 */
public class Host {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The user left the app (Home): its top activity is stopped. */
    private boolean inBackground;
    private int screens = 0;
    /** Told of each activity the host brings up, once it is shown (AppStart saves each screen). */
    public Consumer<Activity> onScreen = activity -> { };
    /** The system's apps installed by the test, by the action they answer: each makes its result of the request. */
    private final Map<String, Function<Intent, Intent>> systemApps = new HashMap<>();

    /** The phone is online: the system's sticky connectivity broadcast, which VPHOService's receiver reads. It has a
     *  mounted SD card and the phone's contacts provider. */
    public Host() {
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HostContacts.install();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The intent a tap on the launcher icon gives. */
    public static Intent launcherIntent() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * A registered, logged-on user "Test User" (+4915100000001, VN4915100000001, de) whose server contact list holds
     * the directory users Anna and Ben as friends (flags 0) and Carla waiting for her ack (flags 2), unless the test
     * made that account on StackServer.get() itself. As on any later start: the credentials the first login stored,
     * the first login done, contacts.txt as its download left it; then Boot is launched with the launcher intent and
     * followed to ActiveFrame, with its six tabs, the account logged on and the contacts read. Returns ActiveFrame.
     */
    public Activity loggedOn() {
        StackServer server = StackServer.get();
        StackCore.User user = server.user("VN4915100000001");
        if (user == null) {
            user = server.account("+4915100000001", "de");
            user.columns[2] = "Test";
            user.columns[3] = "User";
            user.columns[12] = "+4915100000001";
            user.contacts.put("VN4915112345001", 0);
            user.contacts.put("VN4915112345002", 0);
            user.contacts.put("VN393331234003", 2);
            server.user("VN4915112345001").contacts.put(user.vname(), 0);
            server.user("VN4915112345002").contacts.put(user.vname(), 0);
        }
        SharedPreferences login = app().getSharedPreferences(VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES, 0);
        login.edit().putString(VPHOConstant.VPHO_LOGIN_USER_NAME, user.vname())
                .putString(VPHOConstant.VPHO_LOGIN_PASSWORD, user.password).commit();
        VPHOConfigManager.setConfigBoolean(app(), VPHOConfigManager.FIRST_TIME_LOGIN, false);
        VPHOConfigManager.setConfigLong(app(), VPHOConfigManager.DATE_WHEN_SINGUP, System.currentTimeMillis());
        server.writeContactList(user, VPHOConstant.VPHOPrivateDir + "/contacts.txt");
        Activity frame = launch(launcherIntent());
        StackCore.User me = user;
        if (!await(() -> server.me() == me, 5000)) {
            throw new IllegalStateException("the fixture's user was not logged on");
        }
        server.drain();
        idle();
        return frame;
    }

    /** The phone receives an SMS (as the system broadcasts it: one GSM SMS-DELIVER PDU). */
    public static void sms(String from, String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu(from, text)});
        intent.putExtra("format", "3gpp");
        app().sendBroadcast(intent);
        idle();
    }

    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // GSM 7-bit alphabet
        pdu.write(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7); // time stamp
        pdu.write(text.length());
        int bits = 0;
        int buffer = 0;
        for (char c : text.toCharArray()) { // ASCII letters, digits and signs are the same septets in GSM
            buffer |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(buffer & 0xFF);
                buffer >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(buffer & 0xFF);
        }
        return pdu.toByteArray();
    }

    /** Launches the activity the intent names, then follows the app to where it waits for the user. */
    public Activity launch(Intent intent) {
        start(intent);
        return follow();
    }

    private void start(Intent intent) {
        Activity top = top();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && bringToFront(type, intent)) {
                return;
            }
            if (top != null && !top.isFinishing() && !inBackground) {
                current().pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            inBackground = false;
            controller.setup();
            idle();
            onScreen.accept(controller.get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** REORDER_TO_FRONT: the running activity of the type comes to the top and gets the intent (onNewIntent). */
    private boolean bringToFront(Class<? extends Activity> type, Intent intent) {
        for (ActivityController<? extends Activity> running : stack) {
            if (running.get().getClass() == type && !running.get().isFinishing()) {
                boolean resumed = running == current() && !inBackground;
                if (!resumed && !inBackground) {
                    current().pause().stop();
                }
                stack.remove(running);
                stack.add(running);
                inBackground = false;
                if (resumed) {
                    running.pause().newIntent(intent).resume();
                } else {
                    running.newIntent(intent).restart().start().resume();
                }
                idle();
                onScreen.accept(running.get());
                return true;
            }
        }
        return false;
    }

    /** Idles the main looper, starts each activity the app started, and drops finished ones, until nothing moves. */
    public Activity follow() {
        for (int round = 0; round < 50; round++) {
            idle();
            Intent next = shadowOf(app()).getNextStartedActivity();
            boolean dropped = dropFinished();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                start(next);
            } else if (next != null && systemApps.containsKey(next.getAction())) {
                shadowOf(top()).receiveResult(next, Activity.RESULT_OK, systemApps.get(next.getAction()).apply(next));
            } else if (!dropped) {
                break;
            }
        }
        return top();
    }

    /** Follows the app until an activity of the type is on top (the stand-ins answer from their own threads). */
    public <T extends Activity> T followTo(Class<T> type) {
        if (!await(() -> type.isInstance(follow()), 10000)) {
            throw new AssertionError("expected " + type.getSimpleName() + " on top, found " + top());
        }
        return type.cast(top());
    }

    /** The screen a tab of ActiveFrame shows: the current child of the tab's ActivityPack ("Contacts", "Chat", ...). */
    public static Activity tabScreen(Activity frame, String tag) {
        ActivityGroup pack = (ActivityGroup) ((ActivityGroup) frame).getLocalActivityManager().getActivity(tag);
        return pack == null ? null : pack.getLocalActivityManager().getCurrentActivity();
    }

    /** The dialog shown last, while it shows; else null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Lets time pass on the main looper (timers run). */
    public static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private boolean dropFinished() {
        boolean dropped = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (!controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
                if (i > 0) {
                    returnResult(controller.get(), stack.get(i - 1).get());
                }
                if (wasTop && !stack.isEmpty()) {
                    current().restart().start().resume();
                }
                dropped = true;
            }
        }
        return dropped;
    }

    /** An activity that was started for a result hands it back, as it finishes, to the activity below it (to its child
     *  that asked for it, where a child of an ActivityGroup did). */
    private static void returnResult(Activity finished, Activity caller) {
        ShadowActivity result = Shadow.extract(finished);
        Activity child = HostShadows.ChildActivity.requesters.remove(new Intent.FilterComparison(finished.getIntent()));
        try {
            ((ShadowActivity) Shadow.extract(child != null ? child : caller)).receiveResult(finished.getIntent(), result.getResultCode(), result.getResultIntent());
        } catch (RuntimeException notStartedForResult) {
            // it was started without asking for a result
        }
    }

    public ActivityController<? extends Activity> current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public Activity top() {
        return stack.isEmpty() ? null : current().get();
    }

    /**
     * Installs a system app that answers, for the type of data, the requests for a result with the action, as that app
     * would: with RESULT_OK and the data it makes of the request. follow() hands the answer to the activity on top.
     */
    public void install(String action, String type, Function<Intent, Intent> app) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.system";
        info.activityInfo.name = "com.android.system." + action;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(action).setType(type), info);
        systemApps.put(action, app);
    }

    /** The phone's storage card is mounted: the system says so and broadcasts ACTION_MEDIA_MOUNTED. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        idle();
    }

    /** A gallery whose user picks the image file (answers ACTION_GET_CONTENT and ACTION_PICK with its Uri). */
    public void installGallery(File image) {
        install(Intent.ACTION_GET_CONTENT, "image/*", request -> new Intent().setData(Uri.fromFile(image)));
        install(Intent.ACTION_PICK, "image/*", request -> new Intent().setData(Uri.fromFile(image)));
    }

    /** The system's crop app: its user crops the whole image, returned as the bitmap "data" of outputX x outputY. */
    public void installCropper() {
        install("com.android.camera.action.CROP", "image/*", request -> {
            Bitmap image = BitmapFactory.decodeFile(request.getData().getPath());
            Bitmap cropped = Bitmap.createScaledBitmap(image, request.getIntExtra("outputX", image.getWidth()),
                    request.getIntExtra("outputY", image.getHeight()), true);
            return new Intent().putExtra("data", cropped);
        });
    }

    /** The next intent the app started that leaves the app (a browser, a mail app), or null. */
    public Intent nextOutsideIntent() {
        return shadowOf(app()).getNextStartedActivity();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (the stand-ins answer from their own threads). */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The texts of the visible text views (buttons included) of the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    // ---- the user leaving and coming back, and what other apps and the system hand the app ----

    /** The user presses Home: the app's top activity is paused and stopped; the app goes on in the background. */
    public void home() {
        if (!inBackground && current() != null) {
            current().pause().stop();
            inBackground = true;
        }
        idle();
    }

    /** The user comes back to the app from the recent apps: its top activity is started and resumed again. */
    public Activity resumeApp() {
        if (inBackground) {
            current().restart().start().resume();
            inBackground = false;
        }
        return follow();
    }

    /** Another app starts an activity with this intent (a share, a link, a contact row): the system resolves it to one
     *  of the app's activities by their intent filters and launches it in a new task. */
    public Activity openFromOtherApp(Intent intent) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || !info.activityInfo.packageName.equals(app().getPackageName())) {
            throw new IllegalStateException("no activity of the app takes " + intent);
        }
        return launch(new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The device has booted: the system starts the app's process for BOOT_COMPLETED and its manifest receivers get
     *  it first, before the work its Application queued at the process start. */
    public Activity boot() {
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app(), intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return follow();
    }

    /** The network comes up as the type given (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE), or goes away (-1): the
     *  stack's connection to the server goes with it, and the system broadcasts the change. */
    public Activity network(int type) {
        NetworkInfo info = null;
        if (type >= 0) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        StackServer.get().network(type >= 0);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, type < 0));
        return follow();
    }

    /** The phone's own (GSM) call changes state: TelephonyManager.EXTRA_STATE_RINGING, _OFFHOOK or _IDLE. */
    public Activity phoneState(String state) {
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        return follow();
    }

    /** The notifications the app has posted, as the status bar shows them. */
    public static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The texts a notification's custom view shows in the pulled-down status bar. */
    public static List<String> texts(Notification notification) {
        return texts(notification.contentView.apply(app(), new FrameLayout(app())));
    }

    /** The user taps the notification: its intent is sent, and the host follows the app. */
    public Activity tap(Notification notification) throws PendingIntent.CanceledException {
        notification.contentIntent.send();
        return follow();
    }

    /** The system syncs the phone's contacts as its SyncManager does: for each sync adapter the app declares for the
     *  contacts authority, each account of its type is synced through the adapter service's binder. */
    public void syncContacts() throws Exception {
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app().getPackageName());
        for (ResolveInfo info : app().getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = app().getResources().getXml(info.serviceInfo.metaData.getInt("android.content.SyncAdapter"));
            while (xml.next() != XmlResourceParser.START_TAG) {
            }
            String android = "http://schemas.android.com/apk/res/android";
            String authority = xml.getAttributeValue(android, "contentAuthority");
            if (!ContactsContract.AUTHORITY.equals(authority)) {
                continue;
            }
            IBinder[] binder = new IBinder[1];
            app().bindService(new Intent(intent).setClassName(app(), info.serviceInfo.name), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    binder[0] = service;
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            idle();
            for (Account account : AccountManager.get(app()).getAccountsByType(xml.getAttributeValue(android, "accountType"))) {
                CountDownLatch done = new CountDownLatch(1);
                ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                ISyncAdapter.Stub.asInterface(binder[0]).startSync(new ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {
                    }

                    @Override
                    public void onFinished(SyncResult result) {
                        done.countDown();
                    }
                }, authority, account, new Bundle());
                ShadowBinder.setCallingUid(Process.myUid());
                if (!done.await(10, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("the contacts sync of " + account + " did not finish");
                }
            }
        }
        idle();
    }

    /** Saves the view as target/screens/NN-name.png (needs @GraphicsMode(NATIVE)) and returns the file. */
    public File save(View root, String name) throws IOException {
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++screens, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
