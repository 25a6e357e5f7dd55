package com.altetia.ui.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.standin.StackServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/** A user of the Chat tab, for the chat tests: what the user does on its screens and what they show. */
abstract class ChatUser {
    static final String ANNA = "VN4915112345001";
    static final String BEN = "VN4915112345002";
    final Host host = new Host();
    final StackServer server = StackServer.get();
    Activity frame;

    /** A phone with a mounted SD card, used by touch (lists show no keyboard selection). */
    ChatUser() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    // ---- what the user does ----

    void tapTab(int index) {
        View tab = ((TabActivity) frame).getTabWidget().getChildAt(index);
        long now = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle();
    }

    ListActivity chatList() {
        tapTab(1);
        return (ListActivity) chatScreen();
    }

    Activity chatScreen() {
        return Host.tabScreen(frame, "Chat");
    }

    /** Opens the chat with a friend from the chat list's add button, answering the one-time location notice. */
    ChattingActivity openChat(String friend) {
        chatList().findViewById(R.id.chatactivity_add).performClick();
        Host.await(() -> row(((ListActivity) chatScreen()).getListView(), friend) != null, 5000);
        click(((ListActivity) chatScreen()).getListView(), friend);
        return answerLocationNotice();
    }

    /** Opens the chat with a user as the app does from elsewhere (a contact's profile, a link). */
    ChattingActivity openChatWith(String vname) {
        Intent intent = new Intent(frame, ChattingActivity.class).putExtra("EXTRA_VNAME", vname);
        ChatPack.changeActivity("SHOW_CHATTING_ACTIVITY", intent, true);
        ActiveFrame.changeTab(1);
        Host.idle();
        return answerLocationNotice();
    }

    ChattingActivity answerLocationNotice() {
        if (Host.dialog() != null) {
            Host.dialog().findViewById(R.id.negative_button).performClick();
        }
        Host.idle();
        return (ChattingActivity) chatScreen();
    }

    static void type(Activity screen, String text) {
        EditText field = screen.findViewById(R.id.entertext);
        field.setText(text);
        field.setSelection(text.length());
    }

    static void click(ListView list, String text) {
        View row = row(list, text);
        if (row == null) {
            throw new AssertionError(text + " is not in the list " + Host.texts(list));
        }
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Host.idle();
    }

    static void longPress(AdapterView<?> list, View row) {
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        Host.idle();
    }

    /** Picks an entry of the list dialog shown. */
    static void choose(String entry) {
        Host.idle();
        click((ListView) Host.dialog().findViewById(R.id.custom_dialog_list), entry);
    }

    /** The gallery picker (another app) returns to the Chat tab's pack, which started it. */
    void pickerReturns(Intent data) {
        Activity pack = ((ActivityGroup) frame).getLocalActivityManager().getActivity("Chat");
        ShadowActivity shadow = Shadow.extract(pack);
        shadow.receiveResult(shadowOf(Host.app()).getNextStartedActivity(), Activity.RESULT_OK, data);
        Host.idle();
    }

    // ---- what the user sees ----

    String badge() {
        TextView number = ((TabActivity) frame).getTabWidget().getChildAt(1).findViewById(R.id.number);
        return number.getVisibility() == View.VISIBLE ? number.getText().toString() : null;
    }

    static String lastSeen(Activity chat) {
        TextView status = chat.findViewById(R.id.last_seen);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
    }

    /** The shown row of a list whose texts contain the text (a message's own text), or null. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            for (String shown : Host.texts(list.getChildAt(i))) {
                if (shown.contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** The delivery mark of a sent message's row (the drawable's resource), or 0. */
    static int mark(ChattingActivity chat, String text) {
        View row = row(chat.getListView(), text);
        if (row == null) {
            return 0;
        }
        ImageView mark = row.findViewById(R.id.img_checkmark_outgoing);
        return mark.getDrawable() == null ? 0 : shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    /** The first shown file button (download, open) of the chat, or null. */
    static View button(ChattingActivity chat, int id) {
        List<View> buttons = buttons(chat, id);
        return buttons.isEmpty() ? null : buttons.get(0);
    }

    static List<View> buttons(ChattingActivity chat, int id) {
        List<View> buttons = new ArrayList<>();
        ListView list = chat.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(id);
            if (button != null && button.isShown()) {
                buttons.add(button);
            }
        }
        return buttons;
    }

    /** Lets the stand-in's callbacks and the screens' reloads run. */
    void settle() {
        for (int i = 0; i < 3; i++) {
            server.drain();
            Host.idle();
        }
    }

    static File picture(File file) throws IOException {
        return picture(file, 0);
    }

    static File picture(File file, int colour) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
