/*
 * Drives the stop-list activities under Robolectric against a timetable database that setUp
 * extends with three more stops. The all-stops list is checked for filtering, for its tap that
 * starts TimeTableTabActivity, and for its long-press action dialog, whose favourite, comment and
 * e-mail entries reach TransitStore and SelectRouteActivity. The nearest list is fed a simulated
 * GPS fix. In selection mode the chosen stop id comes back on the hosting BusStopTabActivity.
 * Robolectric does not run tabs, so currentTabIntent takes the intent of the tab the host would
 * show, and each test builds that activity itself.
 */
package com.melvadex.mybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.db.TransitStore;
import app.mybus.ui.AppSettings;

/** All stops with search, nearest stops, stop actions, stop picker; the search rules. */
@RunWith(RobolectricTestRunner.class)
public class BusStopListsTest {
    private Context context;

    /**
     * Runs before each test, so every test starts from the same extended database, a reloaded stop
     * cache and ALL as the default tab.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TimetableTestDb.install(context);
        // more stops with departures: names with Czech letters, a number without a name match
        SQLiteDatabase db = SQLiteDatabase.openDatabase(App.schedulesDbPath, null, SQLiteDatabase.OPEN_READWRITE);
        // placed north-east of stop 1 at growing distances
        db.execSQL("INSERT INTO przystanki SELECT 4,'14','Horní Nádraží',NULL,lon+0.04,lat+0.06,'A','1','','',4,NULL,'' FROM przystanki WHERE id=1");
        // Copies stop 1's row with a new id, number and name, shifted by 0.001 degree on both
        // axes, the smallest of the three shifts, so this stop comes right after stop 1 in the
        // nearest list.
        db.execSQL("INSERT INTO przystanki SELECT 5,'15','Nádražní',NULL,lon+0.001,lat+0.001,'A','2','','',5,NULL,'' FROM przystanki WHERE id=1");
        // Shifted farthest, by 0.14 and 0.16 degrees, so Zámek ends the nearest list; its number
        // 77 matches no query used below.
        db.execSQL("INSERT INTO przystanki SELECT 6,'77','Zámek',NULL,lon+0.14,lat+0.16,'T','','3','',6,NULL,'' FROM przystanki WHERE id=1");
        // Gives each of stops 4, 5 and 6 one departure row.
        db.execSQL("INSERT INTO odjazdy VALUES (4,'R','1','1',0,'21600,'),(5,'R','2','1',0,'21600,'),(6,'R','3','1',0,'21600,')");
        db.close();
        // Reloads the stop cache so that it holds the rows just inserted.
        StopCache.getInstance(context).reload();
        // This default decides the current tab that currentTabIntent reads in the tests that open
        // BusStopTabActivity.
        AppSettings.getInstance(context).setDefBusStopTab("ALL");
    }

    @Test
    public void allStopsSearchAndTapOpensTimetable() {
        // Built only for its TabHost; the intent of its current tab starts the all-stops list on
        // the next line.
        BusStopTabActivity tabs = Robolectric.buildActivity(BusStopTabActivity.class,
                new Intent(context, BusStopTabActivity.class)).setup().get();
        BusStopAllListActivity all = Robolectric.buildActivity(BusStopAllListActivity.class, currentTabIntent(tabs)).setup().get();
        // Of the installed stops only Dworzec appears beside the three added ones; the names come
        // from the adapter, in the list's own order.
        assertEquals(Arrays.asList("Dworzec", "Horní Nádraží", "Nádražní", "Zámek"), names(all.getListView()));

        ((EditText) all.findViewById(R.id.etSearchBus)).setText("dwo");
        ListView list = all.getListView();
        assertEquals(Arrays.asList("Dworzec"), names(list));
        // The row view comes from the adapter because no layout pass has drawn rows; position 0 is
        // the single match.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The start is read from the application-wide record of started activities, not from the
        // list activity's own.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TimeTableTabActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("bus_stop_id", 0));
    }

    @Test
    public void searchRules() {
        // Built without the tab host; each setText below filters the adapter at once, since the
        // assertions follow with no idle in between.
        BusStopAllListActivity all = Robolectric.buildActivity(BusStopAllListActivity.class).setup().get();
        EditText search = all.findViewById(R.id.etSearchBus);
        ListView list = all.getListView();

        // two letters: name prefix only, diacritics of the names ignored
        search.setText("na");
        // Horní Nádraží holds nad once accents are folded, but it is left out because two letters
        // test only the start of the name.
        assertEquals(Arrays.asList("Nádražní"), names(list));
        // from three letters also "contains", after the prefix matches
        search.setText("nad");
        // Prefix matches come first and names that merely contain the query follow, so Nádražní
        // precedes Horní Nádraží even though the unfiltered list orders them the other way.
        assertEquals(Arrays.asList("Nádražní", "Horní Nádraží"), names(list));
        Spanned highlighted = (Spanned) ((BusStop) list.getItemAtPosition(1)).getNameSpannable();
        ForegroundColorSpan span = highlighted.getSpans(0, highlighted.length(), ForegroundColorSpan.class)[0];
        // "Horní" plus a space takes 6 characters, so the coloured span over Nád runs from 6 up to
        // 9, exclusive.
        assertEquals(6, highlighted.getSpanStart(span));
        assertEquals(9, highlighted.getSpanEnd(span));
        // an accented query matches only names with that letter
        search.setText("zá");
        assertEquals(Arrays.asList("Zámek"), names(list));
        // no name matches: the stop number
        search.setText("15");
        // 15 is the number setUp gave stop 5, so the single row is Nádražní.
        assertEquals(Arrays.asList("Nádražní"), names(list));
        // empty query: every stop again, in the original order
        search.setText("");
        assertEquals(Arrays.asList("Dworzec", "Horní Nádraží", "Nádražní", "Zámek"), names(list));
    }

    @Test
    public void nearestStopsFollowTheLocation() {
        // Granted before the activity is built, so the permission is already held when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BusStopNearestListActivity nearest = Robolectric.buildActivity(BusStopNearestListActivity.class).setup().get();
        ListView list = nearest.getListView();
        assertEquals(0, list.getAdapter().getCount());

        // 10 m from stop 1
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // 0.0001 degree of latitude is about 11.1 m, which the row shows rounded as 11 m.
        here.setLatitude(StopCache.getInstance(context).findById(1).getLocation().latitude + 0.0001);
        here.setLongitude(StopCache.getInstance(context).findById(1).getLocation().longitude);
        // An accuracy of 12.6 m is shown rounded as 13 m.
        here.setAccuracy(12.6f);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(here);
        // Delivers the simulated fix through the main looper before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Sorted by distance: Nádražní, 0.001 degree from stop 1, comes before Horní Nádraží and
        // Zámek, which setUp placed farther off.
        assertEquals(Arrays.asList("Dworzec", "Nádražní", "Horní Nádraží", "Zámek"), names(list));
        // gps is the value of LocationManager.GPS_PROVIDER, the provider of the simulated fix.
        assertEquals("13 m", ((TextView) nearest.findViewById(R.id.tvAccuracy2)).getText().toString());
        assertEquals("gps", ((TextView) nearest.findViewById(R.id.tvLocation2)).getText().toString());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("11 m", ((TextView) row.findViewById(R.id.tvBusStopDistance)).getText().toString());
    }

    @Test
    public void stopActionsFavouriteCommentAndSchedule() {
        BusStopAllListActivity all = Robolectric.buildActivity(BusStopAllListActivity.class).setup().get();
        ListView list = all.getListView();
        int cityId = AppSettings.getInstance(context).getCityId();
        BusStop dworzec = (BusStop) list.getItemAtPosition(0);

        // favourite
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The long-press listener was called directly with a null view and opened this dialog.
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog has seven entries; the tests use index 6 for favourite, 5 for comment and 1
        // for e-mailing the schedule.
        assertEquals(7, actions.getListView().getAdapter().getCount());
        shadowOf(actions).clickOnItem(6);
        assertTrue(TransitStore.getInstance(context).isFavoriteStop(dworzec, cityId));

        // comment: saved and shown in the row once the dialog closes
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        // Runs what the comment dialog queued on the main looper before text is typed into it.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) comment.findViewById(R.id.etComment)).setText("by the kiosk");
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the OK press before the stored comment and the row are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Stored per city and stop id, here stop 1 of the current city.
        assertEquals("by the kiosk", TransitStore.getInstance(context).getStopComment(cityId, 1));
        assertEquals("by the kiosk", ((TextView) list.getChildAt(0).findViewById(R.id.tvComment)).getText().toString());

        // e-mail the schedule: the lines are picked in SelectRouteActivity
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // The list starts SelectRouteActivity for a result; the same request intent builds the
        // picker and is later passed back with the result.
        Intent pick = shadowOf(all).getNextStartedActivityForResult().intent;
        // Stop 1's routes as one string; the picker shows two rows, so the empty items after the
        // commas add none.
        assertEquals("1,2,,", pick.getStringExtra("bus_stop_routes"));
        SelectRouteActivity select = Robolectric.buildActivity(SelectRouteActivity.class, pick).setup().get();
        ListView routes = select.getListView();
        assertEquals(2, routes.getAdapter().getCount());
        View second = routes.getAdapter().getView(1, null, routes);
        assertEquals("2", ((TextView) second.findViewById(R.id.tvRoute)).getText().toString());
        second.findViewById(R.id.cbCheck).performClick();
        // the checked row, reused for the first line, shows that line unchecked
        assertFalse(((CheckBox) routes.getAdapter().getView(0, second, routes).findViewById(R.id.cbCheck)).isChecked());
        select.findViewById(R.id.bSubmit).performClick();
        assertEquals("2", shadowOf(select).getResultIntent().getStringExtra("selected_routes"));
        // Hands the picker's result back to the list activity, which then starts a share chooser.
        shadowOf(all).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        Intent chooser = shadowOf(all).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mailed text is also the failure message, so a failing check shows what was sent.
        assertTrue(text, text.contains("6:15") && !text.contains("7:10"));
    }

    @Test
    public void pickerReturnsTheStopToTheCaller() {
        // as TripPlannerActivity starts it
        BusStopTabActivity tabs = Robolectric.buildActivity(BusStopTabActivity.class,
                new Intent(context, BusStopTabActivity.class).putExtra("selectionMode", true)).setup().get();
        // Built from the tab intent of a host opened in selection mode.
        BusStopAllListActivity all = Robolectric.buildActivity(BusStopAllListActivity.class, currentTabIntent(tabs)).setup().get();
        // Robolectric does not run a tab's activity inside its TabActivity: the host is set by hand
        shadowOf(all).setParent(tabs);
        ListView list = all.getListView();
        // In selection mode the list offers no long-press actions.
        assertEquals(null, list.getOnItemLongClickListener());
        // Position 2 is Nádražní, stop 5.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        assertTrue(all.isFinishing());
        // The result is set on the host BusStopTabActivity, not on the tab's activity, which only
        // finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
        assertEquals(5, shadowOf(tabs).getResultIntent().getIntExtra("bus_stop_id", 0));
    }

    /** The intent the current tab runs (Robolectric records it instead of starting the activity). */
    static Intent currentTabIntent(TabActivity tabs) {
        // Reads the tab the host now shows; with the ALL default from setUp, that is the all-stops
        // list.
        TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getCurrentTabSpec();
        return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
    }

    /**
     * Reads names from the adapter's items rather than from child views, so it works before any
     * layout and covers every row, on screen or not.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((BusStop) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }
}
