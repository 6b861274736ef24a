package com.melvadex.mybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.db.TimetableDb;

/** The downloaded timetable as the stop list, the line list, the track list and the version check read it. */
@RunWith(RobolectricTestRunner.class)
public class TimetableDbTest {

    @Test
    public void readsStopsLinesAndRouteOfTheInstalledTimetable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TimetableTestDb.install(context);
        TimetableDb db = TimetableDb.getInstance();

        // sent as nIdWersja / nGeneracja to CompareScheduleFile
        assertEquals(101, db.getVersionId());
        assertEquals(3, db.getGeneration());

        // all stops are cached, but only a stop with departures is listed
        StopCache cache = StopCache.getInstance(context);
        assertEquals(3, cache.getItems().size());
        List<BusStop> visible = cache.getVisibleItems();
        assertEquals(1, visible.size());
        BusStop stop = visible.get(0);
        assertEquals(1, stop.getId());
        assertEquals("01", stop.getNumber());
        assertEquals("Dworzec", stop.getName());
        assertEquals("Dworcowa", stop.getStreet());
        assertEquals("Centrum", stop.getDirection());

        // the line list: bus lines in display order
        List<RouteData.Line> buses = new ArrayList<>();
        db.loadDirections(context, 14, buses, new ArrayList(), new ArrayList(), true, false);
        assertEquals(2, buses.size());
        assertEquals("1", buses.get(0).getCode());
        assertEquals("2", buses.get(1).getCode());

        // the track list of line 1, variant 2: stops 3, 2, 1, each pointing to the next
        List<RouteData.Journey> track = cache.buildRouteList("1", "2", -1);
        assertEquals(3, track.size());
        assertEquals("Petla", track.get(0).getFromStop().getName());
        assertEquals(2, track.get(0).getToId());
        assertEquals(1, track.get(1).getToId());
        assertEquals(1, track.get(2).getFromId());
        assertEquals(0, track.get(2).getToId());
    }

    @Test
    public void departureStringAndTodaysDayTypeFollowTheFileRules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TimetableTestDb.install(context);
        // Saturdays: 8:00, then a night course at 24:30 (86400 + 1800 s) with mark a; today is a Saturday
        SQLiteDatabase file = SQLiteDatabase.openDatabase(App.schedulesDbPath, null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("UPDATE odjazdy SET odjazdy='28800,,88200,a' WHERE typ_dnia='S'");
        file.execSQL("UPDATE kalendarz SET td_rj='S'");
        TimetableDb db = TimetableDb.getInstance();
        assertEquals("S", db.getTodayDayType().getCode());

        // the full-timetable screen's rows: the night course stays last of the day, as 24:30, with its mark
        RouteData.DayType saturday = (RouteData.DayType) db.loadTimetable(1, "S").getDayTypes().get(0);
        assertEquals("Soboty", saturday.getName());
        ArrayList groups = new ArrayList();
        ArrayList rows = new ArrayList();
        RouteData.fillRoute(saturday, groups, rows);
        ScheduleBundle times = (ScheduleBundle) rows.get(0);
        assertEquals(Arrays.asList(" 8:00", "24:30a"), Arrays.asList(times.departures));
        assertEquals("a - kurs do zajezdni", times.notes);

        // a date missing from the calendar marks no day type as today
        file.execSQL("UPDATE kalendarz SET dt_kal=strftime('%Y-%m-%d 00:00:00','now','-1 day')");
        file.close();
        assertNull(db.getTodayDayType());
    }

    @Test
    public void departureLoadingPassesABadRowAndGroupsRowsByDayType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TimetableTestDb.install(context);
        TimetableDb db = TimetableDb.getInstance();

        // no day filter: working days with lines 1 and 2, then Saturdays with line 1
        List days = db.loadTimetable(1, "").getDayTypes();
        assertEquals(2, days.size());
        assertEquals(2, ((RouteData.DayType) days.get(0)).getVariants().size());
        assertEquals("Soboty", ((RouteData.DayType) days.get(1)).getName());
        assertEquals(1, ((RouteData.DayType) days.get(1)).getVariants().size());

        // line 2 runs no course on working days: the load ends, with line 1 only
        SQLiteDatabase file = SQLiteDatabase.openDatabase(App.schedulesDbPath, null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("UPDATE odjazdy SET odjazdy='' WHERE numer_lini='2'");
        file.close();
        ExecutorService load = Executors.newSingleThreadExecutor();
        RouteData working = load.submit(() -> db.loadTimetable(1, "R")).get(10, TimeUnit.SECONDS);
        load.shutdownNow();
        assertEquals(1, ((RouteData.DayType) working.getDayTypes().get(0)).getVariants().size());
    }
}
