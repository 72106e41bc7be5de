/*
 * Robolectric tests of the council and useful-numbers lists and of the error path they share. Each
 * list is read once its adapter is set, and a phone row starts the dialer with a tel: URI of its
 * number. A failed council request must show an error dialog with the served body as its message,
 * hide the progress bar, and close the screen when the button is pressed.
 */
package com.jalsano.jalsano;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The council, the useful numbers and the dialer, and the error dialog they share. */
@RunWith(RobolectricTestRunner.class)
public class CouncilPhoneBookTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
    }

    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Joins both text lines of a freshly built row view as "first / second", for example name
        // and role for the council.
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + " / " + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    private static ListView loaded(android.app.Activity screen) {
        ListView list = screen.findViewById(R.id.list);
        // A non-null adapter is taken as the sign that the list has loaded.
        Wait.until(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void councilListsItsMembers() {
        ListView list = loaded(Robolectric.setupActivity(CouncilActivity.class));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Marie Durand / Maire", row(list, 0));
        assertEquals("Anne Leroy / Adjointe à la culture", row(list, 2));
    }

    @Test
    public void phoneRowOpensTheDialer() {
        PhoneBookActivity numbers = Robolectric.setupActivity(PhoneBookActivity.class);
        ListView list = loaded(numbers);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Police municipale / 0232000017", row(list, 1));
        list.performItemClick(null, 1, 1);
        Intent dial = HomeTest.next(numbers);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0232000017", dial.getDataString());
    }

    @Test
    public void failedListShowsTheErrorDialogWhoseButtonCloses() {
        // The council endpoint answers HTTP 500 with this body, and the dialog must show that body
        // text as its message.
        backend.answer("council", 500, "Service indisponible");
        CouncilActivity council = Robolectric.setupActivity(CouncilActivity.class);
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Une erreur est survenue", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Service indisponible", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, council.findViewById(R.id.listProgressBar).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the button must finish the activity; this is awaited rather than checked at
        // once.
        Wait.until(council::isFinishing);
    }
}
