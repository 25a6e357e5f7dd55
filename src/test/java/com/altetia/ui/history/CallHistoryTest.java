/*
 * Checks the call history tab against two calls set up before each test: an outgoing call recorded
 * through VPHOCallManager, and an incoming call that the caller hangs up before it is answered.
 * The first test follows the missed-call badge, the list, the details screen and a call back
 * through the popup. The second test deletes entries through the long-press list dialog and
 * compares the rows with what CallSteps.history reports. The private choose helper simulates the
 * long press with raw touch events and a passage of time.
 */
package com.altetia.ui.history;

import static com.altetia.ui.call.CallSteps.ANNA;
import static com.altetia.ui.call.CallSteps.BEN;
import static com.altetia.ui.call.CallSteps.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.manager.VPHOCallManager;
import com.altetia.standin.StackServer;
import com.altetia.ui.call.CallSteps;
import com.altetia.ui.call.IncomingCallActivity;
import com.altetia.ui.call.VoiceCallActivity;
import com.altetia.ui.dialog.VPHOListDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HostRunner.class)
public class CallHistoryTest {
    private final Host host = new Host();

    @Test
    public void listsEachCallCountsTheMissedOnesAndCallsBackFromTheDetails() {
        // The History tab is at index 3 of the tab widget, and its badge counts the one missed
        // call from the second caller.
        Activity frame = callHistory();
        TextView badge = (TextView) ((TabActivity) frame).getTabWidget().getChildAt(3).findViewById(R.id.number);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        tab(frame, 3);
        Activity list = Host.tabScreen(frame, "History");
        assertTrue(Host.await(() -> Host.texts(list).containsAll(Arrays.asList("Ben Keller", "Missed call",
                "Anna Schmidt", "Outgoing call")), 5000));
        // Opening the History tab clears the missed-call count, so the badge is hidden afterwards.
        assertEquals(View.GONE, badge.getVisibility());

        ListView rows = ((ListActivity) list).getListView();
        // The list shows the later missed call first, so row 1 is the outgoing call made earlier.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Activity details = Host.tabScreen(frame, "History");
        assertTrue(details instanceof CallHistoryDetailsActivity);
        // The recorded call starts 60 seconds ago and ends 30 seconds ago, which the details
        // screen shows as 00:30.
        assertTrue(Host.await(() -> Host.texts(details).containsAll(Arrays.asList("Anna Schmidt", "00:30", "Outgoing call")), 5000));

        details.findViewById(R.id.history_desc_btncall).performClick();
        // The call button opens a popup window rather than a dialog, so the test finds it as the
        // application's latest popup.
        PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btnVoiceCall).performClick();
        // follow moves the host onto the screen the call button started, which is needed before
        // the Call tab is checked.
        host.follow();
        assertTrue(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity);
        assertTrue(Host.await(() -> StackServer.get().activeCall(ANNA) != null, 5000));
    }

    @Test
    public void deletesAnEntryAndClearsTheList() {
        Activity frame = callHistory();
        tab(frame, 3);
        ListActivity list = (ListActivity) Host.tabScreen(frame, "History");
        assertTrue(Host.await(() -> Host.texts(list).contains("Ben Keller"), 5000));

        // Row 0 is the missed call. After it is deleted only the outgoing call stays, both on
        // screen and in CallSteps.history.
        choose(frame, list, 0, Host.app().getString(R.string.delete));
        assertTrue(Host.await(() -> !Host.texts(list).contains("Ben Keller") && Host.texts(list).contains("Anna Schmidt"), 5000));
        assertEquals(Arrays.asList(ANNA + " 0 3 33"), CallSteps.history());

        // This second menu item empties the whole history, but only after the confirmation dialog
        // is accepted.
        choose(frame, list, 0, Host.app().getString(R.string.history_deleteentry));
        CallSteps.answer(R.id.positive_button);
        assertTrue(Host.await(() -> !Host.texts(list).contains("Anna Schmidt"), 5000));
        assertEquals(Collections.emptyList(), CallSteps.history());
    }

    /** Logged on, with an outgoing call to Anna half a minute long, then a call from Ben who gave up. */
    private Activity callHistory() {
        Activity frame = host.loggedOn();
        long now = System.currentTimeMillis();
        // The start and end times are 30 seconds apart and both lie in the past, so the entry
        // reads as a finished half-minute call.
        VPHOCallManager.getMe().svpCallHistoryEvent(1, 0, ANNA, 0, 3, now - 60000, now - 30000, 0, 33, 0);
        // The caller hangs up while the ring screen shows, which is what makes the call count as
        // missed.
        StackServer.get().incomingCall(BEN, 0);
        Activity ring = host.followTo(IncomingCallActivity.class);
        StackServer.get().hangUp(BEN);
        // The ring screen closes asynchronously, so the test polls until follow reports a
        // different screen.
        assertTrue(Host.await(() -> host.follow() != ring, 5000));
        return frame;
    }

    /** Holds a finger on the row, which opens one menu, the list dialog, and not the entry, and picks the dialog's item. */
    private static void choose(Activity frame, ListActivity list, int row, String item) {
        // The touch point is the middle of the row, computed from the row's own top and height
        // within the list.
        View child = list.getListView().getChildAt(row);
        float x = child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.getListView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger stays down for a passed second before the up event, which makes the list
        // treat the touch as a long press rather than a tap.
        Host.pass(Duration.ofSeconds(1));
        list.getListView().dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.pass(Duration.ofSeconds(1));
        // The History tab must still show the same list, which proves the touch did not open the
        // entry's details.
        assertSame(list, Host.tabScreen(frame, "History"));
        // Only dialogs that are still showing are kept, and exactly one of them, the list dialog,
        // must be open.
        List<Dialog> shown = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
        assertEquals(1, shown.size());
        ListView items = ((VPHOListDialog) shown.get(0)).findViewById(R.id.custom_dialog_list);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (Host.texts(items.getChildAt(i)).contains(item)) {
                // The position is also passed as the item id. The first row whose texts contain
                // the item is clicked, and the test fails if no row matches.
                items.performItemClick(items.getChildAt(i), i, i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("the list dialog offers no " + item);
    }
}
