/*
 * Fetches a feed URL over HTTP, reads the whole body into memory, parses it with RssParser and
 * posts either the feed or the failure to the handler on the main thread. Every client instance
 * shares one background thread, so reads run one after another in call order. Each client posts
 * its results through its own Handler bound to the main looper.
 */
package zenrera.asyncrssclient;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Downloads and parses feeds off the main thread and answers on the main thread.
 */
public class AsyncRssClient {

    // One thread for every client: RssParser's shared date formats are not thread-safe.
    private static final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void read(final String url, final AsyncRssResponseHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays 0 when opening the connection or sending the request fails before any
                // status is received; this is the code handed to onFailure.
                int statusCode = 0;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    statusCode = connection.getResponseCode();
                    // Throws for an error status.
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        data.write(buffer, 0, n);
                    }
                    in.close();
                    final RssFeed feed = new RssParser().parse(data.toByteArray());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(feed);
                        }
                    });
                } catch (final Exception e) {
                    // Copied into a final local so the posted Runnable can capture it. For
                    // example, a 404 reaches onFailure as 404 because getResponseCode succeeded
                    // first, while an unreachable host reaches it as 0.
                    final int code = statusCode;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onFailure(code, null, null, e);
                        }
                    });
                }
            }
        });
    }

}
