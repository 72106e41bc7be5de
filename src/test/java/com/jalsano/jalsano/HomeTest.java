/*
 * Robolectric tests of the home screen, with the terms marked accepted before each test so Home
 * shows its content. The first test checks categories, images, slide dots, colour, pull to
 * refresh, menu and drawer entries, and what the application's onCreate does with the stored
 * colour and the analytics token. The second checks the error dialog, and the third clicks each
 * category. Other test classes reuse the static helpers.
 */
package com.jalsano.jalsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The home screen and where a category leads. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Reads the home JSON from the directory named by the backend.data system property, so
     * expected values come from the data file rather than being copied into the tests.
     */
    static JSONArray categories() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.data"), "v2/mobile_app/home.json")), "UTF-8")).getJSONArray("categories");
    }

    static Intent next(Activity activity) {
        // Returns and removes the next started intent, or null when none is left. Each call moves
        // on to the next one, so calls must follow the order of the clicks.
        return shadowOf(activity).getNextStartedActivity();
    }

    static Intent awaitNext(Activity activity) {
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent found by the successful poll;
        // calling next again would consume a second one.
        Wait.until(() -> (started[0] = next(activity)) != null);
        return started[0];
    }

    private Backend backend;
    private HomeActivity home;
    private ListView list;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
        // commit() writes synchronously, so the flag is already set when Home is created and
        // checks it.
        RuntimeEnvironment.getApplication().getSharedPreferences("CGU_Accepted", 0).edit().putBoolean("CGU_Accepted", true).commit();
    }

    private void openHome() {
        home = Robolectric.setupActivity(HomeActivity.class);
        list = home.findViewById(R.id.homeList);
        Wait.until(() -> list.getAdapter() != null);
    }

    @Test
    public void homeShowsServedCategoriesSlidesAndColour() throws Exception {
        openHome();
        JSONArray categories = categories();
        assertEquals(categories.length(), list.getAdapter().getCount());
        for (int i = 0; i < categories.length(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(categories.getJSONObject(i).getString("title"), ((TextView) row.findViewById(R.id.categoryTitle)).getText().toString());
        }
        // A recycled row of a category without an image drops the image it showed.
        ImageView image = list.getChildAt(0).findViewById(R.id.categoryImg);
        Wait.until(() -> image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        // Passes row 0's view as convertView for category 1, which has no image. The same
        // ImageView must then hold a drawable with no bitmap.
        list.getAdapter().getView(1, list.getChildAt(0), list);
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        ViewGroup dots = home.findViewById(R.id.pageIndicator);
        assertEquals(2, dots.getChildCount());
        // The served colour, which must also be stored as "r, g, b" text under customColor.
        int served = Color.rgb(12, 110, 80);
        assertEquals(served, ((ColorDrawable) home.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals("12, 110, 80", home.getSharedPreferences("Prefs", 0).getString("customColor", null));

        // Pull to refresh: the gallery comes again without doubling the slides.
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called directly, as a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Wait.until(() -> !swipe.isRefreshing());
        // Still two dots after the refresh: reloading the gallery must replace the slides, not add
        // to them.
        assertEquals(2, dots.getChildCount());

        shadowOf(home).clickMenuItem(R.id.notifs_btn);
        assertEquals(NotificationsActivity.class.getName(), next(home).getComponent().getClassName());
        ListView drawer = home.findViewById(R.id.drawerList);
        drawer.performItemClick(null, 0, 0);
        assertEquals(UserPushCategoriesActivity.class.getName(), next(home).getComponent().getClassName());

        // The next start of the app paints with the stored colour and starts analytics with the
        // served token, but not with an empty one.
        int starts = analyticsStarts();
        // Cleared so the next assertion proves that onCreate reloads the colour from preferences.
        Jalsano.customColor = 0;
        ((Jalsano) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(served, Jalsano.customColor);
        Wait.until(() -> analyticsStarts() == starts + 1);
        // The second start gets an empty token; after a fixed pause, the start count must not have
        // grown.
        backend.answer("get_flurry_token", 200, "");
        ((Jalsano) RuntimeEnvironment.getApplication()).onCreate();
        Wait.idle(500);
        assertEquals(starts + 1, analyticsStarts());
    }

    private static int analyticsStarts() {
        // Counts log entries under the analytics agent's tag that begin with "started", one per
        // analytics start.
        return (int) ShadowLog.getLogsForTag("FlurryAgent").stream().filter(log -> log.msg.startsWith("started")).count();
    }

    @Test
    public void failingHomeRequestShowsDialogWhoseButtonClosesHome() {
        // The home data request answers HTTP 500, and its body must become the dialog's message.
        backend.answer("mobile_app/home", 500, "Service indisponible");
        home = Robolectric.setupActivity(HomeActivity.class);
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Service indisponible", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(home::isFinishing);
    }

    @Test
    public void eachKindOfCategoryOpensItsScreen() throws Exception {
        openHome();
        JSONArray categories = categories();
        // One entry per category, in served order. null means the click must start nothing, as for
        // the empty category at index 1.
        String[] screens = {"CalendarActivity", null, "InteractiveMapActivity", "RSSActivity", "BlockViewActivity", "CategoryActivity", "CategoryActivity"};
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(null, i, i);
            Intent intent = next(home);
            JSONObject category = categories.getJSONObject(i);
            if (screens[i] == null) {
                assertNull(intent);
                continue;
            }
            assertEquals("com.jalsano.jalsano." + screens[i], intent.getComponent().getClassName());
            JSONArray blocks = category.getJSONArray("blocks");
            switch (screens[i]) {
                case "CalendarActivity":
                    assertEquals("Agenda", intent.getStringExtra("title"));
                    break;
                case "InteractiveMapActivity":
                    assertEquals("Plan", intent.getStringExtra("map_title"));
                    break;
                case "RSSActivity":
                    assertEquals("Agenda culturel", intent.getStringExtra("title"));
                    assertEquals("http://www.town-news.example/culture/feed/", intent.getStringExtra("url"));
                    break;
                case "BlockViewActivity":
                    assertEquals("Horaires", intent.getStringExtra("title"));
                    assertEquals(blocks.getJSONObject(0).toString(), intent.getStringExtra("block"));
                    break;
                // Categories that open CategoryActivity must pass their title, their blocks as a
                // JSON string, and reporting as the string "false".
                default:
                    assertEquals(category.getString("title"), intent.getStringExtra("title"));
                    assertEquals(blocks.toString(), intent.getStringExtra("blocks"));
                    assertEquals("false", intent.getStringExtra("reporting"));
            }
        }
        // The empty "News" category only says there is nothing yet.
        list.performItemClick(null, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Aucun contenu n'est disponible pour le moment", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
