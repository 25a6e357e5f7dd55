/*
 * Exercises contact requests made by or answered by other users. StackServer plays the other side
 * with askToAdd, answerRequest and sendMessage, and the app shows a dialog or updates its list.
 * The tests answer the dialogs, then check the friends list rows and the contact maps of both
 * users on the server. The last test checks notifications and the chats table instead. Events from
 * the server reach the screens later, so every check waits with Host.await or Screens.awaitDialog.
 */
package com.altetia.ui.contact;

import static com.altetia.ui.contact.Screens.contacts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;

import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.manager.VPHOContactManager;
import com.altetia.standin.StackContacts;
import com.altetia.standin.StackCore;
import com.altetia.standin.StackServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h760dp") // a phone tall enough to show every row of the lists
public class ContactRequestTest {
    /**
     * VN names of three users who are not in the friends list shown at log-on.
     */
    private static final String DAVID = "VN447700900004", EMMA = "VN15551230005", CLAIRE = "VN33612345006";
    private final Host host = new Host();
    private final StackServer server = StackServer.get();

    /**
     * Reopens the list on each call, so a condition passed to Host.await reads the current screen
     * rather than rows fetched once.
     */
    private List<String> rows(Activity frame) {
        return Host.texts(contacts(frame, ContactListActivity.class).getListView());
    }

    @Test
    public void anAcceptedRequestMakesTheRequesterAFriendAndAcksOnTheServer() {
        Activity frame = host.loggedOn();
        server.askToAdd(DAVID);
        Screens.awaitDialog("David Brown (+447700900004) wants to add you as a contact.", 5000);
        Host.dialog().findViewById(R.id.positive_button).performClick(); // Yes

        assertTrue(Host.await(() -> rows(frame).containsAll(Arrays.asList("David Brown", "+447700900004")), 5000));
        // Accepting sets entry 0 on both sides: the logged-on user's entry for the requester and
        // the requester's entry for the logged-on user.
        assertEquals(Integer.valueOf(0), server.me().contacts.get(DAVID));
        assertEquals(Integer.valueOf(0), server.user(DAVID).contacts.get(server.me().vname()));
    }

    @Test
    public void laterLeavesTheRequestWaitingAndIgnoreMovesTheRequesterToTheBlockList() {
        Activity frame = host.loggedOn();
        server.askToAdd(EMMA);
        Screens.awaitDialog("Emma Wilson (+15551230005) wants to add you as a contact.", 5000);
        Host.dialog().findViewById(R.id.negative_button).performClick(); // Later
        assertTrue(Host.await(() -> rows(frame).containsAll(Arrays.asList("Waiting for their answer", "Emma Wilson")), 5000));
        // Later keeps the requester pending under the waiting separator, with entry 1. Outgoing
        // requests in ContactSearchTest get 2 instead.
        assertEquals(Integer.valueOf(1), server.me().contacts.get(EMMA));

        server.askToAdd(CLAIRE);
        Screens.awaitDialog("Claire Dubois (+33612345006) wants to add you as a contact.", 5000);
        Host.dialog().findViewById(R.id.neutral_button).performClick(); // Ignore
        Screens.awaitDialog("Claire Dubois " + Host.app().getString(R.string.movedtobl), 5000);
        // Ignore sets the entry to 3. The requester's own map gets no entry for this user, the
        // local manager marks the requester blocked, and the list never shows it.
        assertTrue(Host.await(() -> server.me().contacts.get(CLAIRE) == 3, 2000));
        assertNull(server.user(CLAIRE).contacts.get(server.me().vname()));
        assertTrue(Host.await(() -> VPHOContactManager.getInstance().isBlockedContact(CLAIRE), 2000));
        assertFalse(rows(frame).contains("Claire Dubois"));
    }

    @Test
    public void aNackRemovesTheWaitingContactWithANoticeAndAnAckMakesItAFriend() {
        // A fresh account is made before log-on, so this user starts with no friends and two
        // outgoing requests with entry 2. Its name is set to Test User, the name the invitation
        // texts in ContactProfileTest begin with.
        StackCore.User me = server.account("+4915100000001", "de");
        me.columns[2] = "Test";
        me.columns[3] = "User";
        me.contacts.put("VN393331234003", 2); // Carla and David were asked, neither has answered
        me.contacts.put(DAVID, 2);
        Activity frame = host.loggedOn();

        server.answerRequest(DAVID, false);
        Screens.awaitDialog("David Brown " + Host.app().getString(R.string.hasdeclined), 5000);
        // A refusal takes the requester out of the server map and the list, leaving only the other
        // pending row under the separator.
        assertTrue(Host.await(() -> rows(frame).equals(Arrays.asList("Waiting for their answer", "Carla Rossi",
                "Waiting for their answer")), 5000));
        assertNull(server.me().contacts.get(DAVID));

        server.answerRequest("VN393331234003", true);
        // An acceptance turns the last pending row into a friend row with its number, and the
        // server entry becomes 0.
        assertTrue(Host.await(() -> rows(frame).equals(Arrays.asList("Carla Rossi", "+393331234003")), 5000));
        assertEquals(Integer.valueOf(0), server.me().contacts.get("VN393331234003"));
    }

    @Test
    public void theAcceptedInvitationTextFromAFriendPostsNoNotificationWhereAnyOtherTextDoes() {
        host.loggedOn();
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        server.sendMessage("VN4915112345001", StackContacts.ACCEPTED); // Anna is a friend already
        // The ACCEPTED text is still stored as one row in the chats table, yet it must post no
        // notification. A plain text sent afterwards posts one whose ticker is the name, a colon
        // and the text.
        assertTrue(Host.await(() -> DatabaseUtils.queryNumEntries(NativeLib.svpGetDB(), "chats") == 1, 5000));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        server.sendMessage("VN4915112345001", "See you at eight");
        assertTrue(Host.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 5000));
        assertEquals("Anna Schmidt: See you at eight", shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());
    }
}
