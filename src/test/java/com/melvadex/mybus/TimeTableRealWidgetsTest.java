package com.melvadex.mybus;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.List;

import app.bus.api.MyBusApi;
import app.db.TransitStore;
import app.mybus.ui.AppSettings;
import app.mybus.ui.Departure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
/** The home-screen widgets 3x1 and 4x3 through their providers. */
public class TimeTableRealWidgetsTest {

    /** A new 3x1 widget loads (no city chosen yet: it says so), and tapping that message opens the app. */
    @Test public void updateLoadsAndMessageTapOpensApp() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(context).setCityId(0); // the app's singletons outlive a test
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(TimeTableRealWidget3x1Provider.class, R.layout.timetable_real_widget_3x1);

        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.tvNoCity).getVisibility());

        new TimeTableRealWidget3x1Provider().onReceive(context,
                new Intent(context, TimeTableRealWidget3x1Provider.class).setAction("com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_3x1"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainLoaderActivity.class.getName(), started.getComponent().getClassName());
    }

    /** With two favourite stops, the update shows the first stop's live departures; next shows the other, and a tap on the stop opens its timetable. */
    @Test public void showsFavouriteDeparturesAndStepsWithNext() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInCity city = new StandInCity(context, StandInCity.wednesday(10, 0));
        try {
            city.installTimetable(context);
            TransitStore.getInstance(context).saveFavoriteStops(Arrays.asList(1, 4), city.server.getCityId());
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
            int id = widgets.createWidget(TimeTableRealWidget3x1Provider.class, R.layout.timetable_real_widget_3x1);

            View view = loaded(widgets, id, "Dworzec PKP");
            List<Departure> expected = MyBusApi.getInstance(context).getRealTimeTable(1).getDepartures();
            assertTrue(expected.size() >= 4);
            int[][] rows = {{R.id.tvRoute1, R.id.tvTime1, R.id.ivTransport1}, {R.id.tvRoute2, R.id.tvTime2, R.id.ivTransport2},
                    {R.id.tvRoute3, R.id.tvTime3, R.id.ivTransport3}, {R.id.tvRoute4, R.id.tvTime4, R.id.ivTransport4}};
            for (int i = 0; i < 4; i++) {
                Departure d = expected.get(i);
                assertEquals(d.getLineName(), text(view, rows[i][0]));
                assertEquals(d.getTimeText(), text(view, rows[i][1]));
                int icon = d.getDelay() != 0 ? R.drawable.bus_simple_green : R.drawable.bus_simple_white;
                assertEquals(icon, shadowOf(((BitmapDrawable) ((ImageView) view.findViewById(rows[i][2])).getDrawable()).getBitmap()).getCreatedFromResId());
            }
            assertTrue(text(view, R.id.tvLastRefresh).startsWith(context.getString(R.string.widget_last_update_time) + " "));

            press(new TimeTableRealWidget3x1Provider(), context, "com.melvadex.mybus.ACTION_BUTTON_NEXT_3x1");
            view = loaded(widgets, id, "Plac Wolności");
            assertEquals(MyBusApi.getInstance(context).getRealTimeTable(4).getDepartures().get(0).getLineName(), text(view, R.id.tvRoute1));

            // auto-update off: the periodic update, to a new provider object as the system sends it, loads nothing
            AppSettings.getInstance(context).setAutoUpdateWidget(false);
            periodicUpdate(new TimeTableRealWidget3x1Provider(), context, id);
            assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.ivRefresh).getVisibility());

            press(new TimeTableRealWidget3x1Provider(), context, "com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_TIMETABLE_3x1");
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainLoaderActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(4, started.getIntExtra("bus_stop_id", 0));
        } finally {
            AppSettings.getInstance(context).setAutoUpdateWidget(true);
            city.stop();
        }
    }

    /** With two favourite stops, the update shows the first stop's live departures with their directions; prev and next wrap round the list. */
    @Test public void showsDeparturesWithDirectionAndWrapsPrevNext() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInCity city = new StandInCity(context, StandInCity.wednesday(10, 0));
        try {
            city.installTimetable(context);
            TransitStore.getInstance(context).saveFavoriteStops(Arrays.asList(4, 1), city.server.getCityId());
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
            int id = widgets.createWidget(TimeTableRealWidget4x3Provider.class, R.layout.timetable_real_widget_4x3);

            View view = loaded(widgets, id, "Plac Wolności");
            List<Departure> expected = MyBusApi.getInstance(context).getRealTimeTable(4).getDepartures();
            assertTrue(expected.size() >= 4);
            int[][] rows = {{R.id.tvRoute1, R.id.tvDirection1, R.id.tvTime1, R.id.ivTransport1},
                    {R.id.tvRoute2, R.id.tvDirection2, R.id.tvTime2, R.id.ivTransport2},
                    {R.id.tvRoute3, R.id.tvDirection3, R.id.tvTime3, R.id.ivTransport3},
                    {R.id.tvRoute4, R.id.tvDirection4, R.id.tvTime4, R.id.ivTransport4}};
            for (int i = 0; i < 4; i++) {
                Departure d = expected.get(i);
                assertEquals(d.getLineName(), text(view, rows[i][0]));
                assertEquals(d.getDirection().trim(), text(view, rows[i][1]));
                assertEquals(d.getTimeText(), text(view, rows[i][2]));
                int icon = d.getDelay() != 0 ? R.drawable.bus_simple_green : R.drawable.bus_simple_white;
                assertEquals(icon, shadowOf(((BitmapDrawable) ((ImageView) view.findViewById(rows[i][3])).getDrawable()).getBitmap()).getCreatedFromResId());
            }
            assertEquals(View.GONE, view.findViewById(R.id.tvRoute5).getVisibility());
            assertTrue(text(view, R.id.tvLastRefresh).startsWith(context.getString(R.string.widget_last_update_time) + " "));

            // from the first favourite back to the last, then on past the last to the first
            press(new TimeTableRealWidget4x3Provider(), context, "com.melvadex.mybus.ACTION_BUTTON_PREV_4x3");
            view = loaded(widgets, id, "Dworzec PKP");
            assertEquals(MyBusApi.getInstance(context).getRealTimeTable(1).getDepartures().get(0).getDirection().trim(), text(view, R.id.tvDirection1));
            press(new TimeTableRealWidget4x3Provider(), context, "com.melvadex.mybus.ACTION_BUTTON_NEXT_4x3");
            loaded(widgets, id, "Plac Wolności");

            AppSettings.getInstance(context).setAutoUpdateWidget(false);
            periodicUpdate(new TimeTableRealWidget4x3Provider(), context, id);
            assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.ivRefresh).getVisibility());
        } finally {
            AppSettings.getInstance(context).setAutoUpdateWidget(true);
            city.stop();
        }
    }

    /**
     * A widget button's broadcast, to a new provider object as the system delivers it. Not a click on the view:
     * Robolectric keeps a PendingIntent's Intent by reference, and the provider reuses one Intent for all its
     * buttons, so under Robolectric every button would send the last action set.
     */
    private static void press(AppWidgetProvider provider, Context context, String action) {
        provider.onReceive(context, new Intent(context, provider.getClass()).setAction(action));
    }

    private static void periodicUpdate(AppWidgetProvider provider, Context context, int id) {
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    /** The widget's view once the load for the named stop has ended (the refresh button is hidden while it runs). */
    private static View loaded(ShadowAppWidgetManager widgets, int id, String stopName) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = widgets.getViewFor(id);
            if (text(view, R.id.tvBusStopName).equals(stopName) && view.findViewById(R.id.ivRefresh).getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        throw new AssertionError("no load of " + stopName + ": " + text(widgets.getViewFor(id), R.id.tvBusStopName));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
