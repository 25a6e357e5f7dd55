package com.altetia.ui.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.api.VPHOCamera;
import com.altetia.host.Host;
import com.altetia.standin.StackCore;
import com.altetia.standin.StackServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the call tests do as the user does it: tap a tab, press the dial pad's keys; and what they read back. */
public final class CallSteps {
    /** The users of stubs/data/directory.txt the tests call. */
    public static final String ANNA = "VN4915112345001", BEN = "VN4915112345002", CARLA = "VN393331234003";

    private CallSteps() {
    }

    /** Host.loggedOn()'s Test User, with these directory users online and friends. Returns ActiveFrame. */
    public static Activity loggedOnWithFriends(Host host, String... friends) {
        StackServer server = StackServer.get();
        StackCore.User me = server.account("+4915100000001", "de");
        me.columns[2] = "Test";
        me.columns[3] = "User";
        me.columns[12] = "+4915100000001";
        for (String friend : friends) {
            me.contacts.put(friend, 0);
            server.user(friend).contacts.put(me.vname(), 0);
            server.user(friend).online = true;
        }
        return host.loggedOn();
    }

    /** Lets an ended call's screens finish: the stand-in's last callbacks, then the screens' own close timers. */
    public static void settle() {
        StackServer.get().drain();
        Host.await(() -> false, 1500);
    }

    /** Taps ActiveFrame's tab (0 Contacts, 1 Chat, 2 Dial, 3 History, 4 Profile, 5 Call). */
    public static void tab(Activity frame, int index) {
        ((TabActivity) frame).getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
        Host.idle();
    }

    /** Presses the dial pad's keys for the digits, '*', '#', and '<' for the delete key. */
    public static void press(Activity dial, String keys) {
        int[] digits = {R.id.btnKeypad_0, R.id.btnKeypad_1, R.id.btnKeypad_2, R.id.btnKeypad_3, R.id.btnKeypad_4,
                R.id.btnKeypad_5, R.id.btnKeypad_6, R.id.btnKeypad_7, R.id.btnKeypad_8, R.id.btnKeypad_9};
        for (char key : keys.toCharArray()) {
            int id = key == '*' ? R.id.btnKeypad_star : key == '#' ? R.id.btnKeypad_sharp
                    : key == '<' ? R.id.btnKeypad_delete : digits[key - '0'];
            dial.findViewById(id).performClick();
        }
    }

    /** Whether the dialog shown last shows the text. */
    public static boolean shows(String text) {
        return Host.dialog() != null && Host.texts(Host.dialog().getWindow().getDecorView()).contains(text);
    }

    public static boolean shows(int text) {
        return shows(Host.app().getString(text));
    }

    /** Taps the button of the dialog shown last (R.id.positive_button, negative_button). */
    public static void answer(int button) {
        Host.dialog().findViewById(button).performClick();
        Host.idle();
    }

    /** The camera (a device) shows its preview on the screen's surface and delivers one white frame (NV21, 320x240). */
    public static void cameraFrame(Activity screen, int surface) {
        SurfaceView view = screen.findViewById(surface);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        byte[] frame = new byte[320 * 240 * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        try {
            Thread.sleep(100); // frames come 10 a second; the screens drop a frame closer than 80 ms to the last
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(VPHOCamera.camera).invokePreviewCallback(frame);
        Host.idle();
    }

    /** The colour an image view shows (the middle of its bitmap), or 0 without a bitmap. */
    public static int colour(Activity screen, int image) {
        Drawable drawable = ((ImageView) screen.findViewById(image)).getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The rows of the call history table: "remotename type status callmethod", newest last. */
    public static List<String> history() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = NativeLib.svpGetDB().rawQuery("select remotename, type, status, callmethod from calls order by id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getInt(1) + " " + cursor.getInt(2) + " " + cursor.getInt(3));
            }
        }
        return rows;
    }
}
