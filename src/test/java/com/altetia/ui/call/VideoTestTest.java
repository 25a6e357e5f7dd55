/*
 * Starts the video test screen from outside the app, with a CALLTIME extra of 0, and checks that
 * it loops the camera back: the contact view shows the white frame the camera delivered. Its
 * popup's add-contact button turns the camera here; the turn is stored in the CAMERAROTATION
 * preferences and reaches StackServer's video test with the next frame.
 */
package com.altetia.ui.call;

import static com.altetia.ui.call.CallSteps.cameraFrame;
import static com.altetia.ui.call.CallSteps.colour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;

import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.standin.StackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTestTest {
    private final Host host = new Host();

    @Test
    public void theSystemStartsTheVideoTestWhichLoopsTheCameraBackAndTurnsIt() {
        Activity frame = host.loggedOn();
        // am start -n com.altetia/.ui.call.VideoTestActivity --ei CALLTIME 0
        host.launch(new Intent().setClassName("com.altetia", "com.altetia.ui.call.VideoTestActivity")
                .putExtra("CALLTIME", 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        VideoTestActivity test = host.followTo(VideoTestActivity.class);
        // A white frame in must come out white in the contact view, since the screen shows its own
        // camera there.
        cameraFrame(test, R.id.video_own);
        assertEquals(Color.WHITE, colour(test, R.id.video_contact));

        test.findViewById(R.id.video_contact).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.btnAddContact).performClick();
        // One turn stores 1 under "front"; the next frame then reaches the server with rotation 1.
        assertEquals(1, test.getSharedPreferences("CAMERAROTATION", 0).getInt("front", 0));
        cameraFrame(test, R.id.video_own);
        assertEquals(1, StackServer.get().videoTestRotation());

        test.findViewById(R.id.btnEndcall).performClick();
        // Ending the test must return to the frame.
        assertTrue(Host.await(() -> host.follow() == frame, 5000));
    }
}
