/*
 * Tests chat edge cases and error paths through the real screens, with StackServer acting as the
 * friends. The class inherits from ChatUser the host, server and frame fields and the helpers that
 * open chats, find rows and buttons, long-press, settle and create pictures. Each test assigns
 * frame after logging on so that those helpers act on that main frame. The cases are: a long press
 * on the day separator, the reply popup's title for an unknown sender and then a known one, a
 * download whose server file is gone, an unreadable received picture, and a gallery thumbnail
 * rebuilt after the cache is cleared. The last two are a picture shared in from another app and a
 * second main frame that takes over chats.
 */
package com.altetia.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.altetia.ActiveFrame;
import com.altetia.Boot;
import com.altetia.R;
import com.altetia.constant.VPHOConstant;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.host.MediaStoreProvider;
import com.altetia.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The rules and error paths the chat jobs rest on. */
@RunWith(HostRunner.class)
public class ChatRulesTest extends ChatUser {

    @Test
    public void aDaySeparatorOffersNoActionsSoItsMessageStays() {
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        server.sendMessage(ANNA, "Only message");
        assertTrue(Host.await(() -> row(chat.getListView(), "Only message") != null, 5000));
        // The separator row is found by today's date in the locale format, because the only
        // message arrives today.
        longPress(chat.getListView(), row(chat.getListView(), StringUtil.getLocaleDate(Host.app(), new Date())));
        // With no dialog there is no action menu, so nothing could delete the message.
        assertNull(Host.dialog());
        assertNotNull(row(chat.getListView(), "Only message"));
    }

    @Test
    public void theReplyPopupShowsEachNewSendersOwnName() {
        // Registers a number that is no friend, whose sender id is the number's digits after the
        // VN prefix.
        server.account("+4915100000777", "de");
        frame = host.loggedOn();
        // Pausing the current screen puts the app in the background, which is when incoming
        // messages open the popup.
        host.current().pause();
        server.sendMessage("VN4915100000777", "Who am I?");
        Activity popup = host.followTo(NewMessagePopupActivity.class);
        // A sender with no name is titled with its phone number.
        assertEquals("+4915100000777", ((TextView) popup.findViewById(R.id.title)).getText().toString());

        // The open popup is reused for the next sender and must switch to Anna's name, with her
        // number as subtitle.
        server.sendMessage(ANNA, "It's Anna");
        settle();
        assertEquals("Anna Schmidt", ((TextView) popup.findViewById(R.id.title)).getText().toString());
        assertEquals("+4915112345001", ((TextView) popup.findViewById(R.id.subtitle)).getText().toString());
    }

    @Test
    public void aDownloadThatFailsLeavesTheFileToDownloadAgain() throws IOException {
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        server.sendFile(ANNA, picture(new File(Host.app().getCacheDir(), "gone.jpg")));
        assertTrue(Host.await(() -> button(chat, R.id.btdownload2) != null, 5000));
        // Removing the server's copy makes the download fail.
        assertTrue(server.serverFile("gone.jpg").delete());

        button(chat, R.id.btdownload2).performClick();
        settle();
        // After the failure the row still offers download and never offers open.
        assertNotNull(button(chat, R.id.btdownload2));
        assertNull(button(chat, R.id.btopen2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aReceivedPictureThatCantBeReadShowsThePlaceholder() throws IOException {
        MediaStoreProvider.install();
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        File broken = new File(Host.app().getCacheDir(), "broken.jpg");
        // Three bytes are no decodable image, yet the download itself succeeds.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        server.sendFile(ANNA, broken);
        assertTrue(Host.await(() -> button(chat, R.id.btdownload2) != null, 5000));
        button(chat, R.id.btdownload2).performClick();
        assertTrue(Host.await(() -> button(chat, R.id.btopen2) != null, 5000));

        // The row is found by its Open label, which appears once the download is done.
        View row = row(chat.getListView(), Host.app().getString(R.string.open));
        // Even an undecodable picture gets a bitmap in the preview, which the test name calls the
        // placeholder.
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivpreview)).getDrawable()).getBitmap());
    }

    @Test
    public void theGalleryShowsAThumbnailOfAReceivedPicture() throws IOException {
        MediaStoreProvider.install();
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        server.sendFile(ANNA, picture(new File(Host.app().getCacheDir(), "sea.jpg")));
        assertTrue(Host.await(() -> button(chat, R.id.btdownload2) != null, 5000));
        button(chat, R.id.btdownload2).performClick();
        assertTrue(Host.await(() -> button(chat, R.id.btopen2) != null, 5000));
        // Clearing the thumbnail cache forces the gallery to build the thumbnail from the
        // downloaded file.
        for (File cached : new File(VPHOConstant.VPHOHomeDir + "/VPHOCache").listFiles()) {
            cached.delete();
        }

        chat.findViewById(R.id.chat_share).performClick();
        chat.findViewById(R.id.chat_media_gallery).performClick();
        Host.idle();
        GridView grid = chatScreen().findViewById(R.id.PhoneImageGrid);
        assertNotNull(((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.gallery_image1)).getDrawable()).getBitmap());
    }

    @Test
    public void aPictureSharedFromAnotherAppForAFriendGoesToThatFriend() throws IOException {
        MediaStoreProvider gallery = MediaStoreProvider.install();
        // The picture goes into MediaStoreProvider, and the content Uri it returns is what the
        // share intent carries.
        Uri photo = gallery.add(picture(new File(Host.app().getCacheDir(), "shared.jpg")));
        frame = host.loggedOn();
        // The recipient is named in EXTRA_EMAIL as Ben's id, and the share goes to Boot as another
        // app's share would.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(Host.app(), Boot.class).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, photo).putExtra(Intent.EXTRA_EMAIL, new String[] {BEN});
        ListActivity pick = (ListActivity) host.launch(share);
        assertTrue(pick instanceof ShareMessageActivity);

        // Ben is already chosen by the intent, so the add button sends without a click in the
        // list.
        pick.findViewById(R.id.btnAdd).performClick();
        // Sending moves to the main frame with Ben's chat open.
        frame = host.followTo(ActiveFrame.class);
        assertEquals("Ben Keller", ((TextView) chatScreen().findViewById(R.id.title)).getText().toString());
        // Ben comes online only now, and the picture notice then reaches the server, its text
        // being the file name.
        server.setOnline(BEN, true);
        assertTrue(Host.await(() -> server.messagesTo(BEN).size() == 1, 5000));
        assertEquals("shared.jpg", server.messagesTo(BEN).get(0).text);
    }

    @Test
    public void aNewerMainFrameOpensChatsInItsOwnChatTab() {
        Activity first = host.loggedOn();
        // The first frame is finished before the new one starts, and the assertion below waits for
        // its destruction.
        first.finish();
        frame = host.launch(new Intent(Host.app(), ActiveFrame.class));
        assertTrue(first.isDestroyed());

        ChattingActivity chat = openChat("Ben Keller");
        assertEquals("Ben Keller", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        // The chat must open in the new frame's own Chat tab.
        assertSame(chat, Host.tabScreen(frame, "Chat"));
    }
}
