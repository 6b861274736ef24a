package com.melvadex.mybus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import app.db.TimetableDb;
import app.mybus.ui.AppSettings;
import app.mybus.ui.BusStopCache;
import app.mybus.ui.City;
import stubs.server.ScheduleServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start from the launcher on a fresh install against the stand-in schedules and configuration services. */
@RunWith(RobolectricTestRunner.class)
public class MainLoaderOnlineTest {
    private Context context;
    private ScheduleServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // as the platform does at start-up: the manifest's provider starts WorkManager and the process lifecycle
        Robolectric.setupContentProvider(InitializationProvider.class, "com.melvadex.mybus.androidx-startup");
        // a fresh install: no city chosen and no timetable (the app's singletons outlive a test)
        AppSettings.getInstance(context).setCityId(0);
        TimetableDb.getInstance().delete();
        server = ScheduleServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The user picks the city, the loader pings, downloads the timetable with progress and opens the main menu. */
    @Test
    public void chosenCityIsDownloadedAndTheMainMenuOpens() throws Exception {
        MainLoaderActivity loader = launchAndChooseCity();
        Intent next = waitForNextActivity(loader);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("100%", ((TextView) loader.findViewById(R.id.tvPercent)).getText().toString());
        assertTrue(TimetableDb.getInstance().isOpen());
        assertTrue(TimetableDb.getInstance().isTripPlannerEnabled());
        assertNotNull(StopCache.getInstance(context).findById(1));
    }

    /** The schedules service refuses; the dialog offers retry, offline, another city and close plus the service message. */
    @Test
    public void refusedServiceOffersTheChoicesAndRetryLoads() throws Exception {
        server.setRefusing(true);
        MainLoaderActivity loader = launchAndChooseCity();
        AlertDialog cityDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        long end = System.currentTimeMillis() + 10000;
        while (ShadowAlertDialog.getLatestAlertDialog() == cityDialog && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.mode_choose), shadowOf(dialog).getTitle().toString());
        ListAdapter items = dialog.getListView().getAdapter();
        String[] expected = {context.getString(R.string.try_reconnect), context.getString(R.string.mode_offline),
                context.getString(R.string.city_choose_another), context.getString(R.string.close)};
        assertEquals(expected.length + 1, items.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], label(dialog, i));
        }
        assertTrue(label(dialog, expected.length).startsWith("Przerwa techniczna"));

        server.setRefusing(false);
        shadowOf(dialog).clickOnItem(0);
        assertEquals(MainActivity.class.getName(), waitForNextActivity(loader).getComponent().getClassName());
    }

    /**
     * With a timetable on the device: each launcher start asks the mode; online compares the file, downloads
     * the server's newer one and, on the next start, keeps the current one and opens the main menu.
     */
    @Test
    public void onlineStartDownloadsOnlyANewerTimetable() throws Exception {
        AppSettings.getInstance(context).setCityId(server.getCityId());
        AppSettings.getInstance(context).setAppStartMode("ASK");
        TimetableTestDb.install(context); // version 101, generation 3: not the server's file
        assertTrue(BusStopCache.getInstance(context).getStops().isEmpty()); // the test file has no nodes
        MainLoaderActivity loader = startOnlineFromLauncher();
        assertEquals(MainActivity.class.getName(), waitForNextActivity(loader).getComponent().getClassName());
        assertNotEquals(101, TimetableDb.getInstance().getVersionId());
        assertFalse(BusStopCache.getInstance(context).getStops().isEmpty()); // the nodes follow the new file

        File file = new File(App.schedulesDbPath);
        assertTrue(file.setLastModified(1000000000000L)); // a new download would write a new file
        loader = startOnlineFromLauncher();
        assertEquals(MainActivity.class.getName(), waitForNextActivity(loader).getComponent().getClassName());
        assertEquals(1000000000000L, file.lastModified());
        assertEquals(View.GONE, loader.findViewById(R.id.tvPercent).getVisibility());
    }

    /** With a timetable on the device: the newer file's download breaks off part way; offline opens the menu on the old one. */
    @Test
    public void brokenDownloadKeepsTheTimetableForOffline() throws Exception {
        AppSettings.getInstance(context).setCityId(server.getCityId());
        AppSettings.getInstance(context).setAppStartMode("ASK");
        TimetableTestDb.install(context);
        HttpServer service = StandInCity.breakingDownloadService();
        try {
            MainLoaderActivity loader = startOnlineFromLauncher();
            AlertDialog modes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            for (long end = System.currentTimeMillis() + 10000; ShadowAlertDialog.getLatestAlertDialog() == modes
                    && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            assertEquals(MainActivity.class.getName(), waitForNextActivity(loader).getComponent().getClassName());
            assertEquals(101, TimetableDb.getInstance().getVersionId());
        } finally {
            service.stop(0);
        }
    }

    /** For one stop: a start as the pinned shortcut makes it (city and stop extras) opens that stop's timetable. */
    @Test
    public void startForOneStopOpensItsTimetable() throws Exception {
        Intent shortcut = new Intent(context, MainLoaderActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME).putExtra("action", "show_ttr")
                .putExtra("city_id", server.getCityId()).putExtra("bus_stop_id", 3);
        MainLoaderActivity loader = Robolectric.buildActivity(MainLoaderActivity.class, shortcut).setup().get();
        Intent next = waitForNextActivity(loader);
        assertEquals(TimeTableTabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("bus_stop_id", 0));
    }

    private MainLoaderActivity launchAndChooseCity() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, MainLoaderActivity.class);
        MainLoaderActivity loader = Robolectric.buildActivity(MainLoaderActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog cities = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = cities.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((City) adapter.getItem(i)).getId() == server.getCityId()) {
                shadowOf(cities).clickOnItem(i);
                return loader;
            }
        }
        throw new AssertionError("city " + server.getCityId() + " is not offered");
    }

    /** Starts from the launcher, checks that the mode dialog comes up and picks online as the user does. */
    private MainLoaderActivity startOnlineFromLauncher() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, MainLoaderActivity.class);
        MainLoaderActivity loader = Robolectric.buildActivity(MainLoaderActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog modes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.mode_choose), shadowOf(modes).getTitle().toString());
        assertEquals(context.getString(R.string.mode_online), label(modes, 0));
        shadowOf(modes).clickOnItem(0);
        return loader;
    }

    private static String label(AlertDialog dialog, int position) {
        return ((TextView) dialog.getListView().getAdapter().getView(position, null, dialog.getListView())
                .findViewById(R.id.text_item)).getText().toString();
    }

    private static Intent waitForNextActivity(MainLoaderActivity loader) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(loader).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent next = shadowOf(loader).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        return next;
    }
}
