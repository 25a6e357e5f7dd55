/*
 * Checks the price-check screen opened from the Profile tab of a logged-on ActiveFrame. Choosing a
 * country, typing a number and continuing either shows the rate and the full number, or a dialog
 * for an unknown prefix or a malformed number. The result row then starts a call, or offers to buy
 * credit when there is none. screen() idles and re-reads the Profile tab's current child on every
 * use, because the screen shown inside the tab changes as the test moves on.
 */
package com.altetia.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altetia.R;
import com.altetia.bean.Country;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.standin.Backend;
import com.altetia.standin.StackServer;
import com.altetia.ui.call.VoiceCallActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class CheckPriceTest {
    private final Host host = new Host();
    private final Backend backend = Backend.start();
    /**
     * Set by priceScreen() to the ActiveFrame that loggedOn returns.
     */
    private Activity frame;

    @Test
    public void thePriceOfANumberIsShownByItsPrefixAndTheNumberCalled() {
        // Gives credit to the account that loggedOn logs on, so the call row starts a call instead
        // of the credit dialog the third test expects.
        StackServer.get().setCredit("VN4915100000001", 73500);
        priceScreen();
        // Country codes are matched ignoring case, so "de" finds the table's entry.
        chooseCountry("de");
        type("015112345678");
        screen().findViewById(R.id.bt_checkprice_continue).performClick();

        assertTrue(Host.await(() -> screen().findViewById(R.id.lay_checkresult).getVisibility() == View.VISIBLE, 5000));
        assertEquals("Germany: $ 0.079", text(R.id.countryrates));
        // The typed leading 0 is dropped: country code 49 plus "15112345678" gives
        // "+4915112345678".
        assertEquals("+4915112345678", text(R.id.phonenumber));
        screen().findViewById(R.id.lay_callnumber).performClick();
        Host.idle();
        // The call starts in the Call tab, and the server sees an active call to the full number.
        assertTrue(Host.tabScreen(frame, "Call") instanceof VoiceCallActivity);
        assertTrue(Host.await(() -> StackServer.get().activeCall("+4915112345678") != null, 5000));
    }

    @Test
    public void anUnknownPrefixHasNoPriceAndAMalformedNumberIsRefused() {
        priceScreen();
        chooseCountry("jp");
        type("312345678");
        screen().findViewById(R.id.bt_checkprice_continue).performClick();
        // No rate is found for this Japanese number, so the checkpricenoretrieve dialog appears
        // and is dismissed.
        assertTrue(Host.await(() -> dialogSays(R.string.checkpricenoretrieve), 5000));
        Host.dialog().findViewById(R.id.positive_button).performClick();

        // A 4-digit number is refused before any lookup: a dialog asks the user to check it, and
        // the result layout stays GONE.
        type("1234");
        screen().findViewById(R.id.bt_checkprice_continue).performClick();
        assertTrue(dialogSays(R.string.areusurephone));
        assertEquals(View.GONE, screen().findViewById(R.id.lay_checkresult).getVisibility());
    }

    @Test
    public void withoutCreditTheNumberOffersToBuyCreditUnderItsTitle() {
        priceScreen();
        chooseCountry("de");
        type("15112345678");
        screen().findViewById(R.id.bt_checkprice_continue).performClick();
        assertTrue(Host.await(() -> screen().findViewById(R.id.lay_checkresult).getVisibility() == View.VISIBLE, 5000));
        screen().findViewById(R.id.lay_callnumber).performClick();

        // Without setCredit the dialog shows both the dialpad_alert title and the problemhappen
        // text. Its positive button opens CreditPurchaseActivity within the Profile tab.
        assertTrue(dialogSays(R.string.dialpad_alert));
        assertTrue(dialogSays(R.string.problemhappen));
        Host.dialog().findViewById(R.id.positive_button).performClick();
        assertTrue(screen() instanceof CreditPurchaseActivity);
    }

    @Test
    public void theSimCountryIsPrefilledOnlyWhenTheTableHasIt() {
        TelephonyManager phone = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimCountryIso("it");
        priceScreen();
        assertEquals("Italy", text(R.id.checkprice_country));
        assertEquals("+39", text(R.id.checkprice_phonecode));

        // The SIM country is changed, then the screen is left with Back and opened again from the
        // Profile list, so the prefill runs again and finds no entry.
        shadowOf(phone).setSimCountryIso("xx");
        screen().onBackPressed();
        Host.tabScreen(frame, "Profile").findViewById(R.id.lay_price).performClick();
        assertEquals("", text(R.id.checkprice_country));
    }

    private void priceScreen() {
        frame = host.loggedOn();
        ((TabActivity) frame).getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
        StackServer.get().drain();
        screen().findViewById(R.id.lay_price).performClick();
    }

    private Activity screen() {
        // Idling first lets pending tab and screen changes land before the current child is read.
        Host.idle();
        return Host.tabScreen(frame, "Profile");
    }

    /** Touches the country field and picks the country from the list it opens. */
    private void chooseCountry(String prefix) {
        screen().findViewById(R.id.checkprice_country).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Host.idle();
        ListView list = ((AlertDialog) Host.dialog()).getListView();
        int row = 0;
        while (!Country.sCountries[row][0].equalsIgnoreCase(prefix)) {
            row++;
        }
        // The row's view is built from the adapter and passed with the click, unlike
        // RegistrationTest, which passes null.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Host.idle();
    }

    private void type(String number) {
        ((EditText) screen().findViewById(R.id.checkprice_phone)).setText(number);
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private static boolean dialogSays(int text) {
        // With no dialog showing the list is empty, so the check is false instead of throwing.
        List<String> texts = Host.dialog() == null ? List.of() : Host.texts(Host.dialog().getWindow().getDecorView());
        return texts.contains(Host.app().getString(text));
    }
}
