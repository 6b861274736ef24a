// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the map renderer of Google Play
// services can't run here. Written from the app's calls; only the members the app uses.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between points on the earth and pixels of the map view, with the Web Mercator projection:
 * at zoom z the whole world is 256 dp * 2^z wide. This is a snapshot of the camera at the moment
 * GoogleMap.getProjection was called.
 */
public final class Projection {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final int widthPx;
    private final int heightPx;
    private final float density;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        this.camera = camera;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.density = density;
    }

    /**
     * The pixel of the map view that shows location; it may lie outside the view. The nearer of the
     * world's repeated copies east and west is taken.
     */
    public Point toScreenLocation(LatLng location) {
        double size = worldSize(camera.zoom, density);
        double dx = worldX(location.longitude, camera.zoom, density)
                - worldX(camera.target.longitude, camera.zoom, density);
        if (dx > size / 2) {
            dx -= size;
        } else if (dx < -size / 2) {
            dx += size;
        }
        double dy = worldY(location.latitude, camera.zoom, density)
                - worldY(camera.target.latitude, camera.zoom, density);
        // The camera bearing turns the map: a point east of the centre moves up when it is positive.
        double angle = Math.toRadians(-camera.bearing);
        double x = dx * Math.cos(angle) - dy * Math.sin(angle);
        double y = dx * Math.sin(angle) + dy * Math.cos(angle);
        return new Point((int) Math.round(widthPx / 2.0 + x), (int) Math.round(heightPx / 2.0 + y));
    }

    /**
     * The smallest rectangle of latitudes and longitudes that contains the map view.
     */
    public VisibleRegion getVisibleRegion() {
        double centerX = worldX(camera.target.longitude, camera.zoom, density);
        double centerY = worldY(camera.target.latitude, camera.zoom, density);
        double size = worldSize(camera.zoom, density);
        double angle = Math.toRadians(camera.bearing);
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int corner = 0; corner < 4; corner++) {
            double sx = ((corner & 1) == 0 ? -widthPx : widthPx) / 2.0;
            double sy = ((corner & 2) == 0 ? -heightPx : heightPx) / 2.0;
            double x = sx * Math.cos(angle) - sy * Math.sin(angle);
            double y = sx * Math.sin(angle) + sy * Math.cos(angle);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        double west = (centerX + minX) / size * 360.0 - 180.0;
        double east = (centerX + maxX) / size * 360.0 - 180.0;
        if (east - west >= 360.0) {
            west = -180.0;
            east = 180.0 - 1e-9;
        }
        LatLng southwest = new LatLng(latitudeAt(centerY + maxY, camera.zoom, density), west);
        LatLng northeast = new LatLng(latitudeAt(centerY + minY, camera.zoom, density), east);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    static double worldX(double longitude, float zoom, float density) {
        return (longitude + 180.0) / 360.0 * worldSize(zoom, density);
    }

    static double worldY(double latitude, float zoom, float density) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        double mercator = Math.log(Math.tan(Math.PI / 4 + lat / 2));
        return (1 - mercator / Math.PI) / 2 * worldSize(zoom, density);
    }

    static double latitudeAt(double worldY, float zoom, float density) {
        double mercator = Math.PI * (1 - 2 * worldY / worldSize(zoom, density));
        return Math.toDegrees(Math.atan(Math.sinh(mercator)));
    }
}
