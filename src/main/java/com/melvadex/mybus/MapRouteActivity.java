/*
 * Shows a transit route and live vehicle positions on a Google map, with dialogs for a vehicle's
 * departures and for choosing among overlapping markers. Once the map is ready, onMapReady reads
 * the mode and filters from intent extras or saved state, starts RouteLoaderAsyncTask to fetch a
 * route variant and build its stop overlay, and may start the VehicleLoaderAsyncTask polling loop.
 * The background tasks publish action codes, and handleMapAction runs those codes on the UI thread
 * to draw overlays, move the camera and update views. Fields such as vehicles, markers, the
 * overlays, the selection and refreshCountdown are shared between those threads, and lock is held
 * around some of the vehicle and marker accesses. Tapping a marker gathers nearby vehicles and
 * stops, then opens a chooser list, the vehicle action dialog or the stop's timetable activity.
 */
package com.melvadex.mybus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;

import com.melvadex.mybus.Departures.Vehicle;
import com.melvadex.mybus.Departures.DepartureBoard;
import com.melvadex.mybus.Departures.DepartureItem;
import com.melvadex.mybus.GPSTracker.LocationCallback;
import com.melvadex.mybus.RouteData.Variant;
import com.melvadex.mybus.RouteData.Journey;
import com.melvadex.mybus.MapObjects.AutoPositionMarker;
import com.melvadex.mybus.MapObjects.BaseMarker;
import com.melvadex.mybus.MapObjects.StopMarker;
import com.melvadex.mybus.MapObjects.StopConnection;
import com.melvadex.mybus.MapObjects.VehicleMarker;
import com.melvadex.mybus.MapObjects.StopLineGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;
import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

import app.bus.api.MyBusApi;
import base.BaseActivity;
import app.db.TimetableDb;
import app.db.TransitStore;
import app.mybus.ui.AppSettings;
import app.mybus.ui.City;
import app.mybus.ui.ListItem;
import app.mybus.ui.ListItemAdapter;

public class MapRouteActivity extends BaseActivity implements OnMapReadyCallback, 
																GoogleMap.OnMarkerClickListener,
																GoogleMap.OnMapClickListener {
	
	/**
	 * Number of 200 ms polling ticks per second. Countdown values are divided by it to show whole
	 * seconds, and onCreate multiplies the configured refresh time by it to get refreshInterval in
	 * ticks.
	 */
	final static int AMT_VMS_REFRESH_INTERVAL = 5;
	
	// map modes
	private static final int AC_SET_MODE_OBJECT = 0;
	/**
	 * Route mode loads the route like object mode but clears the direction filter, so vehicles in
	 * both directions are fetched.
	 */
	private static final int AC_SET_MODE_ROUTE = 1;
	/**
	 * All mode loads no route and filters vehicles by the favourite lines of the configured city.
	 */
	private static final int AC_SET_MODE_ALL = 2;
	
	// map actions
	private static final int AC_MAP_CENTER_ROUTE = 1;
	/**
	 * Action codes run by handleMapAction, either directly from UI callbacks or through
	 * publishProgress in the loaders. A code with no case, such as the 0 the route loaders
	 * publish, does nothing.
	 */
	private static final int AC_MAP_CENTER_LOCATION = 2;
	private static final int AC_START_VEHICLE_UPDATES = 3;
	private static final int AC_STOP_VEHICLE_UPDATES = 4;
	private static final int AC_REFRESH_COUNTDOWN = 5;
	private static final int AC_DRAW_VEHICLES = 6;
	private static final int AC_VIBRATE = 7;
	private static final int AC_SHOW_VEHICLE_TIMETABLE_LOADING = 8;
	private static final int AC_SHOW_VEHICLE_TIMETABLE = 9;
	private static final int AC_SHOW_VEHICLE_TIMETABLE_NO_DEPARTURES = 10;
	private static final int AC_SHOW_VEHICLE_TIMETABLE_CANT_GET = 11;
	private static final int AC_REFRESH_VEHICLE_TIMETABLE = 12;
	private static final int AC_TIMETABLE_OPENED = 13;
	private static final int AC_CENTER_VEHICLE_ROUTE = 14;
	private static final int AC_UNDRAW_ROUTE = 15;
	private static final int AC_DRAW_ROUTE = 16;
	private static final int AC_UNDRAW_VEHICLE_ROUTE = 17;
	private static final int AC_DRAW_VEHICLE_ROUTE = 18;
	
	/**
	 * Zoom used when centring on the user's location or falling back to the home city.
	 */
	private static final float AUTOPOSITION_ZOOM = 17;
	
	/**
	 * One of the AC_SET_MODE_* values. It is saved in onSaveInstanceState and restored in
	 * onMapReady.
	 */
	int mapMode = 0;
	GoogleMap map;
	MapFragment mapFragment;
	/**
	 * Held while the loader replaces vehicles and while markers is iterated for centring and
	 * camera changes.
	 */
	Object lock = new Object();
	/**
	 * Set by onRestoreInstanceState. When non-null, onMapReady restores from it instead of
	 * intentExtras, which onCreate fills only on a fresh start.
	 */
	Bundle savedState = null;
	Bundle intentExtras = null;
	LatLng homeLocation = null;
	City homeCity = null;
	int defaultZoom = 12;
	/**
	 * Written by RouteLoaderAsyncTask just before routeOverlay. AC_MAP_CENTER_ROUTE reads it only
	 * after seeing a non-null routeOverlay.
	 */
	Variant busRoute = null;
	/**
	 * Route variant requested by the route loader. DRAW_VEHICLES also uses it to auto-select the
	 * first matching vehicle, then resets it to -1 so that happens once.
	 */
	int departureId = -1;
	/**
	 * The stop whose marker is selected when the route overlay is built.
	 */
	int busStopId = 0;
	RouteLoaderAsyncTask routeLoader = null;
	VehicleLoaderAsyncTask vehicleLoader = null;
	VehicleRouteLoaderAsyncTask vehicleRouteLoader = null;
	List<Vehicle> vehicles = null;
	StopLineGroup routeOverlay = null;
	StopLineGroup vehicleRouteOverlay = null;
	List<VehicleMarker> markers = null;
	/**
	 * Exit flag for the polling loop. The stop action sets it, and so does restoring a previously
	 * selected vehicle.
	 */
	boolean vehicleLoadingStopped = false;
	/**
	 * Polling ticks left before the next fetch. Zero makes the next tick fetch, which is why the
	 * refresh buttons and the timetable-open action set it to 0.
	 */
	int refreshCountdown = 0;
	int refreshInterval = AMT_VMS_REFRESH_INTERVAL;
	int pendingCount;
	/**
	 * While true, the polling loop fetches the selected vehicle's departure board instead of
	 * vehicle positions.
	 */
	boolean timetableOpen = false;
	long lastUpdateMillis = 0;
	long previousUpdateMillis = 0;
	StopMarker selectedStop = null;
	VehicleMarker selectedVehicle = null;
	/**
	 * Graph id of a vehicle selected before the activity was recreated. When a fetched vehicle
	 * matches it, that vehicle is reselected, and the id is set to -1 so this happens only once.
	 */
	long pendingVehicleGraphId = 0;
	
	ImageButton centerRouteButton = null;
	ImageButton locationButton = null;
	ImageButton showVehiclesButton = null;
	ImageButton legendButton = null;
	Button vehiclesRefreshButton = null;
	Button timetableRefreshButton = null;
	TextView routeNumberView = null;
	TextView directionView = null;
	GPSTracker gpsTracker = null;
	AutoPositionMarker userLocationMarker = null;
	/**
	 * Limits the location-found toast to once per tracking session. It is reset whenever tracking
	 * stops or restarts.
	 */
	boolean locationFoundShown = false;	
	/**
	 * Route numbers passed to getVehicles, comma-separated in all mode.
	 */
	String routeFilter = "";
	String directionFilter = "";
	ListView vehicleTimetableList = null;
	TextView offlineView = null;
	TextView noDeparturesView = null;
	TextView cantGetView = null;
	ProgressBar loadingBar = null;
	boolean firstLoad = false;
	DepartureAdapter departureAdapter = null;
	DepartureBoard departureBoard = null;
	boolean pendingGraphFlag = false;
	/**
	 * Starts from the traffic setting in onCreate, is toggled by the traffic button, and is
	 * applied again in each onMapReady.
	 */
	boolean trafficEnabled;
	
	/**
	 * Fetches the variant for departureId and fills in each journey's stops from StopCache. It
	 * then builds routeOverlay and marks the busStopId stop as selected. On the UI thread it draws
	 * the overlay, optionally centres the camera, and restarts vehicle polling if that had been
	 * cancelled.
	 */
	private class RouteLoaderAsyncTask extends AsyncTask<Void, Integer, Integer> {

		/**
		 * When false, the route is drawn without moving the camera. Restores from saved state use
		 * false so the view is not reset.
		 */
		boolean showOnLoad = true;
		
		public RouteLoaderAsyncTask() {
			super();
		}
		
		public RouteLoaderAsyncTask(boolean showOnLoad) {
			super();
			this.showOnLoad = showOnLoad;
		}
		
		@Override
		protected Integer doInBackground(Void... arg0) {
			// The pooled worker thread is renamed so it can be recognised in stack traces. The
			// finally block restores the old name because the thread is reused by later tasks.
			Thread t = Thread.currentThread();
			String origName = t.getName();
			t.setName("myBus RouteLoader AsyncTask");
        	try {
        		publishProgress(0);
        		// Only departureId varies between calls here; the other arguments are always the
        		// same constants.
        		Variant route = MyBusApi.getInstance(getApplicationContext()).getRouteVariant(departureId,"","",-1);
        		// Journeys carry only stop ids. Resolving the stop objects here lets the overlay
        		// and the centring code read each stop's location.
        		for (Journey stop : route.getJourneys()) {
        			stop.setFrom(StopCache.getInstance(getApplicationContext()).findById(stop.getFromId()));
        			stop.setTo(StopCache.getInstance(getApplicationContext()).findById(stop.getToId()));
        		}
        		// busRoute is set right before routeOverlay. Route centering checks routeOverlay
        		// and then reads busRoute, so busRoute must be set first.
        		busRoute = route;
        		// The overlay is built off the UI thread but only attached to the map in
        		// onPostExecute.
        		routeOverlay = new MapObjects().new StopLineGroup(getApplicationContext(),route,1);
    			for (StopConnection connection : routeOverlay.getConnections()) {
    				// A stop id missing from the cache leaves a null stop, which is skipped here
    				// instead of throwing.
    				if (connection.getFrom().getStop() != null) {
	    				if (busStopId == connection.getFrom().getStop().getId()) {
	    					connection.getFrom().setSelected(true);
	    				}
    				}
    			}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				t.setName(origName);
			}
			return 0;
		}

		protected void onProgressUpdate(Integer... progress) {
		     super.onProgressUpdate();
		     // Progress callbacks run on the UI thread, so publishing a code is how the worker
		     // reaches handleMapAction safely.
		     handleMapAction(progress[0]);
		 }
		 protected void onPostExecute(Integer result) {
		     super.onPostExecute(result);
		     // Order matters here. The overlay is drawn before centring, and vehicle polling is
		     // resumed last because the loader may have been cancelled earlier.
		     handleMapAction(AC_DRAW_ROUTE);
		     if (showOnLoad) {
			     handleMapAction(AC_MAP_CENTER_ROUTE);
		     }
		     resumeVehicleUpdates();
		 }
		
	}
	
	/**
	 * Loads and draws the route of the selected vehicle. The variant id is routeVariantId, or
	 * departureId when that is 0; for example, routeVariantId 0 with departureId 512 requests
	 * variant 512.
	 */
	private class VehicleRouteLoaderAsyncTask extends AsyncTask<Void, Integer, Integer> {

		boolean showOnLoad;
		
		public VehicleRouteLoaderAsyncTask(boolean showOnLoad) {
			super();
			this.showOnLoad = showOnLoad;
		}
		
		/**
		 * The overlays are map objects, so they are removed here on the UI thread.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			handleMapAction(AC_UNDRAW_ROUTE);
			handleMapAction(AC_UNDRAW_VEHICLE_ROUTE);
		}
		
		/**
		 * With no selected vehicle nothing is fetched, so vehicleRouteOverlay stays null after the
		 * pre-execute removal and centring falls back to the home city.
		 */
		@Override
		protected Integer doInBackground(Void... arg0) {
			Thread t = Thread.currentThread();
			String origName = t.getName();
			t.setName("myBus VehicleRouteLoader AsyncTask");
        	try {
				if (selectedVehicle != null) {
					int vehicleRouteVariantId = selectedVehicle.getData().getRouteVariantId()!=0?
							 selectedVehicle.getData().getRouteVariantId():
							 selectedVehicle.getData().getDepartureId();
					publishProgress(0);
		    		Variant route = MyBusApi.getInstance(getApplicationContext()).getRouteVariant(vehicleRouteVariantId,	"","",-1);
		    		for (Journey stop : route.getJourneys()) {
		    			stop.setFrom(StopCache.getInstance(getApplicationContext()).findById(stop.getFromId()));
		    			stop.setTo(StopCache.getInstance(getApplicationContext()).findById(stop.getToId()));
		    		}
		    		// Built off the UI thread and attached to the map in onPostExecute.
		    		vehicleRouteOverlay = new MapObjects().new StopLineGroup(getApplicationContext(),route,2);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				
			}
			finally {
				t.setName(origName);
			}
			return 0;
		}

		protected void onProgressUpdate(Integer... progress) {
		     super.onProgressUpdate();
		     handleMapAction(progress[0]);
		 }
		 protected void onPostExecute(Integer result) {
		     super.onPostExecute(result);
		     // The vehicle route is drawn first, then fitted if requested, then polling is resumed
		     // when it had been cancelled.
		     handleMapAction(AC_DRAW_VEHICLE_ROUTE);
		     if (showOnLoad) {
			     handleMapAction(AC_CENTER_VEHICLE_ROUTE);
		     }
		     resumeVehicleUpdates();
		 }
		
	}

	/**
	 * Polling loop on a worker thread with 200 ms ticks. Each tick publishes the countdown; at
	 * zero it fetches either the departure board or the vehicles, redraws the markers, may
	 * vibrate, and reloads the countdown, otherwise it decrements. With refreshInterval 50, a
	 * fetch on tick 1 sets 50, ticks 2 to 51 count down to 0, and tick 52 fetches again, about
	 * 10.2 s apart plus fetch time.
	 */
	private class VehicleLoaderAsyncTask extends AsyncTask<Void, Integer, Integer> {

		
		public VehicleLoaderAsyncTask() {
			super();
		}
		
		@Override
		protected Integer doInBackground(Void... arg0) {
    		Thread t = Thread.currentThread();
    		String origName = t.getName();
			t.setName("myBus VehicleLoader AsyncTask");
			try {
				// cancel(true) interrupts the sleep; the interrupt is caught below and the loop
				// goes round again. Because AC_STOP_VEHICLE_UPDATES sets the flag before
				// cancelling, that next check exits the loop.
				while (!vehicleLoadingStopped) {
					try {
						try {
							publishProgress(AC_REFRESH_COUNTDOWN);
							if (refreshCountdown == 0) {
								if (timetableOpen) {
									publishProgress(AC_SHOW_VEHICLE_TIMETABLE_LOADING);
									try {
										// Side number 0 is sent when no vehicle is selected.
										int selectedSideNumber = 0;
										if (selectedVehicle != null) {
											selectedSideNumber = selectedVehicle.getData().getSideNumber();
										}
										// Kept in a shared field so AC_SHOW_VEHICLE_TIMETABLE can
										// read it on the UI thread.
										departureBoard = MyBusApi.getInstance(getApplicationContext()).getVehicleTimeTable(0, selectedSideNumber);
										if (departureBoard.getItems().size()>0) {
											publishProgress(AC_SHOW_VEHICLE_TIMETABLE);
										}
										else {
											publishProgress(AC_SHOW_VEHICLE_TIMETABLE_NO_DEPARTURES);
										}
										// The adapter is notified after the items were handed over
										// by the show action above.
										publishProgress(AC_REFRESH_VEHICLE_TIMETABLE);
									}
									catch (Exception ex) {
										ex.printStackTrace();
										publishProgress(AC_SHOW_VEHICLE_TIMETABLE_CANT_GET);
									}
								}
								else {
									try { 
										// Holding lock while the fetched list replaces vehicles
										// keeps centring and camera-change iteration from running
										// at the same moment.
										synchronized (lock) {
											vehicles = MyBusApi.getInstance(getApplicationContext()).getVehicles("",
																												"",
																												routeFilter,
																												"",
																												directionFilter,
																												"");
										}
									}
									catch (Exception ex) {
										ex.printStackTrace();
									}
								}
								// Redraw and vibration run for both branches, including after a
								// failed fetch.
								publishProgress(AC_DRAW_VEHICLES);
								publishProgress(AC_VIBRATE);
								refreshCountdown = refreshInterval; // 1 seconds= 5 iterations
							}
							else {
								refreshCountdown--;
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
				            // 200 ms per tick gives five ticks per second, matching
				            // AMT_VMS_REFRESH_INTERVAL.
				            Thread.sleep(200);
				        } catch (InterruptedException e) {
				            e.printStackTrace();
				        }			
					}
					catch (Exception ex) {
						ex.printStackTrace();
						break;
					}
	
				}
			}
			finally {
				t.setName(origName);
			}
	        return 0;
		}
		
		
		 protected void onPostExecute(Integer result) {
			 super.onPostExecute(result);
		 }
		 
		 protected void onPreExecute() {
			 super.onPreExecute();
		 }

		 /**
		  * Each published action code is forwarded to handleMapAction on the UI thread.
		  */
		 protected void onProgressUpdate(Integer... progress) {
		     super.onProgressUpdate();
		     handleMapAction(progress[0]);
		 }
	}
	
	/**
	 * Runs one action code against the map and views, so it must run on the UI thread. Most cases
	 * null-check the overlays, but the dialog cases expect the views set by showVehicleTimetable,
	 * and the countdown case expects the views from onCreate.
	 */
	private void handleMapAction(int actionCode) {
		// Needed to create the MapObjects inner-class markers used by the cases below.
		MapObjects overlayHelper = new MapObjects();
		
		switch (actionCode) {
			case AC_MAP_CENTER_ROUTE : {
				LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
			
				int count = 0;
				// Checks routeOverlay but reads busRoute. This relies on the loader assigning
				// busRoute first.
				if (routeOverlay != null) {
					for (Journey stop : busRoute.getJourneys()) {
						latLngBoundsBuilder.include(stop.getFromStop().getLocation());
						count++;
					}
				}
				
				// The bounds include every vehicle marker as well, so the view covers the route
				// and its vehicles together.
				synchronized (lock) {
					if (markers!= null && markers.size()>0) {
						for (VehicleMarker marker : markers) {
							latLngBoundsBuilder.include(marker.getData().getPosition());
							count++;
						}
					}
				}
				
				// With no points to fit, the camera goes to the configured home city at
				// AUTOPOSITION_ZOOM, if that city is known.
				if (count==0) {
					CityRegistry cityRegistry = CityRegistry.getInstance(getApplicationContext());
					int cityId = AppSettings.getInstance(MapRouteActivity.this).getCityId();
					City homeCity = cityRegistry.getCityById(cityId);
					if (homeCity!=null) {
				        LatLng cityCenter = new LatLng(homeCity.getLocation().getLatitude(), homeCity.getLocation().getLongitude());
				        map.moveCamera(CameraUpdateFactory.newLatLngZoom(cityCenter,AUTOPOSITION_ZOOM));
					}
				}
				else {
					// Padding 0 fits the points exactly. A failure in moveCamera is only logged
					// and leaves the camera where it was.
					try {
						LatLngBounds bounds = latLngBoundsBuilder.build();
				        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,0));
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			}
			// If tracking is already on, the camera only re-centres on the existing marker.
			// Otherwise tracking starts and the camera uses the last known location, or a toast
			// says the app is waiting for a fix.
			case AC_MAP_CENTER_LOCATION : {
				if (gpsTracker != null) {
					if (userLocationMarker != null) {
				        map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocationMarker.getPosition(),AUTOPOSITION_ZOOM));
					}
				}
				else {
					if (gpsTracker != null) {
						gpsTracker.stopTracking(MapRouteActivity.this);
					}
					gpsTracker = new GPSTracker(MapRouteActivity.this);
					gpsTracker.setLocationCallback(locationListener);
					gpsTracker.startTracking(MapRouteActivity.this);
					Location loc = gpsTracker.getCurrentLocation();
					if (loc!=null) {
						LatLng pos = TransitUtils.toLatLng(loc);
						// The location marker is created once and then reused; locationListener
						// moves it on later updates.
						if (userLocationMarker == null) {
							userLocationMarker = overlayHelper.new AutoPositionMarker(getApplicationContext(),pos);
							userLocationMarker.setMap(map);
						}
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocationMarker.getPosition(),AUTOPOSITION_ZOOM));
					}
					else {
						Toast.makeText(MapRouteActivity.this, R.string.gps_location_waiting, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case AC_DRAW_ROUTE : {
				if (routeOverlay!=null) {
					routeOverlay.setMap(map);
				}
				break;
			}
			case AC_DRAW_VEHICLE_ROUTE : {
				if (vehicleRouteOverlay!=null) {
					vehicleRouteOverlay.setMap(map);
				}
				break;
			}
			// Nulling the field after removing the overlay makes later null checks treat the route
			// as absent.
			case AC_UNDRAW_ROUTE : {
				if (routeOverlay!=null) {
					routeOverlay.setMap(null);
					routeOverlay = null;
				}
				break;
			}
			case AC_UNDRAW_VEHICLE_ROUTE : {
				if (vehicleRouteOverlay!=null) {
					vehicleRouteOverlay.setMap(null);
					vehicleRouteOverlay = null;
				}
				break;
			}
			// Fits the camera to the vehicle route, or falls back to the home city when no vehicle
			// route was loaded.
			case AC_CENTER_VEHICLE_ROUTE : {
				if (vehicleRouteOverlay!=null) {
					vehicleRouteOverlay.fitBounds();
				}
				else {
					CityRegistry cityRegistry = CityRegistry.getInstance(getApplicationContext());
					int cityId = AppSettings.getInstance(MapRouteActivity.this).getCityId();
					City homeCity = cityRegistry.getCityById(cityId);
					if (homeCity!=null) {
				        LatLng cityCenter = new LatLng(homeCity.getLocation().getLatitude(), homeCity.getLocation().getLongitude());
				        map.moveCamera(CameraUpdateFactory.newLatLngZoom(cityCenter,AUTOPOSITION_ZOOM));
					}
				}
				break;
			}
			// Removes every marker and rebuilds them all from vehicles. Selection is reapplied in
			// priority order: the pending restored graph id, then the current selection's graph
			// id, then a departureId match. A null or empty list just leaves the map without
			// vehicles.
			case AC_DRAW_VEHICLES : {
				for (VehicleMarker marker : markers) {
					marker.setMap(null);
				}
				markers.clear();
				if (vehicles!= null && vehicles.size()>0) {
					for (Vehicle vehicle : vehicles) {
						VehicleMarker marker = overlayHelper.new VehicleMarker(getApplicationContext(),vehicle);
						markers.add(marker);
						// For a restored selection, the vehicle is selected, polling stops, and
						// its route loads without moving the camera. The pending id then becomes
						// -1 so this runs once.
						if(pendingVehicleGraphId > 0 && pendingVehicleGraphId == vehicle.getGraphId()) {
							selectedVehicle=marker;
							marker.setSelected(true);
							stopVehicleUpdates();
							try {
								vehicleRouteLoader = new VehicleRouteLoaderAsyncTask(false);
								vehicleRouteLoader.execute();						
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
							pendingVehicleGraphId = -1;
							vehicleLoadingStopped = true;
						} else if(selectedVehicle != null && selectedVehicle.getData().getGraphId()==vehicle.getGraphId()) {
							selectedVehicle = marker;										
							marker.setSelected(true);
						}
						else if (departureId == vehicle.getRouteVariantId() || departureId == vehicle.getDepartureId()) {
							selectedVehicle = marker;
							selectedVehicle.setSelected(true);
							departureId = -1;
						}
						// Every marker is attached to the map, whether it is selected or not.
						marker.setMap(map);
					}
				}
				break;
			}
			// The countdown is reset to 0 so the first tick fetches at once. A new task is created
			// each time because an AsyncTask runs only once.
			case AC_START_VEHICLE_UPDATES : {
				refreshCountdown = 0;
				vehicleLoadingStopped = false;
				try {
					vehicleLoader = new VehicleLoaderAsyncTask();
					vehicleLoader.execute();
					showVehiclesButton.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.vehicle_show_marker_light));
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			}
			case AC_STOP_VEHICLE_UPDATES : {
				// The flag is set before cancelling so the interrupted loop exits on its next
				// check.
				vehicleLoadingStopped = true;
				try {
					if (vehicleLoader!=null) {
						vehicleLoader.cancel(true);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				showVehiclesButton.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.vehicle_show_marker_dark));
				break;
			}
			case AC_REFRESH_COUNTDOWN : {
				// Integer division shows whole seconds left; for example, 37 ticks displays "7".
				vehiclesRefreshButton.setText(String.valueOf(refreshCountdown/AMT_VMS_REFRESH_INTERVAL));
				// The timetable refresh button exists only after the timetable dialog has been
				// shown at least once.
				if (timetableRefreshButton!=null) {
					timetableRefreshButton.setText(String.valueOf(refreshCountdown/AMT_VMS_REFRESH_INTERVAL));	
				}
			    break;
			}
			case AC_REFRESH_VEHICLE_TIMETABLE : {
				if (departureAdapter != null) {
					departureAdapter.notifyDataSetChanged();
				}
			    break;
			}
			case AC_SHOW_VEHICLE_TIMETABLE : {
				loadingBar.setVisibility(View.INVISIBLE);
				offlineView.setVisibility(View.INVISIBLE);
				cantGetView.setVisibility(View.INVISIBLE);
				noDeparturesView.setVisibility(View.INVISIBLE);
				vehicleTimetableList.setVisibility(View.VISIBLE);
				// The route number is trimmed before it is shown.
				routeNumberView.setText(departureBoard.getRouteNumber().trim());
				directionView.setText(departureBoard.getDescription());
			    // setItems copies the board's items and invalidates the list;
			    // AC_REFRESH_VEHICLE_TIMETABLE then notifies the adapter.
			    departureAdapter.setItems(departureBoard.getItems());
			    break;
			}
			case AC_SHOW_VEHICLE_TIMETABLE_LOADING : {
				loadingBar.setVisibility(View.VISIBLE);
				offlineView.setVisibility(View.INVISIBLE);
				cantGetView.setVisibility(View.INVISIBLE);
				noDeparturesView.setVisibility(View.INVISIBLE);
				vehicleTimetableList.setVisibility(View.INVISIBLE);
				break;
			}
			case AC_SHOW_VEHICLE_TIMETABLE_CANT_GET : {
				loadingBar.setVisibility(View.INVISIBLE);
				offlineView.setVisibility(View.INVISIBLE);
				cantGetView.setVisibility(View.VISIBLE);
				noDeparturesView.setVisibility(View.INVISIBLE);
				vehicleTimetableList.setVisibility(View.INVISIBLE);
				break;
			}
			case AC_SHOW_VEHICLE_TIMETABLE_NO_DEPARTURES : {
				loadingBar.setVisibility(View.INVISIBLE);
				offlineView.setVisibility(View.INVISIBLE);
				cantGetView.setVisibility(View.INVISIBLE);
				noDeparturesView.setVisibility(View.VISIBLE);
				vehicleTimetableList.setVisibility(View.INVISIBLE);
				break;
			}
			// Switches the polling loop to the departure board and makes its next tick fetch
			// immediately.
			case AC_TIMETABLE_OPENED : {
				timetableOpen = true;
				refreshCountdown = 0;
			    break;
			}		
			case AC_VIBRATE : {
				// A 50 ms pulse after each fetch, only when the vibrate setting is on. Errors from
				// the vibrator service are logged and ignored.
				if(AppSettings.getInstance(getApplicationContext()).isTimetableRefreshVibrate()) {
					try {
						Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
						vib.vibrate(50);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Reads the tracker's current location rather than the passed loc. The first fix creates the
	 * marker and moves the camera to it; every fix moves the marker, and the found toast shows
	 * once per session.
	 */
	LocationCallback locationListener = new LocationCallback(){

		@Override
		public void onLocationChanged(Location loc) {
			Location currentLocation = gpsTracker.getCurrentLocation();
			if (currentLocation != null) {
				LatLng pos = TransitUtils.toLatLng(currentLocation);
				if (userLocationMarker==null) {
					userLocationMarker = new MapObjects().new AutoPositionMarker(getApplicationContext(),pos);		
					userLocationMarker.setMap(map);
					map.moveCamera(CameraUpdateFactory.newLatLng(pos));
				}
				if (!locationFoundShown) {
					Toast.makeText(MapRouteActivity.this, 
							R.string.gps_location_found, 
							Toast.LENGTH_LONG).show();
					locationFoundShown = true;
				}
				userLocationMarker.setPosition(pos);
			}
		}
		
	};
	
	/**
	 * Wires the map-layer floating menu. Each button does nothing to the map while it is still
	 * null, and every button collapses the menu.
	 */
	private void initMapButtons() {
		final FloatingActionsMenu menu = findViewById(R.id.fabMapMenu);
        final FloatingActionButton fabLayersTraffic = findViewById(R.id.fabMapTraffic);
        FloatingActionButton fabLayersNormal = findViewById(R.id.fabMapNormal);
        FloatingActionButton fabLayersSatellite = findViewById(R.id.fabMapSatellite);
        FloatingActionButton fabLayersTerrain = findViewById(R.id.fabMapTerrain);
        FloatingActionButton fabLayersHybrid = findViewById(R.id.fabMapHybrid);

        fabLayersTraffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (map!=null) {
            		// Flips the traffic layer; the new value is applied again in each onMapReady.
            		trafficEnabled =! trafficEnabled;
            		map.setTrafficEnabled(trafficEnabled);
            	}
            	menu.collapse();
            }
        });

        fabLayersNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (map!=null) {
            		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            	}
            	menu.collapse();
            }
        });

        fabLayersSatellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (map!=null) {
            		map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            	}
            	menu.collapse();
            }
        });
        
        fabLayersTerrain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (map!=null) {
            		map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            	}
            	menu.collapse();
            }
        });

        fabLayersHybrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (map!=null) {
            		map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            	}
            	menu.collapse();
            }
        });
    }
	
	/**
	 * Shows the map legend layout in a dialog whose OK button only closes it.
	 */
	public void showLegend() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.map_route_legend, findViewById(R.id.svMainRouteMapLegend));
		alertDialogBuilder.setView(view);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	/**
	 * Lists markers that overlap the tapped one. Picking a vehicle selects it and opens its
	 * actions, picking a stop opens that stop's timetable, and the dialog is cancelled after
	 * either.
	 */
	public void showObjectList(final List<BaseMarker> objects) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.map_graph_objects_list, findViewById(R.id.rlVTMainLayout));
		alertDialogBuilder.setView(view);
		alertDialogBuilder.setTitle(getResources().getString(R.string.map_object_list));
		ListView itemList = view.findViewById(R.id.lvGraphObjectList);
		GraphObjectAdapter adapter = new GraphObjectAdapter(this,R.layout.map_graph_objects_list_item);
		adapter.setItems(objects);
		itemList.setAdapter(adapter);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Created before the item listener is set so the listener can cancel it; it is final so
		// the inner class can capture it.
		final AlertDialog alert = alertDialogBuilder.create();

		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int pos, long id) {				
				BaseMarker item = objects.get(pos);
				// Exact class comparison, so only VehicleMarker and StopMarker instances
				// themselves are handled.
				if(item.getClass().equals(VehicleMarker.class)) {
					if(selectedVehicle!=null) {
						selectedVehicle.setSelected(false);
					}
					// The old vehicle route belongs to the previous selection, so it is removed
					// before the new vehicle is selected.
					if (vehicleRouteOverlay != null) {
						vehicleRouteOverlay.setMap(null);
						vehicleRouteOverlay = null;
					}
					selectedVehicle = (VehicleMarker) item;
					selectedVehicle.setSelected(true);
					showVehicleActions();
				} else if(item.getClass().equals(StopMarker.class)) {
					if(selectedStop!=null) {
						selectedStop.setSelected(false);
					}
					selectedStop = (StopMarker) item;
					selectedStop.setSelected(true);
					Intent busStopIntent = new Intent(MapRouteActivity.this,TimeTableTabActivity.class);
					busStopIntent.putExtra("bus_stop_id", selectedStop.getStop().getId());
					// CLEAR_TOP brings an existing timetable activity in this task to the front
					// instead of stacking another one.
					busStopIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(busStopIntent);
				}
				if(alert!= null) {
					alert.cancel();
				}
			}
			
		});
		alert.show();
	}
	
	/**
	 * Offers two actions for the selected vehicle. The list positions 0 and 1 are what the click
	 * handler's which argument switches on.
	 */
	public void showVehicleActions() {
		List<ListItem> listItems = new ArrayList<ListItem>();
        ListItem selectedVehicleTimetable = new ListItem(0,getString(R.string.show_vehicle_timetable), R.drawable.timetable_real_black);
        listItems.add(selectedVehicleTimetable);
        ListItem selectedVehicleRoute = new ListItem(1,getString(R.string.show_bus_stop_route), R.drawable.route_dark);
        listItems.add(selectedVehicleRoute);
        listItems = Collections.unmodifiableList(listItems);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String vehicleNumber;
        // The side number is added to the title only when the side-number setting is on and
        // vehicle data is present; otherwise only a trailing space follows the title text.
        if(TimetableDb.getInstance().isVehicleSideNumberEnabled() && selectedVehicle != null && selectedVehicle.data != null) {
        	vehicleNumber = Integer.toString(selectedVehicle.data.vehicleNumber);
        } else {
        	vehicleNumber = "";
        }
        builder.setTitle(getResources().getString(R.string.actions_for_vehicle)+ " " + vehicleNumber);

        ListItemAdapter adapter = new ListItemAdapter(this,R.layout.action_list_item,listItems);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	switch (which) {
            	case 0: {
            		showVehicleTimetable();
            		
            		break;
            	}
            	case 1: {
            		// Polling stops while the route loads; the loader's onPostExecute restarts it
            		// because the polling task was cancelled.
            		stopVehicleUpdates();
            		try {
            			vehicleRouteLoader = new VehicleRouteLoaderAsyncTask(false);
            			vehicleRouteLoader.execute();	
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
            		break;
            	}
            	}
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Inflates the timetable dialog and stores its views in fields that handleMapAction updates.
	 * It shows the loading state and sets timetableOpen, so the polling loop fills the list on its
	 * next tick. The refresh button calls AC_START_VEHICLE_UPDATES, which starts a new polling
	 * task.
	 */
	public void showVehicleTimetable() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.vehicle_timetable_real_list, findViewById(R.id.rlVTMainLayout));
		alertDialogBuilder.setView(view);
		vehicleTimetableList = view.findViewById(R.id.vehicleTimetablelist);
		offlineView = view.findViewById(R.id.tvVTOffline);
		noDeparturesView = view.findViewById(R.id.tvVTNoDepartures);
		cantGetView = view.findViewById(R.id.tvVTCantGet);
		timetableRefreshButton = view.findViewById(R.id.btVehicleTimeTableRefresh);
		loadingBar = view.findViewById(R.id.pbVTLoading);
        routeNumberView = view.findViewById(R.id.tvVTRouteNumber);
        directionView = view.findViewById(R.id.tvVTOpisTabl);
		departureAdapter = new DepartureAdapter(this, R.layout.vehicle_timetable_real_list_item);
		vehicleTimetableList.setAdapter(departureAdapter);
		// The loading state comes first so the list stays hidden until the first board arrives.
		handleMapAction(AC_SHOW_VEHICLE_TIMETABLE_LOADING);
		handleMapAction(AC_TIMETABLE_OPENED);
		timetableRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	handleMapAction(AC_START_VEHICLE_UPDATES);
            }
        });

		if(selectedVehicle != null) {
			// Direction types "T" and "R" get one route-number background and every other type
			// gets the other. Nothing changes when no vehicle is selected.
			if (selectedVehicle.getData().getDirectionType().equals("T") || selectedVehicle.getData().getDirectionType().equals("R")) {
		        routeNumberView.setBackgroundResource(R.drawable.button_route_t_selector);
			} else {
				routeNumberView.setBackgroundResource(R.drawable.button_route_a_selector);
			}
		}
		
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the flag sends the polling loop back to vehicle positions at its next
				// fetch.
				timetableOpen = false;
			}
		});
		// The back key and a touch outside close the dialog too, and must clear it as well.
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				timetableOpen = false;
			}
		});
		alertDialogBuilder.create().show();
	}
	
	/**
	 * Restarts polling only when a loader exists and was cancelled. A loader that was never
	 * started, or one whose loop ended on its own, is not restarted.
	 */
	protected void resumeVehicleUpdates() {
		if (vehicleLoader!=null && vehicleLoader.isCancelled()) {
			handleMapAction(AC_START_VEHICLE_UPDATES);	
		}
	}
	
	protected void stopVehicleUpdates() {
		handleMapAction(AC_STOP_VEHICLE_UPDATES);
	}
		
	/**
	 * The map is requested on every resume, so onMapReady reruns its whole setup after each pause.
	 */
	protected void onResume() {
		super.onResume();
		mapFragment.getMapAsync(this);
	}

	/**
	 * The selected vehicle's graph id is saved so onMapReady can reselect it through
	 * pendingVehicleGraphId.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mapMode",mapMode);
		outState.putInt("departure_id",departureId);
		outState.putInt("bus_stop_id",busStopId);
		outState.putString("route_filter",routeFilter);
		outState.putString("direction_filter",directionFilter);
		if (selectedVehicle != null) {
			outState.putLong("savedStateVehicleGraphId",selectedVehicle.getData().getGraphId());
		}
	}

	
	/**
	 * Cancels an unfinished route load; a running polling task is stopped by onPause instead.
	 */
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if (routeLoader != null) {
	    	routeLoader.cancel(true);
	    }
	}
	
	/**
	 * Stops location tracking, removes both overlays and stops polling. The next onMapReady
	 * reloads the overlays and restarts tracking.
	 */
	protected void onPause() {
	    super.onPause();
	    if (gpsTracker != null) {
	    	gpsTracker.stopTracking(this);
	    	locationFoundShown = false;
	    }
	    if (routeOverlay != null) {
	    	routeOverlay.setMap(null);
	    	routeOverlay = null;
	    }
	    if (vehicleRouteOverlay != null) {
	    	vehicleRouteOverlay.setMap(null);
	    	vehicleRouteOverlay = null;
	    }
	    handleMapAction(AC_STOP_VEHICLE_UPDATES);
	}
	
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		savedState = savedInstanceState;
	}

	/**
	 * Configures the map, then sets the mode, filters and loaders from a fresh intent or from
	 * saved state. It also restarts location tracking and polling, and installs the camera
	 * listener.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
	    map.setOnMapClickListener(this);
	    map.setOnMarkerClickListener(this);
	    map.setMapType(AppSettings.getInstance(this).getDefaultMapType());
	    map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_standard));
	    map.setTrafficEnabled(trafficEnabled);
	    map.getUiSettings().setZoomControlsEnabled(true);
	    map.getUiSettings().setCompassEnabled(true);
	    map.getUiSettings().setRotateGesturesEnabled(true);
	    // Fresh-start setup runs only when there is no saved state and the intent carried extras.
	    if (savedState == null && intentExtras != null) {
			CityRegistry cityRegistry = CityRegistry.getInstance(getApplicationContext());
			homeCity = cityRegistry.getCityById(AppSettings.getInstance(getApplicationContext()).getCityId());
			if (homeCity!=null) {
				homeLocation = new LatLng(homeCity.getLocation().getLatitude(),
										  homeCity.getLocation().getLongitude());
		        map.moveCamera(CameraUpdateFactory.newLatLngZoom(homeLocation,defaultZoom));
			}
			// Object mode is used when the intent gives no map mode.
			mapMode = intentExtras.containsKey("map_mode")?intentExtras.getInt("map_mode"):AC_SET_MODE_OBJECT;
			switch (mapMode) {
				case AC_SET_MODE_OBJECT : {
					departureId = intentExtras.getInt("departure_id");
					busStopId = intentExtras.getInt("bus_stop_id");
					routeFilter = intentExtras.getString("route_number");
					directionFilter = intentExtras.getString("direction");
					try {
						routeLoader = new RouteLoaderAsyncTask();
						routeLoader.execute();						
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				}
				case AC_SET_MODE_ROUTE : {
					
					departureId = intentExtras.getInt("departure_id");
					busStopId = intentExtras.getInt("bus_stop_id");
					routeFilter = intentExtras.getString("route_number");
					directionFilter = "";
					try {
						routeLoader = new RouteLoaderAsyncTask();
						routeLoader.execute();						
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				}
				case AC_SET_MODE_ALL : {
					departureId = -1;
					busStopId = -1;
					List<String> lines = TransitStore.getInstance(this).getFavoriteLines(AppSettings.getInstance(this).getCityId());
					Iterator<String> iterator = lines.iterator();
					routeFilter = "";
					// With no favourites, both filters are set to "%none%" and a toast explains
					// why.
					if (lines.size() == 0) {
						Toast.makeText(this, getString(R.string.no_favorites_routes), Toast.LENGTH_SHORT).show();
						routeFilter = "%none%";
						directionFilter = "%none%";
					} else {
						// Builds a comma-separated filter with no trailing comma; for example,
						// favourites 4, 17 and 22 give "4,17,22".
						int i = 0;
						
						while (iterator.hasNext()) {
							routeFilter += iterator.next();
							if (i < lines.size() - 1) {
								routeFilter += ",";
							}
							i++;
						}
					}
					break;
				}
			}	
	    }
	    else if (savedState!=null) {
			mapMode = savedState.getInt("mapMode");
			if (savedState.containsKey("savedStateVehicleGraphId")) {
				this.pendingVehicleGraphId = savedState.getLong("savedStateVehicleGraphId");
			}
			switch (mapMode) {
				case AC_SET_MODE_OBJECT : {
					departureId = savedState.getInt("departure_id");
					busStopId = savedState.getInt("bus_stop_id");
					routeFilter = savedState.getString("route_filter");
					directionFilter = savedState.getString("direction_filter");
					// When a vehicle was selected, the route loader is skipped; DRAW_VEHICLES
					// loads that vehicle's route once the vehicle is fetched again.
					if (pendingVehicleGraphId <=0) {
						try {
							routeLoader = new RouteLoaderAsyncTask(false);
							routeLoader.execute();						
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					break;
				}
				case AC_SET_MODE_ROUTE : {
					departureId = savedState.getInt("departure_id");
					busStopId = savedState.getInt("bus_stop_id");
					routeFilter = savedState.getString("route_filter");
					directionFilter = "";
					if (pendingVehicleGraphId <=0) {
						try {
							routeLoader = new RouteLoaderAsyncTask(false);
							routeLoader.execute();						
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					break;
				}
				// All mode restores only the route filter, and directionFilter keeps its current
				// value.
				case AC_SET_MODE_ALL : {
					departureId = -1;
					busStopId = -1;
					routeFilter = savedState.getString("route_filter");
				}	
			}
	    }

	    // Tracking stopped in onPause starts again, and the found-location toast may show again for
	    // this session.
	    if(gpsTracker!= null) {
	    	locationFoundShown = false;
	    	gpsTracker.startTracking(this);
	    	handleMapAction(AC_MAP_CENTER_LOCATION);
	    }
	    
	    // Polling starts only when isInitialized is false; the show-vehicles button is likewise
	    // ignored when it is true.
	    if (!AppSettings.getInstance(getApplicationContext()).isInitialized()) {
	    	handleMapAction(AC_START_VEHICLE_UPDATES);	    	
	    }
	    // After each camera change, refreshes the icons of markers strictly inside the visible
	    // bounds, holding lock while iterating.
	    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				LatLngBounds viewBounds = MapRouteActivity.this.map.getProjection().getVisibleRegion().latLngBounds;
				synchronized (lock) {
					LatLng neBounds = viewBounds.northeast;
					LatLng swBounds = viewBounds.southwest;
					
					// refresh the vehicle markers inside the visible area
					for (VehicleMarker marker : markers) {
						// Markers not yet attached to the map have no Marker and are skipped.
						if(marker.getMarker() != null) {
							LatLng markerPosition = marker.getMarker().getPosition();
							if(markerPosition.latitude > swBounds.latitude && markerPosition.latitude < neBounds.latitude) {
								if(markerPosition.longitude > swBounds.longitude && markerPosition.longitude < neBounds.longitude) {
									marker.refreshIcon();
								}
							}
						}
					}
				}
			}
	    });
	}
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState); 
	    getWindow().setFormat(PixelFormat.RGBA_8888);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	    setContentView(R.layout.map_route);
	    if (AppSettings.getInstance(this).isTimetableKeepScreenOn()) {
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    }
	    // Converts the configured refresh time into ticks; for example, 10 gives 5 × 10 = 50
	    // ticks.
	    refreshInterval = AMT_VMS_REFRESH_INTERVAL * AppSettings.getInstance(getApplicationContext()).getTimetableRefreshTime();
	    refreshCountdown = 0;
	    pendingCount = 0;
	    
	    centerRouteButton = findViewById(R.id.btCenterRoute);
        centerRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	handleMapAction(AC_MAP_CENTER_ROUTE);
            }
        });
        
        locationButton = findViewById(R.id.btLocation);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	handleMapAction(AC_MAP_CENTER_LOCATION);
            }
        });

        showVehiclesButton = findViewById(R.id.tbShowVehicles);
        showVehiclesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// While isInitialized is true, the button does nothing.
            	if(AppSettings.getInstance(MapRouteActivity.this.getApplicationContext()).isInitialized()) {
            		return;
            	}
            	if (vehicleLoadingStopped) {
            		handleMapAction(AC_START_VEHICLE_UPDATES);
            	}
            	else {
            		// To hide vehicles, the list is cleared and redrawn so every marker is
            		// removed, and then polling stops.
            		vehicles = null;
            		handleMapAction(AC_DRAW_VEHICLES); 
            		handleMapAction(AC_STOP_VEHICLE_UPDATES);
            	}
            }
        });
        
        vehiclesRefreshButton = findViewById(R.id.btVehiclesRefresh);
        vehiclesRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Zero makes the next polling tick fetch straight away.
            	refreshCountdown = 0;
            }
        });
        
        legendButton = findViewById(R.id.ibShowLegend);
        legendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showLegend();
            }
        });
		// Created before the map is ready so that DRAW_VEHICLES and the camera listener always
		// have a list to iterate.
		markers = new ArrayList<VehicleMarker>();
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapView);

		// Extras are read only on a fresh start; after recreation, saved state drives onMapReady
		// instead.
		if (savedInstanceState == null) {
		    intentExtras = getIntent().getExtras();
		}

		initMapButtons();
		trafficEnabled = AppSettings.getInstance(this).isShowTrafficData();
	}
	
	/**
	 * Builds a list with the tapped object first, followed by the vehicles and stops near it. More
	 * than one object opens the chooser, while a single vehicle opens its actions and a single
	 * stop opens its timetable.
	 */
	public boolean onMarkerClick(Marker marker) {
		List<BaseMarker> objects = new ArrayList<BaseMarker>();
		VehicleMarker initiator = null;
		StopMarker stopInitiator = null;
		 
		// The tapped vehicle is found by comparing the map's Marker with each VehicleMarker's
		// marker.
		for(VehicleMarker vehicleMarker : markers){
			if(marker.equals(vehicleMarker.getMarker())) {
				initiator = vehicleMarker;
				objects.add(0, initiator);
				break;
			}
		}
		
		// then add other vehicles near it
		if (initiator!=null) {
			for(VehicleMarker vehicleMarker : markers){
				if(!initiator.equals(vehicleMarker) && initiator.overlapsMarker(vehicleMarker)){
					objects.add(vehicleMarker);
				}
			}
			
			// then add route stops near it
			if (routeOverlay != null || vehicleRouteOverlay != null) {
				int i = 0;
				// The main route overlay takes precedence when both overlays exist.
				StopLineGroup overlay = routeOverlay != null?routeOverlay:vehicleRouteOverlay;
				for (StopConnection conn : overlay.getConnections()) {
					if(initiator.isNearStop(conn.getFrom())) {
						objects.add(conn.getFrom());
					}
					// Each connection's from-stop is checked, but the to-stop only on the last
					// connection, because every other to-stop is the next connection's from-stop.
					if(i == overlay.getConnections().size()-1 && initiator.isNearStop(conn.getTo())) {
						objects.add(conn.getTo());
					}
					i++;
				}
			}
		}
		
		if(initiator == null) {
			if(routeOverlay != null || vehicleRouteOverlay != null) {
				List<StopConnection> connections = routeOverlay != null?routeOverlay.getConnections():vehicleRouteOverlay.getConnections();
				int size = routeOverlay != null?routeOverlay.getConnections().size():vehicleRouteOverlay.getConnections().size();
				int i = 0;
				for (StopConnection conn : connections) {
					if(marker.equals(conn.getFrom().getMarker())) {
						stopInitiator = conn.getFrom();
						objects.add(0, stopInitiator);
						break;
					}
					// Same last-connection rule as above, so the route's final stop can also start
					// the list.
					if(i == (size-1) && conn.getTo().getMarker().equals(marker)) {
						stopInitiator = conn.getTo();
						objects.add(0, stopInitiator);
						break;
					}
					i++;
				}
			}
			
			if(stopInitiator != null) {
				for (VehicleMarker vehicleMarker : markers) {
					if(vehicleMarker.isNearStop(stopInitiator)) {
						objects.add(vehicleMarker);
					}
				}
			}
		}
		// Returning false lets the map also run its default marker-tap behaviour, which centres on
		// the marker and shows its info window.
		if(objects.size() > 1) {
			showObjectList(objects); return false;	
		}
		else if(objects.size() > 0) {
			if(objects.get(0) instanceof VehicleMarker) {
				if(selectedVehicle!=null) {
					selectedVehicle.setSelected(false);
				}
				if (vehicleRouteOverlay != null) {
					vehicleRouteOverlay.setMap(null);
					vehicleRouteOverlay = null;
				}
				selectedVehicle = (VehicleMarker)objects.get(0);
				selectedVehicle.setSelected(true);
				showVehicleActions();
			}
			else if(objects.get(0) instanceof StopMarker){
				// route stop handling
				if(selectedStop!=null) {
					selectedStop.setSelected(false);
				}
				selectedStop = (StopMarker)objects.get(0);
				selectedStop.setSelected(true);
				BusStop busStop = selectedStop.getStop();
				// A stop without resolved data opens nothing, though it still becomes selected.
				if (busStop != null) {
					Intent busStopIntent = new Intent(MapRouteActivity.this,TimeTableTabActivity.class);
					busStopIntent.putExtra("bus_stop_id", busStop.getId());
					busStopIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(busStopIntent);
					
				}
			}
		}
		return false;
	}
	
	
	@Override
	public void onMapClick(LatLng point) {
	}
	
	/**
	 * The list held in items is the same one passed to ArrayAdapter, so changing it changes what
	 * the adapter shows.
	 */
	public class DepartureAdapter extends ArrayAdapter<DepartureItem> {

		private List<DepartureItem> items;
		private int layoutResourceId;
		private Context context;
		
		public DepartureAdapter(Context context, int layoutResourceId){
			this(context,layoutResourceId,new ArrayList<DepartureItem>());
		}
		
		/**
		 * Copies the given items into the shared backing list, then invalidates the adapter so the
		 * list view rebuilds.
		 */
		public void setItems(List<DepartureItem> items) {
			this.items.clear();
			for (DepartureItem item : items) {
				this.items.add(item);
			}
			this.notifyDataSetInvalidated();
		}
		
		public DepartureAdapter(Context context, int layoutResourceId, ArrayList<DepartureItem> items) {
	        super(context, layoutResourceId, items);
	        this.items = items;
	        this.context = context;
	        this.layoutResourceId = layoutResourceId;
	    }
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        // Reuses a recycled row view when one is given and inflates a new one only otherwise.
	        if (view == null) {
	            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = vi.inflate(layoutResourceId, null);
	        }

	        DepartureItem item = getItem(position);
	        if (item != null) {
	                TextView stopView = view.findViewById(R.id.tvDeptStopName);
	                if (stopView != null){
	                	stopView.setText(item.getStopName());
	                }
	                TextView timeView = view.findViewById(R.id.tvDeptTime);
	                if (timeView != null){
	                	timeView.setText(String.valueOf(item.getTime()));
	                	// Colour by seconds left: 45 s shows red, 300 s dark green, and 900 s
	                	// white.
	                	if (item.getSecondsLeft() < 60) {
	                		timeView.setTextColor(Color.RED);
	                	}
	                	else if (item.getSecondsLeft() < 600) {
	                		timeView.setTextColor(Color.rgb(00,100,9));
	                	}
	                	else {
	                		timeView.setTextColor(Color.WHITE);
	                	}
	                }
	        }
	        return view;
	    }
	    
		
	}
}
