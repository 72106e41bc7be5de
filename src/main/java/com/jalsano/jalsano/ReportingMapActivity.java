/*
 * Lets the user choose one point on a Google map and returns it as the activity result. onCreate
 * themes the screen, wires the validate button and requests the map. onMapReady then places the
 * starting marker or pans to a default view, and makes every map click move the marker. Only one
 * marker exists at a time: once created, placeMarker moves it.
 */
package com.jalsano.jalsano;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Full map where the user places the report: one marker, at the "latitude"/"longitude" extras
 * when given, moved by a click on the map. Validate returns its position to ReportingSendActivity.
 */
public class ReportingMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    private GoogleMap googleMap;
    /**
     * Null until the first placement; the validate button relies on that to know whether a point
     * was chosen.
     */
    private Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporting_map);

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

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(R.string.title_activity_reporting_send);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        Button reportingValidate = (Button) findViewById(R.id.reportingValidate);
        reportingValidate.setBackgroundColor(Jalsano.customColor);
        reportingValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a marker no result is set, so the caller gets RESULT_CANCELED and no
                // coordinates.
                if (marker != null) {
                    Intent data = new Intent();
                    data.putExtra("latitude", marker.getPosition().latitude);
                    data.putExtra("longitude", marker.getPosition().longitude);
                    setResult(Activity.RESULT_OK, data);
                }
                // Finishes in both cases, so Validate is also the way to leave without choosing a
                // point.
                finish();
            }
        });

        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.activity_reporting_map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Clicks are wired only once the map exists, so placeMarker always has a non-null
        // googleMap.
        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                placeMarker(latLng);
            }
        });

        // Both coordinates are required, and the 0 defaults are never used because hasExtra was
        // checked first.
        if (getIntent().hasExtra("latitude") && getIntent().hasExtra("longitude")) {
            placeMarker(new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0)));
        } else {
            // With no start point, the camera pans over 1000 ms to a fixed wide view at zoom 4 and
            // no marker is placed. Validate returns nothing until the user clicks the map.
            this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
                    .target(new LatLng(48.864716, 2.349014))
                    .zoom(4f)
                    .build()), 1000, null);
        }
    }

    private void placeMarker(LatLng latLng) {
        // Moving the existing marker instead of adding another keeps a single point on the map.
        if (marker != null) {
            marker.setPosition(latLng);
        } else {
            marker = googleMap.addMarker(new MarkerOptions().position(latLng));
        }
        // Centers on the point at zoom 18 over 100 ms, so after each click the view follows the
        // marker.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
                .target(latLng)
                .zoom(18)
                .build()), 100, null);
    }
}
