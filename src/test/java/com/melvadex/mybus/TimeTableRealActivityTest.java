package com.melvadex.mybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import app.bus.api.MyBusApi;
import app.mybus.ui.AppSettings;
import app.mybus.ui.BusStopDetails;
import app.mybus.ui.Departure;
import stubs.server.ScheduleServer;

/** J12: live departures of a stop from the schedules service, and a tap that opens the vehicle's route. */
@RunWith(RobolectricTestRunner.class)
public class TimeTableRealActivityTest {
    private Context context;
    private ScheduleServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TimetableTestDb.install(context);
        // Wednesday 10:00 on the stand-in's clock: line 1 leaves stop 1 every 20 minutes
        ZoneId zone = ZoneId.systemDefault();
        server = ScheduleServer.start(0, Clock.fixed(LocalDateTime.of(2026, 12, 16, 10, 0).atZone(zone).toInstant(), zone));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        AppSettings settings = AppSettings.getInstance(context);
        BusStopDetails city = CityRegistry.getInstance(context).getCityById(server.getCityId());
        settings.setCityId(server.getCityId());
        settings.setScheduleWsUrl(city.getStopCode());
        settings.setSecToken(city.getStreet());
        settings.setLastConnectionCheck(new Date());
        settings.setInitialized(false);
        MyBusApi.clearInstance();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void showsFetchedDeparturesAndOpensTheRoute() throws Exception {
        ActivityController<TimeTableRealActivity> controller = Robolectric.buildActivity(TimeTableRealActivity.class,
                new Intent(context, TimeTableRealActivity.class).putExtra("bus_stop_id", 1)).setup();
        TimeTableRealActivity activity = controller.get();
        ListView list = activity.getListView();
        // The UI thread is busy while the first fetch runs, so the fetch ends before the UI handles
        // the "fetch starts" state; the fresh list must still be shown.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getAdapter().getCount() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoDepartures).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvCantGet).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pbLoading).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.tvRoute)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvTime)).getText().length() > 0);

        Departure first = (Departure) list.getAdapter().getItem(0);
        list.performItemClick(row, 0, 0);
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapRouteActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(first.getDepartureId(), route.getIntExtra("departure_id", 0));
        assertEquals("1", route.getStringExtra("route_number"));
        assertEquals(1, route.getIntExtra("bus_stop_id", 0));
        controller.pause();
    }
}
