/*
 * Keeps app settings in the default SharedPreferences behind one process-wide instance.
 * applyDefaults writes a value for each listed key still missing, and the getters fall back to
 * defaults of their own when a key is absent. Numbers go in as decimal strings and come back
 * through Integer.parseInt, except statSecToken, stored as an int; dates go in as formatted text.
 * Each setter for a stored key writes at once with commit, while initialized and cityChanged live
 * only in this object and are not saved.
 */
package app.mybus.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppSettings {	
	/**
	 * Built on the first getInstance call; the Context of any later call is ignored.
	 */
	private static AppSettings instance;
	private SharedPreferences prefs;
	private boolean initialized = false;
	private boolean cityChanged = false;
	/**
	 * Uses the default preferences file of the context's package, the same file preference screens
	 * write to.
	 */
	private AppSettings(Context context) {		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);	
    }    	
    	
	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized AppSettings getInstance(Context context) {    	
	    if (instance == null) {
	    	instance = new AppSettings(context);
	    }
	    return instance;
	} 
	

	/**
	 * False when the key is absent, the same value applyDefaults stores.
	 */
	public boolean isShowTrafficData() {		
		return prefs.getBoolean("showTrafficData", false);
	}


	/**
	 * An absent key gives false here while applyDefaults stores true, so the result depends on
	 * whether applyDefaults has run.
	 */
	public boolean isShowVehicleDirectionLabel() {
		return prefs.getBoolean("showVehicleDirectionLabel", false);
	}


	public boolean isShowVehicleServiceLabel() {
		return prefs.getBoolean("showVehicleServiceLabel", false);
	}

	/**
	 * Reads any boolean key by name; an absent key gives true. Pairs with setBooleanSetting.
	 */
	public boolean getBooleanSetting(String settingName) {              
        return prefs.getBoolean(settingName, true);  
	}
	
	/**
	 * Stored with putInt, unlike the other numbers; reading it as a string, or a string key as an
	 * int, throws ClassCastException.
	 */
	public int getStatSecToken() {
		return prefs.getInt("statSecToken", 60);
	}

	public boolean isTimetableKeepScreenOn() {              
        return prefs.getBoolean("timetableKeepScreenOn", false);  
	}
	
	public int getTimetableRefreshTime() {              
        // Falls back to 15 only when the key is missing; applyDefaults stores 30. A stored value
        // that is not a whole number throws NumberFormatException.
        return Integer.parseInt(prefs.getString("timetableRefreshTime", "15"));  
	}
	
	public boolean isTimetableRefreshVibrate() {              
        return prefs.getBoolean("timetableRefreshVibrate", true);  
	}
	
	public void setAppStartMode(String mode){
		// commit writes to storage before returning; its success flag is not checked.
		prefs.edit().putString("appStartMode", mode).commit();
	}
	
	public void setAutoUpdateWidget(boolean value){		
		prefs.edit().putBoolean("autoUpdateWidget", value).commit();
	}		
	
	public void setBlindGpsStep(int value){
		// Stored as a decimal string; getBlindGpsStep parses it back.
		prefs.edit().putString("blindGpsStep", Integer.toString(value)).commit();	
	}	
	
	public void setBlindZoneIn(int value) {
		prefs.edit().putString("blindZoneIn", Integer.toString(value)).commit();
	}
	
	public void setBlindZoneOut(int value) {
		prefs.edit().putString("blindZoneOut", Integer.toString(value)).commit();
	}
	
	public void setCenterMode(int centerMode){
		prefs.edit().putString("centerMode", Integer.toString(centerMode)).commit();
	}
	
	/**
	 * Held in memory like initialized: stored as a preference it would re-enter the settings
	 * screen's preference listener, which then restarts the loader twice.
	 */
	public void setCityChanged(boolean value) {
		cityChanged = value;
	}
	
	public void setCityId(int cityid) {		 
		prefs.edit().putString("cityId2", Integer.toString(cityid)).commit();
	}
	
	public void setDefBusStopTab(String value) {
		prefs.edit().putString("defBusStopTab", value).commit();
	}
	
	public void setDefRouteTab(String value) {
		prefs.edit().putString("defRouteTab", value).commit();
	}
	
	public void setDefaultMapType(int value) {
		prefs.edit().putString("defaultMapType", Integer.toString(value)).commit();
	}

	/**
	 * Only fills keys that are missing, so values already stored survive. It also clears
	 * initialized, so isInitialized reports false until setInitialized(true) is called again.
	 */
	public void applyDefaults(){
		initialized = false;
		if (!prefs.contains("appStartMode")) setAppStartMode("ASK");
		if (!prefs.contains("showCityInfo")) setShowCityInfo(false);
		if (!prefs.contains("navigationRefreshTime")) setNavigationRefreshTime(10);
		if (!prefs.contains("navigationRefreshDistance")) setNavigationRefreshDistance(10);
		if (!prefs.contains("navigationAllowUseNetwork")) setNavigationAllowUseNetwork(false);
		if (!prefs.contains("timetableRefreshTime")) setTimetableRefreshTime(30);
		if (!prefs.contains("timetableKeepScreenOn")) setTimetableKeepScreenOn(false);
		if (!prefs.contains("timetableRefreshVibrate")) setTimetableRefreshVibrate(true);
		if (!prefs.contains("defBusStopTab")) setDefBusStopTab("ALL");
		if (!prefs.contains("showBusStopNumber")) setShowBusStopNumber(true);
		if (!prefs.contains("showBusStopRoutes")) setShowBusStopRoutes(true);		
		if (!prefs.contains("showBusStopStreet")) setShowBusStopStreet(true);
		if (!prefs.contains("showBusStopDirection")) setShowBusStopDirection(true);
		if (!prefs.contains("showBusStopComment")) setShowBusStopComment(true);
		if (!prefs.contains("defRouteTab")) setDefRouteTab("ALL");
		if (!prefs.contains("autoUpdateWidget")) setAutoUpdateWidget(true);
		if (!prefs.contains("scheduleWsUrl")) setScheduleWsUrl("");
		if (!prefs.contains("secToken")) setSecToken("");
		if (!prefs.contains("statSecToken")) setStatSecToken(60);
		// Stores today's date, day first, as the first timetable check.
		if (!prefs.contains("timeTableCheck")) setTimeTableCheck(Calendar.getInstance().getTime());
		if (!prefs.contains("blindGpsStep")) setBlindGpsStep(25);
		if (!prefs.contains("blindZoneIn")) setBlindZoneIn(30);
		if (!prefs.contains("blindZoneOut")) setBlindZoneOut(40);
		if (!prefs.contains("showVehicleDirectionLabel")) setShowVehicleDirectionLabel(true);
		if (!prefs.contains("showVehicleServiceLabel")) setShowVehicleServiceLabel(false);
		if (!prefs.contains("showTrafficData")) setShowTrafficData(false);
		if (!prefs.contains("defaultMapType")) setDefaultMapType(1);
		if (!prefs.contains("mapDistance")) setMapDistance(1000);
		if (!prefs.contains("mapMode")) setMapMode(2);
		if (!prefs.contains("centerMode")) setCenterMode(2);
		// Null makes setLastConnectionCheck store the fixed date 1900-01-01, so
		// getLastConnectionCheck later returns that date rather than null.
		if (!prefs.contains("lastConnectionCheck")) setLastConnectionCheck(null);
	}
	
	public void setInitialized(boolean value) {
		initialized = value;
	}
	
	/**
	 * Keeps only the calendar day; the time of day is dropped, so reading it back gives midnight.
	 */
	public void setLastConnectionCheck(Date lastCheck){
		if (lastCheck == null) {
			prefs.edit().putString("lastConnectionCheck", "1900-01-01").commit();
		}
		else {
			// Locale.US keeps the stored text in the same form whatever the device language,
			// matching the parser in getLastConnectionCheck.
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String lastCheckString = dateformat.format(lastCheck);
			prefs.edit().putString("lastConnectionCheck", lastCheckString).commit();
		}
	}
	
	public void setTimeTableCheck(Date timeTableCheck){
		// No locale is given, so the device default locale formats it, day first as dd-MM-yyyy.
		SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy");
		String timeTableCheckString = dateformat.format(timeTableCheck);
		prefs.edit().putString("timeTableCheck", timeTableCheckString).commit();
	}
	
	public void setMapDistance(int distance){		
		prefs.edit().putString("mapDistance", Integer.toString(distance)).commit();		
	}
	
	public void setMapMode(int mapMode){
		prefs.edit().putString("mapMode", Integer.toString(mapMode)).commit();
	}
	
	public void setNavigationAllowUseNetwork(boolean allow) {
		prefs.edit().putBoolean("navigationAllowUseNetwork", allow).commit();
	}
	
	public void setNavigationRefreshDistance(int value) {
		prefs.edit().putString("navigationRefreshDistance", Integer.toString(value)).commit();
	}
	
	public String getAppStartMode(){
		// ASK is both the fallback and the value applyDefaults writes.
		return prefs.getString("appStartMode", "ASK");
	}
	
	public void setNavigationRefreshTime(int value) {
		prefs.edit().putString("navigationRefreshTime", Integer.toString(value)).commit();	
	}
	
	public boolean isAutoUpdateWidget(){
		// True when absent, matching applyDefaults.
		return prefs.getBoolean("autoUpdateWidget", true);
	}	
	
	public void setScheduleWsUrl(String url) {
		prefs.edit().putString("scheduleWsUrl", url).commit();		    
	}
	
	public int getBlindGpsStep() {
		return Integer.parseInt(prefs.getString("blindGpsStep", "25"));
	}
	
	public void setSecToken(String value){
		prefs.edit().putString("secToken", value).commit();
	}
	
	public int getBlindZoneIn() {
		return Integer.parseInt(prefs.getString("blindZoneIn", "30"));
	}
	
	public void setShowBusStopComment(boolean value) {
		prefs.edit().putBoolean("showBusStopComment", value).commit();
		
	}	
	
	public int getBlindZoneOut() {
		return Integer.parseInt(prefs.getString("blindZoneOut", "40"));
	}	
		
	public void setShowBusStopDirection(boolean value) {
		prefs.edit().putBoolean("showBusStopDirection", value).commit();
	}
	
	public int getCenterMode() {
		// The fallback is the text "2", the same value applyDefaults stores through
		// setCenterMode(2).
		return Integer.parseInt(prefs.getString("centerMode", Integer.toString(2)));
	}
	public void setShowBusStopNumber(boolean value){
		prefs.edit().putBoolean("showBusStopNumber", value).commit();
		
	}
	
	public int getCityId() {
		// Reads the key cityId2 that setCityId writes; 0 when no city has been set.
		return Integer.parseInt(prefs.getString("cityId2", "0"));
	}
	
	public void setShowBusStopRoutes(boolean value) {
		prefs.edit().putBoolean("showBusStopRoutes", value).commit();
    }
	
	public String getDefBusStopTab() {
		return prefs.getString("defBusStopTab", "ALL");
	}
	
	public void setShowBusStopStreet(boolean value){		
		prefs.edit().putBoolean("showBusStopStreet", value).commit();
	}
	
	public String getDefRouteTab() {
		return prefs.getString("defRouteTab", "ALL");
	}
	
	public void setShowCityInfo(boolean value){
    	prefs.edit().putBoolean("showCityInfo", value).commit();
    }	
	
	public int getDefaultMapType(){
		// The fallback "1" matches setDefaultMapType(1) in applyDefaults.
		return Integer.parseInt(prefs.getString("defaultMapType", "1"));
	}
	
	public void setShowTrafficData(boolean value){
		prefs.edit().putBoolean("showTrafficData", value).commit();
	}

	public void setShowVehicleDirectionLabel(boolean value) {
		prefs.edit().putBoolean("showVehicleDirectionLabel", value).commit();
		
	}

	/**
	 * In memory only: false after applyDefaults and in each new process.
	 */
	public boolean isInitialized() {		
		return initialized;
	}

	public void setShowVehicleServiceLabel(boolean value) {
		prefs.edit().putBoolean("showVehicleServiceLabel", value).commit();
		
	}
	
	/**
	 * Returns midnight of the stored day in the device time zone; the 1900-01-01 value comes back
	 * as that date. A missing key gives a null string, whose parse throws; the catch prints the
	 * trace and returns null.
	 */
	public Date getLastConnectionCheck(){
		DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String lastCheckString = prefs.getString("lastConnectionCheck", null);
		try {
			return dateformat.parse(lastCheckString);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}	
	}
	/**
	 * Writes any boolean key by name, the counterpart of getBooleanSetting.
	 */
	public void setBooleanSetting(String settingName, boolean settingValue) {              
        prefs.edit().putBoolean(settingName, settingValue).commit();
	}


	public int getMapDistance() {
		return Integer.parseInt(prefs.getString("mapDistance", "1000"));
	}

	public void setStatSecToken(int token) {
		prefs.edit().putInt("statSecToken", token).commit();
	}

	public int getMapMode() {
		return Integer.parseInt(prefs.getString("mapMode", Integer.toString(2)));
	}

	public void setTimetableKeepScreenOn(boolean setting) {
		prefs.edit().putBoolean("timetableKeepScreenOn", setting).commit();	
	}

	public boolean isNavigationAllowUseNetwork() {	
		return prefs.getBoolean("navigationAllowUseNetwork", false);
	}

	public void setTimetableRefreshTime(int time) {
		prefs.edit().putString("timetableRefreshTime", Integer.toString(time)).commit();
	}

	public int getNavigationRefreshDistance() {
		return Integer.parseInt(prefs.getString("navigationRefreshDistance", "10"));
  	}

	public void setTimetableRefreshVibrate(boolean setting) {
		prefs.edit().putBoolean("timetableRefreshVibrate", setting).commit();
	}

	public int getNavigationRefreshTime() {
		// Parsed from text; applyDefaults stores 10 for both navigation refresh settings, matching
		// the fallbacks.
		return Integer.parseInt(prefs.getString("navigationRefreshTime", "10"));
   	}

	public String getScheduleWsUrl(){
		return prefs.getString("scheduleWsUrl", "");
	}

	public String getSecToken() {
		return prefs.getString("secToken", "");
	}

	public boolean isShowBusStopComment() {
		return prefs.getBoolean("showBusStopComment", true);
	}

	public boolean isShowBusStopDirection() {
		return prefs.getBoolean("showBusStopDirection", true);
	}

	public boolean isShowBusStopNumber() {
		return prefs.getBoolean("showBusStopNumber", true);
	}

	public boolean isShowBusStopRoutes() {
		return prefs.getBoolean("showBusStopRoutes", true);
	}

	public boolean isShowBusStopStreet() {
		return prefs.getBoolean("showBusStopStreet", true);
	}
	
	public boolean isShowCityInfo() {
		return prefs.getBoolean("showCityInfo", false);
	}
}
