/*
 * Lists the favorite connections saved for the city chosen in the settings. A tap returns the
 * chosen connection to the caller and closes the screen; the planner handles it as request 4.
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

public class TripPlannerFavoritesActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        // Must run before setContentView for the no-title request to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.trip_planner_favorites_list);

        int cityId = AppSettings.getInstance(this).getCityId();
        final List<StopInfo> candidates = TransitStore.getInstance(this).getFavoriteConnections(cityId, null);

        setListAdapter(new FavoriteConnectionAdapter(this, R.layout.trip_planner_favorites_list_item, candidates));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        StopInfo station = (StopInfo) getListView().getItemAtPosition(position);

        Intent returnIntent = new Intent();
        // Passed as a Serializable under transit, the key the planner reads for both history and
        // favorites.
        returnIntent.putExtra("transit", station);
        setResult(RESULT_OK, returnIntent);

        finish();
    }
}
