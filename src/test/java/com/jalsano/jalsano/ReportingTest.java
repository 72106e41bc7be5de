/*
 * Drives the reporting screens under Robolectric against a local Backend, from a category list
 * through the description and send screens to the report the server receives. setUp gives every
 * test the same device: location permissions granted, a last known GPS fix at latitude 49.02, and
 * two addresses that the shadowed Geocoder returns by latitude. Robolectric only records the
 * activities and services a screen starts, so the helpers replay each recorded intent by hand.
 * sendScreen builds the next screen, and lookUpAddress runs the address service until its answer
 * fills the fields. Wait runs the main looper between steps so background replies get delivered.
 */
package com.jalsano.jalsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsano.jalsano.models.commons.User;
import com.jalsano.jalsano.models.services.FetchAddressIntentService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import backend.Backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A report from the Signalement category to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportingTest.TownGeocoder.class)
public class ReportingTest {

    /** The device's geocoder (Robolectric's keeps its answer per instance, out of the service's reach). */
    @Implements(Geocoder.class)
    public static class TownGeocoder {
        /**
         * Keyed by latitude alone, so any longitude at a known latitude gets that address, and the
         * key must match exactly (49.02 from the fix, 49.03 from the map click). Static, so every
         * geocoder instance shares it and it outlives a test; setUp puts the same two entries
         * again each time.
         */
        static final Map<Double, Address> places = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The max argument is ignored: the answer holds one address, or is empty for an
            // unknown latitude.
            Address place = places.get(latitude);
            return place == null ? Collections.<Address>emptyList() : Collections.singletonList(place);
        }
    }

    private Backend backend;
    private Application app;

    @Before
    public void setUp() {
        backend = Backend.start();
        // reset clears what an earlier test left on the shared server; the second test also relies
        // on it to drop the 500 answer it set.
        backend.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the screens read the location without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The GPS fix resolves to the first address; its line carries the town after a comma, yet
        // the street field is expected to hold only "12 rue Chartraine". The second address is
        // reached only by picking latitude 49.03 on the map.
        place(49.02, "12 rue Chartraine, Évreux", "27000", "Évreux");
        place(49.03, "3 place du Général de Gaulle", "27001", "Évreux Nord");
        // Robolectric's LocationManager hands this fix back as the last known GPS position, where
        // the geolocation lookup starts.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(49.02);
        fix.setLongitude(1.15);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static void place(double latitude, String line, String zip, String city) {
        Address address = new Address(Locale.FRANCE);
        address.setAddressLine(0, line);
        address.setPostalCode(zip);
        address.setLocality(city);
        TownGeocoder.places.put(latitude, address);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reportFromSignalementReachesServerAndClosesBothScreens() throws Exception {
        // Two report blocks; clicking position 1 opens the second, so "Éclairage public" becomes
        // both the toolbar title and the report's category.
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, new Intent(app, CategoryActivity.class)
                .putExtra("title", "Signalement")
                .putExtra("blocks", "[{\"type\":\"report\",\"title\":\"Voirie\"},{\"type\":\"report\",\"title\":\"Éclairage public\"}]"))
                .setup().get();
        ListView blocks = category.findViewById(R.id.categoryList);
        blocks.performItemClick(null, 1, 1);
        // The list's click is only recorded as an intent; replaying it builds the description
        // screen with the same extras.
        ReportingActivity reporting = Robolectric.buildActivity(ReportingActivity.class, shadowOf(category).getNextStartedActivity()).setup().get();
        assertEquals("Éclairage public", text(reporting, R.id.toolbar_title));
        ((EditText) reporting.findViewById(R.id.reportingDescription)).setText("Lampadaire éteint ");

        // The photo button must ask for ACTION_GET_CONTENT; the picker's answer is faked by
        // registering a 40 by 30 black JPEG made with ImageIO under a media Uri and returning it
        // as an OK result.
        reporting.findViewById(R.id.reportingPhoto).performClick();
        Intent pick = shadowOf(reporting).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(reporting).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        ReportingSendActivity send = sendScreen(reporting);
        send.findViewById(R.id.reportingGeoloc).performClick();
        lookUpAddress(send);
        assertEquals("12 rue Chartraine", text(send, R.id.reportingStreet));
        assertEquals("27000", text(send, R.id.reportingZipCode));
        assertEquals("Évreux", text(send, R.id.reportingCity));
        ((EditText) send.findViewById(R.id.reportingEmail)).setText("jean@town.example");
        send.findViewById(R.id.reportingSubmit).performClick();
        // Waiting for the screen to finish lets the upload complete before the server's record is
        // read.
        Wait.until(send::isFinishing);

        Backend.Report report = backend.reports().get(0);
        assertEquals("12 rue Chartraine", report.parts.get("report[addr]"));
        assertEquals("27000", report.parts.get("report[zip]"));
        assertEquals("Évreux", report.parts.get("report[city]"));
        assertEquals("jean@town.example", report.parts.get("report[sender_email]"));
        assertEquals("Éclairage public", report.parts.get("report[reportCat]"));
        // Typed with a trailing space, the description arrives without it.
        assertEquals("Lampadaire éteint", report.parts.get("report[desc]"));
        assertEquals("1", report.parts.get("reportType"));
        // A JPEG starts with bytes FF D8; masking with 0xFF undoes Java's signed bytes (FF is -1
        // as a byte and would sign-extend), and FF shifted left 8 OR D8 gives 0xFFD8.
        assertEquals(0xFFD8, (report.picture[0] & 0xFF) << 8 | report.picture[1] & 0xFF);
        assertEquals(app.getString(R.string.reportingSendOK), ShadowToast.getTextOfLatestToast());
        assertEquals("jean@town.example", User.getInstance().getEmail(app));
        // Handing the send screen's result back makes the description screen finish too, closing
        // both screens.
        shadowOf(reporting).receiveResult(send.getIntent(), Activity.RESULT_OK, shadowOf(send).getResultIntent());
        assertTrue(reporting.isFinishing());

        // A new send screen from the same description screen offers the stored email both
        // prefilled and as the first autocomplete suggestion.
        AutoCompleteTextView email = sendScreen(reporting).findViewById(R.id.reportingEmail);
        assertEquals("jean@town.example", email.getText().toString());
        assertEquals("jean@town.example", email.getAdapter().getItem(0));
    }

    @Test
    public void badEmailMissingAddressAndRefusalSendNothing() {
        // No geolocation here, so street, zip and city stay empty until typed below.
        ReportingSendActivity send = sendScreen(null);
        EditText email = send.findViewById(R.id.reportingEmail);
        // An empty email and one without a domain both stop at the email check with the same
        // error.
        for (String bad : new String[] {"", "jean@"}) {
            email.setText(bad);
            send.findViewById(R.id.reportingSubmit).performClick();
            assertEquals("Email invalide", email.getError().toString());
        }
        email.setText("jean@town.example");
        send.findViewById(R.id.reportingSubmit).performClick();
        // With a valid email but no address, a dialog titled with the missing-information text
        // appears instead of a send.
        assertEquals(app.getString(R.string.reportingErrorInfos), dialogTitle());
        // 300 ms of looper runs give any stray request time to reach the server before checking
        // that none went to /reports.
        Wait.idle(300);
        assertFalse(backend.requests().toString().contains("/reports"));

        ((EditText) send.findViewById(R.id.reportingStreet)).setText("12 rue Chartraine");
        ((EditText) send.findViewById(R.id.reportingZipCode)).setText("27000");
        ((EditText) send.findViewById(R.id.reportingCity)).setText("Évreux");
        // The server now answers reports with 500, so this submit must end on the failure toast
        // and leave the screen open.
        backend.answer("reports", 500, "{}");
        send.findViewById(R.id.reportingSubmit).performClick();
        Wait.until(() -> app.getString(R.string.reportingSendKo).equals(ShadowToast.getTextOfLatestToast()));
        // After reset the same form is sent again and succeeds, carrying the hand-typed city.
        backend.reset();
        send.findViewById(R.id.reportingSubmit).performClick();
        Wait.until(send::isFinishing);
        assertEquals("Évreux", backend.reports().get(0).parts.get("report[city]"));
    }

    @Test
    public void pointPickedOnTheMapFillsItsAddress() {
        ReportingSendActivity send = sendScreen(null);
        send.findViewById(R.id.reportingGeoloc).performClick();
        lookUpAddress(send);
        // The click point (0, 0) is not what gets passed on: the picker opens at the located
        // latitude 49.02.
        map(send).clickMap(new LatLng(0, 0));
        Intent open = shadowOf(send).getNextStartedActivity();
        assertEquals(49.02, open.getDoubleExtra("latitude", 0), 0);

        ReportingMapActivity picker = Robolectric.buildActivity(ReportingMapActivity.class, open).setup().get();
        // Latitude 49.03 is the key of the second address.
        map(picker).clickMap(new LatLng(49.03, 1.16));
        picker.findViewById(R.id.reportingValidate).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result goes back to the send screen, which starts a new address lookup for
        // the chosen point.
        shadowOf(send).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        lookUpAddress(send);
        assertEquals("3 place du Général de Gaulle", text(send, R.id.reportingStreet));
        assertEquals("27001", text(send, R.id.reportingZipCode));
        assertEquals("Évreux Nord", text(send, R.id.reportingCity));
    }

    /** Goes on from the description screen (a new one when null). */
    private static ReportingSendActivity sendScreen(ReportingActivity reporting) {
        if (reporting == null) {
            // The fresh description screen is for category "Voirie", with its index given as the
            // string "0".
            reporting = Robolectric.buildActivity(ReportingActivity.class, new Intent().putExtra("reportCat", "Voirie").putExtra("index", "0")).setup().get();
        }
        reporting.findViewById(R.id.reportingContinue).performClick();
        return Robolectric.buildActivity(ReportingSendActivity.class, shadowOf(reporting).getNextStartedActivity()).setup().get();
    }

    /** Runs the address service the screen started, as the system would, until the fields fill. */
    private void lookUpAddress(ReportingSendActivity send) {
        // With 0 ms, idle runs the main looper exactly once, so the location answer is handled and
        // the service start recorded.
        Wait.idle(0);
        // Robolectric records started services without running them; the recorded intent must name
        // FetchAddressIntentService.
        Intent lookup = shadowOf(app).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), lookup.getComponent().getClassName());
        EditText street = send.findViewById(R.id.reportingStreet);
        // Clearing the street makes the wait below pass only on this lookup's answer; in the map
        // test the street already holds the first address.
        street.setText("");
        // Creates the service and delivers the lookup intent through its start command (flags 0,
        // start id 1), as the system would.
        Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).create().startCommand(0, 1);
        Wait.until(() -> street.length() > 0);
    }

    private static GoogleMap map(Activity activity) {
        // The send screen and the map picker both hold the map in a MapFragment with this id; the
        // GoogleMap here has clickMap, which calls the listener the screen registered.
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.activity_reporting_map)).getMap();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogTitle() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is the support library's AlertDialog, so its title is found by the appcompat
        // alertTitle id.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
