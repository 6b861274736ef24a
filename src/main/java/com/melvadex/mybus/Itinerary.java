package com.melvadex.mybus;

import app.mybus.ui.Departure;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A named list of departures, plus inner value types for trips, steps and sections.
 */
public class Itinerary {
	String name;
	String id;
	
	List<Departure> departures = new ArrayList<Departure>();
	
	public class Trip
	{
		LatLng startPoint;
		LatLng endPoint;
		
		long timestamp;
		int tripId;
		String code;
		String name;
		String description;
		int duration;
		String lastStop;
		
		int distance;
		
		String headsign;
		String lineName;
		String lineCode;
		
		String routeType;
		int vehicleType;
		
		int legCount;
		int stepCount;
		int sectionCount;
		
		int delay;
		String note;
		
		int waitTime;
		String fromStop;
		String toStop;
		int price;
		
		String color;
		
		
		/**
		 * Every field is assigned as passed, with no checks; null strings and points are stored as
		 * they are.
		 */
		public Trip(long timestamp, int tripId, String code, String name, String description, int duration, int legCount, int stepCount, int sectionCount, LatLng startPoint, LatLng endPoint, int delay, int price, String note, int waitTime,
				String fromStop, String toStop, String lineName, String lineCode, int distance, String lastStop, String headsign, String routeType, int vehicleType, String color) {
			
			this.timestamp = timestamp;
			this.tripId = tripId;
			this.code = code;
			this.name = name;
			this.description = description;
			
			this.duration = duration;
			
			this.legCount = legCount;
			this.stepCount = stepCount;
			this.sectionCount = sectionCount;
			
			this.startPoint = startPoint;
			this.endPoint = endPoint;
			
			this.delay = delay; 
			
			this.price = price;
			this.note = note;
			
			this.waitTime = waitTime;
			this.fromStop = fromStop;
			this.toStop = toStop;
			this.distance = distance;
			this.headsign = headsign;
			this.lastStop = lastStop;
			this.lineName = lineName;
			this.lineCode = lineCode;
			
			this.routeType = routeType;
			this.vehicleType = vehicleType;
			this.color = color;
		}
		
		public String getRouteType() {
			return routeType;
		}
		
		public long getTimestamp() {
			return timestamp;
		}
		
		public int getDuration() {
			return duration;
		}

		public int getWaitTime() {
			return waitTime;
		}
		
		public String getFromStop() {
			return fromStop;
		}

		public String getToStop() {
			return toStop;
		}
		
		public int getTripId() {
			return tripId;
		}
		
    	public String getCode() {
    		return code;
    	}
		
    	public int getDelay() {
    		return delay;
    	}
    	
    	public String getHeadsign() {
    		return headsign;
    	}
    	
    	public LatLng getStartPoint() {
    		return startPoint;
    	}
		
    	public LatLng getEndPoint() {
    		return endPoint;
    	}
    	
    	public String getLastStop() {
    		return lastStop;
    	}
	}
	
	public class Step {
		private int duration;
		private int index;
		private String name;
		
		/**
		 * Note that index comes before duration here, while assignment order differs; callers must
		 * pass them in this order.
		 */
		public Step(int index, int duration, String name) {
			this.duration = duration;
			this.index = index;
			this.name = name;
		}
		
		/**
		 * Whole minutes, truncated: 59 gives "< 1 min", 60 gives "1 min", 150 gives "2 min".
		 */
		public String formatDuration() {
			if (duration < 60) {
				return "< 1 min";
			} else {
				return String.valueOf(duration / 60) + " min";
			}
		}
		
		public int getDuration() {
			return duration;
		}
		
		public String getName() {
			return name;
		}
	}
	
	public class Section {
		String headsign;
		List<Step> steps = new ArrayList<Step>();
		String routeCode;
		
		public Section(String headsign, String routeCode) {
			this.headsign = headsign;
			this.routeCode = routeCode;
		}
		
		public void addStep(Step step) {
			steps.add(step);
		}
		
		public List<Step> getSteps() {
			return steps;
		}
		
		public String getRouteCode() {
			return routeCode;
		}
		
		public String getHeadsign() {
			return headsign;
		}
	}
	
	/**
	 * Orders departures by line id, then by line name for equal ids.
	 */
	public static class TripComparator implements Comparator<Departure> {
		@Override
		public int compare(Departure d1, Departure d2)
		{
			int comp = 0;
			
			// Uses explicit comparisons rather than subtracting ids, so large ids cannot overflow
			// the result.
			if (d1.getLineId() > d2.getLineId()) { 
				comp = 1; 
			} else { 
				if (d1.getLineId() < d2.getLineId()) { 
					comp = -1;
				}
			}
	        
			if (comp == 0) {
				// Throws if the first departure's line name is null when the ids are equal.
				comp = d1.getLineName().compareTo(d2.getLineName());
			}
			
	        return comp;
		}
	}
	

	public Itinerary() {
		
	}
	
	public void addDeparture(Departure departure) {
		departures.add(departure);
	}
	
	public List<Departure> getDepartures() {
		return departures;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}
}
