/*
 * Drives InteractiveMapActivity under Robolectric against the test backend, checking the markers
 * it puts on the map, the category filter dialog, the details dialog opened from an info window,
 * and the error dialog. Each test resets the backend in setUp and may override one answer before
 * calling start(), because the activity's loading begins when the activity is set up. Markers,
 * list rows and dialogs appear asynchronously, so the tests wait on a condition before asserting.
 */
package com.jalsano.jalsano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/** The interactive map of the sample's "Plan" block. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveMapActivityTest {

    /**
     * Reset before each test so that an answer overridden by one test does not reach the next.
     */
    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
    }

    /**
     * setup() takes the activity through create, start and resume. The "map_title" extra is what
     * the toolbar title shows, asserted as "Plan" in the first test.
     */
    private InteractiveMapActivity start() {
        return Robolectric.buildActivity(InteractiveMapActivity.class,
                new Intent().putExtra("map_title", "Plan")).setup().get();
    }

    /**
     * Flattens each marker into "title / snippet". A marker without a snippet yields the literal
     * text "null" through string concatenation, which the first test's expected list relies on for
     * the park.
     */
    private static List<String> shown(GoogleMap map) {
        List<String> shown = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            shown.add(marker.getTitle() + " / " + marker.getSnippet());
        }
        return shown;
    }

    @Test
    public void showsCheckedCategoriesMarkersFiltersAndOpensDetails() {
        InteractiveMapActivity activity = start();
        assertEquals("Plan", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.interactive_map)).getMap();
        // Markers are added only after the block's data arrives, so the test waits for the first
        // one.
        Wait.until(() -> map.getMarkers().size() > 0);
        // The museum's category is not in the block; the park without desc has no snippet.
        assertEquals(List.of("Jardin des Plantes / <b>Ouvert</b> de 8h à 19h", "Parc du Château / null",
                "Marché couvert / Mercredi et samedi"), shown(map));

        // The filter lists the labels (an empty label falls back to the name), all checked.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The filter is reached through the first toolbar menu item, which opens the multi-choice
        // dialog read below.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = filter.getListView();
        // Waits until both category rows are laid out, because the dialog's list is populated
        // after it is shown.
        Wait.until(() -> list.getChildCount() == 2);
        assertArrayEquals(new Object[]{"Parcs et jardins", "marches"},
                new Object[]{list.getAdapter().getItem(0), list.getAdapter().getItem(1)});
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
        // Unchecking row 0 ("Parcs et jardins") leaves only the market category, so the three
        // markers drop to one.
        list.performItemClick(null, 0, 0);
        Wait.until(() -> map.getMarkers().size() == 1);
        assertEquals(List.of("Marché couvert / Mercredi et samedi"), shown(map));

        // The marker's info window opens its details.
        map.clickInfoWindow(map.getMarkers().get(0));
        // Lets the fragment transaction commit before the details fragment is looked up by its
        // "launch" tag.
        Wait.idle(100);
        DialogFragment details = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("launch");
        assertTrue(details.getDialog().isShowing());
        assertEquals("Marché couvert", ((TextView) details.getView().findViewById(R.id.text_title)).getText().toString());
        // The snippet is shown with a "Déscription : " prefix in the details dialog, unlike on the
        // marker.
        assertEquals("Déscription : Mercredi et samedi",
                ((TextView) details.getView().findViewById(R.id.text_snippet)).getText().toString());
    }

    @Test
    public void categoryWhoseImageFailedStillShowsItsMarkers() {
        // The park category's icon request gets a 404, yet all three markers must still appear.
        backend.answer("icons/parc.png", 404, "Introuvable");
        InteractiveMapActivity activity = start();
        GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.interactive_map)).getMap();
        Wait.until(() -> map.getMarkers().size() == 3);
    }

    @Test
    public void showsTheServedErrorBody() {
        // A 500 on the block request makes the dialog show the served body without its "Error: "
        // prefix, under a fixed title.
        backend.answer("get_map_block", 500, "Error: Carte introuvable");
        start();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Une erreur est survenue", ((TextView) dialog.findViewById(
                android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Carte introuvable", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
