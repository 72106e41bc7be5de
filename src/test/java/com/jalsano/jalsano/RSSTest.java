/*
 * Checks how RSSActivity loads feeds from the test backend: sorting by date, re-dating items to
 * day/month, row images, and the preview screen a row opens. It also covers RssParser on its own
 * and a feed that cannot be reached. Each test resets the backend in setUp, and the custom feeds
 * are served through answer overrides before the activity opens. The first test reaches the news
 * feed as a user would, through a category screen built from HomeTest.categories().
 */
package com.jalsano.jalsano;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import java.time.Instant;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zenrera.asyncrssclient.RssFeed;
import zenrera.asyncrssclient.RssItem;
import zenrera.asyncrssclient.RssParser;

/** A feed in RSSActivity (sorted, re-dated, rows and their preview) and the "Actualités" news feed. */
@RunWith(RobolectricTestRunner.class)
public class RSSTest {

    @Before
    public void setUp() {
        Backend.start().reset();
    }

    private static RSSActivity open(Intent intent) {
        return Robolectric.buildActivity(RSSActivity.class, intent).setup().get();
    }

    /**
     * Builds an RSSActivity intent carrying the feed address in the "url" extra.
     */
    private static Intent feed(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), RSSActivity.class).putExtra("url", url);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Searches from the decor view so that toolbar views are found as well as the content.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void newsBlockShowsTheFeedSortedByDateWithImagesAndRowsOpenTheirPreview() throws Exception {
        // Takes the fourth block of the sixth home category and wraps it as a one-block category.
        JSONArray blocks = new JSONArray().put(HomeTest.categories().getJSONObject(5).getJSONArray("blocks").getJSONObject(3));
        Intent category = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra("title", "Ma ville").putExtra("blocks", blocks.toString());
        CategoryActivity town = Robolectric.buildActivity(CategoryActivity.class, category).setup().get();
        ((ListView) town.findViewById(R.id.categoryList)).performItemClick(null, 0, 0);
        RSSActivity news = open(HomeTest.next(town));
        assertEquals("Actualités", text(news, R.id.toolbar_title));
        ListView list = news.findViewById(R.id.rsslist);
        // Waits for all three items, since the feed loads asynchronously.
        Wait.until(() -> list.getAdapter().getCount() == 3);
        assertEquals(View.GONE, news.findViewById(R.id.rss_progress_bar).getVisibility());

        // Items are expected oldest first, 02/04, 05/04, 15/04, with each date reformatted to
        // day/month and each row linked to its own image.
        String[][] expected = {
                {"Marché de printemps", "02/04", "feed3.jpg"},
                {"Conseil municipal", "05/04", "feed2.jpg"},
                {"Nouvelle piste cyclable", "15/04", "feed1.jpg"}};
        for (int i = 0; i < 3; i++) {
            // Every item in this feed has an image, so each row's image view is visible.
            assertEquals(View.VISIBLE, list.getAdapter().getView(i, null, list).findViewById(R.id.rss_item_img_tv).getVisibility());
            list.performItemClick(null, i, i);
            Intent item = HomeTest.next(news);
            assertEquals(RSSItemPreviewActivity.class.getName(), item.getComponent().getClassName());
            assertEquals(expected[i][0], item.getStringExtra("title"));
            assertEquals(expected[i][1], item.getStringExtra("date"));
            assertEquals("http://www.town-news.example/img/" + expected[i][2], item.getStringExtra("img"));
            // Only the last item is opened in the preview screen, to check its title, date,
            // description and the link loaded in the WebView.
            if (i == 2) {
                RSSItemPreviewActivity preview = Robolectric.buildActivity(RSSItemPreviewActivity.class, item).setup().get();
                assertEquals("Nouvelle piste cyclable", text(preview, R.id.newsTitle));
                assertEquals("15/04", text(preview, R.id.newsDate));
                assertEquals("2 km de plus.", text(preview, R.id.newsDesc));
                assertEquals("http://www.town-news.example/piste", shadowOf((WebView) preview.findViewById(R.id.newsContent)).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void itemWithoutPubDateKeepsFeedOrderAndDatesAndPreviewShowsStartDate() {
        RSSActivity culture = open(feed("http://www.town-news.example/culture/feed.xml"));
        ListView list = culture.findViewById(R.id.rsslist);
        Wait.until(() -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Exposition photo", text(first, R.id.text_view_title));
        // One item in this feed has no pubDate, so the list keeps the feed's order and each date
        // stays as written.
        assertEquals("Mon, 10 Jun 2024 12:00:00 +0200", text(first, R.id.text_view_date));
        // A row without an image hides its image view as INVISIBLE, so it keeps its space in the
        // row.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.rss_item_img_tv).getVisibility());
        assertEquals("Concert au parc", text(list.getAdapter().getView(1, null, list), R.id.text_view_title));

        list.performItemClick(null, 1, 1);
        Intent item = HomeTest.next(culture);
        // An item without an image passes no "img" extra.
        assertEquals(null, item.getStringExtra("img"));
        RSSItemPreviewActivity preview = Robolectric.buildActivity(RSSItemPreviewActivity.class, item).setup().get();
        // The preview shows this item's start date as given in the feed.
        assertEquals("2024-05-25T20:00:00+0200", text(preview, R.id.newsDate));
    }

    @Test
    public void dcDatesAreSortedAndRedatedLikePubDates() {
        // Items dated with dc:date are sorted and reformatted too: B (15/04) is served first but A
        // (02/04) is listed first.
        Backend.start().answer("dc-feed", 200, "<rss xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>"
                + "<item><title>B</title><dc:date>2024-04-15T10:00:00Z</dc:date></item>"
                + "<item><title>A</title><dc:date>2024-04-02T10:00:00Z</dc:date></item></channel></rss>");
        ListView list = open(feed("http://www.town-news.example/dc-feed")).findViewById(R.id.rsslist);
        Wait.until(() -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("A 02/04", text(first, R.id.text_view_title) + " " + text(first, R.id.text_view_date));
        assertEquals("15/04", text(list.getAdapter().getView(1, null, list), R.id.text_view_date));
    }

    @Test
    public void datesInNoKnownFormatKeepFeedOrderAndText() {
        // dd/MM/yyyy fits no format the activity parses, so the feed order (B first) and the raw
        // date text are kept.
        Backend.start().answer("odd-feed", 200, "<rss><channel>"
                + "<item><title>B</title><pubDate>15/04/2024</pubDate></item>"
                + "<item><title>A</title><pubDate>02/04/2024</pubDate></item></channel></rss>");
        ListView list = open(feed("http://www.town-news.example/odd-feed")).findViewById(R.id.rsslist);
        Wait.until(() -> list.getAdapter().getCount() == 2);
        assertEquals("15/04/2024", text(list.getAdapter().getView(0, null, list), R.id.text_view_date));
    }

    @Test
    public void parserReadsTheDeclaredEncodingAndDcDateOffsets() throws Exception {
        // The bytes are encoded in ISO-8859-1 and the prolog declares it, so "Fête" survives only
        // if the parser honours that encoding.
        RssFeed feed = new RssParser().parse(("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
                + "<rss xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><item><title>Fête</title>"
                + "<dc:date>2024-04-02T10:00:00+02:00</dc:date></item></channel></rss>").getBytes("ISO-8859-1"));
        RssItem item = feed.getRssItems().get(0);
        assertEquals("Fête", item.getTitle());
        // The +02:00 offset puts 10:00 at 08:00Z. The item's pubDate text, parsed back with
        // pubDateFormat, must give that same instant.
        assertEquals(Instant.parse("2024-04-02T08:00:00Z").toEpochMilli(), RssParser.pubDateFormat.parse(item.getPubDate()).getTime());
    }

    @Test
    public void unreachableFeedLeavesTheListEmpty() {
        RSSActivity offline = open(feed("http://www.offline-town.example/feed/"));
        // Allows time for the failed fetch. Afterwards the list is still empty and the spinner is
        // still visible.
        Wait.idle(1000);
        assertEquals(0, ((ListView) offline.findViewById(R.id.rsslist)).getAdapter().getCount());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.rss_progress_bar).getVisibility());
    }
}
