package com.melvadex.mybus;

import com.melvadex.mybus.BusData.Leg;
import com.melvadex.mybus.BusData.Stop;

import java.io.Serializable;

public class TripSummary implements Serializable {
	String date;
	long tripId;
	
	String routeName;
	
	String routeType;
	String fromStopName;
	String toStopName;
	
	int fromStopId;
	int toStopId;
	
	/**
	 * The leg must have at least one stop, and its first and last stops need a non-null fromStop.
	 * With a single stop, from and to are the same.
	 */
	public TripSummary(Leg leg) { 
		Stop firstStop = (Stop) leg.stops.get(0);
		Stop lastStop = (Stop) leg.stops.get(leg.stops.size() - 1);
		
		this.date = firstStop.date;
		this.tripId = firstStop.tripId;
		
		this.routeName = firstStop.routeName;
		this.routeType = firstStop.routeType;
		
		this.fromStopId = firstStop.fromStop.getId();
		this.toStopId = lastStop.fromStop.getId();
		this.fromStopName = firstStop.fromStop.getName();
		this.toStopName = lastStop.fromStop.getName();
	}
}
