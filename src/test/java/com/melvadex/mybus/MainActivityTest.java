/*
 * Robolectric tests of the main menu screen, each of which writes the app settings it needs and
 * installs the test timetable before it builds MainActivity. Each test then reads the screen's
 * views, toasts, dialogs and started intents. Background downloads are awaited by idling the main
 * looper every 20 ms until the expected state appears or ten seconds pass. TimetableDb,
 * AppSettings and CityRegistry are process-wide singletons, so state left by one test carries into
 * the next. The servers that two tests start are stopped in finally blocks, so a failed assertion
 * still shuts them down.
 */
package com.melvadex.mybus;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.db.TimetableDb;
import app.mybus.ui.AppSettings;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The menu shows the city's status and extra menu; choosing another city restarts the loader. */
    @Test public void statusAndCityChange() throws Exception {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // City 46 is the one whose menu shows llCieszynMenu and hides llZilinaMenu, as asserted
        // below.
        settings.setCityId(46);
        settings.setInitialized(false); // online (the app's singletons outlive a test)
        settings.setScheduleWsUrl(""); // no service address: this test's re-check stays off the network
        // Installed before the activity is built, because setup() reads the version that
        // tvRjVersion shows, whose text must end with "2024-03-01 v.3".
        TimetableTestDb.install(RuntimeEnvironment.getApplication());
        // location denied once before: the reason is shown and the permission asked for again
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        // setup() runs the activity through create, start and resume, so the rationale toast and
        // the permission request have already happened when it returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.permissions_rationale_gps), ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llCieszynMenu).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llZilinaMenu).getVisibility());
        assertEquals(main.getString(R.string.online_mode), ((TextView) main.findViewById(R.id.tvAppMode)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.tvRjVersion)).getText().toString().endsWith("2024-03-01 v.3"));
        assertEquals(CityRegistry.getInstance(main).getCityById(46).getName(),
                ((TextView) main.findViewById(R.id.tvCityName)).getText().toString());

        // A click on the logos opens the city chooser as an AlertDialog, which the next line
        // fetches from the shadow.
        main.findViewById(R.id.rlLogos).performClick();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        List cities = CityRegistry.getInstance(main).getCities();
        // The position is looked up in the registry's own list, so the test depends only on the
        // chooser listing cities in registry order.
        int index = cities.indexOf(CityRegistry.getInstance(main).getCityById(14));
        ListView list = chooser.getListView();
        shadowOf(list).performItemClick(index);
        // Runs whatever the item click posted to the main looper, such as saving the city and
        // starting the restart, before the checks below.
        ShadowLooper.idleMainLooper();

        assertEquals(14, settings.getCityId());
        assertTrue(settings.isShowCityInfo());
        // The old city's timetable file is gone after the change, so the loader must download one
        // for city 14.
        assertFalse(app.db.TimetableDb.getInstance().databaseExists());
        Intent restart = null;
        // Drains every started intent and keeps the last one aimed at MainLoaderActivity, so other
        // activities started along the way do not hide it.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && MainLoaderActivity.class.getName().equals(i.getComponent().getClassName())) restart = i;
        }
        assertNotNull(restart);
        // FLAG_ACTIVITY_CLEAR_TASK must be set so the old menu does not stay on the back stack
        // under the restarted loader.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Resumed online, the menu re-checks the timetable with the service and loads its newer one; the city list's icons tell their text. */
    @Test public void resumeLoadsNewerTimetableAndCityIconsTellTheirText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The city's services are created with StandInCity.wednesday(10, 0) as their time, and
        // city.stop() in the finally block ends them.
        StandInCity city = new StandInCity(context, StandInCity.wednesday(10, 0));
        try {
            TimetableTestDb.install(context); // version 101 v.3, older than the service's 1402 v.7
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView version = main.findViewById(R.id.tvRjVersion);
            // The comparison with the service runs off the main thread, so the loop idles the
            // looper to deliver its results and sleeps 20 ms between checks, for at most ten
            // seconds.
            long end = System.currentTimeMillis() + 10000;
            while (!version.getText().toString().endsWith("2026-09-01 v.7") && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The shown text is passed as the assertion message, so a timeout reports what the
            // screen displayed instead.
            assertTrue(version.getText().toString(), version.getText().toString().endsWith("2026-09-01 v.7"));
            assertEquals(1402, TimetableDb.getInstance().getVersionId());
            // Stop 9 only resolves if StopCache was refilled from the newly downloaded file.
            assertNotNull(StopCache.getInstance(context).findById(9)); // a stop only the service's timetable has

            main.findViewById(R.id.rlLogos).performClick();
            ListView list = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
            int index = CityRegistry.getInstance(main).getCities().indexOf(CityRegistry.getInstance(main).getCityById(14));
            // The row for city 14 is built directly from the adapter, so the icon can be checked
            // without the list laying out its children.
            View planner = list.getAdapter().getView(index, null, list).findViewById(R.id.ivInfoPlanner);
            assertEquals(View.VISIBLE, planner.getVisibility());
            planner.performClick();
            assertEquals(main.getString(R.string.info_planner_full), ShadowToast.getTextOfLatestToast());
        } finally {
            city.stop();
        }
    }

    /** Resumed online, a newer timetable whose download breaks off mid-transfer leaves the old timetable in use. */
    @Test public void brokenDownloadKeepsTimetable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The StandInCity is created and stopped at once, so the only service running afterwards
        // is the one breakingDownloadService starts.
        new StandInCity(context, StandInCity.wednesday(10, 0)).stop();
        HttpServer service = StandInCity.breakingDownloadService();
        try {
            TimetableTestDb.install(context);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits until the activity's loadTask reports FINISHED, or ten seconds pass, idling
            // the looper so the task's main-thread steps run.
            for (long end = System.currentTimeMillis() + 10000; ((AsyncTask<?, ?, ?>) main.loadTask).getStatus() != AsyncTask.Status.FINISHED
                    && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A failed transfer must neither delete the existing file nor replace it, so both the
            // file and its version 101 are still there.
            assertTrue(TimetableDb.getInstance().databaseExists());
            assertEquals(101, TimetableDb.getInstance().getVersionId());
        } finally {
            // stop(0) gives open exchanges no grace period, so the port is freed before the next
            // test.
            service.stop(0);
        }
    }
}
