/*
 * Tests the trip planner flow against a test timetable database and a StandInCity service whose
 * clock is fixed at 9:00. Each test drives activities through Robolectric controllers and hands on
 * intents and results between them by hand. Each test also reads saved connections through the
 * TransitStore singleton. setUp empties the history and favourites for the city before each test,
 * and tearDown stops the city. find and waitFor reach inside the date dialog and wait for lists
 * that fill after the activity starts.
 */
package com.melvadex.mybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import app.db.TransitStore;
import app.mybus.ui.StopInfo;

/** Plan a trip between two stops at a picked time, list the connections, open one, keep it as a favourite. */
@RunWith(RobolectricTestRunner.class)
public class TripPlannerTest {
    private Context context;
    private StandInCity city;
    private int cityId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The timetable database is installed before the city and store are used, so that stop ids
        // 1 and 3 later resolve to "Dworzec (01)" and "Petla (03)".
        TimetableTestDb.install(context);
        // This 9:00 clock is the "now" that the arrive-by check at the end of
        // planListDetailAndFavourite subtracts.
        city = new StandInCity(context, StandInCity.wednesday(9, 0));
        // Every store query and delete below is scoped by this id.
        cityId = city.server.getCityId();
        // saved connections start empty
        TransitStore store = TransitStore.getInstance(context);
        // Clearing both lists lets the tests count rows from zero, for example exactly one
        // favourite and one history row in savedConnectionsAreReusedAndDeleted.
        for (Object c : store.getHistoryConnections(cityId, null)) {
            store.deleteHistoryConnection(cityId, ((StopInfo) c).getTransitId());
        }
        for (Object c : store.getFavoriteConnections(cityId, null)) {
            store.deleteFavoriteConnection(cityId, ((StopInfo) c).getTransitId());
        }
    }

    @After
    public void tearDown() {
        // Stops the service so that the next setUp starts a fresh one.
        city.stop();
    }

    @Test
    public void planListDetailAndFavourite() throws Exception {
        ActivityController<TripPlannerActivity> controller = Robolectric.buildActivity(TripPlannerActivity.class).setup();
        TripPlannerActivity planner = controller.get();
        EditText from = planner.findViewById(R.id.etTripFrom);
        EditText to = planner.findViewById(R.id.etTripTo);

        // searching before both ends are set only asks for them
        planner.findViewById(R.id.bPlannerSearch).performClick();
        // Nothing has been started yet, so the only effect checked is the toast asking for the
        // start stop.
        assertEquals(context.getString(R.string.planner_fill_from), ShadowToast.getTextOfLatestToast());

        // both ends come from the stop picker
        from.performClick();
        // The planner starts the picker for a result, so the reply must be delivered by hand with
        // receiveResult.
        Intent pickFrom = shadowOf(planner).getNextStartedActivityForResult().intent;
        assertEquals(BusStopTabActivity.class.getName(), pickFrom.getComponent().getClassName());
        assertTrue(pickFrom.getBooleanExtra("selectionMode", false));
        // Stop id 1 comes back as the result extra, and the planner fills the field with that
        // stop's display name.
        shadowOf(planner).receiveResult(pickFrom, Activity.RESULT_OK, new Intent().putExtra("bus_stop_id", 1));
        to.performClick();
        Intent pickTo = shadowOf(planner).getNextStartedActivityForResult().intent;
        shadowOf(planner).receiveResult(pickTo, Activity.RESULT_OK, new Intent().putExtra("bus_stop_id", 3));
        assertEquals("Dworzec (01)", from.getText().toString());
        assertEquals("Petla (03)", to.getText().toString());

        // Wednesday 16 December 2026, 9:30, picked in the date and time dialog
        planner.findViewById(R.id.etTripDateTime).performClick();
        // The dialog holds a picker built from a DatePicker and a TimePicker, so find searches its
        // decor view for each.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker date = find(dialog.getWindow().getDecorView(), DatePicker.class);
        TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
        // The month argument is zero-based, so 11 shows up as 12 in the field.
        date.updateDate(2026, 11, 16);
        time.setHour(9);
        time.setMinute(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets any work posted by the OK click finish before the field is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The field shows day-month-year and 24-hour time separated by three spaces. The extras
        // below carry the same moment as year-month-day and HH:mm.
        assertEquals("16-12-2026   09:30", ((EditText) planner.findViewById(R.id.etTripDateTime)).getText().toString());

        planner.findViewById(R.id.bPlannerSearch).performClick();
        Intent search = shadowOf(planner).getNextStartedActivity();
        assertEquals(TripListActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("2026-12-16", search.getStringExtra("trip_when_date"));
        assertEquals("09:30", search.getStringExtra("trip_when_time"));
        // Starting a search also records the from/to pair in history.
        assertNotNull(TransitStore.getInstance(context).findHistoryConnection(cityId, "Dworzec (01)", "Petla (03)"));

        // the connections of the stand-in service
        ActivityController<TripListActivity> listController = Robolectric.buildActivity(TripListActivity.class, search).setup();
        TripListActivity trips = listController.get();
        ListView list = trips.getListView();
        // Rows arrive only after the list activity has started, so the test polls instead of
        // reading the adapter at once.
        waitFor(() -> list.getAdapter().getCount() > 0);
        // A null convertView makes the adapter inflate a new row for position 0.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.tvStartHour)).getText().length() > 0);

        // the star keeps the pair as a favourite and a second tap removes it
        trips.findViewById(R.id.ibFavorite).performClick();
        StopInfo favourite = TransitStore.getInstance(context).findFavoriteConnection(cityId, "Dworzec (01)", "Petla (03)");
        assertNotNull(favourite);
        trips.findViewById(R.id.ibFavorite).performClick();
        assertNull(TransitStore.getInstance(context).findFavoriteConnection(cityId, "Dworzec (01)", "Petla (03)"));
        assertEquals(context.getString(R.string.favorite_transit_removed), ShadowToast.getTextOfLatestToast());

        // a tap opens the connection's legs
        list.performItemClick(row, 0, 0);
        Intent detail = shadowOf(trips).getNextStartedActivity();
        assertEquals(TripDetailActivity.class.getName(), detail.getComponent().getClassName());
        TripDetailActivity legs = Robolectric.buildActivity(TripDetailActivity.class, detail).setup().get();
        ExpandableListView legList = legs.getExpandableListView();
        assertTrue(legList.getExpandableListAdapter().getGroupCount() > 0);
        // The first list is paused before a second TripListActivity is built.
        listController.pause();

        // arriving by 11:00 today: "departure in" counts from now (9:00), not from the arrival time
        TripListActivity arriveBy = Robolectric.buildActivity(TripListActivity.class,
                new Intent(search).putExtra("searchMode", 1).putExtra("trip_when_time", "11:00")).setup().get();
        ListView byList = arriveBy.getListView();
        waitFor(() -> byList.getAdapter().getCount() > 0);
        BusData.Trip latest = (BusData.Trip) byList.getAdapter().getItem(0);
        TextView departureIn = byList.getAdapter().getView(0, null, byList).findViewById(R.id.tvDepartureFor2);
        // The expected text subtracts 86400 and 9*3600 seconds from departureTime and divides by
        // 60. For example, a departureTime of 122400 gives (122400 - 86400 - 32400) / 60 = 60 min.
        assertEquals((latest.departureTime - 86400 - 9 * 3600) / 60 + " min.", departureIn.getText().toString());
    }

    @Test
    public void savedConnectionsAreReusedAndDeleted() {
        TransitStore store = TransitStore.getInstance(context);
        // The history row and the favourite share a start but end at different stops, so the
        // checks below can tell them apart.
        store.insertHistoryConnection(cityId, 52.0262, 23.1165, "Dworzec (01)", 52.0402, 23.1418, "Petla (03)");
        store.insertFavoriteConnection(cityId, 52.0262, 23.1165, "Dworzec (01)", 52.0335, 23.1253, "Lipowa (02)");

        TripPlannerActivity planner = Robolectric.buildActivity(TripPlannerActivity.class).setup().get();
        planner.findViewById(R.id.ibFavorites).performClick();
        // The favourites screen is opened for a result, and the result is fed back to the planner
        // with receiveResult.
        Intent open = shadowOf(planner).getNextStartedActivityForResult().intent;
        TripPlannerFavoritesActivity favourites = Robolectric.buildActivity(TripPlannerFavoritesActivity.class, open).setup().get();
        ListView list = favourites.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // Choosing row 0 sets the favourites activity's result, which carries both stop names.
        list.performItemClick(null, 0, 0);
        shadowOf(planner).receiveResult(open, Activity.RESULT_OK, shadowOf(favourites).getResultIntent());
        assertEquals("Dworzec (01)", ((EditText) planner.findViewById(R.id.etTripFrom)).getText().toString());
        assertEquals("Lipowa (02)", ((EditText) planner.findViewById(R.id.etTripTo)).getText().toString());

        // the delete icon of a history row removes it
        TripPlannerHistoryActivity history = Robolectric.buildActivity(TripPlannerHistoryActivity.class).setup().get();
        ListView rows = history.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        // The delete icon lives in each row, so a freshly inflated row for position 0 is enough to
        // trigger it.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.ivDelete).performClick();
        // The adapter count drops without an explicit refresh, and the store row is gone as well.
        assertEquals(0, rows.getAdapter().getCount());
        assertNull(store.findHistoryConnection(cityId, "Dworzec (01)", "Petla (03)"));
    }

    @Test
    public void tripMapPositionBeforeTheMapThenTrackingAndPickKeptOverResumes() {
        // The permission and the first fix are set before launch, so the tracker has a location
        // from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(MapRouteActivityTest.location(52.03, 23.12));
        // Clears the shared static trip so that a pick made elsewhere does not shape this screen.
        App.selectedTrip = null;
        ActivityController<TripMapActivity> controller = Robolectric.buildActivity(TripMapActivity.class,
                new Intent(context, TripMapActivity.class).putExtra("start_lat", 52.0262).putExtra("start_lon", 23.1165))
                .create().start().resume();
        TripMapActivity screen = controller.get();

        // the position button tapped while the map is not ready yet
        assertNull(screen.map);
        screen.findViewById(R.id.ibCeneterPosition).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // tracking started by the button follows the location again after a pause and resume
        screen.findViewById(R.id.ibCeneterPosition).performClick();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager).simulateLocation(MapRouteActivityTest.location(52.04, 23.14));
        shadowOf(Looper.getMainLooper()).idle();
        // The new fix must reach the tracker after the pause and resume; a delta of 0 demands the
        // exact latitude.
        assertEquals(52.04, screen.gpsTracker.getCurrentLocation().getLatitude(), 0);

        // a start picked on the map stays after a pause and resume
        LatLng pick = new LatLng(52.035, 23.125);
        // The activity's own click listener is fetched from the map and called with a point.
        screen.map.getOnMapClickListener().onMapClick(pick);
        // Item 0 of the dialog that the map click opened is chosen, which sets the start as the
        // test expects.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pick, screen.startMarker.getPosition());
    }

    /**
     * Depth-first search in child order that also tests the root itself; it returns the first
     * match, or null when no view has the type.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls the condition about every 20 ms for up to 5000 ms, running main looper work between
     * checks. If the condition still fails after that, the final assertion fails with "timed out".
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
