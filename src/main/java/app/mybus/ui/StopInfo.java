package app.mybus.ui;

import java.io.Serializable;

/**
 * Holds one stop's fields, which are set only by the constructor. Being Serializable, any added
 * field must be serializable or transient.
 */
public class StopInfo implements Serializable {
	private int id;
	private int type;
	private double latitude;
	private double longitude;
	private String name;
	private double latitudeAlt;
	private double longitudeAlt;
	private String code;
	
	public StopInfo(int id, int type, double latitude, double longitude, String name, double latitudeAlt, double longitudeAlt, String code) {
		this.id = id;
		this.type = type;
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.latitudeAlt = latitudeAlt;
		this.longitudeAlt = longitudeAlt;
		this.code = code;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public double getLatitudeAlt() {
		return latitudeAlt;
	}

	public double getLongitudeAlt() {
		return longitudeAlt;
	}

	public String getCode() {
		return code;
	}

	public int getType() {
		return type;
	}
}
