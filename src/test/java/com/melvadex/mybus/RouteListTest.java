package com.melvadex.mybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.db.TransitStore;
import app.mybus.ui.AppSettings;

/** Lines by type, search, favourite lines, and a line's route variants with their stops. */
@RunWith(RobolectricTestRunner.class)
public class RouteListTest {
    private Context context;
    /**
     * Favourites are stored per city, so they are read back for the city the settings hold.
     */
    private int cityId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TimetableTestDb.install(context);
        // a tram line and a second bus line starting with "1"
        SQLiteDatabase db = SQLiteDatabase.openDatabase(App.schedulesDbPath, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO kierunki VALUES ('3','T','T',30,'1',0,'1,2','Lipowa','LIPOWA'),('12','A','T',40,'1',0,'3,1','Dworzec','DWORZEC')");
        db.close();
        // Makes the tab screen open on all lines rather than on favourites, so the first list
        // shows every line.
        AppSettings.getInstance(context).setDefRouteTab("ALL");
        cityId = AppSettings.getInstance(context).getCityId();
    }

    @Test
    public void linesSearchFavouritesAndVariants() {
        RouteListTabActivity tabs = Robolectric.buildActivity(RouteListTabActivity.class,
                new Intent(context, RouteListTabActivity.class)).setup().get();
        // The list activity is built from the tab's intent, as the tab host would start it.
        RouteListActivity all = Robolectric.buildActivity(RouteListActivity.class,
                BusStopListsTest.currentTabIntent(tabs)).setup().get();
        // Lines come in numeric order, "1", "2", "12". A text sort would give "1", "12", "2".
        assertEquals(Arrays.asList("1", "2", "12"), numbers(all.findViewById(R.id.gvRoutesA)));
        assertEquals(Arrays.asList("3"), numbers(all.findViewById(R.id.gvRoutesT)));
        // The rail grid is hidden when the timetable has no lines of that type.
        assertEquals(View.GONE, all.findViewById(R.id.gvRoutesR).getVisibility());

        // a number-prefix search
        ((EditText) all.findViewById(R.id.etSearchRoute)).setText("1");
        GridView busGrid = all.findViewById(R.id.gvRoutesA);
        assertEquals(Arrays.asList("1", "12"), numbers(busGrid));
        assertEquals(0, ((GridView) all.findViewById(R.id.gvRoutesT)).getAdapter().getCount());

        // the star keeps line 12 as a favourite
        busGrid.getAdapter().getView(1, null, busGrid).findViewById(R.id.ivFavorite).performClick();
        assertEquals(Arrays.asList("12"), TransitStore.getInstance(context).getFavoriteLines(cityId));

        // the favourites tab lists it; after a search, taking the star off removes it from the grid
        tabs.changeTab(tabs.findViewById(R.id.bFavorites));
        RouteListActivity favourites = Robolectric.buildActivity(RouteListActivity.class,
                BusStopListsTest.currentTabIntent(tabs)).setup().get();
        GridView favGrid = favourites.findViewById(R.id.gvRoutesA);
        assertEquals(Arrays.asList("12"), numbers(favGrid));
        ((EditText) favourites.findViewById(R.id.etSearchRoute)).setText("1");
        // The search is set before the star is removed, so the grid must refresh under an active
        // filter.
        favGrid.getAdapter().getView(0, null, favGrid).findViewById(R.id.ivFavorite).performClick();
        assertEquals(new ArrayList<>(), TransitStore.getInstance(context).getFavoriteLines(cityId));
        // The row disappears at once, not only on the next load.
        assertEquals(new ArrayList<>(), numbers(favGrid));

        // the map button shows the vehicles of the favourite lines
        tabs.findViewById(R.id.ibMap).performClick();
        Intent map = shadowOf(tabs).getNextStartedActivity();
        assertEquals(MapRouteActivity.class.getName(), map.getComponent().getClassName());
        // map_mode 2 opens the route map for the favourite lines' vehicles.
        assertEquals(2, map.getIntExtra("map_mode", 0));

        // a tap opens the line's route variants
        ((EditText) all.findViewById(R.id.etSearchRoute)).setText("");
        busGrid.performItemClick(null, 0, 0);
        // Read from the application's shadow, so the started intent is found whichever context
        // started it.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TracksListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("routeNumber"));
        assertEquals("A", open.getStringExtra("vehicleType"));

        TracksListActivity tracks = Robolectric.buildActivity(TracksListActivity.class, open).setup().get();
        ExpandableListAdapter variants = tracks.getExpandableListAdapter();
        assertEquals(2, variants.getGroupCount());
        View group = variants.getGroupView(1, false, null, tracks.getExpandableListView());
        assertEquals("Dworzec", ((TextView) group.findViewById(R.id.tvDirection)).getText().toString());
        // Shows the variant's first and last stop names joined by " - ".
        assertEquals("Petla - Dworzec", ((TextView) group.findViewById(R.id.tvRouteStartEnd)).getText().toString());
        View child = variants.getChildView(1, 0, true, null, tracks.getExpandableListView());
        ListView stops = child.findViewById(R.id.lvTransits);
        // The second variant lists three stops, and row 0 is its first stop, Petla.
        assertEquals(3, stops.getAdapter().getCount());
        View firstStop = stops.getAdapter().getView(0, null, stops);
        assertEquals("Petla", ((TextView) firstStop.findViewById(R.id.tvTransitBusStopName)).getText().toString());
        // the first stop's row, reused for the middle stop, shows no start marker
        assertNull(((ImageView) stops.getAdapter().getView(1, firstStop, stops).findViewById(R.id.ivTransitImage)).getDrawable());

        // a stop with departures opens its timetable
        stops.performItemClick(stops.getAdapter().getView(2, null, stops), 2, 0);
        Intent timetable = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The row at position 2 is stop 1, the stop that has departures, so its id is passed on.
        assertEquals(1, timetable.getIntExtra("bus_stop_id", 0));
    }

    /**
     * Collects each grid item's line code in adapter order, so the assertions check both the lines
     * shown and their order.
     */
    private static List<String> numbers(GridView grid) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            numbers.add(((RouteData.Line) grid.getAdapter().getItem(i)).getCode());
        }
        return numbers;
    }
}
