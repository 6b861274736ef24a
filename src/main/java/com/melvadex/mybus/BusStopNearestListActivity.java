/*
 * Shows the ten stops nearest to the current location, each with a bearing relative to the device
 * that is recomputed on sensor events. A GPSTracker created in onResume and stopped in onPause
 * feeds three callbacks. Provider status toggles the location panel and spinner. Each new location
 * recomputes every stop's distance, sorts the full list and copies its first ten into the shown
 * list, and sensor events update the heading of those ten. Taps and long presses behave as in the
 * other stop lists, with selection mode returning the stop id to the caller.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.db.TimetableDb;
import app.db.TransitStore;
import app.mybus.ui.ActionDialog;
import app.mybus.ui.AppSettings;

public class BusStopNearestListActivity extends ListActivity {
    final int initialIndex = 0;
    boolean selectionMode = false;
    List allStops = null;
    /**
     * Holds at most ten stops. The adapter is bound to this list object, so it is cleared and
     * refilled in place, never replaced.
     */
    List nearestStops = null;
    BusStopAdapter nearestAdapter;
    /**
     * Null until the first onResume; each resume replaces it with a new tracker.
     */
    GPSTracker gpsTracker = null;
    TextView providerText;
    TextView accuracyText;
    TextView noLocationText;
    RelativeLayout locationLayout;
    ProgressBar loadingProgress;
    BusStop selectedStop;

    /**
     * A null location returns at once and leaves the list and labels as they were.
     */
    private void updateLocationDisplay(Location location) {
        if (location == null) {
            return;
        }

        // The provider label comes from the tracker's current location, not from the location
        // passed in; a null provider shows a placeholder string.
        String provider = gpsTracker.getCurrentLocation().getProvider();

        providerText.setText((provider == null)?getResources().getString(R.string.char_minus_3x):provider);
        // Accuracy is rounded to whole meters: 12.6 shows as 13 followed by the short meter unit.
        accuracyText.setText(String.format("%.0f %s", location.getAccuracy(), getResources().getString(R.string.meter_short)));
        loadingProgress.setVisibility(View.GONE);

        Location currentLocation = gpsTracker.getCurrentLocation();

        // Every stop's distance is recomputed from the same current location before sorting.
        for (int i = 0; i < allStops.size(); i++) {
            BusStop stop = (BusStop)allStops.get(i);
            stop.updateDistance(TransitUtils.toLatLng(currentLocation));
        }

        // Sorts allStops itself, so its order changes with each fix.
        Collections.sort(allStops, new BusStop.BusStopComparator());

        nearestStops.clear();

        // keep only the ten closest stops
        for (int i = 0; i < 10; i++) {
            // With fewer than ten stops, all of them are kept.
            if (i < allStops.size()) {
                nearestStops.add(allStops.get(i));
            }
        }

        nearestAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 0)&&(resultCode == RESULT_OK)) {
            String selectedRoutes = data.getExtras().getString("selected_routes");
            boolean useDetails = data.getExtras().getBoolean("notes_details");
            TransitUtils.sendSchedule(this, selectedStop, selectedRoutes, useDetails);
        }
    }

    @Override
    public void onBackPressed() {
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_DITHER );

        setContentView(R.layout.bus_stop_nearest_list);

        noLocationText = findViewById(R.id.tvCantGet);
        locationLayout = findViewById(R.id.rlLocation);

        providerText = findViewById(R.id.tvLocation2);
        accuracyText = findViewById(R.id.tvAccuracy2);

        loadingProgress = findViewById(R.id.pbLoading);

        noLocationText.setVisibility(View.GONE);
        locationLayout.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);

        // nearestStops starts empty, so the list shows nothing until a location is available.
        allStops = StopCache.getInstance(getApplicationContext()).getVisibleItems();
        nearestStops = new ArrayList();

        nearestAdapter = new BusStopAdapter(this, R.layout.bus_stop_nearest_list_item, nearestStops);
        setListAdapter(nearestAdapter);

        Bundle extras = getIntent().getExtras();

        if ((extras != null) && (extras.containsKey("selectionMode"))) {
            selectionMode = extras.getBoolean("selectionMode");
        }

        // Long presses open the action menu only when not picking a stop.
        if (!selectionMode) {
            getListView().setOnItemLongClickListener(itemLongClickListener);
        }
    }

    /**
     * Uses the same dialog mapping as the full stop list; isFavorite is read when the press
     * happens and decides whether entry 6 adds or removes.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
            selectedStop =(BusStop)getListView().getItemAtPosition(position);

            boolean isFavorite = TransitStore.getInstance(getApplicationContext()).isFavoriteStop(selectedStop, AppSettings.getInstance(BusStopNearestListActivity.this).getCityId());

            ActionDialog.show(BusStopNearestListActivity.this, isFavorite, selectedStop.getName(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int itemIndex) {
                    switch (itemIndex) {
                        case 0:
                            TransitUtils.openTimetableForStop(BusStopNearestListActivity.this, selectedStop);
                            break;
                        case 1:
                            Intent intent = new Intent(BusStopNearestListActivity.this, SelectRouteActivity.class);
                            intent.putExtra("bus_stop_routes", selectedStop.getRoutesA() + "," + selectedStop.getRoutesR() + "," + selectedStop.getRoutesT());
                            startActivityForResult(intent, 0);
                            break;
                        case 2:
                            TransitUtils.openMapForStop(BusStopNearestListActivity.this, selectedStop);
                            break;
                        case 3:
                            TransitUtils.openGoogleNavigation(BusStopNearestListActivity.this, selectedStop);
                            break;
                        case 4:
                            TransitUtils.createHomeShortcut(BusStopNearestListActivity.this, selectedStop);
                            break;
                        case 5:
                            // The list is redrawn once the dialog closes, after the comment is saved.
                            TransitUtils.showCommentDialog(BusStopNearestListActivity.this, selectedStop).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface d) {
                                    ((BusStopAdapter) getListAdapter()).notifyDataSetChanged();
                                }
                            });
                            break;
                        case 6:
                            if (isFavorite) {
                                TransitUtils.removeFavorite(BusStopNearestListActivity.this, selectedStop);
                            } else {
                                TransitUtils.addFavorite(BusStopNearestListActivity.this, selectedStop);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

            return true;
        }
    };

    private GPSTracker.ProviderStatusCallback gpsStatusListener = new GPSTracker.ProviderStatusCallback() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status 1 shows the location panel with the spinner while waiting for a fix, and
            // status 0 shows the cannot-locate text. Any other value leaves the views unchanged;
            // the spinner is hidden again once a location is displayed.
            if (status == 1) {
                noLocationText.setVisibility(View.GONE);
                locationLayout.setVisibility(View.VISIBLE);
                loadingProgress.setVisibility(View.VISIBLE);
            } else if (status == 0) {
                noLocationText.setVisibility(View.VISIBLE);
                locationLayout.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Forwards each fix to updateLocationDisplay.
     */
    private GPSTracker.LocationCallback gpsLocationListener = new GPSTracker.LocationCallback() {

        @Override
        public void onLocationChanged(Location location) {
            updateLocationDisplay(location);
        }
    };

    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            // Only the shown stops are updated; each keeps its previous heading alongside the new
            // bearing relative to the device.
            for (int i = 0; i < nearestStops.size(); i++) {
                BusStop stop = (BusStop)nearestStops.get(i);
                stop.setPreviousHeading(stop.getHeading());
                stop.setHeading(gpsTracker.getRelativeBearing(TransitUtils.toLocation(stop.getLocation())));
            }

            // runOnUiThread makes the redraw run on the UI thread, whichever thread delivered the
            // sensor event.
            runOnUiThread(new Runnable() {
                public void run() {
                    nearestAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Behaves like the full list: a toast when the stop has no departures, then the timetable.
        // In selection mode the id is returned without touching the keyboard.
        selectedStop = (BusStop)getListView().getItemAtPosition(position);
        if (!selectionMode) {
            if (!TimetableDb.getInstance().hasDepartures(selectedStop.getId())) {
                Toast.makeText(this, R.string.no_departures, Toast.LENGTH_SHORT).show();
            }
            TransitUtils.openTimetableForStop(this, selectedStop);
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("bus_stop_id", selectedStop.getId());

            if (getParent() == null) {
                setResult(Activity.RESULT_OK, returnIntent);
            } else {
                getParent().setResult(Activity.RESULT_OK, returnIntent);
            }
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tracking stops whenever the screen leaves the foreground.
        if (gpsTracker != null) {
            gpsTracker.stopTracking(BusStopNearestListActivity.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any earlier tracker is stopped before a new one is built, so it is not left running
        // beside the new one.
        if (gpsTracker != null) {
            gpsTracker.stopTracking(BusStopNearestListActivity.this);
        }
        gpsTracker = new GPSTracker(BusStopNearestListActivity.this);
        // Callbacks are attached before startTracking, so they are in place for the first updates.
        gpsTracker.setProviderCallback(gpsStatusListener);
        gpsTracker.setLocationCallback(gpsLocationListener);
        gpsTracker.setExternalSensorListener(sensorListener);
        gpsTracker.startTracking(BusStopNearestListActivity.this);
        // Fills the list at once from the tracker's current location if it has one; a null
        // location leaves the list empty until a fix arrives.
        updateLocationDisplay(gpsTracker.getCurrentLocation());
    }

}
