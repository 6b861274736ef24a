package com.melvadex.mybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.bus.api.MyBusApi;
import app.mybus.ui.Departure;

/** J16: the route map draws the route variant of a departure and the line's vehicles from the service. */
@RunWith(RobolectricTestRunner.class)
public class MapRouteActivityTest {
    private Context context;
    private StandInCity city;
    private ActivityController<MapRouteActivity> controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        city = new StandInCity(context, StandInCity.wednesday(10, 0));
        city.installTimetable(context);
    }

    @After
    public void tearDown() {
        // pausing ends the screen's vehicle polling, which would hold AsyncTask's serial executor
        if (controller != null) {
            controller.pause();
        }
        city.stop();
    }

    @Test
    public void drawsTheDeparturesRouteFromFirstToLastStopAndTheLinesVehicles() throws Exception {
        // line 1 from Dworzec PKP (stop 1) runs 1, 3, 8, 5 (Szpital)
        Departure departure = (Departure) MyBusApi.getInstance(context).getRealTimeTable(1).getDepartures().get(0);
        assertEquals("1", departure.getLineName());
        Intent intent = new Intent(context, MapRouteActivity.class)
                .putExtra("bus_stop_id", 1)
                .putExtra("departure_id", departure.getDepartureId())
                .putExtra("route_number", departure.getLineName())
                .putExtra("direction", departure.getHeadsign());
        controller = Robolectric.buildActivity(MapRouteActivity.class, intent).setup();
        MapRouteActivity screen = controller.get();
        waitFor(() -> screen.map != null && screen.routeOverlay != null && !screen.map.getPolylines().isEmpty()
                && !screen.markers.isEmpty());
        GoogleMap map = screen.map;

        StopCache stops = StopCache.getInstance(context);
        List<LatLng> route = new ArrayList<>();
        for (Polyline line : map.getPolylines()) {
            route.addAll(line.getPoints());
        }
        assertEquals(stops.findById(1).getLocation(), route.get(0));
        assertEquals(stops.findById(5).getLocation(), route.get(route.size() - 1));
        List<LatLng> marked = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            marked.add(marker.getPosition());
        }
        for (int stop : new int[] {1, 3, 8, 5}) {
            assertTrue("stop " + stop, marked.contains(stops.findById(stop).getLocation()));
        }
        for (MapObjects.StopInfoMarker vehicle : screen.markers) {
            assertEquals("1", vehicle.getData().getTitle());
            assertTrue(marked.contains(vehicle.getData().getPosition()));
        }
    }

    @Test
    public void routeOfAVehicleReplacesTheShownRoute() throws Exception {
        Departure departure = (Departure) MyBusApi.getInstance(context).getRealTimeTable(1).getDepartures().get(0);
        controller = Robolectric.buildActivity(MapRouteActivity.class,
                new Intent(context, MapRouteActivity.class).putExtra("bus_stop_id", 1)
                        .putExtra("departure_id", departure.getDepartureId())
                        .putExtra("route_number", departure.getLineName())
                        .putExtra("direction", departure.getHeadsign())).setup();
        MapRouteActivity screen = controller.get();
        waitFor(() -> screen.routeOverlay != null && !screen.markers.isEmpty());

        // the vehicle's actions, second entry: "route of this vehicle"
        screen.selectedVehicle = screen.markers.get(0);
        screen.showVehicleActions();
        AlertDialog actions = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(actions.getListView()).performItemClick(1);
        waitFor(() -> screen.vehicleRouteOverlay != null && !screen.map.getPolylines().isEmpty());
        assertNull(screen.routeOverlay);
        assertEquals(screen.vehicleRouteOverlay.getConnections().size(), screen.map.getPolylines().size());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
