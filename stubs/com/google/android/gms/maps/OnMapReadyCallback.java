// Stand-in for the Google Maps SDK (com.google.android.gms.maps), which needs Google Play services
// and cannot be had here: the callback that receives the map of a SupportMapFragment.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
