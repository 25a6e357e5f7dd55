package com.altetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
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
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altetia.standin.StackServer;
import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowEnvironment;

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

    public Host() {
        // The device has a mounted SD card and the phone's contacts provider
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

    /** Launches the activity the intent names, then follows the app to where it waits for the user. */
    public Activity launch(Intent intent) {
        start(intent);
        return follow();
    }

    private void start(Intent intent) {
        Activity top = top();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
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

    /** Idles the main looper, starts each activity the app started, and drops finished ones, until nothing moves. */
    public Activity follow() {
        for (int round = 0; round < 50; round++) {
            idle();
            Intent next = shadowOf(app()).getNextStartedActivity();
            boolean dropped = dropFinished();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                start(next);
            } else if (!dropped) {
                break;
            }
        }
        return top();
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
                if (wasTop && !stack.isEmpty()) {
                    current().restart().start().resume();
                }
                dropped = true;
            }
        }
        return dropped;
    }

    public ActivityController<? extends Activity> current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public Activity top() {
        return stack.isEmpty() ? null : current().get();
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
            info = new NetworkInfo(type, 0, type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE", "");
            shadowOf(info).setConnectionStatus(NetworkInfo.State.CONNECTED);
            shadowOf(info).setDetailedState(NetworkInfo.DetailedState.CONNECTED);
            shadowOf(info).setAvailableStatus(true);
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

    /** An SMS arrives from the number: the system broadcasts SMS_RECEIVED with its PDU (a GSM SMS-DELIVER). */
    public Activity sms(String from, String body) throws EncodeException {
        byte[] address = PhoneNumberUtils.networkPortionToCalledPartyBCD(from);
        byte[] text = GsmAlphabet.stringToGsm7BitPacked(body);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                              // no service centre address
        pdu.write(0x04);                                              // SMS-DELIVER, no more messages
        pdu.write(from.replaceAll("[^0-9]", "").length());            // originating address: digits, type, BCD
        pdu.write(address, 0, address.length);
        pdu.write(0x00);                                              // protocol identifier
        pdu.write(0x00);                                              // GSM 7-bit default alphabet
        pdu.write(new byte[] { 0x52, 0x21, 0x61, 0x71, 0x30, 0x00, 0x00 }, 0, 7); // service centre time stamp
        pdu.write(text, 0, text.length);                              // length in septets, then the packed text
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"));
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
