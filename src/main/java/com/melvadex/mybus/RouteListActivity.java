/*
 * Shows routes in three sections (A, T and R), each a grid with a title and two dividers, and
 * opens a route's track list when a cell is tapped. onCreate wraps three empty lists in
 * RouteAdapters and calls refreshViews, which refills those same lists from TimetableDb for the
 * current city, hides any section whose list is empty and redraws. The search watcher points each
 * grid at a new adapter over a prefix-filtered copy, and from then on refreshViews runs that
 * filter again. Tapping a cell's favorite icon stores or removes the route through TransitStore
 * and reloads every section. onResume reloads after each pause.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.TimetableDb;
import app.db.TransitStore;
import app.mybus.ui.AppSettings;

import com.melvadex.mybus.thirdParty.ExpandableGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RouteListActivity extends Activity {
    /**
     * Renders one route per cell: the trimmed code as text and a favorite icon whose drawable
     * follows isSelected, remove when selected and add otherwise. routes is whichever list the
     * adapter was built over, full or filtered, so positions index into that list.
     */
    public class RouteAdapter extends ArrayAdapter {
        private List routes;
        private Context context;
        private int layoutId;

        public RouteAdapter(Context context, int layoutId, List objects) {
            super(context, layoutId, objects);
            this.context = context;
            this.layoutId = layoutId;
            this.routes = objects;
        }

        /**
         * A recycled convertView keeps its inflated layout; only the text, the icon and its click
         * listener are bound again.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(layoutId, null);
            }
            RouteData.Line route = (RouteData.Line) routes.get(position);

            TextView textView = convertView.findViewById(R.id.tvRoute);
            ImageView iconView = convertView.findViewById(R.id.ivFavorite);
            // A new listener is bound on every call so that it captures this call's position; a
            // recycled view would otherwise toggle the route it showed before.
            iconView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectedRoute = (RouteData.Line) routes.get(position);
                    toggleFavorite();
                }
            });
            // A null entry leaves the recycled view's previous text and icon in place.
            if (route != null) {
                textView.setText(route.getCode().trim());

                if (route.isSelected()) {
                    iconView.setImageResource(R.drawable.favorite_remove_black);
                } else {
                    iconView.setImageResource(R.drawable.favorite_add_black);
                }
            }
            return convertView;
        }
    }

    EditText searchField;
    ExpandableGridView gridA;
    ExpandableGridView gridT;
    ExpandableGridView gridR;
    View routeSplitTopA;
    View routeSplitBottomA;
    View routeSplitTopT;
    View routeSplitBottomT;
    View routeSplitTopR;
    View routeSplitBottomR;
    TextView tvRoutesA;
    TextView tvRoutesT;
    TextView tvRoutesR;
    
    RouteAdapter adapterA;
    RouteAdapter adapterT;
    RouteAdapter adapterR;

    /**
     * Full lists, filled in place by refreshViews and wrapped by the adapters created in onCreate.
     */
    List routesA = null, routesT = null, routesR = null;
    /**
     * Filtered copies stay null until the first change to the search text. A non-null filteredA is
     * how refreshViews knows a search is active.
     */
    List filteredA = null, filteredT = null, filteredR = null;
    
    /**
     * Set by an item tap or an icon click just before openTimetable or toggleFavorite, both of
     * which read it.
     */
    RouteData.Line selectedRoute = null;
    boolean onlyFavorites = false;
    /**
     * Starts true and becomes false only after onCreate's own refresh, so the onResume that
     * follows creation skips a second load. onPause sets it again, so coming back to the screen
     * reloads and picks up changes made in the meantime.
     */
    boolean paused = true;

    /**
     * The three listeners differ only in which grid they read. getItemAtPosition goes through that
     * grid's current adapter, so a tap during a search yields the route from the filtered list.
     */
    private AdapterView.OnItemClickListener itemClickA = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {

            selectedRoute = (RouteData.Line) gridA.getItemAtPosition(position);
            openTimetable();
        }
    };
    private AdapterView.OnItemClickListener itemClickT = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {

            selectedRoute = (RouteData.Line) gridT.getItemAtPosition(position);
            openTimetable();
        }
    };
    
    private AdapterView.OnItemClickListener itemClickR = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {

            selectedRoute = (RouteData.Line) gridR.getItemAtPosition(position);
            openTimetable();
        }
    };

    /**
     * Flips the favorite flag of selectedRoute both in TransitStore, keyed by the current city id,
     * and on the object itself, then reloads every section through refreshViews so that icons and
     * lists reflect the change.
     */
    void toggleFavorite() {
        if (selectedRoute.isSelected()) {
            TransitStore.getInstance(getApplicationContext()).
            removeFavoriteLine(selectedRoute,
            AppSettings.getInstance(getApplicationContext()).
            getCityId());
            selectedRoute.setSelected(false);
        } else {
            TransitStore.getInstance(getApplicationContext()).
            addFavoriteLine(selectedRoute,
            AppSettings.getInstance(getApplicationContext()).
            getCityId());
            selectedRoute.setSelected(true);
        }
        refreshViews();
    }

    /**
     * The route code travels as routeNumber and the route name as vehicleType.
     */
    void openTimetable() {
        Intent openTimeTableIntent = new Intent(this, TracksListActivity.class);
        openTimeTableIntent.putExtra("routeNumber", selectedRoute.getCode());
        openTimeTableIntent.putExtra("vehicleType", selectedRoute.getName());
        startActivity(openTimeTableIntent);
    }

    /**
     * The lists passed to loadDirections are the same objects the onCreate adapters wrap, so
     * notifyDataSetChanged redraws those adapters; after a search the grids show filtered
     * adapters, so the filter is run again over the reloaded lists. The argument order is
     * routesA, then routesR, then routesT.
     */
    void refreshViews() {
        TimetableDb timetableDb = TimetableDb.getInstance();
        timetableDb.loadDirections(this,
        AppSettings.getInstance(this).getCityId(),
        routesA, routesR, routesT, true, onlyFavorites);
        // Each section's grid, dividers and title are shown only when its full reloaded list is
        // non-empty. During a search, a section with no matches stays visible.
        gridA.setVisibility(routesA.size() > 0 ? View.VISIBLE : View.GONE);
        routeSplitTopA.setVisibility(routesA.size() > 0 ? View.VISIBLE : View.GONE);
        routeSplitBottomA.setVisibility(routesA.size() > 0 ? View.VISIBLE : View.GONE);
        tvRoutesA.setVisibility(routesA.size() > 0 ? View.VISIBLE : View.GONE);
        gridT.setVisibility(routesT.size() > 0 ? View.VISIBLE : View.GONE);
        routeSplitTopT.setVisibility(routesT.size() > 0 ? View.VISIBLE : View.GONE);
        routeSplitBottomT.setVisibility(routesT.size() > 0 ? View.VISIBLE : View.GONE);
        tvRoutesT.setVisibility(routesT.size() > 0 ? View.VISIBLE : View.GONE);
        gridR.setVisibility(routesR.size() > 0 ? View.VISIBLE : View.GONE);
        routeSplitTopR.setVisibility(routesR.size() > 0 ? View.VISIBLE : View.GONE);
        routeSplitBottomR.setVisibility(routesR.size() > 0 ? View.VISIBLE : View.GONE);
        tvRoutesR.setVisibility(routesR.size() > 0 ? View.VISIBLE : View.GONE);
        // The watcher is called with zero offsets only to reuse its body; it reads the text from
        // searchField itself, not from these arguments.
        if (filteredA != null) {
            searchWatcher.onTextChanged(searchField.getText(), 0, 0, 0);
            return;
        }
        adapterA.notifyDataSetChanged();
        adapterT.notifyDataSetChanged();
        adapterR.notifyDataSetChanged();
    }

    /**
     * When this screen runs inside a tab host, getParent is non-null and back is handed to the
     * host, so the whole tab screen handles it.
     */
    public void onBackPressed() {
        Activity parentActivity = getParent();
        if (parentActivity != null) {
            parentActivity.onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    /**
     * onlyFavorites keeps its false default when the extra is absent. The lists must exist and be
     * wrapped by their adapters before refreshViews runs, because it fills them in place.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_list);
        Bundle localBundle = getIntent().getExtras();
        if ((localBundle != null) && (localBundle.containsKey("onlyFavorites")))
            this.onlyFavorites = localBundle.getBoolean("onlyFavorites");
        searchField = findViewById(R.id.etSearchRoute);
        searchField.addTextChangedListener(searchWatcher);
        gridA = findViewById(R.id.gvRoutesA);
        gridT = findViewById(R.id.gvRoutesT);
        gridR = findViewById(R.id.gvRoutesR);
        routeSplitTopA = findViewById(R.id.vRoutesA1);
        routeSplitBottomA = findViewById(R.id.vRoutesA2);
        routeSplitTopT = findViewById(R.id.vRoutesT1);
        routeSplitBottomT = findViewById(R.id.vRoutesT2);
        routeSplitTopR = findViewById(R.id.vRoutesR1);
        routeSplitBottomR = findViewById(R.id.vRoutesR2);
        tvRoutesA = findViewById(R.id.tvRoutesA);
        tvRoutesT = findViewById(R.id.tvRoutesT);
        tvRoutesR = findViewById(R.id.tvRoutesR);
        gridA.setOnItemClickListener(itemClickA);
        gridT.setOnItemClickListener(itemClickT);
        gridR.setOnItemClickListener(itemClickR);
        this.routesA = new ArrayList();
        // Sections T and R share the route_item_t_fav layout; section A uses its own.
        this.adapterA = new RouteAdapter(this, R.layout.route_item_a_fav, this.routesA);
        this.gridA.setAdapter(this.adapterA);
        this.routesT = new ArrayList();
        this.adapterT = new RouteAdapter(this, R.layout.route_item_t_fav, this.routesT);
        this.gridT.setAdapter(this.adapterT);
        this.routesR = new ArrayList();
        this.adapterR = new RouteAdapter(this, R.layout.route_item_t_fav, this.routesR);
        this.gridR.setAdapter(this.adapterR);
        refreshViews();
        paused = false;
        gridA.setExpanded(true);
        gridT.setExpanded(true);
        gridR.setExpanded(true);
    }
    private TextWatcher searchWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }
        public void beforeTextChanged(CharSequence s, int start,
        int count, int after) {
        }
        // Matching is a case-insensitive prefix test of the trimmed route code against the trimmed
        // search text, both upper-cased in the default locale. For example, a search for " 1"
        // matches codes "10" and "1A" but not "21". After the first call, each filtered list is
        // cleared and refilled rather than created again.
        public void onTextChanged(CharSequence s, int start,
        int before, int count) {
            if (filteredA == null)
                filteredA = new ArrayList();
            else
                filteredA.clear();
            if (filteredT == null)
                filteredT = new ArrayList();
            else
                filteredT.clear();
            if (filteredR == null)
                filteredR = new ArrayList();
            else
                filteredR.clear();
            for (int i = 0; i < routesA.size(); i++) {
                RouteData.Line route = (RouteData.Line)routesA.get(i);
                if (route.getCode().trim().toUpperCase(Locale.getDefault()).startsWith(searchField.getText().toString().trim().toUpperCase(Locale.getDefault())))
                    filteredA.add(route);
            }
            // Each section gets a new adapter over its filtered list, so refreshViews runs this
            // filter again instead of notifying the adapters over the full lists.
            adapterA = new RouteAdapter(RouteListActivity.this, R.layout.route_item_a_fav, filteredA);
            gridA.setAdapter(adapterA);
            for (int i = 0; i < routesT.size(); i++) {
                RouteData.Line route = (RouteData.Line)routesT.get(i);
                if (route.getCode().trim().toUpperCase(Locale.getDefault()).startsWith(searchField.getText().toString().trim().toUpperCase(Locale.getDefault())))
                    filteredT.add(route);
            }
            adapterT = new RouteAdapter(RouteListActivity.this, R.layout.route_item_t_fav, filteredT);
            gridT.setAdapter(adapterT);
            for (int i = 0; i < routesR.size(); i++) {
                RouteData.Line route = (RouteData.Line)routesR.get(i);
                if (route.getCode().trim().toUpperCase(Locale.getDefault()).startsWith(searchField.getText().toString().trim().toUpperCase(Locale.getDefault())))
                    filteredR.add(route);
            }
            adapterR = new RouteAdapter(RouteListActivity.this, R.layout.route_item_t_fav, filteredR);
            gridR.setAdapter(adapterR);
            gridA.setOnItemClickListener(itemClickA);
            gridT.setOnItemClickListener(itemClickT);
            gridR.setOnItemClickListener(itemClickR);
        }
    };

    protected void onPause() {
        super.onPause();
        paused = true;
    }
    
    protected void onResume() {
        super.onResume();
        if (paused)
            refreshViews();
    }
}
