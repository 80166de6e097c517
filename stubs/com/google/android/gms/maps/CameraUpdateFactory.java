// Stand-in for the Google Maps SDK (com.google.android.gms.maps), which needs Google Play services
// and cannot be had here: makes camera moves to a point or onto bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng);
    }

    /** Centres the camera on the bounds; the stand-in has no zoom, so the padding is unused. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter());
    }
}
