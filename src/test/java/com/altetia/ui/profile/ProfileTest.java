/*
 * Drives the Profile tab of a logged-on app and its sub-screens: account status, name and address,
 * gender and birthday, the own photo, settings, preferences, the block list and call forwarding.
 * Each test first calls profileTab, which logs on and stores the frame that screen reads. server
 * is called after each action, so StackServer has answered every request and the app has taken the
 * answers before its user record is checked. Outside apps such as a gallery, a camera and a crop
 * app are installed on the host as intent handlers that write real PNG files. The helper choose
 * clicks a dialog's list row directly through the list's adapter.
 */
package com.altetia.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.host.MediaStoreProvider;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.standin.StackCore;
import com.altetia.standin.StackServer;
import com.altetia.ui.call.IncomingCallActivity;
import com.altetia.ui.misc.GenericWebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.stream.Collectors;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class ProfileTest {
    private final Host host = new Host();
    /**
     * This field is null until profileTab runs, and screen depends on it, so every test opens the
     * Profile tab before it reads a screen.
     */
    private Activity frame;

    @Test
    public void theProfileShowsTheAccountItsStatusCreditAndForwarding() {
        // The credit is set before the tab opens, and the test expects the profile to show it as
        // 7.35$.
        StackServer.get().setCredit("VN4915100000001", 73500);
        List<String> texts = Host.texts(profileTab());

        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Test User", "+4915100000001", "Online", "7.35$")));
        // No forwarding has been set up, so no text on the profile may mention forwarding.
        assertFalse(texts.toString().contains("forwarded"));
    }

    @Test
    public void whenLoggedOffTheStatusRowReconnects() {
        profileTab();
        // When the account logs on elsewhere, the app shows the double-login dialog. The negative
        // button leaves the app logged off, which the status row then shows.
        StackServer.get().loginElsewhere();
        assertTrue(Host.await(() -> Host.dialog() != null
                && Host.texts(Host.dialog().getWindow().getDecorView()).contains(Host.app().getString(R.string.doublelogin)), 5000));
        Host.dialog().findViewById(R.id.negative_button).performClick();
        assertTrue(Host.texts(screen()).contains(Host.app().getString(R.string.statusnotlogged)));

        // Tapping the status row while logged off offers to reconnect. Accepting the offer logs
        // the account on again, which the test sees once StackServer knows the user again.
        screen().findViewById(R.id.lay_accstatus).performClick();
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(Host.app().getString(R.string.reconnectmsg)));
        Host.dialog().findViewById(R.id.positive_button).performClick();
        host.follow();
        assertTrue(Host.await(() -> StackServer.get().me() != null, 5000));
    }

    @Test
    public void theOwnNameAndAddressAreSavedSentToTheServerAndShown() {
        // edit_profile_solo opens the full profile editor. The name screen then returns to
        // ProfileActivity, while leaving the address with back returns to ProfileFullActivity.
        profileTab().findViewById(R.id.edit_profile_solo).performClick();
        screen().findViewById(R.id.change_name_solo).performClick();
        type(R.id.contact_change_name_first, "Tessa");
        type(R.id.contact_change_name_last, "Usher");
        screen().findViewById(R.id.contact_change_name_save).performClick();

        assertTrue(screen() instanceof ProfileActivity);
        assertTrue(Host.texts(screen()).contains("Tessa Usher"));
        screen().findViewById(R.id.edit_profile_solo).performClick();
        screen().findViewById(R.id.lay_address).performClick();
        type(R.id.state, "Bavaria");
        type(R.id.city, "Munich");
        // The address has no save button. Leaving the screen with back is what stores the state
        // and city and shows them as "state, city".
        screen().onBackPressed();

        assertTrue(screen() instanceof ProfileFullActivity);
        assertTrue(Host.texts(screen()).contains("Bavaria, Munich"));
        // Columns 2, 3, 6 and 7 of the server's user record are expected to hold the first name,
        // last name, state and city.
        StackCore.User me = server();
        assertEquals(Arrays.asList("Tessa", "Usher", "Bavaria", "Munich"),
                Arrays.asList(me.columns[2], me.columns[3], me.columns[6], me.columns[7]));
    }

    @Test
    public void anInvalidNameIsRefusedWithTheNameRule() {
        profileTab().findViewById(R.id.edit_profile_solo).performClick();
        screen().findViewById(R.id.change_name_solo).performClick();
        // A first name made only of spaces must be refused. The screen stays open, and column 2
        // keeps the account's original first name.
        type(R.id.contact_change_name_first, "  ");
        screen().findViewById(R.id.contact_change_name_save).performClick();

        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(Host.app().getString(R.string.invalidnameformat)));
        assertTrue(screen() instanceof ProfileChangeNameActivity);
        assertEquals("Test", server().columns[2]);
    }

    @Test
    public void genderAndBirthdayAreChosenSentAndShown() {
        profileTab().findViewById(R.id.edit_profile_solo).performClick();
        screen().findViewById(R.id.lay_birthday).performClick();
        // Cancelling the date picker must leave the birthday shown as unknown rather than set to
        // the picker's default date.
        Host.dialog().cancel(); // no date chosen: the birthday stays unknown
        Host.idle();
        screen().findViewById(R.id.lay_gender).performClick();
        // Row 1 of the gender list is expected to mean Female, which reaches the server as F in
        // column 9.
        choose(Host.dialog().findViewById(R.id.custom_dialog_list), 1);
        assertEquals(Host.app().getString(R.string.dontknow),
                ((TextView) screen().findViewById(R.id.txt_birthday)).getText().toString());
        screen().findViewById(R.id.lay_birthday).performClick();
        DatePickerDialog calendar = (DatePickerDialog) Host.dialog();
        calendar.updateDate(1985, Calendar.MARCH, 12);
        // The date is set on the picker, then the positive button confirms it. Column 8 is
        // expected to hold it as 19850312, year then month then day.
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.texts(screen()).containsAll(Arrays.asList("Female", "Mar 12, 1985")));
        assertEquals(Arrays.asList("F", "19850312"), Arrays.asList(server().columns[9], server().columns[8]));
    }

    @Test
    public void theOwnPhotoIsPickedCroppedSentAndRemoved() {
        File image = picture(new File(Host.app().getCacheDir(), "holiday.png"));
        // A gallery that returns the file, a crop app and mounted storage are all needed. follow
        // then runs the pick, the crop and the upload in a row.
        host.installGallery(image);
        host.installCropper();
        Host.mountStorage();
        profileTab().findViewById(R.id.edit_profile_solo).performClick();
        photoChoice(1);
        host.follow();

        String stamp = server().columns[13];
        // The picture stamp must be 14 characters long. The same stamp must be stored on the
        // server in column 13 and in the owner's profile.
        assertEquals(14, stamp.length());
        assertEquals(stamp, VPHOContactManager.getInstance().getOwnerProfile().getLastPicture());
        assertTrue(StackServer.get().photo(server().vname()).length > 0);
        assertNotNull(VPHOContactManager.getInstance().getOwnerProfile().getLastPictureBitmap());
        // Row 2 removes the photo. Column 13 is then empty, and StackServer no longer holds any
        // photo bytes.
        photoChoice(2);

        assertEquals("", server().columns[13]);
        assertNull(StackServer.get().photo(server().vname()));
    }

    @Test
    public void withoutACameraOrACropAppThePhotoChoiceClosesAndCanBeMadeAgain() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for any intent
        // that no activity resolves. Here no camera is installed and the gallery has no crop app
        // behind it.
        shadowOf(Host.app()).checkActivities(true);
        host.installGallery(picture(new File(Host.app().getCacheDir(), "holiday.png")));
        profileTab().findViewById(R.id.edit_profile_solo).performClick();
        photoChoice(0);
        // After each failed choice the app must still be on the main frame, and the same photo
        // menu must work a second time.
        assertTrue(host.follow() instanceof ActiveFrame);
        photoChoice(1);
        assertTrue(host.follow() instanceof ActiveFrame);
    }

    @Test
    public void aPhotoPickedWhileTheScreenTurnedIsAskedForOnceAndCropped() {
        host.installCropper();
        Host.mountStorage();
        profileTab().findViewById(R.id.edit_profile_solo).performClick();
        photoChoice(1);
        host.follow();
        // The screen is recreated while the gallery request is pending. No new activity may start
        // on recreation, so the picture is asked for only once.
        host.current().recreate();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        File image = picture(new File(Host.app().getCacheDir(), "holiday.png"));
        // The gallery's result is delivered by hand to the top activity. The intent passed must
        // match the one the app started for it.
        shadowOf(host.top()).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        assertTrue(host.follow() instanceof ActiveFrame);
        assertTrue(StackServer.get().photo(server().vname()).length > 0);
    }

    @Test
    public void aChatBackgroundFromAGalleryThatDoesNotCropOrFromTheCameraAndACropAppIsKept() {
        File sea = picture(new File(Host.app().getCacheDir(), "sea.jpg"));
        MediaStoreProvider gallery = MediaStoreProvider.install();
        Uri picked = gallery.add(sea);
        // The gallery handler returns the picked Uri as it is, so the picture is taken without a
        // crop step.
        host.install(Intent.ACTION_GET_CONTENT, "image/*", request -> new Intent().setData(picked));
        host.install(MediaStore.ACTION_IMAGE_CAPTURE, null, request -> {
            // The camera handler writes the picture to the path behind the EXTRA_OUTPUT Uri,
            // resolved through the MediaStore provider.
            picture(new File(gallery.path(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
            return new Intent();
        });
        host.install("com.android.camera.action.CROP", "image/*", request -> {
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            picture(new File(output.getPath()));
            // The crop handler writes to its EXTRA_OUTPUT path and returns that Uri as a string
            // under the output extra.
            return new Intent().putExtra("output", output.toString());
        });
        profileTab().findViewById(R.id.lay_settings).performClick();
        screen().findViewById(R.id.btn_preferences).performClick();

        screen().findViewById(R.id.chat_background_option).performClick();
        choose(Host.dialog().findViewById(R.id.custom_dialog_list), 1);
        host.follow();
        // Row 1 picks from the gallery. The background is stored as the original file's absolute
        // path, not a copy.
        assertEquals(sea.getAbsolutePath(), VPHOConfigManager.getConfigString(Host.app(), "PREF_CHAT_BACKGROUND", ""));

        screen().findViewById(R.id.chat_background_option).performClick();
        choose(Host.dialog().findViewById(R.id.custom_dialog_list), 0);
        host.follow();
        String background = VPHOConfigManager.getConfigString(Host.app(), "PREF_CHAT_BACKGROUND", "");
        // Row 0 takes a photo with the camera and crops it. The cropped result is saved to a file
        // whose name contains chatbackground_, and that file must exist.
        assertTrue(background, background.contains("chatbackground_") && new File(background).exists());
    }

    @Test
    public void eachSettingsRowOpensItsScreenAndThePhoneBookSyncSwitchIsKept() {
        profileTab().findViewById(R.id.lay_settings).performClick();
        int[] rows = {R.id.btn_preferences, R.id.btn_blacklist, R.id.btn_about, R.id.btn_help};
        Class<?>[] screens = {PreferencesActivity.class, BlockListActivity.class, AboutActivity.class, GenericWebViewActivity.class};
        // Each settings row must open its own screen. The test backs out after each one except the
        // last, whose web view must still be open for the URL check.
        for (int i = 0; i < rows.length; i++) {
            screen().findViewById(rows[i]).performClick();
            assertTrue(screens[i].isInstance(screen()));
            if (i < rows.length - 1) {
                screen().onBackPressed();
            }
        }
        assertEquals("http://mobile.app-company.example/help.html",
                shadowOf((WebView) screen().findViewById(R.id.web_credit)).getLastLoadedUrl());
        screen().onBackPressed();
        screen().findViewById(R.id.btn_tellfriend).performClick();
        // Row 0 of the tell-a-friend list sends the invitation by SMS.
        choose(Host.dialog().findViewById(R.id.custom_dialog_list), 0);
        Intent sms = host.nextOutsideIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sms.getStringExtra("sms_body").startsWith("Test User invites you"));

        screen().findViewById(R.id.lay_phoneBookSync).performClick();
        // Row 1 turns phone-book sync off. Reopening settings must show row 1 checked, which
        // proves the choice was stored and read back.
        choose(((AlertDialog) Host.dialog()).getListView(), 1);
        assertFalse(VPHOConfigManager.getConfigBoolean(Host.app(), VPHOConfigManager.PHONEBOOK_SYNC, true));
        screen().onBackPressed();
        screen().findViewById(R.id.lay_settings).performClick();
        screen().findViewById(R.id.lay_phoneBookSync).performClick();
        assertEquals(1, ((AlertDialog) Host.dialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void aboutShowsTheVersionAndOpensMailRatingAndPrivacy() {
        profileTab().findViewById(R.id.lay_settings).performClick();
        screen().findViewById(R.id.btn_about).performClick();
        // The version string shown on the about screen is fixed by the build the tests run
        // against.
        assertTrue(Host.texts(screen()).contains("Version 1.8.2-1950"));

        screen().findViewById(R.id.about_rateit).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.altetia", host.nextOutsideIntent().getDataString());
        screen().findViewById(R.id.about_privacy).performClick();
        assertEquals("http://mobile.app-company.example/privacy.html", host.nextOutsideIntent().getDataString());
        screen().findViewById(R.id.about_sendemail).performClick();
        // Sending email loads a support page in the screen's web view rather than handing an
        // intent to another app.
        assertEquals("http://support.example", shadowOf((WebView) screen().findViewById(R.id.web_credit)).getLastLoadedUrl());
    }

    @Test
    public void aContactIsBlockedFromTheContactListAndUnblocked() {
        profileTab().findViewById(R.id.lay_settings).performClick();
        screen().findViewById(R.id.btn_blacklist).performClick();
        screen().findViewById(R.id.blacklist_add).performClick();
        assertTrue(Host.await(() -> names().equals(Arrays.asList("Anna Schmidt", "Ben Keller")), 5000));
        // Picking row 0 of the contact list blocks the first contact. The block list then shows
        // only that contact.
        choose(((ListActivity) screen()).getListView(), 0);

        assertTrue(Host.await(() -> names().equals(Arrays.asList("Anna Schmidt")), 5000));
        // The server's entry for this contact is expected to read 3 once blocked and 0 once
        // unblocked.
        assertEquals(3, (int) server().contacts.get("VN4915112345001"));
        choose(((ListActivity) screen()).getListView(), 0);
        // Picking a blocked contact asks for confirmation first, and only the positive button
        // unblocks it.
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains("Unblock Anna Schmidt"));
        Host.dialog().findViewById(R.id.positive_button).performClick();

        assertTrue(Host.await(() -> names().isEmpty(), 5000));
        assertEquals(0, (int) server().contacts.get("VN4915112345001"));
    }

    @Test
    public void eachPreferenceIsSavedAndHideMeReachesTheServer() {
        profileTab().findViewById(R.id.lay_settings).performClick();
        screen().findViewById(R.id.btn_preferences).performClick();
        int[] switches = {R.id.chat_reply_button, R.id.call_unknown_button, R.id.geotagging_option_button, R.id.notification_text_button};
        // There are six keys but only four switches are clicked. Turning notification text off is
        // expected to also turn sound and vibrate off and disable the sound switch.
        String[] keys = {"PREF_CHAT_REPLY", "PREF_UNKNOWN_CALL", "PREF_GEOTAGGING", "PREF_NOTIFICATION_TEXT",
            "PREF_NOTIFICATION_SOUND", "PREF_NOTIFICATION_VIBRATE"};
        for (int id : switches) {
            screen().findViewById(id).performClick();
        }
        screen().findViewById(R.id.invisible_search_button).performClick();
        screen().findViewById(R.id.chat_font_size_option).performClick();
        // Row 2 of the font-size list is stored as PREF_TEXT_SIZE 2 and shown as Large. Row 1 of
        // the row-count list is stored as 60, replacing the default of 30.
        choose(Host.dialog().findViewById(R.id.custom_dialog_list), 2);
        screen().findViewById(R.id.chat_row_count).performClick();
        choose(Host.dialog().findViewById(R.id.custom_dialog_list), 1);

        for (String key : keys) {
            assertFalse(key, VPHOConfigManager.getConfigBoolean(Host.app(), key, true));
        }
        assertFalse(screen().findViewById(R.id.notification_sound_button).isEnabled());
        assertEquals(2, VPHOConfigManager.getConfigInteger(Host.app(), "PREF_TEXT_SIZE", 1));
        assertEquals(60, VPHOConfigManager.getConfigInteger(Host.app(), "PREF_CHATMESS", 30));
        // Column 14 of the server's user record is expected to read 16 after the hide-me switch is
        // turned on.
        assertEquals("16", server().columns[14]);
        screen().onBackPressed();
        screen().findViewById(R.id.btn_preferences).performClick();
        // The reopened screen's On, Off, size and number texts, kept in their display order, must
        // match the stored values.
        assertEquals(Arrays.asList("Off", "Large", "60", "Off", "Off", "Off", "Off", "On", "Off"),
                Host.texts(screen()).stream().filter(text -> text.matches("On|Off|Small|Medium|Large|\\d+")).collect(Collectors.toList()));
        assertFalse(screen().findViewById(R.id.notification_sound_button).isEnabled());
    }

    @Test
    public void withThePreferencesChangedNoReplyPopupShowsAndChatsUseTheLargeFont() {
        profileTab().findViewById(R.id.lay_settings).performClick();
        screen().findViewById(R.id.btn_preferences).performClick();
        screen().findViewById(R.id.chat_reply_button).performClick();
        screen().findViewById(R.id.chat_font_size_option).performClick();
        choose(Host.dialog().findViewById(R.id.custom_dialog_list), 2);

        // The current screen is paused, so the message arrives with the app in the background.
        // With reply popups off, no popup screen may follow.
        host.current().pause();
        StackServer.get().sendMessage("VN4915112345001", "Hello there");
        server();
        assertTrue(host.follow() instanceof ActiveFrame);
        host.current().resume();
        ((TabActivity) frame).getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        Host.idle();
        Host.tabScreen(frame, "Chat").findViewById(R.id.chatactivity_add).performClick();
        Host.idle();
        ListView friends = ((ListActivity) Host.tabScreen(frame, "Chat")).getListView();
        friends.performItemClick(friends.getChildAt(0), 0, 0);
        Host.idle();
        Host.dialog().findViewById(R.id.negative_button).performClick();
        Host.idle();
        ListView chat = ((ListActivity) Host.tabScreen(frame, "Chat")).getListView();
        assertTrue(Host.await(() -> Host.texts(chat).contains("Hello there"), 5000));
        TextView message = null;
        for (int i = 0; i < chat.getChildCount(); i++) {
            if (Host.texts(chat.getChildAt(i)).contains("Hello there")) {
                message = chat.getChildAt(i).findViewById(R.id.tvmessage);
            }
        }
        // The Large font is expected to be 18 scaled pixels. The text size in pixels is therefore
        // 18 times scaledDensity, so a scaledDensity of 2 gives 36.
        assertEquals(18 * Host.app().getResources().getDisplayMetrics().scaledDensity, message.getTextSize(), 0.01);
    }

    @Test
    public void withCallsFromUnknownPeopleOffOnlyContactsRing() {
        profileTab().findViewById(R.id.lay_settings).performClick();
        screen().findViewById(R.id.btn_preferences).performClick();
        screen().findViewById(R.id.call_unknown_button).performClick();

        // This number is not among the contacts, so its call must not bring up the ring screen.
        // The call from a contact must still ring.
        StackServer.get().incomingCall("VN447700900004", 0);
        server();
        assertFalse(host.follow() instanceof IncomingCallActivity);
        StackServer.get().hangUp("VN447700900004");
        StackServer.get().incomingCall("VN4915112345001", 0);
        host.followTo(IncomingCallActivity.class);
    }

    @Test
    public void callsAreForwardedToANumberShownOnTheProfileAndTurnedOff() {
        // Method 1 forwards to a typed number, which must be confirmed in a dialog before it is
        // sent.
        forwardingOn(1);
        type(R.id.forward_to_number, "+4930123456");
        screen().findViewById(R.id.call_forward_continue).performClick();
        Host.dialog().findViewById(R.id.positive_button).performClick();

        assertTrue(Host.await(() -> screen() instanceof ProfileActivity, 5000));
        assertEquals("+4930123456", StackServer.get().forwarding(server().vname()));
        assertTrue(Host.texts(screen()).contains("Your call is being forwarded to +4930123456"));
        screen().findViewById(R.id.lay_callforward).performClick();
        assertTrue(Host.texts(screen()).containsAll(Arrays.asList("On", "+4930123456")));
        screen().findViewById(R.id.lay_callforwardstate).performClick();
        // Row 1 of the state list turns forwarding off. The server then stores an empty target,
        // and the profile's forwarding text disappears.
        choose(((AlertDialog) Host.dialog()).getListView(), 1);
        server();
        screen().onBackPressed();

        assertEquals("", StackServer.get().forwarding(server().vname()));
        assertFalse(Host.texts(screen()).toString().contains("forwarded"));
    }

    @Test
    public void callsAreForwardedToAContactChosenFromTheList() {
        forwardingOn(0);
        screen().findViewById(R.id.forward_to_vpho).performClick();
        assertTrue(Host.await(() -> names().equals(Arrays.asList("Anna Schmidt", "Ben Keller")), 5000));
        choose(((ListActivity) screen()).getListView(), 0);
        screen().findViewById(R.id.call_forward_continue).performClick();
        Host.dialog().findViewById(R.id.positive_button).performClick();

        assertTrue(Host.await(() -> screen() instanceof ProfileActivity, 5000));
        // A contact chosen as the target reaches the server as the contact's account id, while the
        // profile shows the contact's name.
        assertEquals("VN4915112345001", StackServer.get().forwarding(server().vname()));
        assertTrue(Host.texts(screen()).contains("Your call is being forwarded to Anna Schmidt"));
    }

    @Test
    public void theNumberTypedLastIsConfirmedAndForwardedAfterAContactAndACorrection() {
        forwardingOn(0);
        screen().findViewById(R.id.forward_to_vpho).performClick();
        assertTrue(Host.await(() -> names().equals(Arrays.asList("Anna Schmidt", "Ben Keller")), 5000));
        choose(((ListActivity) screen()).getListView(), 0);
        // The method is switched from contact to number after a contact was picked. Going back
        // from the first confirmation dialog leaves the typed number open to a correction.
        screen().findViewById(R.id.call_forward_method).performClick();
        choose(((AlertDialog) Host.dialog()).getListView(), 1);
        type(R.id.forward_to_number, "+436641234567");
        screen().findViewById(R.id.call_forward_continue).performClick();
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).toString().contains("+436641234567"));
        Host.dialog().onBackPressed();
        type(R.id.forward_to_number, "+41791234567");
        screen().findViewById(R.id.call_forward_continue).performClick();
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).toString().contains("+41791234567"));
        Host.dialog().findViewById(R.id.positive_button).performClick();

        assertTrue(Host.await(() -> screen() instanceof ProfileActivity, 5000));
        // Only the number confirmed last reaches the server, not the contact or the first number
        // typed.
        assertEquals("+41791234567", StackServer.get().forwarding(server().vname()));
    }

    @Test
    public void eachCallForwardListDialogClosesOnItsChoice() {
        forwardingOn(1);
        screen().findViewById(R.id.lay_callforwardstate).performClick();
        choose(((AlertDialog) Host.dialog()).getListView(), 1);

        // Host.dialog returning null shows that the list dialog closed on its own once a row was
        // chosen.
        assertNull(Host.dialog());
    }

    /** Opens call forwarding from the Profile tab, turns it on and picks the way to forward (0 a contact, 1 a number). */
    private void forwardingOn(int method) {
        profileTab().findViewById(R.id.lay_callforward).performClick();
        screen().findViewById(R.id.lay_callforwardstate).performClick();
        // Row 0 of the state list turns forwarding on, and only then is the method list used.
        choose(((AlertDialog) Host.dialog()).getListView(), 0);
        screen().findViewById(R.id.call_forward_method).performClick();
        choose(((AlertDialog) Host.dialog()).getListView(), method);
    }

    private Activity profileTab() {
        // The frame is stored here for screen to use. Tab 4 is Profile, and server settles the
        // app's start-up requests before the screen is read.
        frame = host.loggedOn();
        ((TabActivity) frame).getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
        server();
        return screen();
    }

    /** The Profile tab's screen on top. */
    private Activity screen() {
        // Idling first lets pending clicks finish, so the tab's top screen is current when it is
        // read.
        Host.idle();
        return Host.tabScreen(frame, "Profile");
    }

    /** The stand-in server once it answered all it was asked, and the app took the answers. */
    private static StackCore.User server() {
        // The order matters: the server answers everything it was asked first, then the app
        // handles the answers on idle, so the returned user reflects both.
        StackServer.get().drain();
        Host.idle();
        return StackServer.get().me();
    }

    /**
     * The text is set directly on the field, with no key events, and nothing is saved until a save
     * or back step runs.
     */
    private void type(int field, String text) {
        ((EditText) screen().findViewById(field)).setText(text);
    }

    /** The names the rows of the screen's list show, once drawn. */
    private List<String> names() {
        // Only rows the list has laid out as children are read, each through its
        // android.R.id.text1 view, so an undrawn list gives an empty result.
        ListView list = ((ListActivity) screen()).getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    /** Touches the own photo and picks what to do with it (0 the camera, 1 the gallery, 2 remove it). */
    private void photoChoice(int row) {
        screen().findViewById(R.id.portrait).performClick();
        choose(Host.dialog().findViewById(R.id.custom_dialog_list), row);
    }

    /** A picture file, as a camera, a gallery or a crop app writes it. */
    private static File picture(File file) {
        // Parent folders are created first, because the paths the handlers receive may point into
        // folders that do not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 640 by 480 bitmap is written as PNG, which is enough for the app to decode,
            // crop and upload it.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /** Picks the row of the list the dialog shows. */
    private static void choose(View view, int row) {
        ListView list = (ListView) view;
        // The row view comes from the adapter with no view to recycle, so the click does not
        // depend on the list's laid-out children. The adapter's id for the row is passed as the
        // item id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        Host.idle();
    }
}
