/*
 * Shows one calendar event, passed in as a JSON string under the "event" extra, and lets the user
 * copy it into the device calendar. onCreate colors the toolbar and status bar with
 * Jalsano.customColor and parses the extra. It then fills each view the layout provides from the
 * matching key. The add-to-calendar button keeps the same JSON object and parses the "dd/MM/yy"
 * dates only when tapped, so a bad date shows up at click time, not in onCreate.
 */
package com.jalsano.jalsano;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowCalendarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_calendar);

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

        // setStatusBarColor exists only from API 21, and the window draws its own status bar
        // background only with this flag set; older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(R.string.title_activity_show_calendar);
        }

        JSONObject json = null;
        // json stays null when there are no extras or the string is not valid JSON, and then every
        // view keeps what the layout defines.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            try {
                json = new JSONObject(extras.getString("event"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(json != null) {
            NetworkImageView eventsImg = (NetworkImageView) findViewById(R.id.eventsImg);
            TextView eventsCategory = (TextView) findViewById(R.id.eventsCategory);
            TextView eventsDate = (TextView) findViewById(R.id.eventsDate);
            TextView eventsTitle = (TextView) findViewById(R.id.eventsTitle);
            TextView eventsDesc = (TextView) findViewById(R.id.eventsDesc);
            WebView eventsContent = (WebView) findViewById(R.id.eventsContent);
            ImageButton eventsAddToCalendar = (ImageButton) findViewById(R.id.eventsAddToCalendar);

            String imageUrl = null;

            // A missing key makes getString throw and ends this block early. For example, without
            // "cat" the date, title, description, content and calendar button are all left unset,
            // but the image URL was already read and still loads below.
            try {
                imageUrl = json.getString("img");
                if(eventsCategory != null){
                    eventsCategory.setText(json.getString("cat"));
                    eventsCategory.setTextColor(Jalsano.customColor);
                }

                if (eventsDate != null) {
                    // Start and end are shown as received, joined by " - "; they are not parsed
                    // here.
                    eventsDate.setText(String.format("%s - %s", json.getString("date"), json.getString("ends")));
                }
                if(eventsTitle != null){
                    FlurryAgent.logEvent("Evènement : " + json.getString("title"));
                    eventsTitle.setText(json.getString("title"));
                    eventsTitle.setTextColor(Jalsano.customColor);
                }
                if(eventsDesc != null){
                    // desc holds HTML; fromHtml turns it into styled text for the TextView, while
                    // content below goes to a WebView as a whole page.
                    eventsDesc.setText(Html.fromHtml(json.getString("desc")));
                }
                if(eventsContent != null){
                    // With a null base URL, relative links in content have nothing to resolve
                    // against; the string is decoded as UTF-8 HTML.
                    eventsContent.loadDataWithBaseURL(null, json.getString("content"), "text/html", "utf-8", null);
                }
                if(eventsAddToCalendar != null){
                    // The button background must be a LayerDrawable with a GradientDrawable layer
                    // of id add_cross_event_shape1, or these casts fail; only that shape takes the
                    // custom color.
                    LayerDrawable bgModules = (LayerDrawable) eventsAddToCalendar.getBackground();
                    GradientDrawable mCircleButtonShape = (GradientDrawable) bgModules.findDrawableByLayerId(R.id.add_cross_event_shape1);

                    mCircleButtonShape.setColor(Jalsano.customColor);

                    final JSONObject eventCalendar = json;
                    eventsAddToCalendar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Pattern is day/month/two-digit year; SimpleDateFormat places a
                            // two-digit year between 80 years before and 20 years after the moment
                            // the format is created.
                            DateFormat fromFormat = new SimpleDateFormat("dd/MM/yy", Locale.FRENCH);
                            Calendar cal = Calendar.getInstance(Locale.getDefault());

                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            intent.setType("vnd.android.cursor.item/event");

                            try {
                                // The parsed date is midnight of that day in the default time
                                // zone, so beginTime and endTime fall on day boundaries, matching
                                // the all-day flag set below.
                                cal.setTime(fromFormat.parse(eventCalendar.getString("date")));
                                intent.putExtra("beginTime", cal.getTimeInMillis());
                                cal.setTime(fromFormat.parse(eventCalendar.getString("ends")));
                                intent.putExtra("endTime", cal.getTimeInMillis());
                                intent.putExtra("title", eventCalendar.getString("title"));
                                // The description extra carries the converted styled text, not the
                                // raw markup.
                                intent.putExtra("description", Html.fromHtml(eventCalendar.getString("desc")));

                            } catch (JSONException | ParseException e) {
                                // On a parse or JSON error, the extras put before the failure are
                                // kept and the intent below is still sent.
                                e.printStackTrace();
                            }
                            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
                            // Every event added this way repeats once a year.
                            intent.putExtra(CalendarContract.Events.RRULE, "FREQ=YEARLY");
                            startActivity(intent);
                        }
                    });
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A JSON null read through getString comes back as the text "null", so that value and
            // a failed read both mean no image is requested.
            if(imageUrl != null && !imageUrl.equals("null")) {
                if(eventsImg != null){
                    eventsImg.setImageUrl(imageUrl, Jalsano.imageLoader);
                }
            }
        }
    }


}
