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
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.altetia.Boot;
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
    public void aCallRingsIsAnsweredAndControlledAndEndsOnEitherSide() {
        Activity frame = host.loggedOn();
        StackServer server = StackServer.get();
        server.ringMillis = 1500;
        callFromTheDialPad(frame, "15112345001");
        Activity voice = Host.tabScreen(frame, "Call");
        assertTrue(Host.texts(voice).containsAll(Arrays.asList("Anna Schmidt", Host.app().getString(R.string.connecting))));
        assertTrue(Host.await(() -> Host.texts(voice).contains("00:01"), 5000));
        int call = server.activeCall(ANNA).id;

        voice.findViewById(R.id.btnMute).performClick();
        voice.findViewById(R.id.btnVolume).performClick();
        voice.findViewById(R.id.btnPause).performClick();
        assertTrue(server.isMuted() && server.isSpeaker() && server.isHeld(call));
        voice.findViewById(R.id.btnPause).performClick();
        voice.findViewById(R.id.btnMute).performClick();
        assertTrue(!server.isMuted() && !server.isHeld(call));

        server.hold(ANNA, true);
        assertTrue(Host.await(() -> voice.findViewById(R.id.voice_on_hold_lay).getVisibility() == View.VISIBLE, 5000));
        server.hold(ANNA, false);
        assertTrue(Host.await(() -> voice.findViewById(R.id.voice_on_hold_lay).getVisibility() == View.GONE, 5000));

        voice.findViewById(R.id.btnEndcall).performClick();
        assertTrue(shows("End the call with Anna Schmidt?"));
        answer(R.id.positive_button);
        assertTrue(Host.await(() -> server.activeCall(ANNA) == null && host.follow() != null
                && !(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity), 5000));
        CallSteps.settle();

        callFromTheDialPad(frame, "15112345001");
        assertTrue(Host.await(() -> Host.texts(Host.tabScreen(frame, "Call")).contains("00:01"), 5000));
        server.hangUp(ANNA);
        assertTrue(Host.await(() -> host.follow() != null && !(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity), 8000));
        assertEquals(Arrays.asList(ANNA + " 0 3 33", ANNA + " 0 3 33"), CallSteps.history());
    }

    @Test
    public void anOfflineOrBusyUserGetsItsDialogAndTheCallIsLoggedAsFailed() {
        Activity frame = host.loggedOn();
        StackServer.get().busy.add(ANNA);
        callFromTheDialPad(frame, "15112345002");
        assertTrue(Host.await(() -> shows(R.string.cantbereach), 5000));
        answer(R.id.positive_button);
        assertTrue(Host.await(() -> host.follow() != null && !(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity), 8000));
        CallSteps.settle();

        callFromTheDialPad(frame, "15112345001");
        assertTrue(Host.await(() -> shows(R.string.busy_desc), 5000));
        answer(R.id.positive_button);
        assertTrue(Host.await(() -> host.follow() != null && !(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity), 8000));
        assertEquals(Arrays.asList(BEN + " 0 7 33", ANNA + " 0 7 33"), CallSteps.history());
    }

    @Test
    public void aTelLinkToAContactCallsItsNumber() {
        Activity frame = host.loggedOn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+4915112345001")).setClass(Host.app(), Boot.class);
        host.launch(link.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(Host.await(() -> StackServer.get().activeCall(ANNA) != null, 5000));
        assertTrue(Host.texts(Host.tabScreen(frame, "Call")).contains("Anna Schmidt")); // the call tab of the app's one call pack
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
