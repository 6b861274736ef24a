/*
 * Blind-mode screen that follows the device location and tells the user, by speech and vibration,
 * which bus stop is nearest and how far away it is, loading real-time departures once the user is
 * inside a stop's zone. GPSTracker callbacks feed onLocationUpdate, which re-sorts the cached
 * visible stops by distance and then switches between an inner zone (distance at most zoneIn) and
 * an outer zone (distance at least zoneOut). When zoneIn is below zoneOut, distances between the
 * two change nothing, so small jitter does not flip the state. Entering the inner zone starts a
 * GpsDeparturesTask, whose progress states drive handleDepartureResult on the UI thread. Zone
 * sizes and the announcement step are read from settings on each resume, where tracking also
 * restarts; tracking stops on pause.
 */
package com.melvadex.mybus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.bus.api.MyBusApi;
import app.mybus.ui.AppSettings;
import app.mybus.ui.SpeechAnnouncer;
import app.mybus.ui.StopAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlindMainListGpsActivity extends ListActivity implements View.OnClickListener {

	RelativeLayout locationLayout;
	RelativeLayout accuracyLayout;
	TextView cantGetText;
	TextView locationText;
	TextView accuracyText;
	TextView debugText;
	ProgressBar loadingBar;
	TextView busStopInfoText;
	Button speakButton;
	
	private StopAdapter adapter;
	private Departures departures;

	/**
	 * Minimum change in metres from lastDistance before the next-stop message is spoken again.
	 */
	int stepSize;
	/**
	 * Distance at the last spoken outer-zone message; reset to 0 on each resume.
	 */
	int lastDistance;
	/**
	 * Nearest stop id at the previous update; a different nearest stop forces an announcement even
	 * within stepSize.
	 */
	int lastStopId;
	int zoneIn;  // at bus stop zone 
	int zoneOut; // leaving bus stop zone
	
	/**
	 * Visible stops from the stop cache; sorted in place on each location update, so index 0 is
	 * the nearest.
	 */
	List busStops = null;
	GPSTracker gpsTracker = null;
	boolean atBusStop = false;             // zone flag
	BusStop nearestStop = null;
	/**
	 * Departures shown in the list; replaced by the downloaded list on success and cleared when
	 * the zone is left.
	 */
	private List departureList = null;

	private void showExitDialog() {
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.blind_app_mode))
			.setMessage(getString(R.string.blind_app_end))
			.setIcon(R.drawable.question_white)
	
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					exitBlindMode();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					return;
				}
			})
			.show();
	}
	
	private void exitBlindMode() {
		AppSettings.getInstance(this).setAppStartMode("ONLINE");
		Toast.makeText(this, getString(R.string.restart_app), Toast.LENGTH_SHORT).show();	
	}
	
	@Override public boolean onKeyLongPress(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			// handled: otherwise releasing Back finishes the screen under the dialog
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}
	
	// this updates departures list and information for blind user as asynchronous task completes
	private void handleDepartureResult(int state, boolean announce) {
		// State 0 clears the list when a download starts, 1 shows and speaks the downloaded
		// departures, and 2 reports failure. The announce flag reaches announceTime in state 1 and
		// speak in state 2; announceDepartures always gets false.
		switch (state) {
		case 0:
			departureList.clear();
			adapter.replaceItems(departureList);
			break;
		case 1:
			vibrateShort();
			// The background task assigns departures before it publishes state 1, so this reads
			// the result of that download.
			departureList = departures.getDepartures(); 
			adapter.replaceItems(departureList);
			SpeechAnnouncer.getInstance().announceTime(announce);
			SpeechAnnouncer.getInstance().announceDepartures(departureList, false); 
			break;
		case 2:
			vibrateError();
			String msg = getString(R.string.blind_cant_get_next_departures);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			SpeechAnnouncer.getInstance().speak(msg, announce); 
			break;
		}
	}
	
	private void onLocationUpdate(Location location) {
	    if (location != null) {
			String provider = location.getProvider();
			// A location with no provider name shows a placeholder string instead.
			locationText.setText(provider==null? getResources().getString(R.string.char_minus_3x) : provider);
			// Accuracy is rounded to whole metres, e.g. 12.6 becomes "13".
			accuracyText.setText(String.format("%.0f %s", location.getAccuracy(), getResources().getString(R.string.meter_short)));
			this.loadingBar.setVisibility(View.GONE);
			
			// Every stop's distance is refreshed before sorting, so the comparator sees current
			// values.
			for (int i=0; i<busStops.size(); i++) {
				((BusStop)busStops.get(i)).updateDistance(TransitUtils.toLatLng(location));
			}
			Collections.sort(this.busStops, new BusStop.BusStopComparator());			
			// The check comes after the labels are updated, so an empty stop list still shows
			// provider and accuracy but announces nothing.
			if (busStops.size() == 0) return;
			
			nearestStop = (BusStop) busStops.get(0);
			// Measured again from the raw location to the nearest stop and truncated to whole
			// metres.
			int distance = (int)location.distanceTo(TransitUtils.toLocation(nearestStop.getLocation()));
			String meters = SpeechAnnouncer.formatMeters(distance);
			
			// Example with zoneIn 40 and zoneOut 50: 38 m enters the stop zone, 45 m changes
			// nothing, and 52 m leaves it.
			if (distance <= zoneIn) {
				if (!atBusStop) {
					// Each %% in the resource becomes % before formatting, so the stop name fills
					// its placeholder.
					String info = String.format(getString(R.string.blind_busstop_reached).replace("%%", "%"), nearestStop.getName());
					busStopInfoText.setText(info);
					vibrateShort();
					SpeechAnnouncer.getInstance().speak(info, true); 
					SpeechAnnouncer.getInstance().announceLines(nearestStop, false);
					loadDepartures(false);
					speakButton.setVisibility(View.VISIBLE);
				}
				atBusStop = true;
			} else if (distance >= zoneOut) { // outer zone
				String info = String.format(getString(R.string.blind_next_busstop).replace("%%", "%"), nearestStop.getName(), meters);
				busStopInfoText.setText(info);
				// Change since the last spoken outer-zone message, e.g. lastDistance 120 and
				// distance 95 give 25.
				int diff = Math.abs(lastDistance - distance);
				showDistanceDebug(diff);
				if (atBusStop) {  // bus stop zone has just been left
					vibrateShort();
					SpeechAnnouncer.getInstance().speak(getString(R.string.blind_zone_left), true); 
					departureList.clear();
					adapter.replaceItems(departureList);
					speakButton.setVisibility(View.INVISIBLE);
					// The distance at zone exit becomes the baseline for later step checks.
					lastDistance = distance;
				} else {
					// Speaks only after moving more than stepSize metres or when another stop
					// becomes nearest; with stepSize 20, a diff of 25 speaks and 15 stays silent
					// unless the stop changed. Because both values are reset on resume, the first
					// update after resume speaks for any stop id other than 0.
					if ((diff > stepSize) || (lastStopId != nearestStop.getId())) {
						SpeechAnnouncer.getInstance().speak(info, false); 
						lastDistance = distance;
					}
				}
				atBusStop = false;
			}

			// Updated on every non-empty update, including those in the band between the zones.
			lastStopId = nearestStop.getId();
		}
	}
	
	private void showDistanceDebug(int diff) {
    	String msg = String.format("step: %d | zone in: %d out: %d | diff: %d", stepSize, zoneIn, zoneOut, diff);
    	debugText.setText(msg);			
	}
	
	private void loadDepartures(boolean announce) {
		// The task reads nearestStop when it runs in the background, not a value captured here.
		new GpsDeparturesTask().execute(Boolean.valueOf(announce));
	}
	
    private void vibrateError() {
		TransitUtils.vibrateRepeatedly(this, 250, 3);
    }
    
    private void vibrateShort() {
		TransitUtils.vibrateRepeatedly(this, 50, 1);
    }

	@Override public void onClick(View v) {
		switch(v.getId()) {
		// The button is visible only inside a stop zone, so by then nearestStop has been set.
		case R.id.bSpeakDepartures:
			loadDepartures(true); // force speaking
		}
	}

    @Override public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on in blind mode
		setContentView(R.layout.blind_main_gps_list);

		cantGetText = findViewById(R.id.tvCantGet);
		locationLayout = findViewById(R.id.rlLocation);
		accuracyLayout = findViewById(R.id.rlLocation2);
		locationText = findViewById(R.id.tvLocation2);
		accuracyText = findViewById(R.id.tvAccuracy2);
		debugText = findViewById(R.id.tvDebug);
		loadingBar = findViewById(R.id.pbLoading);
		locationLayout.setVisibility(View.VISIBLE);
		accuracyLayout.setVisibility(View.VISIBLE);
		cantGetText.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		busStopInfoText = findViewById(R.id.tvBusStopInfo);
		speakButton = findViewById(R.id.bSpeakDepartures);
		speakButton.setVisibility(View.INVISIBLE);
		speakButton.setText(getString(R.string.blind_read_timetable));
		speakButton.setOnClickListener(this);
		// This same list object is sorted in place on each location update.
		busStops = StopCache.getInstance(getApplicationContext()).getVisibleItems();
		departureList = new ArrayList();
		
		this.adapter = new StopAdapter(this, R.layout.timetable_real_list_item);
		this.setListAdapter(this.adapter);
	}

	@Override protected void onResume() {
	   super.onResume();
	   // Read again on every resume, so values changed in the settings screen apply on return.
	   stepSize = AppSettings.getInstance(this).getBlindGpsStep();
	   lastDistance = 0;
	   lastStopId = 0;
	   zoneIn  = AppSettings.getInstance(this).getBlindZoneIn();
	   zoneOut = AppSettings.getInstance(this).getBlindZoneOut();
	   showDistanceDebug(0);
	   if (SpeechAnnouncer.getInstance().isFailed()) {
		   Toast.makeText(this, getString(R.string.tts_cant_create), Toast.LENGTH_SHORT).show();
		   vibrateError();
	   }
	   
	   vibrateShort();
	   SpeechAnnouncer.getInstance().speak(getString(R.string.blind_welcome_mybus), true);
	   
	   // A tracker left from an earlier resume is stopped before a new one replaces it, so only
	   // one tracker delivers callbacks.
	   if (gpsTracker != null) {
		   gpsTracker.stopTracking(this);
	   }
	   gpsTracker = new GPSTracker(this);
	   gpsTracker.setProviderCallback(gpsStatusListener);
	   gpsTracker.setLocationCallback(gpsLocationListener);
	   gpsTracker.startTracking(this);

	   // Checked right after tracking starts, so the user hears at once when no location source is
	   // active.
	   if (!gpsTracker.isLocationActive()) {
		   String msg = getString(R.string.blind_cant_get_gps);
		   SpeechAnnouncer.getInstance().speak(msg, true);
		   Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		   vibrateError();	       
	   }
	}
	
	@Override protected void onPause() {
	   super.onPause();
	   SpeechAnnouncer.getInstance().announceSilence();
	   // Location updates stop while paused; onResume builds a fresh tracker.
	   gpsTracker.stopTracking(this);
	}
	
    private GPSTracker.ProviderStatusCallback gpsStatusListener = new GPSTracker.ProviderStatusCallback() {
		@Override public void onStatusChanged(String provider, int status, Bundle extras) {
			// Only statuses 1 and 0 change the screen; any other value leaves it as it is.
			if (status == 1) { // location is available, hide cant get gps text
				cantGetText.setVisibility(View.GONE);
				locationLayout.setVisibility(View.VISIBLE);
				accuracyLayout.setVisibility(View.VISIBLE);
				// The loading bar stays visible until the first location update hides it.
				loadingBar.setVisibility(View.VISIBLE);
				SpeechAnnouncer.getInstance().speak(getString(R.string.gps_active), false);
			} else if (status == 0) { // location is unavailable
				cantGetText.setVisibility(View.VISIBLE);
				locationLayout.setVisibility(View.GONE);
				accuracyLayout.setVisibility(View.GONE);
				loadingBar.setVisibility(View.GONE);
				SpeechAnnouncer.getInstance().speak(getString(R.string.gps_inactive), false);
			}
		}
	};

    private GPSTracker.LocationCallback gpsLocationListener = new GPSTracker.LocationCallback() {
		@Override public void onLocationChanged(Location location) {
			onLocationUpdate(location);
		}
	};

	// departures download task
   private class GpsDeparturesTask extends AsyncTask<Boolean, Integer, Void> {

	   /**
	    * Set in doInBackground and read in onProgressUpdate; state 0 ignores the flag, so it does
	    * not matter whether it is set by the time state 0 is handled.
	    */
	   boolean speakRequested = false;
	   
	   @Override protected Void doInBackground(Boolean... announce) {
		    publishProgress(0);
		    speakRequested = announce[0]; //speak timetable
			// load data, on failure report state 2
			try { 
				// Any exception, including one from a null nearest stop, is reported as state 2
				// and does not end the task abnormally.
				departures = MyBusApi.getInstance(getApplicationContext()).getRealTimeTable(nearestStop.getId());	         
				publishProgress(1);
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(2);
			}
		   return null;	  	    
	   }
	   
	   // this is called in ui thread
	   @Override protected void onProgressUpdate(Integer... state) {
		   super.onProgressUpdate(state);
		   handleDepartureResult(state[0], speakRequested);
	   }
	   
   }
   
}
