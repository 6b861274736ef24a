// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the map renderer of Google Play
// services can't run here. Written from the app's calls; only the members the app uses.
package com.google.android.gms.maps.model;

import android.graphics.Color;

/**
 * What GoogleMap.addPolyline draws: a line through points, black and 10 px wide unless set.
 */
public final class PolylineOptions {

    int color = Color.BLACK;
    float width = 10f;

    public PolylineOptions() {
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
