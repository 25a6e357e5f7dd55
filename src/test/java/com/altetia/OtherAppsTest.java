/*
 * Tests of intents from other apps, and of an incoming call while no main frame is up. A JPEG
 * shared from the media store goes to the contact chosen in the share list and is sent as a
 * message carrying the file name. A tel: link starts a voice call to the matching VName, and an
 * smsto: link opens that contact's chat. An incoming call after going home passes through Boot and
 * ActiveFrame to the ringing screen.
 */
package com.altetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.host.MediaStoreProvider;
import com.altetia.standin.StackServer;
import com.altetia.ui.call.IncomingCallActivity;
import com.altetia.ui.call.VoiceCallActivity;
import com.altetia.ui.chat.ChattingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Boot started from outside the launcher: what other apps hand the app, and a call while no main frame is up. */
@RunWith(HostRunner.class)
public class OtherAppsTest {
    private final Host host = new Host();

    @Test
    public void aPictureSharedFromTheGalleryGoesToTheContactChosen() throws Exception {
        host.loggedOn();
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 64 by 48 JPEG is written, so the shared file has content a decoder can read.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers the file with MediaStoreProvider and shares the content URI it returns, as a
        // gallery would.
        Uri uri = MediaStoreProvider.install().add(picture);

        Activity share = host.openFromOtherApp(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));
        ListView contacts = ((ListActivity) share).getListView();
        assertTrue(Host.texts(contacts.getChildAt(0)).contains("Anna Schmidt"));
        // Clicking the first row selects that contact; btnAdd then sends the picture to it.
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        share.findViewById(R.id.btnAdd).performClick();

        assertTrue(Host.texts(Host.tabScreen(host.follow(), "Chat")).contains("Anna Schmidt"));
        assertTrue(Host.await(() -> StackServer.get().messagesTo("VN4915112345001").stream()
                .anyMatch(message -> message.type == 6 && message.text.equals("beach.jpg")), 5000));
    }

    @Test
    public void aTelLinkCallsTheNumberAndAnSmstoLinkOpensItsChat() {
        host.loggedOn();
        Activity frame = host.openFromOtherApp(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+4915112345001")));
        assertTrue(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity);
        assertNotNull(StackServer.get().activeCall("VN4915112345001"));

        frame = host.openFromOtherApp(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+4915112345002")));
        Activity chat = Host.tabScreen(frame, "Chat");
        assertTrue(chat instanceof ChattingActivity);
        assertTrue(Host.texts(chat).contains("Ben Keller"));
    }

    @Test
    public void aCallWhileNoMainFrameIsUpOpensBootThenTheRingingScreen() {
        host.loggedOn();
        host.home();
        List<Class<?>> screens = new ArrayList<>();
        // Records each screen class in the order it appears, so the exact path from Boot to the
        // ringing screen can be asserted.
        host.onScreen = activity -> screens.add(activity.getClass());

        StackServer.get().incomingCall("VN4915112345001", 0);
        Activity ringing = host.followTo(IncomingCallActivity.class);
        assertEquals(Arrays.asList(Boot.class, ActiveFrame.class, IncomingCallActivity.class), screens);
        assertTrue(Host.texts(ringing).contains("Anna Schmidt"));
    }
}
