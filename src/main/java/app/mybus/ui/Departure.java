/*
 * Carries one departure for display and speech: line, direction, time text, seconds left, delay
 * and vehicle details, all set once in the constructor. Only the note can change later, through
 * setNote.
 */
package app.mybus.ui;

import java.io.Serializable;

public class Departure implements Serializable {
	private int departureId; 
	private String timeText;
	private String headsign;
	private String direction;
	private int secondsLeft;
	/**
	 * Not set by the constructor, so it stays null until setNote is called.
	 */
	private String note;
	private String lineName;
	private int lineId;
	private int timeState;
	private String vehicleType;
	private String vehicleNotes;
	/**
	 * Stored as a primitive, so getDelay never returns null.
	 */
	private int delay;
	
	/**
	 * Parameter order differs from field order: seconds comes last and maps to secondsLeft. delay
	 * is an Integer unboxed on assignment, so passing null throws NullPointerException.
	 */
	public Departure(int departureId, int lineId, int timeState, String lineName, String headsign, String direction, String timeText, Integer delay, String vehicleType, String vehicleNotes, int seconds) {
		super();
		this.lineId = lineId;
		this.timeState = timeState;
		this.headsign = headsign;
		this.direction = direction;
		this.timeText = timeText;	
		this.lineName = lineName;
		this.secondsLeft = seconds;
		this.departureId = departureId;
		this.vehicleType = vehicleType;
		this.vehicleNotes = vehicleNotes;
		this.delay = delay;
	}
	
	public int getDepartureId() {
		return departureId;
	}
	public String getTimeText() {
		// SpeechAnnouncer speaks this as minutes when it contains MIN and as a clock time
		// otherwise.
		return timeText;
	}
	public String getHeadsign() {
		return headsign;
	}
	public String getDirection() {
		// SpeechAnnouncer expands abbreviations in this before speaking it.
		return direction;
	}
	public int getSecondsLeft() {
		return secondsLeft;
	}
	
	public int getDelay() {
		return delay;
	}

	public String getNote() {
		return note;
	}
	public String getLineName() {
		return lineName;
	}
	public int getLineId() {
		return lineId;
	}
	public int getTimeState() {
		return timeState;
	}
	
	public String getVehicleNotes() {
		// Upper-cased on every read; a null vehicleNotes throws here.
		return vehicleNotes.toUpperCase();
	}

	public String getVehicleType() {
		return vehicleType;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
