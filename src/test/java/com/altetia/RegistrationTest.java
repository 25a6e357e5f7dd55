/*
 * Drives the registration screens as a user would and checks each outcome against what Backend
 * records (SMS, calls, PINs) and what StackServer holds. Each test starts at the launcher through
 * stepOne(), reaches step two through requestPin(), then types, taps and answers dialogs.
 * Host.await idles the main looper and polls, since the backend answers from other threads, while
 * Host.pass moves timers forward. The helpers at the end hold the widget actions and dialog checks
 * the tests share. JUnit builds a new instance for each test, so each test gets its own backend
 * and host.
 */
package com.altetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.altetia.bean.Country;
import com.altetia.constant.VPHOConstant;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.manager.VPHOContactManager;
import com.altetia.standin.Backend;
import com.altetia.standin.StackCore;
import com.altetia.standin.StackServer;
import com.altetia.ui.misc.StartGuideActivity;
import com.altetia.ui.registration.RegistrationStepOneActivity;
import com.altetia.ui.registration.RegistrationStepThreeActivity;
import com.altetia.ui.registration.RegistrationStepTwoActivity;
import com.altetia.ui.registration.WelcomeScreenActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class RegistrationTest {
    /**
     * The number in international form. The tests type it after choosing DE, both with the leading
     * 0 ("015100000007") and without it ("15100000007"), and look it up in the backend in this
     * form.
     */
    private static final String NUMBER = "+4915100000007";
    /** The number the service's SMS come from. */
    private static final String SERVICE = "+4989123456";
    private final Backend backend = Backend.start();
    private final Host host = new Host();

    @Test
    public void aNewNumberRegistersThroughTheThreeStepsAndLandsInTheMainFrame() {
        // The national number is typed with its leading 0 here. Step two comes back only after
        // requestPin has let 10 seconds pass.
        Activity step2 = requestPin(stepOne(), "DE", "015100000007");
        assertEquals(1, backend.sms(NUMBER).size());
        // The PIN is read from the backend that issued it, not parsed from the SMS text.
        type(step2, R.id.new_reg_2_pin, backend.pin(NUMBER));
        step2.findViewById(R.id.new_reg_2_continue).performClick();

        // followTo waits up to 10 s for step three to be on top, and otherwise fails naming the
        // activity it found.
        Activity step3 = host.followTo(RegistrationStepThreeActivity.class);
        type(step3, R.id.new_reg_3_firstname, "Tess");
        type(step3, R.id.new_reg_3_lastname, "Ulmer");
        step3.findViewById(R.id.new_reg_3_continue).performClick();
        host.followTo(WelcomeScreenActivity.class);
        // The account is expected under "VN" followed by the number's digits without the "+".
        StackCore.User user = StackServer.get().user("VN4915100000007");
        // This compares identity, so the logged-on user must be this very account object and not
        // just an equal one.
        assertTrue(Host.await(() -> StackServer.get().me() == user, 5000));
        // Ten seconds of main-looper time pass, so timers due by then run before the test follows
        // to the start guide.
        Host.pass(Duration.ofSeconds(10));

        Activity guide = host.followTo(StartGuideActivity.class);
        ActiveFrame frame = ActiveFrame.getMe();
        assertEquals(6, frame.getTabHost().getTabWidget().getTabCount());
        for (String tag : new String[] {"Contacts", "Chat", "Dial", "History", "Profile", "Call"}) {
            // The tag is the assertion message, so a failure names the missing tab.
            assertTrue(tag, Host.tabScreen(frame, tag) != null);
        }
        guide.findViewById(R.id.closebutton).performClick();
        // Closing the guide finishes it. follow() then drops it and resumes the ActiveFrame
        // beneath it.
        assertTrue(host.follow() instanceof ActiveFrame);
        assertEquals("Tess Ulmer", user.fullName());
        // The "" default makes this assertion fail if no login name was stored.
        assertEquals("VN4915100000007", Host.app().getSharedPreferences(VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES, 0)
                .getString(VPHOConstant.VPHO_LOGIN_USER_NAME, ""));
        assertEquals("Tess Ulmer", VPHOContactManager.getInstance().getOwnerFullName());
    }

    @Test
    public void aMalformedNumberAndAWrongPinShowTheirDialogs() {
        Activity step1 = stepOne();
        choose(step1, "DE");
        // After DE this gives a 16-digit national number, which the app must refuse.
        type(step1, R.id.new_reg_phone, "1510000000712345");
        step1.findViewById(R.id.new_reg_continue).performClick();
        // The positive button confirms the number. The wrong-number dialog is expected only after
        // that, and no SMS may have gone to the combined number.
        Host.dialog().findViewById(R.id.positive_button).performClick();
        assertTrue(Host.await(() -> shows(R.string.wrongphonenumber), 5000));
        assertTrue(backend.sms("+491510000000712345").isEmpty());

        // The negative button closes the error dialog and leaves step one ready for requestPin.
        Host.dialog().findViewById(R.id.negative_button).performClick();
        Activity step2 = requestPin(step1, "DE", "15100000007");
        // The typed PIN always differs from the issued one: "2222" if the backend issued "1111",
        // otherwise "1111".
        type(step2, R.id.new_reg_2_pin, backend.pin(NUMBER).equals("1111") ? "2222" : "1111");
        step2.findViewById(R.id.new_reg_2_continue).performClick();
        assertTrue(Host.await(() -> shows(R.string.pleaseretypepin), 5000));
        // A wrong PIN keeps the user on step two.
        assertTrue(host.top() instanceof RegistrationStepTwoActivity);
    }

    @Test
    public void tryAgainSendsTheSmsAgainOrCallsToReadThePinOut() {
        Activity step2 = requestPin(stepOne(), "DE", "15100000007");
        // Row 0 asks for the SMS again, so the count reaches 2 including the first SMS.
        tryAgain(step2, 0);
        assertTrue(Host.await(() -> backend.sms(NUMBER).size() == 2, 5000));

        // Row 1 asks for a call that reads the PIN out. The backend records one call, and after 10
        // seconds no dialog is left showing.
        tryAgain(step2, 1);
        assertTrue(Host.await(() -> backend.calls(NUMBER).size() == 1, 5000));
        Host.pass(Duration.ofSeconds(10));
        assertNull(Host.dialog());
        // Only the digits of the recorded call text are typed as the PIN.
        type(step2, R.id.new_reg_2_pin, backend.calls(NUMBER).get(0).replaceAll("\\D", ""));
        step2.findViewById(R.id.new_reg_2_continue).performClick();
        host.followTo(RegistrationStepThreeActivity.class);
    }

    @Test
    public void afterAnExpiredPinADifferentNumberStartsOverAtStepOne() {
        Activity step2 = requestPin(stepOne(), "DE", "15100000007");
        // Step two is paused, so the SMS arrives while it is not in front. Resuming it must then
        // show the SMS dialog at once, with no await.
        host.current().pause();
        Host.sms(SERVICE, backend.sms(NUMBER).get(0));
        // After backend.outlivePin, confirming the PIN from the SMS leads to the pinexpire dialog.
        backend.outlivePin(NUMBER);
        host.current().resume();
        assertTrue(shows(R.string.sms_send_title));
        Host.dialog().findViewById(R.id.positive_button).performClick();
        assertTrue(Host.await(() -> shows(R.string.pinexpire), 5000));
        Host.dialog().findViewById(R.id.positive_button).performClick();

        // "Use a different number" and its confirmation go back to step one with no dialog left
        // showing, and a new number then gets its own PIN.
        step2.findViewById(R.id.new_reg_2_use_diff).performClick();
        Host.dialog().findViewById(R.id.positive_button).performClick();
        Activity step1 = host.followTo(RegistrationStepOneActivity.class);
        assertNull(Host.dialog());
        requestPin(step1, "DE", "15100000008");
        assertNotNull(backend.pin("+4915100000008"));
    }

    @Test
    public void aPinSmsArrivingOnStepOneIsVerifiedOnStepTwo() {
        Activity step2 = requestPin(stepOne(), "DE", "15100000007");
        step2.findViewById(R.id.new_reg_2_use_diff).performClick();
        Host.dialog().findViewById(R.id.positive_button).performClick();
        host.followTo(RegistrationStepOneActivity.class);

        // The SMS for the first number arrives while step one is on top. Confirming it opens step
        // two, which shows the dialog again, and confirming that reaches step three without typing
        // the PIN.
        Host.sms(SERVICE, backend.sms(NUMBER).get(0));
        assertTrue(shows(R.string.sms_send_title));
        Host.dialog().findViewById(R.id.positive_button).performClick();
        host.followTo(RegistrationStepTwoActivity.class);
        assertTrue(shows(R.string.sms_send_title));
        Host.dialog().findViewById(R.id.positive_button).performClick();
        host.followTo(RegistrationStepThreeActivity.class);
    }

    @Test
    public void aPinSmsArrivingWhileTheAppIsInTheBackgroundIsKeptAndVerifiedOnStepTwo() {
        requestPin(stepOne(), "DE", "15100000007");
        // Home pauses and stops the top activity. The SMS received in the background must be kept
        // in the login preferences under VPHO_REGISTRATION_PIN.
        host.home();
        Host.sms(SERVICE, backend.sms(NUMBER).get(0));
        assertEquals(backend.pin(NUMBER), Host.app().getSharedPreferences(VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES, 0)
                .getString(VPHOConstant.VPHO_REGISTRATION_PIN, ""));

        // resumeApp restarts the top activity and follows the app, and the kept PIN is offered in
        // the SMS dialog.
        host.resumeApp();
        assertTrue(shows(R.string.sms_send_title));
        Host.dialog().findViewById(R.id.positive_button).performClick();
        host.followTo(RegistrationStepThreeActivity.class);
    }

    @Test
    public void aKnownNumberRegisteringAgainGoesStraightToLogin() {
        // The account exists before registration. Columns 2 and 3 hold the first and last name, as
        // in Host.loggedOn.
        StackCore.User known = StackServer.get().account(NUMBER, "de");
        known.columns[2] = "Tess";
        known.columns[3] = "Ulmer";
        List<Class<?>> screens = new ArrayList<>();
        // Every activity the host brings up is recorded, so the test can check that step three
        // never appeared.
        host.onScreen = activity -> screens.add(activity.getClass());

        Activity step2 = requestPin(stepOne(), "DE", "15100000007");
        type(step2, R.id.new_reg_2_pin, backend.pin(NUMBER));
        step2.findViewById(R.id.new_reg_2_continue).performClick();
        host.followTo(WelcomeScreenActivity.class);
        assertTrue(Host.await(() -> StackServer.get().me() == known, 5000));
        Host.pass(Duration.ofSeconds(10));
        host.followTo(StartGuideActivity.class);
        assertFalse(screens.contains(RegistrationStepThreeActivity.class));
    }

    @Test
    public void stepOneChoosesNoCountryWhenTheSimCountryIsNotListed() {
        // The SIM country "xx" is expected to be missing from the country table. The field stays
        // empty, and continuing must show the nocountry dialog.
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("xx");
        Activity step1 = stepOne();
        assertEquals("", ((TextView) step1.findViewById(R.id.new_reg_country)).getText().toString());
        type(step1, R.id.new_reg_phone, "15100000007");
        step1.findViewById(R.id.new_reg_continue).performClick();
        assertTrue(shows(R.string.nocountry));
    }

    // ---- the screens, as a user drives them ----

    private Activity stepOne() {
        // Taps the launch screen's continue button and waits for step one.
        host.launch(Host.launcherIntent()).findViewById(R.id.button_continue).performClick();
        return host.followTo(RegistrationStepOneActivity.class);
    }

    /** Chooses the country from step 1's list, types the number, confirms it; step 2 after its 10 s wait. */
    private Activity requestPin(Activity step1, String country, String number) {
        choose(step1, country);
        type(step1, R.id.new_reg_phone, number);
        step1.findViewById(R.id.new_reg_continue).performClick();
        // Confirms the number in the dialog that continue opens.
        Host.dialog().findViewById(R.id.positive_button).performClick();
        Activity step2 = host.followTo(RegistrationStepTwoActivity.class);
        Host.pass(Duration.ofSeconds(10));
        return step2;
    }

    private static void choose(Activity step1, String country) {
        // The country field opens its list on a touch down rather than a click, so a single
        // ACTION_DOWN event is dispatched at 0,0.
        step1.findViewById(R.id.new_reg_country).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Host.idle();
        AlertDialog list = (AlertDialog) Host.dialog();
        int row = 0;
        // The list row is taken as the index of the code in Country.sCountries' first column,
        // which assumes the list follows the table's order. A code missing from the table runs
        // past the end of the array.
        while (!Country.sCountries[row][0].equals(country)) {
            row++;
        }
        // The item click passes no view, with position and id both set to the row.
        list.getListView().performItemClick(null, row, row);
        Host.idle();
    }

    private static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    /** Step 2's "try again": the choice of SMS (row 0) or call (row 1), then yes. */
    private static void tryAgain(Activity step2, int row) {
        step2.findViewById(R.id.new_reg_2_try_again).performClick();
        ((ListView) Host.dialog().findViewById(R.id.custom_dialog_list)).performItemClick(null, row, row);
        // Idling lets the list choice take effect before the dialog's yes is tapped.
        Host.idle();
        Host.dialog().findViewById(R.id.positive_button).performClick();
    }

    /** A dialog shows the text. */
    private static boolean shows(int text) {
        Dialog dialog = Host.dialog();
        // Compares against the visible, non-blank texts of the dialog's window. The result is
        // false when no dialog is showing.
        return dialog != null && Host.texts(dialog.getWindow().getDecorView()).contains(Host.app().getString(text));
    }
}
