package com.altetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of running the app: launches activities with the intent the system would give them, brings up each
 * activity the app starts, idles the main looper while the stand-ins answer from their own threads, and saves screens.
 */
public class Host {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int screens = 0;
    /** Told of each activity the host brings up, once it is shown (AppStart saves each screen). */
    public Consumer<Activity> onScreen = activity -> { };
    /** The system's apps installed by the test, by the action they answer: each makes its result of the request. */
    private final Map<String, Function<Intent, Intent>> systemApps = new HashMap<>();

    /** The phone is online: the system's sticky connectivity broadcast, which VPHOService's receiver reads. */
    public Host() {
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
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
            if (top != null && !top.isFinishing()) {
                current().pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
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

    /** An activity that was started for a result hands it back, as it finishes, to the activity below it. */
    private static void returnResult(Activity finished, Activity caller) {
        ShadowActivity result = Shadow.extract(finished);
        try {
            ((ShadowActivity) Shadow.extract(caller)).receiveResult(finished.getIntent(), result.getResultCode(), result.getResultIntent());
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
