/*
 * Tests the dispatcher-message worker against a local schedule server that the JVM reaches as its
 * HTTP proxy. setUp points the app at the server's city and empties the stored messages. The first
 * test lets WorkManager run the worker, then checks the notification, the stored message and the
 * list screen. The second calls doWork directly to test which messages count as new and what a
 * refused download leaves behind.
 */
package com.melvadex.mybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.melvadex.mybus.dispatcherMsg.DownloadDispatcherMessagesWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;

import app.bus.api.MyBusApi;
import app.db.TransitStore;
import app.mybus.ui.AppSettings;
import app.mybus.ui.City;
import app.mybus.ui.DispatcherMessage;
import stubs.server.ScheduleServer;

/** The periodic worker fetches dispatcher messages, notifies new ones and stores them; the screen lists them. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherMessagesTest {
    /** The one message of the stand-in service's city (its seed, table komunikaty). */
    private static final String DETOUR = "Linia <b>2</b> kursuje objazdem ulicą Terebelską.";
    private Context context;
    private ScheduleServer server;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // as the platform does at start-up: the manifest's provider starts WorkManager and the process lifecycle
        Robolectric.setupContentProvider(InitializationProvider.class, "com.melvadex.mybus.androidx-startup");
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Started first, because its port and city id feed every setting below.
        server = ScheduleServer.start(0);
        // http.proxyHost and http.proxyPort are the JVM's standard proxy settings; with them, HTTP
        // requests that use the default proxy selector go to the local server whatever host the
        // service URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // The record of the server's city supplies the service URL and the city code, which is
        // stored as the token.
        City city = CityRegistry.getInstance(context).getCityById(server.getCityId());
        AppSettings.getInstance(context).setScheduleWsUrl(city.getServiceUrl());
        AppSettings.getInstance(context).setSecToken(city.getCityCode());
        AppSettings.getInstance(context).setLastConnectionCheck(new Date());
        MyBusApi.clearInstance();
        // Each test starts with no stored messages, so the polling loop below waits for the
        // worker's own write.
        TransitStore.getInstance(context).saveDispatcherMessages(Collections.emptyList());
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so that later tests in the same JVM are not routed to the stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        MyBusApi.clearInstance();
    }

    @Test
    public void workerNotifiesAndStoresMessagesThatTheScreenLists() throws Exception {
        // the app schedules the worker when it comes to the foreground, and WorkManager runs it at once
        Robolectric.buildActivity(DispatcherMsgActivity.class).setup();
        // Exactly one unique work named checkDispatcherMessages is enqueued.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("checkDispatcherMessages").get().size());
        // Polls up to 200 times, 50 ms apart, about 10 s in all, until the worker running on its
        // own thread has stored messages.
        for (int i = 0; i < 200 && TransitStore.getInstance(context).getDispatcherMessages().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle(); // WorkManager starts workers from the main thread
        }
        // 10001 is the notification id the test reads; the big text keeps the message's HTML tags.
        assertEquals(DETOUR, bigText(10001));
        assertEquals(1, TransitStore.getInstance(context).getDispatcherMessages().size());

        // the messages screen lists the stored messages; a tap shows one, a swipe removes it from the list
        DispatcherMsgActivity activity = Robolectric.buildActivity(DispatcherMsgActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        idle();
        assertEquals(1, list.getChildCount());
        // The row renders the markup, so no tags remain in the plain text.
        assertEquals("Linia 2 kursuje objazdem ulicą Terebelską.", ((TextView) list.getChildAt(0).findViewById(R.id.tvContent)).getText().toString());
        list.getChildAt(0).findViewById(R.id.container).performClick();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("Linia 2 kursuje objazdem ulicą Terebelską.", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        shown.dismiss();

        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        // Twenty moves, 16 ms of clock apart, carry the finger from width minus 10 to 10 minus
        // width, each moving (2 × width − 20) / 20 px to the left.
        for (int i = 1; i <= 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    list.getWidth() - 10 - (2 * list.getWidth() - 20) * i / 20f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10 - list.getWidth(), y, 0));
        idle();
        // No rows remain after the swipe.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void onlyMessagesNotNotifiedBeforeAreNew() throws Exception {
        // stored as the last run left it (transit.db keeps no title): not new
        TransitStore.getInstance(context).saveDispatcherMessages(Collections.singletonList(new DispatcherMessage(1, "", DETOUR, 1)));
        // The stored copy has the same id and text as the server's message, so this run posts
        // nothing under 10001.
        runWorker();
        assertEquals(null, bigText(10001));

        // the same id with another text: new
        TransitStore.getInstance(context).saveDispatcherMessages(Collections.singletonList(new DispatcherMessage(1, "", "Linia 2 kursuje normalnie.", 1)));
        // Only the text differs, yet the message is notified again.
        runWorker();
        assertEquals(DETOUR, bigText(10001));

        // a failed download neither notifies nor forgets what was stored
        notifications.cancelAll();
        // Emptied so that the check below shows the failed run stored nothing.
        TransitStore.getInstance(context).saveDispatcherMessages(Collections.emptyList());
        // From here on the server refuses connections.
        server.setRefusing(true);
        runWorker();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(TransitStore.getInstance(context).getDispatcherMessages().isEmpty());
    }

    /**
     * Builds WorkerParameters by hand, with a run attempt count of 1, and calls doWork on the test
     * thread, so the run ends before the assertions without WorkManager.
     */
    private ListenableWorker.Result runWorker() {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(), null, null, null, null);
        return new DownloadDispatcherMessagesWorker(context, params).doWork();
    }

    /** The big text of the notification posted under the given id, or null. */
    private String bigText(int id) {
        // Looks up the notification posted to the shadow manager under this id.
        Notification n = shadowOf(notifications).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT));
    }

    /**
     * Advances the main looper's clock by 2 s and runs what falls due, so the list can load and
     * its animations end.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
