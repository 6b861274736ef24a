/*
 * Keeps one city's fixed identity, set only in the constructor, next to a block of display info
 * made of title strings and drawable ids. setBasicInfo and setExtendedInfo both forward to
 * setAllInfo and pad what they don't take with null and 0, so whichever setter runs last decides
 * every info field. Titles go out through getters that swap null for "", while icon getters return
 * the stored int as it is, and CityInfoActivity reads an icon of 0 as a feature the city lacks.
 * Until a setter runs, every info field holds null or 0.
 */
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
		// Both arguments are doubles, so swapped coordinates at a call site compile without error;
		// e.g. passing (50.0, 19.0) sets longitude 50.0 and latitude 19.0.
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		this.serviceUrl = serviceUrl;
		this.cityCode = cityCode;
		this.language = language;
	}

	public String getOnlineTitle() {
		return onlineTitle != null ? onlineTitle : "";
	}

	public int getOnlineIcon() {
		// Returns 0 when no info setter has given an online icon; CityInfoActivity then leaves the
		// online row out.
		return onlineIcon;
	}

	public String getPlannerTitle() {
		return plannerTitle != null ? plannerTitle : "";
	}

	public int getPlannerIcon() {
		return plannerIcon;
	}

	public String getVehiclesTitle() {
		return vehiclesTitle != null ? vehiclesTitle : "";
	}

	public int getVehiclesIcon() {
		return vehiclesIcon;
	}
	
	public String getName() {
		return name;
	}
	
	public Location getLocation() {
		// Hands out the stored Location itself, not a copy, so a caller that changes its
		// coordinates changes this city's position for every later reader.
		return location;
	}
	
	public String getServiceUrl() {
		return serviceUrl;
	}

	/**
	 * Sets the nine basic fields and resets every other info field to null or 0. A basic call
	 * after setExtendedInfo or setAllInfo therefore clears their extra data.
	 */
	public void setBasicInfo(int flagIcon, String offlineTitle, int offlineIcon,
			String onlineTitle, int onlineIcon, String vehiclesTitle, int vehiclesIcon,
			String plannerTitle, int plannerIcon) {
		// The 21 trailing arguments follow setAllInfo's shape: six title/icon pairs, from air
		// conditioning to occupancy, as null, 0, then three title/text/icon triples as null, null,
		// 0. A shifted argument still compiles wherever the String and int slots happen to line
		// up, so keep the pattern exact.
		setAllInfo(flagIcon, offlineTitle, offlineIcon, onlineTitle, onlineIcon,
				vehiclesTitle, vehiclesIcon, plannerTitle, plannerIcon, null, 0, null, 0, null, 
				0, null, 0, null, 0, null, 0, null, null, 0, null, null, 0, null,
				null, 0);
	}

	/**
	 * Sets the fields up to occupancyIcon, and resets the three additional-info blocks to null
	 * or 0.
	 */
	public void setExtendedInfo(int flagIcon, String offlineTitle, int offlineIcon,
			String onlineTitle, int onlineIcon, String vehiclesTitle, int vehiclesIcon,
			String plannerTitle, int plannerIcon, String airConditioningTitle, int airConditioningIcon, String lowFloorTitle, 
			int lowFloorIcon, String ticketMachineTitle, int ticketMachineIcon, String cardPaymentTitle,
			int cardPaymentIcon, String bicycleTitle, int bicycleIcon, String occupancyTitle, int occupancyIcon) {
		// Bicycle comes before occupancy here, as in setAllInfo, and the last nine arguments clear
		// the three additional-info triples.
		setAllInfo(flagIcon, offlineTitle, offlineIcon, onlineTitle, onlineIcon,
				vehiclesTitle, vehiclesIcon, plannerTitle, plannerIcon, airConditioningTitle, airConditioningIcon, lowFloorTitle, 
				lowFloorIcon, ticketMachineTitle, ticketMachineIcon, cardPaymentTitle, cardPaymentIcon, bicycleTitle,
				bicycleIcon, occupancyTitle, occupancyIcon, null, null, 0, null, null, 0, null,
				null, 0);
	}
	
	/**
	 * Overwrites every info field on each call, and nothing is merged with earlier values.
	 * Parameters are assigned by name, so their order in this list is what callers must match.
	 */
	public void setAllInfo(int flagIcon, String offlineTitle, int offlineIcon,
			String onlineTitle, int onlineIcon, String vehiclesTitle, int vehiclesIcon,
			String plannerTitle, int plannerIcon, String airConditioningTitle, int airConditioningIcon, String lowFloorTitle, 
			int lowFloorIcon, String ticketMachineTitle, int ticketMachineIcon, String cardPaymentTitle,
			int cardPaymentIcon, String bicycleTitle, int bicycleIcon, String occupancyTitle, int occupancyIcon,
			String addInfo1Title, String addInfo1Text, int addInfo1Icon, String addInfo2Title,
			String addInfo2Text, int addInfo2Icon, String addInfo3Title, String addInfo3Text, int addInfo3Icon) {
	    // No null or range checks: null titles are kept and turned into "" only when read, and any
	    // int is stored as the icon.
	    this.flagIcon = flagIcon;
		this.offlineTitle = offlineTitle;
		this.offlineIcon = offlineIcon;
		this.onlineTitle = onlineTitle;
		this.onlineIcon = onlineIcon;
		this.vehiclesTitle = vehiclesTitle;
		this.vehiclesIcon = vehiclesIcon;
		this.plannerTitle = plannerTitle;
		this.plannerIcon = plannerIcon;
		this.airConditioningTitle = airConditioningTitle;
		this.airConditioningIcon = airConditioningIcon;
		this.lowFloorTitle = lowFloorTitle;
		this.lowFloorIcon = lowFloorIcon;
		this.ticketMachineTitle = ticketMachineTitle;
		this.ticketMachineIcon = ticketMachineIcon;
		this.cardPaymentTitle = cardPaymentTitle;
		this.cardPaymentIcon = cardPaymentIcon;
        // Occupancy is assigned before bicycle, unlike the parameter order; each line writes its
        // own field, so the order has no effect.
        this.occupancyTitle = occupancyTitle;
        this.occupancyIcon = occupancyIcon;
		this.bicycleTitle = bicycleTitle;
		this.bicycleIcon = bicycleIcon;
		// CityInfoActivity shows an additional-info block when its title or its text is non-empty,
		// even if the icon is 0.
		this.addInfo1Title = addInfo1Title;
		this.addInfo1Text = addInfo1Text;
		this.addInfo1Icon = addInfo1Icon;
		this.addInfo2Title = addInfo2Title;
		this.addInfo2Text = addInfo2Text;
		this.addInfo2Icon = addInfo2Icon;
		this.addInfo3Title = addInfo3Title;
		this.addInfo3Text = addInfo3Text;
		this.addInfo3Icon = addInfo3Icon;
	}

	public String getAddInfo1Text() {
		return addInfo1Text != null ? addInfo1Text : "";
	}

	public int getAddInfo1Icon() {
		// Returns 0 if unset; an additional-info row can still appear with this 0 icon when its
		// title or text is filled.
		return addInfo1Icon;
	}

	public String getAddInfo1Title() {
		return addInfo1Title != null ? addInfo1Title : "";
	}

	public String getAddInfo2Text() {
		return addInfo2Text != null ? addInfo2Text : "";
	}

	public int getAddInfo2Icon() {
		return addInfo2Icon;
	}

	public String getAddInfo2Title() {
		return addInfo2Title != null ? addInfo2Title : "";
	}

	public String getAddInfo3Text() {
		return addInfo3Text != null ? addInfo3Text : "";
	}

	public int getAddInfo3Icon() {
		return addInfo3Icon;
	}

	public String getAddInfo3Title() {
		return addInfo3Title != null ? addInfo3Title : "";
	}

	public String getCityCode() {
		return cityCode;
	}
	
	public int getFlagIcon() {
		// The flag drawable id; 0 until an info setter provides one.
		return flagIcon;
	}
	
	public int getId() {
		return id;
	}
	
	public String getAirConditioningTitle() {
	    return airConditioningTitle != null ? airConditioningTitle : "";
	}
	
	public int getAirConditioningIcon() {
	    return airConditioningIcon;
	}
	
	public String getBicycleTitle() {
	    return bicycleTitle != null ? bicycleTitle : "";
	}
	
	public int getBicycleIcon() {
	    return bicycleIcon;
	}
	
	public String getCardPaymentTitle() {
	    return cardPaymentTitle != null ? cardPaymentTitle : "";
	}
	
    public int getCardPaymentIcon() {
        return cardPaymentIcon;
    }

    public String getLowFloorTitle() {
        return lowFloorTitle != null ? lowFloorTitle : "";
    }

    public int getLowFloorIcon() {
        return lowFloorIcon;
    }
    
    public String getOccupancyTitle() {
        return occupancyTitle != null ? occupancyTitle : "";
    }

    public int getOccupancyIcon() {
        return occupancyIcon;
    }
    
    public String getTicketMachineTitle() {
        return ticketMachineTitle != null ? ticketMachineTitle : "";
    }

    public int getTicketMachineIcon() {
        return ticketMachineIcon;
    }
    
    public String getOfflineTitle() {
        return offlineTitle != null ? offlineTitle : "";
    }
    
    public int getOfflineIcon() {
        return offlineIcon;
    }
	
	/**
	 * The explicit null and 0 initializers below equal Java's defaults, so each info field is null
	 * or 0 until setAllInfo runs, whether or not it has an initializer.
	 */
	private String offlineTitle;
	private int offlineIcon = 0;
	private String lowFloorTitle;
	private int airConditioningIcon;
	private int lowFloorIcon;
	private String ticketMachineTitle;
	private int ticketMachineIcon;
	private String cardPaymentTitle;
	private int cardPaymentIcon;
	private String bicycleTitle;
	private String occupancyTitle;
	private int bicycleIcon;
	private int occupancyIcon;
	private int flagIcon;
	private String onlineTitle = null;
	private int onlineIcon = 0;
	private String vehiclesTitle = null;
	private int vehiclesIcon = 0;
	private String plannerTitle = null;
	private int plannerIcon = 0;
	private String airConditioningTitle = null;
	private String addInfo2Title = null;
	private String addInfo2Text = null;
	private int addInfo2Icon = 0;
	private String addInfo3Title = null;
	private String addInfo1Text = null;
	private int addInfo1Icon = 0;
	private String addInfo1Title = null;
	private String addInfo3Text = null;
	private int addInfo3Icon = 0;
	/**
	 * The fields from here down are assigned only in the constructor; no method in the class
	 * changes them.
	 */
	private int id;
	private String name;
	private String cityCode;
	private Location location;
	private String serviceUrl;
	private String language;
}
