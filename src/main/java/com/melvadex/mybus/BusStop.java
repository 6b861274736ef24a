/*
 * Holds one bus stop's identity, display text, position and per-stop state for a list row, and
 * orders stops by distance. The constructor copies number and name into Spannable fields so a list
 * can show styled text while the plain strings stay available for comparison; the setters may
 * later replace those spannables. updateDistance stores the metre distance from a given point, and
 * BusStopComparator reads that stored value, so distances must be updated before a sort for the
 * order to match the current position. heading and previousHeading are kept as a pair so a view
 * can animate from the old value to the new one.
 */
package com.melvadex.mybus;

import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;

import app.bus.api.RestResult.RestResultItem;

import com.google.android.gms.maps.model.LatLng;

import java.util.Comparator;

public class BusStop extends RestResultItem {
	private int id;
	private String number;
	private Spannable numberSpannable;
	private String name;
	private Spannable nameSpannable;
	private String street;
	private String direction;
	private String comment;
	private LatLng location;
	private String routesA;
	private String routesR;
	private String routesT;
	/**
	 * Metres from the last non-null point passed to updateDistance; stays 0.0 until then.
	 */
	private double distance;
	private boolean active;
	/**
	 * Read by the list adapter as rotation angles in degrees, with previousHeading as the start
	 * angle and heading as the end.
	 */
	private double heading;
	private double previousHeading;
	private String extraInfo;
	private int order;
	
	public BusStop(int id, String number, String name, String street, String direction, String comment, boolean active, double longitude, double latitude, String extraInfo) {
		this.id = id;
		this.order = 0; //not used
		this.number = number;
		this.numberSpannable = new SpannableString(number);
		this.name = name;
		this.nameSpannable = new SpannableString(name);
		this.street = street;
		this.direction = direction;
		this.comment = comment;
		// LatLng takes latitude first while the constructor's parameters give longitude before
		// latitude, so the arguments are swapped here to match.
		this.location = new LatLng(latitude, longitude);
		this.extraInfo = extraInfo;
		// The route strings start empty rather than null and are filled only through their
		// setters.
		this.routesA = "";
		this.routesR = "";
		this.routesT = "";
		this.distance = 0.0;
		this.active = active;	
		this.heading = 0.0;
		this.previousHeading = 0.0;
	}

	
	/**
	 * Raw Comparator, so compare casts both arguments; sorting a list that holds anything but
	 * BusStop throws ClassCastException.
	 */
	static public class BusStopComparator implements Comparator {
	    public int compareByDistance(BusStop l, BusStop r) {
	    	int retval;
	    	
	    	// Distances 120.5 and 80.0 give 1, which puts the nearer stop first in an ascending
	    	// sort; equal distances, such as two unset 0.0 values, fall through to a name
	    	// comparison.
	    	if (l.getDistance() > r.getDistance()) {
	    		retval = 1;
	    	} else if (l.getDistance() < r.getDistance()) {
	    		retval = -1;
	    	} else {
	    		retval = 0;
	    	}
	    	
	    	//if equal or same distance
	    	if (retval == 0) {
	    		//sort by name
	    		return l.getName().compareTo(r.getName());
	    	}
	    	
	        return retval;
	    }
		
		@Override
		public int compare(Object lhs, Object rhs) {
			return this.compareByDistance((BusStop)lhs, (BusStop)rhs);
		}
	}
	
	
	public void setRoutesR(String routesR) {
		this.routesR = routesR;
	}

	
	public void setRoutesT(String routesT) {
		this.routesT = routesT;
	}

	
	public void setOrder(int order) {
		this.order = order;
	}
	
	
	public double getHeading() {
		return this.heading;
	}
	
	
	public int getId() {
		return this.id;
	}


	public String getDirection() {
		return direction;
	}


	public String getComment() {
		return comment;
	}


	public String getName() {
		return name;
	}
	

	public Spannable getNameSpannable() {
		return this.nameSpannable;
	}

	
	public String getNumber() {
		return this.number;
	}

	
	public Spannable getNumberSpannable() {
		return this.numberSpannable;
	}
	
	
	public boolean isActive() {
		return active;
	}

	
	public double getDistance() {
		return distance;
	}


	/**
	 * Returns the metres between the given point and this stop without storing them, unlike
	 * updateDistance; Location.distanceTo measures on the WGS84 ellipsoid.
	 */
	public float distanceTo(LatLng location) {
		Location initialLocation = new Location("");
		
		//get target location
		initialLocation.setLatitude(location.latitude);
		initialLocation.setLongitude(location.longitude);
		
		
		//get this location
		Location destLocation = new Location("");
		
		destLocation.setLongitude(this.location.longitude);
		destLocation.setLatitude(this.location.latitude);
		
		
		return destLocation.distanceTo(initialLocation);
	}
	
	
	public LatLng getLocation() {
		return this.location;
	}
	
	
	public double getPreviousHeading() {
		return previousHeading;
	}


	public String getRoutesA() {
		return routesA;
	}

	
	public String getRoutesR() {
		return routesR;
	}
	

	public String getRoutesT() {
		return routesT;
	}

	
	public String getStreet() {
		return street;
	}

	
	public String getExtraInfo() {
		return extraInfo;
	}

	
	public int getViewType() {
		return 0;
	}
	

	public void setHeading(double value) {
		heading = value;
	}


	public void setComment(String comment) {
		this.comment = comment;
	}
	

	public void setNameSpannable(Spannable value) {
		this.nameSpannable = value;
	}
	
	
	public void setNumberSpannable(Spannable value) {
		this.numberSpannable = value;
	}


	public void updateDistance(LatLng myLocation) {
		// A null point leaves the previously stored distance unchanged instead of resetting it.
		if (myLocation != null) {
			Location initialLocation = new Location("");
			
			//get target location
			initialLocation.setLatitude(myLocation.latitude);
			initialLocation.setLongitude(myLocation.longitude);
			
			//get this location
			Location destLocation = new Location("");
			
			destLocation.setLongitude(this.location.longitude);
			destLocation.setLatitude(this.location.latitude);
			
			
			this.distance = destLocation.distanceTo(initialLocation);
		}		
	}

	
	public void setPreviousHeading(double previousHeading) {
		this.previousHeading = previousHeading;
	}


	public void setRoutesA(String routesA) {
		this.routesA = routesA;
	}
}
