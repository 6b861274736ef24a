/*
 * Collects a stop's departures in arrival order together with a note text and a stored time
 * string, and defines the value types built around it. Vehicle, DepartureItem and DepartureBoard
 * are inner classes, so each needs an enclosing Departures instance to be created.
 * DepartureComparator is static and sorts Departure objects on its own. Notes build up through
 * addNote and are read back through getInfoMessage.
 */
package com.melvadex.mybus;

import app.mybus.ui.Departure;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A stop's departures with the server's time and notes, plus inner value types for a vehicle (Vehicle)
 * and a vehicle's timetable (DepartureBoard of DepartureItems).
 */
public class Departures {
	/**
	 * Holds the joined note text rather than a name: only addNote writes it and getInfoMessage
	 * returns it, and it stays null until the first note.
	 */
	String name;
	/**
	 * Receives the string passed to setTime.
	 */
	String id;
	
	/**
	 * Kept in insertion order; getDepartures hands out this same list, so a caller's sort or edit
	 * changes it here.
	 */
	List<Departure> departures = new ArrayList<Departure>();
	
	/**
	 * Filled only by the constructor, with no setters. Several getters return a field under
	 * another name: getLabel gives description, getSideNumber gives vehicleNumber, getTitle gives
	 * code, getPosition gives startPoint and getPreviousPosition gives endPoint.
	 */
	public class Vehicle
	{
		LatLng startPoint;
		LatLng endPoint;
		
		long graphId;
		int vehicleNumber;
		String code;
		String name;
		String description;
		int departureId;
		String features;
		
		int routeVariantId;
		
		String headsign;
		String lineName;
		String lineCode;
		
		String comment;
		int load;
		
		int legCount;
		int stepCount;
		int sectionCount;
		
		int delay;
		String note;
		
		int waitTime;
		String fromStop;
		String toStop;
		int timeMode;
		
		String shortLabel;
		
		
		/**
		 * Arguments are copied by position. Neighbouring parameters share types (legCount,
		 * stepCount and sectionCount are all int; fromStop, toStop, lineName and lineCode are all
		 * String), so swapped arguments compile without error.
		 */
		public Vehicle(long graphId, int vehicleNumber, String code, String name, String description, int departureId, int legCount, int stepCount, int sectionCount, LatLng startPoint, LatLng endPoint, int delay, int timeMode, String note, int waitTime,
				String fromStop, String toStop, String lineName, String lineCode, int routeVariantId, String features, String headsign, String comment, int load, String shortLabel) {
			
			this.graphId = graphId;
			this.vehicleNumber = vehicleNumber;
			this.code = code;
			this.name = name;
			this.description = description;
			
			this.departureId = departureId;
			
			this.legCount = legCount;
			this.stepCount = stepCount;
			this.sectionCount = sectionCount;
			
			this.startPoint = startPoint;
			this.endPoint = endPoint;
			
			this.delay = delay; 
			
			this.timeMode = timeMode;
			this.note = note;
			
			this.waitTime = waitTime;
			this.fromStop = fromStop;
			this.toStop = toStop;
			this.routeVariantId = routeVariantId;
			this.headsign = headsign;
			this.features = features;
			this.lineName = lineName;
			this.lineCode = lineCode;
			
			this.comment = comment;
			this.load = load;
			this.shortLabel = shortLabel;
		}
		
		/**
		 * "A" bus, "T" tram, "R" trolleybus.
		 */
		public String getRouteType() {
			return note;
		}
		
		public String getDirectionType() {
			return note;
		}
		
		public long getGraphId() {
			return graphId;
		}
		
		public int getDepartureId() {
			return departureId;
		}
		
		/**
		 * 0 means none; callers then use the departure id.
		 */
		public int getRouteVariantId() {
			return routeVariantId;
		}
		
		/**
		 * 0 means the time is the timetable's, not a live one.
		 */
		public int getTimeMode() {
			return timeMode;
		}
		
		public String getName() {
			return name;
		}
		
		public String getLabel() {
			return description;
		}
		
		public String getShortLabel() {
			return shortLabel;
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
		
		public int getSideNumber() {
			return vehicleNumber;
		}
		
    	public String getTitle() {
    		return code;
    	}
		
    	public int getDelaySeconds() {
    		return delay;
    	}
    	
    	public String getHeadsign() {
    		return headsign;
    	}
    	
    	public LatLng getPosition() {
    		return startPoint;
    	}
		
    	public LatLng getPreviousPosition() {
    		return endPoint;
    	}
    	
    	/**
    	 * Letters: K air conditioning, N low floor, B ticket machine, Z card payment, R bicycles,
    	 * E electric.
    	 */
    	public String getFeatures() {
    		return features;
    	}
	}
	
	public class DepartureItem {
		private int duration;
		private int index;
		private String name;
		
		public DepartureItem(int index, int duration, String name) {
			this.duration = duration;
			this.index = index;
			this.name = name;
		}
		
		/**
		 * Rounds down to whole minutes: 59 gives "< 1 min", 60 gives "1 min" and 179 gives "2
		 * min". Any value under 60, negatives included, takes the first branch.
		 */
		public String getTime() {
			if (duration < 60) {
				return "< 1 min";
			} else {
				return String.valueOf(duration / 60) + " min";
			}
		}
		
		public int getSecondsLeft() {
			return duration;
		}
		
		public String getStopName() {
			return name;
		}
	}
	
	/**
	 * Items keep the order in which addLine received them, and getItems returns the live list.
	 */
	public class DepartureBoard {
		String routeNumber;
		List<DepartureItem> steps = new ArrayList<DepartureItem>();
		String description;
		
		public DepartureBoard(String routeNumber, String description) {
			this.routeNumber = routeNumber;
			this.description = description;
		}
		
		public void addLine(DepartureItem step) {
			steps.add(step);
		}
		
		public List<DepartureItem> getItems() {
			return steps;
		}
		
		public String getDescription() {
			return description;
		}
		
		public String getRouteNumber() {
			return routeNumber;
		}
	}
	
	/**
	 * Orders by line id ascending, using < and > rather than subtraction so the result cannot
	 * overflow. Equal ids fall back to the natural String order of line names, so names "12" and
	 * "3" put "12" first. A null line name on a tie throws.
	 */
	public static class DepartureComparator implements Comparator<Departure> {
		@Override
		public int compare(Departure d1, Departure d2)
		{
			int comp = 0;
			
			if (d1.getLineId() > d2.getLineId()) { 
				comp = 1; 
			} else { 
				if (d1.getLineId() < d2.getLineId()) { 
					comp = -1;
				}
			}
	        
			if (comp == 0) {
				comp = d1.getLineName().compareTo(d2.getLineName());
			}
			
	        return comp;
		}
	}
	

	public Departures() {
		
	}
	
	public void addDeparture(Departure departure) {
		departures.add(departure);
	}
	
	public List<Departure> getDepartures() {
		return departures;
	}

	public String getInfoMessage() {
		return name;
	}

	/**
	 * Notes are joined one per line.
	 */
	public void addNote(String note) {
		// For example, addNote("a") on a new object gives "a", and a following addNote("b") gives
		// "a\nb".
		this.name = (name == null) ? note : name + "\n" + note;
	}

	public void setTime(String id) {
		this.id = id;
	}
}
