// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model), which needs Google Play
// services and cannot be had here: a marker on the map, made by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private final float zIndex;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private Object tag;

    public Marker(MarkerOptions options) {
        position = options.position;
        zIndex = options.zIndex;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
