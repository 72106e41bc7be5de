/*
 * Interactive map screen fed by two asynchronous sources: the Google map, delivered to onMapReady,
 * and the filter categories and markers from a MapCategoriesService that is given this activity as
 * its handler. onCreate starts both and asks the service for the categories first. When they
 * arrive they are stored and markers are requested for them, and each new marker list replaces the
 * stored one and is redrawn. The map and the markers can arrive in either order, so showMarkers is
 * called from both sides and draws only once the map exists. The Filtrer menu toggles categories
 * and requests markers again.
 */
package com.jalsano.jalsano;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalsano.jalsano.fragments.LaunchDialogFragment;
import com.jalsano.jalsano.interfaces.MapCategoriesHandler;
import com.jalsano.jalsano.models.commons.MapCategory;
import com.jalsano.jalsano.models.services.MapCategoriesService;

import java.util.ArrayList;

/**
 * The map of a "map" block (extra "map_title"): the markers of the checked filter categories; a
 * marker's info window opens its details.
 */
public class InteractiveMapActivity extends AppCompatActivity implements MapCategoriesHandler, OnMapReadyCallback {

    /**
     * Created once in onCreate and reused for every later markers request.
     */
    private MapCategoriesService service;
    /**
     * Starts empty, so the filter dialog can open with no entries before the categories arrive.
     */
    private ArrayList<MapCategory> mapCategories = new ArrayList<>();
    /**
     * The last marker list received, kept so it can be drawn when the map becomes ready later.
     */
    private ArrayList<MarkerOptions> markers = new ArrayList<>();
    private GoogleMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interactive_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        String title = getIntent().getStringExtra("map_title");
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        ((MapFragment) getFragmentManager().findFragmentById(R.id.interactive_map)).getMapAsync(this);

        // This activity is passed twice, being both the Activity and the MapCategoriesHandler,
        // together with the map title.
        service = new MapCategoriesService(this, this, title);
        service.getFilters();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Only the marker's position, title and snippet reach the LaunchDialogFragment;
                // nothing else about the marker is passed.
                Bundle bundle = new Bundle();
                bundle.putDouble("latitude", marker.getPosition().latitude);
                bundle.putDouble("longitude", marker.getPosition().longitude);
                bundle.putString("title", marker.getTitle());
                bundle.putString("snippet", marker.getSnippet());
                LaunchDialogFragment fragment = new LaunchDialogFragment();
                fragment.setArguments(bundle);
                fragment.show(getSupportFragmentManager(), "launch");
            }
        });
        // Draws any markers that arrived before the map was ready.
        showMarkers();
    }

    private void showMarkers() {
        if (map != null) {
            // Clearing first makes each call a full redraw, so a new list fully replaces what was
            // drawn before.
            map.clear();
            for (MarkerOptions marker : markers) {
                map.addMarker(marker);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This is the only item added, so onOptionsItemSelected treats any selection as the filter
        // command.
        menu.add("Filtrer").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Labels and check states are rebuilt from mapCategories each time, index for index, so
        // the dialog's "which" maps straight back to the same MapCategory.
        String[] labels = new String[mapCategories.size()];
        boolean[] checked = new boolean[mapCategories.size()];
        for (int i = 0; i < mapCategories.size(); i++) {
            labels[i] = mapCategories.get(i).getLabel();
            checked[i] = mapCategories.get(i).getChecked();
        }
        new AlertDialog.Builder(this)
                .setTitle("Filtrer")
                .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        mapCategories.get(which).setChecked(isChecked);
                        // Each toggle requests markers at once with the whole list, without
                        // waiting for the dialog to close; Fermer only dismisses it.
                        service.getMarkers(mapCategories);
                    }
                })
                .setPositiveButton("Fermer", null)
                .show();
        return true;
    }

    @Override
    public void mapCategoriesHandleError(String title, String message) {
        // Service errors are only shown; the screen stays open with the markers it already has.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Fermer", null)
                .show();
    }

    @Override
    public void mapCategoriesHandleMapCategories(ArrayList<MapCategory> mapCategories) {
        // Replaces the list wholesale and requests markers right away; every new MapCategory
        // starts checked, so all categories are included at first.
        this.mapCategories = mapCategories;
        service.getMarkers(mapCategories);
    }

    @Override
    public void mapCategoriesHandleMarkers(ArrayList<MarkerOptions> markers) {
        // If the map is not ready yet, showMarkers does nothing here and onMapReady draws this
        // list later.
        this.markers = markers;
        showMarkers();
    }
}
