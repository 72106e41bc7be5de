package zenrera.asyncrssclient;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a RSS feed, in feed order.
 */
public class RssFeed {

    private final List<RssItem> rssItems = new ArrayList<>();

    public List<RssItem> getRssItems() {
        return rssItems;
    }

}
