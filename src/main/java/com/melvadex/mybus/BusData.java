/*
 * Models a planned connection. A Trip is a flat list of Stop records, and buildLegs regroups those
 * stops into display Legs. Trip.buildLegs walks the stops in order: it opens a leg at each stop
 * marked first and closes it at a timepoint stop, where it can open a wait leg instead. Times are
 * in seconds; the format methods print the value modulo 86400 and append "*" when it lies outside
 * [86400, 172800). Leg, Stop and Trip are inner classes, so creating one needs an enclosing
 * BusData instance.
 */
package com.melvadex.mybus;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BusData {

	/**
	 * A leg is a run of stops opened by a "first" stop, or a wait leg with route type "W", as
	 * built by Trip.buildLegs.
	 */
	public class Leg {
		String vehicleFlags;
		String routeName;
		String routeType;
		long tripId;
		int startTime;
		int endTime;
		int travelTime;
		int waitTime;
		/**
		 * Raw list of Stop objects in the order they were added; getters cast each element back to
		 * Stop.
		 */
		ArrayList stops;

		Leg(String routeName, String routeType, String vehicleFlags, long tripId)
		{
			this.routeName = routeName;
			this.routeType = routeType;
			stops = new ArrayList();
			startTime = 0;
			endTime = 0;
			waitTime = 0;
			travelTime = 0;
			this.vehicleFlags = vehicleFlags;
			this.tripId = tripId;
		}
		
		public void addStop(Stop stop)
		{
			stops.add(stop);
		}
		
		public int getTravelTime() {
			return travelTime;
		}

		// times outside the range [86400, 172800) seconds are marked with "*"
		public String formatEndTime() {
			if (endTime < 172800
					&& endTime >= 86400)
				return TransitUtils.formatDuration(endTime
						% 86400);
			return TransitUtils.formatDuration(endTime % 86400)
					+ "*";
		}

		/**
		 * Returns null when the leg has no stops. Otherwise returns the last stop's fromStop,
		 * which is null until setFromStop is called.
		 */
		public BusStop getLastBusStop() {
			if (stops.size() > 0)
				return ((Stop) stops.get(stops.size() - 1))
						.fromStop;
			return null;
		}

		/**
		 * Same rule as formatEndTime, for example startTime 90000 gives formatDuration(3600) with
		 * no star, while 176400 gives formatDuration(3600) plus "*".
		 */
		public String formatStartTime() {
			if (startTime < 172800
					&& startTime >= 86400)
				return TransitUtils.formatDuration(startTime
						% 86400);
			return TransitUtils.formatDuration(startTime % 86400)
					+ "*";
		}

		/**
		 * Returns the first stop's fromStop, or null when the leg has no stops or setFromStop was
		 * never called on that stop.
		 */
		public BusStop getFirstBusStop() {
			if (stops.size() > 0)
				return ((Stop)stops.get(0)).fromStop;
			return null;
		}

		public List getStops() {
			return stops;
		}

		public int getWaitTime() {
			return waitTime;
		}

		public void setTravelTime(int travelTime) {
			this.travelTime = travelTime;
		}

		public void setEndTime(int endTime) {
			this.endTime = endTime;
		}

		public void setStartTime(int startTime) {
			this.startTime = startTime;
		}

		public void setWaitTime(int waitTime) {
			this.waitTime = waitTime;
		}
	}

	/**
	 * fromStop, toStop, location and endLocation stay null until their setters are called.
	 */
	public class Stop {
		String routeName="";
		String stopName="";
		boolean first = false;
		String routeType ="";
		boolean timepoint = false;
		BusStop fromStop = null;
		BusStop toStop = null;
		int direction = 0;
		int toStopId = 0;
		int time = 0;
		LatLng location = null;
		String date = "";
		int duration = 0;
		int travelTime = 0;
		long tripId = 0L;
		String vehicleFlags = "";
		boolean hidden = false;
		LatLng endLocation = null;
		ArrayList points = new ArrayList();

		public Stop(String routeName, String stopName, boolean first,
				boolean timepoint, int duration, int time, String date,
				int travelTime, String routeType, int busStopId,
				int platformInt, long tripId, String vehicleFlags, boolean hidden) {
			this.routeName = routeName;
			this.stopName = stopName;
			this.first = first;
			this.timepoint = timepoint;
			this.routeType = routeType;
			this.duration = duration;
			this.time = time;
			this.date = date;
			this.travelTime = travelTime;
			this.tripId = tripId;
			this.vehicleFlags = vehicleFlags;
			this.hidden = hidden;
			points = new ArrayList();
		}

		public void addPoint(LatLng point) {
			points.add(point);
		}

		/**
		 * Unlike the Leg and Trip formatters, this never adds "*", so 3600 and 90000 print the
		 * same.
		 */
		public String formatTime() {
			return TransitUtils.formatDuration(time % 86400);
		}

		public int getTravelTime() {
			return travelTime;
		}

		public int getTime() {
			return time;
		}

		public LatLng getLocation() {
			return location;
		}

		public LatLng getEndLocation() {
			return endLocation;
		}

		public ArrayList getPoints() {
			return points;
		}

		public String getRouteName() {
			return routeName;
		}

		public int getDuration() {
			return duration;
		}

		public void setFromStop(BusStop fromStop) {
			this.fromStop = fromStop;
		}

		public void setToStop(BusStop toStop) {
			this.toStop = toStop;
		}

		public void setToStopId(int toStopId) {
			this.toStopId = toStopId;
		}

		public void setLocation(LatLng latLng) {
			location = latLng;
		}

		public void setEndLocation(LatLng latLng) {
			endLocation = latLng;
		}
	}

	public class Trip {
		ArrayList stops = new ArrayList();

		int departureTime;
		int arrivalTime;

		Integer tripDuration;
		Integer rideTime;

		Integer walkTime;
		Integer rideDistance;
		Integer walkDistance;
		Integer departureIn;

		public Trip(int departureTime, int arrivalTime, Integer tripDuration,
				Integer rideTime, Integer walkTime,
				Integer rideDistance, Integer walkDistance, Integer departureIn) {
			this.departureTime = departureTime;
			this.arrivalTime = arrivalTime;
			this.tripDuration = tripDuration;
			this.rideTime = rideTime;

			this.walkTime = walkTime;
			this.rideDistance = rideDistance;
			this.walkDistance = walkDistance;
			this.departureIn = departureIn;
		}

		public void addStop(Stop stop) {
			stops.add(stop);
		}

		public LatLng getLastLocation() {
			if (stops.size() > 0)
				return ((Stop) stops.get(stops.size() - 1)).getLocation();
			return null;
		}

		/**
		 * With whole set, formats the last stop's time; otherwise it formats the second-to-last.
		 * Both cases need at least two stops, and return "" with fewer. Any time outside [86400,
		 * 172800) gets a "*" suffix.
		 */
		public String formatLastTime(boolean whole) {
			boolean isAfterMidnight = false;
			if (stops.size() > 1) {
				if (whole) {
					int timeSecs = ((Stop) stops.get(stops.size() - 1))
							.getTime();
					if (timeSecs >= 172800
							|| timeSecs < 86400)
						isAfterMidnight = true;
					return TransitUtils.formatDuration(timeSecs
							% 86400)
							+ (isAfterMidnight ? "*" : "");
				}
				int timeSecs = ((Stop) stops.get(stops.size() - 2)).getTime();
				if (timeSecs >= 172800
						|| timeSecs < 86400)
					isAfterMidnight = true;
				return TransitUtils.formatDuration(timeSecs
						% 86400)
						+ (isAfterMidnight ? "*" : "");
			}
			return "";
		}

		public LatLng getFirstLocation() {
			if (stops.size() > 0)
				return ((Stop) stops.get(0)).getLocation();
			return null;
		}

		/**
		 * With whole set, formats stop 0, which needs one stop; otherwise it formats stop 1, which
		 * needs two. If the needed stop is missing it returns "".
		 */
		public String formatFirstTime(boolean whole) {
			boolean isAfterMidnight = false;
			if (stops.size() > 0) {
				if (whole) {
					int timeSecs = ((Stop) stops.get(0)).getTime();
					if (timeSecs >= 172800
							|| timeSecs < 86400)
						isAfterMidnight = true;
					return TransitUtils.formatDuration(timeSecs
							% 86400)
							+ (isAfterMidnight ? "*" : "");
				} else if (stops.size() > 1) {
					int timeSecs = ((Stop) stops.get(1)).getTime();
					if (timeSecs >= 172800
							|| timeSecs < 86400)
						isAfterMidnight = true;
					return TransitUtils.formatDuration(timeSecs
							% 86400)
							+ (isAfterMidnight ? "*" : "");
				}
			}
			return "";
		}

		public ArrayList getStops() {
			return stops;
		}

		/**
		 * Example with stops [A timepoint, B first, C, D timepoint, E] and showWaitStop true. A
		 * adds nothing but opens wait leg W1 with A's duration. B ends W1 at A's time and opens
		 * L1. C is added to L1. D is added to L1 and opens W2. E is never visited, because the
		 * loop stops before the last stop. The result is [W1, L1(B,C,D), W2]. With showWaitStop
		 * false the loop starts at B and returns [L1], leaving no leg open after D.
		 */
		public ArrayList buildLegs(boolean showWaitStop) {
			ArrayList legs = new ArrayList();
			Leg l = null;
			for (int i = (showWaitStop ? 0 : 1); i < stops.size() - 1; i++) {
				Stop s = (Stop) stops.get(i);
				if (s.first) {
					// The open leg may be a wait leg, which then ends at the previous stop's time.
					// At i == 0 no leg is open yet, so i - 1 is never read as -1.
					if (l != null)
						l.setEndTime(((Stop) (stops.get(i - 1))).getTime());

					l = new Leg(s.routeName, s.routeType, s.vehicleFlags, s.tripId);
					legs.add(l);
					l.setStartTime(s.getTime());
					// The leg's travel time comes from its opening stop.
					l.setTravelTime(s.getTravelTime());
					l.addStop(s);
				} else {
					// A timepoint stop closes the current leg with its own time. When no leg is
					// open it is only used for the wait leg.
					if (s.timepoint) {
						if (l != null) {
							l.addStop(s);
							l.setEndTime(s.getTime());
						}
						if (showWaitStop) {
							// Wait legs hold no stops, so their getFirstBusStop and getLastBusStop
							// return null.
							l = new Leg("", "W", "", 0L);
							l.setWaitTime(s.getDuration());
							legs.add(l);
						} else {
							l = null;
						}
					} else {
						// Stops with no route are never added, and stops are also dropped while no leg
						// is open.
						if (l != null && !s.routeName.equals("")) {
							l.addStop(s);
							l.setEndTime(s.getTime());
						}
					}
				}
			}
			return legs;
		}

		/**
		 * Only a timepoint stop at index 0 contributes its duration; otherwise the result is 0.
		 */
		public int getFirstDelay() {
			if (stops.size() > 0 && ((Stop) stops.get(0)).timepoint)
				return ((Stop) stops.get(0)).duration;
			return 0;
		}

		/**
		 * Reads the second-to-last stop, the same one formatLastTime(false) uses, and needs at
		 * least two stops.
		 */
		public int getLastDelay() {
			if (stops.size() > 1
					&& ((Stop) stops.get(stops.size() - 2)).timepoint)
				return ((Stop) stops.get(stops.size() - 2)).duration;
			return 0;
		}
	}
}
