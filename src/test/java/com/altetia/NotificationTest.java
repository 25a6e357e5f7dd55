/*
 * Tests the notifications raised while the app is in the background, after logging on and sending
 * it home. A chat message gives a notification with the sender and text, a WAV sound and a 100 ms
 * vibration, and tapping it opens ActiveFrame. The sound, vibration and text preferences switch
 * those parts off. A phone-book contact who is found registered is announced as having joined.
 */
package com.altetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Vibrator;

import com.altetia.constant.VPHOConstant;
import com.altetia.host.Host;
import com.altetia.host.HostContacts;
import com.altetia.host.HostRunner;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.standin.StackServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The notifications VPHOData posts. */
@RunWith(HostRunner.class)
public class NotificationTest {
    private final Host host = new Host();

    @Test
    public void aMessageWhileTheAppIsInTheBackgroundIsNotifiedAndTheNotificationOpensTheApp() throws Exception {
        host.loggedOn();
        // Sending the app home puts it in the background state in which these tests expect
        // messages to be notified.
        host.home();
        StackServer.get().sendMessage("VN4915112345001", "Are you there?");
        assertTrue(Host.await(() -> !Host.notifications().isEmpty(), 5000));
        host.follow();

        Notification notification = Host.notifications().get(0);
        List<String> texts = Host.texts(notification);
        assertTrue(texts.contains("Anna Schmidt"));
        assertTrue(texts.contains("Are you there?"));
        byte[] sound = new byte[4];
        try (InputStream in = Host.app().getContentResolver().openInputStream(notification.sound)) {
            // A WAV file opens with the four bytes "RIFF", so reading them checks that the sound
            // URI resolves to WAV data.
            in.read(sound);
        }
        assertEquals("RIFF", new String(sound, StandardCharsets.US_ASCII));
        assertEquals(100, shadowOf(Host.app().getSystemService(Vibrator.class)).getMilliseconds());

        Activity top = host.tap(notification);
        assertTrue(top instanceof ActiveFrame);
    }

    @Test
    public void theNotificationPreferencesSilenceItOrPostNothing() {
        host.loggedOn();
        host.home();
        VPHOConfigManager.setConfigBoolean(Host.app(), "PREF_NOTIFICATION_SOUND", false);
        VPHOConfigManager.setConfigBoolean(Host.app(), "PREF_NOTIFICATION_VIBRATE", false);
        StackServer.get().sendMessage("VN4915112345001", "Are you there?");
        assertTrue(Host.await(() -> !Host.notifications().isEmpty(), 5000));
        assertNull(Host.notifications().get(0).sound);
        assertEquals(0, shadowOf(Host.app().getSystemService(Vibrator.class)).getMilliseconds());

        // Clearing the earlier notification first lets the later isEmpty check see only what the
        // second message caused.
        Host.app().getSystemService(NotificationManager.class).cancelAll();
        VPHOConfigManager.setConfigBoolean(Host.app(), "PREF_NOTIFICATION_TEXT", false);
        StackServer.get().sendMessage("VN4915112345001", "Hello?");
        StackServer.get().drain();
        Host.idle();
        assertTrue(Host.notifications().isEmpty());
    }

    @Test
    public void aPhoneBookContactWhoJoinsIsNotified() throws Exception {
        host.loggedOn();
        // Sets the sign-up time 86400000 ms (one day) before now and turns phone-book sync on
        // before the contacts are added, so the resume below runs the sync.
        VPHOConfigManager.setConfigLong(Host.app(), VPHOConfigManager.DATE_WHEN_SINGUP, System.currentTimeMillis() - 86400000L);
        VPHOConfigManager.setConfigBoolean(Host.app(), VPHOConfigManager.PHONEBOOK_SYNC, true);
        HostContacts.add("David Brown", "+44 7700 900004");
        HostContacts.add("Emma Green", "(030) 5550010");
        host.home();
        host.resumeApp();

        assertTrue(Host.await(() -> !Host.notifications().isEmpty(), 5000));
        List<String> texts = Host.texts(Host.notifications().get(0));
        assertTrue(texts.toString(), texts.contains("David Brown") && texts.contains("Has joined VPHO!"));
        // The second number is written to contactsToSync.txt without brackets or spaces: "(030)
        // 5550010" becomes "0305550010".
        assertTrue(Files.readAllLines(Paths.get(VPHOConstant.VPHOPrivateDir, "contactsToSync.txt")).contains("0305550010"));
    }
}
