/*
 * Builds a tab host in which each tab runs its own list activity, started from an intent that
 * carries the selection flag. onCreate reads that flag, adds the tabs and then opens the tab named
 * by the default-tab setting. Every tab switch hides the soft keyboard.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import app.mybus.ui.AppSettings;
import app.mybus.ui.TabUtils;

/**
 * Three tabs: all stops, nearest stops and favourite stops. The "selectionMode" extra is handed on
 * to each tab; in that mode a tab sets this activity's result (bus_stop_id) and finishes it.
 */
@SuppressWarnings("deprecation")
public class BusStopTabActivity extends TabActivity implements TabHost.OnTabChangeListener {

    /**
     * Set in onCreate before any addTab call; addTab uses it and would fail while it is null.
     */
    TabHost tabHost;

    /**
     * The localized title serves both as the tab's tag and as its indicator text.
     */
    private void addTab(int titleId, int iconId, Class tabClass, boolean selectionMode) {
        String title = getString(titleId);
        TabHost.TabSpec tab = tabHost.newTabSpec(title);
        tab.setIndicator(TabUtils.createTabView(tabHost.getContext(), iconId, title));
        Intent tabIntent = new Intent(this, tabClass);
        tabIntent.putExtra("selectionMode", selectionMode);
        tab.setContent(tabIntent);
        tabHost.addTab(tab);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bus_stop_tab);
        tabHost = getTabHost();

        Bundle extras = getIntent().getExtras();
        // No extras, or no such key, gives false: normal browsing.
        boolean selectionMode = (extras != null) && extras.getBoolean("selectionMode", false);

        // Tab indexes 0, 1 and 2 follow the order of these calls.
        addTab(R.string.all, R.drawable.bus_stops_all_selector, BusStopAllListActivity.class, selectionMode);
        addTab(R.string.nearest, R.drawable.bus_stops_nearest_selector, BusStopNearestListActivity.class, selectionMode);
        addTab(R.string.favorites, R.drawable.bus_stops_favorites_selector, BusStopFavoritesListActivity.class, selectionMode);
        tabHost.setOnTabChangedListener(this);

        String defTab = AppSettings.getInstance(this).getDefBusStopTab();
        // Any other setting value falls back to tab 0, the all-stops list.
        if (defTab.equals("NEAREST"))
            tabHost.setCurrentTab(1);
        else if (defTab.equals("FAVORITES"))
            tabHost.setCurrentTab(2);
        else
            tabHost.setCurrentTab(0);
    }

    /**
     * Hides the keyboard on every switch so it does not stay open over the newly shown tab.
     */
    public void onTabChanged(String s) {
        ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
    }
}
