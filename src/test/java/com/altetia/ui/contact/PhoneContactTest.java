package com.altetia.ui.contact;

import static com.altetia.ui.contact.Screens.contacts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.standin.StackServer;
import com.altetia.ui.call.VoiceCallActivity;

import java.util.ArrayList;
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
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, "Frank Miller").build());
        for (String[] phone : new String[][] { { "0170 5550006", "" + Phone.TYPE_MOBILE }, { "+49 30 5550007", "" + Phone.TYPE_HOME } }) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone[0])
                    .withValue(Phone.TYPE, Integer.parseInt(phone[1])).build());
        }
        Host.app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        Activity frame = host.loggedOn();
        contacts(frame, ContactListActivity.class).findViewById(R.id.contact_all).performClick();
        PhoneContactActivity all = contacts(frame, PhoneContactActivity.class);
        assertTrue(Host.await(() -> Host.texts(all.getListView()).contains("Frank Miller"), 5000));

        Screens.tap(all.getListView(), "Frank Miller");
        PhoneContactProfileActivity profile = contacts(frame, PhoneContactProfileActivity.class);
        assertTrue(Host.await(() -> Host.texts(profile).containsAll(Arrays.asList("Frank Miller", "+491705550006",
                "0.08$/min", "+49305550007", "0.02$/min")), 5000)); // +4917: 0.079 $, +49: 0.019 $ a minute

        Screens.tap(profile.getListView(), "+491705550006"); // no credit: the offer to buy some
        Screens.awaitDialog(Host.app().getString(R.string.dialpad_alert), 3000);
        Host.dialog().findViewById(R.id.negative_button).performClick();
        StackServer.get().setCredit("VN4915100000001", 50000);
        host.home();
        host.resumeApp();
        Host.idle();
        Screens.tap(profile.getListView(), "+491705550006");
        assertEquals("Call", ((TabActivity) frame).getTabHost().getCurrentTabTag());
        assertTrue(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity);
        assertTrue(Host.await(() -> StackServer.get().activeCall("+491705550006") != null, 5000));

        ((TabActivity) frame).getTabHost().setCurrentTabByTag("Contacts"); // invite by SMS: the number is asked first
        profile.findViewById(R.id.button_invite).performClick();
        Screens.pick("By SMS");
        Screens.pick("+49305550007");
        Intent sms = host.nextOutsideIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("+49305550007", sms.getStringExtra("address"));
        assertEquals("Test User invites you to call and chat for free. Get the app and add me!", sms.getStringExtra("sms_body"));
    }
}
