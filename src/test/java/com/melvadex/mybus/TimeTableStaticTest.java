/*
 * Tests drive TimeTableTabActivity for stop 1 over the timetable that TimetableTestDb installs,
 * and walk its nested activity-group tabs: the full-timetable tab, which has one sub-tab per day
 * type, and the hour tab with its hour picker. setUp installs a fresh timetable, marks the
 * settings initialized and builds the screen before each test. The tests reach the inner tab
 * activities through current(). The lists fill from background loads, so the tests pump the main
 * looper with waitFor or settle before they read any adapter.
 */
package com.melvadex.mybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.mybus.ui.AppSettings;
import app.mybus.ui.Departure;

/** The stop timetable screen's static tabs over a small timetable DB. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabContentHost.RealTabActivity.class, TabContentHost.RealTabHost.class,
        TabContentHost.RealTabSpec.class, TabContentHost.ChildActivities.class})
public class TimeTableStaticTest {
    private Context context;
    // Built in setUp with the stop id extra. The hour test pauses and resumes it to trigger
    // reloads and to deliver an activity result.
    private ActivityController<TimeTableTabActivity> controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Must run before the screen is built, because the activity reads stop and departure data
        // when it starts. Reinstalling in every test means each one starts from the same seed
        // rows.
        TimetableTestDb.install(context);
        // offline mode: the timetable screen opens on the full timetable and polls nothing
        AppSettings.getInstance(context).setInitialized(true);
        // Stop 1 is the only seeded stop with departures. setup() runs create, start and resume,
        // so the tab hosts already exist when a test begins.
        controller = Robolectric.buildActivity(TimeTableTabActivity.class,
                new Intent(context, TimeTableTabActivity.class).putExtra("bus_stop_id", 1)).setup();
    }

    @Test
    public void fullTimetableShowsTodaysDayTypeWithTimesAndNotes() {
        TimeTableTabActivity screen = controller.get();
        // Comes from the stop 1 row of the installed timetable.
        assertEquals("Dworzec", ((TextView) screen.findViewById(R.id.tvBusStopName)).getText().toString());
        Activity allTab = current(screen);
        assertTrue(allTab instanceof TimeTableStaticAllTabActivity);
        // one tab per day type with departures here; today's is marked and chosen
        TabHost days = ((TimeTableStaticAllTabActivity) allTab).getTabHost();
        // Day types R and S both have departures at stop 1, so there are two tabs. The seeded
        // calendar maps today to R, so the working-day name is the current tag, wrapped in ">>
        // <<".
        assertEquals(2, days.getTabWidget().getTabCount());
        assertEquals(">> Dni robocze <<", days.getCurrentTabTag());

        Activity day = current(allTab);
        ExpandableListView list = day.findViewById(R.id.elvRouteTimeTable);
        // The working-day list has one group per line, 1 and 2. The adapter is filled
        // asynchronously, so the test waits for the count instead of reading it at once.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View group = adapter.getGroupView(0, true, null, list);
        assertEquals("1", text(group, R.id.tvRoute));
        assertEquals("Petla", text(group, R.id.tvDirection));
        View child = adapter.getChildView(0, 0, true, null, list);
        ListAdapter times = ((GridView) child.findViewById(R.id.egvTtsDepartures)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < times.getCount(); i++) {
            shown.add((String) times.getItem(i));
        }
        assertEquals(Arrays.asList(" 6:00", " 7:00a", " 7:10ab"), shown);
        assertEquals("a - kurs do zajezdni\nb - pojazd niskopodlogowy", text(child, R.id.tvTtsNotes));
        assertEquals("2", text(adapter.getGroupView(1, false, null, list), R.id.tvRoute));

        // a tap on a time offers to put that departure into the calendar
        ((GridView) child.findViewById(R.id.egvTtsDepartures)).performItemClick(null, 1, 1);
        // The tap on position 1, the cell " 7:00a", opens a list dialog. Its item 0 is the
        // calendar action.
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        actions.getListView().performItemClick(null, 0, 0);
        // The intent is read from the outer screen's shadow.
        Intent event = shadowOf((Activity) screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        // The title ends with the line and the cell text as shown. The two spaces come from ": "
        // followed by the cell's own leading space.
        assertTrue(event.getStringExtra("title").endsWith(": 1, " + context.getString(R.string.departure) + ":  7:00a"));

        // the other day type's tab shows that day's departures only
        days.setCurrentTab(1);
        // Switching the tab replaces the day activity, so current(allTab) is read again rather
        // than reusing day.
        ExpandableListView saturday = current(allTab).findViewById(R.id.elvRouteTimeTable);
        waitFor(() -> saturday.getExpandableListAdapter().getGroupCount() == 1);
        View satChild = saturday.getExpandableListAdapter().getChildView(0, 0, true, null, saturday);
        assertEquals(" 8:00", ((GridView) satChild.findViewById(R.id.egvTtsDepartures)).getAdapter().getItem(0));
    }

    @Test
    public void hourTabListsThePickedHourOnly() throws Exception {
        TimeTableTabActivity screen = controller.get();
        // Switches the outer tab so that its current activity becomes the hour tab.
        screen.findViewById(R.id.bStaticHour).performClick();
        Activity hourTab = current(screen);
        assertTrue(hourTab instanceof TimeTableStaticHourTabActivity);

        // the tab first lists the current hour; that load ends before the user picks another
        settle();
        // pick 7:00-7:59 in the hour list
        hourTab.findViewById(R.id.bHour).performClick();
        // The picker is started for a result by the outer screen, so it is read from that shadow.
        Intent pick = shadowOf((Activity) screen).getNextStartedActivityForResult().intent;
        assertEquals(SelectHourActivity.class.getName(), pick.getComponent().getClassName());
        SelectHourActivity picker = Robolectric.buildActivity(SelectHourActivity.class, pick).setup().get();
        ListView hours = picker.getListView();
        // One row per hour. Position 7 is 07:00-07:59.
        assertEquals(24, hours.getCount());
        hours.performItemClick(null, 7, 7);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Pause, deliver the result to the hour tab, then resume, in the order a real return from
        // the picker follows. The resume starts the load for the picked hour.
        controller.pause();
        shadowOf((Activity) hourTab).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        controller.resume();
        assertEquals("07:00-07:59", ((Button) hourTab.findViewById(R.id.bHour)).getText().toString());

        ListView list = ((android.app.ListActivity) current(hourTab)).getListView();
        waitFor(() -> list.getAdapter().getCount() == 2);
        Departure first = (Departure) list.getAdapter().getItem(0);
        Departure second = (Departure) list.getAdapter().getItem(1);
        // The row time has no leading space and no marks, unlike the grid cells.
        assertEquals("7:00", first.getTimeText());
        assertEquals("7:10", second.getTimeText());
        assertEquals("1", first.getLineName());
        assertEquals("Petla", first.getDirection());

        // a tap shows the departure's notes
        list.performItemClick(null, 1, 1);
        // Position 1 is 7:10, which carries marks a and b, so the toast lists both notes.
        assertEquals("a - kurs do zajezdni\nb - pojazd niskopodlogowy", ShadowToast.getTextOfLatestToast());

        // resumed twice before the first load has run: the hour is listed once
        Semaphore gate = new Semaphore(0);
        // Blocks AsyncTask's serial executor, so the loads queued by the two resumes cannot run
        // until the gate is released.
        AsyncTask.SERIAL_EXECUTOR.execute(gate::acquireUninterruptibly);
        controller.pause().resume().pause().resume();
        gate.release();
        CountDownLatch loaded = new CountDownLatch(1);
        // Runs after every task queued before it, because the executor is serial, so the countdown
        // proves both loads have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // Delivers the loads' results to the list. The count staying at 2 rather than 4 shows the
        // rows were not added twice.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
    }

    private static Activity current(Activity group) {
        // The current activity of the group's LocalActivityManager is the visible tab content. The
        // cast fails if the given activity is not an ActivityGroup.
        return ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // Sleeps 500 ms for background work to finish, then runs whatever it posted to the main
    // looper.
    private static void settle() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background load has been shown. */
    private static void waitFor(BooleanSupplier done) {
        // Polls every 20 ms for up to 5 s and idles the main looper each round, so results posted
        // by background work reach the views. A timeout only ends the loop, and the final assert
        // then fails with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
