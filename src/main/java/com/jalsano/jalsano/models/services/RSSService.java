package com.jalsano.jalsano.models.services;

import com.jalsano.jalsano.interfaces.RSSServiceHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;

import zenrera.asyncrssclient.AsyncRssClient;
import zenrera.asyncrssclient.AsyncRssResponseHandler;
import zenrera.asyncrssclient.RssFeed;
import zenrera.asyncrssclient.RssItem;

/**
 * Loads the feed at url and, when every item has a pub date, sorts the items by date and rewrites
 * their dates as day/month. It then passes the list to the handler.
 */
public class RSSService {
    private String url;
    private RSSServiceHandler rssServiceHandler;
    private ArrayList<DateFormat> inputFormats = new ArrayList<>();
    private DateFormat outputFormat;
    private AsyncRssClient client;
    private AsyncRssResponseHandler responseHandler;

    public RSSService(RSSServiceHandler rssServiceHandler, String url) {
        this.rssServiceHandler = rssServiceHandler;
        this.url = url;

        // all formats we can digest from the RSS/Atom stream
        inputFormats.add(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH));
        inputFormats.add(new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", Locale.ENGLISH));
        // the desired output format. The date will be displayed as following, ex : 12/06
        outputFormat = new SimpleDateFormat("dd/MM", Locale.FRENCH);

        this.client = new AsyncRssClient();
        this.responseHandler = new AsyncRssResponseHandler() {

            @Override
            public void onSuccess(final RssFeed feed) {
                final List<RssItem> rssItems = feed.getRssItems();

                // A single item without a pub date skips both sorting and reformatting, so the
                // list keeps feed order and its original date strings.
                boolean mustSort = true;

                for (RssItem rssItem: feed.getRssItems()) {
                    if (rssItem.getPubDate() == null) {
                        mustSort = false;
                        break;
                    }
                }

                // The format is picked from the first item alone and then used to parse the
                // dates of every item. When no format reads it, the items are left as they are.
                final DateFormat dateFormat = mustSort ? getCorrectDateFormat(rssItems) : null;

                if (dateFormat != null) {
                    // Sorts the RSSItems by dates
                    Collections.sort(rssItems, new Comparator<RssItem>() {
                        @Override
                        public int compare(RssItem item1, RssItem item2) {
                            try {
                                // Start dates are compared only when both items have one.
                                // Otherwise pub dates are compared, and the check above guarantees
                                // those are non-null.
                                if (item1.getStartDate() != null && item2.getStartDate() != null) {
                                    return dateFormat.parse(item1.getStartDate()).compareTo(dateFormat.parse(item2.getStartDate()));
                                } else {
                                    return dateFormat.parse(item1.getPubDate()).compareTo(dateFormat.parse(item2.getPubDate()));
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            return -1;
                        }
                    });

                    // Transform the `StartDate` or the `PubDate` of each RSSItem in our expected output format
                    for (RssItem rssItem: rssItems) {
                        try {
                            // Only one date per item is rewritten: the start date when present,
                            // else the pub date. This is the same field the sort compared. The
                            // result is the day and month in the device time zone.
                            if (rssItem.getStartDate() != null) {
                                rssItem.setStartDate(outputFormat.format(dateFormat.parse(rssItem.getStartDate())));
                            } else {
                                rssItem.setPubDate(outputFormat.format(dateFormat.parse(rssItem.getPubDate())));
                            }
                        } catch (ParseException e) {
                            // An item whose date fails to parse keeps its original string.
                            e.printStackTrace();
                        }
                    }
                }

                // Calls the method `rssServiceDidLoadRSSItems` of the RSSServiceHandler interface
                rssServiceHandler.rssServiceDidLoadRSSItems(rssItems);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // On failure the handler is never called, so no list reaches it.
                e.printStackTrace();
            }
        };
    }

    /**
     * Loads the url stream
     */
    public void load() {
        // Returns at once; items arrive later through responseHandler.
        this.client.read(this.url, this.responseHandler);
    }

    /**
     * Gets the correct date format of the rssItems contained in the rssFeed
     *
     * @param rssItems The rssItems of the rssFeed that is parsed
     *
     * @return The date format of the rssItems contained in the rssFeed, or null if none matches
     */
    private DateFormat getCorrectDateFormat(List<RssItem> rssItems) {
        if (rssItems.size() == 0) {
            // If the RSS feed has no item in it, just display nothing.
            return null;
        }

        RssItem rss = rssItems.get(0);
        DateFormat cdf = null;

        // Formats are tried in list order and the first that parses wins. DateFormat.parse(String)
        // only needs a match at the start of the text, so trailing characters do not reject a
        // format.
        for (DateFormat df : this.inputFormats) {
            try {

                if (rss.getStartDate() != null) {
                    df.parse(rss.getStartDate());
                } else {
                    df.parse(rss.getPubDate());
                }

                cdf = df;
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return cdf;
    }
}
