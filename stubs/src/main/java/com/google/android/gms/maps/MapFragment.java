// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the map renderer of Google Play
// services can't run here. Written from the app's calls; only the members the app uses.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A platform Fragment whose view is the map's surface. It keeps one GoogleMap for its whole life.
 */
public class MapFragment extends Fragment {

    private GoogleMap map;

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Hands the map to the callback on the main thread, after the current work there is done, as the
     * map becomes ready asynchronously. Nothing is handed once the fragment has lost its view.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getView() == null) {
                return;
            }
            if (map == null) {
                map = new GoogleMap(getView());
            }
            callback.onMapReady(map);
        });
    }
}
