/*
 * Models a timetable as a tree: RouteData holds day types, a day type lists variants, each variant
 * points to a Line and owns journeys, and a Line holds hour slots that carry notes. All model
 * classes are inner classes, so they are created through a RouteData instance. The static
 * fillRoute flattens one day type into display rows, pairing a RouteHeader with a ScheduleBundle
 * per variant, and joinEntries turns the collected notes into a legend text. Most lists are raw
 * and fillRoute casts their elements, so adding any other type makes it throw ClassCastException.
 */
package com.melvadex.mybus;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class RouteData {
	/**
	 * A line with its departure slots at one stop; the selected flag starts false.
	 */
	public class Line {
		boolean selected = false;

		String code;
		String name;
		
		/**
		 * Raw list; fillRoute casts each element to HourSlot.
		 */
		List hourSlots;
		private List extras;
		
		public Line(String code, String name) {
			this.code = code;
			this.name = name;
			
			// Hour slots belong to the line, not the variant; fillRoute reads them through
			// getLine, so variants sharing a Line produce the same departure rows.
			hourSlots = new ArrayList();
			extras = new ArrayList();	
		}
		
		public void addHourSlot(HourSlot hourSlot) {
			hourSlots.add(hourSlot);
		}
		
		public List getHourSlots() {
			return hourSlots;
		}
		
		public boolean isSelected() {
			return selected;
		}
		
		public String getCode() {
			return code;
		}
		
		public String getName() {
			return name;
		}
		
		public void setSelected(boolean value) {
			selected = value;
		}
	}
	
	public class Variant {
		String routeName;
		String headsign;
		int conditionId;
		
		private String routeCode;
		Line line;
		
		private List<Journey> journeys;
		
		public Variant(Line line, String routeCode, String routeName, String headsign, int conditionId) {
			this.routeCode = routeCode;
			this.routeName = routeName;
			this.headsign = headsign;
			this.line = line;
			this.journeys = new ArrayList();
			this.conditionId = conditionId;
		}
		
		public void addJourney(Journey journey) {
			journeys.add(journey);
		}
		
		public String getRouteName() {
			return routeName;
		}
		
		public String getHeadsign() {
			return headsign;
		}
		
		public int getConditionId() {
			return conditionId;
		}
		
		public Line getLine() {
			return line;
		}
		
		public List<Journey> getJourneys() {
			return journeys;
		}
		
		public String getRouteCode() {
			return routeCode;
		}
		
		/**
		 * Stores the given list itself, so later addJourney calls append to the caller's list, and
		 * its element type is not checked.
		 */
		public void setJourneys(List journeys) {
			this.journeys = journeys;
		}
	}
	
	/**
	 * Stop ids come either from the two-argument constructor, which leaves both stop objects null,
	 * or from setFrom and setTo, which set the object and take its id together.
	 */
	public class Journey {
		int fromStopId = 0;
		int toStopId = 0;
		
		private BusStop fromStop = null;
		private BusStop toStop = null;
		
		List points = new ArrayList();
		
		public void addPoint(LatLng point) {
			points.add(point);
		}
	
		public BusStop getFromStop() {
			return fromStop;
		}
		
		public int getFromId() {
			return fromStopId; 
		}
		
		public int getToId() {
			return toStopId; 
		}
		
		public List getPoints() {
			return points;
		}
		
		public void setFrom(BusStop stop) {
			fromStop = stop;
			// A null stop throws here, after fromStop has already been set.
			fromStopId = stop.getId();
		}
		
		public void setTo(BusStop stop) {
			toStop = stop;
			toStopId = stop.getId();
		}
		
		public Journey(int fromStopId, int toStopId) {
			this.fromStopId = fromStopId;
			this.toStopId = toStopId;
			
			fromStop = null;
			toStop = null;
			
			points = new ArrayList();
		}
		
		/**
		 * Leaves the field defaults: ids 0, stops null and an empty points list.
		 */
		public Journey() {
		}
		
	}
	
	/**
	 * fillRoute formats seconds into the row text and copies id into the bundle's ids at the same
	 * index.
	 */
	public class HourSlot {
		private List notes;
		private int seconds;
		
		private int id;
		
		public HourSlot(int seconds, int id) {
			this.seconds = seconds;
			
			this.id = id;
			
			notes = new ArrayList();
		}
		
		public void addNote(Note note) {
			notes.add(note);
		}
		
		public int getId() {
			return id;
		}
		
		public List getNotes() {
			return notes;
		}
		
		public int getSeconds() {
			return seconds;
		}
	}
	
	public class DayType {
		String name;
		String code;
		
		List variants;
		
		public DayType(String code, String name) {
			this.code = code;
			this.name = name;
			
			this.variants = new ArrayList();
		}

		public void addVariant(Variant variant) {
			variants.add(variant);
		}
		
		public String getName() {
			return name;
		}
		
		public List getVariants() {
			return variants;
		}
		
		public String getCode() {
			return code;
		}
		
		/**
		 * Two day types are equal when their codes match, whatever their names. This throws if the
		 * other day type's code is null.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			if (obj == this)
				return true;
			if (!(obj instanceof DayType))
				return false;

			DayType other = (DayType) obj;

			return other.code.equals(this.code);
		}
	}
	
	public class Note {
		private String code;
		private String name;
		
		public Note(String code, String name) {
			this.code = code;
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
		public String getCode() {
			return code;
		}
	}
	
	/**
	 * Raw list of DayType objects in the order addDayType received them.
	 */
	List dayTypes;
	
	public RouteData() {
		this.dayTypes = new ArrayList();
	}
	
	public void addDayType(DayType dayType) {
		dayTypes.add(dayType);
	}

	public List getDayTypes() {
		return dayTypes;
	}
	
	/**
	 * Appends one RouteHeader to stops and one ScheduleBundle to schedules for each variant, in
	 * variant order, so both lists stay index-aligned with the day type's variants.
	 */
	public static void fillRoute(DayType dayType, ArrayList stops, ArrayList schedules) {
		// New entries are appended after whatever the two lists already hold, so they align with
		// the variants only if both lists start at the same size.
		List variants = dayType.getVariants();
		
		for (int j = 0; j < variants.size(); j += 1) {
			// Recreated per variant, so each notes text lists only that variant's notes. The TreeMap
			// keeps them sorted by code.
			SortedMap<String, String> hashMap = new TreeMap<String, String>();
		
			Variant variant = (Variant)variants.get(j);
			
			RouteHeader header = new RouteHeader();
			// Line code and name, and the route name, must be non-null here or trim throws.
			header.code = variant.getLine().getCode().trim();
			header.direction = variant.getRouteName().trim();
			header.vehicleType = variant.getLine().getName().trim();
			stops.add(header);
			
			List stopHourSlots = variant.getLine().getHourSlots();
			
			List rows = new ArrayList();
			List ids = new ArrayList();
			
			for (int k = 0; k < stopHourSlots.size(); k += 1) {
				HourSlot hourSlot = (HourSlot)stopHourSlots.get(k);

				String itemRawText = TransitUtils.formatDuration(hourSlot.getSeconds());
				
				// A four-character result gets one leading space so it reaches five characters;
				// any other length is kept as is.
				if (itemRawText.length() == 4) {
					itemRawText = " " + itemRawText;
				}
				
				List hourSlotNotes = hourSlot.getNotes();
				
				for (int x = 0; x < hourSlotNotes.size(); x += 1) {
					Note note = (Note)hourSlotNotes.get(x);
			
					String noteCode = note.getCode().trim();
					String noteText = note.getName().trim();
					
					// The first text seen for a code wins; a later note with the same code but
					// different text is left out of the legend.
					if (!hashMap.containsKey(noteCode)) {
						hashMap.put(noteCode, noteText);
					}
					
					// The untrimmed code is appended, while the notes map uses the trimmed one.
					itemRawText += note.getCode();
				}
	
				rows.add(itemRawText);
				// ids grows in step with rows, so index k of both refers to the same hour slot.
				ids.add(hourSlot.getId());
			}
	
			ScheduleBundle bundle = new ScheduleBundle();
			// Both arrays have one entry per hour slot; a line with no slots yields empty arrays.
			bundle.departures = (String[])rows.toArray(new String[rows.size()]);
			bundle.ids = (Integer[])ids.toArray(new Integer[ids.size()]);
			
			bundle.notes = joinEntries(hashMap);
		
			schedules.add(bundle);
		}
			
	}

	
	/**
	 * Lists each entry as "code - text" on its own line in key order, then trims, which removes
	 * the final newline. For example, {A=x, B=y} gives "A - x\nB - y".
	 */
	public static String joinEntries(SortedMap<String, String> treeMap) {
		String joinedString = "";
		
		for(Map.Entry<String, String> entry : treeMap.entrySet()) {
			joinedString += entry.getKey() + " - " + entry.getValue() + "\n";
		}
		
		joinedString = joinedString.trim();
		
		return joinedString != "" ? joinedString : null;
	}
	
	
}
