/*
 * Drives a home-screen widget that shows up to four upcoming departures for one bus stop picked
 * from the stops StopCache holds for the current city. Button taps arrive as broadcasts in
 * onReceive. These move the static stop index, start a refresh or open the app. refresh resets the
 * shared RemoteViews, shows the stop name and starts a RefreshTask. The task loads departures off
 * the main thread, and its onPostExecute hands them to showDepartures. Every visible change
 * reaches the screen only when bindClickHandlers pushes the accumulated RemoteViews to all widget
 * ids of this provider.
 */
package com.melvadex.mybus;

import android.app.PendingIntent;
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
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import app.bus.api.MyBusApi;
import app.mybus.ui.AppSettings;
import app.mybus.ui.Departure;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeTableRealWidget4x3Provider extends AppWidgetProvider {

	/**
	 * Position of the shown stop in the city's StopCache list. PREV and NEXT move it with no
	 * bounds check, and refresh wraps it back into range. Because it is static, every widget of
	 * this provider shows the same stop.
	 */
	public static int currentStopIndex;

	/**
	 * Time of the first load of a day, set only after a successful ping; null means no load has
	 * happened yet in this process.
	 */
	public static Date lastUpdateDate = null;

	/**
	 * Returns true when there is no previous update. Otherwise it is true when the current year,
	 * month or day of month is greater than the stored one, each field compared on its own.
	 */
	public static boolean isNewDay() {

		boolean ret = false;

		if (lastUpdateDate == null)
			return true;

		Date nowDate = Calendar.getInstance().getTime();

		// For example, a last update on day 14 and a check on day 15 of the same month gives true,
		// while a second check later on day 15 gives false.
		if ((nowDate.getYear() > lastUpdateDate.getYear())
				|| (nowDate.getMonth() > lastUpdateDate.getMonth())
				|| (nowDate.getDate() > lastUpdateDate.getDate()))
			ret = true;

		return ret;
	}

	/**
	 * One RemoteViews, created lazily and reused. Each show, hide or set call adds an action to
	 * it, and nothing is displayed until bindClickHandlers pushes it to the widgets.
	 */
	public RemoteViews remoteViews = null;

	/**
	 * The first onUpdate seen by this process always refreshes. Later ones refresh only when
	 * auto-update is enabled in settings.
	 */
	static int updateCount = 0;

	/**
	 * Result of the latest background load, read by showDepartures; null there produces the "can't
	 * get" error text.
	 */
	Departures departures = null;

	RefreshTask refreshTask = null;

	/**
	 * params[0] is the bus stop id and params[1] a mode flag. doInBackground runs on a worker
	 * thread, and onPostExecute runs on the main thread, where it redraws the widget through
	 * showDepartures.
	 */
	private class RefreshTask extends AsyncTask<Integer, Integer, String> {

		Context context;

		public RefreshTask(Context context) {
			this.context = context;
		}

		protected String doInBackground(Integer... params) {
			return loadDepartures(params);
		}

		protected String loadDepartures(Integer... params) {

			int mode = 0;

			// Snapshot of the current departures so that a failed load in mode 0 can put them
			// back.
			Departures predepartures = departures;

			try {
				// This read is inside the try, so if params has no second element the exception
				// leaves mode at 0 and the catch restores the snapshot.
				mode = params[1];

				// On a new day the server is pinged before fetching. A failed ping leaves
				// departures unchanged and lastUpdateDate untouched, so the next load pings again.
				if (isNewDay()) {
					if (MyBusApi.getInstance(context)
							.pingServer() == true) {

						// This is stored before the fetch, so a fetch that throws still marks the
						// day as started and later loads skip the ping.
						lastUpdateDate = Calendar.getInstance().getTime();

						departures = MyBusApi.getInstance(context)
								.getRealTimeTable(
										params[0]);
					}
				} else {

					departures = MyBusApi.getInstance(context)
							.getRealTimeTable(params[0]);
				}

			} catch (Exception e) {

				// mode 0 keeps the previously loaded departures on failure
				if (mode == 0)
					departures = predepartures;

				e.printStackTrace();
			}

			return "";
		}

		protected void finishLoad(String result) {

			super.onPostExecute(result);

			// Runs on the main thread after the background load, so the widget is redrawn with
			// whatever departures now holds, including a restored or unchanged value.
			showDepartures(context);

		}

		protected void onPostExecute(String result) {
			finishLoad(result);
		}

		protected void reportProgress(Integer... values) {
			super.onProgressUpdate(values);
		}

		protected void onProgressUpdate(Integer... values) {
			reportProgress(values);
		}
	}

	/**
	 * True only when there is an active network that reports itself connected; with no active
	 * network the result is false.
	 */
	private boolean isNetworkConnected(Context context) {

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();

		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Handles the widget's own button actions by action string. Every other broadcast, including
	 * the standard widget updates, goes to super.onReceive. Any exception is only logged.
	 */
	public void onReceive(Context context, Intent intent) {
		
		try {
			
			if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(context)) {
				
				final Bundle extras = intent.getExtras();
				
				final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
				
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					
					this.onDeleted(context, new int[] { appWidgetId });
				}
			}
			else {
			
				if (intent.getAction().equals(
						"com.melvadex.mybus.ACTION_BUTTON_PREV_4x3")) {
	
					// May become -1 or move past the last stop; refresh wraps it before use.
					currentStopIndex--;
					refresh(context);
	
				} else if (intent.getAction().equals(
						"com.melvadex.mybus.ACTION_BUTTON_NEXT_4x3")) {
	
					currentStopIndex++;
					refresh(context);
				}
	
				else if (intent.getAction().equals(
						"com.melvadex.mybus.ACTION_BUTTON_UPDATE_4x3")) {
	
					refresh(context);
	
				}
	
				else if (intent.getAction().equals(
						"com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_4x3")) {
					// Opens the app's launch activity with no extras.
					PackageManager pkgManager = context.getPackageManager();
	
					try {
	
						Intent intentStart = pkgManager
								.getLaunchIntentForPackage("com.melvadex.mybus");
	
						context.startActivity(intentStart);
	
					} catch (Exception e) {
						e.printStackTrace();
					}
	
				}
				
				else if (intent.getAction().equals(
						"com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_TIMETABLE_4x3")) {
					
					PackageManager pkgManager = context.getPackageManager();
	
					try {
	
						Intent intentStart = pkgManager
								.getLaunchIntentForPackage("com.melvadex.mybus");
						
						// The stop id extra is added only when the city exists and a stop is found
						// at currentStopIndex, used as last set, without the wrap that refresh
						// applies. Otherwise the app opens without extras.
						int cityId = AppSettings.getInstance(
								context.getApplicationContext()).getCityId();
						
						if (CityRegistry.getInstance(context.getApplicationContext())
								.getCityById(cityId) != null) {

							BusStop currentBusStop = StopCache.getInstance(
									context.getApplicationContext())
									.getStopAt(cityId, currentStopIndex);

							if (currentBusStop != null) {


								intentStart.putExtra("action", "show_ttr");
								intentStart.putExtra("bus_stop_id", currentBusStop.getId());

							}
						}
						
						context.startActivity(intentStart);
	
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
	
				// AppWidgetProvider turns standard widget broadcasts such as APPWIDGET_UPDATE into
				// calls like onUpdate.
				super.onReceive(context, intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Ensures the RemoteViews exist and, when allowed by updateCount and the auto-update setting,
	 * redraws through refresh before passing on to the base class.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		try {

			if (remoteViews == null)
				remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.timetable_real_widget_4x3);

			if (updateCount == 0
					|| AppSettings.getInstance(context).isAutoUpdateWidget())
				refresh(context);

			updateCount++;

			super.onUpdate(context, appWidgetManager, appWidgetIds);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attaches the button PendingIntents to the shared RemoteViews and pushes them to each widget
	 * id of this provider, then once more to the whole component. Callers rely on this push to
	 * make their view changes visible.
	 */
	void bindClickHandlers(Context context) {
		ComponentName widget = new ComponentName(context,
				TimeTableRealWidget4x3Provider.class);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);

		int[] appWidgetIds = manager.getAppWidgetIds(widget);

		int appWidgetsCount = appWidgetIds.length;

		for (int i = 0; i < appWidgetsCount; i++) {

			int appWidgetId = appWidgetIds[i];

			Intent actionIntent = new Intent(context,
					TimeTableRealWidget4x3Provider.class);

			actionIntent
					.setAction("com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_TIMETABLE_4x3");

			// Every PendingIntent uses request code 0. They stay distinct because each has a
			// different action, and the action takes part in Intent matching, while
			// FLAG_UPDATE_CURRENT reuses an existing match.
			PendingIntent pendingActionIntent = PendingIntent.getBroadcast(
					context, 0, actionIntent,
					PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_IMMUTABLE);

			remoteViews.setOnClickPendingIntent(R.id.ivNavigateBusStop,
					pendingActionIntent);

			actionIntent
					.setAction("com.melvadex.mybus.ACTION_BUTTON_PREV_4x3");

			pendingActionIntent = PendingIntent.getBroadcast(context, 0,
					actionIntent, PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_IMMUTABLE);

			remoteViews.setOnClickPendingIntent(R.id.ivPrevBusStop,
					pendingActionIntent);

			actionIntent
					.setAction("com.melvadex.mybus.ACTION_BUTTON_NEXT_4x3");

			pendingActionIntent = PendingIntent.getBroadcast(context, 0,
					actionIntent, PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_IMMUTABLE);

			remoteViews.setOnClickPendingIntent(R.id.ivNextBusStop,
					pendingActionIntent);

			actionIntent
					.setAction("com.melvadex.mybus.ACTION_BUTTON_UPDATE_4x3");

			pendingActionIntent = PendingIntent.getBroadcast(context, 0,
					actionIntent, PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_IMMUTABLE);

			remoteViews.setOnClickPendingIntent(R.id.ivRefresh,
					pendingActionIntent);

			actionIntent
					.setAction("com.melvadex.mybus.ACTION_BUTTON_UPDATE_4x3");

			pendingActionIntent = PendingIntent.getBroadcast(context, 0,
					actionIntent, PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_IMMUTABLE);

			// Tapping the error text starts the same refresh as the refresh icon.
			remoteViews.setOnClickPendingIntent(R.id.tvCantGet,
					pendingActionIntent);

			actionIntent
					.setAction("com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_4x3");

			pendingActionIntent = PendingIntent.getBroadcast(context, 0,
					actionIntent, PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_IMMUTABLE);

			// The "no favorites" and "no city" texts open the app instead of refreshing.
			remoteViews.setOnClickPendingIntent(R.id.tvNoFavorites,
					pendingActionIntent);

			actionIntent
					.setAction("com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_4x3");

			pendingActionIntent = PendingIntent.getBroadcast(context, 0,
					actionIntent, PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_IMMUTABLE);

			remoteViews.setOnClickPendingIntent(R.id.tvNoCity,
					pendingActionIntent);

			AppWidgetManager.getInstance(context).updateAppWidget(
					appWidgetId, remoteViews);
		}

		manager.updateAppWidget(widget, remoteViews);
	}

	/**
	 * Redraws the widget from departures once a load finishes. It fills one row per departure up
	 * to four and hides the rest, or shows the "can't get" text when departures is null. It then
	 * stamps the time and pushes the views.
	 */
	void showDepartures(Context context) {

		try {

			if (remoteViews == null)
				remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.timetable_real_widget_4x3);

			// refresh hides the icon while loading, so it is shown again here whatever the
			// outcome.
			showRefreshIcon(remoteViews);

			if (departures != null) {
				List<Departure> dDepartures = departures.getDepartures();

				// With two departures, rows 1 and 2 are filled and rows 3 and 4 hidden. With none,
				// row 1 is hidden and the "no departures" text appears.
				if (dDepartures.size() > 0)
					fillRow1(dDepartures.get(0), remoteViews, context);
				else {
					hideRow1(remoteViews);
					showNoDepartures(remoteViews);
				}

				if (dDepartures.size() > 1)
					fillRow2(dDepartures.get(1), remoteViews, context);
				else
					hideRow2(remoteViews);

				if (dDepartures.size() > 2)
					fillRow3(dDepartures.get(2), remoteViews, context);
				else
					hideRow3(remoteViews);

				if (dDepartures.size() > 3)
					fillRow4(dDepartures.get(3), remoteViews, context);
				else
					hideRow4(remoteViews);

			} else
				showError(
						remoteViews,
						context.getResources().getString(
								R.string.widget_real_table_cant_get));

			updateLastRefreshTime(context, remoteViews);

			bindClickHandlers(context);

		} catch (Exception e) {

			// On any failure the exception message replaces the error text, and the views are
			// still pushed so the error and refresh icon appear.
			showError(remoteViews, e.getMessage());

			// Pushes the error and the refresh icon to the widgets.
			try {
				bindClickHandlers(context);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds the widget for the current stop. It resets every message and row, checks the
	 * configured city and its stops, wraps the stop index and shows the stop name. A background
	 * load then follows, or an error when offline. Each branch ends by pushing the views through
	 * bindClickHandlers.
	 */
	void refresh(Context context) {

		try {
			if (remoteViews == null)
				remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.timetable_real_widget_4x3);

			// All messages and rows are cleared first so nothing from an earlier state survives.
			// Row 5 is hidden only here and never filled.
			showRefreshIcon(remoteViews);
			hideError(remoteViews);
			hideNoCity(remoteViews);
			hideNoDepartures(remoteViews);
			hideNoFavorites(remoteViews);

			hideRow1(remoteViews);
			hideRow2(remoteViews);
			hideRow3(remoteViews);
			hideRow4(remoteViews);
			hideRow5(remoteViews);

			int cityId = AppSettings.getInstance(
					context.getApplicationContext()).getCityId();

			if (CityRegistry.getInstance(
					context.getApplicationContext()).getCityById(cityId) != null) {

				int stopCount = StopCache.getInstance(context).countStops(
						cityId);

				if (stopCount > 0) {
					// Wraps the index in both directions: with 3 stops, -1 becomes 2 and 3 becomes
					// 0.
					if (currentStopIndex < 0)
						currentStopIndex = stopCount - 1;

					if (currentStopIndex >= stopCount)
						currentStopIndex = 0;

					BusStop currentBusStop = StopCache.getInstance(context)
							.getStopAt(cityId, currentStopIndex);

					if (currentBusStop != null) {

						try {

							// If the earlier task cannot be cancelled, the refresh stops here. The
							// error text is shown and pushed, and no new task is started.
							if (refreshTask != null)
								if (refreshTask.cancel(true) == false) {

									showError(
											remoteViews,
											context.getResources().getString(
													R.string.widget_error_while_refresh));

									bindClickHandlers(context);
									return;
								}
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						// The refresh icon stays hidden while a load is pending; showDepartures or
						// the offline branch shows it again.
						hideRefreshIcon(remoteViews);

						showBusStopName(remoteViews);

						remoteViews.setTextViewText(R.id.tvBusStopName,
								currentBusStop.getName());

						// The stop name is pushed before the background load starts, so it appears
						// without waiting for departures.
						bindClickHandlers(context);

						if (isNetworkConnected(context)) {

							refreshTask = new RefreshTask(context);
							// Mode 0 makes a failed load keep the previous departures.
							refreshTask.execute(currentBusStop.getId(), 0);

						} else {

							// With no connection no task starts. The refresh icon comes back and
							// the loading error is shown.
							showRefreshIcon(remoteViews);

							showError(
									remoteViews,
									context.getResources().getString(
											R.string.widget_error_while_loading));

							bindClickHandlers(context);
						}
					} else {

						// No stop was found at the index, so the name is hidden and only the
						// refresh time is shown.
						hideBusStopName(remoteViews);

						updateLastRefreshTime(context, remoteViews);

						bindClickHandlers(context);
					}
				} else {

					// The city has no stops, so the "no favorites" text is shown.
					hideBusStopName(remoteViews);

					showNoFavorites(remoteViews);

					updateLastRefreshTime(context, remoteViews);

					bindClickHandlers(context);
				}
			} else {

				// The configured city id is unknown to CityRegistry, so the "no city" text is
				// shown.
				showNoCity(remoteViews);

				hideBusStopName(remoteViews);

				updateLastRefreshTime(context, remoteViews);

				bindClickHandlers(context);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void hideError(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.tvCantGet, View.GONE);
	}

	void hideNoCity(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.tvNoCity, View.GONE);
	}

	void hideNoDepartures(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.tvNoDepartures, View.GONE);
	}

	void hideNoFavorites(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.tvNoFavorites, View.GONE);
	}

	void fillRow1(Departure departure, RemoteViews remoteViews, Context context) {

		remoteViews.setTextViewText(R.id.tvRoute1, departure.getLineName());

		remoteViews.setTextViewText(R.id.tvDirection1, departure
				.getDirection().trim());

		remoteViews.setTextViewText(R.id.tvTime1, departure.getTimeText());

		remoteViews.setImageViewBitmap(R.id.ivTransport1,
				getTransportIcon(context, departure));

		remoteViews.setViewVisibility(R.id.tvRoute1, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.tvDirection1, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.tvTime1, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.ivTransport1, View.VISIBLE);

	}

	void fillRow2(Departure departure, RemoteViews remoteViews, Context context) {

		remoteViews.setTextViewText(R.id.tvRoute2, departure.getLineName());

		remoteViews.setTextViewText(R.id.tvDirection2, departure
				.getDirection().trim());

		remoteViews.setTextViewText(R.id.tvTime2, departure.getTimeText());

		remoteViews.setImageViewBitmap(R.id.ivTransport2,
				getTransportIcon(context, departure));

		remoteViews.setViewVisibility(R.id.tvRoute2, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.tvDirection2, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.tvTime2, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.ivTransport2, View.VISIBLE);
	}

	void fillRow3(Departure departure, RemoteViews remoteViews, Context context) {

		remoteViews.setTextViewText(R.id.tvRoute3, departure.getLineName());

		remoteViews.setTextViewText(R.id.tvDirection3, departure
				.getDirection().trim());

		remoteViews.setTextViewText(R.id.tvTime3, departure.getTimeText());

		remoteViews.setImageViewBitmap(R.id.ivTransport3,
				getTransportIcon(context, departure));

		remoteViews.setViewVisibility(R.id.tvRoute3, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.tvDirection3, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.tvTime3, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.ivTransport3, View.VISIBLE);
	}

	void fillRow4(Departure departure, RemoteViews remoteViews, Context context) {

		remoteViews.setTextViewText(R.id.tvRoute4, departure.getLineName());

		remoteViews.setTextViewText(R.id.tvDirection4, departure
				.getDirection().trim());

		remoteViews.setTextViewText(R.id.tvTime4, departure.getTimeText());

		remoteViews.setImageViewBitmap(R.id.ivTransport4,
				getTransportIcon(context, departure));

		remoteViews.setViewVisibility(R.id.tvRoute4, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.tvDirection4, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.tvTime4, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.ivTransport4, View.VISIBLE);
	}

	/**
	 * Picks the row icon from the vehicle type code after trimming and from the delay. "R" maps to
	 * the trol_simple images and "T" to tram_simple, and any other code gets bus_simple. A nonzero
	 * delay selects the green variant and zero the white one.
	 */
	Bitmap getTransportIcon(Context context, Departure departure) {

		try {

			if ((departure.getVehicleType().trim().equals("R"))
					&& (departure.getDelay() != 0)) {

				return BitmapFactory.decodeResource(context.getResources(),
						R.drawable.trol_simple_green);

			} else if ((departure.getVehicleType().trim().equals("R"))
					&& (departure.getDelay() == 0)) {

				return BitmapFactory.decodeResource(context.getResources(),
						R.drawable.trol_simple_white);

			} else if ((departure.getVehicleType().trim().equals("T"))
					&& (departure.getDelay() != 0)) {

				return BitmapFactory.decodeResource(context.getResources(),
						R.drawable.tram_simple_green);

			} else if ((departure.getVehicleType().trim().equals("T"))
					&& (departure.getDelay() == 0)) {

				return BitmapFactory.decodeResource(context.getResources(),
						R.drawable.tram_simple_white);

			} else if ((departure.getDelay() != 0)) {

				return BitmapFactory.decodeResource(context.getResources(),
						R.drawable.bus_simple_green);

			} else {

				return BitmapFactory.decodeResource(context.getResources(),
						R.drawable.bus_simple_white);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only when reading the departure or decoding throws, so the row's image is set to
		// null.
		return null;
	}

	void hideRow1(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.tvRoute1, View.GONE);
		remoteViews.setViewVisibility(R.id.tvDirection1, View.GONE);
		remoteViews.setViewVisibility(R.id.tvTime1, View.GONE);
		remoteViews.setViewVisibility(R.id.ivTransport1, View.GONE);
	}

	void hideRow2(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.tvRoute2, View.GONE);
		remoteViews.setViewVisibility(R.id.tvDirection2, View.GONE);
		remoteViews.setViewVisibility(R.id.tvTime2, View.GONE);
		remoteViews.setViewVisibility(R.id.ivTransport2, View.GONE);
	}

	void hideRow3(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.tvRoute3, View.GONE);
		remoteViews.setViewVisibility(R.id.tvDirection3, View.GONE);
		remoteViews.setViewVisibility(R.id.tvTime3, View.GONE);
		remoteViews.setViewVisibility(R.id.ivTransport3, View.GONE);
	}

	void hideRow4(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.tvRoute4, View.GONE);
		remoteViews.setViewVisibility(R.id.tvDirection4, View.GONE);
		remoteViews.setViewVisibility(R.id.tvTime4, View.GONE);
		remoteViews.setViewVisibility(R.id.ivTransport4, View.GONE);
	}

	void hideRow5(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.tvRoute5, View.GONE);
		remoteViews.setViewVisibility(R.id.tvDirection5, View.GONE);
		remoteViews.setViewVisibility(R.id.tvTime5, View.GONE);
		remoteViews.setViewVisibility(R.id.ivTransport5, View.GONE);
	}

	void hideBusStopName(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.tvBusStopName, View.GONE);
	}

	void hideRefreshIcon(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.ivRefresh, View.GONE);
	}

	void showRefreshIcon(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.ivRefresh, View.VISIBLE);
	}
	
	void showNoCity(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.tvNoCity, View.VISIBLE);
	}

	void showNoDepartures(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.tvNoDepartures, View.VISIBLE);
	}

	void showNoFavorites(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.tvNoFavorites, View.VISIBLE);
	}

	void showBusStopName(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.tvBusStopName, View.VISIBLE);
	}

	/**
	 * Writes the label text followed by the current local time. %k is the 24-hour hour padded with
	 * a space, so 9:05:07 renders as " 9:05:07".
	 */
	void updateLastRefreshTime(Context context, RemoteViews remoteViews) {

		try {

			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();

			remoteViews.setTextViewText(R.id.tvLastRefresh, context
					.getResources().getString(R.string.widget_last_update_time)
					+ " " + now.format("%k:%M:%S"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void showError(RemoteViews remoteViews, String error) {
		try {
			if (error != "")
				remoteViews.setTextViewText(R.id.tvCantGet, error);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Visibility is set outside the try, so the error view appears even if setting its text
		// threw.
		remoteViews.setViewVisibility(R.id.tvCantGet, View.VISIBLE);
	}

}
