/*
 * Drives the contacts flow on a logged-on app. A phone-book entry added through HostContacts
 * appears in the all-contacts list. Its profile shows each number in international form with a
 * per-minute price. A call without credit first offers to buy some, and once StackServer holds
 * credit the same tap starts a voice call. The invite button then asks which number to use and
 * passes an SMS intent out of the app. Every step waits through Screens.contacts for the Contacts
 * tab to show the expected screen before acting on it.
 */
package com.altetia.ui.contact;

import static com.altetia.ui.contact.Screens.contacts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;

import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.host.HostContacts;
import com.altetia.host.HostRunner;
import com.altetia.standin.StackServer;
import com.altetia.ui.call.VoiceCallActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class PhoneContactTest {
    private final Host host = new Host();

    @Test
    public void allContactsListsThePhoneBookAndAContactsProfileShowsPricesCallsOutAndInvites() throws Exception {
        // The three numbers are spelled three ways. The profile is expected to show each with its
        // spaces dropped and its leading 0 or 00 replaced by a country prefix, so 0041 44 5550008
        // shows as +41445550008.
        HostContacts.add("Frank Miller", "0170 5550006", "+49 30 5550007", "0041 44 5550008");
        Activity frame = host.loggedOn();
        contacts(frame, ContactListActivity.class).findViewById(R.id.contact_all).performClick();
        PhoneContactActivity all = contacts(frame, PhoneContactActivity.class);
        // The list fills asynchronously, so the test polls its texts for up to 5 seconds instead
        // of checking once.
        assertTrue(Host.await(() -> Host.texts(all.getListView()).contains("Frank Miller"), 5000));

        Screens.tap(all.getListView(), "Frank Miller");
        PhoneContactProfileActivity profile = contacts(frame, PhoneContactProfileActivity.class);
        assertTrue(Host.await(() -> Host.texts(profile).containsAll(Arrays.asList("Frank Miller", "+491705550006",
                "0.08$/min", "+49305550007", "0.02$/min", "+41445550008")), 5000)); // +4917: 0.079 $, +49: 0.019 $ a minute

        // At this point the account has no credit set on the server, so the tap is expected to
        // raise the dialpad alert rather than place a call.
        Screens.tap(profile.getListView(), "+491705550006"); // no credit: the offer to buy some
        Screens.awaitDialog(Host.app().getString(R.string.dialpad_alert), 3000);
        Host.dialog().findViewById(R.id.negative_button).performClick();
        // The second tap comes only after the credit is set on the server and the app has been
        // sent home, resumed and idled.
        StackServer.get().setCredit("VN4915100000001", 50000);
        host.home();
        host.resumeApp();
        Host.idle();
        Screens.tap(profile.getListView(), "+491705550006");
        // The call opens on the frame's Call tab, not as a new screen inside the Contacts tab.
        assertEquals("Call", ((TabActivity) frame).getTabHost().getCurrentTabTag());
        assertTrue(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity);
        assertTrue(Host.await(() -> StackServer.get().activeCall("+491705550006") != null, 5000));

        ((TabActivity) frame).getTabHost().setCurrentTabByTag("Contacts"); // invite by SMS: the number is asked first
        profile.findViewById(R.id.button_invite).performClick();
        Screens.pick("By SMS");
        Screens.pick("+49305550007");
        // The outside intent wraps the SMS intent under EXTRA_INTENT, and the address and sms_body
        // extras carry the chosen number and the invitation text.
        Intent sms = host.nextOutsideIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("+49305550007", sms.getStringExtra("address"));
        assertEquals("Test User invites you to call and chat for free. Get the app and add me!", sms.getStringExtra("sms_body"));
    }
}
