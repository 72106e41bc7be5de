// Stand-in for Google Maps' BitmapDescriptor, which comes with the Google Play services maps
// client; the host here has none. It holds the marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
