/*
 * Walks the dial pad through typing a number, calling a number that belongs to a contact, refusing
 * a plain phone number while there is no credit, and placing it once credit is set. Keys go
 * through CallSteps.press and dialogs through CallSteps.shows and answer; outcomes are read from
 * the Dial tab's title, the Call tab and StackServer's active calls, and the call history table is
 * checked at the end.
 */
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
import android.view.View;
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
        // Before any key is pressed the title holds only the prefix.
        assertEquals("+49", title(frame));
        // The trailing 9 followed by '<' checks the delete key: it removes the last digit and
        // leaves the full contact number.
        press(Host.tabScreen(frame, "Dial"), "151123450019<");
        assertEquals("+4915112345001", title(frame));

        Host.tabScreen(frame, "Dial").findViewById(R.id.btnKeypad_call).performClick();
        // The number matches a contact, so the app asks first; the positive button goes on with
        // the call.
        assertTrue(shows("Contact exist!"));
        answer(R.id.positive_button);
        Activity call = Host.tabScreen(frame, "Call");
        assertTrue(call instanceof VoiceCallActivity);
        assertTrue(Host.texts(call).contains("Anna Schmidt"));
        assertTrue(Host.await(() -> StackServer.get().activeCall(ANNA) != null, 5000));
        call.findViewById(R.id.btnEndcall).performClick();
        // Ending asks for confirmation as well; the await then waits until the server has dropped
        // the call and the Call tab no longer shows the voice screen.
        answer(R.id.positive_button);
        assertTrue(Host.await(() -> StackServer.get().activeCall(ANNA) == null && host.follow() != null
                && !(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity), 5000));
        // Without settling, the ended call's late callbacks and close timers could still fire
        // during the next call.
        CallSteps.settle();

        tab(frame, 2);
        press(Host.tabScreen(frame, "Dial"), "30123456");
        Host.tabScreen(frame, "Dial").findViewById(R.id.btnKeypad_call).performClick();
        // A number that is no contact, without credit, gets the dial pad alert; answering negative
        // must place no call.
        assertTrue(shows(R.string.dialpad_alert));
        answer(R.id.negative_button);
        assertNull(StackServer.get().activeCall("+4930123456"));

        // The dial pad then shows 50000 as 5.00$, so credit is stored in units of one
        // ten-thousandth.
        StackServer.get().setCredit("VN4915100000001", 50000);
        // Switching to another tab and back makes the Dial tab load the new credit, which arrives
        // asynchronously.
        tab(frame, 0);
        tab(frame, 2);
        assertTrue(Host.await(() -> Host.texts(Host.tabScreen(frame, "Dial")).contains("Credit: 5.00$"), 5000));
        press(Host.tabScreen(frame, "Dial"), "30123456");
        Host.tabScreen(frame, "Dial").findViewById(R.id.btnKeypad_call).performClick();
        Activity callOut = Host.tabScreen(frame, "Call");
        assertTrue(Host.texts(callOut).contains("+4930123456"));
        assertEquals(View.VISIBLE, callOut.findViewById(R.id.imgCallingOut).getVisibility());
        assertTrue(Host.await(() -> StackServer.get().activeCall("+4930123456") != null, 5000));
        // Both calls are in the history in call order with the same type and status; only the last
        // field differs, 33 for the contact call and 34 for the phone number.
        assertEquals(Arrays.asList(ANNA + " 0 3 33", "+4930123456 0 3 34"), CallSteps.history());
    }

    /** The number the dial pad shows. */
    private static String title(Activity frame) {
        return ((TextView) Host.tabScreen(frame, "Dial").findViewById(R.id.titleName)).getText().toString();
    }
}
