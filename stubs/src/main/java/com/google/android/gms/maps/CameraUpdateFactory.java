// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the map renderer of Google Play
// services can't run here. Written from the app's calls; only the members the app uses.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Moves the centre to latLng and keeps zoom, tilt and bearing.
     */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((c, w, h, d) ->
                new CameraPosition(latLng, Projection.clampZoom(zoom), c.tilt, c.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((c, w, h, d) ->
                new CameraPosition(c.target, Projection.clampZoom(zoom), c.tilt, c.bearing));
    }

    /**
     * Centres the bounds on the screen at the greatest zoom that shows all of them inside the map
     * view less padding pixels on every side; bearing and tilt go back to 0. Moving the camera with
     * it throws IllegalStateException when the padding leaves no room.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((c, w, h, d) -> {
            if (w - 2 * padding <= 0 || h - 2 * padding <= 0) {
                throw new IllegalStateException("no room for the bounds inside the padding");
            }
            double west = bounds.southwest.longitude;
            double span = bounds.northeast.longitude - west;
            if (span < 0) {
                span += 360;
            }
            double northY = Projection.worldY(bounds.northeast.latitude, 0, d);
            double southY = Projection.worldY(bounds.southwest.latitude, 0, d);
            double spanX = span / 360.0 * Projection.worldSize(0, d);
            double spanY = southY - northY;
            double zoom = Projection.MAX_ZOOM;
            if (spanX > 0) {
                zoom = Math.min(zoom, log2((w - 2.0 * padding) / spanX));
            }
            if (spanY > 0) {
                zoom = Math.min(zoom, log2((h - 2.0 * padding) / spanY));
            }
            LatLng center = new LatLng(Projection.latitudeAt((northY + southY) / 2, 0, d),
                    west + span / 2);
            return new CameraPosition(center, Projection.clampZoom((float) zoom), 0, 0);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
