package com.melvadex.mybus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import app.mybus.ui.AppSettings;
import app.mybus.ui.BusStopCache;

/** J15: the stops map marks the stops and nodes of the timetable file around a tapped point. */
@RunWith(RobolectricTestRunner.class)
public class MapBusStopActivityTest {

    @Test
    public void tapInPointModeMarksStopsWithDeparturesAndNodesWithinTheDistance() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TimetableTestDb.install(context);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(App.schedulesDbPath, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO wezly VALUES (7, 'Dworzec', 22.561, 51.241), (8, 'Petla', 22.58, 51.26)");
        db.close();
        BusStopCache.getInstance(context).reload();
        AppSettings.getInstance(context).setCityId(14);
        AppSettings.getInstance(context).setMapDistance(1000);

        MapBusStopActivity screen = Robolectric.buildActivity(MapBusStopActivity.class,
                new Intent(context, MapBusStopActivity.class).putExtra("mapMode", 1).putExtra("centerMode", 1))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = screen.map;

        // Stop 1 (51.24, 22.56) has departures and lies about 660 m away; stop 2 is as near but has
        // none; stop 3 and node 8 are 2 km away.
        LatLng tap = new LatLng(51.245, 22.565);
        map.getOnMapClickListener().onMapClick(tap);
        for (Object o : StopCache.getInstance(context).getItems()) { BusStop b = (BusStop) o; System.out.println("DBG " + b.getId() + " " + b.isActive() + " " + b.distanceTo(tap) + " " + b.getLocation()); }
        System.out.println("DBG dist " + screen.searchDistance + " markers " + screen.stopMarkers.size());

        Set<LatLng> marked = new HashSet<>();
        for (Marker marker : map.getMarkers()) {
            marked.add(marker.getPosition());
        }
        Set<LatLng> expected = new HashSet<>();
        expected.add(tap);
        expected.add(new LatLng(51.24, 22.56));
        expected.add(new LatLng(51.241, 22.561));
        assertEquals(expected, marked);
        assertEquals(3, map.getMarkers().size());
    }
}
