// Stand-in for Google Maps' CameraUpdate, which comes with the Google Play services maps client;
// the host here has none. It carries the camera position to apply.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
