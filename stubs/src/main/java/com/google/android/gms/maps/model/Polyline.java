// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the map renderer of Google Play
// services can't run here. Written from the app's calls; only the members the app uses.
package com.google.android.gms.maps.model;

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
        Marker.checkMainThread();
        this.points.clear();
        this.points.addAll(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setWidth(float width) {
        Marker.checkMainThread();
        this.width = width;
    }

    public void remove() {
        Marker.checkMainThread();
        layer.remove(this);
    }

    @Override
    public String toString() {
        return "Polyline{color=#" + Integer.toHexString(color) + ", width=" + width + ", points="
                + points + "}";
    }
}
