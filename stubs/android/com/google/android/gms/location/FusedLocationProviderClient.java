// Stand-in for Google Play services' FusedLocationProviderClient, which needs the Google Play
// services app on the device; the host here has none. It answers from Android's LocationManager
// last known fix (the first provider that has one), once per request, on the given looper (the
// calling thread's when null).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Set<LocationCallback> requests = new HashSet<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        Location fix = null;
        for (String provider : locationManager.getAllProviders()) {
            fix = locationManager.getLastKnownLocation(provider);
            if (fix != null) {
                break;
            }
        }
        if (fix == null) {
            return;
        }
        final Location location = fix;
        requests.add(callback);
        new Handler(looper != null ? looper : Looper.myLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (requests.remove(callback)) {
                    callback.onLocationResult(new LocationResult(location));
                }
            }
        });
    }

    public void removeLocationUpdates(LocationCallback callback) {
        requests.remove(callback);
    }
}
