package com.altetia.ui.call;

import static com.altetia.ui.call.CallSteps.ANNA;
import static com.altetia.ui.call.CallSteps.answer;
import static com.altetia.ui.call.CallSteps.press;
import static com.altetia.ui.call.CallSteps.shows;
import static com.altetia.ui.call.CallSteps.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.standin.StackServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class DialpadTest {
    private final Host host = new Host();

    @Test
    public void typesANumberCallsAContactFreeAndAPhoneNumberOnlyWithCredit() {
        Activity frame = host.loggedOn();
        tab(frame, 2);
        Activity dial = Host.tabScreen(frame, "Dial");
        assertEquals("+49", title(dial));
        press(dial, "151123450019<");
        assertEquals("+4915112345001", title(dial));

        dial.findViewById(R.id.btnKeypad_call).performClick();
        assertTrue(shows("Contact exist!"));
        answer(R.id.positive_button);
        Activity call = Host.tabScreen(frame, "Call");
        assertTrue(call instanceof VoiceCallActivity);
        assertTrue(Host.texts(call).contains("Anna Schmidt"));
        assertTrue(Host.await(() -> StackServer.get().activeCall(ANNA) != null, 5000));
        assertEquals(Arrays.asList(ANNA + " 0 3 33"), CallSteps.history());
        call.findViewById(R.id.btnEndcall).performClick();
        answer(R.id.positive_button);
        assertTrue(Host.await(() -> StackServer.get().activeCall(ANNA) == null && host.follow() != null
                && !(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity), 5000));

        tab(frame, 2);
        dial = Host.tabScreen(frame, "Dial");
        press(dial, "30123456");
        dial.findViewById(R.id.btnKeypad_call).performClick();
        assertTrue(shows(R.string.dialpad_alert));
        answer(R.id.negative_button);
        assertNull(StackServer.get().activeCall("+4930123456"));
    }

    private static String title(Activity dial) {
        return ((TextView) dial.findViewById(R.id.titleName)).getText().toString();
    }
}
