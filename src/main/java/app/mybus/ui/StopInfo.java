/*
 * Immutable value holding a saved connection's city id, its transit id and its two endpoints, each
 * given as a latitude, a longitude and a text label. The getters expose every field except cityId,
 * which is stored but has no getter here.
 */
package app.mybus.ui;

import java.io.Serializable;

/**
 * Holds a saved connection's fields, which are set only by the constructor. Being Serializable, any added
 * field must be serializable or transient.
 */
public class StopInfo implements Serializable {
	private int cityId;
	private int transitId;
	private double fromLatitude;
	private double fromLongitude;
	private String fromText;
	private double toLatitude;
	private double toLongitude;
	private String toText;
	
	/**
	 * No argument is checked or normalized; coordinates and texts are kept exactly as passed.
	 */
	public StopInfo(int cityId, int transitId, double fromLatitude, double fromLongitude, String fromText, double toLatitude, double toLongitude, String toText) {
		this.cityId = cityId;
		this.transitId = transitId;
		this.fromLatitude = fromLatitude;
		this.fromLongitude = fromLongitude;
		this.fromText = fromText;
		this.toLatitude = toLatitude;
		this.toLongitude = toLongitude;
		this.toText = toText;
	}

	public double getFromLatitude() {
		return fromLatitude;
	}

	public double getFromLongitude() {
		return fromLongitude;
	}

	public String getFromText() {
		return fromText;
	}

	public double getToLatitude() {
		return toLatitude;
	}

	public double getToLongitude() {
		return toLongitude;
	}

	public String getToText() {
		return toText;
	}

	public int getTransitId() {
		return transitId;
	}
}
