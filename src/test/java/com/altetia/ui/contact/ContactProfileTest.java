package com.altetia.ui.contact;

import static com.altetia.ui.contact.Screens.contacts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;

import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.standin.StackCore;
import com.altetia.standin.StackServer;
import com.altetia.ui.chat.ChattingActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h760dp") // a phone tall enough to show every row of the lists
public class ContactProfileTest {
    private final Host host = new Host();

    @Test
    public void theProfileShowsTheNameNumberAndPricePerMinuteItsChatAndTheFullProfile() {
        Activity frame = host.loggedOn();
        Screens.tap(contacts(frame, ContactListActivity.class).getListView(), "Anna Schmidt");
        ContactProfileActivity profile = contacts(frame, ContactProfileActivity.class);
        assertTrue(Host.await(() -> Host.texts(profile).containsAll(Arrays.asList("Anna Schmidt", "+4915112345001",
                "Mobile", "0.08$/min")), 3000)); // +4915: 0.079 $ a minute

        profile.findViewById(R.id.viefullprofile).performClick();
        ContactFullProfileActivity full = contacts(frame, ContactFullProfileActivity.class);
        assertTrue(Host.texts(full).containsAll(Arrays.asList("Anna Schmidt", "Germany", "Berlin", "Mar 12, 1985", "Female")));
        full.findViewById(R.id.block).performClick();
        assertEquals(Arrays.asList("Block contact", Host.app().getString(R.string.contact_alert)), Screens.dialogTexts().subList(0, 2));
        Host.dialog().findViewById(R.id.negative_button).performClick();

        ContactsPack.startDefaultActivity(); // the profile again, and its chat: the Chat tab opens the chat with Anna
        Screens.tap(contacts(frame, ContactListActivity.class).getListView(), "Anna Schmidt");
        contacts(frame, ContactProfileActivity.class).findViewById(R.id.chat).performClick();
        assertEquals("Chat", ((TabActivity) frame).getTabHost().getCurrentTabTag());
        ChattingActivity chat = (ChattingActivity) Host.tabScreen(frame, "Chat");
        assertEquals("VN4915112345001", chat.getIntent().getStringExtra("EXTRA_VNAME"));
        assertTrue(Host.texts(chat).contains("Anna Schmidt"));
    }

    @Test
    public void aContactsFriendsAndTheErrorWhenTheServerWillNotGiveThem() {
        StackCore.User anna = StackServer.get().user("VN4915112345001");
        anna.contacts.put("VN33612345006", 0); // Claire, and Emma who has not answered Anna yet
        anna.contacts.put("VN15551230005", 2);
        Activity frame = host.loggedOn();
        Screens.tap(contacts(frame, ContactListActivity.class).getListView(), "Anna Schmidt");
        contacts(frame, ContactProfileActivity.class).findViewById(R.id.friend_contact).performClick();
        FriendContactListActivity friends = contacts(frame, FriendContactListActivity.class);
        assertTrue(Host.await(() -> Host.texts(friends.getListView()).equals(Arrays.asList("Claire Dubois", "France")), 5000));

        ContactsPack.startDefaultActivity(); // back to the list: Carla, who has not accepted, keeps her friends to herself
        Screens.tap(contacts(frame, ContactListActivity.class).getListView(), "Carla Rossi");
        contacts(frame, ContactProfileActivity.class).findViewById(R.id.friend_contact).performClick();
        Screens.awaitDialog(Host.app().getString(R.string.friend_cannotretrieve), 5000);
    }

    @Test
    public void tellAFriendBySmsAndByEmailStartsTheMessageWithTheInvitation() {
        Activity frame = host.loggedOn();
        contacts(frame, ContactListActivity.class).findViewById(R.id.btwithcross).performClick();
        AddFriendsActivity add = contacts(frame, AddFriendsActivity.class);
        add.findViewById(R.id.btnInvite).performClick();
        Screens.pick("By SMS");
        Intent sms = host.nextOutsideIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("Test User invites you to call and chat for free. Get the app and add me!", sms.getStringExtra("sms_body"));

        add.findViewById(R.id.btnInvite).performClick();
        Screens.pick("By e-mail");
        Intent mail = host.nextOutsideIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Call me for free", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Test User invites you"));
    }
}
