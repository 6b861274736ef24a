/*
 * Holds one stop's id, name and map position, and measures the straight-line distance from the
 * stop to another point with Android's Location.distanceTo, which gives meters.
 */
package app.mybus.ui;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class BusStop {
    
    private int stopId;
    private String name;
    private LatLng location;
    
    /**
     * Takes longitude before latitude, which is the reverse of LatLng's order, so callers must
     * pass them in this order.
     */
    public BusStop(int stopId, String name, double longitude, double latitude) {
        this.stopId = stopId;
        this.name = name;
        this.location = new LatLng(latitude, longitude);
    }
    
    public int getStopId() {
        return stopId;
    }
    
    public String getName() {
        return name;
    }
    
    public float distanceTo(LatLng position) {
        Location loc = new Location("");
        loc.setLatitude(position.latitude);
        loc.setLongitude(position.longitude);
        
        Location targetLocation = new Location("");
        targetLocation.setLongitude(location.longitude);
        targetLocation.setLatitude(location.latitude);
        
        return targetLocation.distanceTo(loc);
    }
    
    public LatLng getLocation() {
        return location;
    }
}
