/*
 * Shows bus stops on a Google map in one of four modes: around a point the user taps, around the
 * device's GPS position, the user's favorite stops, or a single stop passed in the launching
 * intent. onCreate takes the map mode and center mode from the intent extras, or
 * onRestoreInstanceState takes them from saved state. onResume then asks for the map, and
 * onMapReady applies the chosen mode. Two marker lists are kept apart: stops from StopCache and
 * stop nodes from BusStopCache. Both are cleared and refilled within searchDistance of the active
 * position, and the center mode decides whether the camera follows the position, fits every marker
 * or stays put. Tapping a marker, or picking one from a list when markers overlap, opens the
 * matching timetable activity.
 */
package com.melvadex.mybus;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import base.BaseActivity;
import app.mybus.ui.AppSettings;
import app.mybus.ui.BusStopCache;
import app.mybus.ui.City;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;
import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

public class MapBusStopActivity extends BaseActivity implements
		OnMapReadyCallback,
		View.OnClickListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnMapClickListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Assigned only in onMapReady, so it is null until the asynchronous map request returns; the
	 * floating-menu handlers check for that.
	 */
	GoogleMap map;

	/**
	 * Raw list holding only MapObjects.StopMarker items, cast back on iteration. onCreate creates
	 * it, and the clear and load methods empty and refill it in place.
	 */
	List stopMarkers;
	/**
	 * Raw list holding only MapObjects.BusStopMarker items for BusStopCache stops, kept apart from
	 * stopMarkers so each kind opens its own timetable activity.
	 */
	List nodeMarkers;

	MapFragment mapFragment = null;
	GPSTracker gpsTracker = null;

	/**
	 * Set by marker clicks and list picks; onMarkerClick highlights it, and onMapReady clears that
	 * highlight on the next map setup.
	 */
	MapObjects.StopMarker selectedStop = null;
    MapObjects.BusStopMarker selectedNode = null;
    /**
     * The position the user tapped in point mode. It survives recreation through the saved-state
     * keys selectedPointGraphLat and selectedPointGraphLon.
     */
    MapObjects.ManualPositionMarker pointMarker = null;
    MapObjects.AutoPositionMarker gpsMarker = null;

	/**
	 * Taken from the current city's location in onCreate; it is the fallback camera target when no
	 * point marker exists or nothing is loaded to fit.
	 */
	LatLng centerPosition = null;

	City cityInfo = null;

	/**
	 * Zoom used whenever the camera centers on a single position. It is saved and restored under
	 * the key defaultZoom.
	 */
	int zoomLevel = 13;
    int detailZoom = 15;
	/**
	 * Radius for loadStopsNear and loadNodesNear, shown to the user in meters. It starts from the
	 * stored setting, and the seek bar changes it.
	 */
	int searchDistance = AppSettings.getInstance(this)
			.getMapDistance();

	// Map mode: 1 point, 2 GPS, 3 favorites, 4 single stop.
	private int mapMode = 0;
	// Center mode: 1 manual, 2 current location, 3 all objects, 4 selected point.
	private int centerMode = 0;

	Button modePointButton = null;
	Button modeGpsButton = null;
	Button modeFavoritesButton = null;

	RadioButton centerLocalRadio = null;
	RadioButton centerAllRadio = null;
	RadioButton centerManualRadio = null;

	ImageButton configButton = null;
	ImageButton centerPositionButton = null;
	ImageButton centerAllButton = null;
	ImageButton centerCityButton = null;

	ScrollView optionsView = null;

	RelativeLayout seekBarLayout = null;
	SeekBar distanceSeekBar = null;
	TextView distanceText = null;

	BusStop busStop = null;
	int busStopId;

	/**
	 * Loaded from settings at the end of onCreate, applied in onMapReady and flipped by the
	 * traffic button.
	 */
	boolean trafficEnabled;

	/**
	 * Gets each GPS fix. In GPS mode it refills both marker lists around the new position and,
	 * with center mode 3, refits the camera. Outside GPS mode it only moves the GPS marker.
	 */
	private GPSTracker.LocationCallback locationListener = new GPSTracker.LocationCallback() {
		@Override
		public void onLocationChanged(Location location) {
			if (gpsTracker.getCurrentLocation() != null) {
				LatLng newPosition = TransitUtils.toLatLng(gpsTracker.getCurrentLocation());

				if (mapMode == 2) {
					loadStopsNear(newPosition);
					loadNodesNear(newPosition);
					if (centerMode == 3)
						centerOnAll();
				}

				// The marker is built on the first fix, because onPause and the mode switches
				// discard it; later fixes only move it.
				if (gpsMarker == null) {
					MapObjects objects = new MapObjects();
					gpsMarker = objects.new AutoPositionMarker(
							getApplicationContext(), newPosition);
					gpsMarker.setMap(map);
				}
				gpsMarker.setPosition(newPosition);

				// Center mode 2 means follow the device: the camera moves without changing zoom.
				if (centerMode == 2) {
					map.moveCamera(CameraUpdateFactory.newLatLng(gpsMarker
							.getPosition()));
				}
			}
		}
	};

	/**
	 * Fits the camera to every cached stop. If no stop has usable coordinates,
	 * LatLngBounds.Builder.build throws IllegalStateException, which the catch prints and the
	 * camera stays where it was.
	 */
	private void zoomToCityBounds() {
		try {
			StopCache repository = StopCache
					.getInstance(getApplicationContext());
			List<BusStop> items = repository.getItems();

			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (BusStop stop : items) {
				// A latitude or longitude of exactly 0 counts as having no position, so such stops
				// are left out of the bounds.
				if ((stop.getLocation().latitude != 0)
						&& (stop.getLocation().longitude != 0)) {
					builder.include(stop.getLocation());
				}
			}
			CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
					builder.build(), 0);
			map.moveCamera(update);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void centerOnDefault() {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPosition, zoomLevel));
	}

	private void centerOnPoint() {
		if (pointMarker != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(pointMarker.getPosition(), zoomLevel));
		} else {
			Toast.makeText(this, R.string.no_point, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts tracking first if needed, then centers only when the tracker is active and a fix has
	 * already produced the GPS marker; otherwise it shows a toast telling which of those two is
	 * missing.
	 */
	private void centerOnGps() {
		if (gpsTracker == null)
			startGps();
		if (gpsTracker.isLocationActive()) {
			if (gpsMarker != null)
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(gpsMarker.getPosition(), zoomLevel));
			else
				Toast.makeText(this, R.string.gps_location_not_found_yet,
						Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.gps_inactive, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Fits the camera to all stop and node markers, plus the point marker in point mode or the GPS
	 * marker in GPS mode.
	 */
	private void centerOnAll() {
		try {
			int count = 0;
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (MapObjects.StopMarker marker : (List<MapObjects.StopMarker>) stopMarkers) {
				builder.include(marker.getStop().getLocation());
				count++;
			}
			for (MapObjects.BusStopMarker marker : (List<MapObjects.BusStopMarker>) nodeMarkers) {
				builder.include(marker.getStop().getLocation());
				count++;
			}
			// These positions widen the bounds but are not counted, so a point marker with no
			// stops near it falls through to centerOnDefault.
			if (pointMarker != null && mapMode == 1) {
				builder.include(pointMarker.getPosition());
			}
			if (gpsMarker != null && mapMode == 2) {
				builder.include(gpsMarker.getPosition());
			}
			if (count > 0) {
				CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
						builder.build(), 0);
				map.moveCamera(update);
				// With few markers the bounds are tight. Example: 2 stop markers and 1 node marker
				// give count 3, so after fitting their bounds the zoom is reset to zoomLevel 13.
				if (count < 4) {
					map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
				}
			} else {
				centerOnDefault();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes every stop marker off the map before emptying the list, so no stale marker stays
	 * drawn; it does nothing while the list is null.
	 */
	private void clearStopMarkers() {
		if (stopMarkers != null) {
			for (MapObjects.StopMarker marker : (List<MapObjects.StopMarker>) stopMarkers)
				marker.setMap(null);
			stopMarkers.clear();
		}
	}

	private void clearNodeMarkers() {
		if (nodeMarkers != null) {
			for (MapObjects.BusStopMarker marker : (List<MapObjects.BusStopMarker>) nodeMarkers)
				marker.setMap(null);
			nodeMarkers.clear();
		}
	}

	/**
	 * Wires the floating map menu: the traffic toggle and the four map types. Each handler
	 * collapses the menu after acting, and does nothing to the map if onMapReady has not run yet.
	 */
	private void setupMapMenu() {
		final FloatingActionsMenu fabMenu = findViewById(R.id.fabMapMenu);
        FloatingActionButton fabTraffic = findViewById(R.id.fabMapTraffic);
        FloatingActionButton fabMapNormal = findViewById(R.id.fabMapNormal);
        FloatingActionButton fabMapSatellite = findViewById(R.id.fabMapSatellite);
        FloatingActionButton fabMapTerrain = findViewById(R.id.fabMapTerrain);
        FloatingActionButton fabMapHybrid = findViewById(R.id.fabMapHybrid);

        fabTraffic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map != null) {
					trafficEnabled = !trafficEnabled;
					map.setTrafficEnabled(trafficEnabled);
				}
				fabMenu.collapse();
			}
		});

        fabMapNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map != null)
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				fabMenu.collapse();
			}
		});
        fabMapSatellite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map != null)
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				fabMenu.collapse();
			}
		});
        fabMapTerrain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map != null)
					map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				fabMenu.collapse();
			}
		});
        fabMapHybrid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map != null)
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				fabMenu.collapse();
			}
		});
	}

	/**
	 * Replaces any running tracker with a new one, so only one tracker feeds locationListener. If
	 * the tracker is active and already has a fix, the GPS marker is placed at once; otherwise the
	 * user is told to wait for one.
	 */
	private void startGps() {
		if (gpsTracker != null)
			gpsTracker.stopTracking(this);
		gpsTracker = new GPSTracker(this);
		gpsTracker.setLocationCallback(locationListener);
		gpsTracker.startTracking(this);
		if (gpsTracker.isLocationActive()) {
			Location location = gpsTracker.getCurrentLocation();
			if (location != null) {
				LatLng newPosition = TransitUtils.toLatLng(location);
				MapObjects objects = new MapObjects();
				// An existing GPS marker is reused and attached to the map as it is, not moved to
				// the new fix; the next callback moves it.
				if (gpsMarker == null)
					gpsMarker = objects.new AutoPositionMarker(getApplicationContext(), newPosition);
				gpsMarker.setMap(map);
				if (centerMode == 2)
					map.moveCamera(CameraUpdateFactory.newLatLng(gpsMarker.getPosition()));
			} else
				Toast.makeText(this, R.string.gps_location_waiting,
						Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills the stop list with the favorites of the current city and draws one marker for each
	 * favorite that has coordinates.
	 */
	private void loadFavorites() {
		MapObjects objects = new MapObjects();

		List<BusStop> items = new ArrayList();

		StopCache repository = StopCache
				.getInstance(this);
		repository.fillStops(items,
				AppSettings.getInstance(this).getCityId());

		Iterator it = items.iterator();
		clearStopMarkers();
		while (it.hasNext()) {
			BusStop stop = (BusStop) it.next();
			if ((stop.getLocation().latitude != 0)
					&& (stop.getLocation().longitude != 0)) {
				MapObjects.StopMarker stopMarker = objects.new StopMarker(
						getApplicationContext(), stop,
						1);
				stopMarkers.add(stopMarker);
				stopMarker.setMap(map);
			}
		}
		// The toast depends on the number of favorites, not the number drawn, so favorites whose
		// coordinates are all zero are skipped silently.
		if (items.size() == 0)
			Toast.makeText(this, R.string.no_favorites, Toast.LENGTH_SHORT)
					.show();
	}

	/**
	 * Redraws stop markers for every cached stop that is active and at most searchDistance from
	 * point. Example: with searchDistance 500, an active stop 480 away is drawn and one 520 away
	 * is not.
	 */
	private void loadStopsNear(LatLng point) {
		StopCache cache = StopCache.getInstance(getApplicationContext());
		List<BusStop> stops = cache.getItems();

		clearStopMarkers();
		Iterator it = stops.iterator();
		MapObjects objectsFactory = new MapObjects();
		while (it.hasNext()) {
			BusStop stop = (BusStop) it.next();
			if (stop.distanceTo(point) <= searchDistance && stop.isActive()) {
				MapObjects.StopMarker stopMarker = objectsFactory.new StopMarker(
						getApplicationContext(), stop,
						1);
				stopMarkers.add(stopMarker);
				stopMarker.setMap(map);
			}
		}
	}

	/**
	 * Same filter as loadStopsNear, but over BusStopCache stops and without an active check; every
	 * stop within searchDistance is drawn.
	 */
	private void loadNodesNear(LatLng point) {
        BusStopCache cache = BusStopCache.getInstance(getApplicationContext());
        List<app.mybus.ui.BusStop> stops = cache.getStops();

		clearNodeMarkers();
		Iterator it = stops.iterator();
		MapObjects objectsFactory = new MapObjects();
		while (it.hasNext()) {
			app.mybus.ui.BusStop stopNode = (app.mybus.ui.BusStop) it.next();
			if (stopNode.distanceTo(point) <= searchDistance) {
				MapObjects.BusStopMarker marker = objectsFactory.new BusStopMarker(
						getApplicationContext(), stopNode);
				nodeMarkers.add(marker);
				marker.setMap(map);
			}
		}
	}

	/**
	 * Scans all stop markers for the one wrapping the given map marker; the last match wins, and
	 * null means the marker is not a stop marker.
	 */
	public MapObjects.StopMarker findStopMarker(Marker marker) {
		MapObjects.StopMarker result = null;
		Iterator it = stopMarkers.iterator();
		while (it.hasNext()) {
			MapObjects.StopMarker currItem = (MapObjects.StopMarker) it.next();
			if (currItem.getMarker().equals(marker))
				result = currItem;
		}
		return result;
	}

	public MapObjects.BusStopMarker findNodeMarker(Marker marker) {
		MapObjects.BusStopMarker result = null;
		Iterator it = nodeMarkers.iterator();
		while (it.hasNext()) {
			MapObjects.BusStopMarker currItem = (MapObjects.BusStopMarker) it.next();
			if (currItem.getMarker().equals(marker))
				result = currItem;
		}
		return result;
	}

	/**
	 * Mode 4: draws the intent's stop, centers on it at zoomLevel and uses its name as the title.
	 * A null stop leaves the map empty.
	 */
	void showSingleStop() {
		if (busStop != null) {
			MapObjects objects = new MapObjects();
			if (busStop != null) {
				MapObjects.StopMarker marker = objects.new StopMarker(
						getApplicationContext(), busStop,
						1);
				marker.setMap(map);
				stopMarkers.add(marker);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.stop
						.getLocation(), zoomLevel));
			}
			setTitle(busStop.getName());
		}
		// A radius search has no effect in this mode, so the distance controls are disabled.
		seekBarLayout.setEnabled(false);
		distanceSeekBar.setEnabled(false);
	}

	/**
	 * Switches to favorites: removes the point and GPS markers, so neither takes part in
	 * centerOnAll, then loads favorites and updates the mode buttons.
	 */
	void applyFavoritesMode() {
		Toast.makeText(this, R.string.map_mode_favorites_hint,
				Toast.LENGTH_SHORT).show();
		if (pointMarker != null) {
			pointMarker.setMap(null);
			pointMarker = null;
		}
		if (gpsMarker != null) {
			gpsMarker.setMap(null);
			gpsMarker = null;
		}
		clearStopMarkers();
		loadFavorites();
		if (centerMode == 3)
			centerOnAll();
		// In this mode the local-center option is labelled as the current location, matching the
		// rbCenterLocalization handler, which centers on GPS for favorites.
		centerLocalRadio.setText(R.string.map_option_autcenter_current);
		seekBarLayout.setEnabled(false);
		modePointButton.setSelected(false);
		modeGpsButton.setSelected(false);
		modeFavoritesButton.setSelected(true);
		distanceSeekBar.setEnabled(false);
	}

	/**
	 * Returns false and leaves the mode buttons unchanged when location is inactive, so onClick
	 * keeps the old map mode. It returns true once GPS mode is shown.
	 */
	boolean applyGpsMode() {
		if (gpsTracker == null)
			startGps();
		if (pointMarker != null) {
			pointMarker.setMap(null);
			pointMarker = null;
		}
		if (gpsTracker.isLocationActive()) {
			Toast.makeText(this, R.string.map_mode_nearest_hint,
					Toast.LENGTH_SHORT).show();
			clearStopMarkers();
			// Before the first fix there is no GPS marker, so nothing is loaded here;
			// locationListener loads the stops when a fix arrives.
			if (gpsMarker != null) {
				loadStopsNear(gpsMarker.getPosition());
                loadNodesNear(gpsMarker.getPosition());
				if (centerMode == 3)
					centerOnAll();
				else if (centerMode == 2)
					centerOnGps();
			}
			centerLocalRadio.setText(R.string.map_option_autcenter_current);
			seekBarLayout.setEnabled(true);
			modePointButton.setSelected(false);
			modeFavoritesButton.setSelected(false);
			modeGpsButton.setSelected(true);
			distanceSeekBar.setEnabled(true);
			return true;
		} else {
			Toast.makeText(this, R.string.gps_inactive, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
	}

	/**
	 * Switches to point mode: the GPS marker is removed, and stops are reloaded around the
	 * existing point marker, if any; otherwise the map waits for a tap in onMapClick.
	 */
	void applyPointMode() {
		Toast.makeText(this, R.string.map_mode_point_hint, Toast.LENGTH_SHORT)
				.show();
		if (gpsMarker != null) {
			gpsMarker.setMap(null);
			gpsMarker = null;
		}
		clearStopMarkers();
		if (pointMarker != null) {
			loadStopsNear(pointMarker.getPosition());
            loadNodesNear(pointMarker.getPosition());
			// Center modes 2 and 4 both mean center on the local position, which in this mode is
			// the tapped point.
			if (centerMode == 3)
				centerOnAll();
			else if ((centerMode == 2) || (centerMode == 4))
				centerOnPoint();
		}
		centerLocalRadio.setText(R.string.map_option_autcenter_point);
		seekBarLayout.setEnabled(true);
		modeGpsButton.setSelected(false);
		modeFavoritesButton.setSelected(false);
		modePointButton.setSelected(true);
		distanceSeekBar.setEnabled(true);
	}

	/**
	 * Shows the overlapping markers in a dialog. Picking one opens the timetable for its kind and
	 * closes the dialog.
	 */
	public void showObjectList(List objects) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		final android.app.Dialog alertDialog;

		LayoutInflater inflater = LayoutInflater.from(this);
		final View layout = inflater.inflate(R.layout.map_graph_objects_list,
				this.findViewById(R.id.rlVTMainLayout));
		builder.setView(layout);
		builder.setTitle(getResources().getString(R.string.map_object_list));
		ListView list = layout.findViewById(R.id.lvGraphObjectList);
		final GraphObjectAdapter adapter = new GraphObjectAdapter(this,
				R.layout.map_graph_objects_list_item);
		adapter.setItems(objects);

		list.setAdapter(adapter);

		// The OK button has an empty handler; it only closes the dialog.
		builder.setPositiveButton(android.R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog,
							int id) {
					}
				});

		// The dialog is created before the item listener is set, so the listener can cancel it
		// after starting the timetable.
		alertDialog = builder.create();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			public void onItemClick(AdapterView listView, View view,
					int position, long id) {
				MapObjects.BaseMarker selectedObject = (MapObjects.BaseMarker) objects
						.get(position);
				// The check uses exact class equality, so only items whose runtime class is
				// exactly StopMarker or BusStopMarker open a timetable.
				if (selectedObject.getClass().equals(MapObjects.StopMarker.class)) {
					selectedStop = (MapObjects.StopMarker) selectedObject;
					Intent timeTableIntent = new Intent(MapBusStopActivity.this,
							TimeTableTabActivity.class);
					timeTableIntent.putExtra("bus_stop_id", selectedStop.getStop().getId());
					timeTableIntent
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(timeTableIntent);
				} else if (selectedObject.getClass().equals(MapObjects.BusStopMarker.class)) {
					selectedNode = (MapObjects.BusStopMarker) selectedObject;
					Intent timeTableIntent = new Intent(MapBusStopActivity.this,
							TimeTableRealActivity.class);
					timeTableIntent.putExtra("bus_stops_node_id", selectedNode.getStop().getStopId());
					timeTableIntent
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(timeTableIntent);
				}
				if (alertDialog != null)
					alertDialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * Shows or hides the options panel and swaps the settings icon between the blue and dark
	 * images to match.
	 */
	void toggleOptions() {
		if (optionsView.getVisibility() == View.VISIBLE) {
			optionsView.setVisibility(View.INVISIBLE);
			configButton.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.config_dark));
		} else {
			optionsView.setVisibility(View.VISIBLE);
			configButton.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.config_blue));
		}
	}

    /**
     * Runs after every onResume, because getMapAsync is requested there, so all map setup and the
     * mode are reapplied each time the activity returns. It wires the listeners and settings,
     * restores the point marker or the default camera, applies mapMode and checks the radio button
     * matching centerMode.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        this.map.setOnMapClickListener(this);
        this.map.setOnMarkerClickListener(this);
        this.map.setMapType(AppSettings.getInstance(this).getDefaultMapType());
        this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_standard));
        this.map.setTrafficEnabled(trafficEnabled);
		this.map.getUiSettings().setZoomControlsEnabled(true);
		this.map.getUiSettings().setCompassEnabled(true);
		this.map.getUiSettings().setRotateGesturesEnabled(true);
		// GPS tracking is started before applyGpsMode, since onPause stopped it and cleared
		// gpsTracker.
		if (mapMode == 2)
			startGps();
		// A point marker built in onRestoreInstanceState has no map yet, so it is attached here;
		// the camera moves to the city center only when none exists.
		if (pointMarker != null)
			pointMarker.setMap(map);
		else
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPosition, zoomLevel));
		if (selectedStop != null)
			selectedStop.setHighlighted(false);
		if (mapMode == 1)
			applyPointMode();
		else if (mapMode == 2) {
			applyGpsMode();
			// If GPS is unavailable, the activity falls back to point mode for this session. The
			// new mode is not written to AppSettings.
			if (gpsTracker != null && !gpsTracker.isLocationActive()) {
				mapMode = 1;
				applyPointMode();
			}
		} else if (mapMode == 3)
			applyFavoritesMode();
		else if (mapMode == 4) {
			showSingleStop();
			modePointButton.setSelected(false);
			modeGpsButton.setSelected(false);
			modeFavoritesButton.setSelected(false);
		}
		// Center modes 2 and 4 share the local-center radio button; mode 1, and any other value,
		// selects manual.
		if (centerMode == 3)
			centerAllRadio.setChecked(true);
		else if ((centerMode == 2) || (centerMode == 4))
			centerLocalRadio.setChecked(true);
		else
			centerManualRadio.setChecked(true);
    }

	/**
	 * Markers of both kinds within 50 screen pixels of the clicked marker are gathered. More than
	 * one means they overlap, and the user chooses from a list.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		List items = new ArrayList();
		Iterator it = stopMarkers.iterator();
		while (it.hasNext()) {
			MapObjects.StopMarker stopMarker = (MapObjects.StopMarker) it.next();
			if (stopMarker.isNear(marker.getPosition()))
				items.add(stopMarker);
		}

		it = nodeMarkers.iterator();
        while (it.hasNext()) {
            MapObjects.BusStopMarker stopNodeMarker = (MapObjects.BusStopMarker) it.next();
            if (stopNodeMarker.isNear(marker.getPosition()))
                items.add(stopNodeMarker);
        }

		// A single hit, or none, opens the timetable directly. A stop marker takes priority over a
		// node marker if both match the clicked marker.
		if (items.size() > 1) {
			showObjectList(items);
			// Returning false keeps the map's default marker-click behavior.
			return false;
		} else {
			selectedStop = findStopMarker(marker);
			selectedNode = findNodeMarker(marker);
			if (selectedStop != null || selectedNode != null) {
				BusStop stop = null;
				app.mybus.ui.BusStop node = null;
				if (selectedStop != null)
					stop = selectedStop.getStop();
				if (selectedNode != null)
					node = selectedNode.getStop();
				if (stop != null) {
					Intent timeTableIntent = new Intent(this,
							TimeTableTabActivity.class);
					timeTableIntent.putExtra("bus_stop_id", stop.getId());
					timeTableIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(timeTableIntent);
				} else if (node != null) {
                    Intent nodeTimeTableIntent = new Intent(this,
                            TimeTableRealActivity.class);
                    nodeTimeTableIntent.putExtra("bus_stops_node_id",
                            node.getStopId());
                    nodeTimeTableIntent
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(nodeTimeTableIntent);
                }
			}
		}
		// Highlighting happens in both branches, so a stop picked earlier from a list can stay
		// highlighted.
		if (selectedStop != null)
			selectedStop.setHighlighted(true);
		return false;
	}

	/**
	 * Taps place or move the point marker only in point mode, and trigger a reload around it.
	 * Center mode 2 does not move the camera here.
	 */
	@Override
	public void onMapClick(LatLng point) {
		if (mapMode == 1) {
			LatLng newPosition = new LatLng(point.latitude,
					point.longitude);
			if (pointMarker == null) {
				MapObjects objects = new MapObjects();
				pointMarker = objects.new ManualPositionMarker(
						getApplicationContext(), newPosition);
				pointMarker.setMap(map);
			}
			pointMarker.setPosition(newPosition);
			loadStopsNear(point);
            loadNodesNear(point);
			if (centerMode == 3)
				centerOnAll();
			else if (centerMode == 4) {
				centerOnPoint();
			}
		}
	}

	/**
	 * Mode buttons store the new map mode in AppSettings before or after applying it. Center radio
	 * buttons store the center mode and recenter at once, except manual, which only records it.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tbModePoint:
			mapMode = 1;
            AppSettings.getInstance(this).setMapMode(mapMode);
			applyPointMode();
			break;
		case R.id.tbModeGps:
			// mapMode changes to GPS only when applyGpsMode reports active location, so a failed
			// switch keeps the previous mode.
			if (applyGpsMode()) {
				mapMode = 2;

                AppSettings.getInstance(this).setMapMode(mapMode);
			}
			break;
		case R.id.tbModeFavorites:
			mapMode = 3;
            AppSettings.getInstance(this).setMapMode(mapMode);

			applyFavoritesMode();
			break;
		case R.id.ibSchowCfg:
			toggleOptions();
			break;
		// Centers on whichever position the current mode has; in favorites mode it centers on GPS
		// only if a tracker exists and is active.
		case R.id.ibCeneterPosition:
			if (mapMode == 2)
				centerOnGps();
            else if (mapMode == 1)
                centerOnPoint();
            else if (mapMode == 4)
                centerOnPoint();
			else if ((gpsTracker != null) && gpsTracker.isLocationActive())
				centerOnGps();
			break;
		case R.id.ibCenterAll:
			centerOnAll();
			break;
		case R.id.ibCenterBoundsCity:
			zoomToCityBounds();
			break;
		// Local centering means GPS in GPS and favorites modes (center mode 2) and the tapped or
		// single stop point otherwise (center mode 4).
		case R.id.rbCenterLocalization:
			if (mapMode == 2) {
				centerMode = 2;
                AppSettings.getInstance(this).setCenterMode(centerMode);
				centerOnGps();
			} else if (mapMode == 3) {
				centerMode = 2;
                AppSettings.getInstance(this).setCenterMode(centerMode);
				centerOnGps();
			} else {
				centerMode = 4;
                AppSettings.getInstance(this).setCenterMode(centerMode);
				centerOnPoint();
			}
			break;
		case R.id.rbCenterManual:
			centerMode = 1;
            AppSettings.getInstance(this).setCenterMode(1);
			break;
		case R.id.rbCenterToAll:
			centerMode = 3;
            AppSettings.getInstance(this).setCenterMode(3);

			centerOnAll();
			break;
		}
	}

	/**
	 * Binds the views and listeners, sets up the distance seek bar and resolves the city center.
	 * On a fresh start it takes the modes from the extras. The map is not requested here; onResume
	 * does that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        setContentView(R.layout.map_bus_stop);

		Bundle extras = getIntent().getExtras();

		stopMarkers = new ArrayList();
        nodeMarkers = new ArrayList();

		optionsView = findViewById(R.id.svOptions);

		modePointButton = findViewById(R.id.tbModePoint);
		modeGpsButton = findViewById(R.id.tbModeGps);
		modeFavoritesButton = findViewById(R.id.tbModeFavorites);

		centerManualRadio = findViewById(R.id.rbCenterManual);
		centerLocalRadio = findViewById(R.id.rbCenterLocalization);
		centerAllRadio = findViewById(R.id.rbCenterToAll);

		configButton = findViewById(R.id.ibSchowCfg);
		centerPositionButton = findViewById(R.id.ibCeneterPosition);
		centerAllButton = findViewById(R.id.ibCenterAll);
		centerCityButton = findViewById(R.id.ibCenterBoundsCity);

		seekBarLayout = findViewById(R.id.rlSeekBar);
		distanceSeekBar = findViewById(R.id.sbDistance);
		distanceText = findViewById(R.id.tvDistance);

		modePointButton.setOnClickListener(this);
		modeGpsButton.setOnClickListener(this);
		modeFavoritesButton.setOnClickListener(this);
		centerManualRadio.setOnClickListener(this);
		centerLocalRadio.setOnClickListener(this);
		centerAllRadio.setOnClickListener(this);
		configButton.setOnClickListener(this);
		centerPositionButton.setOnClickListener(this);
		centerAllButton.setOnClickListener(this);
		centerCityButton.setOnClickListener(this);
		distanceSeekBar.setOnSeekBarChangeListener(this);
		// The seek bar runs from 0 to 5000 and starts at the stored searchDistance.
		distanceSeekBar.setMax(5000);
		distanceSeekBar.setProgress(searchDistance);
		distanceText.setText(String.valueOf(searchDistance) + " "
				+ getResources().getString(R.string.meter_short));

		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapView);

		CityRegistry cityRepository = CityRegistry
				.getInstance(getApplicationContext());
		cityInfo = cityRepository.getCityById(AppSettings.getInstance(
				getApplicationContext()).getCityId());
		if (cityInfo != null)
			centerPosition = new LatLng(cityInfo.getLocation().getLatitude(),
					cityInfo.getLocation().getLongitude());

		// With saved state present, the modes and stop come from onRestoreInstanceState instead,
		// which runs before onResume and so before onMapReady reads them.
		if (savedInstanceState == null) {
			if (extras != null) {
				if (extras.containsKey("mapMode"))
					mapMode = extras.getInt("mapMode");
				else
					mapMode = 2;
				if (extras.containsKey("centerMode"))
					centerMode = extras.getInt("centerMode");
				else
					centerMode = 3;
				// Bundle.getInt returns 0 when bus_stop_id is absent, so that case looks up id 0.
				busStopId = extras.getInt("bus_stop_id");
				busStop = StopCache.getInstance(getApplicationContext())
						.findById(busStopId);
			} else {
				mapMode = 2;
				centerMode = 2;
			}
		}

		// The floating menu is wired before trafficEnabled is loaded; its handlers read the field
		// only when clicked.
		setupMapMenu();

        trafficEnabled = AppSettings.getInstance(this).isShowTrafficData();
	}

	/**
	 * Stops GPS tracking and drops both the tracker and its marker so nothing updates while
	 * paused; onMapReady rebuilds them on resume in GPS mode. It also closes the options panel.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (gpsTracker != null) {
			gpsTracker.stopTracking(this);
		}
		gpsTracker = null;
		if (gpsMarker != null) {
			gpsMarker.setMap(null);
			gpsMarker = null;
		}
		if (optionsView.getVisibility() == View.VISIBLE) {
			optionsView.setVisibility(View.INVISIBLE);
			configButton.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.config_dark));
		}
	}

	/**
	 * Only user drags change the radius, update the label and persist it. Example: dragging to 800
	 * sets searchDistance to 800 and the label to 800 plus the short meter unit; markers reload on
	 * release in onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			searchDistance = progress;
			distanceText.setText(String.valueOf(progress) + " "
					+ getResources().getString(R.string.meter_short));
            AppSettings.getInstance(this).setMapDistance(progress);
		}
	}

	/**
	 * Restores the modes, zoom and stop id written by onSaveInstanceState, and rebuilds the point
	 * marker without a map; onMapReady attaches it.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mapMode = savedInstanceState.getInt("mapMode");
		centerMode = savedInstanceState.getInt("centerMode");
		zoomLevel = savedInstanceState.getInt("defaultZoom");
		busStopId = savedInstanceState.getInt("bus_stop_id");
		if (savedInstanceState.containsKey("selectedPointGraphLat")) {
			MapObjects objects = new MapObjects();
			LatLng point = new LatLng(savedInstanceState.getDouble("selectedPointGraphLat"),
					savedInstanceState.getDouble("selectedPointGraphLon"));
			pointMarker = objects.new ManualPositionMarker(
					getApplicationContext(), point);
		}

		busStop = StopCache.getInstance(getApplicationContext()).findById(
				busStopId);
	}

	/**
	 * Requests the map on every resume; the result arrives in onMapReady, which applies the
	 * current mode.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mapFragment.getMapAsync(this);
	}

	/**
	 * The point coordinates are saved only when a point marker exists, and onRestoreInstanceState
	 * tests for the latitude key to decide whether to rebuild it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("mapMode", mapMode);
		outState.putInt("centerMode", centerMode);
		outState.putInt("defaultZoom", zoomLevel);
		outState.putInt("bus_stop_id", busStopId);
		if (pointMarker != null) {
			outState.putDouble("selectedPointGraphLat", pointMarker
					.getPosition().latitude);
			outState.putDouble("selectedPointGraphLon", pointMarker
					.getPosition().longitude);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Reloads stops once when the drag ends, around the GPS marker in GPS mode or the point marker
	 * in point mode. Favorites and single-stop modes are not reloaded.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mapMode == 2) {
			if (gpsMarker != null) {
				loadStopsNear(gpsMarker.getPosition());
                loadNodesNear(gpsMarker.getPosition());
				if (centerMode == 3)
					centerOnAll();
			}
		} else if (mapMode == 1) {
			if (pointMarker != null) {
				loadStopsNear(pointMarker.getPosition());
                loadNodesNear(pointMarker.getPosition());
				if (centerMode == 3)
					centerOnAll();
			}
		}
	}
}
