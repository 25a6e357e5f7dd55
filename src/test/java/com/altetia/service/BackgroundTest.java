/*
 * Drives the app's background work through Host: network changes, a device boot, phone-state
 * changes from telephony, and the contacts sync into the phone's contacts provider. Each test sets
 * up accounts and calls on StackServer, triggers the event, then checks what the server sees (who
 * is logged on, which call is held) or what the UI shows (toasts, tabs, texts). Logon and call
 * handling finish asynchronously, so results are waited for with Host.await bounded at 5000 ms.
 */
package com.altetia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;

import com.altetia.R;
import com.altetia.constant.VPHOConstant;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.standin.StackCore;
import com.altetia.standin.StackServer;
import com.altetia.ui.call.IncomingCallActivity;
import com.altetia.ui.call.VoiceCallActivity;
import com.altetia.ui.chat.ChattingActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The jobs the app does in the background: VPHOService, the receivers, the contacts sync. */
@RunWith(HostRunner.class)
public class BackgroundTest {
    /**
     * JUnit builds a new test instance per test method, so each test starts with its own Host.
     */
    private final Host host = new Host();

    @Test
    public void theNetworkDropsAndComesBackAndTheServiceLogsOnAgain() {
        // Keeps the logged-on user object so the later await can check that the very same user is
        // back on the server after the reconnect, not just any user.
        host.loggedOn();
        StackCore.User me = StackServer.get().me();

        // A type of -1 takes the network away; the service then shows a toast and the server has
        // no logged-on user until a network returns.
        host.network(-1);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertNull(StackServer.get().me());

        host.network(ConnectivityManager.TYPE_WIFI);
        assertEquals("Connected over WIFI", ShadowToast.getTextOfLatestToast());
        // Logon after the reconnect happens asynchronously, hence the await instead of a direct
        // assertion.
        assertTrue(Host.await(() -> StackServer.get().me() == me, 5000));

        // Going through a drop before mobile data makes the mobile link arrive as its own change,
        // so the latest toast must name it.
        host.network(-1);
        host.network(ConnectivityManager.TYPE_MOBILE);
        assertEquals("Connected over mobile data", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atDeviceBootTheServiceStartsAndLogsOnWithTheStoredAccount() {
        // Creates the account on the server; its name and password in the login preferences are
        // what the boot path has to log on with.
        StackCore.User user = StackServer.get().account("+4915100000001", "de");
        SharedPreferences login = Host.app().getSharedPreferences(VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES, 0);
        // commit() writes synchronously, so the stored login is in place before the boot broadcast
        // reads it.
        login.edit().putString(VPHOConstant.VPHO_LOGIN_USER_NAME, user.vname())
                .putString(VPHOConstant.VPHO_LOGIN_PASSWORD, user.password).commit();
        // The phone's network is not up yet at boot, so the network's broadcast logs nobody on
        shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        host.boot();
        // Only the boot path can log on now; the server must end up with the stored user, and
        // host.top() being null checks that booting opened no screen.
        assertTrue(Host.await(() -> StackServer.get().me() == user, 5000));
        assertNull(host.top());
    }

    @Test
    public void aGsmCallRingingDuringAnAppCallHoldsItUntilTheGsmCallEnds() {
        Activity frame = host.loggedOn();
        // Keeps the call id that incomingCall returns so its held state can be queried on the
        // server.
        int call = StackServer.get().incomingCall("VN4915112345001", 0);
        host.followTo(IncomingCallActivity.class).findViewById(R.id.btnincommingUpcall).performClick();
        host.follow();
        assertTrue(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity);

        // Ringing and then off-hook both keep the app call held; only idle releases it, so the
        // hold lasts for the whole GSM call.
        host.phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(StackServer.get().isHeld(call));
        host.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(StackServer.get().isHeld(call));
        host.phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(StackServer.get().isHeld(call));
    }

    @Test
    public void afterLoginTheSyncPutsTheAppContactsIntoThePhonesContactsAndTheirRowOpensTheChat() throws Exception {
        host.loggedOn();
        // Login must create exactly one account of the app's type, named by the logged-on number.
        Account[] accounts = AccountManager.get(Host.app()).getAccountsByType("com.altetia.account");
        assertEquals(1, accounts.length);
        assertEquals("+4915100000001", accounts[0].name);

        host.syncContacts();
        // Reads back only rows with the app's profile MIME type, sorted by display name so the
        // expected order is fixed; each entry joins the display name with DATA3.
        Cursor rows = Host.app().getContentResolver().query(Data.CONTENT_URI, new String[] { Data._ID, Data.DISPLAY_NAME, Data.DATA3 },
                Data.MIMETYPE + " = ?", new String[] { ContactsSyncAdapterService.MIMETYPE_PROFILE }, Data.DISPLAY_NAME);
        List<String> contacts = new ArrayList<>();
        while (rows.moveToNext()) {
            contacts.add(rows.getString(1) + " " + rows.getString(2));
        }
        assertEquals(Arrays.asList("Anna Schmidt +4915112345001", "Ben Keller +4915112345002"), contacts);

        // The user opens Anna's row in the phone's contacts
        rows.moveToFirst();
        // Opens the first sorted row by its _ID with the profile MIME type, as the phone's
        // contacts app would; the app must land on its Chat tab with that contact's chat.
        Activity frame = host.openFromOtherApp(new Intent(Intent.ACTION_VIEW).setDataAndType(
                ContentUris.withAppendedId(Data.CONTENT_URI, rows.getLong(0)), ContactsSyncAdapterService.MIMETYPE_PROFILE));
        Activity chat = Host.tabScreen(frame, "Chat");
        assertTrue(chat instanceof ChattingActivity);
        assertTrue(Host.texts(chat).contains("Anna Schmidt"));
    }
}
