/*
 * Single callback that receives the list of RssItem objects once an RSS feed is loaded.
 */
package com.jalsano.jalsano.interfaces;

import java.util.List;

import zenrera.asyncrssclient.RssItem;

public interface RSSServiceHandler {

    void rssServiceDidLoadRSSItems(List<RssItem> items);

}
