package app.mybus.ui;

import android.location.Location;

/**
 * Holds one city of the registry: id, name, location, service URL, city code and language. The
 * info setters add its flag icon and the titles and icons of what it offers. The String getters
 * turn null into "", but getName, getCityCode and getServiceUrl can return null.
 */
public class City {
	/**
	 * Longitude is taken before latitude.
	 */
	public City(int id, String name, double longitude,
			double latitude, String serviceUrl, String cityCode,
			String language) {
		this.id = id;
		this.name = name;
		this.location = new Location("");
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		this.serviceUrl = serviceUrl;
		this.cityCode = cityCode;
		this.language = language;
	}

	public String getDestination() {
		return destination != null ? destination : "";
	}

	public int getMinutesLeft() {
		return minutesLeft;
	}

	public String getNextStop() {
		return nextStop != null ? nextStop : "";
	}

	public int getDelay() {
		return delay;
	}

	public String getArrivalTime() {
		return arrivalTime != null ? arrivalTime : "";
	}

	public int getSequence() {
		return sequence;
	}
	
	public String getName() {
		return name;
	}
	
	public Location getLocation() {
		return location;
	}
	
	public String getServiceUrl() {
		return serviceUrl;
	}

	/**
	 * Sets the nine basic fields and resets every other route field to null or 0. A basic call
	 * after setExtendedInfo or setAllInfo therefore clears their extra data.
	 */
	public void setBasicInfo(int routeId, String routeName, int vehicleType,
			String destination, int minutesLeft, String arrivalTime, int sequence,
			String nextStop, int delay) {
		setAllInfo(routeId, routeName, vehicleType, destination, minutesLeft,
				arrivalTime, sequence, nextStop, delay, null, 0, null, 0, null, 
				0, null, 0, null, 0, null, 0, null, null, 0, null, null, 0, null,
				null, 0);
	}

	/**
	 * Sets the fields up to status, and resets statusText, comment, the route lists, notes and
	 * priority to null or 0.
	 */
	public void setExtendedInfo(int routeId, String routeName, int vehicleType,
			String destination, int minutesLeft, String arrivalTime, int sequence,
			String nextStop, int delay, String delayText, int frequency, String scheduleNote, 
			int capacity, String capacityText, int lowFloor, String lowFloorText,
			int accessible, String accessibleText, int realtime, String realtimeText, int status) {
		setAllInfo(routeId, routeName, vehicleType, destination, minutesLeft,
				arrivalTime, sequence, nextStop, delay, delayText, frequency, scheduleNote, 
				capacity, capacityText, lowFloor, lowFloorText, accessible, accessibleText,
				realtime, realtimeText, status, null, null, 0, null, null, 0, null,
				null, 0);
	}
	
	/**
	 * Overwrites every route field on each call, and nothing is merged with earlier values.
	 * Parameters are assigned by name, so their order in this list is what callers must match.
	 */
	public void setAllInfo(int routeId, String routeName, int vehicleType,
			String destination, int minutesLeft, String arrivalTime, int sequence,
			String nextStop, int delay, String delayText, int frequency, String scheduleNote, 
			int capacity, String capacityText, int lowFloor, String lowFloorText,
			int accessible, String accessibleText, int realtime, String realtimeText, int status,
			String statusText, String comment, int commentType, String routesA,
			String routesR, int routeCount, String routesT, String notes, int priority) {
	    this.routeId = routeId;
		this.routeName = routeName;
		this.vehicleType = vehicleType;
		this.destination = destination;
		this.minutesLeft = minutesLeft;
		this.arrivalTime = arrivalTime;
		this.sequence = sequence;
		this.nextStop = nextStop;
		this.delay = delay;
		this.delayText = delayText;
		this.frequency = frequency;
		this.scheduleNote = scheduleNote;
		this.capacity = capacity;
		this.capacityText = capacityText;
		this.lowFloor = lowFloor;
		this.lowFloorText = lowFloorText;
		this.accessible = accessible;
        this.realtimeText = realtimeText;
        this.status = status;
		this.accessibleText = accessibleText;
		this.realtime = realtime;
		this.statusText = statusText;
		this.comment = comment;
		this.commentType = commentType;
		this.routesA = routesA;
		this.routesR = routesR;
		this.routeCount = routeCount;
		this.routesT = routesT;
		this.notes = notes;
		this.priority = priority;
	}

	public String getComment() {
		return comment != null ? comment : "";
	}

	public int getCommentType() {
		return commentType;
	}

	public String getStatusText() {
		return statusText != null ? statusText : "";
	}

	public String getRoutesR() {
		return routesR != null ? routesR : "";
	}

	public int getRouteCount() {
		return routeCount;
	}

	public String getRoutesA() {
		return routesA != null ? routesA : "";
	}

	public String getNotes() {
		return notes != null ? notes : "";
	}

	public int getPriority() {
		return priority;
	}

	public String getRoutesT() {
		return routesT != null ? routesT : "";
	}

	public String getCityCode() {
		return cityCode;
	}
	
	public int getRouteId() {
		return routeId;
	}
	
	public int getId() {
		return id;
	}
	
	public String getDelayText() {
	    return delayText != null ? delayText : "";
	}
	
	public int getFrequency() {
	    return frequency;
	}
	
	public String getAccessibleText() {
	    return accessibleText != null ? accessibleText : "";
	}
	
	public int getRealtime() {
	    return realtime;
	}
	
	public String getLowFloorText() {
	    return lowFloorText != null ? lowFloorText : "";
	}
	
    public int getAccessible() {
        return accessible;
    }

    public String getScheduleNote() {
        return scheduleNote != null ? scheduleNote : "";
    }

    public int getCapacity() {
        return capacity;
    }
    
    public String getRealtimeText() {
        return realtimeText != null ? realtimeText : "";
    }

    public int getStatus() {
        return status;
    }
    
    public String getCapacityText() {
        return capacityText != null ? capacityText : "";
    }

    public int getLowFloor() {
        return lowFloor;
    }
    
    public String getRouteName() {
        return routeName != null ? routeName : "";
    }
    
    public int getVehicleType() {
        return vehicleType;
    }
	
	private String routeName;
	private int vehicleType = 0;
	private String scheduleNote;
	private int frequency;
	private int capacity;
	private String capacityText;
	private int lowFloor;
	private String lowFloorText;
	private int accessible;
	private String accessibleText;
	private String realtimeText;
	private int realtime;
	private int status;
	private int routeId;
	private String destination = null;
	private int minutesLeft = 0;
	private String arrivalTime = null;
	private int sequence = 0;
	private String nextStop = null;
	private int delay = 0;
	private String delayText = null;
	private String routesA = null;
	private String routesR = null;
	private int routeCount = 0;
	private String routesT = null;
	private String comment = null;
	private int commentType = 0;
	private String statusText = null;
	private String notes = null;
	private int priority = 0;
	private int id;
	private String name;
	private String cityCode;
	private Location location;
	private String serviceUrl;
	private String language;
}
