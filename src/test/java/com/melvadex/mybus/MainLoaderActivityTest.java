package com.melvadex.mybus;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import androidx.startup.InitializationProvider;

import app.db.TimetableDb;
import app.mybus.ui.AppSettings;
import app.mybus.ui.City;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainLoaderActivityTest {

    /** Fresh install, launched from the launcher: the city chooser with every city comes first. */
    @Test public void freshInstallShowsCityChooser() {
        // Robolectric does not create the manifest's providers: start androidx.startup as the system does.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.melvadex.mybus.androidx-startup");
        // a fresh install: no city, no timetable, start mode as applyDefaults first writes it (the app's singletons outlive a test)
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setCityId(0);
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setAppStartMode("ASK");
        TimetableDb.getInstance().delete();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainLoaderActivity.class);
        Robolectric.buildActivity(MainLoaderActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.city_choose),
                shadowOf(dialog).getTitle().toString());
        ListAdapter adapter = dialog.getListView().getAdapter();
        CityRegistry cities = CityRegistry.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(cities.getCityCount(), adapter.getCount());
        City first = (City) cities.getCities().get(0);
        TextView name = adapter.getView(0, null, dialog.getListView()).findViewById(R.id.tvCityName);
        assertEquals(first.getName(), name.getText().toString());
    }
}
