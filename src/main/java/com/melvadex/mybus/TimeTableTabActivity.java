/*
 * Shows the header and actions for one bus stop and hosts three tabs for it: next departures, the
 * full static timetable and the per-hour static timetable. The stop is looked up in StopCache by
 * the bus_stop_id extra, in onCreate and again in onResume. Custom RelativeLayout buttons stand in
 * for the tab widget: changeTab switches the TabHost by view id and highlightTab mirrors the
 * current tab in the buttons' selected state. The header and action buttons are routed through
 * onClick, and sending a schedule goes through SelectRouteActivity and back via onActivityResult.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import app.mybus.ui.AppSettings;
import app.mybus.ui.TabUtils;
import app.db.TransitStore;

public class TimeTableTabActivity extends TabActivity implements View.OnClickListener 
{
    TabHost tabHost;
    /**
     * Custom tab buttons; their selected state is set only by highlightTab, and they stand for the
     * tab indices 0, 1 and 2.
     */
    RelativeLayout realTab;
    RelativeLayout staticAllTab;
    RelativeLayout staticHourTab;
    
    BusStop busStop;
    /**
     * Favorite state of the stop as last read by updateFavoriteIcon; onClick uses it to choose
     * between adding and removing.
     */
    boolean favorite = false;
    
    ImageButton sendScheduleButton;
    ImageButton mapButton;
    ImageButton navigateButton;
    ImageButton shortcutButton;
    ImageButton favoriteButton;
    
    int busStopId = 0;
    
    
    private void setupTabs()
    {
        // real
        String realTabText = getString(R.string.next_departures);                   
        TabHost.TabSpec realTimeSpec = tabHost.newTabSpec(realTabText);
        
        Context realContext = tabHost.getContext();
        View loopTabView = TabUtils.createTabView(realContext, R.drawable.timetable_real_selector, realTabText);
        realTimeSpec.setIndicator(loopTabView);
        
        Intent realTimeIntent = new Intent(this, TimeTableRealActivity.class);
        // Each tab intent carries the same stop id and FLAG_ACTIVITY_CLEAR_TOP.
        realTimeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        realTimeIntent.putExtra("bus_stop_id", busStopId);
        
        realTimeSpec.setContent(realTimeIntent);
        
        // static all
        String staticTabText = getString(R.string.timetable_all);                    
        TabHost.TabSpec staticTimeSpec = tabHost.newTabSpec(staticTabText);
        
        Context staticContext = tabHost.getContext();
        View staticTabView = TabUtils.createTabView(staticContext, R.drawable.timetable_static_all_selector, staticTabText);
        staticTimeSpec.setIndicator(staticTabView);
        
        Intent staticTimeIntent = new Intent(this, TimeTableStaticAllTabActivity.class);
        staticTimeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        staticTimeIntent.putExtra("bus_stop_id", busStopId);
        
        staticTimeSpec.setContent(staticTimeIntent);
        
        // static hour
        String hourTabText = getString(R.string.timetable_hour);                    
        TabHost.TabSpec hourTimeSpec = tabHost.newTabSpec(hourTabText);
        
        Context hourContext = tabHost.getContext();
        View hourTabView = TabUtils.createTabView(hourContext, R.drawable.timetable_static_hour_selector, hourTabText);
        hourTimeSpec.setIndicator(hourTabView);
        
        Intent hourTimeIntent = new Intent(this, TimeTableStaticHourTabActivity.class);
        hourTimeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        hourTimeIntent.putExtra("bus_stop_id", busStopId);
        
        hourTimeSpec.setContent(hourTimeIntent);
        
        // add tabs
        tabHost.addTab(realTimeSpec);
        // Together with the real-time tab added just before, the order of these calls fixes the
        // indices used by changeTab and highlightTab: 0 real time, 1 all departures, 2 per hour.
        tabHost.addTab(staticTimeSpec);
        tabHost.addTab(hourTimeSpec);

        // Opens the full timetable tab when the app settings report initialized, otherwise the
        // real-time tab.
        if (AppSettings.getInstance(this).isInitialized())
        {
            changeTab(findViewById(R.id.bStaticAll));
        }
        else
        {
            changeTab(findViewById(R.id.bReal));
        } 
    }
    
    
    private void updateFavoriteIcon()
    {
        // Re-read from the store on every call, so the icon follows changes made from this screen
        // or elsewhere.
        favorite = TransitStore.getInstance(getApplicationContext()).isFavoriteStop(busStop, AppSettings.getInstance(TimeTableTabActivity.this).getCityId());    
        if (favorite)
        {
            // An already favorite stop shows the remove icon, any other the add icon.
            favoriteButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.favorite_remove_dark));
        }
        else
        {
            favoriteButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.favorite_add_dark));
        }
    }
    
    /**
     * Clears all three buttons first, so exactly one is selected for indices 0 to 2 and none for
     * any other value.
     */
    public void highlightTab(int tab)
    {
        realTab.setSelected(false);
        staticAllTab.setSelected(false);
        staticHourTab.setSelected(false);
        
        if (tab == 0)
        {
            realTab.setSelected(true);
        }
        else if (tab == 1)
        {
            staticAllTab.setSelected(true);
        }
        else if (tab == 2)
        {
            staticHourTab.setSelected(true);
        }
    }
    
    /**
     * A view with any other id leaves the current tab as it is but still refreshes the highlight.
     */
    public void changeTab(View v)
    {
        if (v.getId() == R.id.bReal)
        {
            tabHost.setCurrentTab(0);
        }
        else if (v.getId() == R.id.bStaticAll)
        {
            tabHost.setCurrentTab(1);
        }
        else if (v.getId() == R.id.bStaticHour)
        {
            tabHost.setCurrentTab(2);
        }
        highlightTab(tabHost.getCurrentTab());
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 0 is the route selection started from the send-schedule button.
        if (requestCode == 0)
        {
            if (resultCode == Activity.RESULT_OK)
            {               
                // Both extras come from SelectRouteActivity's result and are passed unchanged to
                // TransitUtils.sendSchedule with the current stop.
                String selectedRoutes = data.getExtras().getString("selected_routes");
                boolean notesDetails = data.getExtras().getBoolean("notes_details");
                
                TransitUtils.sendSchedule(TimeTableTabActivity.this, busStop, selectedRoutes, notesDetails);
            }
        }
    }
    
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // A click on the header layout closes the screen.
            case R.id.rlMain:
            {
                finish();
                break;
            }
            
            case R.id.ibSendSchedule:
            {
                // pick the routes whose schedule is sent
                Intent i = new Intent(this, SelectRouteActivity.class);
                // The stop's three route lists joined with commas, in the order A, R, T, as the
                // choice offered to SelectRouteActivity.
                String stopRoutes = busStop.getRoutesA() + "," + busStop.getRoutesR() + "," + busStop.getRoutesT();
                i.putExtra("bus_stop_routes", stopRoutes);
                startActivityForResult(i, 0);                
                break;
            }
            
            case R.id.ibMap:
            {                               
                TransitUtils.openMapForStop(this, busStop);
                break;
            }
            
            case R.id.ibNavigate:
            {
                TransitUtils.openGoogleNavigation(this, busStop);
                break;
            }
            
            case R.id.ibShortcut:
            {
                TransitUtils.createHomeShortcut(this, busStop);
                break;
            }
            
            case R.id.ibFavorite:
            {
                if (favorite)
                {
                    TransitUtils.removeFavorite(this, busStop);
                }
                else
                {
                    TransitUtils.addFavorite(this, busStop);
                }
                // Refreshes both the icon and the favorite flag, so the next click toggles the
                // other way.
                updateFavoriteIcon();
                break;
            }

            default:
            {
                break;
            }
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        // Keeping the screen on is a user setting here, unlike the hour tab activity, which always
        // sets it.
        if (AppSettings.getInstance(this).isTimetableKeepScreenOn())
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        
        setContentView(R.layout.timetable_tab);
        
        busStopId = getIntent().getExtras().getInt("bus_stop_id");
        
        StopCache stopCache = StopCache.getInstance(getApplicationContext());
        busStop = stopCache.findById(busStopId);
        // An unknown stop leaves the screen without header, buttons or tabs; onResume repeats the
        // lookup and returns before touching tabHost.
        if (busStop == null) return;
        
        realTab = findViewById(R.id.rlReal);
        staticAllTab = findViewById(R.id.rlStaticAll);
        staticHourTab = findViewById(R.id.rlStaticHour);
        
        // For city id 40 only the real-time button is visible; setupTabs still adds all three
        // tabs.
        if (AppSettings.getInstance(this).getCityId() != 40)
        {
            // show all
            realTab.setVisibility(View.VISIBLE);
            staticAllTab.setVisibility(View.VISIBLE);
            staticHourTab.setVisibility(View.VISIBLE);
        }
        else
        {
            // show real time only
            realTab.setVisibility(View.VISIBLE);
            staticAllTab.setVisibility(View.GONE);
            staticHourTab.setVisibility(View.GONE);
        }

        // Must be set before setupTabs, which adds the tabs to it.
        tabHost = getTabHost();            
        
        ImageView vehicleImage = findViewById(R.id.ivVehicleType);
        vehicleImage.setImageBitmap(TransitUtils.getVehicleIcon(this, busStop));
        
        TextView busStopNumber = findViewById(R.id.tvBusStopNumber);
        busStopNumber.setText(busStop.getNumber());
        
        TextView busStopName = findViewById(R.id.tvBusStopName);
        busStopName.setText(busStop.getName());
        
        RelativeLayout main = findViewById(R.id.rlMain); 
        main.setOnClickListener(this);
        
        sendScheduleButton = findViewById(R.id.ibSendSchedule);                    
        mapButton = findViewById(R.id.ibMap);
        navigateButton = findViewById(R.id.ibNavigate);             
        shortcutButton = findViewById(R.id.ibShortcut);
        favoriteButton = findViewById(R.id.ibFavorite);
        
        sendScheduleButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);
        navigateButton.setOnClickListener(this);            
        shortcutButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        
        // Runs last, after every view and field it uses has been found.
        setupTabs();        
    }
    
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // The stop is looked up again on each resume, so the actions and the favorite icon use the
        // current cache entry.
        busStopId = getIntent().getExtras().getInt("bus_stop_id");
        
        StopCache stopCache = StopCache.getInstance(getApplicationContext());
        busStop = stopCache.findById(busStopId);
        if (busStop == null) return;
        
        updateFavoriteIcon();
        // Re-syncs the buttons with the tab the TabHost shows after returning to this screen.
        highlightTab(tabHost.getCurrentTab());
    }
}
