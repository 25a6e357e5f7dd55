package com.altetia.ui.contact;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.altetia.R;
import com.altetia.host.Host;

import java.time.Duration;
import java.util.List;

/** What a user does on the contact screens: tap and long-press list rows, pick a list dialog's entry, pull a list. */
final class Screens {
    private Screens() {
    }

    /** The Contacts tab's current screen, once it is of the type. */
    static <T extends Activity> T contacts(Activity frame, Class<T> type) {
        if (!Host.await(() -> type.isInstance(Host.tabScreen(frame, "Contacts")), 5000)) {
            throw new AssertionError("expected " + type.getSimpleName() + ", found " + Host.tabScreen(frame, "Contacts"));
        }
        return type.cast(Host.tabScreen(frame, "Contacts"));
    }

    /** The position of the list row showing the text. */
    static int row(ListView list, String text) {
        Host.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError("no row shows " + text + " in " + Host.texts(list));
    }

    static void tap(ListView list, String text) {
        int position = row(list, text);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        Host.idle();
    }

    static void longPress(ListView list, String text) {
        int position = row(list, text);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()),
                position, list.getItemIdAtPosition(position));
        Host.idle();
    }

    /** Picks the entry of the list dialog that shows (VPHOListDialog). */
    static void pick(String entry) {
        tap((ListView) Host.dialog().findViewById(R.id.custom_dialog_list), entry);
    }

    /** The texts of the dialog that shows, or an empty list. */
    static List<String> dialogTexts() {
        return Host.dialog() == null ? List.of() : Host.texts(Host.dialog().getWindow().getDecorView());
    }

    /** Waits until a dialog shows the text. */
    static void awaitDialog(String text, long timeoutMillis) {
        if (!Host.await(() -> dialogTexts().contains(text), timeoutMillis)) {
            throw new AssertionError("no dialog shows " + text + "; " + dialogTexts());
        }
    }

    /** Pulls the list down by a finger's drag from its top, as far as the screen goes, and lets it go. */
    static void pull(View list) {
        long time = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 40; y <= 800; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 900, MotionEvent.ACTION_UP, x, 800, 0));
        Host.pass(Duration.ofSeconds(1));
    }
}
