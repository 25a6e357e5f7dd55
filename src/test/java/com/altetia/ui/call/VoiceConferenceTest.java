/*
 * Builds a three-way conference and then takes it apart from the call screens, checking the
 * conference state on StackServer at each step. An incoming call from Anna is answered. Ben and
 * Carla are then added through the in-call popup's Add participant entry, once from the
 * single-call screen and afterwards from the conference list. One picker is dismissed with Back
 * along the way. The conference is then held, one leg is ended by tapping its row, and finally the
 * whole conference is ended. addParticipant opens the popup and its Add button and returns the
 * picker now on the Call tab. pick selects a contact there and confirms it, and names reads each
 * participant row's first text.
 */
package com.altetia.ui.call;

import static com.altetia.ui.call.CallSteps.ANNA;
import static com.altetia.ui.call.CallSteps.BEN;
import static com.altetia.ui.call.CallSteps.CARLA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.standin.StackServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class VoiceConferenceTest {
    private final Host host = new Host();

    @Test
    public void addsTwoParticipantsHoldsEndsOneLegThenAll() {
        // All three friends must exist for the picker to offer them.
        Activity frame = CallSteps.loggedOnWithFriends(host, ANNA, BEN, CARLA);
        StackServer server = StackServer.get();
        server.incomingCall(ANNA, 0);
        // The incoming-call screen is followed to and answered, and then control returns to the
        // main frame.
        host.followTo(IncomingCallActivity.class).findViewById(R.id.btnincommingUpcall).performClick();
        host.followTo(frame.getClass());
        // While there is only one call, the menu is opened from the caller's photo; once there is
        // a conference, it is opened from the list.
        pick(addParticipant(frame, Host.tabScreen(frame, "Call").findViewById(R.id.imgPhoto)), "Ben Keller");
        ListActivity conference = (ListActivity) Host.tabScreen(frame, "Call");
        assertTrue(Host.await(() -> conference.getListView().getChildCount() == 2, 5000));
        // Both legs must be joined in a conference on the server, not just listed on screen.
        assertTrue(server.inConference(server.activeCall(ANNA).id) && server.inConference(server.activeCall(BEN).id));

        Activity pick = addParticipant(frame, conference.findViewById(R.id.listView));
        // Backing out of the picker must leave the conference list with both participants.
        pick.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The Call tab's screen is fetched again after each change rather than reusing an earlier
        // reference.
        ListActivity again = (ListActivity) Host.tabScreen(frame, "Call");
        assertTrue(Host.await(() -> Host.texts(again.getListView()).containsAll(Arrays.asList("Anna Schmidt", "Ben Keller")), 5000));
        pick(addParticipant(frame, again.findViewById(R.id.listView)), "Carla Rossi");
        ListActivity three = (ListActivity) Host.tabScreen(frame, "Call");
        // The third row and Carla's leg reaching status 8 are awaited together.
        assertTrue(Host.await(() -> three.getListView().getChildCount() == 3 && server.activeCall(CARLA).status == 8, 5000));

        // Hold on the conference screen is checked through Anna's leg.
        three.findViewById(R.id.btnPause).performClick();
        assertTrue(server.isHeld(server.activeCall(ANNA).id));
        // Row 1 is Ben, the second participant; tapping it asks to end only his leg.
        three.getListView().performItemClick(three.getListView().getChildAt(1), 1, 1);
        assertTrue(CallSteps.shows("End the call with Ben Keller?"));
        CallSteps.answer(R.id.positive_button);
        assertTrue(Host.await(() -> server.activeCall(BEN) == null && three.getListView().getChildCount() == 2, 5000));
        // Ending Ben's leg keeps the others in their earlier order.
        assertEquals(Arrays.asList("Anna Schmidt", "Carla Rossi"), names(three.getListView()));

        // The end button on the conference screen asks to end every leg, not only one.
        three.findViewById(R.id.btnEndcall).performClick();
        assertTrue(CallSteps.shows("End the conference?"));
        CallSteps.answer(R.id.positive_button);
        assertTrue(Host.await(() -> server.activeCall(ANNA) == null && server.activeCall(CARLA) == null, 5000));
        assertTrue(Host.await(() -> !(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity), 5000));
    }

    /** Opens the in-call menu by a touch on the view and picks Add participant: the contacts to add. */
    private static Activity addParticipant(Activity frame, View touched) {
        // The touch lands at (1, 1); a list is given only this touch, while any other view also
        // gets a click.
        touched.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        if (!(touched instanceof ListView)) {
            touched.performClick();
        }
        // Robolectric keeps the latest popup window shown, and its content holds the Add contact
        // button.
        shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.btnAddContact).performClick();
        Host.idle();
        return Host.tabScreen(frame, "Call");
    }

    /** Picks the contact and adds it. */
    private static void pick(Activity pick, String contact) {
        ListView contacts = ((ListActivity) pick).getListView();
        assertTrue(Host.await(() -> contacts.getChildCount() > 0, 5000));
        // The child index doubles as the position and id, which holds only while the list is
        // scrolled to its top.
        for (int i = 0; i < contacts.getChildCount(); i++) {
            if (Host.texts(contacts.getChildAt(i)).contains(contact)) {
                contacts.performItemClick(contacts.getChildAt(i), i, i);
            }
        }
        // Picking a row only selects it; btnAdd adds the selection to the call.
        pick.findViewById(R.id.btnAdd).performClick();
        Host.idle();
    }

    private static List<String> names(ListView participants) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < participants.getChildCount(); i++) {
            // The first text in a row is the participant's name.
            names.add(Host.texts(participants.getChildAt(i)).get(0));
        }
        return names;
    }
}
