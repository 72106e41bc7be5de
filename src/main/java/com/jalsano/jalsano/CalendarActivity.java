/*
 * Agenda screen built on ListScreenActivity. It reads the "events" endpoint and shows each event's
 * title above its date span.
 */
package com.jalsano.jalsano;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Lists the town's events; a row opens the event in ShowCalendarActivity.
 */
public class CalendarActivity extends ListScreenActivity {

    @Override
    protected String getScreenTitle() {
        return getString(R.string.title_activity_show_calendar);
    }

    @Override
    protected String getEndpoint() {
        return "events";
    }

    @Override
    protected String[] getRowTexts(JSONObject event) {
        // Missing keys become empty strings through optString, so an event with date "12/05" and
        // no "ends" reads "12/05 - ".
        return new String[]{event.optString("title"), String.format("%s - %s", event.optString("date"), event.optString("ends"))};
    }

    @Override
    protected void onEntryClick(JSONObject event) {
        Intent intent = new Intent(this, ShowCalendarActivity.class);
        // The whole event is passed under "event" as JSON text, not only the two row strings.
        intent.putExtra("event", event.toString());
        startActivity(intent);
    }
}
