package com.altetia;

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

import java.io.File;
import java.io.FileOutputStream;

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
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = MediaStoreProvider.install().add(picture);

        Activity share = host.openFromOtherApp(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));
        ListView contacts = ((ListActivity) share).getListView();
        assertTrue(Host.texts(contacts.getChildAt(0)).contains("Anna Schmidt"));
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        share.findViewById(R.id.btnAdd).performClick();

        assertTrue(Host.texts(Host.tabScreen(host.follow(), "Chat")).contains("Anna Schmidt"));
        assertTrue(Host.await(() -> StackServer.get().messagesTo("VN4915112345001").stream()
                .anyMatch(message -> message.type == 6 && message.text.equals("beach.jpg")), 5000));
    }

}
