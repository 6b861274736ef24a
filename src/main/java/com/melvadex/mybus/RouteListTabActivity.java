/*
 * Hosts two tabs that each run RouteListActivity, one with onlyFavorites false and one with it
 * true, plus a button that opens the map. changeTab maps the bAll or bFavorites view to tab index
 * 0 or 1, and updateTabSelection marks the rlAll or rlFavorites layout selected to match. onCreate
 * opens the tab named by the saved default setting, and onResume syncs the highlight with the
 * current tab again.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import app.mybus.ui.AppSettings;
import app.mybus.ui.TabUtils;

@SuppressWarnings("deprecation")
public class RouteListTabActivity extends TabActivity implements TabHost.OnTabChangeListener, View.OnClickListener {
	
    TabHost tabHost;
    RelativeLayout allTabLayout;
    RelativeLayout favoritesTabLayout;
    ImageButton mapButton;

    /**
     * Index 0 is the all tab and 1 is favorites; any other index leaves both layouts unselected.
     */
    public void updateTabSelection(int tabId) {
        allTabLayout.setSelected(false);
        favoritesTabLayout.setSelected(false);
        if (tabId == 0) {
            allTabLayout.setSelected(true);
        } else if (tabId == 1) {
            favoritesTabLayout.setSelected(true);
        }
    }

    /**
     * An unrecognized view id leaves the tab unchanged but still syncs the highlight again.
     */
    public void changeTab(View v) {
        if (v.getId() == R.id.bAll) {
            tabHost.setCurrentTab(0);
        } else if (v.getId() == R.id.bFavorites) {
            tabHost.setCurrentTab(1);
        }
        updateTabSelection(tabHost.getCurrentTab());
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        setContentView(R.layout.route_tab);
        allTabLayout = findViewById(R.id.rlAll);
        favoritesTabLayout = findViewById(R.id.rlFavorites);
        tabHost = getTabHost();
        mapButton = findViewById(R.id.ibMap);
        mapButton.setOnClickListener(this);
		
        String allName = getString(R.string.all);
		
        // The tab tag is the localized label text.
        TabHost.TabSpec allTab = tabHost.newTabSpec(allName);
        allTab.setIndicator(TabUtils.createTabView(tabHost.getContext(), R.drawable.routes_all_selector, allName));
        Intent allTabIntent = new Intent(this, RouteListActivity.class);
        allTabIntent.putExtra("onlyFavorites", false);
        allTab.setContent(allTabIntent);

        String favoritesName = getString(R.string.favorites);
        
        TabHost.TabSpec favoritesTab = tabHost.newTabSpec(favoritesName);
        favoritesTab.setIndicator(TabUtils.createTabView(tabHost.getContext(), R.drawable.routes_favorites_selector, favoritesName));
        Intent favoritesTabIntent = new Intent(this, RouteListActivity.class);
        favoritesTabIntent.putExtra("onlyFavorites", true);
        favoritesTab.setContent(favoritesTabIntent);
        // Tabs are added in this order, which fixes the indices 0 and 1 that changeTab and
        // updateTabSelection rely on.
        tabHost.addTab(allTab);
        tabHost.addTab(favoritesTab);
        tabHost.setOnTabChangedListener(this);
        // Only the values ALL and FAVORITES switch tabs; any other setting leaves the host on its
        // current tab.
        if (AppSettings.getInstance(this).getDefRouteTab().equals("ALL"))
            changeTab(findViewById(R.id.bAll));
        else if (AppSettings.getInstance(this).getDefRouteTab().equals("FAVORITES"))
            changeTab(findViewById(R.id.bFavorites));
    }
    
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibMap: {
                Intent mapIntent = new Intent(this, MapRouteActivity.class);
                mapIntent.putExtra("map_mode", 2);
                startActivity(mapIntent);
            }
        }
    }

    /**
     * Hides the soft keyboard on every tab switch, so a keyboard opened for the previous tab's
     * search field does not stay over the new tab.
     */
    public void onTabChanged(String s) {
        ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
    }

    /**
     * Syncs the highlight again in case the current tab changed without going through changeTab.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateTabSelection(tabHost.getCurrentTab());
    }
}
