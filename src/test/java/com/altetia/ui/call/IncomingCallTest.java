/*
 * Checks how an incoming call ends on the ring screen: answering moves to the frame's Call tab
 * with a running voice call, while rejecting it, or the caller hanging up first, closes the ring
 * screen. The call history rows confirm each outcome, and their status field tells a rejected call
 * from one the caller gave up on.
 */
package com.altetia.ui.call;

import static com.altetia.ui.call.CallSteps.ANNA;
import static com.altetia.ui.call.CallSteps.BEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.standin.StackServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class IncomingCallTest {
    private final Host host = new Host();

    @Test
    public void aCallRingsAndIsAnsweredOnTheVoiceScreen() {
        Activity frame = host.loggedOn();
        StackServer.get().incomingCall(ANNA, 0);
        // The ring screen's texts must be exactly the caller's name, the call kind and the two
        // buttons, in that order.
        Activity ring = host.followTo(IncomingCallActivity.class);
        assertEquals(Arrays.asList("Anna Schmidt", "Incoming voice call", "Answer", "Reject"), Host.texts(ring));

        ring.findViewById(R.id.btnincommingUpcall).performClick();
        host.followTo(frame.getClass());
        Activity voice = Host.tabScreen(frame, "Call");
        assertTrue(voice instanceof VoiceCallActivity);
        // The timer shows 00:01 only once the answered call is running.
        assertTrue(Host.await(() -> Host.texts(voice).contains("00:01"), 5000));
        assertEquals(8, StackServer.get().activeCall(ANNA).status);
        assertEquals(Arrays.asList(ANNA + " 0 0 33"), CallSteps.history());
    }

    @Test
    public void aRejectedCallEndsAndOneTheCallerGivesUpIsMissed() {
        host.loggedOn();
        StackServer.get().incomingCall(ANNA, 0);
        host.followTo(IncomingCallActivity.class).findViewById(R.id.btnincommingEndcall).performClick();
        // Any screen but the ring screen passes, since rejecting and the caller giving up both
        // close it.
        assertTrue(Host.await(() -> !(host.follow() instanceof IncomingCallActivity), 5000));
        assertNull(StackServer.get().activeCall(ANNA));

        StackServer.get().incomingCall(BEN, 0);
        host.followTo(IncomingCallActivity.class);
        StackServer.get().hangUp(BEN);
        assertTrue(Host.await(() -> !(host.follow() instanceof IncomingCallActivity), 5000));
        // Both rows share type and call method; the status field, 0 for the rejected call and 9
        // for the one the caller gave up, tells them apart.
        assertEquals(Arrays.asList(ANNA + " 0 0 33", BEN + " 0 9 33"), CallSteps.history());
    }
}
