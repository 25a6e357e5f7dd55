/*
 * Exercises video calls end to end with native graphics, so the bitmaps the screens draw hold real
 * pixels that colour() can read. An incoming video call, a video call placed from the history and
 * a voice call switched to video all reach VideoCallActivity; in each, CallSteps.cameraFrame feeds
 * one camera frame and the contact view must show StackCalls.videoColour for the caller.
 * StackServer's active call and the history table confirm what the app did on the server.
 */
package com.altetia.ui.call;

import static com.altetia.ui.call.CallSteps.ANNA;
import static com.altetia.ui.call.CallSteps.cameraFrame;
import static com.altetia.ui.call.CallSteps.colour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;

import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.manager.VPHOCallManager;
import com.altetia.standin.StackCalls;
import com.altetia.standin.StackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoCallTest {
    private final Host host = new Host();

    @Test
    public void anIncomingVideoCallShowsTheFarSideAcrossACameraSwitchUntilHangUp() {
        Activity frame = host.loggedOn();
        // With 1 as the second argument the call rings as a video call, as the ring screen's text
        // confirms.
        StackServer.get().incomingCall(ANNA, 1);
        Activity ring = host.followTo(IncomingCallActivity.class);
        assertTrue(Host.texts(ring).contains("Incoming video call"));
        ring.findViewById(R.id.btnincommingUpcall).performClick();

        VideoCallActivity video = host.followTo(VideoCallActivity.class);
        // Feeds one camera frame; after it the contact view must show the colour StackCalls gives
        // for this caller.
        cameraFrame(video, R.id.video_own_preview);
        assertEquals(StackCalls.videoColour(ANNA), colour(video, R.id.video_contact));
        assertTrue(Host.await(() -> Host.texts(video).contains("00:01"), 5000));

        // The switch button becomes enabled only after a while, so the test waits before tapping
        // it.
        assertTrue(Host.await(() -> video.findViewById(R.id.btnSwith).isEnabled(), 5000));
        video.findViewById(R.id.btnSwith).performClick();
        VideoCallActivity switched = host.followTo(VideoCallActivity.class);
        // The camera switch recreates the screen as a new activity, which must again show the far
        // side after a frame.
        assertNotSame(video, switched);
        cameraFrame(switched, R.id.video_own_preview);
        assertEquals(StackCalls.videoColour(ANNA), colour(switched, R.id.video_contact));

        switched.findViewById(R.id.btnEndcall).performClick();
        assertTrue(Host.await(() -> host.follow() == frame, 5000));
        assertNull(StackServer.get().activeCall(ANNA));
        // The single history row has type 1 for this video call.
        assertEquals(java.util.Arrays.asList(ANNA + " 1 0 33"), CallSteps.history());
    }

    @Test
    public void aVideoCallOutFromTheHistoryIsAnsweredAndAVoiceCallSwitchesToVideo() {
        Activity frame = host.loggedOn();
        long now = System.currentTimeMillis();
        // Writes one history entry directly through the call manager, starting a minute ago and
        // ending half a minute ago, so the History tab has exactly one row to open.
        VPHOCallManager.getMe().svpCallHistoryEvent(1, 0, ANNA, 0, 3, now - 60000, now - 30000, 0, 33, 0);
        CallSteps.tab(frame, 3);
        android.app.ListActivity list = (android.app.ListActivity) Host.tabScreen(frame, "History");
        // The list fills asynchronously, so the test waits for its one row before clicking it.
        assertTrue(Host.await(() -> list.getListView().getChildCount() == 1, 5000));
        list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
        Host.tabScreen(frame, "History").findViewById(R.id.history_desc_btncall).performClick();
        // The call button opens a popup; the latest popup window Robolectric recorded is that one,
        // and its video button starts the video call.
        PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btnVideoCall).performClick();

        VideoCallActivity video = host.followTo(VideoCallActivity.class);
        // Until the far side answers the screen shows the connecting text; 00:01 later shows the
        // call is up.
        assertTrue(Host.texts(video).contains(Host.app().getString(R.string.connecting)));
        assertTrue(Host.await(() -> Host.texts(video).contains("00:01"), 5000));
        cameraFrame(video, R.id.video_own_preview);
        assertEquals(StackCalls.videoColour(ANNA), colour(video, R.id.video_contact));
        video.findViewById(R.id.btnEndcall).performClick();
        assertTrue(Host.await(() -> host.follow() == frame && StackServer.get().activeCall(ANNA) == null, 5000));
        // Lets the ended call's callbacks and close timers finish before the next call rings.
        CallSteps.settle();

        StackServer.get().incomingCall(ANNA, 0);
        host.followTo(IncomingCallActivity.class).findViewById(R.id.btnincommingUpcall).performClick();
        host.followTo(frame.getClass());
        Activity voice = Host.tabScreen(frame, "Call");
        // On an answered voice call the video button must be enabled; tapping it moves to
        // VideoCallActivity.
        assertTrue(voice.findViewById(R.id.btnVideocall).isEnabled());
        voice.findViewById(R.id.btnVideocall).performClick();
        VideoCallActivity switched = host.followTo(VideoCallActivity.class);
        // After the switch the server's call must carry bearer 1 and status 8 while
        // VPHOCallManager.isInCall() reads false, and that must still hold after a camera frame.
        assertTrue(Host.await(() -> StackServer.get().activeCall(ANNA).bearer == 1
                && StackServer.get().activeCall(ANNA).status == 8 && !VPHOCallManager.isInCall(), 5000));
        cameraFrame(switched, R.id.video_own_preview);
        assertEquals(StackCalls.videoColour(ANNA), colour(switched, R.id.video_contact));
        assertFalse(VPHOCallManager.isInCall());
    }
}
