package app.mybus.ui;

import java.io.Serializable;

/**
 * Plain value holder. Because it is Serializable, every field must stay a serializable type.
 */
public class Departure implements Serializable {
	private int departureId; 
	private String timeText;
	private String headsign;
	private String direction;
	private int minutesLeft;
	private String note;
	private String lineName;
	private int lineId;
	private int cityId;
	private String vehicleType;
	private String stopName;
	private int delay;
	
	/**
	 * Parameter order differs from field order: minutes comes last and maps to minutesLeft. delay
	 * is an Integer unboxed on assignment, so passing null throws NullPointerException.
	 */
	public Departure(int departureId, int lineId, int cityId, String lineName, String headsign, String direction, String timeText, Integer delay, String vehicleType, String stopName, int minutes) {
		super();
		this.lineId = lineId;
		this.cityId = cityId;
		this.headsign = headsign;
		this.direction = direction;
		this.timeText = timeText;	
		this.lineName = lineName;
		this.minutesLeft = minutes;
		this.departureId = departureId;
		this.vehicleType = vehicleType;
		this.stopName = stopName;
		this.delay = delay;
	}
	
	public int getDepartureId() {
		return departureId;
	}
	public String getTimeText() {
		return timeText;
	}
	public String getHeadsign() {
		return headsign;
	}
	public String getDirection() {
		return direction;
	}
	public int getMinutesLeft() {
		return minutesLeft;
	}
	
	public int getDelay() {
		return delay;
	}

	/**
	 * The constructor does not set note, so it is null until setNote is called.
	 */
	public String getNote() {
		return note;
	}
	public String getLineName() {
		return lineName;
	}
	public int getLineId() {
		return lineId;
	}
	public int getCityId() {
		return cityId;
	}
	
	public String getStopName() {
		// Upper-cased on every read; a null stopName throws here.
		return stopName.toUpperCase();
	}

	public String getVehicleType() {
		return vehicleType;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
