/*
 * Shows the air-quality index for today and tomorrow. The screen labels both days, then fetches a
 * short text reply over HTTP with Volley and marks the picture for each day's level. The toolbar
 * and status bar take the shared Jalsano.customColor, and the request goes on the shared
 * Jalsano.requestQueue. The map from index to ImageView is built before the request is queued, so
 * the response listener that captures it can look up views when the reply arrives.
 */
package com.jalsano.jalsano;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AirQualityActivity extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_air_quality);

        // Récupérer l'instance de notre toolbar et la placer
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // setSupportActionBar runs only when the layout has this toolbar, which is why
        // getSupportActionBar() is null-checked further down.
        if(toolbar != null) {
            // Définir comme barre support
            setSupportActionBar(toolbar);
            // Changer sa couleur
            toolbar.setBackgroundColor(Jalsano.customColor);

            // Changer l'action
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The navigation (up) icon behaves like the back key and leaves this screen.
                    onBackPressed();
                }
            });
        }

        // setStatusBarColor only exists from API 21. The status bar colour is only drawn when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden so that the custom toolbar_title TextView is the only
            // title shown.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if(toolbarTitle != null)
            toolbarTitle.setText(R.string.title_activity_air_quality);

        // Calendar.MONTH is zero-based, so it indexes getMonths() directly: 0 gives the first
        // month's name in the default locale.
        Calendar c = Calendar.getInstance(Locale.getDefault());
        final Integer year = c.get(Calendar.YEAR);
        final Integer month = c.get(Calendar.MONTH);
        final Integer day = c.get(Calendar.DAY_OF_MONTH);

        TextView todayLegend = (TextView) findViewById(R.id.airTodayLegend);
        if(todayLegend != null)
            todayLegend.setText("Journée du " + day.toString() + " " + new DateFormatSymbols().getMonths()[month] + " " + year.toString());

        // Le lendemain peut tomber dans un autre mois ou une autre année
        Calendar tomorrow = (Calendar) c.clone();
        // c is cloned so that it still holds today. add() on the clone carries over into the month
        // and year fields.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        TextView tomorrowLegend = (TextView) findViewById(R.id.airTomorrowLegend);
        if(tomorrowLegend != null)
            tomorrowLegend.setText("Journée du " + Integer.toString(tomorrow.get(Calendar.DAY_OF_MONTH)) + " " + new DateFormatSymbols().getMonths()[tomorrow.get(Calendar.MONTH)] + " " + Integer.toString(tomorrow.get(Calendar.YEAR)));

        // Keys are index levels 1 to 10. Several levels share one view (1 and 2 both use
        // imgVeryGood), so the ten levels land on six pictures.
        final Map<Integer, ImageView> imageViews = new HashMap<>();
        imageViews.put(1, (ImageView)findViewById(R.id.imgVeryGood));
        imageViews.put(2, (ImageView)findViewById(R.id.imgVeryGood));
        imageViews.put(3, (ImageView)findViewById(R.id.imgGood));
        imageViews.put(4, (ImageView)findViewById(R.id.imgGood));
        imageViews.put(5, (ImageView)findViewById(R.id.imgAverage));
        imageViews.put(6, (ImageView)findViewById(R.id.imgMediocre));
        imageViews.put(7, (ImageView)findViewById(R.id.imgMediocre));
        imageViews.put(8, (ImageView)findViewById(R.id.imgBad));
        imageViews.put(9, (ImageView)findViewById(R.id.imgBad));
        imageViews.put(10, (ImageView)findViewById(R.id.imgVeryBad));

        // This two-argument StringRequest is a GET. Volley calls both listeners on the main
        // thread, so they can change views directly.
        StringRequest request = new StringRequest("http://crihan.airnormand.fr/indice_ATMO.php?agglo=evreux", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Integer todayValue = 0;
                Integer tomorrowValue = 0;

                // The reply is read by position: character 0 is today and character 2 is tomorrow,
                // and character 1 is never read. A '?' leaves the value at 0, and 0 never gets a
                // picture. For example, "3 6" gives today 3 and tomorrow 6.
                if(response.charAt(0) != '?') {
                    todayValue = Integer.parseInt(Character.toString(response.charAt(0)));
                }
                if(response.charAt(2) != '?') {
                    tomorrowValue = Integer.parseInt(Character.toString(response.charAt(2)));
                }

                // When both days fall on the same view, a combined picture is used. Setting two
                // pictures on that view would leave only the last one.
                if(todayValue > 0 && tomorrowValue > 0 && imageViews.get(todayValue) == imageViews.get(tomorrowValue)) {
                    // The test compares view references. With today 3 and tomorrow 4, both keys
                    // give the same imgGood object, so it gets the combined picture.
                    ImageView todayTomorrowImage = imageViews.get(todayValue);
                    if(todayTomorrowImage != null)
                        todayTomorrowImage.setImageResource(R.drawable.circle_today_tomorrow);
                } else {
                    // This branch is reached when one day is unknown or the levels land on
                    // different views. For example, 3 and 6 mark imgGood as today and imgMediocre
                    // as tomorrow.
                    if(todayValue > 0) {
                        ImageView todayImage = imageViews.get(todayValue);
                        if (todayImage != null)
                            todayImage.setImageResource(R.drawable.circle_today);
                    }
                    if(tomorrowValue > 0) {
                        ImageView tomorrowImage = imageViews.get(tomorrowValue);
                        if (tomorrowImage != null)
                            tomorrowImage.setImageResource(R.drawable.circle_tomorrow);
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged, and no picture is marked.
                error.printStackTrace();
            }
        });
        // Nothing is drawn on the level pictures until this queued request answers.
        Jalsano.requestQueue.add(request);
    }
}
