/*
 * Tests the departure alarm end to end. A trip is fetched from StandInCity through MyBusApi,
 * opened in TripDetailActivity and configured in TransitAlarmActivity. TransitNotificationService
 * is then started with the resulting intent and observed through the notification manager,
 * vibrator and service shadows. StandInCity reads the shared MovableClock, so the test can move
 * time past the trip. setUp starts the city and installs its timetable, and tearDown stops it.
 * Background results are polled with waitFor, which idles the main looper between tries.
 */
package com.melvadex.mybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.function.Supplier;

import app.bus.api.MyBusApi;

/** The trip departure alarm: lead time, notification kept current, one vibration, stop, Cancel. */
@RunWith(RobolectricTestRunner.class)
public class TransitAlarmTest {
    private Context context;
    private StandInCity city;
    /**
     * Handed to StandInCity in setUp. Changing now changes the time the city works with.
     */
    private final MovableClock clock = new MovableClock();

    /** The stand-in service's clock, moved on by the test. */
    static class MovableClock extends Clock {
        /**
         * volatile makes a write from the test thread visible to any other thread that reads the
         * clock. The start value is 9:50 local time in the system zone, matching the "09:50" query
         * time.
         */
        volatile Instant now = LocalDateTime.of(2026, 12, 16, 9, 50).atZone(ZoneId.systemDefault()).toInstant();

        @Override
        public ZoneId getZone() {
            return ZoneId.systemDefault();
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // Returns the same clock whatever zone is asked for, so any caller still reads the
            // test's instant.
            return this;
        }

        @Override
        public Instant instant() {
            // The clock never ticks. Time moves only when the test assigns now.
            return now;
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test gets its own city on the shared clock, with the timetable installed before any
        // lookup.
        city = new StandInCity(context, clock);
        city.installTimetable(context);
    }

    @After
    public void tearDown() {
        city.stop();
    }

    @Test
    public void alarmNotifiesVibratesStopsAndCancels() throws Exception {
        // a connection on line 1 from stop 1 to stop 5 at 9:50, opened in the trip details as the planner does
        ArrayList trips = MyBusApi.getInstance(context).getConnections(location(1), location(5), "09:50", "2026-12-16", 0, 0, false);
        // Static state that TripDetailActivity reads when it is built, so it is set before the
        // activity is created.
        App.selectedTrip = (BusData.Trip) trips.get(0);
        TripDetailActivity detail = Robolectric.buildActivity(TripDetailActivity.class).setup().get();
        detail.findViewById(R.id.ibAlarm).performClick();
        Intent alarmScreen = shadowOf(detail).getNextStartedActivity();
        assertEquals(TransitAlarmActivity.class.getName(), alarmScreen.getComponent().getClassName());

        // 30 minutes ahead: the departure at 10:00 is already within the lead time
        TransitAlarmActivity alarm = Robolectric.buildActivity(TransitAlarmActivity.class, alarmScreen).setup().get();
        ((NumberPicker) alarm.findViewById(R.id.npMinutes)).setValue(30);
        alarm.findViewById(R.id.bOk).performClick();
        // The service start is read from the application shadow, and the chosen lead time travels
        // as an extra.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TransitNotificationService.class.getName(), start.getComponent().getClassName());
        assertEquals(30, start.getIntExtra("alarm_minutes_before_departure", 0));

        ServiceController<TransitNotificationService> service = Robolectric.buildService(TransitNotificationService.class, start)
                .create().startCommand(0, 1);
        // Only a notification whose title is present and non-empty is accepted; anything else
        // keeps the wait going.
        Notification shown = waitFor(() -> {
            Notification n = notification();
            return n != null && n.extras.getCharSequence(Notification.EXTRA_TITLE) != null
                    && n.extras.getCharSequence(Notification.EXTRA_TITLE).length() > 0 ? n : null;
        });
        String title = shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertTrue(title, title.startsWith(context.getString(R.string.planner_departure) + " - "));
        String details = shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The text holds the minutes left before leaving from Dworzec PKP, 10:00 - 9:50 = 10, and
        // the 10:10 arrival at Szpital.
        assertTrue(details, details.contains("10 min Dworzec PKP") && details.contains("10:10 Szpital"));
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator shadow records the requested duration, which must be exactly 5200 ms.
        assertEquals(5200, shadowOf(vibrator).getMilliseconds());

        // Cancel in the notification reaches the receiver, which stops the service
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TransitNotificationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNull(notification());
        service.destroy();

        // started again after the trip has ended: nothing is ahead, so it stops itself
        clock.now = clock.now.plusSeconds(3 * 3600);
        ServiceController<TransitNotificationService> late = Robolectric.buildService(TransitNotificationService.class, start)
                .create().startCommand(0, 2);
        // The supplier returns null, not FALSE, while the service is running, because waitFor
        // stops at any non-null value.
        waitFor(() -> shadowOf(late.get()).isStoppedBySelf() ? Boolean.TRUE : null);
        late.destroy();

        // set on Wednesday for Saturday's connection: the service finds that trip on its day
        App.selectedTrip = (BusData.Trip) MyBusApi.getInstance(context)
                .getConnections(location(1), location(5), "09:50", "2026-12-19", 0, 0, false).get(0);
        detail = Robolectric.buildActivity(TripDetailActivity.class).setup().get();
        detail.findViewById(R.id.ibAlarm).performClick();
        Robolectric.buildActivity(TransitAlarmActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get()
                .findViewById(R.id.bOk).performClick();
        Robolectric.buildService(TransitNotificationService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 3);
        // A titled notification shows that the service found the trip on its own date, not on the
        // clock's date.
        waitFor(() -> {
            Notification n = notification();
            return n != null && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .startsWith(context.getString(R.string.planner_departure) + " - ") ? n : null;
        });
    }

    @Test
    public void unansweredLookupsShowThePlaceholderAndKeepTheAlarm() throws Exception {
        BusData.Trip trip = (BusData.Trip) MyBusApi.getInstance(context)
                .getConnections(location(1), location(5), "09:50", "2026-12-16", 0, 0, false).get(0);
        // Builds the service extra directly from the trip's legs, bypassing the screens, so that
        // one field can be altered.
        ArrayList transits = new ArrayList();
        for (Object leg : trip.buildLegs(false)) {
            transits.add(new TripSummary((BusData.Leg) leg));
        }
        // the arrival stop is not on the course: its time is unknown, the departure's is shown
        ((TripSummary) transits.get(0)).toStopId = 999;
        Intent start = new Intent(context, TransitNotificationService.class).putExtra("transits", transits);
        ServiceController<TransitNotificationService> service = Robolectric.buildService(TransitNotificationService.class, start)
                .create().startCommand(0, 1);
        waitFor(() -> String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)).contains("??:?? Szpital") ? 1 : null);
        service.destroy();

        // with the service down, the alarm waits for the next run instead of ending
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Makes the city's server refuse requests, so every lookup fails.
        city.server.setRefusing(true);
        ServiceController<TransitNotificationService> down = Robolectric.buildService(TransitNotificationService.class, start)
                .create().startCommand(0, 2);
        waitFor(() -> notification() != null && notification().extras.getCharSequence(Notification.EXTRA_TITLE) != null ? 1 : null);
        // Gives the service time to stop itself if it were going to, before the check.
        Thread.sleep(500);
        assertFalse(shadowOf(down.get()).isStoppedBySelf());
        down.destroy();
    }

    private Location location(int stopId) {
        // Turns the cached stop's position into a Location for the connection query.
        return TransitUtils.toLocation(StopCache.getInstance(context).findById(stopId).getLocation());
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read back by the id 54321.
        return shadowOf(manager).getNotification(54321);
    }

    private static <T> T waitFor(Supplier<T> done) throws InterruptedException {
        // Checks once straight away, then idles the main looper and sleeps 50 ms between tries for
        // up to 10 s. null means not yet, and the first non-null value is returned to the caller.
        long end = System.currentTimeMillis() + 10000;
        T value = done.get();
        while (value == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            value = done.get();
        }
        assertNotNull("timed out", value);
        return value;
    }
}
