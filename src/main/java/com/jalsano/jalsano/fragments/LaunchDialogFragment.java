/*
 * Shows a full-width dialog with no title bar, holding a place's title and plain-text description,
 * read from the fragment arguments latitude, longitude, title and snippet. Its toolbar menu opens
 * a chooser between Waze and Google Maps. The chooser hands the stored coordinates to openWaze or
 * openGoogleMaps, which start the navigation app. onAttach must run before a menu tap, because the
 * chooser is built on the attached context. onCreateDialog removes the window title, and onResume
 * stretches the window once it is shown.
 */
package com.jalsano.jalsano.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalsano.jalsano.Jalsano;
import com.jalsano.jalsano.R;

public class LaunchDialogFragment extends DialogFragment {

    /**
     * Host context saved in onAttach; the chooser dialog is built on it, so it is only set once
     * the fragment is attached.
     */
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // If the fragment has no arguments, the first getDouble throws NullPointerException. It is
        // caught below, so the method returns null and the dialog gets no content view.
        try {
            final Bundle bundle = this.getArguments();
            final double latitude = bundle.getDouble("latitude");
            final double longitude = bundle.getDouble("longitude");
            final String title = bundle.getString("title");
            final String snippet = bundle.getString("snippet");
            // Html.fromHtml turns the snippet's markup into plain text, so tags in the server text
            // are not shown literally; for example "<b>Open</b>" becomes "Open".
            String textDescription = "Déscription : " + Html.fromHtml(snippet).toString();

            View view = inflater.inflate(R.layout.launch_layout, container, false);

            TextView textTitle = (TextView)view.findViewById(R.id.text_title);
            TextView textSnippet = (TextView)view.findViewById(R.id.text_snippet);
            textTitle.setText(title);
            textSnippet.setText(textDescription);

            // intilaisation de la toolbar
            Toolbar toolbar = (Toolbar)view.findViewById(R.id.my_toolbar);
            // The listener returns true for every item, consuming each tap, but only the launch
            // item opens the chooser.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Handle item selection
                    if (item.getItemId() == R.id.launch) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Ouvrir la carte")
                                .setItems(new String[]{"Waze", "Maps"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // which is the index in the items array, so 0 is Waze and
                                        // 1 is Maps; keep both in step if entries are added or
                                        // reordered.
                                        if (which == 0) {
                                            openWaze(latitude, longitude);
                                        }
                                        else if (which == 1) {
                                            openGoogleMaps(latitude, longitude, title);
                                        }
                                    }
                                })
                            .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                        builder.create();
                        builder.show();
                    }
                    return true;
                }
            });
            toolbar.inflateMenu(R.menu.launch_menu);

            toolbar.setTitle("Détail");
            toolbar.setBackgroundColor(Jalsano.customColor);

            return view;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window gets content, and the content view is attached
        // after this method returns; calling it later throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the dialog has been shown in onStart, so the window exists; the width fills
        // the screen and the height follows the content.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    // function to open Waze
    private void openWaze(double lat, double lng) {
        try {
            // Coordinates use Java's default double formatting, so 48.85 and 2.35 give
            // ll=48.85,2.35; navigate=yes asks Waze to start routing.
            String url = "https://waze.com/ul?ll=" + lat + "," + lng + "&navigate=yes";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            // If Waze is not installed, open it in Google Play:
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
        }
    }

    private void openGoogleMaps(double lat, double lng, String label) {
        // The label is percent-encoded so spaces or ampersands cannot break the query; for example
        // "A B" becomes "A%20B".
        String encodedUrl = Uri.encode(label);
        Uri uri = Uri.parse("geo:" + lat + "," + lng + "?q=" + encodedUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setPackage limits the intent to the Google Maps app; if that app is absent,
        // startActivity throws ActivityNotFoundException, which this method does not catch.
        intent.setPackage("com.google.android.apps.maps");
        startActivity(intent);
    }
}
