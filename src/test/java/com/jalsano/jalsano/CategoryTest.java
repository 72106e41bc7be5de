/*
 * Robolectric tests of the category screen, which is fed a title and a blocks JSON array through
 * its intent. The first test clicks each of the eleven blocks of category 5 in turn and checks the
 * activity started and, where listed, one string extra. It then checks an untyped block and a
 * block of the "Signalement" category. The second test checks that video rows show titles fetched
 * for them, including a row whose answer arrives only after it is shown.
 */
package com.jalsano.jalsano;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The category screen lists its blocks, fills video blocks and routes each kind of block. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Before
    public void setUp() {
        Backend.start().reset();
    }

    private static CategoryActivity open(String title, JSONArray blocks) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra("title", title).putExtra("blocks", blocks.toString());
        return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    }

    private static String shown(ListView list, int row) {
        // Reads a row among the list's laid-out children, so it sees later updates to the
        // displayed view, which a row built afresh from the adapter would not.
        return ((TextView) list.getChildAt(row).findViewById(R.id.categoryTitle)).getText().toString();
    }

    @Test
    public void eachKindOfBlockOpensItsScreen() throws Exception {
        JSONArray blocks = HomeTest.categories().getJSONObject(5).getJSONArray("blocks");
        CategoryActivity town = open("Ma ville", blocks);
        assertEquals("Ma ville", ((TextView) town.findViewById(R.id.toolbar_title)).getText().toString());
        ListView list = town.findViewById(R.id.categoryList);
        String feed = "http://www.town-news.example/feed/";
        // Each entry holds the expected activity's simple name, then optionally an extra's name
        // and value. Both feed blocks must carry the same feed URL, and the sub-category block
        // passes on its own nested blocks array.
        String[][] expected = {
                {"AirQualityActivity"}, {"CouncilActivity"}, {"PhoneBookActivity"},
                {"RSSActivity", "url", feed}, {"CalendarActivity"}, {"ParkingActivity"},
                {"PDFActivity", "url", "https://www.smart-town.example/docs/bulletin.pdf"},
                {"CategoryActivity", "blocks", blocks.getJSONObject(7).getJSONArray("blocks").toString()},
                {"RSSActivity", "url", feed}, {"InteractiveMapActivity", "map_title", "Plan"},
                {"BlockViewActivity", "block", blocks.getJSONObject(10).toString()}};
        for (int i = 0; i < expected.length; i++) {
            list.performItemClick(null, i, i);
            Intent intent = HomeTest.next(town);
            assertEquals("com.jalsano.jalsano." + expected[i][0], intent.getComponent().getClassName());
            // Only entries that list an extra check it; the others check the activity alone.
            if (expected[i].length > 1) {
                assertEquals(expected[i][2], intent.getStringExtra(expected[i][1]));
            }
        }

        // A block without a type opens as a web page.
        JSONObject untyped = new JSONObject().put("title", "Plan du site").put("link", "https://www.smart-town.example/pages/mairie.html");
        CategoryActivity pages = open("Ma ville", new JSONArray().put(untyped));
        ((ListView) pages.findViewById(R.id.categoryList)).performItemClick(null, 0, 0);
        // The block's JSON must be passed on unchanged as the block extra.
        assertEquals(untyped.toString(), HomeTest.next(pages).getStringExtra("block"));

        // Every block of "Signalement" opens the report screen, whatever its type.
        CategoryActivity reporting = open("Signalement", HomeTest.categories().getJSONObject(6).getJSONArray("blocks"));
        ((ListView) reporting.findViewById(R.id.categoryList)).performItemClick(null, 1, 1);
        Intent report = HomeTest.next(reporting);
        assertEquals(ReportingActivity.class.getName(), report.getComponent().getClassName());
        // The clicked position arrives as the string "1", together with a category name.
        assertEquals("1", report.getStringExtra("index"));
        assertEquals("Éclairage public", report.getStringExtra("reportCat"));
    }

    @Test
    public void videoBlocksShowTheTitleOfTheirProvider() throws Exception {
        JSONArray blocks = HomeTest.categories().getJSONObject(5).getJSONArray("blocks");
        ListView list = open("Vidéos", new JSONArray().put(blocks.get(12)).put(blocks.get(13)).put(blocks.get(14)))
                .findViewById(R.id.categoryList);
        Wait.until(() -> shown(list, 0).equals("Vœux du maire") && shown(list, 2).equals("Carnaval 2024"));
        assertEquals("La ville vue du ciel", shown(list, 1));
        // Alone, the Vimeo answer, once the row is shown, refreshes the list itself.
        Jalsano.requestQueue.stop();
        ListView vimeo = open("Vidéos", new JSONArray().put(blocks.get(13))).findViewById(R.id.categoryList);
        assertEquals("Vidéo", shown(vimeo, 0));
        Jalsano.requestQueue.start();
        Wait.until(() -> shown(vimeo, 0).equals("La ville vue du ciel"));
    }
}
