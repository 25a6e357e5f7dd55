/*
 * Builds three-way video calls from a two-way one in two ways: the user adds a friend through the
 * video screen's contact picker, or StackServer has the far side bring in a third user. Either way
 * the app must move to VideoConferenceActivity, show both remote names and draw each remote's
 * colour in its own view, video_contact1 and video_contact2, after one camera frame.
 */
package com.altetia.ui.call;

import static com.altetia.ui.call.CallSteps.ANNA;
import static com.altetia.ui.call.CallSteps.BEN;
import static com.altetia.ui.call.CallSteps.CARLA;
import static com.altetia.ui.call.CallSteps.cameraFrame;
import static com.altetia.ui.call.CallSteps.colour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.view.MotionEvent;
import android.widget.ListView;

import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.standin.StackCalls;
import com.altetia.standin.StackServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoConferenceTest {
    private final Host host = new Host();

    @Test
    public void addsAParticipantToAVideoCallAndShowsBothFarSides() {
        // ANNA and BEN must be mutual friends and online to be offered in the add-contact list;
        // loggedOnWithFriends sets that up on both sides.
        Activity frame = CallSteps.loggedOnWithFriends(host, ANNA, BEN);
        StackServer server = StackServer.get();
        server.incomingCall(ANNA, 1);
        host.followTo(IncomingCallActivity.class).findViewById(R.id.btnincommingUpcall).performClick();
        VideoCallActivity video = host.followTo(VideoCallActivity.class);
        // A touch on the contact's video opens the popup whose add-contact button leads to the
        // picker.
        video.findViewById(R.id.video_contact).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.btnAddContact).performClick();
        ListActivity pick = host.followTo(VideoCallAddContactActivity.class);
        ListView contacts = pick.getListView();
        assertTrue(Host.await(() -> Host.texts(contacts).contains("Ben Keller"), 5000));
        // Clicks position 1, the second row; the conference that follows must show BEN, so that
        // row is expected to be his.
        contacts.performItemClick(contacts.getChildAt(1), 1, 1);
        pick.findViewById(R.id.btnAdd).performClick();

        VideoConferenceActivity conference = host.followTo(VideoConferenceActivity.class);
        assertTrue(Host.texts(conference).containsAll(Arrays.asList("Anna Schmidt", "Ben Keller")));
        cameraFrame(conference, R.id.video_own);
        assertEquals(StackCalls.videoColour(ANNA), colour(conference, R.id.video_contact1));
        assertEquals(StackCalls.videoColour(BEN), colour(conference, R.id.video_contact2));
        // Both calls must be joined into the server's conference, not merely active.
        assertTrue(server.inConference(server.activeCall(ANNA).id) && server.inConference(server.activeCall(BEN).id));

        // Pause and stop, then restart, start and resume through Host.current(); the same screen
        // must keep running, with its timer still reaching 00:01 afterwards.
        host.current().pause().stop(); // the user leaves the screen and comes back to it
        host.current().restart().start().resume();
        assertTrue(Host.await(() -> Host.texts(conference).contains("00:01"), 5000));
        conference.findViewById(R.id.btnEndcall).performClick();
        // Ending the conference must end both calls on the server and return to the frame.
        assertTrue(Host.await(() -> host.follow() == frame && server.activeCall(ANNA) == null && server.activeCall(BEN) == null, 5000));
    }

    @Test
    public void theFarSideBringsAThirdUserIntoTheVideoCall() {
        host.loggedOn();
        StackServer server = StackServer.get();
        server.incomingCall(ANNA, 1);
        host.followTo(IncomingCallActivity.class).findViewById(R.id.btnincommingUpcall).performClick();
        host.followTo(VideoCallActivity.class);
        // The server side adds CARLA to ANNA's call; the app must move from the two-way screen to
        // the conference screen on its own.
        server.conference(ANNA, CARLA);

        VideoConferenceActivity conference = host.followTo(VideoConferenceActivity.class);
        assertTrue(Host.texts(conference).containsAll(Arrays.asList("Anna Schmidt", "Carla Rossi")));
        cameraFrame(conference, R.id.video_own);
        assertEquals(StackCalls.videoColour(ANNA), colour(conference, R.id.video_contact1));
        assertEquals(StackCalls.videoColour(CARLA), colour(conference, R.id.video_contact2));
    }
}
