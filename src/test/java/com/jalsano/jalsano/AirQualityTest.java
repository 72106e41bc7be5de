/*
 * Robolectric test of the air quality screen. The backend serves the index text, the activity is
 * opened, and each level's ImageView is read back as the drawable resource it shows. A
 * request-finished listener counts answered index requests, so each check waits for its own
 * answer.
 */
package com.jalsano.jalsano;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import backend.Backend;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Today's and tomorrow's air quality levels are marked on the scale. */
@RunWith(RobolectricTestRunner.class)
public class AirQualityTest {

    private static final int[] LEVELS = {R.id.imgVeryGood, R.id.imgGood, R.id.imgAverage, R.id.imgMediocre, R.id.imgBad, R.id.imgVeryBad};
    private final AtomicInteger answered = new AtomicInteger();

    /** The drawable marking each level (0: none) once the index answered. */
    private int[] marks(Backend backend, String index) {
        backend.answer("indice_ATMO", 200, index);
        // Taken before the screen opens, so the wait needs a new answer; a count left over from an
        // earlier call would otherwise pass at once.
        int before = answered.get();
        AirQualityActivity air = Robolectric.setupActivity(AirQualityActivity.class);
        Wait.until(() -> answered.get() > before);
        int[] marks = new int[LEVELS.length];
        for (int i = 0; i < LEVELS.length; i++) {
            Drawable mark = ((ImageView) air.findViewById(LEVELS[i])).getDrawable();
            // 0 for a view without a drawable, otherwise the resource the drawable was created
            // from, as recorded by its shadow.
            marks[i] = mark == null ? 0 : shadowOf(mark).getCreatedFromResId();
        }
        return marks;
    }

    @Test
    public void todayAndTomorrowAreMarkedTogetherOnOneViewAndNotWhenUnknown() {
        Backend backend = Backend.start();
        backend.reset();
        Jalsano.requestQueue.addRequestFinishedListener(request -> {
            if (request.getUrl().contains("indice_ATMO")) {
                answered.incrementAndGet();
            }
        });
        // From the expected arrays: "3 7" marks today on the second level and tomorrow on the
        // fourth. Equal values such as "5 5", or values falling on the same view such as "2 1",
        // share one combined mark. "? ?" leaves all six views empty.
        assertArrayEquals(new int[] {0, R.drawable.circle_today, 0, R.drawable.circle_tomorrow, 0, 0}, marks(backend, "3 7"));
        assertArrayEquals(new int[] {0, 0, R.drawable.circle_today_tomorrow, 0, 0, 0}, marks(backend, "5 5"));
        assertArrayEquals(new int[] {R.drawable.circle_today_tomorrow, 0, 0, 0, 0, 0}, marks(backend, "2 1"));
        assertArrayEquals(new int[6], marks(backend, "? ?"));
    }
}
