/*
 * Plain data holder for a route's code, direction and vehicle type strings.
 */
package com.melvadex.mybus;

class RouteHeader {
	String code;
	String direction;
	String vehicleType;
}
