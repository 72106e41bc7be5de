package zenrera.asyncrssclient;

import android.net.Uri;

/**
 * MediaEnclosure is a wrapper for the RSS &lt;enclosure&gt; element.
 */
public class MediaEnclosure {

    private final Uri url;

    public Uri getUrl() {
        return url;
    }

    MediaEnclosure(final Uri url) {
        this.url = url;
    }

}
