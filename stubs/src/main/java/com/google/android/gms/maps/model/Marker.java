// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the map renderer of Google Play
// services can't run here. Written from the app's calls; only the members the app uses.
package com.google.android.gms.maps.model;

import android.os.Looper;

import java.util.List;

/**
 * A marker placed by GoogleMap.addMarker. It stays in the map's marker list until remove().
 */
public final class Marker {

    private final List<Marker> layer;
    private LatLng position;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final float zIndex;

    /**
     * Made by the map, which passes the list of markers it shows; this marker is in it until removed.
     */
    public Marker(MarkerOptions options, List<Marker> layer) {
        this.layer = layer;
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        checkMainThread();
        this.position = latlng;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        checkMainThread();
        this.icon = iconDescriptor;
    }

    public void remove() {
        checkMainThread();
        layer.remove(this);
    }

    /**
     * Like the map, markers and polylines may only be changed from the main thread.
     */
    static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("the map is used off the main thread");
        }
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", zIndex=" + zIndex + ", anchor=(" + anchorU + ","
                + anchorV + ")}";
    }
}
