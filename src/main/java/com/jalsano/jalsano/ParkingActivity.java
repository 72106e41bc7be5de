/*
 * Shows a map of parking zones, each drawn as a coloured line whose colour reflects how full it
 * is. onCreate sets up the toolbar, the progress window and a slide-in legend, then requests the
 * map one second later. onMapReady starts setMap on a worker thread. setMap waits for two server
 * replies: the paid parking transactions of the last day and the zone lines. It counts the
 * transactions still running per automat name, sums those counts over each zone's ids and passes
 * the occupied share to drawPolyline. Progress, error dialogs and polyline drawing go through
 * runOnUiThread because setMap runs off the main thread.
 */
package com.jalsano.jalsano;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bluehomestudio.progresswindow.ProgressWindow;
import com.bluehomestudio.progresswindow.ProgressWindowConfiguration;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingActivity extends AppCompatActivity implements OnMapReadyCallback {

    protected MapFragment mMapFragment;
    RelativeLayout mMapLayout;
    /**
     * True until the legend's open button is pressed; while true, each layout pass handled below
     * slides the legend up out of view.
     */
    protected Boolean outside;
    protected ProgressBar mProgressBar;
    /**
     * Created in progressConfigurations, which must run before showProgress uses it.
     */
    ProgressWindow progressWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_parking);
        // Configuration comes first because showProgress calls the window that it creates.
        this.progressConfigurations();
        this.showProgress();

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        // Modify system bar ( status bar ) with custom color
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView title = findViewById(R.id.toolbar_title);
        if (title != null) {
            title.setText("Stationnement");
        }
        // Animation de la légende
        this.outside = true;
        final RelativeLayout legend = findViewById(R.id.legendLayout);
        ViewTreeObserver legendObserver = legend.getViewTreeObserver();
        legendObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The height is read inside the layout callback because it is only known once the
                // view has been measured; both the hide step and the close button reuse it.
                final int y = legend.getHeight();

                // Moving up by the full height puts the legend just above its own top edge, so it
                // is out of view.
                if (outside) {
                    legend.animate().translationY(-y);
                }

                ViewTreeObserver obs = legend.getViewTreeObserver();
                final Button buttonLegend = (Button) ParkingActivity.this.findViewById(R.id.btnLegend);
                buttonLegend.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stops later layout passes from hiding the legend again, then slides it
                        // back to its laid-out position.
                        outside = false;
                        legend.setAlpha(1f);
                        legend.animate().translationY(0);
                        buttonLegend.setVisibility(View.GONE);
                    }
                });

                Button btnClose = (Button) ParkingActivity.this.findViewById(R.id.btnCloseLegend);
                btnClose.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hiding again reuses the height measured when the layout was first
                        // handled, and the open button comes back.
                        legend.animate().translationY(-y);
                        buttonLegend.setVisibility(View.VISIBLE);
                    }
                });

                // The listener removes itself after the first pass, so the slide and the button
                // wiring happen only once; the method name differs before Jelly Bean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });

        // The handler is created on the main thread, so the runnable runs there after the delay.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.activity_reporting_map);
                mMapFragment.getMapAsync(ParkingActivity.this);
            }
        };

        // The map fragment is looked up and the map requested one second after onCreate;
        // onMapReady is called back once the map is ready.
        handler.postDelayed(runnable, 1000);

    }


    @Override
    public void onMapReady(final GoogleMap googleMap) {

        // Fixed point the camera is centred on at zoom 15.
        LatLng loc = new LatLng(49.025334, 1.148411);

        // The my-location layer and button are enabled only if both location permissions are
        // already granted; otherwise both are requested with request code 101.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
        } else {
            googleMap.setMyLocationEnabled(true);
            UiSettings uiSettings = googleMap.getUiSettings();
            uiSettings.setMyLocationButtonEnabled(true);
        }

        // setMap waits for the occupancy requests, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                setMap(googleMap);
            }
        }).start();
        // This runs on the main thread right away, while setMap may still be waiting for its data.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 15));
    }

    /**
     * Draw the encoded polyline on the map, colored by occupation.
     *
     * @param encodedPolyline the encoded polyline
     * @param googleMap       the Google map object
     * @param percentage      parking place occupied percentage
     */
    private void drawPolyline(String encodedPolyline, final GoogleMap googleMap, Double percentage) {

        // The encoded string becomes a list of points, which are added in order to form one line.
        List<LatLng> decodedPath = PolyUtil.decode(encodedPolyline);
        final PolylineOptions options = new PolylineOptions();

        for (int z = 0; z < decodedPath.size(); z++) {                                     // Draw a polyline
            LatLng point = decodedPath.get(z);
            options.add(point);
        }

        // Colour bands by share of occupied spots: 3 of 10 gives 0.3 and green, 5 of 10 gives 0.5
        // and yellow, 7 of 10 gives 0.7 and red; exactly 0.33 is still green.
        if (percentage <= 0.33) {
            options.color(Color.GREEN);
        }

        if (percentage > 0.33 && percentage <= 0.66) {
            options.color(Color.YELLOW);
        }

        if (percentage > 0.66) {
            options.color(Color.RED);
        }

        // The options are built on the worker thread, but the line is added to the map on the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                googleMap.addPolyline(options);
            }
        });

    }

    /**
     * Retrieve the polylines decoded and draw them on the map with a color corresponding
     * to the given percentage
     * Request the server to obtain the parking places currently occupied
     * Draw polylines
     *
     * @param googleMap the Google map object given by the onMapReady function
     */
    public void setMap(GoogleMap googleMap) {

        /*
          Get parking places data ( polylines, places IDs and places number ) and the current occupation
          A Hashtable makes the correlation between the IDs and the occupied places number.
            For each polyline
                | Get the IDs
                | Check if any parking place in the ID list is occupied
                | Get the places number
                | Calculate the percentage
                | DrawPolyline
         */

        JSONObject mapJSONData = null;
// Date formats ( for requests )
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");     // auth format
        // Used both for the request window bounds and for parsing each transaction's log_datetime.
        SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");     // api format
        Date date = new Date();                                                   // todays date

        // The calendar goes back one day from now, so the window runs from this time yesterday to
        // now; yesterday is stored before the calendar is reused in the filter loop.
        Calendar cal = Calendar.getInstance();        // getting a calendar
        cal.add(Calendar.DATE, -1);                   // setting calendar to yesterday
        Date yesterday = cal.getTime();               // storing yesterday

//  Generate login as: md5(current_date)
        String login = "";
        try {
            // The login is the hex MD5 digest of today's date in yyyyMMdd form, so it changes each
            // day.
            MessageDigest md = MessageDigest.getInstance("MD5");
            String currentDate = dateFormat.format(date);
            md.reset();
            byte[] bytes = currentDate.getBytes();
            md.update(bytes);
            byte[] digest = md.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            login = bigInt.toString(16);


            // BigInteger drops leading zero digits, so a digest printed as 31 hex digits gets one
            // "0" added to reach 32.
            while (login.length() < 32) {

                login = "0" + login;

            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

// Request Data JSON Stream sent by the server
        String url = "http://parking-api.example:1115/P1000/City/json/send/sendExportTransactions.php";
// Execution
        JSONObject jsonInputStream = null;
        String stringInputStream = null;
        try {
            // Sends the daily login and the yesterday-to-now window; get() makes this worker
            // thread wait for each reply.
            stringInputStream = new RetrieveJson()
                    .execute(url, login, apiDateFormat.format(yesterday), apiDateFormat.format(date)).get();
            // Zone data: an object keyed by zone id, each entry holding "polyline", "ids" and
            // "spot_count" as read further down.
            mapJSONData = new RetrieveMapInfo().execute("http://mobile-app.example/mobile_app/parking_data").get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            stringInputStream = null;
        }
// Modify the output for having a valid JSON Object
        if (stringInputStream != null) {
            if (stringInputStream.contains("while(1);/*")) {
                String[] parts = stringInputStream.split("while\\(1\\);\\/\\*");
                stringInputStream = parts[1].substring(0, parts[1].length() - 2);
            }
        }
        JSONArray places = null;
        if (stringInputStream != null) {
            try {
                // Extracting data from the JSON Stream
                jsonInputStream = new JSONObject(stringInputStream);
                // Transactions are read from the "result" array; if parsing fails, places stays
                // null and the error branch below is taken.
                places = jsonInputStream.getJSONArray("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

// Filter data
        // Count, per automat name, the places whose parking time has not expired yet
        Map<String, Integer> parkingPlacesData = new Hashtable<>();
        if (places != null) {
            try {
                for (int i = 0; i < places.length(); i++) {
                    JSONObject jsonObject = places.getJSONObject(i);
                    Date finalDate = null;
                    try {
                        // End time is start time plus park_time minutes: logged at 10:00 with a
                        // park_time of 90 ends at 11:30 and is counted only if now is before
                        // 11:30.
                        Date beginDate = apiDateFormat.parse(jsonObject.getString("log_datetime")); // get the parking place begin date
                        cal.setTime(beginDate);
                        cal.add(Calendar.MINUTE, Integer.parseInt(jsonObject.getString("park_time")));
                        finalDate = cal.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String currentAutomat = jsonObject.getString("automat_name");
                    if (finalDate != null) {
                        if (finalDate.after(date)) {
                            if (!parkingPlacesData.containsKey(currentAutomat)) {
                                // if not, added it
                                parkingPlacesData.put(currentAutomat, 1);
                            } else {
                                // if yes, update it
                                parkingPlacesData.put(currentAutomat, parkingPlacesData.get(currentAutomat) + 1);
                            }
                        }
                    }
                }
                // The spinner is hidden once counting is done, before any zone is drawn.
                this.hideProgress();
            } catch (JSONException e) {
                // The error dialog closes the activity when dismissed.
                e.printStackTrace(); this.manageError(e, true);
            }
        } else {
            // No transactions (failed request or unreadable answer): nothing can be coloured.
            this.manageError(new Exception("Veuillez recommencer"), true);
        }

        // Each key of the zone data is a zone id; without zone data nothing is drawn.
        Iterator<String> polylines = null;
        if (mapJSONData != null) {
            polylines = mapJSONData.keys();
        }

        if (polylines != null) {
            while (polylines.hasNext()) {

                int occupation = 0;

                String polylineId = polylines.next();
                String polyline;
                Double spotCount;
                Double percentage;

                try {
                    JSONObject polylineData = mapJSONData.getJSONObject(polylineId);
                    polyline = polylineData.getString("polyline");
                    JSONArray jsonPlacesIds = polylineData.getJSONArray("ids");

                    for (int j = 0; j < jsonPlacesIds.length(); j++) {

                        // Each id in a zone is looked up by automat name, and the running counts
                        // are summed; ids with no running transaction add nothing.
                        Integer currentPlace = parkingPlacesData.get(jsonPlacesIds.getString(j));
                        if (currentPlace != null) {
                            occupation += currentPlace;
                        }
                    }

                    // Get number of places then calculate statistics currently parking stations places occupations.
                    spotCount = Double.parseDouble(polylineData.getString("spot_count"));
                    // Share of occupied spots: 4 running transactions on a zone with a spot_count
                    // of 10 gives 0.4.
                    percentage = Double.valueOf(occupation) / spotCount;

                    this.drawPolyline(polyline, googleMap, percentage);
                } catch (JSONException e) {
                    // A zone with missing or malformed fields is skipped, and the remaining zones
                    // are still drawn.
                    e.printStackTrace();
                }

            }
        }
    }

    // Progress الإعدادات

    private void progressConfigurations() {
        // The window is tinted with Jalsano.customColor so it matches the toolbar and status bar.
        this.progressWindow = ProgressWindow.getInstance(this);
        ProgressWindowConfiguration progressWindowConfiguration = new ProgressWindowConfiguration();
        progressWindowConfiguration.backgroundColor = Color.parseColor("#32000000");
        progressWindowConfiguration.progressColor = Jalsano.customColor;
        this.progressWindow.setConfiguration(progressWindowConfiguration);

    }

    // Show progress
    public void showProgress() {
        // Called from onCreate on the main thread, so no thread switch is needed here.
        this.progressWindow.showProgress();
    }

    // Hide progress (on the main thread, as setMap runs off it)
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressWindow.hideProgress();
            }
        });
    }

    // Shown on the main thread, as setMap runs off it
    private void manageError(final Exception exception, boolean progress) {
        // When the flag is set, the spinner is hidden before the dialog appears.
        if (progress) {
            this.hideProgress();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ParkingActivity.this);
                builder.setTitle("Une erreur est survenue")
                        .setMessage(exception.getLocalizedMessage())
                        .setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog also closes the activity.
                                ParkingActivity.this.finish();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }
}
