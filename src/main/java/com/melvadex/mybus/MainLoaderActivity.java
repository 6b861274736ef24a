/*
 * Startup screen that chooses how the app opens and, on the online path, brings the timetable
 * database up to date before moving on to the main or timetable screen. onCreate reads the
 * optional stop and city extras, applies default settings and creates the transit store. It then
 * follows the saved start mode: online loading, offline opening when a local database is usable,
 * the spoken blind list, or a dialog that asks the user. Online loading resolves the current city,
 * points the API settings at it and runs LoadTask in the background. LoadTask pings the server and
 * downloads a gzipped schedule when the local database is missing, closed or outdated. It reports
 * its stages through progress codes and returns 0, 1 or 2, which onPostExecute turns into the next
 * screen or back into the action dialog.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pnikosis.materialishprogress.ProgressWheel;

import app.bus.api.MyBusApi;
import app.bus.api.MyBusClient;
import app.mybus.ui.AppException;
import app.mybus.ui.AppSettings;
import app.mybus.ui.City;
import app.mybus.ui.ListItem;
import app.mybus.ui.ListItemAdapter;
import app.mybus.ui.SpeechAnnouncer;
import app.db.TimetableDb;
import app.db.TransitStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class MainLoaderActivity extends Activity {
    /**
     * Stop id from the launching intent. 0 means a normal start; any other value sends a
     * successful load to that stop's timetable and makes canLoadOffline return false.
     */
    int busStopId = 0;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    LoadTask loadTask = null;
    ProgressWheel progressWheel;
    TextView infoText;
    TextView percentText;
    RelativeLayout loaderLayout;
    float progressRatio = 0;
    /**
     * Written by LoadTask on its background thread only when the ping fails, and read in
     * onPostExecute; a status of 1 turns its message into an extra dialog row.
     */
    MyBusClient.Message serverResponse = null;
    /**
     * Holds the exception message for result 2; it is shown as a toast and then reset to an empty
     * string.
     */
    String errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        setContentView(R.layout.main_loader);

        // Both extras are optional. A city id passed in overwrites the saved city before any start
        // mode is chosen, so every later lookup uses it.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("bus_stop_id")) {
            busStopId = bundle.getInt("bus_stop_id");
        }
        if (bundle != null && bundle.containsKey("city_id")) {
            int cityId = bundle.getInt("city_id");
            AppSettings.getInstance(this).setCityId(cityId);
        }

        TransitUtils.showCurrentCityName(this, findViewById(R.id.tvCityName));

        infoText        = findViewById(R.id.tvInfo);
        percentText     = findViewById(R.id.tvPercent);
        progressWheel   = findViewById(R.id.pbLoading);
        loaderLayout    = findViewById(R.id.rlLoader);

        // default settings
        AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
        appSettings.applyDefaults();

        // If the store can't be created, only a toast is shown and no mode starts, so the loader
        // screen stays as it is.
        try {
            TransitStore.createInstance(this);
        } catch (Exception e) {
            Toast.makeText(this, R.string.db_cant_create, Toast.LENGTH_LONG).show();
            return;
        }

        // OFFLINE falls back to online when canLoadOffline is false. Any value other than the
        // three known modes asks the user only when offline is possible, and otherwise goes
        // straight online.
        String mode = appSettings.getAppStartMode();
        if (mode.equals(MODE_ONLINE)) {
            startOnlineMode();
        } else if (mode.equals(MODE_OFFLINE)) {
            if (canLoadOffline()) {
                openOfflineMode();
            } else {
                startOnlineMode();
            }
        } else if (mode.equals(MODE_BLIND)) {
            openBlindMode();
        } else {
            if (canLoadOffline()) {
                showActionDialog(MODE_ONLINE_ASK, null);
            } else {
                startOnlineMode();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background work, so onPostExecute does not run against a
        // destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so this screen can't be left with the back key; the Close action moves
        // the task to the background instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // action modes
    private static final int MODE_ASK               = 1;
    /**
     * MODE_ONLINE_ASK is used at startup when both paths are possible. MODE_ASK is the fallback
     * after a failed load or when the offline database is missing.
     */
    private static final int MODE_ONLINE_ASK        = 2;

    // action buttons
    private static final int ACTION_ONLINE          = 1;
    /**
     * Each action id is stored in a ListItem's id slot and read back with getStopId in the
     * dialog's click handler.
     */
    private static final int ACTION_OFFLINE         = 2;
    private static final int ACTION_EXIT            = 3;
    private static final int ACTION_ANOTHER_CITY    = 4;

    // app start modes
    private static final String MODE_ONLINE         = "ONLINE";
    /**
     * Compared against the saved start mode string in onCreate.
     */
    private static final String MODE_OFFLINE        = "OFFLINE";
    private static final String MODE_BLIND          = "BLIND";

    /**
     * Builds the choices for the given mode and shows them in a dialog the user can't dismiss. The
     * handler switches on each item's stored action, not on its position. Example: MODE_ASK with
     * busStopId 0, a city other than 40 and a server message gives retry, offline, another city,
     * close and the message row. Tapping the message row acts like Close, because it carries
     * ACTION_EXIT.
     */
    private void showActionDialog(int action, String message) {
        final List<ListItem> items = new ArrayList<>();

        switch (action) {
        case MODE_ASK:
            items.add(new ListItem(ACTION_ONLINE, getResources().getString(R.string.try_reconnect), R.drawable.refresh));
            // With a stop id from the intent, only retry and close (plus any message) are offered.
            if (busStopId == 0) {
                if (AppSettings.getInstance(this).getCityId() != 40) {
                    items.add(new ListItem(ACTION_OFFLINE, getResources().getString(R.string.mode_offline), R.drawable.browser_dark));
                }
                items.add(new ListItem(ACTION_ANOTHER_CITY, getResources().getString(R.string.city_choose_another), R.drawable.city_dark));
            }
            items.add( new ListItem(ACTION_EXIT, getResources().getString(R.string.close), R.drawable.exit_dark));
            if (message != null) {
                items.add(new ListItem(ACTION_EXIT, message, 0));
            }
            break;
        case MODE_ONLINE_ASK:
            items.add(new ListItem(ACTION_ONLINE, getResources().getString(R.string.mode_online), R.drawable.browser));
            if (AppSettings.getInstance(this).getCityId() != 40) {
                items.add(new ListItem(ACTION_OFFLINE, getResources().getString(R.string.mode_offline), R.drawable.browser_dark));
            }
            items.add(new ListItem(ACTION_EXIT, getResources().getString(R.string.close), R.drawable.exit_dark));
            break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.mode_choose));
        // Not cancelable, so the user must pick an action; otherwise the loader would sit idle
        // with nothing running.
        builder.setCancelable(false);

        ListAdapter adapter = new ListItemAdapter(this, R.layout.action_list_item, items);
        DialogInterface.OnClickListener listClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (items.get(which).getStopId()) {
                case ACTION_ONLINE:
                    startOnlineMode();
                    break;
                case ACTION_OFFLINE:
                    openOfflineMode();
                    break;
                case ACTION_ANOTHER_CITY:
                    showCityDialog();
                    break;
                case ACTION_EXIT:
                    moveTaskToBack(true);
                    break;
                }
            }
        };
        builder.setAdapter(adapter, listClickListener);
        builder.create().show();
    }

    /**
     * Picking a city saves it, sets the flag to show city info and starts loading at once.
     * startLoading can resolve the city because the id comes from the registry's own list.
     */
    private void showCityDialog() {
        final List<City> cities = CityRegistry.getInstance(getApplicationContext()).getCities();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ListAdapter adapter = new CityInfoAdapter(this, R.layout.city_list_item, cities);
        builder.setCancelable(false);
        builder.setTitle(R.string.city_choose);

        DialogInterface.OnClickListener listOnclickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int cityId = cities.get(which).getId();
                AppSettings.getInstance(getApplicationContext()).setCityId(cityId);
                AppSettings.getInstance(getApplicationContext()).setShowCityInfo(true);
                startLoading();
            }
        };
        builder.setAdapter(adapter, listOnclickListener);
        builder.show();
    }

    private void setInfoText(String text) {
        infoText.setText(text);
    }

    /**
     * All four conditions must hold: no target stop, an existing and open timetable database, a
     * current city known to the registry, and a city id other than 40. Example: with busStopId 512
     * it returns false whatever the database state.
     */
    boolean canLoadOffline() {
        boolean can = busStopId == 0;                      // standart open
        can = can && TimetableDb.getInstance().databaseExists() && TimetableDb.getInstance().isOpen();    // rj db created and opened
        can &= CityRegistry.getInstance(getApplicationContext()).getCityById(AppSettings.getInstance(getApplicationContext()).getCityId()) != null;
        can &= AppSettings.getInstance(getApplicationContext()).getCityId() != 40;  // no offline mode for this city
        return can;
    }

    void openMain() {
        startActivity(new Intent(this, MainActivity.class));
    }

    void openBlindList() {
        startActivity(new Intent(this, BlindMainListGpsActivity.class));
    }

    void openTimeTable() {
        Intent intent = new Intent(this, TimeTableTabActivity.class);
        intent.putExtra("bus_stop_id", busStopId);
        startActivity(intent);
    }

    void openBlindMode() {
        SpeechAnnouncer.init(getApplicationContext());
        openBlindList();
    }

    /**
     * Reached from onCreate after canLoadOffline, and directly from the dialog's offline choice,
     * so it checks again that the database exists. On success it reloads the stop cache, marks the
     * app initialized and stamps the timetable check time before opening the main screen.
     */
    void openOfflineMode() {
        if (TimetableDb.getInstance().databaseExists()) {
            StopCache.getInstance(getApplicationContext()).reload();
            AppSettings.getInstance(getApplicationContext()).setInitialized(true);
            AppSettings.getInstance(this).setTimeTableCheck(Calendar.getInstance().getTime());
            openMain();
        } else {
            Toast.makeText(this, R.string.rj_not_loaded, Toast.LENGTH_SHORT).show();
            // Without a database, the user is sent back to the retry and close choices.
            showActionDialog(MODE_ASK, null);
        }
    }

    /**
     * A city id of 0, or an id the registry doesn't know, counts as no city. Then the city dialog
     * appears, or, when the registry has no cities at all, only a toast, which leaves the screen
     * with no dialog.
     */
    void startOnlineMode() {
        boolean hasCity = AppSettings.getInstance(getApplicationContext()).getCityId() != 0;
        hasCity = hasCity && CityRegistry.getInstance(getApplicationContext()).getCityById(AppSettings.getInstance(getApplicationContext()).getCityId()) != null;
        if (hasCity) {
            startLoading();
        } else {
            if (CityRegistry.getInstance(getApplicationContext()).getCityCount() == 0) {
                Toast.makeText(getApplicationContext(), R.string.city_list_empty, Toast.LENGTH_LONG).show();
            } else {
                showCityDialog();
            }
        }
    }

    /**
     * Callers make sure the current city id resolves in CityRegistry. The URL and token go into
     * settings before MyBusApi.clearInstance(), so the next getInstance() uses the new city.
     */
    void startLoading() {
        City city = CityRegistry.getInstance(getApplicationContext()).getCityById(AppSettings.getInstance(getApplicationContext()).getCityId());
        AppSettings.getInstance(getApplicationContext()).setScheduleWsUrl(city.getServiceUrl());
        AppSettings.getInstance(getApplicationContext()).setSecToken(city.getCityCode());
        MyBusApi.clearInstance();
        // A new task is created on each call, because an AsyncTask instance can execute only once.
        loadTask = new LoadTask();
        loadTask.execute();
    }

    /**
     * Returns 0 when the server can't be reached or an AppException occurs after the ping, 1 when
     * the database is ready, and 2 for any other exception, with errorMessage set. Progress codes:
     * 1 connect, 2 check, 3 with a percent while downloading, 4 while saving.
     */
    private class LoadTask extends AsyncTask<Void, Integer, Integer> {
        protected Integer doInBackground(Void... params) {
            boolean updateDatabase = false;
            MyBusApi server;
            int percent = 0;

            // Cleared on every run so that onPostExecute never shows a message left over from an
            // earlier attempt.
            serverResponse = null;

            try {
                publishProgress(1);
                // When the ping fails, it tries to fetch a server message using the city token. If
                // that fetch fails, the error is only logged and the result is still 0.
                if (!MyBusApi.getInstance(getApplicationContext()).pingServer()) {
                    try {
                        // fetch a message from the server
                        serverResponse = MyBusClient.getInstance(getApplicationContext()).fetchMessage(AppSettings.getInstance(getApplicationContext()).getSecToken());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
                try {
                    publishProgress(2);

                    // A missing or closed database always forces a download. Otherwise
                    // compareScheduleFile receives the local version and generation, and a false
                    // result triggers the download.
                    if (!TimetableDb.getInstance().databaseExists() || !TimetableDb.getInstance().isOpen()) {
                        updateDatabase = true;
                    } else {
                        int versionId = TimetableDb.getInstance().getVersionId();
                        int generation = TimetableDb.getInstance().getGeneration();
                        updateDatabase = !MyBusApi.getInstance(getApplicationContext()).compareScheduleFile(versionId, generation);
                    }

                    if (updateDatabase) {
                        final int DOWNLOAD_CHUNK_SIZE = 1024;

                        byte[] buffer = new byte[DOWNLOAD_CHUNK_SIZE];
                        // The whole compressed body is buffered in memory before it is unpacked,
                        // so memory use grows with the schedule file.
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        InputStream inputStream;
                        int bytesRead = 0, count = 0, length = 0;
                        GZIPInputStream gzipStream;
                        double denominator, divider, bytesCount;

                        publishProgress(3, 0);
                        server = MyBusApi.getInstance(getApplicationContext());
                        inputStream = server.getScheduleFile();
                        length = server.getContentLength();
                        try {
                            do {
                                bytesRead = inputStream.read(buffer);
                                if (bytesRead == -1) {
                                    break;
                                }
                                outputStream.write(buffer, 0, bytesRead);
                                count = outputStream.size();
                                // Computed in double, so count * 100 can't overflow an int on
                                // large files. Example: 3072 of 10240 bytes gives 307200 / 10240 =
                                // 30 percent. A length of 0 makes the division infinite, and the
                                // cast then yields Integer.MAX_VALUE.
                                denominator = count * 100.0;
                                divider = length;
                                percent = (int)(denominator / divider);
                                publishProgress(3, percent);
                            } while (true);
                        } finally {
                            // The stream is closed even when a read throws, before the exception
                            // reaches the catch blocks below.
                            inputStream.close();
                        }
                        publishProgress(4);
                        gzipStream = TransitUtils.openGzipStream(outputStream.toByteArray());
                        // The old database is deleted only now that the new file is here. If the
                        // download throws, the old one stays for the offline choices.
                        TimetableDb.getInstance().delete();
                        // The unpacked stream becomes the new database file, which is opened below
                        // if it is not already open.
                        TimetableDb.getInstance().copyToFile(gzipStream);
                    }

                    // The check time is stamped whether or not a download took place.
                    AppSettings.getInstance(MainLoaderActivity.this).setTimeTableCheck(Calendar.getInstance().getTime());
                    // Ensures the database is open before the stop cache reloads from it.
                    if (!TimetableDb.getInstance().isOpen()) {
                        TimetableDb.getInstance().open();
                    }
                    StopCache.getInstance(getApplicationContext()).reload();
                    return 1;
                } catch (AppException e) {
                    return 0;
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    return 2;
                }
            } catch (Exception e) {
                // Exceptions thrown by the ping step itself, including an AppException, end up
                // here with result 2.
                errorMessage = e.getMessage();
                e.printStackTrace();
                return 2;
            }
        }

        /**
         * Runs on the UI thread after doInBackground, so it can safely touch views and show
         * dialogs.
         */
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 0) {
                String message = null;
                // Only a message with status 1 is added as a dialog row. Otherwise a generic
                // connection toast is shown and the dialog has no message row.
                if (serverResponse != null && serverResponse.getStatus() == 1) {
                    message = serverResponse.getMessage();
                } else {
                    Toast.makeText(MainLoaderActivity.this, R.string.rj_server_cant_connect, Toast.LENGTH_SHORT).show();
                }
                showActionDialog(MODE_ASK, message);
            } else if (result == 1) {
                // On success, a stop id from the intent opens that stop's timetable; otherwise the
                // main screen opens.
                if (busStopId != 0) {
                    openTimeTable();
                } else {
                    openMain();
                }
            } else if (result == 2){
                Toast.makeText(MainLoaderActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                showActionDialog(MODE_ASK, null);
                errorMessage = "";
            }
        }

        /**
         * params[0] selects the stage. Only stage 3 carries a second value, the percent, in
         * params[1].
         */
        protected void onProgressUpdate(Integer... params) {
            super.onProgressUpdate();
            switch (params[0]) {
                case 1:
                    progressWheel.spin();
                    percentText.setVisibility(View.GONE);
                    setInfoText(getResources().getString(R.string.start_app_rj_connect));
                    break;
                case 2:
                    progressWheel.spin();
                    percentText.setVisibility(View.GONE);
                    setInfoText(getResources().getString(R.string.start_app_rj_check));
                    break;
                case 3:
                    percentText.setVisibility(View.VISIBLE);
                    percentText.setText(String.valueOf(params[1] + "%"));
                    setInfoText(getResources().getString(R.string.start_app_rj_load_new));
                    // The wheel takes a fraction from 0 to 1, so 45 percent becomes 0.45.
                    progressWheel.setInstantProgress((float) params[1] / 100);
                    break;
                case 4:
                    setInfoText(getResources().getString(R.string.start_app_rj_save_new));
                    break;
            }
        }
    }
}
