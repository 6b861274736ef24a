/*
 * Shows the saved trip connections for the current city as a list and returns the one the user
 * taps to the calling activity. onCreate reads the city id from AppSettings, loads the entries
 * from TransitStore and binds them through HistoryConnectionAdapter; onListItemClick puts the
 * chosen StopInfo in the result intent under "transit" and closes the screen.
 */
package com.melvadex.mybus;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import app.db.TransitStore;
import app.mybus.ui.AppSettings;
import app.mybus.ui.StopInfo;

import java.util.List;

public class TripPlannerHistoryActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
       	super.onCreate(savedInstanceState);
        this.getWindow().setFormat(PixelFormat.RGBA_8888);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        // Has to run before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.trip_planner_history_list);

        int cityId = AppSettings.getInstance(this).getCityId();
        List<StopInfo> stops = TransitStore.getInstance(this).getHistoryConnections(cityId, null);
        setListAdapter(new HistoryConnectionAdapter(this, R.layout.trip_planner_history_list_item, stops));
    }

    
	// Called when click on a ListView item.
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
    	//get selected item
    	StopInfo selectedStop = (StopInfo)getListView().getItemAtPosition(position);    	
    		
    	Intent intent = new Intent();
    	
    	intent.putExtra("transit", selectedStop);
    	
    	setResult(RESULT_OK, intent);
    	finish();
	}
}
