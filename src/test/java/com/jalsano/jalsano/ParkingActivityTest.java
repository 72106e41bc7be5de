/*
 * Starts ParkingActivity against the test backend and checks the street polylines it draws, the
 * slide-in legend, and the error path when the transactions request fails. After setup the main
 * looper is advanced one second before the map is read. Polylines and dialogs come from
 * asynchronous requests and are awaited by condition.
 */
package com.jalsano.jalsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/** The sample's three streets coloured by the share of their spots still paid for. */
@RunWith(RobolectricTestRunner.class)
public class ParkingActivityTest {

    @Test
    public void coloursStreetsByOccupancyAndShowsTheLegend() {
        Backend.start().reset();
        ParkingActivity activity = Robolectric.buildActivity(ParkingActivity.class).setup().get();
        // Advances the main looper by one second so that work posted with a delay during startup
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GoogleMap map = ((MapFragment) activity.getFragmentManager()
                .findFragmentById(R.id.activity_reporting_map)).getMap();
        Wait.until(() -> map.getPolylines().size() == 3);
        // Harpe: 2 running of 10 spots; Chartraine: 2 of 4 (one ended, one began before yesterday);
        // Sepmanville: 3 of 3.
        List<Integer> colours = new ArrayList<>();
        for (PolylineOptions polyline : map.getPolylines()) {
            colours.add(polyline.getColor());
            // Each street is drawn as a single segment between two points.
            assertEquals(2, polyline.getPoints().size());
        }
        // Occupancy traced from the sample: Harpe 2/10 = 20% gives green, Chartraine 2/4 = 50%
        // gives yellow, Sepmanville 3/3 = 100% gives red, in the order the polylines were added.
        assertEquals(List.of(Color.GREEN, Color.YELLOW, Color.RED), colours);

        RelativeLayout legend = activity.findViewById(R.id.legendLayout);
        View button = activity.findViewById(R.id.btnLegend);
        // The legend starts above its resting place (negative translation). The value is kept so
        // the test can check that closing returns it exactly there.
        float hidden = legend.getTranslationY();
        assertTrue(hidden < 0);
        button.performClick();
        // Gives the show animation 500 ms to finish before alpha and translation are read.
        Wait.idle(500);
        assertEquals(1f, legend.getAlpha(), 0f);
        assertEquals(0f, legend.getTranslationY(), 0f);
        assertEquals(View.GONE, button.getVisibility());
        activity.findViewById(R.id.btnCloseLegend).performClick();
        Wait.idle(500);
        assertEquals(hidden, legend.getTranslationY(), 0f);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void failedTransactionsRequestHidesTheSpinnerAndShowsAnError() {
        Backend.start().reset();
        // Overrides only the transactions request with a 500, after the reset.
        Backend.start().answer("sendExportTransactions", 500, "Service indisponible");
        ParkingActivity activity = Robolectric.buildActivity(ParkingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        // This screen shows a fixed retry message rather than the served body.
        assertEquals("Veuillez recommencer", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Only the screen's layout is left in the content view: the spinner's overlay is gone.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
