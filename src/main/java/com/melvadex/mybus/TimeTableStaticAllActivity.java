/*
 * Shows the timetable of one bus stop for one day type as an expandable list of routes. onCreate
 * reads the stop id and day type code from the launching intent, binds an adapter to two empty
 * lists and starts LoadTimetableTask. The task reads the timetable from TimetableDb on a worker
 * thread. Back on the main thread it fills the shared lists through RouteData.fillRoute and
 * notifies the adapter, or shows a toast when nothing was found.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.Toast;

import app.db.TimetableDb;

import java.util.ArrayList;

public class TimeTableStaticAllActivity extends Activity {

	int busStopId;

	String dayType;

	RouteData timetable;

	ArrayList routeGroups;

	ArrayList routeChildren;

	TimetableExpandableAdapter adapter;

	/**
	 * loadTimetable writes the timetable field off the main thread, and showTimetable reads it
	 * later on the main thread through onPostExecute.
	 */
	private class LoadTimetableTask extends AsyncTask<String, Integer, String> {

		protected String doInBackground(String... tasks) {
			return loadTimetable(tasks);
		}

		protected String loadTimetable(String... tasks) {

			timetable = TimetableDb.getInstance().loadTimetable(busStopId,
					dayType);

			return null;
		}

		protected void showTimetable(String result) {

			super.onPostExecute(result);

			// A null result and a result with no day types are treated the same way: a short
			// toast, and the list stays empty.
			if (timetable == null || timetable.getDayTypes().size() == 0) {

				Toast.makeText(TimeTableStaticAllActivity.this,
						R.string.timetable_empty, Toast.LENGTH_SHORT).show();

			} else {

				// Only the first day type is put into the list.
				RouteData.DayType day = (RouteData.DayType) timetable.getDayTypes().get(0);

				RouteData.fillRoute(day, routeGroups, routeChildren);

				adapter.notifyDataSetChanged();

			}

		}

		protected void onPostExecute(String result) {

			showTimetable(result);
		}

	}

	@Override
	public void onBackPressed() {

		// When embedded as the content of a tab host, the back press is forwarded to the hosting
		// activity; standalone it behaves normally.
		Activity parentActivity = getParent();

		if (parentActivity != null)
			parentActivity.onBackPressed();
		else
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		setContentView(R.layout.timetable_static_all_content);

		// Both extras are required; with no extras at all getExtras returns null and onCreate
		// throws.
		busStopId = getIntent().getExtras().getInt("bus_stop_id");

		dayType = getIntent().getExtras().getString("day_type");

		// The adapter holds these same lists; fillRoute fills them later, and
		// notifyDataSetChanged shows the result.
		routeGroups = new ArrayList();

		routeChildren = new ArrayList();

		ExpandableListView expandView = findViewById(R.id.elvRouteTimeTable);

		adapter = new TimetableExpandableAdapter(
				this, routeGroups, routeChildren);

		expandView.setAdapter(adapter);

		LoadTimetableTask loadTimetableTask = new LoadTimetableTask();

		loadTimetableTask.execute();

	}

}
