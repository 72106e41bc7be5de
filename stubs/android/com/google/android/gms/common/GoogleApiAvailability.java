// Stand-in for Google Play services' GoogleApiAvailability, which needs the Google Play services
// app on the device; the host here has none. Services are reported available, so there is nothing
// to make available.
package com.google.android.gms.common;

import android.app.Activity;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public void makeGooglePlayServicesAvailable(Activity activity) {
    }
}
