// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model), which needs Google Play
// services and cannot be had here: a marker image, made by BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
