/*
 * Shows the static departures of one bus stop and day type that fall inside a single hour, as a
 * list hosted inside a tab. onCreate reads the stop id, day type code and hour from the intent and
 * sets up an empty adapter. onResume replaces the hour with the one held by a hosting
 * TimeTableStaticHourTabActivity and calls loadHour. loadHour empties the list and starts
 * TimetableLoader, which loads the whole day's timetable off the UI thread into the shared
 * timetable field, then keeps the slots inside the hour, sorts them and hands them to the adapter.
 * Tapping a row shows that departure's note as a toast.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import app.mybus.ui.Departure;
import app.mybus.ui.StopAdapter;
import app.db.TimetableDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimeTableStaticHourActivity extends ListActivity
{
    /**
     * Set from the intent extras in onCreate; busStopId and dayType are passed unchanged to
     * TimetableDb.loadTimetable on every load.
     */
    int busStopId;
    String dayType;
    /**
     * Starting hour of the shown window, as taken from the intent or the parent tab; onPostExecute
     * keeps slots from hour*3600 up to, but not including, (hour+1)*3600 seconds.
     */
    int hour;

    /**
     * The list given to the adapter; it is cleared before every load and refilled by
     * onPostExecute, so it holds only the rows of the current hour.
     */
    private List entries; 
    private StopAdapter adapter;
    /**
     * Written by TimetableLoader on its background thread and read by onPostExecute on the UI
     * thread.
     */
    RouteData timetable;
    
    
    /**
     * Needs entries and adapter from onCreate, so it only works after onCreate has run. Emptying
     * the adapter first keeps the previous hour's rows from showing while the new load runs.
     */
    public void loadHour(int hour_)
    {
        hour = hour_;
        
        entries.clear();
        adapter.replaceItems(entries);
        adapter.notifyDataSetChanged();
        new TimetableLoader().execute();
    }
    
    
    /**
     * On back pressed. Overriden to handle proper activity back for tabs.
     */
    @Override
    public void onBackPressed()
    {
        Activity parent = getParent();
        // Inside a tab host the back press goes to the hosting activity, so back leaves the whole
        // tab screen rather than only this child.
        if (parent != null) parent.onBackPressed(); else super.onBackPressed();
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        
        setContentView(R.layout.timetable_static_hour_list);        
        
        // These extras are the ones put by TimeTableStaticHourTabActivity.addDayTab; the hour read
        // here is only a starting value that onResume may replace.
        busStopId = getIntent().getExtras().getInt("bus_stop_id");
        dayType = getIntent().getExtras().getString("day_type");
        hour = getIntent().getExtras().getInt("hour");
        
        entries = new ArrayList();
        adapter = new StopAdapter(TimeTableStaticHourActivity.this, R.layout.timetable_static_hour_list_item);
        setListAdapter(adapter);
    }
    
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Rows are the Departure objects built in onPostExecute; the note is the joined text of
        // the slot's notes.
        Departure timeTableItem = (Departure) l.getItemAtPosition(position);
        String note = timeTableItem.getNote();
        if (note != null && note.length() != 0)
        {
            Toast.makeText(this, note, Toast.LENGTH_LONG).show();
        }            
    }


    @Override
    public void onResume()
    {
        super.onResume();
        
        TabActivity parent = (TabActivity) getParent();
        // When hosted by the hour tab activity, its selected hour wins over the intent value, so
        // an hour picked there takes effect each time this tab resumes.
        if (parent != null && parent instanceof TimeTableStaticHourTabActivity)
        {
            TimeTableStaticHourTabActivity tabActivity = (TimeTableStaticHourTabActivity) parent;
            hour = tabActivity.getHour();
        }
        
        loadHour(hour);
    }
    
    
    /**
     * The String type arguments carry nothing: doInBackground returns null and the loaded data
     * travels through the timetable field.
     */
    private class TimetableLoader extends AsyncTask<String, Void, String>
    {        
        /**
         * Loads the timetable of the bus stop for the day type.
         */
        @Override
        protected String doInBackground(String... params)
        {
            timetable = TimetableDb.getInstance().loadTimetable(busStopId, dayType);
            
            return null;
        }
                
        
        /**
         * Populate the timetable list view.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            
            if (timetable != null && timetable.getDayTypes().size() != 0)
            {
                // A loader of an earlier resume may have filled the list already.
                entries.clear();
                // Only the first day type of the timetable is read; any further ones are ignored.
                RouteData.DayType day = (RouteData.DayType) timetable.getDayTypes().get(0);
                List variants = day.getVariants();
                for (int i = 0; i < variants.size(); i++)
                {
                    RouteData.Variant variant = (RouteData.Variant) variants.get(i);
                    
                    String lineName = variant.getLine().getCode().trim();
                    String headsign = variant.getHeadsign().trim();
                    String direction = variant.getRouteName().trim();
                    String vehicleType = variant.getLine().getName().trim();
                    
                    // Slots are read from the variant's line, not from the variant itself.
                    List hourSlots = variant.getLine().getHourSlots();                
                    for (int j = 0; j < hourSlots.size(); j++)                
                    {
                        RouteData.HourSlot hourSlot = (RouteData.HourSlot) hourSlots.get(j);
                        int seconds = hourSlot.getSeconds();
                        
                        String timeText = TransitUtils.formatDuration(seconds);
                        
                        // Window in seconds since midnight; for hour 7 this is 25200 to 28800, so
                        // a slot at 25200 (07:00:00) is kept and one at 28800 (08:00:00) belongs
                        // to the next hour.
                        int startTime = hour * 60 * 60;
                        int endTime = (hour + 1) * 60 * 60;
                        
                        if (seconds >= startTime && seconds < endTime)
                        {   
                            Departure timetableItem = new Departure(0, seconds, 0, lineName, headsign, direction, timeText, 0, vehicleType, "", 0);
                            
                            List notes = hourSlot.getNotes();
                            String note = "";
                            // One "mark - text" line per note, joined by newlines with no
                            // trailing one. With no notes the text stays empty, and
                            // onListItemClick then shows no toast.
                            for (int k = 0; k < notes.size(); k++)
                            {
                                RouteData.Note slotNote = (RouteData.Note) notes.get(k);
                                note += slotNote.getCode().trim() + " - " + slotNote.getName().trim();
                                if (k < notes.size() - 1)
                                {
                                    note += "\n";
                                }
                            }
                            timetableItem.setNote(note);
                            
                            entries.add(timetableItem);
                        }                        
                    }
                }
                
                // Slots are added one variant at a time, so sorting is what merges them into one time
                // order.
                Collections.sort(entries, new Departures.DepartureComparator());
                
                // The sorted list is handed over as a whole, replacing whatever the adapter
                // showed.
                adapter.replaceItems(entries);
                adapter.notifyDataSetChanged();
            }
            else
            {
                // A null timetable or one without day types only shows a toast; the list stays as
                // loadHour emptied it.
                Toast.makeText(TimeTableStaticHourActivity.this, R.string.timetable_empty, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
