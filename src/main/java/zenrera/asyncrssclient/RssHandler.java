/*
 * SAX callbacks that turn each item element into an RssItem and append it to a single feed in
 * document order. Character data goes into one buffer that is cleared at every start tag and read,
 * trimmed, at the next end tag. Elements outside any item are ignored, so the channel's own title
 * and link never land in an item. One parse fills a handler, and the result is then read through
 * getRssFeed.
 */
package zenrera.asyncrssclient;

import android.net.Uri;

import java.text.ParseException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a RssFeed from the &lt;item&gt;s of a RSS 2.0 document. The parser is not namespace-aware,
 * so elements are matched by their prefixed names (content:encoded, dc:date, ...).
 */
public class RssHandler extends DefaultHandler {

    private final RssFeed rssFeed = new RssFeed();
    private final StringBuilder text = new StringBuilder();
    private RssItem rssItem;

    public RssFeed getRssFeed() {
        return rssFeed;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Because of this reset, an element's value is only the text since the latest start tag;
        // for a leaf element that is exactly its content.
        text.setLength(0);
        if (qName.equals("item")) {
            rssItem = new RssItem();
        } else if (rssItem != null && qName.equals("enclosure")) {
            // The url attribute becomes a Uri; a later enclosure in the same item replaces an
            // earlier one.
            rssItem.mediaEnclosure = new MediaEnclosure(Uri.parse(attributes.getValue("url")));
        } else if (rssItem != null && qName.equals("media:content")) {
            rssItem.mediaContent = new MediaContent(Uri.parse(attributes.getValue("url")));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Closing tags outside an item, such as the channel's own title, change nothing.
        if (rssItem == null) {
            return;
        }
        String value = text.toString().trim();
        switch (qName) {
            case "item":
                rssFeed.getRssItems().add(rssItem);
                rssItem = null;
                break;
            case "title":
                rssItem.title = value;
                break;
            case "link":
                rssItem.link = value;
                break;
            case "description":
                rssItem.description = value;
                break;
            case "content:encoded":
                rssItem.content = value;
                break;
            case "pubDate":
                rssItem.pubDate = value;
                break;
            case "dc:date":
                // Rewritten in the pubDate format; kept as is when it does not parse.
                try {
                    // When an item has both dc:date and pubDate, whichever closes later wins.
                    rssItem.pubDate = RssParser.pubDateFormat.format(RssParser.dcDateFormat.parse(value));
                } catch (ParseException e) {
                    rssItem.pubDate = value;
                }
                break;
            case "ev:startdate":
                rssItem.startDate = value;
                break;
        }
    }

}
