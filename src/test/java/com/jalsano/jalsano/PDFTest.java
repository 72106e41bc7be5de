/*
 * Exercises PDFActivity, built with a "title" extra and an optional "url" extra: the download into
 * storage, its error dialogs and its storage-permission request. Permissions are granted or denied
 * on the Robolectric application before each open, because the screen checks them as it starts.
 * The success case compares the viewer's file byte for byte with the file the test backend serves
 * from the directory named by the "backend.data" system property.
 */
package com.jalsano.jalsano;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import com.github.barteksc.pdfviewer.PDFView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The PDF screen downloads the served file into storage and shows it. */
@RunWith(RobolectricTestRunner.class)
public class PDFTest {

    /**
     * A null url leaves the "url" extra absent rather than empty, which is the invalid-url case.
     */
    private static PDFActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFActivity.class).putExtra("title", "Bulletin municipal");
        return Robolectric.buildActivity(PDFActivity.class, url == null ? intent : intent.putExtra("url", url)).setup().get();
    }

    /**
     * Reads the message text of the most recently shown dialog.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void downloadsServedPdfIntoStorageAndHandsItToTheViewer() throws Exception {
        Backend.start().reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        PDFActivity pdf = open("https://www.smart-town.example/docs/bulletin.pdf");
        PDFView viewer = pdf.findViewById(R.id.pdfView);
        Wait.until(() -> viewer.getFile() != null);
        // The stored file must equal the served bytes exactly, so a truncated or re-encoded
        // download fails here.
        assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("backend.data"), "docs/bulletin.pdf")), Files.readAllBytes(viewer.getFile().toPath()));
        assertEquals(View.GONE, pdf.findViewById(R.id.progressLayout).getVisibility());
        // Once the download is done, the progress overlay is hidden and its label has reached
        // "100%".
        assertEquals("100%", ((TextView) pdf.findViewById(R.id.ProgressText)).getText().toString());
    }

    @Test
    public void failedDownloadShowsAnErrorAndNoFile() {
        Backend.start().reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // The backend does not serve this file, so the screen shows the download error and hands
        // no file to the viewer.
        PDFActivity pdf = open("https://www.smart-town.example/docs/absent.pdf");
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Le fichier n'a pas pu être téléchargé", message());
        assertNull(((PDFView) pdf.findViewById(R.id.pdfView)).getFile());
    }

    @Test
    public void missingUrlAndRefusedPermissionShowTheirDialogs() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // This case needs no backend: the invalid-url dialog is already shown when setup returns,
        // so it is asserted without waiting.
        PDFActivity invalid = open(null);
        assertEquals("L'url est invalide", message());
        // The screen stays until the message is closed.
        assertFalse(invalid.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle(0);
        assertTrue(invalid.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        PDFActivity refused = open("https://www.smart-town.example/docs/bulletin.pdf");
        // With permissions denied, the screen requests both, with WRITE_EXTERNAL_STORAGE second.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(refused).getLastRequestedPermission().requestedPermissions[1]);
        // The test delivers the denial itself by calling onRequestPermissionsResult with request
        // code 100 and both results denied.
        refused.onRequestPermissionsResult(100, new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission de stockage non accordée !", message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the denial dialog leads to HomeActivity, which is awaited through HomeTest's
        // helper.
        assertEquals(HomeActivity.class.getName(), HomeTest.awaitNext(refused).getComponent().getClassName());
    }
}
