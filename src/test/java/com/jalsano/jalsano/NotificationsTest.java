/*
 * Opens NotificationsActivity against the reset backend and checks the row views its list adapter
 * builds and the intents or dialogs that row clicks produce. The default time zone is pinned to
 * Europe/Paris in setUp and restored in tearDown, since the date and hour texts are asserted as
 * fixed strings. In the served data, row 0 opens a web page, row 1 a category screen and row 2 the
 * home screen. open() builds a fresh screen and returns one row view for the click tests.
 */
package com.jalsano.jalsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Past notifications and where a row leads. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Captured when the test instance is built, before setUp changes it, so tearDown restores the
     * zone the JVM started with.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Backend backend;
    private NotificationsActivity screen;
    private ListView list;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Replaces screen and list on each call. The adapter is set only once the notifications have
     * loaded, hence the wait; a null convertView makes getView inflate a new row.
     */
    private View open(int position) {
        screen = Robolectric.setupActivity(NotificationsActivity.class);
        list = screen.findViewById(R.id.notifsList);
        Wait.until(() -> list.getAdapter() != null);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsNotificationsAndWebRowOpensItsPage() {
        View row = open(0);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Coupure d'eau", text(row, R.id.notifTitle));
        assertEquals("Rue des Lilas de 9h à 12h", text(row, R.id.notifContent));
        // "10 Jun" and "09:30" are the first notification's timestamp rendered in the Paris zone
        // set in setUp.
        assertEquals("10 Jun", text(row, R.id.notifDate));
        assertEquals("09:30", text(row, R.id.notifHour));
        assertEquals(View.GONE, screen.findViewById(R.id.progressBarNotifs).getVisibility());

        // The web row starts its ACTION_VIEW intent at once, so it is read without waiting.
        list.performItemClick(row, 0, 0);
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.smart-town.example/pages/eau.html", page.getDataString());
    }

    @Test
    public void apptabRowOpensCategoryAndAccueilRowOpensHome() {
        View row = open(1);
        assertEquals("14:05", text(row, R.id.notifHour));
        list.performItemClick(row, 1, 1);
        // The category row first fetches the home data, so its intent appears only after that
        // request completes.
        Wait.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent category = shadowOf(screen).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("Signalement", category.getStringExtra("title"));
        assertEquals("[{\"type\":\"report\",\"title\":\"Voirie\"},{\"type\":\"report\",\"title\":\"Éclairage public\"}]", category.getStringExtra("blocks"));
        // The notifications screen finishes itself after launching the category.
        assertTrue(screen.isFinishing());

        row = open(2);
        list.performItemClick(row, 2, 2);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failingCategoryRequestShowsErrorDialogAndHidesTheSpinner() {
        // Failing the home request makes row 1's follow-up fail: the served body is shown and the
        // spinner is hidden again.
        backend.answer("mobile_app/home", 500, "Service indisponible");
        View row = open(1);
        list.performItemClick(row, 1, 1);
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Service indisponible", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.progressBarNotifs).getVisibility());
    }

    @Test
    public void failingRequestShowsErrorDialog() {
        backend.answer("get_past_notifs", 500, "Service indisponible");
        screen = Robolectric.setupActivity(NotificationsActivity.class);
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Une erreur est survenue", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Service indisponible", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog closes the screen. Wait.idle(0) runs the pending main-thread work
        // before the finishing flag is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.idle(0);
        assertTrue(screen.isFinishing());
    }
}
