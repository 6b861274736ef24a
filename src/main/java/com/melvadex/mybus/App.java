/*
 * Application object that registers itself as an observer of the whole process lifecycle and
 * reacts to its events. On creation it records the schedules database path in a static field and
 * clears the stored worker log. On start it creates the speech announcer only when the start mode
 * is BLIND. On each resume it enqueues the dispatcher-message worker again, and on stop it shuts
 * the announcer down if one exists.
 */
package com.melvadex.mybus;

import android.app.Application;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.melvadex.mybus.dispatcherMsg.DownloadDispatcherMessagesWorker;

import app.mybus.ui.AppSettings;
import app.mybus.ui.SpeechAnnouncer;

import java.util.concurrent.TimeUnit;

public class App extends Application implements LifecycleObserver {
	
	public static String schedulesDbPath;
	
	public static BusData.Trip selectedTrip; 
	
	@Override public void onCreate() {
		super.onCreate();
		// Process lifecycle events are sent for the app as a whole, not per activity, so the
		// handlers below follow the app going to and from the foreground.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);		
	}
	
	@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
	public void appCreate() {
		Log.d("myBus Online", "appCreate: ");
		// Static, so other classes can read it without a context; it stays null until this handler
		// runs.
		schedulesDbPath = getDatabasePath("schedules.db").getPath();
		// clear the worker log
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("log_workmanager", "").apply();
	}
	
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void appStart() {
		Log.d("myBus Online", "appStart: ");
		if (AppSettings.getInstance(this).getAppStartMode().equals("BLIND")) {
			SpeechAnnouncer.init(this);
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	public void appResume() {
		Log.d("myBus Online", "appResume: ");
		scheduleDispatcherCheck();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	public void appPause() {
		Log.d("myBus Online", "appPause: ");
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void appStop() {
		Log.d("myBus Online", "appStop: ");
		// The null check covers runs where appStart did not create an announcer because the mode
		// was not BLIND.
		if (SpeechAnnouncer.getInstance() != null) {
			SpeechAnnouncer.getInstance().shutdown();
		}
	}
	
	// schedule periodic worker that downloads dispatcher messages, replacing any queued one
	private void scheduleDispatcherCheck() {
		// WorkManager raises periodic intervals below its 15-minute minimum to that minimum, so
		// the job does not actually run every 5 minutes.
		PeriodicWorkRequest dispatcherCheckRequest = new PeriodicWorkRequest.Builder(DownloadDispatcherMessagesWorker.class, 5, TimeUnit.MINUTES)
																.build();
		WorkManager workManager = WorkManager.getInstance(this);
		// REPLACE cancels any existing work under this unique name and enqueues this request, so
		// repeated resumes leave a single periodic job whose schedule restarts each time.
		workManager.enqueueUniquePeriodicWork("checkDispatcherMessages", ExistingPeriodicWorkPolicy.REPLACE, dispatcherCheckRequest);
	}
}
