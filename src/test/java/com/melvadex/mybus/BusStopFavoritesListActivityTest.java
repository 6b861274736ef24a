package com.melvadex.mybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.db.TransitStore;
import app.mybus.ui.AppSettings;

/** Favourite stops, drag to reorder, swipe to delete, tap, long press, selection mode. */
@RunWith(RobolectricTestRunner.class)
public class BusStopFavoritesListActivityTest {
    private Context context;
    private int cityId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // stops 1 Dworzec (with departures), 2 Lipowa and 3 Petla
        TimetableTestDb.install(context);
        cityId = AppSettings.getInstance(context).getCityId();
        TransitStore.getInstance(context).saveFavoriteStops(Arrays.asList(1, 2, 3), cityId);
    }

    @Test
    public void favouritesReorderDeleteOpenAndSelect() {
        BusStopFavoritesListActivity activity = Robolectric.buildActivity(BusStopFavoritesListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        idle();
        assertEquals(Arrays.asList("Dworzec", "Lipowa", "Petla"), names(list));
        assertNull(activity.getSupportActionBar()); // in the stop tabs, the list stands right under the tab bar

        // drag the first stop by its handle below the last one: the new order is shown and saved
        View first = list.getChildAt(0);
        View handle = first.findViewById(R.id.drag_handle);
        float x = handle.getLeft() + handle.getWidth() / 2f + first.findViewById(R.id.container).getLeft();
        float y = first.getTop() + first.getHeight() / 2f;
        gesture(list, x, y, x, list.getChildAt(2).getBottom() + first.getHeight() / 2f);
        assertEquals(Arrays.asList("Lipowa", "Petla", "Dworzec"), names(list));
        assertEquals(Arrays.asList(2, 3, 1), TransitStore.getInstance(context).getFavoriteStopIds(cityId));

        // swipe the first row to the left: it is removed from the list and from transit.db
        View row = list.getChildAt(0);
        float rowY = row.getTop() + row.getHeight() / 2f;
        gesture(list, list.getWidth() - 10, rowY, 10 - list.getWidth(), rowY);
        assertEquals(Arrays.asList("Petla", "Dworzec"), names(list));
        assertEquals(Arrays.asList(3, 1), TransitStore.getInstance(context).getFavoriteStopIds(cityId));

        // a tap opens the stop's timetable, or says that the stop has no departures
        list.getChildAt(0).findViewById(R.id.container).performClick();
        assertEquals(context.getString(R.string.no_departures), ShadowToast.getTextOfLatestToast());
        list.getChildAt(1).findViewById(R.id.container).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimeTableTabActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("bus_stop_id", 0));

        // a long press opens the stop actions
        list.getChildAt(1).findViewById(R.id.container).performLongClick();
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(7, actions.getListView().getAdapter().getCount());

        // a comment is shown in the row once the dialog closes
        shadowOf(actions).clickOnItem(5);
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.etComment)).setText("by the kiosk");
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        do { // under load the layout pass can need more than one idle
            idle();
        } while (list.isLayoutRequested());
        assertEquals("by the kiosk", ((TextView) list.getChildAt(1).findViewById(R.id.tvComment)).getText().toString());

        // in selection mode a tap returns the stop id
        ActivityController<BusStopFavoritesListActivity> picker = Robolectric.buildActivity(BusStopFavoritesListActivity.class,
                new Intent(context, BusStopFavoritesListActivity.class).putExtra("selectionMode", true)).setup();
        RecyclerView pickList = picker.get().findViewById(R.id.recycler_view);
        idle();
        pickList.getChildAt(1).findViewById(R.id.container).performClick();
        assertTrue(picker.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        assertEquals(1, shadowOf(picker.get()).getResultIntent().getIntExtra("bus_stop_id", 0));
    }

    @Test
    public void favouritesFollowTheCityChange() {
        ActivityController<BusStopFavoritesListActivity> controller = Robolectric.buildActivity(BusStopFavoritesListActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        // another city is chosen while the screen is in the background
        TransitStore.getInstance(context).saveFavoriteStops(Arrays.asList(2, 3), cityId + 1);
        AppSettings.getInstance(context).setCityId(cityId + 1);
        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("Lipowa", "Petla"), names(list));

        // a swipe removes the stop from the new city's favourites only
        View row = list.getChildAt(0);
        float rowY = row.getTop() + row.getHeight() / 2f;
        gesture(list, list.getWidth() - 10, rowY, 10 - list.getWidth(), rowY);
        assertEquals(Arrays.asList(3), TransitStore.getInstance(context).getFavoriteStopIds(cityId + 1));
        assertEquals(Arrays.asList(1, 2, 3), TransitStore.getInstance(context).getFavoriteStopIds(cityId));
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvBusStopName)).getText().toString());
        }
        return names;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** Presses at (x0,y0), moves to (x1,y1) in steps of 5 px and lifts, as a finger would. */
    private static void gesture(RecyclerView view, float x0, float y0, float x1, float y1) {
        // one frame per 16 ms of the clock, so that animations that ask for the next frame end
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        int steps = (int) Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 5;
        for (int i = 1; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            float x = x0 + (x1 - x0) * i / steps, y = y0 + (y1 - y0) * i / steps;
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        do {
            idle();
        } while (((RecyclerView) view).getItemAnimator().isRunning());
    }
}
