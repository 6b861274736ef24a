/*
 * Tests the stop actions that open other screens: the stop list's long-press dialog, the timetable
 * screen's header buttons, and the calendar event for a departure. Before each test, setUp
 * installs the test timetable and chooses city 14 with the initialized flag set. The tests use a
 * stop list or a timetable screen for stop 1, then check each started intent. The shared helpers
 * assertMap, assertNavigation and assertShortcut check those intents, so the list dialog and the
 * header buttons are held to the same expected intents.
 */
package com.melvadex.mybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;

import app.db.TransitStore;
import app.mybus.ui.AppSettings;

/** Map, navigation and pinned shortcut from a stop list's long-press dialog; the timetable screen's header buttons; a departure's calendar event. */
@RunWith(RobolectricTestRunner.class)
public class StopActionsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The database is reinstalled before each test, so a favourite added in one test does not
        // carry over into another.
        TimetableTestDb.install(context);
        // City 14 is the city the shortcut and favourite checks below expect.
        AppSettings.getInstance(context).setCityId(14);
        // offline: the timetable screen polls nothing
        AppSettings.getInstance(context).setInitialized(true);
    }

    @Test
    public void longPressMapNavigationAndShortcut() {
        BusStopAllListActivity all = Robolectric.buildActivity(BusStopAllListActivity.class).setup().get();
        ListView list = all.getListView();

        // Dialog item 2 is checked as the map action, 3 as navigation and 4 as the shortcut pin,
        // each through the shared helpers.
        pick(list, 2);
        assertMap(shadowOf(all).getNextStartedActivity());
        pick(list, 3);
        assertNavigation(shadowOf(all).getNextStartedActivity());
        pick(list, 4);
        // The long-press is on list position 0, which is expected to be stop 1.
        assertShortcut(1);
    }

    @Test
    public void timetableHeaderButtons() {
        TimeTableTabActivity screen = Robolectric.buildActivity(TimeTableTabActivity.class,
                new Intent(context, TimeTableTabActivity.class).putExtra("bus_stop_id", 1)).setup().get();

        // The header buttons must produce the same map, navigation and shortcut intents as the
        // list dialog.
        screen.findViewById(R.id.ibMap).performClick();
        assertMap(shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.ibNavigate).performClick();
        assertNavigation(shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.ibShortcut).performClick();
        assertShortcut(1);

        // The favourite button toggles: the first click must store stop 1 as a favourite in city
        // 14, and the second click must remove it.
        BusStop stop = StopCache.getInstance(context).findById(1);
        screen.findViewById(R.id.ibFavorite).performClick();
        assertTrue(TransitStore.getInstance(context).isFavoriteStop(stop, 14));
        screen.findViewById(R.id.ibFavorite).performClick();
        assertFalse(TransitStore.getInstance(context).isFavoriteStop(stop, 14));

        screen.findViewById(R.id.ibSendSchedule).performClick();
        // The send button starts route selection for a result, passing the stop's routes as
        // "1,2,,".
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SelectRouteActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("1,2,,", pick.getStringExtra("bus_stop_routes"));
        // This hands back the result that route selection would return, choosing route 1 with
        // notes on.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("selected_routes", "1").putExtra("notes_details", true));
        // The started intent carries the mail intent inside EXTRA_INTENT, so the mail intent is
        // read from there.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The text is passed as the failure message, so a failing run prints the whole mail.
        assertTrue(text, text.contains("7:10") && text.contains("kurs do zajezdni") && !text.contains("6:15"));
    }

    @Test
    public void calendarEventIsOnTheLocalDate() {
        TimeZone saved = TimeZone.getDefault();
        // a zone whose date differs from the GMT date now
        TimeZone zone = TimeZone.getTimeZone(LocalTime.now(ZoneOffset.UTC).getHour() < 12 ? "Etc/GMT+12" : "Pacific/Kiritimati");
        TimeZone.setDefault(zone);
        try {
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            TransitUtils.addCalendarEvent(screen, "1", " 7:00a");
            // If the event used the GMT date, beginTime would be 86,400,000 ms away from this
            // value.
            long seven = LocalDate.now(zone.toZoneId()).atTime(7, 0).atZone(zone.toZoneId()).toInstant().toEpochMilli();
            assertEquals(seven, shadowOf(screen).getNextStartedActivity().getLongExtra("beginTime", 0));
        } finally {
            // The default time zone applies to the whole JVM, so it is restored even if the test
            // fails.
            TimeZone.setDefault(saved);
        }
    }

    private static void pick(ListView list, int action) {
        // The listener is called directly with position 0 and no row view, which opens the action
        // dialog for the first stop.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(action);
    }

    private static void assertMap(Intent map) {
        assertEquals(MapBusStopActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(4, map.getIntExtra("mapMode", 0));
        assertEquals(4, map.getIntExtra("centerMode", 0));
        assertEquals(1, map.getIntExtra("bus_stop_id", 0));
    }

    private static void assertNavigation(Intent navigation) {
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals("google.navigation:q=52.0262,23.1165&mode=w", navigation.getDataString());
    }

    /** The last pinned shortcut opens the loader for the stop in city 14. */
    private void assertShortcut(int stopId) {
        List<ShortcutInfo> pinned = context.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // The last entry is the most recent pin, made by the press just before.
        Intent intent = pinned.get(pinned.size() - 1).getIntent();
        assertEquals(MainLoaderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("show_ttr", intent.getStringExtra("action"));
        assertEquals(14, intent.getIntExtra("city_id", 0));
        assertEquals(stopId, intent.getIntExtra("bus_stop_id", 0));
    }
}
