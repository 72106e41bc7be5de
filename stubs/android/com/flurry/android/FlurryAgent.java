// Stand-in for the Flurry analytics SDK, which sends usage events to Flurry's servers; the host
// here has none. It only logs (tag "FlurryAgent") the start and the events.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void logEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static class Builder {

        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i(TAG, "started with key " + apiKey);
        }
    }
}
