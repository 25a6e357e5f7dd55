/*
 * Robolectric tests of the app's launch, run under HostRunner. One launches the launcher intent on
 * a first start and checks the first-run screen's texts, and that Continue starts registration
 * step one and finishes the splash. The other marks the native library as not ready, then checks
 * that Boot shows an error dialog with OK and Support buttons and starts no other activity.
 */
package com.altetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;

import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.ui.registration.RegistrationStepOneActivity;
import com.altetia.ui.registration.SplashScreenActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HostRunner.class)
public class BootTest {
    private final Host host = new Host();

    @Test
    public void firstStartShowsTheFirstRunScreenWhoseContinueOpensRegistration() {
        Activity splash = host.launch(Host.launcherIntent());
        assertTrue(splash instanceof SplashScreenActivity);
        assertTrue(Host.texts(splash).containsAll(Arrays.asList("Continue", "Privacy policy")));

        splash.findViewById(R.id.button_continue).performClick();
        // getNextStartedActivity returns the intent the splash started without running it, so the
        // target is checked by its class name.
        assertEquals(RegistrationStepOneActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutTheLibraryBootShowsTheErrorDialogAndStartsNothing() {
        // The flag is set before the launch so that Boot sees it when it starts.
        NativeLib.isLibraryReady = false;
        Activity boot = host.launch(Host.launcherIntent());

        assertTrue(boot instanceof Boot);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = Host.texts(dialog.getWindow().getDecorView());
        assertTrue(texts.contains("A problem happened"));
        assertTrue(texts.contains("The calling library could not be loaded on this device."));
        assertEquals("OK", ((Button) dialog.findViewById(R.id.negative_button)).getText().toString());
        assertEquals("Support", ((Button) dialog.findViewById(R.id.positive_button)).getText().toString());
        // A null next-started intent shows that Boot opened no other screen.
        assertNull(shadowOf(boot).getNextStartedActivity());
    }
}
