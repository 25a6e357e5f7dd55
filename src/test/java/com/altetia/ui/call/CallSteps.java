package com.altetia.ui.call;

import android.app.Activity;
import android.app.TabActivity;
import android.database.Cursor;

import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.host.Host;

import java.util.ArrayList;
import java.util.List;

/** What the call tests do as the user does it: tap a tab, press the dial pad's keys; and what they read back. */
public final class CallSteps {
    /** The users of stubs/data/directory.txt the tests call. */
    public static final String ANNA = "VN4915112345001", BEN = "VN4915112345002", CARLA = "VN393331234003";

    private CallSteps() {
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
