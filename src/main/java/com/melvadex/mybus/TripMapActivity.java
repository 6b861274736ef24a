/*
 * Shows a trip, or lets the user pick the two ends of one, on a Google map. Each onResume asks the
 * fragment for the map again, so onMapReady and its map-loaded callback run after every resume,
 * while the marker, route and tracker fields keep their values between runs. In pick mode a map
 * tap opens the start/finish dialog. Once both markers exist, the dialog returns start_lat,
 * start_lon, finish_lat and finish_lon and closes the screen. Incoming points are read under
 * start_* and end_* instead. Location tracking starts from the position button, stops in onPause
 * and restarts after the map loads again.
 */
package com.melvadex.mybus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.mybus.ui.AppSettings;
import app.mybus.ui.City;
import app.mybus.ui.ListItem;
import app.mybus.ui.ListItemAdapter;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;
import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

/**
 * Map screen for one trip. With a trip taken from App.selectedTrip it draws start, end and
 * route. With no trip loaded it lets the user place start and finish points and returns them to
 * the caller.
 */
public class TripMapActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, View.OnClickListener {

    /**
     * Looked up in onCreate and asked for the map on every onResume.
     */
    MapFragment mapFragment = null;
    GoogleMap map;
    /**
     * Zoom used both when centring on the selected city and when centring on the device position.
     */
    int zoomLevel = 15;
    ProgressDialog progressDialog = null;
    boolean isLoading = false;
    int retryCount = 0;
    int maxRetries = 5;
    long lastUpdateTime = 0;
    long lastSeenTime = 0;
    /**
     * Starts from the traffic setting in onCreate and is toggled by the traffic button. onMapReady
     * applies it, so a toggle survives a resume, but it is not written back to the settings.
     */
    boolean trafficEnabled;

    ImageButton centerPositionButton = null;
    ImageButton centerBoundsButton = null;
    ImageButton centerRouteButton = null;
    ImageButton legendButton = null;

    /**
     * Stays null until the position button asks for it. After that, onPause stops it and the
     * map-loaded callback starts it again.
     */
    GPSTracker gpsTracker = null;
    /**
     * Created only when the tracker already has a fix at the moment it is first started.
     */
    MapObjects.AutoPositionMarker myLocationMarker = null;
    boolean isGpsRequested = false;

    // Markers on map:
    MapObjects.StartMarker startMarker;
    /**
     * Created from the trip, from incoming extras or by the dialog. Never cleared here, so a
     * placed end stays through later resumes.
     */
    MapObjects.EndMarker endMarker;

    MapObjects.RouteGroup route;
    /**
     * Null means no trip is shown. onMapClick offers the start/finish dialog only in that state.
     */
    BusData.Trip tripData = null;

    /**
     * Fits the camera to every cached stop that has a usable location, so the whole network is in
     * view.
     */
    private void centerOnCity()
    {
        try
        {
            if (map != null)
            {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (BusStop s : (List<BusStop>) StopCache.getInstance(getApplicationContext()).getItems())
                {
                    // A zero latitude or longitude counts as no location, so a stop at (0, 14.4)
                    // is left out of the bounds.
                    if (s.getLocation().latitude != 0 && s.getLocation().longitude != 0)
                        builder.include(s.getLocation());
                }

                // Padding in pixels around the stop bounds.
                int padding = 1;

                // If every stop was skipped, build throws. The empty catch then leaves the camera
                // where it was, as it does for any other failure here.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                map.moveCamera(cu);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Uses map without a check; it is called only from onMapReady, after map is set. An unknown
     * city id leaves the camera unmoved.
     */
    private void centerOnSelectedCity()
    {
        // Center on the coordinates of the city selected in the settings
        City cd = CityRegistry.getInstance(getApplicationContext()).getCityById(AppSettings.getInstance(getApplicationContext()).getCityId());
        if (cd != null) {
            LatLng location = new LatLng(cd.getLocation().getLatitude(), cd.getLocation().getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, this.zoomLevel));
        }
    }

    /**
     * Recentres on the last position marker, or shows a toast explaining why it cannot: either no
     * fix has arrived yet or GPS is inactive. Does nothing while the map is not ready.
     */
    private void centerOnMyLocation()
    {
        // Before the map is ready there is nothing to place the marker on or to move.
        if (map == null) {
            return;
        }

        // The first press creates and starts the tracker through trackLocation, so gpsTracker is
        // non-null on the next line.
        if (gpsTracker == null) {
            trackLocation(2);
        }

        if (gpsTracker.isLocationActive()) {
            if (myLocationMarker != null) {
                map.moveCamera(CameraUpdateFactory.newLatLng(myLocationMarker.getPosition()));
            } else {
                Toast.makeText(this, R.string.gps_location_not_found_yet, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.gps_inactive, Toast.LENGTH_SHORT).show();
        }
    }

    private void centerOnRoute()
    {
        if (route != null) {
            route.fitBounds();
        }
    }

    /**
     * Only a timeout of 2 does anything, and every call here passes 2. The first call creates and
     * starts the tracker and, if a fix exists, places a marker and zooms to it; otherwise it shows
     * a waiting toast. Later calls only zoom back to the existing marker.
     */
    private void trackLocation(int timeout)
    {
        if (timeout == 2)
        {
            if (gpsTracker == null) {
                if (gpsTracker != null)
                    gpsTracker.stopTracking(this);

                gpsTracker = new GPSTracker(this);
                gpsTracker.startTracking(this);

                if (gpsTracker.getCurrentLocation() != null)
                {
                    LatLng location = new LatLng(gpsTracker.getCurrentLocation().getLatitude(), gpsTracker.getCurrentLocation().getLongitude());

                    // The instance exists only to construct the inner marker class.
                    MapObjects routeOverlays = new MapObjects();
                    // Detaches the previous marker so two position markers are never on the map.
                    if (myLocationMarker != null) {
                        myLocationMarker.setMap(null);
                    }

                    // The marker is placed once with the current fix and is not moved by later
                    // fixes from this code.
                    myLocationMarker = routeOverlays.new AutoPositionMarker(getApplicationContext(), location);
                    myLocationMarker.setMap(map);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocationMarker.getPosition(), this.zoomLevel));
                } else {
                    Toast.makeText(this, R.string.gps_location_waiting, Toast.LENGTH_LONG).show();
                }
            } else {
                if (myLocationMarker != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocationMarker.getPosition(), this.zoomLevel));
                }
            }
        }
    }

    /**
     * Wires the map type menu. Every button calls menu.collapse() whether or not the map is ready, while
     * the map change itself is skipped as long as map is null.
     */
    private void setupMapTypeButtons()
    {
        final FloatingActionsMenu menu = findViewById(R.id.fabMapMenu);
        FloatingActionButton mapTraffic = findViewById(R.id.fabMapTraffic);
        FloatingActionButton mapNormal = findViewById(R.id.fabMapNormal);
        FloatingActionButton mapSatellite = findViewById(R.id.fabMapSatellite);
        FloatingActionButton mapTerrain = findViewById(R.id.fabMapTerrain);
        FloatingActionButton mapHybrid = findViewById(R.id.fabMapHybrid);

        mapTraffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    // The flip happens only when a map exists, so a tap before the map is ready
                    // changes neither the flag nor the map.
                    trafficEnabled = !trafficEnabled;
                    map.setTrafficEnabled(trafficEnabled);
                }
                menu.collapse();
            }
        });

        mapNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                menu.collapse();
            }
        });

        mapSatellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                menu.collapse();
            }
        });

        mapTerrain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
                menu.collapse();
            }
        });

        mapHybrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                menu.collapse();
            }
        });
    }

    /**
     * Requires tripData to be set. A missing first or last location leaves that marker untouched.
     * The route is drawn only when both markers exist, and centerOnRoute does nothing without a
     * route. Markers and route already drawn by an earlier run, before a resume, are kept.
     */
    void setupMarkers()
    {
        // Serves only as the outer instance for the inner marker and route classes.
        MapObjects routeOverlays = new MapObjects();
        if (startMarker == null && tripData.getFirstLocation() != null) {
            startMarker = routeOverlays.new StartMarker(getApplicationContext());
            startMarker.setPosition(tripData.getFirstLocation());
            startMarker.setMap(map);
        }

        if (endMarker == null && tripData.getLastLocation() != null) {
            endMarker = routeOverlays.new EndMarker(getApplicationContext());
            endMarker.setPosition(tripData.getLastLocation());
            endMarker.setMap(map);
        }

        if (route == null && startMarker != null && endMarker != null) {
            // The route is built from the trip plus the two marker positions, so it needs both
            // markers placed first.
            route = routeOverlays.new RouteGroup(getApplicationContext(), tripData, startMarker.getPosition(), endMarker.getPosition());
            route.setMap(map);
        }

        centerOnRoute();
    }

    public void showLegend()
    {
        final AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated against the legend scroll view found in the current layout.
        final View v = inflater.inflate(R.layout.trip_map_legend, (ViewGroup)findViewById(R.id.svTripMapLegend));
        builder.setView(v);

        // The empty listener is enough: the dialog closes itself when OK is tapped.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface innerDialog, int which) {
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    public void showActionDialog(final LatLng point)
    {
        // Position 0 is start and position 1 is finish. The click handler switches on the tapped
        // position, so this order must match its cases.
        List<ListItem> mItems = Collections.unmodifiableList(Arrays.asList(
                new ListItem(0, getString(R.string.trip_map_action_start), R.drawable.vec_trip_start),
                new ListItem(1, getString(R.string.trip_map_action_finish), R.drawable.vec_trip_end)));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.actions));
        alertDialog.setAdapter(new ListItemAdapter(this, R.layout.action_list_item, mItems), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int action) {
                MapObjects routeOverlays = new MapObjects();
                switch (action)
                {
                    case 0:
                    {
                        // The first pick of an end creates its marker; a later pick of the same
                        // end only moves it.
                        if (startMarker == null)
                        {
                            startMarker = routeOverlays.new StartMarker(getApplicationContext());
                            startMarker.setMap(map);
                        }
                        startMarker.setPosition(point);
                    } break;
                    case 1:
                    {
                        if (endMarker == null)
                        {
                            endMarker = routeOverlays.new EndMarker(getApplicationContext());
                            endMarker.setMap(map);
                        }
                        endMarker.setPosition(point);
                    } break;
                }

                // The screen returns only once both ends exist. For example, picking start first
                // leaves the map open; picking finish then sends both and closes. If both ends
                // came in through the extras, the first pick of either end finishes at once.
                if (startMarker != null && endMarker != null) {
                    Intent returnIntent = new Intent();
                    // These keys are what the planner's result handler reads for request 2. Note
                    // that the finish end uses finish_*, not the end_* used for incoming extras.
                    returnIntent.putExtra("start_lat", startMarker.getPosition().latitude);
                    returnIntent.putExtra("start_lon", startMarker.getPosition().longitude);
                    returnIntent.putExtra("finish_lat", endMarker.getPosition().latitude);
                    returnIntent.putExtra("finish_lon", endMarker.getPosition().longitude);
                    setResult(RESULT_OK, returnIntent);

                    finish();
                }
            }
        });
        alertDialog.create().show();
    }

    /**
     * Applies the map type, style and traffic state, then shows the configured city. The map-loaded
     * callback registered below chooses between the cached trip and the points passed in the
     * extras.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);
        map.setMapType(AppSettings.getInstance(this).getDefaultMapType());
        // Style is loaded from a raw JSON resource on every onMapReady, so it is reapplied after
        // each resume.
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_standard));

        map.setTrafficEnabled(trafficEnabled);

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setRotateGesturesEnabled(true);

        // Gives an initial view at once; the map-loaded callback may then move the camera to the
        // route or to the stop bounds.
        centerOnSelectedCity();

        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback(){
            @Override
            public void onMapLoaded() {
                // Re-tracks only when a tracker already exists; tracking stopped in onPause starts
                // again.
                if (gpsTracker != null)
                {
                    isGpsRequested = false;
                    gpsTracker.startTracking(TripMapActivity.this);
                    trackLocation(2);
                }

                // Setting tripData here turns off pick mode, so map taps do nothing while a trip
                // is shown.
                if (App.selectedTrip != null)
                {
                    tripData = App.selectedTrip;
                    setupMarkers();
                } else {
                    Bundle extras = getIntent().getExtras();
                    if (extras != null) {
                        MapObjects routeOverlays = new MapObjects();
                        // Each end is placed only when both of its coordinates were passed and it
                        // is not placed yet, so a point picked before a resume is kept. The
                        // planner sends them only for ends already set.
                        if (startMarker == null && extras.containsKey("start_lat") && extras.containsKey("start_lon")) {
                            LatLng startLatLng = new LatLng(extras.getDouble("start_lat"), extras.getDouble("start_lon"));
                            startMarker = routeOverlays.new StartMarker(getApplicationContext());
                            startMarker.setPosition(startLatLng);
                            startMarker.setMap(map);
                        }
                        if (endMarker == null && extras.containsKey("end_lat") && extras.containsKey("end_lon")) {
                            LatLng endLatLng = new LatLng(extras.getDouble("end_lat"), extras.getDouble("end_lon"));
                            endMarker = routeOverlays.new EndMarker(getApplicationContext());
                            endMarker.setPosition(endLatLng);
                            endMarker.setMap(map);
                        }
                    }

                    // Runs after the map has loaded, so the map has a size. A bounds update
                    // without explicit dimensions needs that size.
                    centerOnCity();
                }

            }
        });
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker handling, such as centring on the marker
        // and showing its info window.
        return false;
    }

    @Override
    public void onMapClick(final LatLng point)
    {
        if (tripData == null) {
            showActionDialog(point);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibCeneterPosition:
                centerOnMyLocation();
                break;
            case R.id.ibCenterBoundsCity:
                centerOnCity();
                break;
            case R.id.ibCenterRoute:
                centerOnRoute();
                break;
            case R.id.ibLegend:
                showLegend();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The 32-bit pixel format and the dither flag are set before the content view is inflated.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        setContentView(R.layout.trip_map);

        centerPositionButton = findViewById(R.id.ibCeneterPosition);
        centerBoundsButton = findViewById(R.id.ibCenterBoundsCity);
        centerRouteButton = findViewById(R.id.ibCenterRoute);
        legendButton = findViewById(R.id.ibLegend);

        centerPositionButton.setOnClickListener(this);
        centerBoundsButton.setOnClickListener(this);
        centerRouteButton.setOnClickListener(this);
        legendButton.setOnClickListener(this);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapView);

        setupMapTypeButtons();

        // Read after the buttons are wired; it takes effect only when onMapReady applies it.
        trafficEnabled = AppSettings.getInstance(this).isShowTrafficData();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (gpsTracker != null)
        {
            // Stops location updates while hidden. The flag reset matches the one in the
            // map-loaded callback.
            gpsTracker.stopTracking(this);
            isGpsRequested = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the map setup and the trip or extras handling repeat each time
        // the screen returns.
        mapFragment.getMapAsync(this);
    }
}
