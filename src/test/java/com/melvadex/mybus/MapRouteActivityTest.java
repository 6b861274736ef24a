/*
 * Tests of the route map screen, run against a StandInCity set up before each test with
 * StandInCity.wednesday(10, 0) and its timetable installed. Departures are read through MyBusApi
 * and passed to MapRouteActivity as intent extras. The tests then poll the map's polylines, the
 * route overlays and the screen's vehicle markers until the background loading shows up. The
 * activity controller is kept in a field so tearDown can pause the screen before the city's
 * services stop, which ends the vehicle polling that would otherwise hold the shared executor for
 * the next test.
 */
package com.melvadex.mybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.bus.api.MyBusApi;
import app.mybus.ui.Departure;

/** The route map draws the route variant of a departure and the line's vehicles from the service. */
@RunWith(RobolectricTestRunner.class)
public class MapRouteActivityTest {
    private Context context;
    private StandInCity city;
    /**
     * Stays null in a test that fails before building the screen, which is why tearDown checks it.
     */
    private ActivityController<MapRouteActivity> controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        city = new StandInCity(context, StandInCity.wednesday(10, 0));
        // Each test gets a fresh city and timetable, because the servers are stopped after every
        // test.
        city.installTimetable(context);
    }

    @After
    public void tearDown() {
        // pausing ends the screen's vehicle polling, which would hold AsyncTask's serial executor
        if (controller != null) {
            // Runs before city.stop(), so polling does not continue against services that are no
            // longer running.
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
        // The map, the route overlay, at least one polyline and at least one vehicle marker each
        // arrive through separate asynchronous steps, so all four must be present before any
        // check.
        waitFor(() -> screen.map != null && screen.routeOverlay != null && !screen.map.getPolylines().isEmpty()
                && !screen.markers.isEmpty());
        GoogleMap map = screen.map;

        StopCache stops = StopCache.getInstance(context);
        List<LatLng> route = new ArrayList<>();
        // The polylines' points are joined in the map's order, so the first point is the start of
        // the first leg and the last point is the end of the final leg: stop 1 and stop 5.
        for (Polyline line : map.getPolylines()) {
            route.addAll(line.getPoints());
        }
        assertEquals(stops.findById(1).getLocation(), route.get(0));
        assertEquals(stops.findById(5).getLocation(), route.get(route.size() - 1));
        List<LatLng> marked = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            marked.add(marker.getPosition());
        }
        // Each stop of the variant, 1, 3, 8 and 5, must carry a marker at its cached location.
        for (int stop : new int[] {1, 3, 8, 5}) {
            assertTrue("stop " + stop, marked.contains(stops.findById(stop).getLocation()));
        }
        for (MapObjects.VehicleMarker vehicle : screen.markers) {
            assertEquals("1", vehicle.getData().getTitle());
            assertTrue(marked.contains(vehicle.getData().getPosition()));
        }

        // the route taken off the map and put back draws its stops again
        screen.routeOverlay.setMap(null);
        // After the overlay is removed and added again, it must add back exactly its markers, no
        // duplicates and none missing, so the count and the positions match the earlier list.
        screen.routeOverlay.setMap(map);
        List<LatLng> again = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            again.add(marker.getPosition());
        }
        assertEquals(marked.size(), again.size());
        assertTrue(again.containsAll(marked));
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
        // The vehicle's actions need a vehicle marker, so the test waits for at least one.
        waitFor(() -> screen.routeOverlay != null && !screen.markers.isEmpty());

        // the vehicle's timetable closed with the back key: polling goes back to positions
        screen.selectedVehicle = screen.markers.get(0);
        // Opens the timetable of the first vehicle marker, which is set as selected on the line
        // above.
        screen.showVehicleTimetable();
        assertTrue(screen.timetableOpen);
        // The back key on the timetable dialog must clear timetableOpen once the looper has run
        // the dismissal.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.timetableOpen);

        // the vehicle's actions, second entry: "route of this vehicle"
        screen.showVehicleActions();
        AlertDialog actions = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Position 1 is the dialog's second entry, the one that loads this vehicle's route.
        shadowOf(actions.getListView()).performItemClick(1);
        waitFor(() -> screen.vehicleRouteOverlay != null && !screen.map.getPolylines().isEmpty());
        // The departure's route is dropped when the vehicle's route replaces it.
        assertNull(screen.routeOverlay);
        // One polyline per connection of the vehicle's route shows that no lines of the earlier
        // route remain.
        assertEquals(screen.vehicleRouteOverlay.getConnections().size(), screen.map.getPolylines().size());
    }

    @Test
    public void locationFollowedAgainAfterPauseAndResume() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A fix is set before the screen is built, so a location already exists when following
        // starts.
        shadowOf(manager).simulateLocation(location(52.03, 23.12));
        controller = Robolectric.buildActivity(MapRouteActivity.class,
                new Intent(context, MapRouteActivity.class).putExtra("map_mode", 2)).setup();
        MapRouteActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Turns on following the user's location.
        screen.findViewById(R.id.btLocation).performClick();

        // Following must survive the pause, during which location updates may be dropped, and be
        // restored on resume.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager).simulateLocation(location(52.04, 23.14));
        shadowOf(Looper.getMainLooper()).idle();
        // The marker follows the fix given after the resume, which shows the updates were
        // registered again.
        assertEquals(new LatLng(52.04, 23.14), screen.userLocationMarker.getPosition());
    }

    /** A GPS fix at the given place, now. */
    static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The current time gives the fix a fresh timestamp.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 100 ms, about ten seconds. Each round sleeps before idling, so work
        // from background threads has time to post its results.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails the test instead of passing without
        // notice.
        assertTrue(condition.getAsBoolean());
    }
}
