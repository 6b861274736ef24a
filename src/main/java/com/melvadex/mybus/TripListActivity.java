/*
 * Searches for connections between two places given in the intent extras and lists them, with a
 * legend dialog and a button that toggles the pair as a favorite in TransitStore. onCreate reads
 * the search parameters and calls showState(1), which starts a LoadTripsTask. The task queries
 * MyBusApi off the main thread, stores the result in trips and publishes a state code, which
 * showState turns into a filled list or a toast. Tapping a trip puts it in App.selectedTrip and
 * opens TripDetailActivity.
 */
package com.melvadex.mybus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.pnikosis.materialishprogress.ProgressWheel;

import app.bus.api.MyBusApi;
import app.db.TransitStore;
import app.mybus.ui.AppSettings;
import app.mybus.ui.StopInfo;

import java.util.ArrayList;
import java.util.List;

public class TripListActivity extends ListActivity {

    /**
     * Replaced by the background load; showState(2) then hands it to the adapter.
     */
    List trips;
    TripListAdapter adapter;
    LoadTripsTask loadTask;
    ProgressWheel progressWheel;
    ImageButton favoriteButton;
    ImageButton legendButton;

    Location fromLocation;
    Location toLocation;
    String fromName;
    String toName;
    String travelDate;
    String travelTime;
    int tripChanges;
    int searchMode;
    Boolean lowFloor;

    /**
     * Raw AsyncTask whose progress values are state codes for showState: 2 means trips found, 3
     * the lookup failed, 4 no trips.
     */
    private class LoadTripsTask extends AsyncTask {

        /**
         * Runs on the worker thread. trips is assigned before the code is published, so
         * showState(2) on the main thread sees the new list.
         */
        protected Integer loadTrips(Void... params) {

            Integer result = 0;

            try {
                trips = MyBusApi.getInstance(getApplicationContext()).getConnections(fromLocation, toLocation, travelTime, travelDate, searchMode, tripChanges, lowFloor);
                if (trips.size() != 0) {
                    publishProgress(new Integer[]{2});
                } else {
                    publishProgress(new Integer[]{4});
                }
            } catch (Exception e) {
                // Any failure hides the progress wheel and tells that the server could not be reached.
                publishProgress(new Integer[]{3});
            }

            // Always 0; the real outcome travels through publishProgress.
            return result;

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadTrips((Void[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            showProgress((Integer[]) values);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Integer) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressWheel.setVisibility(View.VISIBLE);
        }

        /**
         * Only forwards to the base class, so nothing changes on screen when loading ends.
         */
        protected void showResult(Integer result) {
            super.onPostExecute(result);
        }

        /**
         * Each publish carries exactly one code, read from index 0.
         */
        protected void showProgress(Integer... progress) {
            super.onProgressUpdate(new Integer[0]);
            showState(progress[0]);
        }

    }


    /**
     * The icon offers removal when a favorite exists for this city and these from and to names,
     * and addition otherwise.
     */
    private void updateFavoriteIcon() {
        int cityId = AppSettings.getInstance(this).getCityId();
        StopInfo favorite = TransitStore.getInstance(this).findFavoriteConnection(cityId, fromName, toName);
        if (favorite != null) {
            favoriteButton.setImageResource(R.drawable.favorite_remove_dark);
        } else {
            favoriteButton.setImageResource(R.drawable.favorite_add_dark);
        }
    }


    /**
     * Code 1 shows the wheel and starts a new load. Code 2 shows the trips. Codes 3 and 4 hide the
     * wheel and toast a connection error or an empty result. Any other value does nothing.
     */
    void showState(int show) {
        switch (show) {
            case 1:
                progressWheel.setVisibility(View.VISIBLE);
                loadTask = new LoadTripsTask();
                loadTask.execute(new Void[0]);
                break;
            case 2:
                progressWheel.setVisibility(View.GONE);
                adapter.replaceItems(trips);
                break;
            case 3:
                progressWheel.setVisibility(View.GONE);
                Toast.makeText(this, R.string.rj_server_cant_connect, Toast.LENGTH_SHORT).show();
                break;
            case 4:
                progressWheel.setVisibility(View.GONE);
                Resources res  = getResources();
                Toast.makeText(this, res.getString(R.string.planner_no_trips),  Toast.LENGTH_SHORT).show();
                break;
        }
    }


    public void showLegend() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.trip_list_legend, (ViewGroup) findViewById(R.id.svTripListLegend));

        DialogInterface.OnClickListener okLstn = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        alert.setView(layout);
        alert.setPositiveButton(android.R.string.ok, okLstn);

        AlertDialog dialog = alert.create();
        dialog.show();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.trip_list);

        trips = new ArrayList();

        adapter = new TripListAdapter(this, R.layout.trip_list_item, trips);
        setListAdapter(adapter);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Missing extras read as zero, false or null by Bundle defaults.
        fromLocation = new Location("");
        fromLocation.setLatitude(extras.getDouble("tripFrom_lat"));
        fromLocation.setLongitude(extras.getDouble("tripFrom_lng"));
        fromName = extras.getString("tripFrom_txt");

        toLocation = new Location("");
        toLocation.setLatitude(extras.getDouble("tripTo_lat"));
        toLocation.setLongitude(extras.getDouble("tripTo_lng"));
        toName = extras.getString("tripTo_txt");

        travelDate = extras.getString("trip_when_date");
        travelTime = extras.getString("trip_when_time");
        searchMode = extras.getInt("searchMode");
        tripChanges = extras.getInt("tripChanges");
        lowFloor = extras.getBoolean("lowFloor");

        legendButton = findViewById(R.id.ibLegend);
        legendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLegend();
            }
        });


        favoriteButton = findViewById(R.id.ibFavorite);
        // The toggle is keyed on city id plus the from and to names. It inserts the pair with both
        // coordinates when none exists, otherwise deletes it by the stored transit id, then
        // refreshes the icon.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cityId = AppSettings.getInstance(TripListActivity.this).getCityId();
                StopInfo favorite = TransitStore.getInstance(TripListActivity.this).findFavoriteConnection(cityId, fromName, toName);
                if (favorite == null) {
                    TransitStore.getInstance(TripListActivity.this).insertFavoriteConnection(cityId, fromLocation.getLatitude(), fromLocation.getLongitude(), fromName, toLocation.getLatitude(), toLocation.getLongitude(), toName);
                    updateFavoriteIcon();
                    Toast.makeText(TripListActivity.this, R.string.favorite_transit_added, Toast.LENGTH_SHORT).show();
                } else {
                    TransitStore.getInstance(TripListActivity.this).deleteFavoriteConnection(cityId, favorite.getTransitId());
                    updateFavoriteIcon();
                    Toast.makeText(TripListActivity.this, R.string.favorite_transit_removed, Toast.LENGTH_SHORT).show();
                }
            }
        });

        progressWheel = findViewById(R.id.pbLoading);
        progressWheel.spin();
        progressWheel.setVisibility(View.VISIBLE);

        showState(1);

    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The item is the adapter's BusData.Trip at that position.
        BusData.Trip trip  = (BusData.Trip) getListView().getItemAtPosition(position);

        if (trip != null) {

            // The selected trip is handed over through the static App.selectedTrip, which
            // TripDetailActivity reads.
            App.selectedTrip = trip;

            Intent planDetail = new Intent(this, TripDetailActivity.class);
            startActivity(planDetail);

        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the icon each time the screen comes back to the front, so it matches the
        // stored favorites.
        updateFavoriteIcon();
    }

}
