package com.melvadex.mybus;

/**
 * One row of the route picker: the line number, the text shown beside it and the vehicle type
 * code (A, T, R or *) that picks the row's icon.
 */
public class RouteItem {
	String routeName;
	String directionName;
	String vehicleType;

	public RouteItem(String routeName, String directionName, String vehicleType) {
		this.routeName = routeName;
		this.directionName = directionName;
		this.vehicleType = vehicleType;
	}
}
