/*
 * Covers the Chat tab's everyday jobs: the conversation list and badge, starting chats, sending
 * and delivery marks, resend, notifications and the reply popup. It also covers photos, voice
 * notes and video, downloading and opening files, the media gallery, forwarding, deleting and
 * backing a chat up to e-mail. Each test logs on and drives the screens the way a user would,
 * while StackServer sends messages and files and records what arrives. Results are read from
 * screen texts and delivery-mark drawables, from the server's messagesTo and serverFile, from
 * files under VPHOHomeDir and from intents sent to other apps. Waits use Host.await or settle,
 * because sending, delivery and downloads finish asynchronously.
 */
package com.altetia.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altetia.R;
import com.altetia.constant.VPHOConstant;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.host.MediaStoreProvider;
import com.altetia.standin.StackChat;
import com.altetia.ui.misc.VideoRecorderActivity;
import com.altetia.ui.profile.ChatBackUpListActivity;
import com.altetia.ui.profile.ProfilePack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The Chat tab's jobs, driven from a logged-on user whose friends are Anna (online) and Ben (offline). */
@RunWith(HostRunner.class)
public class ChatTest extends ChatUser {

    @Test
    public void theChatListShowsEachConversationWithItsLastMessageTimeAndUnreadCountAndTheTabBadgeCountsThem() {
        frame = host.loggedOn();
        server.sendMessage(ANNA, "Are you there?");
        server.sendMessage(ANNA, "Hello?");
        server.sendMessage(BEN, "Lunch?");
        // The badge totals unread messages across chats: two from Anna and one from Ben make 3.
        assertTrue(Host.await(() -> "3".equals(badge()), 5000));

        ListView list = chatList().getListView();
        // The most recent conversation is listed first, and each row's texts run name, time, last
        // message, unread count.
        List<String> ben = Host.texts(list.getChildAt(0));
        assertEquals("Ben Keller", ben.get(0));
        // The time is hours and minutes, with anything after it allowed, such as an AM/PM marker.
        assertTrue(ben.get(1).matches("\\d+:\\d\\d.*"));
        assertEquals("Lunch?", ben.get(2));
        assertEquals("1", ben.get(3));
        assertEquals("Anna Schmidt", Host.texts(list.getChildAt(1)).get(0));
        assertEquals("2", Host.texts(list.getChildAt(1)).get(3));
    }

    @Test
    public void theAddButtonStartsANewChatWithAFriendPickedFromTheList() {
        frame = host.loggedOn();
        chatList().findViewById(R.id.chatactivity_add).performClick();
        Host.idle();
        ListActivity friends = (ListActivity) chatScreen();
        // Each friend appears as a name followed by a phone number.
        assertEquals("[Anna Schmidt, +4915112345001, Ben Keller, +4915112345002]", Host.texts(friends).toString());

        click(friends.getListView(), "Ben Keller");
        assertEquals("Ben Keller", ((TextView) chatScreen().findViewById(R.id.title)).getText().toString());
        // The chat opens on tab index 1.
        assertEquals(1, ((TabActivity) frame).getTabHost().getCurrentTab());
    }

    @Test
    public void withoutAFriendToChatWithTheAddButtonSaysSo() {
        server.account("+4915100000001", "de");
        frame = host.loggedOn();
        chatList().findViewById(R.id.chatactivity_add).performClick();
        Host.idle();
        // The dialog's texts must include the notauthorized string.
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(Host.app().getString(R.string.notauthorized)));
    }

    @Test
    public void aTextWithAnEmoticonIsSentAndMarkedDeliveredByTheServer() {
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        type(chat, "See you");
        // The emoticon button appends ":) " to the typed text, as the server's copy below shows.
        chat.findViewById(R.id.emoticon1).performClick();
        chat.findViewById(R.id.send).performClick();

        // A successful send clears the input field.
        assertEquals("", ((EditText) chat.findViewById(R.id.entertext)).getText().toString());
        // The double checkmark marks delivery confirmed by the server.
        assertTrue(Host.await(() -> mark(chat, "See you") == R.drawable.checkmark_double, 5000));
        assertEquals("See you:) ", server.messagesTo(ANNA).get(0).text);
    }

    @Test
    public void aTextToAnOfflineFriendIsHeldAndMarkedDeliveredWhenTheFriendComesOnline() {
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Ben Keller");
        type(chat, "Call me");
        chat.findViewById(R.id.send).performClick();
        settle();
        // While Ben is offline the message keeps the single checkmark, and the server has received
        // nothing yet.
        assertEquals(R.drawable.checkmark, mark(chat, "Call me"));
        assertTrue(server.messagesTo(BEN).isEmpty());

        server.setOnline(BEN, true);
        assertTrue(Host.await(() -> mark(chat, "Call me") == R.drawable.checkmark_double, 5000));
        assertEquals("Call me", server.messagesTo(BEN).get(0).text);
    }

    @Test
    public void aTextThatFailedOffersAResendThatWorks() {
        frame = host.loggedOn();
        // The chat is opened by sender id with a number no account has yet, so the send ends with
        // the gray mark.
        ChattingActivity chat = openChatWith("VN4915100000777");
        type(chat, "Welcome");
        chat.findViewById(R.id.send).performClick();
        assertTrue(Host.await(() -> mark(chat, "Welcome") == R.drawable.checkmark_gray, 5000));

        // Once that account exists and is online, a resend can succeed.
        server.account("+4915100000777", "de").online = true;
        row(chat.getListView(), "Welcome").findViewById(R.id.button_resend).performClick();
        choose("Resend");
        assertTrue(Host.await(() -> mark(chat, "Welcome") == R.drawable.checkmark_double, 5000));
        // After the resend succeeds, the resend button is hidden again.
        assertEquals(View.GONE, row(chat.getListView(), "Welcome").findViewById(R.id.button_resend).getVisibility());
        assertEquals("Welcome", server.messagesTo("VN4915100000777").get(0).text);
    }

    @Test
    public void aMessageToTheOpenChatAppearsThereAlreadySeen() {
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        server.sendMessage(ANNA, "Good morning");
        assertTrue(Host.await(() -> row(chat.getListView(), "Good morning") != null, 5000));
        // A message to the chat already open counts as read, so no badge appears.
        assertNull(badge());
        tapTab(1);
        // The list row's unread count is INVISIBLE, not zero.
        assertEquals(View.INVISIBLE, chatList().getListView().getChildAt(0).findViewById(R.id.number).getVisibility());
    }

    @Test
    public void aMessageWithTheChatClosedRaisesTheBadgeAndANotificationAndAwayFromTheAppAReplyPopup() {
        frame = host.loggedOn();
        server.sendMessage(ANNA, "Are you coming?");
        assertTrue(Host.await(() -> "1".equals(badge()), 5000));
        // settle lets the notification be posted before it is read.
        settle();
        Notification notification = shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The ticker text takes the form "sender name: message".
        assertEquals("Anna Schmidt: Are you coming?", notification.tickerText.toString());

        // In the background, the next message opens the reply popup instead.
        host.current().pause();
        server.sendMessage(ANNA, "Hello?");
        Activity popup = host.followTo(NewMessagePopupActivity.class);
        assertTrue(Host.texts(popup).containsAll(List.of("Anna Schmidt", "+4915112345001", "Hello?")));
        ((EditText) popup.findViewById(R.id.entertext)).setText("On my way");
        popup.findViewById(R.id.send).performClick();
        // Sending from the popup closes it at once; the reply reaches the server after settle.
        assertTrue(popup.isFinishing());
        settle();
        assertEquals("On my way", server.messagesTo(ANNA).get(0).text);
    }

    @Test
    public void aPhotoFromTheGalleryGoesThroughTheServerToTheFriend() throws IOException {
        MediaStoreProvider gallery = MediaStoreProvider.install();
        Uri photo = gallery.add(picture(new File(Host.app().getCacheDir(), "beach.jpg")));
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        chat.findViewById(R.id.chat_share).performClick();
        chat.findViewById(R.id.chat_choose_existing).performClick();
        // The picker's result is handed back as an intent whose data is the gallery Uri.
        pickerReturns(new Intent().setData(photo));

        assertTrue(Host.await(() -> server.messagesTo(ANNA).size() == 1, 5000));
        StackChat.Message notice = server.messagesTo(ANNA).get(0);
        // The server receives a notice with type code 6, the file name as its text and the file's
        // full bytes.
        assertEquals(6, notice.type);
        assertEquals("beach.jpg", notice.text);
        assertArrayEquals(Files.readAllBytes(new File(Host.app().getCacheDir(), "beach.jpg").toPath()),
                Files.readAllBytes(server.serverFile("beach.jpg").toPath()));
        settle();
        // The sender's own row offers both open and forward.
        assertNotNull(button(chat, R.id.btopen));
        assertNotNull(button(chat, R.id.btforward));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void twoPhotosOfOneNameFromTwoFoldersEachShowTheirOwnPreview() throws IOException {
        MediaStoreProvider gallery = MediaStoreProvider.install();
        Uri red = gallery.add(picture(new File(Host.app().getCacheDir(), "Camera/photo.jpg"), Color.RED));
        Uri blue = gallery.add(picture(new File(Host.app().getCacheDir(), "Download/photo.jpg"), Color.BLUE));
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        for (Uri photo : new Uri[] {red, blue}) {
            chat.findViewById(R.id.chat_share).performClick();
            chat.findViewById(R.id.chat_choose_existing).performClick();
            pickerReturns(new Intent().setData(photo));
        }
        assertTrue(Host.await(() -> server.messagesTo(ANNA).size() == 2, 5000));
        settle();

        List<Integer> previews = new ArrayList<>();
        ListView list = chat.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView preview = list.getChildAt(i).findViewById(R.id.ivpreview);
            // Rows without a picture have no preview, or a hidden one, and are skipped.
            if (preview != null && preview.isShown()) {
                Bitmap bitmap = ((BitmapDrawable) preview.getDrawable()).getBitmap();
                // The centre pixel stands for the whole picture's colour.
                previews.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
            }
        }
        assertEquals(2, previews.size());
        // Previews are listed in sending order: red first, then blue.
        assertTrue(Color.red(previews.get(0)) > 200 && Color.blue(previews.get(1)) > 200);
    }

    @Test
    public void aVoiceNoteIsRecordedAsAWavFileAndSentThroughTheServer() throws IOException {
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        chat.findViewById(R.id.chat_share).performClick();
        chat.findViewById(R.id.chat_send_audio).performClick();
        Host.idle();
        View recorder = Host.dialog().getWindow().getDecorView();
        recorder.findViewById(R.id.recorder_rec).performClick();
        // A condition that never holds makes the wait last the full 1200 ms, the length of the
        // recording.
        Host.await(() -> false, 1200);
        recorder.findViewById(R.id.recorder_rec).performClick();
        assertTrue(Host.await(() -> recorder.findViewById(R.id.recorder_send).getVisibility() == View.VISIBLE, 5000));
        recorder.findViewById(R.id.recorder_send).performClick();

        assertTrue(Host.await(() -> server.messagesTo(ANNA).size() == 1, 5000));
        String name = server.messagesTo(ANNA).get(0).text;
        // The voice note is named with 14 digits and .wav.
        assertTrue(name.matches("\\d{14}\\.wav"));
        byte[] wav = Files.readAllBytes(server.serverFile(name).toPath());
        assertEquals("RIFF", new String(wav, 0, 4));
        // A WAV file starts with RIFF, and its data must exceed the 44-byte standard header by
        // more than 16000 bytes.
        assertTrue(wav.length > 44 + 16000);
        settle();
        assertEquals(Host.app().getString(R.string.play), ((TextView) button(chat, R.id.btopen)).getText().toString());
    }

    @Test
    public void aVideoMessageIsRecordedAndSentThroughTheServer() throws IOException {
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        chat.findViewById(R.id.chat_share).performClick();
        chat.findViewById(R.id.chat_send_video).performClick();
        VideoRecorderActivity recorder = host.followTo(VideoRecorderActivity.class);
        recorder.findViewById(R.id.camcorder_btn_record).performClick();
        // Recording stops only after the timer reads 00:01.
        assertTrue(Host.await(() -> "00:01".equals(((TextView) recorder.findViewById(R.id.camcorder_txt_time)).getText().toString()), 5000));
        recorder.findViewById(R.id.camcorder_btn_record).performClick();
        recorder.findViewById(R.id.camcorder_btn_accept).performClick();
        // Returns from the recorder to the chat.
        host.follow();

        assertTrue(Host.await(() -> server.messagesTo(ANNA).size() == 1, 5000));
        String name = server.messagesTo(ANNA).get(0).text;
        assertTrue(name.matches("Test_User_\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.mp4"));
        byte[] video = Files.readAllBytes(server.serverFile(name).toPath());
        // Bytes 4 to 7 of an MP4 file are its "ftyp" box type.
        assertEquals("ftyp", new String(video, 4, 4));
        // The file sent matches the copy kept locally under VPHOFiles.
        assertArrayEquals(Files.readAllBytes(new File(VPHOConstant.VPHOHomeDir + "/VPHOFiles/" + name).toPath()), video);
        settle();
        assertNotNull(button(chat, R.id.btopen));
    }

    @Test
    public void aFileFromAFriendIsDownloadedThenOpened() throws IOException {
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        server.sendFile(ANNA, picture(new File(Host.app().getCacheDir(), "party.jpg")));
        assertTrue(Host.await(() -> button(chat, R.id.btdownload2) != null, 5000));

        button(chat, R.id.btdownload2).performClick();
        assertTrue(Host.await(() -> button(chat, R.id.btopen2) != null, 5000));
        File downloaded = new File(VPHOConstant.VPHOHomeDir + "/VPHOFiles/party.jpg");
        assertArrayEquals(Files.readAllBytes(server.serverFile("party.jpg").toPath()), Files.readAllBytes(downloaded.toPath()));

        button(chat, R.id.btopen2).performClick();
        // Open hands the file to another app through an ACTION_VIEW intent with the file's Uri and
        // its image/jpeg type.
        Intent view = host.nextOutsideIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(downloaded), view.getData());
        assertEquals("image/jpeg", view.getType());
    }

    @Test
    public void theMediaGalleryListsTheChatsFilesAndDeletesOne() throws IOException {
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        server.sendFile(ANNA, picture(new File(Host.app().getCacheDir(), "a.jpg")));
        server.sendFile(ANNA, picture(new File(Host.app().getCacheDir(), "b.jpg")));
        for (int left = 2; left > 0; left--) {
            // A copy of the loop counter, because a lambda needs an effectively final value.
            int files = left;
            // Each finished download removes one download button, so the next click waits until
            // the count has dropped to what remains.
            assertTrue(Host.await(() -> buttons(chat, R.id.btdownload2).size() == files, 5000));
            buttons(chat, R.id.btdownload2).get(0).performClick();
        }
        assertTrue(Host.await(() -> buttons(chat, R.id.btdownload2).isEmpty(), 5000));
        chat.findViewById(R.id.chat_share).performClick();
        chat.findViewById(R.id.chat_media_gallery).performClick();
        Host.idle();
        Activity gallery = chatScreen();
        GridView grid = gallery.findViewById(R.id.PhoneImageGrid);
        assertEquals(2, grid.getCount());

        // The listener is called directly because the grid's long-click behaviour is what is under
        // test.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        choose("Delete");
        assertEquals(1, grid.getCount());
        // Deleting the first grid item removes a.jpg from disk and leaves b.jpg.
        assertFalse(new File(VPHOConstant.VPHOHomeDir + "/VPHOFiles/a.jpg").exists());
        assertTrue(new File(VPHOConstant.VPHOHomeDir + "/VPHOFiles/b.jpg").exists());
    }

    @Test
    public void aMessageIsForwardedToAnotherFriend() {
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        server.sendMessage(ANNA, "Party at 8");
        assertTrue(Host.await(() -> row(chat.getListView(), "Party at 8") != null, 5000));
        longPress(chat.getListView(), row(chat.getListView(), "Party at 8"));
        // forwardvia opens the share list, here labelled Forward.
        choose(Host.app().getString(R.string.forwardvia));

        ListActivity share = (ListActivity) chatScreen();
        assertEquals("Forward", ((TextView) share.findViewById(R.id.btnAdd)).getText().toString());
        click(share.getListView(), "Ben Keller");
        share.findViewById(R.id.btnAdd).performClick();
        Host.idle();
        ChattingActivity withBen = (ChattingActivity) chatScreen();
        assertEquals("Ben Keller", ((TextView) withBen.findViewById(R.id.title)).getText().toString());
        // The forwarded message appears in Ben's chat at once but reaches the server only once Ben
        // is online.
        assertNotNull(row(withBen.getListView(), "Party at 8"));
        server.setOnline(BEN, true);
        settle();
        assertEquals("Party at 8", server.messagesTo(BEN).get(0).text);
    }

    @Test
    public void aMessageAndThenTheWholeChatAreDeleted() {
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        server.sendMessage(ANNA, "First");
        server.sendMessage(ANNA, "Second");
        assertTrue(Host.await(() -> row(chat.getListView(), "Second") != null, 5000));
        longPress(chat.getListView(), row(chat.getListView(), "First"));
        choose("Delete");
        assertNull(row(chat.getListView(), "First"));
        assertNotNull(row(chat.getListView(), "Second"));

        ListView list = chatList().getListView();
        // A long press on a conversation in the chat list deletes the whole chat, which leaves the
        // list empty.
        longPress(list, list.getChildAt(0));
        choose("Delete");
        assertEquals(0, list.getCount());
    }

    @Test
    public void aChatIsBackedUpToAFileAndHandedToAnEmailApp() throws IOException {
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        server.sendMessage(ANNA, "How are you?");
        assertTrue(Host.await(() -> row(chat.getListView(), "How are you?") != null, 5000));
        type(chat, "Fine");
        chat.findViewById(R.id.send).performClick();
        server.sendFile(ANNA, picture(new File(Host.app().getCacheDir(), "us.jpg")));
        assertTrue(Host.await(() -> button(chat, R.id.btdownload2) != null, 5000));
        button(chat, R.id.btdownload2).performClick();
        assertTrue(Host.await(() -> button(chat, R.id.btopen2) != null, 5000));

        // The profile tab is set to the backup list, and then tab 4 is shown.
        ProfilePack.changeActivity("SHOW_CHAT_BACKUP", new Intent(frame, ChatBackUpListActivity.class));
        com.altetia.ActiveFrame.changeTab(4);
        Host.idle();
        ListActivity backups = (ListActivity) Host.tabScreen(frame, "Profile");
        click(backups.getListView(), "Anna Schmidt");

        File backup = new File(VPHOConstant.VPHOHomeDir + "/Chat_backup_Anna_Schmidt.txt");
        String[] lines = new String(Files.readAllBytes(backup.toPath()), "UTF-8").split("\n");
        assertEquals("--VPHO CHAT--", lines[0]);
        assertTrue(lines[2].endsWith(" Anna Schmidt: How are you?"));
        assertTrue(lines[3].endsWith(" you: Fine"));
        assertTrue(lines[4].endsWith(" Anna Schmidt: Picture"));
        Intent chooser = host.nextOutsideIntent();
        // The e-mail intent sits wrapped inside a chooser intent, and it carries the backup file
        // as its stream.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Uri.fromFile(backup), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theChatHeaderShowsOnlineOrWhenTheFriendWasLastSeen() {
        frame = host.loggedOn();
        ChattingActivity chat = openChat("Anna Schmidt");
        assertTrue(Host.await(() -> "online".equals(lastSeen(chat)), 5000));

        // Going online and then offline gives Ben a last-seen time of now.
        server.setOnline(BEN, true);
        server.setOnline(BEN, false);
        settle();
        ChattingActivity withBen = openChat("Ben Keller");
        String today = Host.app().getString(R.string.lastseentoday);
        // The header reads the "last seen today" text followed by a time.
        assertTrue(Host.await(() -> lastSeen(withBen) != null && lastSeen(withBen).matches(today + " \\d+:\\d\\d.*"), 5000));
    }
}
