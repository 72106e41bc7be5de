package zenrera.asyncrssclient;

import android.net.Uri;

/**
 * MediaContent is a wrapper for the Media RSS &lt;media:content&gt; element.
 */
public class MediaContent {

    private final Uri url;

    public Uri getUrl() {
        return url;
    }

    /**
     * Package-private, so only this package creates instances; the url is fixed once set.
     */
    MediaContent(final Uri url) {
        this.url = url;
    }

}
