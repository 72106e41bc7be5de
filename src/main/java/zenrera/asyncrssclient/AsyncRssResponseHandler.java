package zenrera.asyncrssclient;

import org.apache.http.Header;

/**
 * Receives the result of AsyncRssClient.read on the main thread.
 */
public interface AsyncRssResponseHandler {

    void onSuccess(RssFeed feed);

    /**
     * Called on any failure: statusCode is the HTTP status, or 0 when none was received; headers
     * and body are not kept (null).
     */
    void onFailure(int statusCode, Header[] headers, byte[] body, Throwable e);

}
