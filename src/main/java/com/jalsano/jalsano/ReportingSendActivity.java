/*
 * Collects the street, zip code, city and email for a report, then hands the report to
 * ReportService and waits for the outcome in reportingTaskHandler. A location comes from one of
 * two places: a single fused-location result after the geoloc button is pressed, or
 * ReportingMapActivity, which opens when the user taps the small map. Both paths end in updateUI,
 * which moves the marker and starts FetchAddressIntentService. That service answers through
 * AddressResultReceiver, which fills the three address fields. Each path opens the progress dialog
 * before it starts and the matching callback closes it, while submitted emails are kept as a
 * string set in shared preferences and offered as autocomplete suggestions.
 */
package com.jalsano.jalsano;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsano.jalsano.interfaces.ReportingTaskCompletionHandler;
import com.jalsano.jalsano.models.commons.Report;
import com.jalsano.jalsano.models.commons.User;
import com.jalsano.jalsano.models.services.FetchAddressIntentService;
import com.jalsano.jalsano.models.services.ReportService;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashSet;
import java.util.Set;

/**
* Activité permettant d'envoyer un signalement
*
* Cette activité contient la map de Google Maps.
* L'utilisateur peut cliquer dessus ou sur le bouton de géolocalisation pour localiser le signalement.
* Il doit spécifier une adresse email.
* Les adresses emails sont enregistrées et proposées en autocomplétion.
*
* Le signalement ne peut être envoyé que si l'adresse et une adresse email valide sont renseignées.
*
* L'envoi de signalement se fait par appel à {@link ReportService}.
* La récupération d'adresse se fait via le service {@link FetchAddressIntentService}.
*/
public class ReportingSendActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener, OnMapReadyCallback, ReportingTaskCompletionHandler {

    /**
     * Request code passed to startActivityForResult when opening ReportingMapActivity;
     * onActivityResult reads coordinates only when this code comes back with RESULT_OK.
     */
    public static final int REQUEST_CODE_REPORTING_MAP_ACTIVITY = 0;
    /**
     * Shared preferences key of the email set; setupUIComponents reads it into the autocomplete
     * adapter, and each accepted submit adds the typed email to it.
     */
    public static final String EMAIL_SET = "emails";
    /**
     * Request code of the location permission request; onRequestPermissionsResult shows a generic
     * error dialog for any other code.
     */
    public static final int REQUEST_CODE_LOCATION_PERMISSION = 123;
    /**
     * Stays null until onMapReady runs; updateMap dereferences it when placing the marker.
     */
    private GoogleMap googleMap;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Both the request and the callback are built in initializeVariables; the callback handles one
     * result and then unregisters itself.
     */
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private Button reportingSubmit;
    private Button reportingGeoloc = null;
    private EditText reportingStreet = null;
    private EditText reportingZipCode = null;
    private EditText reportingCity = null;
    private AutoCompleteTextView reportingEmail = null;
    /**
     * The only marker on the map, created on the first location and moved afterwards;
     * openMapActivity sends its position so the full map opens at the same point.
     */
    private Marker marker;
    /**
     * Replaced on every showProgressDialog call, so closeProgressDialog cancels only the most
     * recently shown dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Built with a null Handler, so its callback runs on whatever thread sends the result; that is
     * why its UI work goes through runOnUiThread.
     */
    private AddressResultReceiver addressResultReceiver;
    private ScrollView scrollView;
    private ReportService reportService;

    /**
     * Views and listeners are wired before the location client, report service and address
     * receiver are created; clicks are only dispatched after onCreate returns, so those fields
     * exist by the time a click uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporting_send);
        setupUIComponents();
        FlurryAgent.logEvent("Signalement");
        initializeVariables();
    }

    @Override
    public void onClick(View v) {
        // The listener is shared by both buttons, so the view is matched by identity.
        if (v == this.reportingSubmit) {
            if (this.reportingEmail == null || this.reportingCity == null || this.reportingZipCode == null || this.reportingStreet == null)
                return;

            // An empty email also fails this pattern, so the user sees a field error on the email
            // box rather than the dialog below.
            if (!isEmailValid(reportingEmail.getText())) {
                reportingEmail.setError("Email invalide");
                return;
            }

            // Any empty address field opens a dialog that back presses and outside taps cannot
            // close; its single button closes it and the send is abandoned.
            if (reportingStreet.getText().toString().isEmpty() ||
                    reportingZipCode.getText().toString().isEmpty() ||
                    reportingCity.getText().toString().isEmpty() ||
                    reportingEmail.getText().toString().isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.reportingErrorInfos));
                builder.setMessage(getString(R.string.reportingErrorInfosDesc));
                builder.setCancelable(false);

                builder.setPositiveButton(getString(R.string.reportingOk)
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog
                                    , int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }

            // Removing the listener blocks a second send while this one is pending;
            // reportingTaskHandler attaches it again only on error.
            this.reportingSubmit.setOnClickListener(null);

            // Get the emails (copied: the set returned by SharedPreferences must not be modified)
            SharedPreferences prefs = getSharedPreferences(Jalsano.JALSANO_PREFS, MODE_PRIVATE);
            Set<String> emailStringSet = new HashSet<String>(prefs.getStringSet(EMAIL_SET, new HashSet<String>()));

            // Save the new email in the SharedPrefs
            emailStringSet.add(reportingEmail.getText().toString());

            SharedPreferences.Editor ed = getSharedPreferences(Jalsano.JALSANO_PREFS, MODE_PRIVATE).edit();
            ed.putStringSet(EMAIL_SET, emailStringSet);
            // apply() writes to disk in the background, so the send below does not wait for it.
            ed.apply();

            // Set the parameters in the report to send

            Report report = (Report) getIntent().getSerializableExtra("report");
            // The report arrives as the serializable "report" extra of the launching intent; the
            // four form values overwrite its address and email before it is sent.
            report.setAddress(reportingStreet.getText().toString());
            report.setCity(reportingCity.getText().toString());
            report.setZipCode(reportingZipCode.getText().toString());
            report.setEmail(reportingEmail.getText().toString());

            showProgressDialog();

            // This activity is passed as the completion handler, so the result comes back through
            // reportingTaskHandler, which closes the progress dialog opened just above.
            reportService.sendReport(report, this);

        } else if (v == this.reportingGeoloc) {
            // The dialog stays open until AddressResultReceiver answers; if permission is missing,
            // startLocationUpdates asks for it and the flow resumes in onRequestPermissionsResult.
            showProgressDialog();
            startLocationUpdates();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Focusing the email field scrolls the form so the submit button comes into view.
        if (hasFocus) {
            if (view == reportingEmail) {
                scrollTo(reportingSubmit);
            }
        }
    }

    /**
     * Only grantResults[0] is checked, which is the fine location entry because it was requested
     * first. For example, fine denied with coarse granted shows the explanation dialog, and an
     * empty result array, as when the request is interrupted, does the same.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {


        if (requestCode != REQUEST_CODE_LOCATION_PERMISSION) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ReportingSendActivity.this);
            builder.setCancelable(false);
            builder.setMessage("Erreur de permission !");
            builder.setPositiveButton("Ok"
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog
                                , int which) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ReportingSendActivity.this);
            builder.setCancelable(false);
            builder.setMessage("Autorisation requise pour géolocaliser !");
            builder.setPositiveButton("Ok"
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog
                                , int which) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_REPORTING_MAP_ACTIVITY && resultCode == Activity.RESULT_OK) {
            // Missing extras default to 0, so both coordinates are always set; a map screen closed
            // without RESULT_OK changes nothing here.
            double latitude = data.getDoubleExtra("latitude", 0);
            double longitude = data.getDoubleExtra("longitude", 0);
            showProgressDialog();
            updateUI(new LatLng(latitude, longitude));
        }
    }

    /**
     * Gestures are turned off so the small map behaves like a button: a tap on the map or on the
     * marker opens ReportingMapActivity.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {

        this.googleMap = googleMap;
        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                openMapActivity();
            }
        });

        this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                openMapActivity();
                // Returning true consumes the marker tap, so the map's default marker handling
                // does not run alongside opening the full map.
                return true;
            }
        });

        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setAllGesturesEnabled(false);

        // Starting camera at a fixed point and zoom 4, animated over 1000 ms; updateMap later
        // zooms to the chosen location.
        this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
                .target(new LatLng(48.864716, 2.349014))
                .zoom(4f)
                .build()), 1000, null);
    }

    /**
     * Receives REPORTING_ERROR or REPORTING_OK from the reporting task. On success it stores the
     * email if needed, shows a toast, sets RESULT_OK and leaves the screen, and the return skips
     * reattaching the submit listener. On error, or any other value, the listener is reattached so
     * the user can retry.
     */
    @Override
    public void reportingTaskHandler(Integer param) {
        closeProgressDialog();

        switch (param) {
            case ReportingTask.REPORTING_ERROR: {
                Toast.makeText(this, getString(R.string.reportingSendKo), Toast.LENGTH_LONG).show();
                break;
            }
            case ReportingTask.REPORTING_OK: {
                saveUserInfoIfNeeded();
                Toast.makeText(this, getString(R.string.reportingSendOK), Toast.LENGTH_LONG).show();
                ReportingSendActivity.this.setResult(Activity.RESULT_OK, new Intent());
                onBackPressed();
                return;
            }
        }

        this.reportingSubmit.setOnClickListener(this);
    }

    /**
     * matches() requires the whole text to fit Android's email pattern, so, for example, leading
     * or trailing spaces make it fail.
     */
    public boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void setupUIComponents() {
        setupToolbar();

        this.reportingGeoloc = (Button) findViewById(R.id.reportingGeoloc);
        this.reportingStreet = (EditText) findViewById(R.id.reportingStreet);
        this.reportingZipCode = (EditText) findViewById(R.id.reportingZipCode);
        this.reportingCity = (EditText) findViewById(R.id.reportingCity);
        this.reportingSubmit = (Button) findViewById(R.id.reportingSubmit);

        scrollView = (ScrollView) findViewById(R.id.reporting_send_scroll_view);

        SharedPreferences prefs = getSharedPreferences(Jalsano.JALSANO_PREFS, MODE_PRIVATE);
        // The stored set is only copied into an array here; the order of the suggestions follows
        // the set's iteration order, not the order in which emails were added.
        Set<String> emailStringSet = prefs.getStringSet(EMAIL_SET, new HashSet<String>());
        String[] emailStrings = emailStringSet.toArray(new String[emailStringSet.size()]);

        this.reportingEmail = (AutoCompleteTextView) findViewById(R.id.reportingEmail);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, emailStrings);
        this.reportingEmail.setAdapter(adapter);


        // Prefills the email field with the stored user email; the check at the end of this method
        // sets the same text again when it is non-empty.
        if (User.getInstance().getEmail(this) != null) {
            this.reportingEmail.setText(User.getInstance().getEmail(this));
        }

        if (this.reportingSubmit != null) {
            this.reportingSubmit.setBackgroundColor(Jalsano.customColor);
            this.reportingSubmit.setOnClickListener(this);
        }
        if (this.reportingGeoloc != null) {
            this.reportingGeoloc.setBackgroundColor(Jalsano.customColor);
            this.reportingGeoloc.setOnClickListener(this);
        }

        this.reportingEmail.setOnFocusChangeListener(this);
        // getMapAsync returns immediately, and onMapReady runs later with the map instance.
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.activity_reporting_map);
        mapFragment.getMapAsync(this);

        String emailText = User.getInstance().getEmail(this);
        if (!emailText.equals("")) {
            this.reportingEmail.setText(User.getInstance().getEmail(this));
        }
    }

    /**
     * The navigation icon acts as back. The status bar color is set only from Lollipop on, the
     * level at which setStatusBarColor exists.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        if (title != null) {
            title.setText(R.string.title_activity_reporting_send);
        }
    }

    /**
     * Updates are asked for every 10 s (at most every 5 s) with high accuracy, but the callback
     * takes the last location of the first batch, updates the UI and stops the updates, so each
     * press yields one location.
     */
    private void initializeVariables() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        reportService = new ReportService(this);
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                LatLng latLng = new LatLng(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude());
                updateUI(latLng);
                stopLocationUpdates();
            }
        };
        // Null handler: results are delivered on the sender's thread, see AddressResultReceiver.
        addressResultReceiver = new AddressResultReceiver(null);
    }

    private void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    protected void onDestroy() {
        // A fix still awaited when the screen closes is no longer asked for.
        stopLocationUpdates();
        super.onDestroy();
    }

    /**
     * The lint warning is suppressed because permission is checked by hand here. Either fine or
     * coarse permission is enough to proceed; with neither, both are requested and the method
     * returns, and onRequestPermissionsResult calls it again once permission is granted.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION_PERMISSION);
            return;
        }
        // A null Looper makes the callback run on the calling thread's looper, which here is the
        // main thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * The address lookup is asynchronous and only queued here, while the map moves at once; the
     * caller's progress dialog stays open until the address result arrives.
     */
    private void updateUI(LatLng latLng) {
        getAddress(latLng);
        updateMap(latLng);
    }

    /**
     * Posted to the UI thread because the address receiver calls it from the service's thread;
     * codePostal goes into the zip code field.
     */
    private void updateTextViews(final String street, final String codePostal, final String city) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reportingStreet.setText(street);
                reportingCity.setText(city);
                reportingZipCode.setText(codePostal);
            }
        });
    }

    /**
     * Reuses the single marker, then animates the camera to zoom 18 on the point over 100 ms.
     */
    private void updateMap(LatLng latLng) {
        if (marker != null) {
            marker.setPosition(latLng);
        } else {
            marker = this.googleMap.addMarker(new MarkerOptions()
                    .position(latLng));
        }
        CameraPosition cameraPosition = CameraPosition.builder()
                .target(latLng)
                .zoom(18)
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 100, null);
    }

    private void saveUserInfoIfNeeded() {
        // The typed email becomes the user's stored email only when the stored one is the empty
        // string; an existing stored email is left unchanged.
        if (User.getInstance().getEmail(this).equals(""))
            User.getInstance().setEmail(this, reportingEmail.getText().toString());
    }

    /**
     * Without a marker no coordinates are sent, and the map screen opens without a starting point.
     */
    private void openMapActivity() {
        Intent intent = new Intent(ReportingSendActivity.this, ReportingMapActivity.class);
        if (marker != null) {
            intent.putExtra("latitude", marker.getPosition().latitude);
            intent.putExtra("longitude", marker.getPosition().longitude);
        }
        startActivityForResult(intent, REQUEST_CODE_REPORTING_MAP_ACTIVITY);
    }

    /**
     * Passes the receiver and the coordinates to FetchAddressIntentService; the answer comes back
     * in AddressResultReceiver.onReceiveResult.
     */
    protected void getAddress(LatLng latLng) {
        Intent intent = new Intent(this, FetchAddressIntentService.class);

        intent.putExtra("receiver", addressResultReceiver);
        intent.putExtra("latitude", latLng.latitude);
        intent.putExtra("longitude", latLng.longitude);

        startService(intent);
    }

    /**
     * After a 500 ms delay, scrolls vertically to the view's bottom edge, measured in its parent's
     * coordinates.
     */
    private void scrollTo(final View view) {
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, view.getBottom());
            }
        }, 500);
    }

    private void showProgressDialog() {
        // Arguments are indeterminate false and cancelable true, so back dismisses it. The same
        // "sending" title is also shown during geolocation.
        progressDialog = ProgressDialog.show(this, "Envoi en cours", "Veuillez patienter", false, true);
    }

    private void closeProgressDialog() {
        progressDialog.cancel();
    }

    /**
     * Expects RESULT_OK with "street", "codePostal" and "city" strings; any other code shows a
     * geolocation error toast.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            handleResult(resultCode, resultData);
        }

        void handleResult(int resultCode, Bundle resultData) {
            // The progress dialog closes whatever the result code, including on failure.
            closeProgressDialog();
            if (resultCode != Activity.RESULT_OK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ReportingSendActivity.this, getString(R.string.reportingErrorGeoloc), Toast.LENGTH_LONG).show();
                    }
                });
                // No address: the fields keep what the user typed.
                return;
            }
            String street = resultData.getString("street");
            String codePostal = resultData.getString("codePostal");
            String city = resultData.getString("city");
            updateTextViews(street, codePostal, city);
        }
    }
}
