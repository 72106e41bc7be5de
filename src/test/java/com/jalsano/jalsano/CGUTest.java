/*
 * Robolectric test of the terms flow. With no acceptance stored, Home starts the terms screen.
 * Refusing shows a warning dialog, starts nothing and keeps the screen open. Accepting stores the
 * flag in the CGU_Accepted preferences and starts Home, which then opens nothing further.
 */
package com.jalsano.jalsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The terms screen opens from Home until they are accepted. */
@RunWith(RobolectricTestRunner.class)
public class CGUTest {

    @Test
    public void termsOpenUntilAcceptedAndRefusalWarns() {
        Backend.start().reset();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Read right after setup with no wait, so the terms screen must be started while Home is
        // being created.
        Intent terms = shadowOf(home).getNextStartedActivity();
        assertEquals(CGUActivity.class.getName(), terms.getComponent().getClassName());

        CGUActivity cgu = Robolectric.buildActivity(CGUActivity.class, terms).setup().get();
        cgu.findViewById(R.id.refuseCGU).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        // The title is looked up by the support library's AlertDialog id, so the warning must be
        // that kind of dialog.
        assertEquals("Attention", ((TextView) warning.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(cgu).getNextStartedActivity());
        assertFalse(cgu.isFinishing());

        cgu.findViewById(R.id.acceptCGU).performClick();
        assertTrue(cgu.getSharedPreferences("CGU_Accepted", 0).getBoolean("CGU_Accepted", false));
        Intent next = shadowOf(cgu).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // A fresh Home built from that intent now finds the flag set and starts nothing.
        assertNull(shadowOf(Robolectric.buildActivity(HomeActivity.class, next).setup().get()).getNextStartedActivity());
    }
}
