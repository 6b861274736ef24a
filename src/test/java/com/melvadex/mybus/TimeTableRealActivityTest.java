/*
 * Tests the live departures screen for a stop against schedule services run inside the test. setUp
 * installs the test timetable. It then starts StandInCity on Wednesday at 10:00, which points the
 * HTTP proxy at that city's server, and tearDown stops the server. Each test opens
 * TimeTableRealActivity and waits by idling the main looper until the results of background
 * fetches reach the views. One test points the proxy port at its own blocking server. Another
 * replaces the city with a 22:00 one and switches refusal on and off.
 */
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

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.mybus.ui.AppSettings;
import app.mybus.ui.Departure;

/** Live departures of a stop from the schedules service, and a tap that opens the vehicle's route. */
@RunWith(RobolectricTestRunner.class)
public class TimeTableRealActivityTest {
    private Context context;
    private StandInCity city;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TimetableTestDb.install(context);
        // The timetable goes in first, and StandInCity then pings the service through the API
        // before the test starts.
        city = new StandInCity(context, StandInCity.wednesday(10, 0));
    }

    @After
    public void tearDown() {
        city.stop();
    }

    @Test
    public void showsFetchedDeparturesAndOpensTheRoute() throws Exception {
        // setup() runs the screen through create, start and resume, which starts the first fetch.
        ActivityController<TimeTableRealActivity> controller = Robolectric.buildActivity(TimeTableRealActivity.class,
                new Intent(context, TimeTableRealActivity.class).putExtra("bus_stop_id", 1)).setup();
        TimeTableRealActivity activity = controller.get();
        ListView list = activity.getListView();
        // The UI thread is busy while the first fetch runs, so the fetch ends before the UI handles
        // the "fetch starts" state; the fresh list must still be shown.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getAdapter().getCount() > 0);
        // All three status views being hidden means the list itself is shown, not a no-departures,
        // error or loading state.
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoDepartures).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvCantGet).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pbLoading).getVisibility());
        // Passing a null convertView builds a fresh row from the adapter.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.tvRoute)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvTime)).getText().length() > 0);

        // The clicked departure's id, its route and stop 1 must all reach MapRouteActivity.
        Departure first = (Departure) list.getAdapter().getItem(0);
        list.performItemClick(row, 0, 0);
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapRouteActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(first.getDepartureId(), route.getIntExtra("departure_id", 0));
        assertEquals("1", route.getStringExtra("route_number"));
        assertEquals(1, route.getIntExtra("bus_stop_id", 0));
        // Pausing ends polling before tearDown stops the server.
        controller.pause();
    }

    /** Paused and resumed while a fetch is under way: polling goes on, and the next failed fetch is shown. */
    @Test
    public void pauseAndResumeDuringAFetchKeepsPolling() throws Exception {
        // arrived signals that a fetch has reached the server, and release holds the response
        // until after pause and resume.
        CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/", ex -> {
            arrived.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // A 503 with length -1 sends no body, so the fetch fails.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        service.start();
        System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
        ActivityController<TimeTableRealActivity> controller = Robolectric.buildActivity(TimeTableRealActivity.class,
                new Intent(context, TimeTableRealActivity.class).putExtra("bus_stop_id", 1)).setup();
        try {
            assertTrue(arrived.await(5, TimeUnit.SECONDS));
            // The fetch is still blocked in the handler while the screen pauses and resumes.
            controller.pause().resume();
            release.countDown();
            View cantGet = controller.get().findViewById(R.id.tvCantGet);
            // The loop waits up to 8 s and idles the looper every 50 ms, so results posted to the
            // main thread reach the views.
            for (long end = System.currentTimeMillis() + 8000;
                    cantGet.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(View.VISIBLE, cantGet.getVisibility());
        } finally {
            // The second countDown frees the handler thread if an assertion failed first, and it
            // has no effect on a latch already at zero.
            release.countDown();
            controller.pause();
            // stop(0) closes the server without waiting for exchanges to finish.
            service.stop(0);
        }
    }

    @Test
    public void serviceDownRefetchOnTapAndOfflineNotice() throws Exception {
        // At 22:00 stop 5 has line 1's trip to the depot, which carries a note.
        city.stop();
        city = new StandInCity(context, StandInCity.wednesday(22, 0));
        city.server.setRefusing(true);
        Intent intent = new Intent(context, TimeTableRealActivity.class).putExtra("bus_stop_id", 5);
        ActivityController<TimeTableRealActivity> controller =
                Robolectric.buildActivity(TimeTableRealActivity.class, intent).setup();
        TimeTableRealActivity activity = controller.get();
        ListView list = activity.getListView();
        try {
            // the first fetch fails: the screen says so and retries only after 15 ticks, about 3 s
            View cantGet = activity.findViewById(R.id.tvCantGet);
            for (long end = System.currentTimeMillis() + 5000;
                    cantGet.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(View.VISIBLE, cantGet.getVisibility());
            // After a failed fetch, the error message stays and the loading indicator is hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.pbLoading).getVisibility());

            // The tap fetches on the next tick; without it the retry would come about 2.8 s later.
            city.server.setRefusing(false);
            // The button is reached through the activity's field, not through a view lookup.
            activity.btRefresh.performClick();
            for (long end = System.currentTimeMillis() + 1500;
                    list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(list.getAdapter().getCount() > 0);
            assertEquals(View.GONE, cantGet.getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.llDispencerInfo).getVisibility());
            assertEquals("1 z - kurs do zajezdni",
                    ((TextView) activity.findViewById(R.id.tvDispencerInfo)).getText().toString());
        } finally {
            // A polling task left running would hold AsyncTask's single queue for the next test.
            controller.pause();
        }

        // With the initialized flag set, the screen shows the offline notice and polls nothing.
        // That is why this second screen is left unpaused.
        AppSettings.getInstance(context).setInitialized(true);
        TimeTableRealActivity offline = Robolectric.buildActivity(TimeTableRealActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.tvOffline).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.rlHeader).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.pbLoading).getVisibility());
    }
}
