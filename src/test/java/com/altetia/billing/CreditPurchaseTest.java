/*
 * Checks the credit purchase screen opened from the Profile tab of a logged-on frame. Its product
 * list is loaded from the backend, and a purchase counts only once
 * ResponseHandler.purchaseResponse reports it. If the product list fails to load, a noproduct
 * dialog appears and the list stays empty. screen() idles and re-reads the tab's current child on
 * each use.
 */
package com.altetia.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.widget.ListView;

import com.altetia.R;
import com.altetia.constant.VPHOConstant;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.standin.Backend;
import com.altetia.standin.StackServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class CreditPurchaseTest {
    private final Host host = new Host();
    private final Backend backend = Backend.start();
    private Activity frame;

    @Test
    public void theProductsComeFromTheBackendAndOnlyAReportedPurchaseIsAccepted() {
        creditScreen();
        ListView products = ((ListActivity) screen()).getListView();
        // The product list loads from other threads, so the test waits up to 10 s for the adapter
        // to hold four entries.
        assertTrue(Host.await(() -> products.getAdapter() != null && products.getAdapter().getCount() == 4, 10000));
        // The first four rendered texts are two products, each shown as a title followed by a
        // price.
        assertTrue(Host.await(() -> Host.texts(products).size() >= 4 && Host.texts(products).subList(0, 4).equals(Arrays.asList("5 $ of call credit", "$4.99",
                "10 $ of call credit", "$9.99")), 5000));

        // Tapping a product shows no dialog by itself. The paymentaccepted dialog appears only
        // after the purchase is reported as PURCHASED for "credit_5".
        products.performItemClick(products.getChildAt(0), 0, 0);
        Host.idle();
        assertNull(Host.dialog());
        ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "credit_5", 1, System.currentTimeMillis(), "");
        Host.idle();
        assertTrue(dialogTexts().contains(Host.app().getString(R.string.paymentaccepted)));
    }

    @Test
    public void aFailedProductListShowsTheNoProductDialog() {
        frame = host.loggedOn();
        // Stores a different login name after logging on; the product list requested under this
        // name is expected to fail.
        Host.app().getSharedPreferences(VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES, 0).edit()
                .putString(VPHOConstant.VPHO_LOGIN_USER_NAME, "VN4900000000000").commit();
        openCredit();

        assertTrue(Host.await(() -> Host.dialog() != null && dialogTexts().contains(Host.app().getString(R.string.noproduct)), 10000));
        // After the failure the list shows no rows.
        assertEquals(0, ((ListActivity) screen()).getListView().getChildCount());
    }

    private void creditScreen() {
        frame = host.loggedOn();
        openCredit();
    }

    private void openCredit() {
        ((TabActivity) frame).getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
        StackServer.get().drain();
        screen().findViewById(R.id.lay_credit).performClick();
    }

    private Activity screen() {
        Host.idle();
        return Host.tabScreen(frame, "Profile");
    }

    private static List<String> dialogTexts() {
        return Host.texts(Host.dialog().getWindow().getDecorView());
    }
}
