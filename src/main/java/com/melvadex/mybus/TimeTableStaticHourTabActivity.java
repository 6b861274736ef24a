/*
 * Hosts one tab per day type that has a timetable at the chosen stop, each tab running
 * TimeTableStaticHourActivity, and owns the hour those tabs show. The hour starts as the current
 * hour of the day, can be changed through SelectHourActivity and is kept across recreation through
 * the saved instance state. The hour button shows it as a one-hour range, and child tabs read it
 * through getHour when they resume.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.Toast;

import app.mybus.ui.TabUtils;
import app.db.TimetableDb;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TimeTableStaticHourTabActivity extends TabActivity
{
    private int busStopId;
    /**
     * Hour of day shared with the child tabs through getHour.
     */
    private int hour;
    
    private List dayTypes;
    
    
    /**
    * Adds a day type tab to the tab host.
    */ 
   private void addDayTab(TabHost tabHost, RouteData.DayType dayType, boolean today)
   {
       Context context = tabHost.getContext();
       
       String tabText = dayType.getName().trim();
       if (today)
       {
           // The day type of today is marked in its tab title; the title also serves as the tab
           // tag.
           tabText = String.format(">> %s <<", tabText);
       }
       else
       {
           tabText = String.format("%s", tabText);
       }
       
       View tabView = TabUtils.createTabView(context, 0, tabText);      
       
       TabHost.TabSpec spec = tabHost.newTabSpec(tabText);
       spec.setIndicator(tabView);
       
       Intent intent = new Intent(this, TimeTableStaticHourActivity.class);
       intent.putExtra("bus_stop_id", busStopId);
       intent.putExtra("day_type", dayType.getCode());
       // Only the hour at tab creation; later changes reach the child through getHour.
       intent.putExtra("hour", hour);
       
       spec.setContent(intent);
       tabHost.addTab(spec);
   }
   
   
   public void updateHourLabel(int hour_)
   {
       Button bHour = findViewById(R.id.bHour);
       
       // Zero-padded: hour 7 gives "07:00-07:59", hour 23 gives "23:00-23:59".
       String hourString = String.format(Locale.getDefault(), "%02d", hour_);
       bHour.setText(hourString + ":00-" + hourString + ":59");
   }
   
   
   public int getHour()
   {
       return hour;
   }
   
   
   /**
    * Opens the select hour activity dialog.
    */
   public void bHourOnClick(View v)
   {
       Intent i = new Intent(this, SelectHourActivity.class);
       // Request code 0 is the one onActivityResult checks.
       startActivityForResult(i, 0);
   }
       
       
   /**
    * On activity result.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
       if (requestCode == 0)
       {
           if (resultCode == Activity.RESULT_OK)
           {
               hour = data.getExtras().getInt("hour");                   
               // Only the label is updated here; the hosted list picks up the new hour through
               // getHour when it resumes after the picker closes.
               updateHourLabel(hour);
           }
       }
   }
        
   
    /**
     * On back pressed. Overriden to handle proper activity back for tabs.
     */
    @Override
    public void onBackPressed()
    {
        Activity parent = getParent();
        if (parent != null) parent.onBackPressed(); else super.onBackPressed();
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        setContentView(R.layout.timetable_static_hour_tab);        
        
        Calendar now = Calendar.getInstance();
        // Default hour; onRestoreInstanceState replaces it when the activity is recreated.
        hour = now.get(Calendar.HOUR_OF_DAY);        
        updateHourLabel(hour);
        
        busStopId = getIntent().getExtras().getInt("bus_stop_id");
        
        TimetableDb timetableDb = TimetableDb.getInstance();
        dayTypes = timetableDb.getDayTypes();

        // With no day types no tab is added and only a toast is shown.
        if (dayTypes == null || dayTypes.size() == 0)
        {
            Toast.makeText(this, R.string.day_types_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        
        RouteData.DayType todayDayType = TimetableDb.getInstance().getTodayDayType();
        
        TabHost tabHost = getTabHost();        
        for (int i = 0; i < dayTypes.size(); i++)
        {
            RouteData.DayType dayType = (RouteData.DayType) dayTypes.get(i);
            
            // has timetable?
            RouteData timetable = timetableDb.loadTimetable(busStopId, dayType.getCode());                        
            // The whole timetable is loaded once per day type only to test whether the stop has
            // entries for it; day types without any get no tab.
            if (timetable.getDayTypes().size() != 0)
            {                
                boolean today = dayType.equals(todayDayType);     
                addDayTab(tabHost, dayType, today);
                // Index of the tab just added, since tabs are appended in order.
                int tabIndex = tabHost.getTabWidget().getTabCount() - 1;
                if (today)
                {
                    TabUtils.scrollToTab(this, tabIndex);
                }
            }
        }
    }
    
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the saved hour overrides the current-hour default set there.
        hour = savedInstanceState.getInt("hour");
        updateHourLabel(hour);
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Key "hour" matches the one read in onRestoreInstanceState.
        outState.putInt("hour", this.hour);
    }
}
