// Stand-in for Google Maps' OnMapReadyCallback, which comes with the Google Play services maps
// client; the host here has none.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
