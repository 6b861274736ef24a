// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the map renderer of Google Play
// services can't run here. Written from the app's calls; only the members the app uses.
package com.google.android.gms.maps.model;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A line drawn by GoogleMap.addPolyline. It stays in the map's polyline list until remove().
 */
public final class Polyline {

    private final List<Polyline> layer;
    private final List<LatLng> points = new ArrayList<>();
    private final int color;
    private float width;

    /**
     * Made by the map, which passes the list of lines it shows; this line is in it until removed.
     */
    public Polyline(PolylineOptions options, List<Polyline> layer) {
        this.layer = layer;
        this.color = options.color;
        this.width = options.width;
    }

    /**
     * The points are copied, so later changes to the caller's list do not move the line.
     */
    public void setPoints(List<LatLng> points) {
        checkMainThread();
        this.points.clear();
        this.points.addAll(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setWidth(float width) {
        checkMainThread();
        this.width = width;
    }

    public void remove() {
        checkMainThread();
        layer.remove(this);
    }

    /**
     * Like the map, it may only be changed from the main thread.
     */
    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("the map is used off the main thread");
        }
    }

    @Override
    public String toString() {
        return "Polyline{color=#" + Integer.toHexString(color) + ", width=" + width + ", points="
                + points + "}";
    }
}
