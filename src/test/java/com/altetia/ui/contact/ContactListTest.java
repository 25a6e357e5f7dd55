/*
 * Drives the Contacts tab's friends list after logging on. Each test opens the list with
 * Screens.contacts and acts on it by typing in the filter, pulling to refresh, using the
 * long-press menu or pressing the Facebook sync button. It then checks the row texts and the
 * contact map that StackServer keeps for the logged-on user. The app changes its lists after the
 * action returns, so checks go through Host.await with a timeout rather than asserting at once.
 */
package com.altetia.ui.contact;

import static com.altetia.ui.contact.Screens.contacts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.standin.StackCore;
import com.altetia.standin.StackServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h760dp") // a phone tall enough to show every row of the lists
public class ContactListTest {
    private final Host host = new Host();

    @Test
    public void theFriendsListShowsPendingContactsUnderTheirSeparatorFiltersAsYouTypeAndPullDownloadsANewContact() {
        ContactListActivity list = contacts(host.loggedOn(), ContactListActivity.class);
        List<String> texts = Host.texts(list.getListView());
        // Each of the two accepted friends gives a name then a number. The pending friend comes
        // after the separator text and shows that same text in place of its number, which is why
        // it appears twice.
        assertEquals(Arrays.asList("Anna Schmidt", "+4915112345001", "Ben Keller", "+4915112345002",
                "Waiting for their answer", "Carla Rossi", "Waiting for their answer"), texts);

        ((EditText) list.findViewById(R.id.entertext)).setText("ann");
        // "ann" matches a name that starts with a capital A, so the filter ignores case. Clearing
        // the field afterwards brings back the full list before the pull.
        assertTrue(Host.await(() -> Host.texts(list.getListView()).equals(Arrays.asList("Anna Schmidt", "+4915112345001")), 2000));
        ((EditText) list.findViewById(R.id.entertext)).setText("");

        // The new contact is written only into the server's map, so the list cannot show it until
        // the pull asks the server again.
        StackCore.User me = StackServer.get().me();
        // Holds the user object's lock so the write does not interleave with other code
        // synchronizing on that object.
        synchronized (me) {
            me.contacts.put("VN447700900004", 0); // David, added from another device
        }
        PullToRefreshListView pull = list.findViewById(R.id.pull_refresh_list);
        // Screens.pull starts the refresh. The checks then need the new name within five seconds
        // and the spinner to have stopped.
        Screens.pull(pull);
        assertTrue(Host.await(() -> Host.texts(list.getListView()).contains("David Brown"), 5000));
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void renameShowsTheLocalNameInTheListAndOneEmptyNameIsRefused() {
        Activity frame = host.loggedOn();
        ListView list = contacts(frame, ContactListActivity.class).getListView();
        Screens.longPress(list, "Anna Schmidt");
        // The first three dialog texts are the contact's name as title, then the two actions, in
        // that order.
        assertEquals(Arrays.asList("Anna Schmidt", "Block", "Rename"), Screens.dialogTexts().subList(0, 3));
        Screens.pick("Rename");

        ContactChangeNameActivity rename = contacts(frame, ContactChangeNameActivity.class);
        ((EditText) rename.findViewById(R.id.contact_change_name_first)).setText("Annie");
        rename.findViewById(R.id.contact_change_name_save).performClick();
        // A first name alone is refused with the invalid-name dialog, which must be dismissed
        // before the second try.
        assertTrue(Screens.dialogTexts().contains(Host.app().getString(R.string.invalidnameformat)));
        Host.dialog().dismiss();

        ((EditText) rename.findViewById(R.id.contact_change_name_last)).setText("S.");
        rename.findViewById(R.id.contact_change_name_save).performClick();
        // The toast ends in two dots because the new last name already ends with one.
        assertEquals("Anna Schmidt is now shown as Annie S..", ShadowToast.getTextOfLatestToast());
        ListView renamed = contacts(frame, ContactListActivity.class).getListView();
        assertTrue(Host.await(() -> Host.texts(renamed).contains("Annie S."), 2000));
    }

    @Test
    public void blockFromTheLongPressMenuTakesTheContactOutOfTheListAndTellsTheServer() {
        ContactListActivity screen = contacts(host.loggedOn(), ContactListActivity.class);
        Screens.longPress(screen.getListView(), "Ben Keller");
        Screens.pick("Block");
        assertEquals("Ben Keller is being blocked.", ShadowToast.getTextOfLatestToast());
        // A progress dialog stays up while the block runs; the next wait gives it fifteen seconds
        // to close.
        assertTrue(Screens.dialogTexts().contains("Blocking the contact…"));

        assertTrue(Host.await(() -> Host.dialog() == null, 15000));
        assertTrue(Host.await(() -> !Host.texts(screen.getListView()).contains("Ben Keller"), 5000));
        // The server entry for the blocked contact becomes 3, the same value the Ignore answer
        // reaches in ContactRequestTest.
        assertEquals(Integer.valueOf(3), StackServer.get().me().contacts.get("VN4915112345002"));
    }

    @Test
    public void facebookSyncSignsInAndBringsTheFriendFoundOnTheServerIntoTheList() {
        ContactListActivity screen = contacts(host.loggedOn(), ContactListActivity.class);
        screen.findViewById(R.id.button_fbsync).performClick();

        // Claire Dubois is the stand-in Facebook user's friend who uses the app
        assertTrue(Host.await(() -> Host.texts(screen.getListView()).contains("Claire Dubois"), 5000));
        assertEquals("Connected to Facebook.", ShadowToast.getTextOfLatestToast());
        // The friend found through the sync is stored with entry 0, the value accepted requests
        // also get.
        assertEquals(Integer.valueOf(0), StackServer.get().me().contacts.get("VN33612345006"));
    }
}
