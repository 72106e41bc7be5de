// Stand-in for Google Play services' LocationResult, which needs the Google Play services app on
// the device; the host here has none.
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {

    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
