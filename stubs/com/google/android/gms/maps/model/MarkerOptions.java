// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model), which needs Google Play
// services and cannot be had here: the settings of a marker to add, set by chained calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    float zIndex;
    BitmapDescriptor icon;
    float anchorU = 0.5F;
    float anchorV = 1.0F;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latlng) {
        position = latlng;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
