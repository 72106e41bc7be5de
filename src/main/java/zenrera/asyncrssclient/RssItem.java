/*
 * One parsed feed item. RssHandler writes the package-private fields directly during parsing,
 * while outside code reads them through getters and can replace only the two date strings.
 */
package zenrera.asyncrssclient;

/**
 * One &lt;item&gt; of a RSS feed. Fields the feed lacks stay null; dates are kept as text.
 */
public class RssItem {

    String title;
    String link;
    String description;
    String content;
    /**
     * Either the pubDate text as served, or a dc:date that RssHandler rewrote into the same
     * format.
     */
    String pubDate;
    String startDate;
    MediaEnclosure mediaEnclosure;
    MediaContent mediaContent;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public MediaEnclosure getMediaEnclosure() {
        return mediaEnclosure;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

}
