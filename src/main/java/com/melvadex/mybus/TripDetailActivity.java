/*
 * Builds both its list and its alarm data from the static App.selectedTrip rather than from the
 * intent, so TripListActivity must set it before starting this screen. onClick routes the three
 * image buttons to openMap, openAlarm and showLegend. The alarm path wraps each leg in a
 * TripSummary and passes the list to TransitAlarmActivity.
 */
package com.melvadex.mybus;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import app.db.TimetableDb;

import java.util.ArrayList;

/**
 * Shows the legs of the trip held in App.selectedTrip, with map, alarm and legend buttons.
 */
public class TripDetailActivity extends ExpandableListActivity implements View.OnClickListener {

    ArrayList legs = null;
    TripDetailAdapter adapter = null;

    ImageButton mapButton;
    ImageButton alarmButton;
    ImageButton legendButton;


    private void openAlarm() {

        // The trip comes from the static App.selectedTrip set by TripListActivity, not from the
        // intent.
        BusData.Trip trip = App.selectedTrip;

        if (trip != null) {

            // Legs for the alarm are built with false, while the list in onCreate builds them with
            // true.
            ArrayList buildLegs = trip.buildLegs(false);

            // With no legs, no alarm screen is started.
            if (buildLegs.size() != 0) {

                ArrayList list = new ArrayList();

                for (Object leg : buildLegs) {
                    list.add(new TripSummary((BusData.Leg)leg));
                }

                Intent intent = new Intent(this, TransitAlarmActivity.class);
                // The key "transits" is the one TransitAlarmActivity reads; the ArrayList travels
                // as a Serializable extra.
                intent.putExtra("transits", list);
                startActivity(intent);
            }

        }

    }

    public void showLegend() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.trip_detail_list_legend, (ViewGroup) findViewById(R.id.svTripDetailListLegend));

        // The listener is empty, so OK only closes the dialog.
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

    public void openMap() {
        startActivity(new Intent(this, TripMapActivity.class));
    }

    @Override
    public void onClick(View view) {
        // Clicks from ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.ibMap :
                openMap();
                break;
            case R.id.ibAlarm:
                openAlarm();
                break;
            case R.id.ibLegend:
                showLegend();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_detail_list);
        BusData.Trip trip = App.selectedTrip;

		if (trip != null) {
            legs = trip.buildLegs(true);
            adapter = new TripDetailAdapter(this, legs);
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            finish();
        }


        mapButton = findViewById(R.id.ibMap);
        mapButton.setOnClickListener(this);
        alarmButton = findViewById(R.id.ibAlarm);
        alarmButton.setOnClickListener(this);
        // The alarm button is shown only for trip planner version 2 or higher; GONE also frees its
        // space in the layout.
        alarmButton.setVisibility((TimetableDb.getInstance().getTripPlanerVersion() >= 2) ? View.VISIBLE : View.GONE);
        legendButton = findViewById(R.id.ibLegend);
        legendButton.setOnClickListener(this);

	}

}
