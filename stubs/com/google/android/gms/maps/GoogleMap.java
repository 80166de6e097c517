// Stand-in for the Google Maps SDK (com.google.android.gms.maps), which needs Google Play services
// and cannot be had here: a map that keeps its markers and its camera target, without drawing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final List<Marker> markers = new ArrayList<Marker>();
    private LatLng cameraTarget;

    GoogleMap() {
    }

    /** Removes every marker from the map. */
    public final void clear() {
        markers.clear();
    }

    /** Moves the camera to the update's target at once. */
    public final void moveCamera(CameraUpdate update) {
        cameraTarget = update.getTarget();
    }

    /**
     * Accepts options without a position; the real map throws when no position was set.
     */
    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }
}
