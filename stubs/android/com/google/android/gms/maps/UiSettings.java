// Stand-in for Google Maps' UiSettings, which comes with the Google Play services maps client; the
// host here has none. The stand-in map draws no controls, so the settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
