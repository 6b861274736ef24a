/*
 * Settings screen built from a preference XML resource, with the city list filled at runtime from
 * the city registry. The city id and start mode are captured in onCreate, and a shared-preferences
 * listener, registered only while the screen is resumed, compares later values with them. When the
 * city id differs, the timetable database is deleted, a city-changed flag is set, the captured id
 * is updated and the loader activity is started. A restart notice is shown on any preference
 * change while either the captured or the current start mode is BLIND.
 */
package com.melvadex.mybus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.mybus.ui.AppSettings;
import app.mybus.ui.City;
import app.db.TimetableDb;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class AppSettingsActivity extends PreferenceActivity {

	/**
	 * City id at onCreate or at the last detected change; the listener compares the stored setting
	 * with it to spot a new city.
	 */
	private int savedCityId = 0;
	/**
	 * Start mode at onCreate and never updated afterwards, so a switch away from BLIND still
	 * triggers the restart notice.
	 */
	private String savedUiMode = null;
	
	/**
	 * Entries and entry values are parallel arrays: index i holds a city's name and its id as a
	 * decimal string, e.g. a city with id 12 at index 0 gives entries[0] = its name and values[0]
	 * = "12". An empty registry gives an empty list.
	 */
	private void populateCityList() {
		List<City> bsdList = new ArrayList<City>();
		CityRegistry.getInstance(getApplicationContext()).copyCitiesTo(bsdList);

		final int SIZE = bsdList.size();
		CharSequence[] cities = new CharSequence[SIZE];
		CharSequence[] ids = new CharSequence[SIZE];
		for (int i=0; i<SIZE; i++) {
			cities[i] = bsdList.get(i).getName();
			ids[i] = Integer.toString(bsdList.get(i).getId());
		}
		// The key must match the ListPreference in the XML resource; if findPreference returns
		// null, setEntries throws.
		ListPreference cityPref = (ListPreference) findPreference("cityId2");
		cityPref.setEntries(cities);
		cityPref.setEntryValues(ids);
	}
	
	// hide app category from prefs for city 40
	@SuppressWarnings("deprecation")
	private void hideAppCategory(){
		int cityId = AppSettings.getInstance(this).getCityId();
		if (cityId == 40) {
			PreferenceScreen screen = (PreferenceScreen) findPreference("preferenceScreen");
			PreferenceCategory app = (PreferenceCategory) findPreference("app");
			screen.removePreference(app);
		}
	}
	
	/**
	 * Starts the loader activity with the MAIN action and HOME category; this settings screen
	 * itself is not finished here.
	 */
	private void restartToHome() {
		Intent change = new Intent(this, MainLoaderActivity.class);
		change.setAction(Intent.ACTION_MAIN);
		change.addCategory(Intent.CATEGORY_HOME);
		startActivity(change);		
	}
	
    /**
     * Fires on any preference change, not only the city. The city id is compared with the value
     * captured in onCreate, or at the last city change.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
    		if (savedCityId != AppSettings.getInstance(AppSettingsActivity.this).getCityId()) {
    			// city changed, drop the current timetable database
    			TimetableDb db = TimetableDb.getInstance();
    			// Deletes only when a database file exists for the old city.
    			if (db.databaseExists()) {
    				db.delete();
    			}
				
				AppSettings.getInstance(AppSettingsActivity.this).setCityChanged(true);
				// Moving the baseline to the new id before restarting means later preference
				// changes on this screen do not delete the database again.
				savedCityId = AppSettings.getInstance(AppSettingsActivity.this).getCityId();

				restartToHome();	    			
    		}
    		
    		// savedUiMode is set in onCreate before onResume registers the listener, so it is not
    		// null here. Example: BLIND to ONLINE matches the first test and ONLINE to BLIND the
    		// second, so either switch shows the toast; unrelated changes also show it while
    		// either mode is BLIND.
    		if (savedUiMode.equals("BLIND") || AppSettings.getInstance(AppSettingsActivity.this).getAppStartMode().equals("BLIND")) {
        		Toast.makeText(AppSettingsActivity.this, getString(R.string.restart_app), Toast.LENGTH_SHORT).show();	
    		} 
        }  
    };

	@SuppressWarnings("deprecation")
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		addPreferencesFromResource(R.xml.app_settings);
		getListView().setBackgroundColor(Color.TRANSPARENT);
		getListView().setCacheColorHint(0);
		getListView().setBackgroundResource(R.drawable.gradient_bg);
		// Both baselines are taken before the listener is registered in onResume, so the first
		// callback compares against the values seen when the screen opened.
		savedCityId = AppSettings.getInstance(this).getCityId();
		savedUiMode = AppSettings.getInstance(this).getAppStartMode();
		
		hideAppCategory();
		
		populateCityList();
		
		applyWindowInsets();
	}

	@Override protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the listener only reacts while this screen
		// is in the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
	}

	@SuppressWarnings("deprecation")
	@Override protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
	}
	
	/**
	 * Pads the content view by the system bar insets so preferences are not drawn under the status
	 * or navigation bars; returning the insets unconsumed leaves them available to child views.
	 */
	private void applyWindowInsets() {
	    View contentView = findViewById(android.R.id.content);
	    if (contentView != null) {
	        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
	            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
	            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
	            return insets;
	        });
	    }
	}
}
