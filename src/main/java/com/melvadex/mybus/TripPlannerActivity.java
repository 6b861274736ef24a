/*
 * Collects a from point and a to point, a time, a number of changes, a search mode and a low-floor
 * flag, then opens the trip list with them. Each end can come from the stop picker (request 0 or
 * 1), from the map, which returns both ends (request 2), or from history (3) or favorites (4),
 * which also set both. isFromSet and isToSet, not the coordinates, record whether an end is
 * chosen. A search needs both, saves the pair to history and passes every value as extras. The
 * extra options appear only when the planner version is 2 or higher, and the chosen values survive
 * recreation through the saved state.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.db.TimetableDb;
import app.db.TransitStore;
import app.mybus.ui.AppSettings;
import app.mybus.ui.StopInfo;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TripPlannerActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    int apiVersion;
    /**
     * Stays (0, 0) until an end is chosen; isFromSet, not this value, tells whether it holds a
     * real point.
     */
    LatLng fromLatLng = new LatLng(0, 0);
    LatLng toLatLng = new LatLng(0, 0);
    boolean isFromSet = false;
    boolean isToSet = false;
    /**
     * 0 for departure and 1 for arrival, set by the two radio buttons.
     */
    int searchMode = 0;
    /**
     * Maximum number of changes, kept in step with the seek bar, whose range is 0 to 4.
     */
    int changes = 1;
    Boolean lowFloor = false;

    /**
     * Starts at the current time. The picker and the restored state replace it.
     */
    Calendar whenCalendar = Calendar.getInstance();

    ImageButton historyButton;
    ImageButton favoritesButton;

    EditText fromEditText;
    EditText toEditText;
    EditText dateTimeEditText;

    Button mapFromButton;
    Button mapToButton;
    ImageButton swapButton;
    Button searchButton;

    SeekBar changesSeekBar;
    TextView changesLabel;

    LinearLayout extraOptionsA;
    LinearLayout extraOptionsB;

    RadioButton departureButton;
    RadioButton arrivalButton;
    CheckBox lowFloorCheckBox;

    /**
     * Adds the connection to the city's history only when the lookup by city id and the two titles
     * returns null. Two searches with the same titles but different coordinates therefore keep
     * only the first entry.
     */
    private void saveToHistory()
    {
        int cityId = AppSettings.getInstance(this).getCityId();
        double latFrom = fromLatLng.latitude;
        double lonFrom = fromLatLng.longitude;
        String fromTitle = fromEditText.getText().toString();
        double latTo = toLatLng.latitude;
        double lonTo = toLatLng.longitude;
        String toTitle = toEditText.getText().toString();

        StopInfo station = TransitStore.getInstance(this).findHistoryConnection(cityId, fromTitle, toTitle);
        if (station == null) {
            TransitStore.getInstance(this).insertHistoryConnection(cityId, latFrom, lonFrom, fromTitle, latTo, lonTo, toTitle);
        }
    }

    private void startSearch()
    {
        // From is checked first, so with neither end set only the from toast appears.
        if (!isFromSet) {
            Toast.makeText(this, R.string.planner_fill_from, Toast.LENGTH_SHORT).show();
        } else if (!isToSet) {
            Toast.makeText(this, R.string.planner_fill_to, Toast.LENGTH_SHORT).show();
        } else {
            saveToHistory();

            Intent i = new Intent(this, TripListActivity.class);
            i.putExtra("tripFrom_lat", fromLatLng.latitude);
            i.putExtra("tripFrom_lng", fromLatLng.longitude);
            i.putExtra("tripFrom_txt", fromEditText.getText().toString());
            i.putExtra("tripTo_lat", toLatLng.latitude);
            i.putExtra("tripTo_lng", toLatLng.longitude);
            i.putExtra("tripTo_txt", toEditText.getText().toString());
            i.putExtra("tripChanges", changes);
            // Date and time are sent as separate yyyy-MM-dd and 24-hour HH:mm strings. Locale.US
            // keeps the digits and format the same whatever the device locale is.
            i.putExtra("trip_when_date", (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).format(whenCalendar.getTime()));
            i.putExtra("trip_when_time", (new SimpleDateFormat("HH:mm", Locale.US)).format(whenCalendar.getTime()));
            i.putExtra("searchMode", searchMode);
            i.putExtra("lowFloor", lowFloor);
            startActivity(i);
        }
    }

    private void updateDateTimeText()
    {
        // For display only: day first, in the device locale, with three spaces between date and
        // time.
        String dateSDF = (new SimpleDateFormat("dd-MM-yyyy   HH:mm", Locale.getDefault())).format(whenCalendar.getTime());
        dateTimeEditText.setText(dateSDF);
    }

    private void showDateTimePicker()
    {
        // The picker opens on the current whenCalendar value, so it shows the last chosen time.
        new SingleDateAndTimePickerDialog.Builder(this)
                .bottomSheet().defaultDate(whenCalendar.getTime())
                .displayListener(new SingleDateAndTimePickerDialog.DisplayListener() {
                    @Override
                    public void onDisplayed(SingleDateAndTimePicker picker) {

                    }
                })
                .listener(new SingleDateAndTimePickerDialog.Listener() {
                    @Override
                    public void onDateSelected(Date date) {
                        // The picked instant replaces the whole calendar, date and time together.
                        whenCalendar.setTimeInMillis(date.getTime());
                        updateDateTimeText();
                    }
                })
                .mainColor(getResources().getColor(R.color.bgDarker))
                .display();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case (0) : {
                if (resultCode == Activity.RESULT_OK) {
                    isFromSet = true;
                    // The stop picker returns only an id under bus_stop_id, and the stop is then
                    // looked up in the stop cache.
                    int sourceStopId = data.getExtras().getInt("bus_stop_id");
                    BusStop sourceStop = StopCache.getInstance(getApplicationContext()).findById(sourceStopId);
                    fromLatLng = sourceStop.getLocation();
                    // Shown as name followed by the stop number in parentheses.
                    fromEditText.setText(sourceStop.getName() + " (" + sourceStop.getNumber() + ")");
                }
            } break;
            case (1) : {
                if (resultCode == Activity.RESULT_OK) {
                    isToSet = true;
                    int targetStopId = data.getExtras().getInt("bus_stop_id");
                    BusStop targetStop = StopCache.getInstance(getApplicationContext()).findById(targetStopId);
                    toLatLng = targetStop.getLocation();
                    toEditText.setText(targetStop.getName() + " (" + targetStop.getNumber() + ")");
                }
            } break;
            case (2) : {
                // The map returns both ends at once, so both flags are set together. The fields
                // show raw coordinates, latitude and longitude separated by three spaces.
                if (resultCode == Activity.RESULT_OK) {
                    isFromSet = true;
                    double lat1 = data.getExtras().getDouble("start_lat");
                    double lon1 = data.getExtras().getDouble("start_lon");
                    fromLatLng = new LatLng(lat1, lon1);
                    fromEditText.setText(fromLatLng.latitude + "   " + fromLatLng.longitude);

                    isToSet = true;
                    double lat2 = data.getExtras().getDouble("finish_lat");
                    double lon2 = data.getExtras().getDouble("finish_lon");
                    toLatLng = new LatLng(lat2, lon2);
                    toEditText.setText(toLatLng.latitude + "   " + toLatLng.longitude);
                }
            } break;
            // History and favorites return the same StopInfo shape, with the from and to titles
            // and coordinates.
            case (3) :
            case (4) : {
                if (resultCode == Activity.RESULT_OK) {
                    StopInfo station = (StopInfo) data.getExtras().getSerializable("transit");
                    fromLatLng = new LatLng(station.getFromLatitude(), station.getFromLongitude());
                    toLatLng = new LatLng(station.getToLatitude(), station.getToLongitude());
                    fromEditText.setText(station.getFromText());
                    toEditText.setText(station.getToText());
                    isFromSet = true;
                    isToSet = true;
                }
            } break;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.etTripFrom:
                Intent intentFrom = new Intent(this, BusStopTabActivity.class);
                intentFrom.putExtra("selectionMode", true);
                startActivityForResult(intentFrom, 0);
                break;
            case R.id.etTripDateTime:
                showDateTimePicker();
                break;
            case R.id.etTripTo:
                Intent intentTo = new Intent(this, BusStopTabActivity.class);
                intentTo.putExtra("selectionMode", true);
                startActivityForResult(intentTo, 1);
                break;
            // Text, coordinates and set flags are swapped together, so an unset end stays unset on
            // its new side.
            case R.id.ibSwapBusStops:
                String fromText = fromEditText.getText().toString();
                fromEditText.setText(toEditText.getText());
                toEditText.setText(fromText);
                // Copies from before reassigning, since fromLatLng is overwritten on the next
                // line.
                LatLng fromLocation = new LatLng(fromLatLng.latitude, fromLatLng.longitude);
                fromLatLng = new LatLng(toLatLng.latitude, toLatLng.longitude);
                toLatLng = new LatLng(fromLocation.latitude, fromLocation.longitude);
                boolean tmp = isFromSet;
                isFromSet = isToSet;
                isToSet = tmp;
                break;
            case R.id.ibFavorites:
                Intent iFavorites = new Intent(this, TripPlannerFavoritesActivity.class);
                startActivityForResult(iFavorites, 4);
                break;
            case R.id.ibHistory:
                Intent iHistory = new Intent(this, TripPlannerHistoryActivity.class);
                startActivityForResult(iHistory, 3);
                break;
            // Both buttons open the same map and pass only the ends already set. Clearing
            // App.selectedTrip makes the map open in pick mode instead of showing the last trip.
            case R.id.bMapFrom:
            case R.id.bMapTo:
                Intent iMap = new Intent(this, TripMapActivity.class);
                if (isFromSet)
                {
                    iMap.putExtra("start_lat", fromLatLng.latitude);
                    iMap.putExtra("start_lon", fromLatLng.longitude);
                }
                if (isToSet)
                {
                    iMap.putExtra("end_lat", toLatLng.latitude);
                    iMap.putExtra("end_lon", toLatLng.longitude);
                }
                App.selectedTrip = null;
                startActivityForResult(iMap, 2);
                break;
            case R.id.bPlannerSearch:
                startSearch();
                break;
            case R.id.rbDeparture:
                searchMode = 0;
                break;
            case R.id.rbArrival:
                searchMode = 1;
                break;
            case R.id.cbLowFloor:
                // Reads the box after the click, so the field follows the box's new checked state.
                lowFloor = this.lowFloorCheckBox.isChecked();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        setContentView(R.layout.trip_planner);

        historyButton = findViewById(R.id.ibHistory);
        favoritesButton = findViewById(R.id.ibFavorites);
        mapFromButton = findViewById(R.id.bMapFrom);
        mapToButton = findViewById(R.id.bMapTo);
        fromEditText = findViewById(R.id.etTripFrom);
        toEditText = findViewById(R.id.etTripTo);
        swapButton = findViewById(R.id.ibSwapBusStops);

        historyButton.setOnClickListener(this);
        favoritesButton.setOnClickListener(this);
        swapButton.setOnClickListener(this);

        fromEditText.setOnClickListener(this);
        toEditText.setOnClickListener(this);
        mapFromButton.setOnClickListener(this);
        mapToButton.setOnClickListener(this);

        dateTimeEditText = findViewById(R.id.etTripDateTime);
        dateTimeEditText.setOnClickListener(this);
        updateDateTimeText();

        changesLabel = findViewById(R.id.tvChanges);
        changesLabel.setText(String.valueOf(changes));
        changesSeekBar = findViewById(R.id.sbChanges);
        changesSeekBar.setOnSeekBarChangeListener(this);
        // The seek bar shows the starting changes value, and its range is then capped at 4.
        changesSeekBar.setProgress(changes);
        changesSeekBar.setMax(4);

        searchButton = findViewById(R.id.bPlannerSearch);
        searchButton.setOnClickListener(this);

        // Planner version from the timetable database. It only decides whether the extra option
        // rows are shown.
        apiVersion = TimetableDb.getInstance().getTripPlanerVersion();

        extraOptionsA = findViewById(R.id.llVersion2a);
        extraOptionsB = findViewById(R.id.llVersion2b);
        departureButton = findViewById(R.id.rbDeparture);
        departureButton.setOnClickListener(this);

        arrivalButton = findViewById(R.id.rbArrival);
        arrivalButton.setOnClickListener(this);

        lowFloorCheckBox = findViewById(R.id.cbLowFloor);
        lowFloorCheckBox.setOnClickListener(this);

        // Below version 2 both rows are removed from the layout, so the mode and low-floor inputs
        // keep their defaults.
        extraOptionsA.setVisibility(apiVersion >= 2 ? View.VISIBLE : View.GONE);
        extraOptionsB.setVisibility(apiVersion >= 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also fires for the programmatic setProgress in onCreate, which keeps the field and the
        // label in step.
        changes = progress;
        changesLabel.setText(String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, so these values overwrite the defaults set there. The keys must
        // match those written in onSaveInstanceState.
        isFromSet = savedInstanceState.getBoolean("tripFromReady");
        isToSet = savedInstanceState.getBoolean("tripToReady");

        fromLatLng = savedInstanceState.getParcelable("tripFrom");
        toLatLng = savedInstanceState.getParcelable("tripTo");
        whenCalendar.setTimeInMillis(savedInstanceState.getLong("tripWhenMillis"));
        changes = savedInstanceState.getInt("tripChanges");

        searchMode = savedInstanceState.getInt("searchMode");
        lowFloor = savedInstanceState.getBoolean("lowFloor");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("tripFromReady", isFromSet);
        savedInstanceState.putBoolean("tripToReady", isToSet);

        savedInstanceState.putParcelable("tripFrom", fromLatLng);
        savedInstanceState.putParcelable("tripTo", toLatLng);

        savedInstanceState.putLong("tripWhenMillis", whenCalendar.getTimeInMillis());
        savedInstanceState.putInt("tripChanges", changes);

        savedInstanceState.putInt("searchMode", searchMode);
        savedInstanceState.putBoolean("lowFloor", lowFloor);
    }
}
