/*
 * Shows live departures for one stop and refreshes them on a countdown. A background
 * DepartureRefreshTask loops every 200 ms and posts numeric codes that handleState applies on the
 * UI thread: 2 updates the countdown on the refresh button, 5 clears the list and shows progress,
 * 3 shows the fetched departures and 4 shows the fetch error. onResume stops any earlier loop with
 * code 1 and starts a new one with code 0; onPause stops it. When AppSettings reports
 * isInitialized, the screen shows tvOffline instead and no loop runs.
 */
package com.melvadex.mybus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.bus.api.MyBusApi;
import app.mybus.ui.AppSettings;
import app.mybus.ui.BusStopCache;
import app.mybus.ui.Departure;
import app.mybus.ui.StopAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class TimeTableRealActivity extends ListActivity {
	
    private StopAdapter departureAdapter;
    Button btRefresh;
    private DepartureRefreshTask refreshTask;
    TextView tvBusStopName;
    TextView tvDispencerInfo;
    TextView tvDispencerClose;
    TextView tvOffline;
    TextView tvNoDepartures;
    TextView tvCantGet;
    LinearLayout llBusStopName;
    LinearLayout llDispencerInfo;
    RelativeLayout rlHeader;
    RelativeLayout rlLegend;
    ProgressBar pbLoading;
    /**
     * Last successful response; case 3 reads its info message.
     */
    private Departures realTimeResult;
    /**
     * Loop exit flag, set by code 1 and cleared by code 0.
     */
    private boolean stopped;
    /**
     * Ticks between successful fetches, set once in onCreate. For example, a setting of 30 gives
     * 150 ticks, a 30-second countdown.
     */
    private int refreshPeriod;
    /**
     * Ticks left until the next fetch; zero means fetch on the next loop pass. Both the loop
     * thread and the UI thread (the refresh button and onResume) write it.
     */
    private int countdown;

    /**
     * Replaced by the loop with each response's list; case 3 hands it to the adapter.
     */
    private List departures = null;
    int busStopId = 0;
    BusStop busStop = null;
    int busStopsNodeId = 0;
    app.mybus.ui.BusStop busStopsNode = null;


    private void handleState(int state) {
        Log.w("handleMessage", "handleMessage: " + Integer.toString(state));
        switch (state) {
            case 0:
                stopped = false;
                refreshTask = new DepartureRefreshTask();
                refreshTask.execute(new String[0]);
                break;
            case 2:
                // Five 200 ms ticks make a second, so a countdown of 150 shows 30 and values 0 to
                // 4 show 0.
                btRefresh.setText(String.valueOf(countdown / 5));
                break;
            case 3:
                Log.w("handleMessage", String.format("realDepartureList.size(): %d", departures.size()));
                tvCantGet.setVisibility(View.GONE);
                pbLoading.setVisibility(View.GONE);
                tvNoDepartures.setVisibility((departures.size() == 0) ? View.VISIBLE : View.GONE);
                departureAdapter.replaceItems(departures);
                if (AppSettings.getInstance(getApplicationContext()).isTimetableRefreshVibrate())
                    TransitUtils.vibrateRepeatedly(this, 50, 1);
                // The info panel appears only for a non-null, non-empty message and is hidden
                // otherwise, so a message from an earlier fetch disappears.
                if ((realTimeResult != null) && (realTimeResult.getInfoMessage() != null) && (!realTimeResult.getInfoMessage().isEmpty())) {
                    tvDispencerInfo.setText(realTimeResult.getInfoMessage());
                    llDispencerInfo.setVisibility(View.VISIBLE);
                } else {
                    llDispencerInfo.setVisibility(View.GONE);
                }
                break;
            case 4:
        		// Case 5 already emptied the adapter before this fetch, so an error leaves the
        		// list blank with only tvCantGet shown.
        		pbLoading.setVisibility(View.GONE);
                tvCantGet.setVisibility(View.VISIBLE);
                break;
            case 1:
                stopped = true;
        		pbLoading.setVisibility(View.GONE);
                // Setting stopped or cancelling ends the loop on its next check; the cancel holds
                // even when a resume clears stopped first. cancel(true) also interrupts its sleep,
                // and that interruption is caught.
                if (refreshTask != null)
                    refreshTask.cancel(true);
                break;
            case 5:
                // Only the progress bar shows while a fetch runs. Only the adapter is emptied: the
                // task may already have put the fresh list into departures.
                departureAdapter.replaceItems(new ArrayList());
                pbLoading.setVisibility(View.VISIBLE);
                tvNoDepartures.setVisibility(View.GONE);
                tvCantGet.setVisibility(View.GONE);
        }
    }

    /**
     * Request code 1 is the map screen started from onListItemClick. Its returned bus_stop_id
     * replaces the stop, and the next fetch uses it because the loop reads busStopId on each
     * fetch.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            busStopId = data.getExtras().getInt("bus_stop_id");
            busStop = StopCache.getInstance(getApplicationContext()).
            findById(busStopId);
        }
    }

    /**
     * Inside a tab host, getParent is non-null and back goes to the host instead of this screen.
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
     * Both bus_stop_id and bus_stops_node_id are read from the extras, so the intent must carry
     * them. A node not found in BusStopCache hides the name row.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        setContentView(R.layout.timetable_real_list);
        this.departures = new ArrayList();
        this.departureAdapter = new StopAdapter(this, R.layout.timetable_real_list_item);
        setListAdapter(departureAdapter);
        // counted in 200 ms polling ticks
        this.refreshPeriod = (5 * AppSettings.getInstance(getApplicationContext()).getTimetableRefreshTime());
        // Starting at zero makes the first loop pass fetch at once.
        this.countdown = 0;
        llBusStopName= findViewById(R.id.llBusStopName);
        llDispencerInfo = findViewById(R.id.llDispencerInfo);
        rlHeader = findViewById(R.id.rlHeader);
        rlLegend = findViewById(R.id.rlLegend);
        tvBusStopName = findViewById(R.id.tvBusStopName);
        tvDispencerClose= findViewById(R.id.tvDispencerClose);
        tvDispencerInfo = findViewById(R.id.tvDispencerInfo);
        tvOffline = findViewById(R.id.tvOffline);
        tvNoDepartures = findViewById(R.id.tvNoDepartures);
        tvCantGet = findViewById(R.id.tvCantGet);
        pbLoading = findViewById(R.id.pbLoading);
        btRefresh = findViewById(R.id.btRefresh);
        llDispencerInfo.setVisibility(View.GONE);
        busStopId = getIntent().getExtras().getInt("bus_stop_id");
        busStop = StopCache.getInstance(getApplicationContext()).findById(busStopId);
        busStopsNodeId = getIntent().getExtras().getInt("bus_stops_node_id");
        busStopsNode = BusStopCache.getInstance(getApplicationContext()).findStopById(busStopsNodeId);
        
        tvDispencerClose.setOnClickListener(view -> llDispencerInfo.setVisibility(View.GONE));
        // Zeroing the countdown makes the loop fetch on its next tick instead of waiting out the
        // period.
        btRefresh.setOnClickListener(view -> countdown = 0);
        
        if (busStopsNode != null) {
            llBusStopName.setVisibility(View.VISIBLE);
            tvBusStopName.setText(busStopsNode.getName());
        } else {
            llBusStopName.setVisibility(View.GONE);
        }
        // In this layout only tvOffline shows and the header and legend are hidden; onResume and
        // onPause also skip the polling loop here.
        if (AppSettings.getInstance(getApplicationContext()).isInitialized()) {
        	tvOffline.setVisibility(View.VISIBLE);
    		pbLoading.setVisibility(View.GONE);
            tvNoDepartures.setVisibility(View.GONE);
            tvCantGet.setVisibility(View.GONE);
        	rlHeader.setVisibility(View.GONE);
        	rlLegend.setVisibility(View.GONE);
        } else {
        	tvOffline.setVisibility(View.GONE);
    		pbLoading.setVisibility(View.VISIBLE);
            tvNoDepartures.setVisibility(View.GONE);
            tvCantGet.setVisibility(View.GONE);
        	rlHeader.setVisibility(View.VISIBLE);
        	rlLegend.setVisibility(View.VISIBLE);
        }
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        if (AppSettings.getInstance(getApplicationContext()).isInitialized()) {
            Toast.makeText(this, R.string.offline_no_route_map, Toast.LENGTH_SHORT).show();
            return;
        }
        Departure departure = (Departure) l.getItemAtPosition(position);
        Intent intent = new Intent(this, MapRouteActivity.class);
        // The map receives -1 as bus_stop_id when the stop was not found in StopCache. Its result
        // comes back through onActivityResult with request code 1.
        intent.putExtra("bus_stop_id", this.busStop != null ? this.busStop.getId() : -1);
        intent.putExtra("departure_id", departure.getDepartureId());
        intent.putExtra("route_number", departure.getLineName());
        intent.putExtra("direction", departure.getHeadsign());
        startActivityForResult(intent, 1);
    }

    protected void onPause() {
        super.onPause();
        if (AppSettings.getInstance(getApplicationContext()).isInitialized()) return;
        // Stopping here means no fetches run while the screen is not in front.
        handleState(1);
    }

    protected void onResume() {
        super.onResume();
        // The countdown is reset so the new loop fetches at once. Code 1 runs before 0 because 0
        // clears stopped and replaces refreshTask; the reverse order would cancel the new task.
        this.countdown = 0;
        if (AppSettings.getInstance(getApplicationContext()).isInitialized()) {
            return;
        }
        handleState(1);
        handleState(0);
    }

    private class DepartureRefreshTask extends AsyncTask {

        /**
         * Each pass publishes 2, then either fetches when countdown is zero or decrements it, then
         * sleeps 200 ms. A failed fetch sets countdown to 15, so the retry comes after about 3
         * seconds instead of the full period. stopped and isCancelled are checked only at the top
         * of each pass.
         */
        protected String pollDepartures(String... v) {
            while (!TimeTableRealActivity.this.stopped && !isCancelled()) {
                publishProgress(new Integer[]{2});
                if ( TimeTableRealActivity.this.countdown == 0) {
                    publishProgress(new Integer[]{5});
                    try {
                        realTimeResult = MyBusApi.getInstance(getApplicationContext()).
                        getRealTimeTableForGroup(busStopId, busStopsNodeId);
                        // Departures are stored before code 3 is published, so handleState reads
                        // the new list.
                        TimeTableRealActivity.this.departures = TimeTableRealActivity.this.realTimeResult.getDepartures();
                        publishProgress(new Integer[]{3});
                        TimeTableRealActivity.this.countdown = TimeTableRealActivity.this.refreshPeriod;
                    } catch (Exception e) {
                        e.printStackTrace();
                        publishProgress(new Integer[]{4});
                        TimeTableRealActivity.this.countdown = 15;
                    }
				}
				else {
					   TimeTableRealActivity.this.countdown -= 1;
				}
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        protected void dispatchProgress(Integer... m) {
            super.onProgressUpdate(m);
            handleState(m[0]);
        }

        /**
         * The casts hold because execute is given a String[] and every publishProgress call passes
         * an Integer[].
         */
        protected Object doInBackground(Object[] v) {
            return pollDepartures((String[])v);
        }

        /**
         * AsyncTask runs this on the UI thread, so handleState touches views only from there.
         */
        protected void onProgressUpdate(Object[] m) {
            dispatchProgress((Integer[])m);
        }
    }
}
