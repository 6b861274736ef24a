/*
 * Blind-mode simulation screen: instead of using GPS, the user taps the stop info text and picks a
 * simulated distance, and onDistanceChanged applies the zone logic of the GPS screen with fixed
 * zones of 40 and 50 metres. Cities 1, 4 and 12 use a fixed stop id from the visible stops, and
 * other cities use the first visible stop. Entering the inner zone starts a SimDeparturesTask,
 * whose progress states drive handleDepartureResult on the UI thread. The first entry in the
 * dialog leaves blind mode.
 */
package com.melvadex.mybus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.bus.api.MyBusApi;
import app.mybus.ui.AppSettings;
import app.mybus.ui.ListItem;
import app.mybus.ui.ListItemAdapter;
import app.mybus.ui.SpeechAnnouncer;
import app.mybus.ui.StopAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BlindMainListSimActivity extends ListActivity implements View.OnClickListener {

	TextView busStopInfoText;
	Button speakButton;
	
	private StopAdapter adapter;
	private Departures departures;

	/**
	 * With these values a simulated 40 m or less enters the stop zone and 50 m or more leaves it;
	 * none of the dialog choices falls between the two.
	 */
	final int zoneIn  = 40;  // at bus stop zone 
	final int zoneOut = 50; // leaving bus stop zone
	
	List busStops = null;
	/**
	 * Starts false, so the first choice of 40 m or less is announced as an arrival.
	 */
	boolean atBusStop = false;             // zone flag
	BusStop nearestStop = null;
	/**
	 * Cleared in place when a download starts or the zone is left; replaced by the downloaded list
	 * on success.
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
		AppSettings.getInstance(BlindMainListSimActivity.this).setAppStartMode("ONLINE");
		Toast.makeText(BlindMainListSimActivity.this, getString(R.string.restart_app), Toast.LENGTH_SHORT).show();	
	}
	
	@Override public boolean onKeyLongPress(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// this updates departures list and information for blind user as asynchronous task completes
	private void handleDepartureResult(int state, boolean announce) {
		// State 0 clears the list when a download starts, 1 shows and speaks the downloaded
		// departures, and 2 reports failure; announceDepartures always gets false.
		switch (state) {
		case 0:
			departureList.clear();
			adapter.replaceItems(departureList);
			break;
		case 1:
			vibrateShort();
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
	
	private void onDistanceChanged(int distance) {
		// Read on every call, so a city change takes effect on the next simulated step.
		int cityId = AppSettings.getInstance(this).getCityId();
		
		// pick a fixed simulated bus stop for some cities
		if (cityId == 1) {
			for (int i=0; i<busStops.size(); i++) {
				if (((BusStop)busStops.get(i)).getId() == 443) {
					nearestStop = (BusStop) busStops.get(i);
					break;
				}
			}
		} else if (cityId == 4) {
			for (int i=0; i<busStops.size(); i++) {
				if (((BusStop)busStops.get(i)).getId() == 203) {
					nearestStop = (BusStop) busStops.get(i);
					break;
				}
			}
		} else if (cityId == 12) {
			for (int i=0; i<busStops.size(); i++) {
				if (((BusStop)busStops.get(i)).getId() == 29) {
					nearestStop = (BusStop) busStops.get(i);
					break;
				}
			}
		} else {
			// Requires at least one visible stop.
			nearestStop = (BusStop) busStops.get(0);
		}
		// a fixed stop that is not among the visible stops: the first visible stop, as for other cities
		if (nearestStop == null) {
			nearestStop = (BusStop) busStops.get(0);
		}
		
		// Formatted before the zone check but used only in the outer-zone message.
		String strMeters = SpeechAnnouncer.formatMeters(distance);
		if (distance <= zoneIn) {
			// Arrival is announced once; choosing 40 m or 30 m again while inside the zone does
			// nothing more.
			if (!atBusStop) {
				vibrateShort();
				String info = String.format(getString(R.string.blind_busstop_reached).replace("%%", "%"), nearestStop.getName());
				busStopInfoText.setText(info);
				SpeechAnnouncer.getInstance().speak(info, true); 
				SpeechAnnouncer.getInstance().announceLines(nearestStop, false);
				loadDepartures(false);
				speakButton.setVisibility(View.VISIBLE);
			}
			atBusStop = true;
		} else if (distance >= zoneOut) {
			// Leaving the zone clears the departures first and then continues to the next-stop
			// message below.
			if (atBusStop) {
				vibrateShort();
				SpeechAnnouncer.getInstance().speak(getString(R.string.blind_zone_left), true); 
				speakButton.setVisibility(View.INVISIBLE);
				departureList.clear();
				adapter.replaceItems(departureList);
			}
			vibrateShort();
			String info = String.format(getString(R.string.blind_next_busstop).replace("%%", "%"), nearestStop.getName(), strMeters);
			busStopInfoText.setText(info);
			SpeechAnnouncer.getInstance().speak(info, false); 
			atBusStop = false;
		}
	}
	
	private void showDistanceChooser() {
		// Row positions map to the click handler below: 0 ends blind mode, and 1 to 5 simulate 70,
		// 60, 50, 40 and 30 metres, so both lists must keep the same order.
		List<ListItem> items = Collections.unmodifiableList(Arrays.asList(
					   new ListItem(0, getString(R.string.blind_sim_end), R.drawable.info_white)
					  ,new ListItem(0, getString(R.string.blind_sim_70m), R.drawable.walk_simple_white)
					  ,new ListItem(0, getString(R.string.blind_sim_60m), R.drawable.walk_simple_white)
					  ,new ListItem(0, getString(R.string.blind_sim_50m), R.drawable.walk_simple_white)
		 			  ,new ListItem(0, getString(R.string.blind_sim_40m), R.drawable.walk_simple_white)
		 			  ,new ListItem(0, getString(R.string.blind_sim_30m), R.drawable.walk_simple_white)
		 ));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.blind_busstop_distance));

		// This local adapter only feeds the dialog; it shadows the list adapter field of the same
		// name.
		ListItemAdapter adapter = new ListItemAdapter(this, R.layout.action_list_item, items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		switch (which) {
        		case 0: exitBlindMode(); break;	
        		case 1: onDistanceChanged(70); break;
        		case 2: onDistanceChanged(60); break;
        		case 3: onDistanceChanged(50); break;
        		case 4: onDistanceChanged(40); break;
        		case 5: onDistanceChanged(30); break;
        		}
        	}
        });
        builder.create().show();
	}
	
	private void loadDepartures(boolean announce) {
		// The task reads nearestStop when it runs in the background, not a value captured here.
		new SimDeparturesTask().execute(Boolean.valueOf(announce));
	}
	
    private void vibrateError() {
		TransitUtils.vibrateRepeatedly(this, 250, 3);
    }
    
    private void vibrateShort() {
		TransitUtils.vibrateRepeatedly(this, 50, 1);
    }

	@Override public void onClick(View v) {
		switch(v.getId()) {
		case R.id.bSpeakDepartures:
			// Visible only after the zone is entered, so nearestStop is set by then.
			loadDepartures(true); // force speaking
			break;
		case R.id.tvBusStopInfo:
			showDistanceChooser();
			break;
		}
	}

    @Override public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on in blind mode
		setContentView(R.layout.blind_main_sim_list);
		
		busStopInfoText = findViewById(R.id.tvBusStopInfo);
		// Tapping the info text is the only way to open the distance chooser.
		busStopInfoText.setOnClickListener(this);
		speakButton = findViewById(R.id.bSpeakDepartures);
		speakButton.setVisibility(View.INVISIBLE);
		speakButton.setText(getString(R.string.blind_read_timetable));
		speakButton.setOnClickListener(this);
		
		busStops = StopCache.getInstance(getApplicationContext()).getVisibleItems();
		departureList = new ArrayList();
		this.adapter = new StopAdapter(this, R.layout.timetable_real_list_item);
		this.setListAdapter(this.adapter);
	}

	@Override protected void onResume() {
	   super.onResume();
	   // The welcome is still spoken after this check, even when the speech engine reports a
	   // failure.
	   if (SpeechAnnouncer.getInstance().isFailed()) {
		   Toast.makeText(this, getString(R.string.tts_cant_create), Toast.LENGTH_SHORT).show();
		   vibrateError();
	   }
	   
	   vibrateShort();
	   SpeechAnnouncer.getInstance().speak(getString(R.string.blind_welcome_mybus), true);
	}
	
	@Override protected void onPause() {
	   super.onPause();
	   SpeechAnnouncer.getInstance().announceSilence();
	}
	
	// departures download task
   private class SimDeparturesTask extends AsyncTask<Boolean, Integer, Void> {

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
				// Any exception from the request is reported as state 2 and does not end the task
				// abnormally.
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
