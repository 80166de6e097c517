// Stand-in for the Google Maps SDK (com.google.android.gms.maps), which needs Google Play services
// and cannot be had here: a plain fragment holding one GoogleMap stand-in, handed over at once.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout <fragment> must create a view; the stand-in draws no tiles.
        return new View(inflater.getContext());
    }

    /** Hands the map to the callback at once, on the calling thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // The real fragment instead calls back on the main thread once its map is ready.
        callback.onMapReady(map);
    }
}
