/*
 * Main menu screen that routes button taps to the app's other screens and keeps the local
 * timetable database current. onCreate lays out the views, shows the timetable and app version,
 * opens the what's-new and city-info screens when their settings flags are set, and asks for
 * location permission. Each onResume starts TimetableLoadTask while AppSettings is not
 * initialized. The task pings the server, downloads a gzipped timetable when the local one is
 * missing or out of date, and replaces the database file. It then reopens the database on the UI
 * thread and refreshes the labels. A city chooser opened from the logo area stores the new city,
 * deletes the database and restarts the app through MainLoaderActivity.
 */
package com.melvadex.mybus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.bus.api.MyBusApi;
import app.db.TimetableDb;
import app.mybus.ui.AppSettings;
import app.mybus.ui.City;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class MainActivity extends Activity implements OnClickListener {
	/**
	 * At most one load task is referenced; it is cancelled when replaced or when the activity is
	 * destroyed.
	 */
	TimetableLoadTask loadTask;
	
	Button cieszynPonadlokalnaButton;
	Button cieszynDworzecButton;
	
	Button dispatcherInfoButton;
	Button zilinaBuyTicketButton;
	Button zilinaContactButton;
	
	Button busStopButton;
	Button routeButton;
	Button plannerButton;
	Button mapButton;
	Button qrCodeButton;
	Button configButton;
	Button aboutButton;
	Button privacyPolicyButton;
	Button feedbackButton;
	
	LinearLayout cieszynMenu;
	LinearLayout dispatcherMenu;
	LinearLayout zilinaMenu;
	
	RelativeLayout logosLayout;
	ImageView taranLogo;
	ImageView rgLogo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		// This must come before the following calls, because they look up views in this layout
		// with findViewById.
		setContentView(R.layout.main);
	        
        initViews();
        updateVersionInfo();
        showWhatsNewIfUpdated();
        showCityInfoIfNeeded();
        requestLocationPermission();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (loadTask != null) {
			// With cancel(true) the background thread is interrupted if it is running, and
			// onPostExecute is not called.
			loadTask.cancel(true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// While settings are not initialized, every return to this screen starts a fresh server
		// check.
		if (!AppSettings.getInstance(this).isInitialized()) {
			startLoadTask();
		}
	}		
		
    /**
     * Binds each button and the logo views to this activity's onClick, and shows the city-specific
     * menus for the stored city id.
     */
    public void initViews() {
		cieszynPonadlokalnaButton = findViewById(R.id.bCieszynPonadlokalna);
		cieszynDworzecButton = findViewById(R.id.bCieszynDworzec);
		cieszynDworzecButton = findViewById(R.id.bCieszynDworzec);
		busStopButton = findViewById(R.id.bBusStop);
		routeButton = findViewById(R.id.bRoute);
		plannerButton = findViewById(R.id.bPlanner);
		mapButton = findViewById(R.id.bMap);
		qrCodeButton = findViewById(R.id.bQRCode);
		configButton = findViewById(R.id.bConfig);
		aboutButton = findViewById(R.id.bAbout);
		privacyPolicyButton = findViewById(R.id.bPrivacyPolicy);
		feedbackButton = findViewById(R.id.bFeedback);
		
		dispatcherInfoButton = findViewById(R.id.bDispatcherInfo);
		
		zilinaBuyTicketButton = findViewById(R.id.bZilinaKupBilet);
		zilinaContactButton = findViewById(R.id.bZilinaDanePrzewoznika);
						
		cieszynPonadlokalnaButton.setOnClickListener(this);
		cieszynDworzecButton.setOnClickListener(this);
		busStopButton.setOnClickListener(this);
		routeButton.setOnClickListener(this);
		plannerButton.setOnClickListener(this);
		mapButton.setOnClickListener(this);
		qrCodeButton.setOnClickListener(this);
		configButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
		privacyPolicyButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
		
		dispatcherInfoButton.setOnClickListener(this);
		
		zilinaBuyTicketButton.setOnClickListener(this);
		zilinaContactButton.setOnClickListener(this);
		
		cieszynMenu = findViewById(R.id.llCieszynMenu);
		
		// The Cieszyn menu is shown only for city id 46.
		cieszynMenu.setVisibility(AppSettings.getInstance(this).getCityId() == 46 ? 
				View.VISIBLE 
				: View.GONE);
		
		dispatcherMenu = findViewById(R.id.llDispatcherMenu);
		
		// The dispatcher menu is shown for city 53, or for any city whose database enables
		// dispatcher messages.
		dispatcherMenu.setVisibility(
				AppSettings.getInstance(this).getCityId() == 53 
					|| TimetableDb.getInstance().isDispatcherMessagesEnabled() ? 
						View.VISIBLE 
						: View.GONE);
		
		zilinaMenu = findViewById(R.id.llZilinaMenu);
		zilinaMenu.setVisibility(AppSettings.getInstance(this).getCityId() == 53 ? 
				View.VISIBLE 
				: View.GONE);
		
		// A tap on the logo area opens the city chooser; a tap on either logo image opens that
		// company's info dialog.
		logosLayout = findViewById(R.id.rlLogos);
		logosLayout.setOnClickListener(this);
		
		taranLogo = findViewById(R.id.ivTaran);
		taranLogo.setOnClickListener(this);
		rgLogo = findViewById(R.id.ivRg);
		rgLogo.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		Intent mapIntent;
		
		// Picks the action from the id of the tapped view; ids not listed fall to the default
		// branch and do nothing.
		switch (view.getId()) {
			case R.id.bBusStop:
				startActivity(new Intent(this, BusStopTabActivity.class));				
				break;
			case R.id.bRoute:
				startActivity(new Intent(this, RouteListTabActivity.class));
				break;
			case R.id.bPlanner:
				// The planner opens only when the database enables it and settings are not
				// initialized; otherwise a toast or an HTML dialog explains why.
				if (TimetableDb.getInstance().isTripPlannerEnabled()) {
					if (AppSettings.getInstance(this).isInitialized()) {
						Toast.makeText(this, R.string.planner_only_online, Toast.LENGTH_SHORT).show();
					} else {
						startActivity(new Intent(this, TripPlannerActivity.class));
					}
				} else { 
					TransitUtils.showHtmlDialog(this, R.string.planner_only_when_city_has_www, false);
				}
				
				break;
			case R.id.bMap:
				mapIntent = new Intent(this, MapBusStopActivity.class);
				// The map screen receives the stored map and centre modes as extras.
				mapIntent.putExtra("mapMode", AppSettings.getInstance(this).getMapMode());
				mapIntent.putExtra("centerMode", AppSettings.getInstance(this).getCenterMode());
				startActivity(mapIntent);
				break;
			case R.id.bConfig:
				startActivity(new Intent(this, AppSettingsActivity.class));
				break;
			case R.id.bQRCode:
				startActivity(new Intent(this, QRCodeActivity.class));
				break;
			case R.id.bAbout:
				startActivity(new Intent(this, AboutActivity.class));
				break;
			case R.id.bPrivacyPolicy:
				startActivity(new Intent(this, PrivacyPolicyActivity.class));
				break;
			case R.id.bFeedback:
				startActivity(new Intent(this, FeedbackActivity.class));
				break;
			case R.id.bDispatcherInfo:
				startActivity(new Intent(this, DispatcherMsgActivity.class));
				break;
			case R.id.bCieszynPonadlokalna:
				startActivity(new Intent(this, CieszynPonadlokalnaActivity.class));
				break;
			case R.id.bCieszynDworzec:
				startActivity(new Intent(this, CieszynDworzecActivity.class));
				break;
			case R.id.bZilinaKupBilet:
				startActivity(new Intent(this, ZilinaBuyTicketActivity.class));
				break;
			case R.id.bZilinaDanePrzewoznika:
				startActivity(new Intent(this, ZilinaContactInfoActivity.class));
				break;
			case R.id.rlLogos:
				showCityChooser();
				break;
			case R.id.ivTaran:
				TransitUtils.showHtmlDialog(this, R.string.company_info_taran, true);
				break;
			case R.id.ivRg:
				TransitUtils.showHtmlDialog(this, R.string.company_info_rg, true);
				break;
			default:
				break;
		}
	}

	/**
	 * The permission result is not used here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
	
	/**
	 * Background timetable check whose Integer result is 1 when a new database file was written
	 * and 0 otherwise.
	 */
	private class TimetableLoadTask extends AsyncTask<Void, Integer, Integer> {
		
		@Override
		protected void onPostExecute(Integer result) {
			onLoadFinished(result);
		}		

		@Override
		protected void onProgressUpdate(Integer... values) {
			publishLoadProgress(values);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return loadTimetableData(params);
		}

		/**
		 * Downloads only after a successful ping, and only when the database is missing or not
		 * open, or when the server's comparison with the local version id and generation returns
		 * false.
		 */
		protected Integer loadTimetableData(Void... params) {
			int result = 0;
			
			boolean downloadNewTimetable = false;
			
			try {
				if (MyBusApi.getInstance(getApplicationContext()).pingServer()) {
					try {
						if (!TimetableDb.getInstance().databaseExists()
								|| !TimetableDb.getInstance().isOpen()) {						
							downloadNewTimetable = true;
						} else {
							int versionId = TimetableDb.getInstance().getVersionId();
							int generation = TimetableDb.getInstance().getGeneration();
							
							if (!MyBusApi.getInstance(getApplicationContext()).compareScheduleFile(versionId, generation)) {
								downloadNewTimetable = true;
							}
						}
						
						// download
						if (downloadNewTimetable) {
							// The whole response is read into memory in 1 KB chunks before
							// decompression.
							byte[] buffer = new byte[1024];
							int byteRead;
							
							// get schedule input stream
							InputStream is = MyBusApi.getInstance(getApplicationContext()).getScheduleFile();
							
							MyBusApi.getInstance(getApplicationContext()).markScheduleDownloaded();
							
							ByteArrayOutputStream baos = new ByteArrayOutputStream();							
							try {
								while ((byteRead = is.read(buffer)) != -1) {
									baos.write(buffer, 0, byteRead);
								}
							} finally {
								// The stream is closed in the finally block even when a read fails
								// part way.
								is.close();
							}
							byte[] responseBytes = baos.toByteArray();
							
							GZIPInputStream gzipStream = TransitUtils.openGzipStream(responseBytes);
							
							// delete old db, only once the new one is here
							TimetableDb.getInstance().delete();
					        TimetableDb.getInstance().copyToFile(gzipStream);
							
							result = 1;
						}
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		/**
		 * Runs on the UI thread. Nothing changes when the result is 0.
		 */
		protected void onLoadFinished(Integer result) {
			super.onPostExecute(result);
			
			if (result == 1) {
				// re-open db
				TimetableDb.getInstance().open();
				// re-init the cache
				StopCache.getInstance(getApplicationContext()).reload();
				
				updateVersionInfo();
			}
		}

		protected void publishLoadProgress(Integer... progress) {
			// The progress values are passed to nothing.
			super.onProgressUpdate();
		}
	}

	private void showCityInfoIfNeeded() {
    	// The flag is cleared before the screen starts, so city info is shown once for each time
    	// the flag is set.
    	if (AppSettings.getInstance(this).isShowCityInfo()) {
    		AppSettings.getInstance(getApplicationContext()).setShowCityInfo(false);    		
    		startActivity(new Intent(this, CityInfoActivity.class));
    	}
	}

	private void showCityChooser() {	
		// The adapter is built from the same list, so the dialog's item index selects the matching
		// city.
		final List<City> cities = CityRegistry.getInstance(getApplicationContext()).getCities();
		
	    AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
	    
	    CityInfoAdapter arrayAdapter = new CityInfoAdapter(this, R.layout.city_list_item, cities);
	    
	    builderSingle.setTitle(R.string.city_choose);
	    builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	City selectedCity = cities.get(which);
	        	int cityId = selectedCity.getId();
	        	
                AppSettings.getInstance(getApplicationContext()).setCityId(cityId);
                AppSettings.getInstance(getApplicationContext()).setShowCityInfo(true);
                
                // delete db
                if (TimetableDb.getInstance().databaseExists()) {
                	TimetableDb.getInstance().delete();
                }
                
                // restart app
                Intent intent = new Intent(MainActivity.this, MainLoaderActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // CLEAR_TASK with NEW_TASK removes the current task, this screen included, so the
                // app restarts from the loader.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.startActivity(intent);
	        }
	    });
	    	    
	    builderSingle.show();
	}

	private void startLoadTask() {		
		// Any earlier task is cancelled first, so only the newest one can replace the database and
		// refresh the labels.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		
		loadTask = new TimetableLoadTask();
		loadTask.execute();
	}

	private void requestLocationPermission() {
        // Asks only when neither location permission is granted, and requests both under request
        // code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) 
        		!= PackageManager.PERMISSION_GRANTED
        		&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) 
        				!= PackageManager.PERMISSION_GRANTED) {

        	// check if rationale code needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // show rationale, then request again
            	Toast.makeText(this, R.string.permissions_rationale_gps, Toast.LENGTH_LONG).show();
            }
            // request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        }
	}
	
	private void showWhatsNewIfUpdated() {
		String versionNumber = TransitUtils.getAppVersionName(this);
		
		// One boolean setting per app version name; while it is true the what's-new screen opens,
		// and it is cleared first so the screen shows only once for that version.
		String versionSettingName = "version_" + versionNumber;
		
		if (AppSettings.getInstance(this).getBooleanSetting(versionSettingName)) {
			AppSettings.getInstance(this).setBooleanSetting(versionSettingName, false);
			
			Intent whatsNewIntent = new Intent(this, WhatsNewActivity.class);
			whatsNewIntent.putExtra("latestVersionNr", versionNumber);
			startActivity(whatsNewIntent);
		}
	}
	
	private void updateVersionInfo() {
		TextView appModeTextView = findViewById(R.id.tvAppMode);
		// The mode label is chosen from the initialized flag in AppSettings.
		appModeTextView.setText(AppSettings.getInstance(this).isInitialized() ? 
				R.string.offline_mode
				: R.string.online_mode);
		
		TextView rjVersionTextView = findViewById(R.id.tvRjVersion);
		// Builds the timetable label as the localized "valid from" text, a colon, the database's
		// validity date, then " v." and its generation.
		rjVersionTextView.setText(
				getResources().getString(R.string.rj_valid_from)
					+ ": " + TimetableDb.getInstance().getValidFrom()
					+ " v." + TimetableDb.getInstance().getGeneration()
					);
		
		TextView appVersionTextView = findViewById(R.id.tvAppVersion);
		TransitUtils.showVersion(this, appVersionTextView);
		
		TextView cityNameView = findViewById(R.id.tvCityName);
		TransitUtils.showCurrentCityName(this, cityNameView);
	}
}
