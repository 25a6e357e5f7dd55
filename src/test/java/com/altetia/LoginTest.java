package com.altetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altetia.constant.VPHOConstant;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.manager.VPHOContactManager;
import com.altetia.standin.StackServer;
import com.altetia.ui.call.CallActivity;
import com.altetia.ui.call.DialpadActivity;
import com.altetia.ui.chat.ChatListActivity;
import com.altetia.ui.contact.ContactListActivity;
import com.altetia.ui.history.CallHistoryListActivity;
import com.altetia.ui.profile.ProfileActivity;
import com.altetia.ui.registration.RegistrationStepOneActivity;
import com.altetia.ui.registration.WelcomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class LoginTest {
    private final Host host = new Host();

    @Test
    public void theNextStartLogsOnWithTheStoredAccountAndOpensTheMainFrame() {
        Activity frame = host.loggedOn();

        assertTrue(frame instanceof ActiveFrame);
        assertEquals(1, NativeLib.svpIsLoggedOn() ? 1 : 0);
        assertEquals("VN4915100000001", StackServer.get().me().vname());
        assertTrue(Host.tabScreen(frame, "Contacts") instanceof ContactListActivity);
        assertTrue(Host.tabScreen(frame, "Chat") instanceof ChatListActivity);
        assertTrue(Host.tabScreen(frame, "Dial") instanceof DialpadActivity);
        assertTrue(Host.tabScreen(frame, "History") instanceof CallHistoryListActivity);
        assertTrue(Host.tabScreen(frame, "Profile") instanceof ProfileActivity);
        assertTrue(Host.tabScreen(frame, "Call") instanceof CallActivity);
        assertEquals("Test User", VPHOContactManager.getInstance().getOwnerFullName());
        assertEquals(3, VPHOContactManager.getInstance().getContactListSize("owner='0'"));
    }

    @Test
    public void wrongStoredCredentialsShowTheLoginErrorWhoseOkLeadsToRegistration() {
        StackServer.get().account("+4915100000001", "de");
        Host.app().getSharedPreferences(VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES, 0).edit()
                .putString(VPHOConstant.VPHO_REGISTRATION_USERNAME, "VN4915100000001")
                .putString(VPHOConstant.VPHO_REGISTRATION_PASSWORD, "not-the-password")
                .putString(VPHOConstant.VPHO_REGISTRATION_LOCATION, "WELCOMESCREEN").commit();

        assertTrue(host.launch(Host.launcherIntent()) instanceof WelcomeScreenActivity);
        // The login result arrives asynchronously, so Host.await polls for up to 5000 ms until a
        // dialog shows the problemhappenlogin text.
        assertTrue(Host.await(() -> Host.dialog() != null && Host.texts(Host.dialog().getWindow().getDecorView())
                .contains(Host.app().getString(R.string.problemhappenlogin)), 5000));
        assertNull(StackServer.get().me());

        Host.dialog().findViewById(R.id.negative_button).performClick();
        host.followTo(RegistrationStepOneActivity.class);
    }

    @Test
    public void aDoubleLoginShowsTheDialogAndReloginLogsOnAgain() {
        Activity frame = host.loggedOn();
        StackServer.get().loginElsewhere();
        assertTrue(Host.await(() -> Host.dialog() != null && Host.texts(Host.dialog().getWindow().getDecorView())
                .contains(Host.app().getString(R.string.doublelogin)), 5000));
        assertNull(StackServer.get().me());

        Host.dialog().findViewById(R.id.positive_button).performClick();
        // assertSame shows that the relogin keeps the running frame instead of starting a new one.
        assertSame(frame, host.followTo(ActiveFrame.class));
        assertTrue(Host.await(() -> StackServer.get().me() != null, 5000));
    }
}
