/*
 * Drives the notification settings screen under Robolectric against the local Backend, checking
 * that its switches follow the categories the server serves and that toggles, the submitted
 * profile and a failed load reach the server or the user. Before each test a registration id is
 * stored in the app's preferences; the backend's per-device selections and profile are read back
 * under that id. open starts a fresh screen and waits until the switches are built and the
 * progress dialog is hidden. click waits the same way after a toggle, so each check sees the state
 * after the post and the reload.
 */
package com.jalsano.jalsano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalsano.jalsano.models.commons.User;

import backend.Backend;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Notification settings (categories, all-switch, name and email, contact, rating). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String REG = "reg-settings";
    private Backend backend;
    private UserPushCategoriesActivity screen;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
        // commit writes at once, so the id is stored before any screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(Jalsano.JALSANO_PREFS, 0).edit().putString("fcm_registration_id", REG).commit();
    }

    private LinearLayout open() {
        screen = Robolectric.setupActivity(UserPushCategoriesActivity.class);
        LinearLayout switches = screen.findViewById(R.id.notifCatlayout);
        // A loaded screen has at least one switch and no showing dialog; waiting on both keeps
        // checks off a half-loaded list.
        Wait.until(() -> switches.getChildCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return switches;
    }

    /** Clicks a switch and waits for the post and the reload to close the progress dialog. */
    private void click(CompoundButton button) {
        button.performClick();
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Compares the first checked.length switches in layout order, then the all-switch, with the
     * expected states.
     */
    private void assertChecked(LinearLayout switches, boolean all, Boolean... checked) {
        for (int i = 0; i < checked.length; i++) {
            assertEquals(checked[i], ((CompoundButton) switches.getChildAt(i)).isChecked());
        }
        assertEquals(all, ((CompoundButton) screen.findViewById(R.id.notificationsAll)).isChecked());
    }

    @Test
    public void switchesFollowServedCategoriesAndPostChanges() {
        LinearLayout switches = open();
        assertEquals(3, switches.getChildCount());
        assertEquals("Culture", ((CompoundButton) switches.getChildAt(1)).getText().toString());
        // At first the first and third categories are on and Culture is off, so the all-switch is
        // off.
        assertChecked(switches, false, true, false, true);

        // Turning Culture on selects every category: the reload turns the all-switch on.
        click((CompoundButton) switches.getChildAt(1));
        assertEquals(new HashSet<>(Arrays.asList("Travaux", "Culture", "Alertes")), new HashSet<>(backend.selectedCategories(REG)));
        assertChecked(switches, true, true, true, true);

        CompoundButton all = screen.findViewById(R.id.notificationsAll);
        // Turning the all-switch off empties the server's selection and every switch; turning it
        // on again selects all three.
        click(all);
        assertTrue(backend.selectedCategories(REG).isEmpty());
        assertChecked(switches, false, false, false, false);
        click(all);
        assertEquals(3, backend.selectedCategories(REG).size());
        assertChecked(switches, true, true, true, true);
    }

    @Test
    public void submittedNameAndEmailAreStoredAndShownAgain() {
        open();
        ((EditText) screen.findViewById(R.id.userFirstName)).setText("Marie Ève");
        ((EditText) screen.findViewById(R.id.userLastName)).setText("Dupont");
        ((EditText) screen.findViewById(R.id.userEmail)).setText("marie+ville@example.org");
        screen.findViewById(R.id.btnSubmit).performClick();
        // Waits for the server to hold the profile and for the progress dialog to close.
        Wait.until(() -> backend.userInformations(REG) != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("{first_name=Marie Ève, last_name=Dupont, email=marie+ville@example.org}", backend.userInformations(REG).toString());
        // The email is also kept on the device.
        assertEquals("marie+ville@example.org", User.getInstance().getEmail(screen));

        // A fresh screen shows the three stored values again.
        open();
        assertEquals("Marie Ève", ((EditText) screen.findViewById(R.id.userFirstName)).getText().toString());
        assertEquals("Dupont", ((EditText) screen.findViewById(R.id.userLastName)).getText().toString());
        assertEquals("marie+ville@example.org", ((EditText) screen.findViewById(R.id.userEmail)).getText().toString());
    }

    @Test
    public void errorAnswerShowsDialog() {
        // A 500 with plain text for the categories request must leave the screen with an alert
        // dialog and no switches.
        backend.answer("get_user_notification_categories", 500, "Service indisponible");
        screen = Robolectric.setupActivity(UserPushCategoriesActivity.class);
        // The wait is on an AlertDialog specifically, since a progress dialog is also shown while
        // loading.
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.notifCatlayout)).getChildCount());
    }

    @Test
    public void contactWritesToTownAndRateOpensStore() {
        open();
        // Contact must start an ACTION_SEND with a single recipient; rate opens the app's store
        // page through a market URI.
        screen.findViewById(R.id.btnContact).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"contact@town-app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        screen.findViewById(R.id.btnVote).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.jalsano.jalsano", store.getDataString());
    }
}
