/*
 * Covers the directory search reached from the friends list. search opens the search screen, types
 * the name, can pick a country from the country dialog, and starts the search. The tests then
 * check the result list, the candidate profile and its add request, the not-found dialog, and a
 * result photo that arrives after the list. StackServer answers the searches and can hold back
 * photos to produce that late arrival.
 */
package com.altetia.ui.contact;

import static com.altetia.ui.contact.Screens.contacts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.altetia.R;
import com.altetia.host.Host;
import com.altetia.host.HostRunner;
import com.altetia.standin.StackServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h760dp") // a phone tall enough to show every row of the lists
public class ContactSearchTest {
    private final Host host = new Host();

    /** From the friends list to the directory search, with the name typed and the country picked (null: any). */
    private SearchActivity search(Activity frame, String name, String country) {
        contacts(frame, ContactListActivity.class).findViewById(R.id.btwithcross).performClick();
        contacts(frame, AddFriendsActivity.class).findViewById(R.id.btnSearch).performClick();
        SearchActivity search = contacts(frame, SearchActivity.class);
        ((EditText) search.findViewById(R.id.searchstr)).setText(name);
        if (country != null) {
            long now = SystemClock.uptimeMillis();
            // The country list dialog is opened by dispatching a raw ACTION_DOWN at the field.
            search.findViewById(R.id.country).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            ListView countries = ((AlertDialog) Host.dialog()).getListView();
            ListAdapter rows = countries.getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                // Each adapter item is a SearchCountry. The matching row is clicked by its
                // position, with a null view and the position as its id.
                if (((SearchCountry) rows.getItem(i)).getCountry().equals(country)) {
                    countries.performItemClick(null, i, i);
                }
            }
            // Lets the choice reach the screen before the search starts.
            Host.idle();
        }
        search.findViewById(R.id.startsearch).performClick();
        return search;
    }

    @Test
    public void searchByNameAndCountryThenSendTheRequestFromTheCandidateProfile() {
        Activity frame = host.loggedOn();
        search(frame, "id", "United Kingdom"); // "id": Anna Schmidt in Germany and David Brown in the United Kingdom

        ListView results = contacts(frame, SearchResultListActivity.class).getListView();
        // One result is left, since the country drops the German match that the name alone also
        // finds.
        assertEquals(Arrays.asList("David Brown", "United Kingdom"), Host.texts(results));
        Screens.tap(results, "David Brown");
        CandidateProfileActivity candidate = contacts(frame, CandidateProfileActivity.class);
        assertTrue(Host.texts(candidate).containsAll(Arrays.asList("David Brown", "United Kingdom", "London", "Male")));

        candidate.findViewById(R.id.addcontact).performClick();
        // Adding needs a confirmation that may take up to eight seconds to show. Once confirmed,
        // the candidate is listed as pending and the server entry becomes 2.
        Screens.awaitDialog(Host.app().getString(R.string.addcontact_alert), 8000);
        Host.dialog().findViewById(R.id.positive_button).performClick();
        assertTrue(Host.await(() -> Host.texts(contacts(frame, ContactListActivity.class).getListView())
                .containsAll(Arrays.asList("David Brown", "Waiting for their answer")), 3000));
        assertEquals(Integer.valueOf(2), StackServer.get().me().contacts.get("VN447700900004"));
    }

    @Test
    public void aNameNobodyHasShowsNotFound() {
        Activity frame = host.loggedOn();
        search(frame, "Zoe", null);
        Screens.awaitDialog(Host.app().getString(R.string.search_nofound), 5000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aResultsPhotoShowsWhenItArrivesAfterTheList() {
        Activity frame = host.loggedOn();
        StackServer.get().holdPhotos(true); // a slow network: Emma's photo comes after the results
        search(frame, "Emma", null);
        ListView results = contacts(frame, SearchResultListActivity.class).getListView();
        // With photos held, the first row shows the placeholder. After release, the row already on
        // screen must change without a new search.
        assertFalse(showsThePhoto(results));

        StackServer.get().holdPhotos(false);
        assertTrue(Host.await(() -> showsThePhoto(results), 3000));
    }

    /** Whether the first row's picture is Emma's photo (a red disc) rather than the grey placeholder. */
    private static boolean showsThePhoto(ListView results) {
        Bitmap photo = ((BitmapDrawable) ((ImageView) results.getChildAt(0).findViewById(android.R.id.icon)).getDrawable()).getBitmap();
        // Samples the centre pixel. Red above 150 with green below 100 counts as the red photo. A
        // grey pixel has equal channels, so it cannot pass both tests.
        int pixel = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        return Color.red(pixel) > 150 && Color.green(pixel) < 100;
    }
}
