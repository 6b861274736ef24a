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
import androidx.lifecycle.ProcessLifecycleInitializer;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.melvadex.mybus.dispatcherMsg.DownloadDispatcherMessagesWorker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import app.bus.api.MyBusApi;
import app.db.TransitStore;
import app.mybus.ui.AppSettings;

/** J20: the periodic worker fetches dispatcher messages, notifies new ones and stores them; the screen lists them. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherMessagesTest {
    private Context context;
    private HttpServer server;
    /** The reply of GetDispatcherMessages; the test changes it between worker runs. */
    private volatile String messages;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // what the manifest's androidx.startup provider does when the process starts
        AppInitializer.getInstance(context).initializeComponent(ProcessLifecycleInitializer.class);
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
        // The dispatcher service of the test city, reached through the JVM proxy settings as the app reaches the stub.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ws/GetDispatcherMessages", exchange -> {
            byte[] body = messages.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        AppSettings.getInstance(context).setScheduleWsUrl("http://dispatcher.test/ws");
        AppSettings.getInstance(context).setLastConnectionCheck(new Date());
        MyBusApi.clearInstance();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        MyBusApi.clearInstance();
    }

    @Test
    public void workerNotifiesAndStoresMessagesThatTheScreenLists() throws Exception {
        // the app schedules the worker when it comes to the foreground
        Robolectric.buildActivity(DispatcherMsgActivity.class).setup();
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("checkDispatcherMessages").get().size());

        messages = "<R><M i=\"7\" o=\"1\" t=\"Detour\" m=\"Line 4 &lt;b&gt;diverted&lt;/b&gt;\"/><M i=\"9\" o=\"2\" t=\"Works\" m=\"Stop 12 closed\"/></R>";
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(Collections.singletonList("Line 4 <b>diverted</b>"), bigTexts(10007));
        assertEquals(Collections.singletonList("Stop 12 closed"), bigTexts(10009));
        assertEquals(2, TransitStore.getInstance(context).getDispatcherMessages().size());

        // the messages screen lists the stored messages; a tap shows one, a swipe removes it from the list
        DispatcherMsgActivity activity = Robolectric.buildActivity(DispatcherMsgActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        idle();
        assertEquals(2, list.getChildCount());
        assertEquals("Line 4 diverted", ((TextView) list.getChildAt(0).findViewById(R.id.tvContent)).getText().toString());
        list.getChildAt(1).findViewById(R.id.tvContent).performClick();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("Stop 12 closed", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        shown.dismiss();

        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        for (int i = 1; i <= 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    list.getWidth() - 10 - (2 * list.getWidth() - 20) * i / 20f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10 - list.getWidth(), y, 0));
        idle();
        assertEquals(1, list.getChildCount());
        assertEquals("Stop 12 closed", ((TextView) list.getChildAt(0).findViewById(R.id.tvContent)).getText().toString());
    }

    @Test
    public void onlyMessagesNotNotifiedBeforeAreNew() throws Exception {
        messages = "<R><M i=\"1\" o=\"1\" t=\"A\" m=\"first\"/><M i=\"2\" o=\"2\" t=\"B\" m=\"second\"/></R>";
        runWorker();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();

        // same id and text: not new, although the stored copy has lost its title; changed text or a new id: new
        messages = "<R><M i=\"1\" o=\"1\" t=\"A\" m=\"first\"/><M i=\"2\" o=\"2\" t=\"B\" m=\"second, updated\"/>"
                + "<M i=\"3\" o=\"3\" m=\"third\"/></R>";
        runWorker();
        assertTrue(bigTexts(10001).isEmpty());
        assertEquals(Collections.singletonList("second, updated"), bigTexts(10002));
        assertEquals(Collections.singletonList("third"), bigTexts(10003));

        // a failed download neither notifies nor forgets what was stored
        manager.cancelAll();
        messages = "not xml";
        runWorker();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals(3, TransitStore.getInstance(context).getDispatcherMessages().size());
    }

    private ListenableWorker.Result runWorker() {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(), null, null, null, null);
        return new DownloadDispatcherMessagesWorker(context, params).doWork();
    }

    /** The big text of the notification posted under the given id (none or one). */
    private List<String> bigTexts(int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        Notification n = shadowOf(manager).getNotification(id);
        if (n != null) {
            texts.add(String.valueOf(n.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT)));
        }
        return texts;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
