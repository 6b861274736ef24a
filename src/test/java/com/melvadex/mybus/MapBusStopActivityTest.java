/*
 * A single test builds a timetable with nodes at known distances from stop 1. It installs the test
 * timetable, adds two rows to the wezly table directly through SQLite, and reloads BusStopCache so
 * the screen sees them. It then opens MapBusStopActivity with mapMode 1 and centerMode 1 and calls
 * the map's click listener as a tap would. Finally it compares the set of marker positions with
 * the expected ones.
 */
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

/** The stops map marks the stops and nodes of the timetable file around a tapped point. */
@RunWith(RobolectricTestRunner.class)
public class MapBusStopActivityTest {

    @Test
    public void tapInPointModeMarksStopsWithDeparturesAndNodesWithinTheDistance() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TimetableTestDb.install(context);
        // Stop 1 has departures, stops 2 and 3 have none. A node 130 m from stop 1, another 3 km away.
        LatLng stop1 = StopCache.getInstance(context).findById(1).getLocation();
        // 0.001 degree of latitude is about 111 m, and adding the same longitude offset places the
        // node diagonally, about 130 m from stop 1.
        LatLng node = new LatLng(stop1.latitude + 0.001, stop1.longitude + 0.001);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(App.schedulesDbPath, null, SQLiteDatabase.OPEN_READWRITE);
        // Longitude is bound before latitude in each row, matching the table's column order. 'Far'
        // is 0.03 degree of latitude north, about 3.3 km, well beyond the 500 m distance.
        db.execSQL("INSERT INTO wezly VALUES (7, 'Near', ?, ?), (8, 'Far', ?, ?)",
                new Object[] {node.longitude, node.latitude, stop1.longitude, stop1.latitude + 0.03});
        db.close();
        // The cache already holds the file's nodes from install, so without reload the two new
        // rows would not be marked.
        BusStopCache.getInstance(context).reload();
        AppSettings.getInstance(context).setCityId(14);
        // The marking radius in metres. The tap is about 222 m from stop 1 and the near node is
        // about 130 m from the tap, so both lie inside it, while stop 2 at about 1 km and 'Far'
        // lie outside.
        AppSettings.getInstance(context).setMapDistance(500);

        MapBusStopActivity screen = Robolectric.buildActivity(MapBusStopActivity.class,
                new Intent(context, MapBusStopActivity.class).putExtra("mapMode", 1).putExtra("centerMode", 1))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = screen.map;

        // 220 m north of stop 1; stop 2 lies about 1 km away
        LatLng tap = new LatLng(stop1.latitude + 0.002, stop1.longitude);
        map.getOnMapClickListener().onMapClick(tap);

        Set<LatLng> marked = new HashSet<>();
        for (Marker marker : map.getMarkers()) {
            marked.add(marker.getPosition());
        }
        Set<LatLng> expected = new HashSet<>();
        expected.add(tap);
        expected.add(stop1);
        expected.add(node);
        // Expected are the tap's own marker, stop 1 and the near node. Stops 2 and 3 are excluded
        // because they have no departures, and 'Far' is excluded by distance.
        assertEquals(expected, marked);
        // A set collapses markers that share a position, so the count catches a stop or node that
        // was marked twice.
        assertEquals(3, map.getMarkers().size());
    }
}
