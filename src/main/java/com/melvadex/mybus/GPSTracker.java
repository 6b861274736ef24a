/*
 * Tracks the device's location and compass heading for one caller and reports both through
 * callbacks. The Context constructor reads the refresh distance, refresh time and network
 * permission from AppSettings, and the other methods depend on that context. startTracking
 * registers this object with the LocationManager, trying GPS first and falling back to the network
 * provider, and with three sensors; stopTracking removes all of these. Each location fix is stored
 * and passed to LocationCallback, and provider changes reach ProviderStatusCallback as 1 or 0 with
 * a toast. Sensor readings keep an azimuth for getRelativeBearing, and a large heading jump sends
 * the event to the external listener after 500 ms.
 */
package com.melvadex.mybus;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.mybus.ui.AppSettings;

import java.util.Timer;
import java.util.TimerTask;

public class GPSTracker extends Service implements LocationListener, SensorEventListener {
	
	public interface LocationCallback {
		void onLocationChanged(Location location);
	}
	
	public interface ProviderStatusCallback {
		void onStatusChanged(String provider, int status, Bundle extras);
	}
	
	/**
	 * Used for settings, system services, toasts and the screen orientation; it stays null after
	 * the no-argument constructor.
	 */
	private Context context;
		
	/**
	 * Passed as the minimum distance argument of requestLocationUpdates, which the platform reads
	 * as metres.
	 */
	private long minUpdateDistance;
	/**
	 * Held in milliseconds; the constructor converts the setting from seconds, so a setting of 5
	 * gives 5000.
	 */
	private long minUpdateInterval;	
	private boolean useNetwork = false;
	private boolean gpsEnabled = false;
	private boolean networkEnabled = false;
	/**
	 * Set true once startTracking has registered with a provider, and reset to false at the start
	 * of each call.
	 */
	private boolean locationActive = false;
	/**
	 * Holds "off", "gps" or "network" and is the provider name sent to the status callback by
	 * startTracking.
	 */
	private String providerName = "off";
	private Location currentLocation = null;
	private boolean trackingActive = false;
	/**
	 * Azimuth at the last scheduled delivery; new readings are compared with it against
	 * headingThreshold, in degrees.
	 */
	private float lastAzimuth;
	private float headingThreshold = 5.0f;
	/**
	 * Latest accelerometer and magnetometer readings, cloned from the event; the azimuth is
	 * computed only once both have arrived.
	 */
	private float[] accelerometerValues = null;
	private float[] magnetometerValues = null;
    /**
     * Taken from values[2] of the orientation sensor; only its sign is used, to pick the landscape
     * correction.
     */
    private float roll;
    /**
     * Compass azimuth in degrees, converted from the radians returned by
     * SensorManager.getOrientation.
     */
    private float azimuthDegrees;

	LocationCallback locationCallback;
	ProviderStatusCallback providerCallback;
	SensorEventListener sensorListener;
	SensorEventListener externalSensorListener;
	/**
	 * The one pending delayed delivery and its timer thread; each heading jump cancels and
	 * replaces both.
	 */
	TimerTask pendingTask = null;
	Timer debounceTimer = null;
	private LocationManager locationManager;
	private SensorManager sensorManager;
	
    public GPSTracker() {
    }
	
    public GPSTracker(Context context) {
        this.context = context;
        
    	this.minUpdateDistance = AppSettings.getInstance(context).getNavigationRefreshDistance();
		this.minUpdateInterval = AppSettings.getInstance(context).getNavigationRefreshTime() * 1000; // 1000ms in s
		this.useNetwork = AppSettings.getInstance(context).isNavigationAllowUseNetwork();
    }
    
    public boolean isLocationActive() {
		return locationActive;
	}
    
	public Location getCurrentLocation() {
		return currentLocation;
	}
	
	/**
	 * Adds the bearing from the current fix to the destination to the negated azimuth. For
	 * example, bearing 30 and azimuth 10 give 20 in portrait; in landscape with positive roll this
	 * becomes 30 - 10 - 90 = -70. The result is not wrapped to a fixed range, and 0 is returned
	 * when either location is missing.
	 */
	public float getRelativeBearing(Location destination) {
		if (destination != null && currentLocation != null) {
			float bearing = currentLocation.bearingTo(destination);

			float orientationCorrection = 0;
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				orientationCorrection = roll > 0 ? -90 : 90;
			}
			
			return -azimuthDegrees + orientationCorrection + bearing;
		}
		
		return 0f;
	}
	
	public void setLocationCallback(LocationCallback locationCallback) {
		this.locationCallback = locationCallback;
	}
	
	public void setExternalSensorListener(SensorEventListener sensorListener) {
		this.externalSensorListener = sensorListener;
	}
	
	public void setProviderCallback(ProviderStatusCallback providerCallback) {
		this.providerCallback = providerCallback;
	}
	
    /**
     * Does nothing unless at least one of the fine or coarse location permissions is granted.
     */
    public void startTracking(Activity activity) {
    	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) 
    			!= PackageManager.PERMISSION_GRANTED
    			&& ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) 
    					!= PackageManager.PERMISSION_GRANTED) {
    		return;
    	}

    	// set flags
    	locationActive = false;
    	providerName = "off";
    	
    	// get location manager
    	locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

    	// determine active providers
    	gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// try GPS
    	if (gpsEnabled) {	
    		// GPS is preferred, and the last known GPS fix is loaded at once so getCurrentLocation
    		// has a value before the first update arrives.
    		locationManager
    			.requestLocationUpdates(LocationManager.GPS_PROVIDER, minUpdateInterval, minUpdateDistance, this);
    		
    		if (locationManager != null) {
    			locationActive = true;
    			providerName = "gps";
    			currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    		}
    	}
    	
    	// second try: network
	 	if (!locationActive && useNetwork && networkEnabled) {
	 		locationManager
	 			.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minUpdateInterval, minUpdateDistance, this);
	 		
	 		if (locationManager != null) {
	 			locationActive = true;
	 			providerName = "network";
	 			currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	 		}
	 	}	 	

	 	// The status is reported as 1 when a provider was registered and 0 otherwise; the toast
	 	// appears only when a provider callback is set.
	 	if (providerCallback != null) {
	 		providerCallback.onStatusChanged(providerName, locationActive ? 1 : 0, null);
	 		Toast.makeText(context, locationActive ? R.string.gps_active : R.string.gps_inactive, Toast.LENGTH_SHORT).show();
	 	}
	 	
	 	// The sensors are registered even when no location provider could be started, so the
	 	// heading still updates.
	 	sensorManager = (SensorManager) context.getSystemService(SENSOR_SERVICE);
	 	
	 	if (sensorManager != null) {
	 		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
	 		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	 		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
	 	}
    }
    
    /**
     * Uses the same permission check as startTracking; when it fails, the updates and sensors stay
     * registered.
     */
    public void stopTracking(Activity activity) {
    	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) 
    			!= PackageManager.PERMISSION_GRANTED
    			&& ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) 
    					!= PackageManager.PERMISSION_GRANTED) {
    		return;
    	}

    	if (locationManager != null) {
    		locationManager.removeUpdates(this);
    	}
    	
    	if (sensorManager != null) {
    		sensorManager.unregisterListener(this);
    	}
    	
    	// A delivery still pending from the last heading jump is dropped with its Timer thread.
    	if (debounceTimer != null) {
    		debounceTimer.cancel();
    	}
    }

    @Override
    public void onLocationChanged(Location location) {
    	// Each fix replaces the stored location before it goes to the callback, so
    	// getRelativeBearing uses the newest position.
    	currentLocation = location;
    	
    	if (locationCallback != null) {
    		locationCallback.onLocationChanged(currentLocation);
    	}
    }

    @Override
    public void onProviderDisabled(String provider) {
		// Reports the provider as off with status 0 to the callback.
		Toast.makeText(context, R.string.gps_user_turn_off, Toast.LENGTH_SHORT).show();
		
    	if (providerCallback != null) {
    		providerCallback.onStatusChanged(provider, 0, null);
    	}
    }

    @Override
    public void onProviderEnabled(String provider) {
		Toast.makeText(context, R.string.gps_user_turn_on, Toast.LENGTH_SHORT).show();

    	if (providerCallback != null) {
    		providerCallback.onStatusChanged(provider, 1, null);
    	}
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Maps AVAILABLE to status 1 and the two unavailable states to 0, with a toast for each;
        // any other status value is ignored.
        switch (status) {	        
	        case LocationProvider.AVAILABLE:
	        	Toast.makeText(context, R.string.gps_available, Toast.LENGTH_SHORT).show();
	        	
	        	if (providerCallback != null) {
	        		providerCallback.onStatusChanged(provider, 1, extras);
	        	}
	        	
	            break;
	        case LocationProvider.TEMPORARILY_UNAVAILABLE:
	        	Toast.makeText(context, R.string.gps_temporarily_unavailable, Toast.LENGTH_SHORT).show();
	        	
	        	if (providerCallback != null) {
	        		providerCallback.onStatusChanged(provider, 0, extras);
	        	}
	            break;		 
	        case LocationProvider.OUT_OF_SERVICE:
	        	Toast.makeText(context, R.string.gps_out_of_service, Toast.LENGTH_SHORT).show();			    		
	        	
	        	if (providerCallback != null) {
	        		providerCallback.onStatusChanged(provider, 0, extras);
	        	}
	            break;
	    }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so a null binder is returned.
		return null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
        // compass
    	float[] rotationMatrix = new float[16];
    	float[] inclinationMatrix = new float[16];
        float[] values = new float[3];
        
        // AccelerometerSensor values
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values.clone();
        }

        // MagneticSensor values
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
        	magnetometerValues = event.values.clone();
        }
        
        // raw orientation data
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
        	roll = event.values[2];
        }
        
        // getRotationMatrix returns false when the readings cannot give an orientation, and the
        // previous azimuth is then kept.
        if (accelerometerValues != null && magnetometerValues != null) {        
        	boolean rotationOK = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, 
        			accelerometerValues, 
        			magnetometerValues);
        	
        	if (rotationOK) {
        		SensorManager.getOrientation(rotationMatrix, values);
        		
        		azimuthDegrees = (float) Math.toDegrees(values[0]);
        	}
        }
        
        if (sensorListener != null) {
        	sensorListener.onSensorChanged(event);
        }
        
        // Sends the event on only when the heading has moved more than the threshold since the
        // last scheduled delivery. With lastAzimuth 0, a reading of 7 schedules a delivery and
        // sets lastAzimuth to 7; a following 9 differs by only 2 and schedules nothing.
        if (Math.abs(azimuthDegrees - lastAzimuth) > headingThreshold) {
        	if (pendingTask != null) {
				pendingTask.cancel();
			}
			
			pendingTask = new DelayedSensorTask(event);
			
			if (debounceTimer != null) {
				debounceTimer.cancel();
			}
			
			// A new Timer is needed because a cancelled java.util.Timer rejects any further
			// scheduling.
			debounceTimer = new Timer();
			debounceTimer.schedule(pendingTask, 500);
			
			lastAzimuth = azimuthDegrees;
        }
	}
	
	/**
	 * One-shot task that hands the stored sensor event to the external listener when the timer
	 * fires, on the timer's thread and not the main thread.
	 */
	class DelayedSensorTask extends TimerTask {
		
		SensorEvent event;
		
		public DelayedSensorTask(SensorEvent event) {
			this.event = event;
		}
		
		@Override
		public void run() {
			if (externalSensorListener != null) {
				externalSensorListener.onSensorChanged(event);
			}
			
			// Marks the task as finished after its single run.
			cancel();
		}
	}
}
