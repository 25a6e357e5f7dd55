package com.altetia.ui.call;

import static com.altetia.ui.call.CallSteps.ANNA;
import static com.altetia.ui.call.CallSteps.BEN;
import static com.altetia.ui.call.CallSteps.answer;
import static com.altetia.ui.call.CallSteps.press;
import static com.altetia.ui.call.CallSteps.shows;
import static com.altetia.ui.call.CallSteps.tab;
import static org.junit.Assert.assertEquals;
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
public class VoiceCallTest {
    private final Host host = new Host();

    @Test
    public void anOfflineOrBusyUserGetsItsDialogAndTheCallIsLoggedAsFailed() {
        Activity frame = host.loggedOn();
        StackServer.get().busy.add(ANNA);
        callFromTheDialPad(frame, "15112345002");
        assertTrue(Host.await(() -> shows(R.string.cantbereach), 5000));
        answer(R.id.positive_button);
        assertTrue(Host.await(() -> host.follow() != null && !(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity), 8000));

        callFromTheDialPad(frame, "15112345001");
        assertTrue(Host.await(() -> shows(R.string.busy_desc), 5000));
        answer(R.id.positive_button);
        assertTrue(Host.await(() -> host.follow() != null && !(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity), 8000));
        assertEquals(Arrays.asList(BEN + " 0 7 33", ANNA + " 0 7 33"), CallSteps.history());
    }

    /** Dials the number after the owner's country code and takes the free call the dial pad offers to a contact. */
    private static void callFromTheDialPad(Activity frame, String number) {
        tab(frame, 2);
        Activity dial = Host.tabScreen(frame, "Dial");
        press(dial, number);
        dial.findViewById(R.id.btnKeypad_call).performClick();
        answer(R.id.positive_button);
    }
}
