/*
 * Drives a home-screen widget that shows up to four upcoming departures for one saved stop in the
 * chosen city, and lets the user step through stops, refresh, or open the app. Button taps come
 * back as broadcasts to onReceive, which moves the static stopIndex and calls startUpdateService;
 * system refreshes reach onUpdate, which does the same. startUpdateService builds one RemoteViews,
 * hands it to UpdateService through the static sharedViews and binds the click intents. It then
 * runs the service's onStart directly. onStart resets the layout, wraps stopIndex into range, and
 * either shows a status message or starts LoadTimetableTask, whose result onTimetableLoaded draws
 * into the same views and pushes to every widget instance.
 */
package com.melvadex.mybus;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import app.bus.api.MyBusApi;
import app.mybus.ui.AppSettings;
import app.mybus.ui.Departure;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeTableRealWidget3x1Provider extends AppWidgetProvider {
  /**
   * Position of the shown stop in the city's stop list. It is static so it outlives each
   * short-lived receiver object and is shared with UpdateService, which wraps it into range before
   * use. Example: with 5 stops, a prev tap at 0 gives -1, which onStart turns into 4.
   */
  public static int stopIndex = 0;
  /**
   * Time of the last successful server ping. Null means no ping has happened yet in this process,
   * and isNewDay treats that as a new day.
   */
  public static Date lastUpdateDate = null;
  boolean firstRun = true;
  RemoteViews widgetViews = null;
  /**
   * Counts onUpdate calls in this process; static because a new receiver object handles each
   * broadcast.
   */
  static int updateCount = 0;

  /**
   * Compares year, then month, then day of month, returning true at the first field where now is
   * greater; getYear, getMonth and getDate read those fields in the default time zone. Example:
   * last ping on the 31st and now the 1st of the next month in the same year: the years are equal,
   * the month is greater, so the result is true. A second call on the same day reaches the final
   * branch and returns false.
   */
  public static boolean isNewDay() {
    if (lastUpdateDate == null) {
      return true;
    } else {
      Date now = Calendar.getInstance().getTime();
      Date last = lastUpdateDate;
      if (now.getYear() > last.getYear()) {
        return true;
      } else if (now.getMonth() > last.getMonth()) {
        return true;
      } else if (now.getDate() > last.getDate()) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Points every button of the widget back at this provider as a broadcast, then pushes the views
   * to each instance and to the component as a whole. It needs widgetViews to be non-null, which
   * startUpdateService ensures before calling it.
   */
  public void updateWidgets(Context context) {
    ComponentName theWidget = new ComponentName(context, TimeTableRealWidget3x1Provider.class);
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] ids = manager.getAppWidgetIds(theWidget);

    for (int widgetId : ids) {
      // run mybus on general parts click
      Intent clickIntent = new Intent(context, TimeTableRealWidget3x1Provider.class);
      clickIntent.setAction("com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_TIMETABLE_3x1");
      // Every PendingIntent uses request code 0 and the same target, so only the action tells them
      // apart; Intent matching includes the action, so each button gets its own PendingIntent.
      // FLAG_UPDATE_CURRENT refreshes an existing match, and the two flags are distinct bits, so
      // adding them equals OR-ing them.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
      widgetViews.setOnClickPendingIntent(R.id.ivNavigateBusStop, pendingIntent);

      // navigate prev click
      clickIntent.setAction("com.melvadex.mybus.ACTION_BUTTON_PREV_3x1");
      pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
      widgetViews.setOnClickPendingIntent(R.id.ivPrevBusStop, pendingIntent);

      // navigate next click
      clickIntent.setAction("com.melvadex.mybus.ACTION_BUTTON_NEXT_3x1");
      pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
      widgetViews.setOnClickPendingIntent(R.id.ivNextBusStop, pendingIntent);

      // refresh click
      clickIntent.setAction("com.melvadex.mybus.ACTION_BUTTON_UPDATE_3x1");
      pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
      widgetViews.setOnClickPendingIntent(R.id.ivRefresh, pendingIntent);
      // The error text gets the same refresh action, so tapping the failure message retries the
      // load.
      clickIntent.setAction("com.melvadex.mybus.ACTION_BUTTON_UPDATE_3x1");
      pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
      widgetViews.setOnClickPendingIntent(R.id.tvCantGet, pendingIntent);

      // run mybus click
      clickIntent.setAction("com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_3x1");
      pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
      // Both the no-favorites and no-city messages open the app, where the user can set these up.
      widgetViews.setOnClickPendingIntent(R.id.tvNoFavorites, pendingIntent);
      clickIntent.setAction("com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_3x1");
      pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
      widgetViews.setOnClickPendingIntent(R.id.tvNoCity, pendingIntent);

      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      appWidgetManager.updateAppWidget(widgetId, widgetViews);
    }

    // The component-wide push updates every instance at once, on top of the per-id pushes in the
    // loop.
    manager.updateAppWidget(theWidget, widgetViews);
  }

  /**
   * Order matters: the views must exist before updateWidgets uses them and before the service
   * reads sharedViews. userInitiated is true for taps and false for system updates, and it travels
   * as the user_update extra.
   */
  void startUpdateService(Context context, boolean userInitiated) {
    if (widgetViews == null) {
      widgetViews = new RemoteViews(context.getPackageName(), R.layout.timetable_real_widget_3x1);
    }
    // The service reaches the layout only through this static field, so it must be set before
    // runUpdate.
    UpdateService.sharedViews = widgetViews;

    updateWidgets(context);
    // start update service
    Intent serviceIntent = new Intent(context, UpdateService.class);

    serviceIntent.putExtra("user_update", userInitiated);

    // Android 8+ refuses startService from a background broadcast, so the service's update runs
    // directly, on a service object attached to the application context.
    UpdateService.runUpdate(context, serviceIntent);
  }

  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      final String action = intent.getAction();
      if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
        final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // A deletion without a valid widget id is ignored.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
          this.onDeleted(context, new int[]{appWidgetId});
        }
      } else {

        // Every branch below is reached by a tap on the widget, so updates started here count as
        // user-initiated.
        boolean userInitiated = true;

        if (intent.getAction().equals("com.melvadex.mybus.ACTION_BUTTON_PREV_3x1")) {
          // stopIndex may go below 0 or past the end here; onStart wraps it before it is used.
          stopIndex--;
          startUpdateService(context, userInitiated);
        } else if(intent.getAction().equals("com.melvadex.mybus.ACTION_BUTTON_NEXT_3x1")) {
          stopIndex++;
          startUpdateService(context, userInitiated);
        } else if(intent.getAction().equals("com.melvadex.mybus.ACTION_BUTTON_UPDATE_3x1")) {
          startUpdateService(context, userInitiated);
        } else if(intent.getAction().equals("com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_TIMETABLE_3x1")
            || intent.getAction().equals("com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_3x1")) {
          PackageManager manager = context.getPackageManager();
          try {
            // Starts from the app's own launch intent. If the city is known and a stop exists at
            // the current index, extras ask the app to open that stop; otherwise the app opens
            // plainly. A failure here is caught locally, so super.onReceive still runs.
            Intent i = manager.getLaunchIntentForPackage("com.melvadex.mybus");
            int cityId = AppSettings.getInstance(context.getApplicationContext()).getCityId();
            if (CityRegistry.getInstance(context.getApplicationContext()).getCityById(cityId) != null) {
              BusStop bs = StopCache.getInstance(context.getApplicationContext()).getStopAt(cityId, stopIndex);
              if (bs != null) {
                i.putExtra("action", "show_ttr");
                i.putExtra("bus_stop_id", bs.getId());
              }
            }
            context.startActivity(i);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }

        // Lets AppWidgetProvider dispatch standard widget broadcasts such as updates to onUpdate;
        // the custom actions above match none of them.
        super.onReceive(context, intent);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    super.onUpdate(context, appWidgetManager, appWidgetIds);
    // The first update seen by this process always refreshes. Later ones refresh only when
    // auto-update is enabled in settings.
    if (updateCount == 0 || AppSettings.getInstance(context).isAutoUpdateWidget()) {
      startUpdateService(context, false);
    }
    // Incremented after the check, so the first call in a process sees 0 and always refreshes.
    updateCount++;
  }

  /**
   * Holds the per-run timetable and load task. The layout it edits is the static sharedViews set
   * by the provider, so every instance of the widget shows the same stop.
   */
  public static class UpdateService extends Service {
    Departures timetable = null;
    LoadTimetableTask loadTask = null;
    static RemoteViews sharedViews;

    /**
     * Runs onStart on a new object that is not started by the system, so stopSelf does nothing.
     */
    static void runUpdate(Context context, Intent intent) {
      UpdateService service = new UpdateService();
      // Attaching a base context first is what makes getResources, getApplicationContext and
      // getSystemService work on this hand-made object; onStart relies on all three.
      service.attachBaseContext(context.getApplicationContext());
      service.onStart(intent, 0);
    }

    private boolean isNetworkAvailable(Context context) {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      // Returns false when there is no active network or it is not connected.
      return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Does the same binding as the provider's updateWidgets, but on sharedViews. Each onStart
     * branch and onTimetableLoaded ends with this call, because it is also the step that pushes
     * the current views to the screen. Errors are printed and ignored.
     */
    public void bindClickIntents(Context context) {
      try {
        ComponentName theWidget = new ComponentName(context, TimeTableRealWidget3x1Provider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(theWidget);

        for (int widgetId : ids) {
          // run mybus on general parts click
          Intent clickIntent = new Intent(context, TimeTableRealWidget3x1Provider.class);
          clickIntent.setAction("com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_TIMETABLE_3x1");
          PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
          sharedViews.setOnClickPendingIntent(R.id.ivNavigateBusStop, pendingIntent);

          // navigate prev click
          clickIntent.setAction("com.melvadex.mybus.ACTION_BUTTON_PREV_3x1");
          pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
          sharedViews.setOnClickPendingIntent(R.id.ivPrevBusStop, pendingIntent);

          // navigate next click
          clickIntent.setAction("com.melvadex.mybus.ACTION_BUTTON_NEXT_3x1");
          pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
          sharedViews.setOnClickPendingIntent(R.id.ivNextBusStop, pendingIntent);

          // refresh click
          clickIntent.setAction("com.melvadex.mybus.ACTION_BUTTON_UPDATE_3x1");
          pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
          sharedViews.setOnClickPendingIntent(R.id.ivRefresh, pendingIntent);
          clickIntent.setAction("com.melvadex.mybus.ACTION_BUTTON_UPDATE_3x1");
          pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
          sharedViews.setOnClickPendingIntent(R.id.tvCantGet, pendingIntent);

          // run mybus click
          clickIntent.setAction("com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_3x1");
          pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
          sharedViews.setOnClickPendingIntent(R.id.tvNoFavorites, pendingIntent);
          clickIntent.setAction("com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_3x1");
          pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
          sharedViews.setOnClickPendingIntent(R.id.tvNoCity, pendingIntent);

          AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
          appWidgetManager.updateAppWidget(widgetId, sharedViews);
        }

        manager.updateAppWidget(theWidget, sharedViews);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Picks the icon from the trimmed vehicle type: R and T each have their own icon family, and
     * any other code gets the bus icons. A nonzero delay selects the green variant and zero
     * selects white. Example: type " T " with delay 3 gives the green tram. Any exception, such as
     * a null type, is printed and yields null.
     */
    Bitmap getVehicleIcon(Departure route) {
      try {
        if (route.getVehicleType().trim().equals("R") && route.getDelay() != 0) {
          return BitmapFactory.decodeResource(getResources(), R.drawable.trol_simple_green);
        } else
        if (route.getVehicleType().trim().equals("R") && route.getDelay() == 0) {
          return BitmapFactory.decodeResource(getResources(), R.drawable.trol_simple_white);
        } else
        if (route.getVehicleType().trim().equals("T") && route.getDelay() != 0) {
          return BitmapFactory.decodeResource(getResources(), R.drawable.tram_simple_green);
        } else
        if (route.getVehicleType().trim().equals("T") && route.getDelay() == 0) {
          return BitmapFactory.decodeResource(getResources(), R.drawable.tram_simple_white);
        } else {
          if (route.getDelay() != 0) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.bus_simple_green);
          } else {
            return BitmapFactory.decodeResource(getResources(), R.drawable.bus_simple_white);
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        return null;
      }
    }

    void hideStopName(RemoteViews views) {
      views.setViewVisibility(R.id.tvBusStopName, View.GONE);
    }
    
    void hideErrorMessage(RemoteViews views) {
      views.setViewVisibility(R.id.tvCantGet, View.GONE);
    }

    /**
     * Each departure row is three views (route text, time text, transport icon). GONE removes them
     * from the layout rather than leaving a blank gap.
     */
    void hideRow1(RemoteViews views) {
      views.setViewVisibility(R.id.tvRoute1, View.GONE);
      views.setViewVisibility(R.id.tvTime1, View.GONE);
      views.setViewVisibility(R.id.ivTransport1, View.GONE);
    }

    void hideRow2(RemoteViews views) {
      views.setViewVisibility(R.id.tvRoute2, View.GONE);
      views.setViewVisibility(R.id.tvTime2, View.GONE);
      views.setViewVisibility(R.id.ivTransport2, View.GONE);
    }

    void hideRow3(RemoteViews views) {
      views.setViewVisibility(R.id.tvRoute3, View.GONE);
      views.setViewVisibility(R.id.tvTime3, View.GONE);
      views.setViewVisibility(R.id.ivTransport3, View.GONE);
    }

    void hideRow4(RemoteViews views) {
      views.setViewVisibility(R.id.tvRoute4, View.GONE);
      views.setViewVisibility(R.id.tvTime4, View.GONE);
      views.setViewVisibility(R.id.ivTransport4, View.GONE);
    }

    void showRefreshButton(RemoteViews views) {
      views.setViewVisibility(R.id.ivRefresh, View.VISIBLE);
    }

    void hideNoCity(RemoteViews views) {
      views.setViewVisibility(R.id.tvNoCity, View.GONE);
    }

    void hideNoDepartures(RemoteViews views) {
      views.setViewVisibility(R.id.tvNoDepartures, View.GONE);
    }

    void hideNoFavorites(RemoteViews views) {
      views.setViewVisibility(R.id.tvNoFavorites, View.GONE);
    }

    void showStopName(RemoteViews views) {
      views.setViewVisibility(R.id.tvBusStopName, View.VISIBLE);
    }

    void showError(RemoteViews views, String message) {
      try {
        // The empty literal passed by onTimetableLoaded selects the default cannot-get text; any
        // other message is shown as given. The view is made visible even if setting its text
        // failed.
        if (message != "")
          views.setTextViewText(R.id.tvCantGet, message);
        else
          views.setTextViewText(R.id.tvCantGet, getResources().getString(R.string.widget_real_table_cant_get));
      } catch(Exception ex) {
        ex.printStackTrace();
      }
      views.setViewVisibility(R.id.tvCantGet, View.VISIBLE);
    }

    @Override
    public void onStart(Intent intent, int startId) {
      try {
        RemoteViews views = sharedViews;

        // The views object is reused across runs and keeps earlier settings, so every message and
        // row is reset first. Each branch below then only needs to show what applies.
        showRefreshButton(views);
        hideErrorMessage(views);
        hideNoDepartures(views);
        hideNoCity(views);
        hideNoFavorites(views);

        hideRow1(views);
        hideRow2(views);
        hideRow3(views);
        hideRow4(views);

        // Cleared so a failed or skipped load leaves null, which onTimetableLoaded shows as an
        // error instead of stale departures.
        timetable = null;

        int cityId = AppSettings.getInstance(this.getApplicationContext()).getCityId();

        if (CityRegistry.getInstance(this.getApplicationContext()).getCityById(cityId) != null) {
          int stopsCount = StopCache.getInstance(this).countStops(cityId);
          if (stopsCount > 0) {

            // Wraps only across the ends: with 5 stops, -1 becomes 4 and 5 becomes 0.
            if (TimeTableRealWidget3x1Provider.stopIndex < 0) {
              TimeTableRealWidget3x1Provider.stopIndex = stopsCount - 1;
            }
            if (TimeTableRealWidget3x1Provider.stopIndex >= stopsCount) {
              TimeTableRealWidget3x1Provider.stopIndex = 0;
            }

            BusStop bs = StopCache.getInstance(this).getStopAt(cityId, TimeTableRealWidget3x1Provider.stopIndex);
            if (bs != null) {
              try {
                // AsyncTask.cancel returns false when the task has already finished or been
                // cancelled; in that case an error is shown and this run ends without loading.
                if (loadTask != null && !loadTask.cancel(true)) {
                  showError(views, getResources().getString(R.string.widget_error_while_refresh));
                  bindClickIntents(this);
                  stopSelf();
                  return;
                }
              } catch (Exception ex) {
                ex.printStackTrace();
              }

              showStopName(views);
              views.setTextViewText(R.id.tvBusStopName, bs.getName());
              // Shows the stop name and the updating state, then pushes them at once, so the user
              // sees progress before the network call starts.
              showUpdating(views);
              bindClickIntents(this);
              if (isNetworkAvailable(this)) {
                loadTask = new LoadTimetableTask();
                // The stop id goes to the background load; its result comes back on the main
                // thread through onTimetableLoaded.
                loadTask.execute(bs.getId());
              } else {
                showError(views, getResources().getString(R.string.widget_error_while_loading));
                // showUpdating hid the refresh button, so it is shown again here to let the user
                // retry once a network is back.
                showRefreshButton(views);
                bindClickIntents(this);
                stopSelf();
              }
            } else {
              // No stop at this index: the name is hidden, and the rows stay hidden from the reset
              // above.
              hideStopName(views);
              bindClickIntents(this);
              stopSelf();
            }
          } else {
            // A known city with no saved stops shows the no-favorites message, whose tap opens the
            // app.
            showNoFavorites(views);
            bindClickIntents(this);
            stopSelf();
          }
        } else {
          // An unknown city id shows the no-city message, which opens the app when tapped.
          showNoCity(views);
          hideStopName(views);
          bindClickIntents(this);
          stopSelf();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    /**
     * Fills a row's text and icon, then makes it visible. The four showRow methods differ only in
     * the view ids they use.
     */
    void showRow1(Departure row1, RemoteViews views) {
      views.setTextViewText(R.id.tvRoute1, row1.getLineName());
      views.setTextViewText(R.id.tvTime1, row1.getTimeText());
      // show icon
      views.setImageViewBitmap(R.id.ivTransport1, getVehicleIcon(row1));

      views.setViewVisibility(R.id.tvRoute1, View.VISIBLE);
      views.setViewVisibility(R.id.tvTime1, View.VISIBLE);
      views.setViewVisibility(R.id.ivTransport1, View.VISIBLE);
    }

    void showRow2(Departure row2, RemoteViews views) {
      views.setTextViewText(R.id.tvRoute2, row2.getLineName());
      views.setTextViewText(R.id.tvTime2, row2.getTimeText());
      // show icon
      views.setImageViewBitmap(R.id.ivTransport2, getVehicleIcon(row2));

      views.setViewVisibility(R.id.tvRoute2, View.VISIBLE);
      views.setViewVisibility(R.id.tvTime2, View.VISIBLE);
      views.setViewVisibility(R.id.ivTransport2, View.VISIBLE);
    }

    void showRow3(Departure row3, RemoteViews views) {

      views.setTextViewText(R.id.tvRoute3, row3.getLineName());
      views.setTextViewText(R.id.tvTime3, row3.getTimeText());
      // show icon
      views.setImageViewBitmap(R.id.ivTransport3, getVehicleIcon(row3));

      views.setViewVisibility(R.id.tvRoute3, View.VISIBLE);
      views.setViewVisibility(R.id.tvTime3, View.VISIBLE);
      views.setViewVisibility(R.id.ivTransport3, View.VISIBLE);
    }

    void showRow4(Departure row4, RemoteViews views) {

      views.setTextViewText(R.id.tvRoute4, row4.getLineName());
      views.setTextViewText(R.id.tvTime4, row4.getTimeText());
      // show icon
      views.setImageViewBitmap(R.id.ivTransport4, getVehicleIcon(row4));

      views.setViewVisibility(R.id.tvRoute4, View.VISIBLE);
      views.setViewVisibility(R.id.tvTime4, View.VISIBLE);
      views.setViewVisibility(R.id.ivTransport4, View.VISIBLE);
    }

    void showUpdating(RemoteViews views) {
      // Hides the refresh button while loading, so it cannot be tapped again until a result or an
      // error puts it back.
      views.setViewVisibility(R.id.ivRefresh, View.GONE);

      views.setTextViewText(R.id.tvLastRefresh, getResources().getString(R.string.widget_updating));
    }

    void showNoCity(RemoteViews views) {
      views.setViewVisibility(R.id.tvNoCity, View.VISIBLE);
    }

    void showNoDepartures(RemoteViews views) {
      views.setViewVisibility(R.id.tvNoDepartures, View.VISIBLE);
    }

    void showNoFavorites(RemoteViews views) {
      views.setViewVisibility(R.id.tvNoFavorites, View.VISIBLE);
    }

    /**
     * Runs on the main thread after the background load. A null timetable means the ping failed,
     * the fetch failed or threw, and shows the default error. Otherwise up to four rows are filled
     * in order. Example: 2 departures fill rows 1 and 2 and hide rows 3 and 4; 0 departures hide
     * row 1 and show the no-departures text. Departures after the fourth are not shown.
     */
    void onTimetableLoaded() {
      try {
        RemoteViews views = sharedViews;
        showRefreshButton(views);
        if (timetable != null) {

          List<Departure> currentRoutes = timetable.getDepartures();

          if (currentRoutes.size() > 0) {
            Departure row1 = currentRoutes.get(0);
            showRow1(row1, views);
          } else {
            hideRow1(views);
            showNoDepartures(views);
          }

          if (currentRoutes.size() > 1) {
            Departure row2 = currentRoutes.get(1);
            showRow2(row2, views);
          } else {
            hideRow2(views);
          }

          if (currentRoutes.size() > 2) {
            Departure row3 = currentRoutes.get(2);
            showRow3(row3, views);
          } else {
            hideRow3(views);
          }

          if (currentRoutes.size() > 3) {
            Departure row4 = currentRoutes.get(3);
            showRow4(row4, views);
          } else {
            hideRow4(views);
          }

        } else {
          showError(views, "");
        }

        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();

        // %k is the 24-hour hour padded with a space, so 9:05:07 in the morning prints as "
        // 9:05:07" after the label.
        views.setTextViewText(R.id.tvLastRefresh, getResources().getString(R.string.widget_last_update_time) + " " + time.format("%k:%M:%S"));

        bindClickIntents(this);
        stopSelf();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public IBinder onBind(Intent intent) {
      return null;
    }

    /**
     * Loads in the background and passes its result through the outer timetable field, not its
     * return value. doInBackground writes that field, and onPostExecute reads it through
     * handleResult and onTimetableLoaded after the load finishes.
     */
    private class LoadTimetableTask extends AsyncTask<Integer, Integer, String> {
      protected String loadTimetable(Integer... _busStopId) {

        try {
          // On the first load of a new day the server is pinged first. Only when the ping succeeds
          // is the date recorded and the timetable fetched, so a failed ping leaves timetable null
          // and the error shows. Example: last ping yesterday, so the first load today pings;
          // later loads today fetch directly.
          if (TimeTableRealWidget3x1Provider.isNewDay()) {
            if (MyBusApi.getInstance(UpdateService.this).pingServer()) {
              TimeTableRealWidget3x1Provider.lastUpdateDate = Calendar.getInstance().getTime();
              timetable = MyBusApi.getInstance(UpdateService.this).getRealTimeTable(_busStopId[0]);
            }
          } else {
            timetable = MyBusApi.getInstance(UpdateService.this).getRealTimeTable(_busStopId[0]);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        // Always returns an empty string; callers look at timetable instead.
        return "";
      }

      protected void handleResult(String result) {
        super.onPostExecute(result);

        onTimetableLoaded();
      }

      protected void handleProgress(Integer... progress) {
        super.onProgressUpdate(progress);
      }

      @Override
      protected String doInBackground(Integer... strings) {
        return loadTimetable(strings);
      }

      @Override
      protected void onPostExecute(String result) {
        handleResult(result);
      }

      @Override
      protected void onProgressUpdate(Integer[] progress) {
        handleProgress(progress);
      }
    }
  }
}
