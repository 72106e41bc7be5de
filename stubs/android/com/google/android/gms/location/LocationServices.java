// Stand-in for Google Play services' LocationServices, which needs the Google Play services app on
// the device; the host here has none.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
