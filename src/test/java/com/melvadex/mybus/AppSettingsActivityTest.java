package com.melvadex.mybus;

import android.content.Intent;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.TimetableDb;
import app.mybus.ui.AppSettings;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {

    /** The settings list the cities and start modes; a new city drops the timetable and restarts the loader. */
    @Test public void cityChangeRestartsLoader() throws Exception {
        // AppSettings keeps the preferences of the first test's Application; the screen writes this test's
        java.lang.reflect.Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setCityId(14);
        TimetableTestDb.install(RuntimeEnvironment.getApplication());

        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        ListPreference city = (ListPreference) activity.findPreference("cityId2");
        assertEquals(CityRegistry.getInstance(activity).getCityCount(), city.getEntries().length);
        ListPreference mode = (ListPreference) activity.findPreference("appStartMode");
        assertEquals(Arrays.asList("ASK", "ONLINE", "OFFLINE", "BLIND"), Arrays.asList(mode.getEntryValues()));

        mode.setValue("BLIND");
        city.setValue("4");

        assertEquals(4, settings.getCityId());
        assertFalse(TimetableDb.getInstance().databaseExists());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainLoaderActivity.class.getName(), restart.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // the loader restarted in blind mode opens the blind screen with its speech engine
        MainLoaderActivity loader = Robolectric.buildActivity(MainLoaderActivity.class, restart).setup().get();
        Robolectric.buildActivity(BlindMainListGpsActivity.class, shadowOf(loader).getNextStartedActivity()).setup();

        // back on the settings with the new city's timetable, another change keeps that timetable
        TimetableTestDb.install(RuntimeEnvironment.getApplication());
        mode.setValue("ONLINE");
        assertTrue(TimetableDb.getInstance().databaseExists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
