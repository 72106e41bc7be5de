/*
 * Robolectric test of the agenda. The backend's two events are listed, and the first row opens the
 * event page through an intent. The page's add button then starts an ACTION_EDIT intent carrying
 * the begin and end times in milliseconds, the title and the description.
 */
package com.jalsano.jalsano;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The agenda lists the events; an event opens its page, whose button opens the calendar editor. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void eventOpensItsPageAndTheCalendarEditor() {
        Backend.start().reset();
        CalendarActivity agenda = Robolectric.setupActivity(CalendarActivity.class);
        ListView list = agenda.findViewById(R.id.list);
        Wait.until(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is built from the adapter to check its two text lines: the event title, and its
        // date range as day/month/two-digit year.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Marché de Noël", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("13/12/24 - 15/12/24", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        list.performItemClick(null, 0, 0);
        Intent show = HomeTest.next(agenda);
        assertEquals(ShowCalendarActivity.class.getName(), show.getComponent().getClassName());
        ShowCalendarActivity event = Robolectric.buildActivity(ShowCalendarActivity.class, show).setup().get();
        assertEquals("21/06/24 - 22/06/24", ((TextView) event.findViewById(R.id.eventsDate)).getText().toString());

        event.findViewById(R.id.eventsAddToCalendar).performClick();
        Intent edit = HomeTest.next(event);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // Compared against midnight in the test JVM's default time zone, so the event's dates must
        // map to local midnight on those days.
        assertEquals(new GregorianCalendar(2024, Calendar.JUNE, 21).getTimeInMillis(), edit.getLongExtra("beginTime", 0));
        assertEquals(new GregorianCalendar(2024, Calendar.JUNE, 22).getTimeInMillis(), edit.getLongExtra("endTime", 0));
        assertEquals("Fête de la musique", edit.getStringExtra("title"));
        // Trimmed so any whitespace around the description in the extra does not matter.
        assertEquals("Concerts dans toute la ville.", edit.getCharSequenceExtra("description").toString().trim());
    }
}
