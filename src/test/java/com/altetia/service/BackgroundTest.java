package com.altetia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.altetia.constant.VPHOConstant;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.standin.StackCore;
import com.altetia.standin.StackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The jobs the app does in the background: VPHOService, the receivers, the contacts sync. */
@RunWith(HostRunner.class)
public class BackgroundTest {
    private final Host host = new Host();

    @Test
    public void theNetworkDropsAndComesBackAndTheServiceLogsOnAgain() {
        host.loggedOn();
        StackCore.User me = StackServer.get().me();

        host.network(-1);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertNull(StackServer.get().me());

        host.network(ConnectivityManager.TYPE_WIFI);
        assertEquals("Connected over WIFI", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.await(() -> StackServer.get().me() == me, 5000));
    }

    @Test
    public void atDeviceBootTheServiceStartsAndLogsOnWithTheStoredAccount() {
        StackCore.User user = StackServer.get().account("+4915100000001", "de");
        SharedPreferences login = Host.app().getSharedPreferences(VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES, 0);
        login.edit().putString(VPHOConstant.VPHO_LOGIN_USER_NAME, user.vname())
                .putString(VPHOConstant.VPHO_LOGIN_PASSWORD, user.password).commit();
        // The phone's network is not up yet at boot, so the network's broadcast logs nobody on
        shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        host.boot();
        assertTrue(Host.await(() -> StackServer.get().me() == user, 5000));
        assertNull(host.top());
    }
}
