/*
 * Builds a tabbed view of one bus stop's timetables with one tab per day type. Each tab hosts
 * TimeTableStaticAllActivity, started with the stop id and that day type's code. Day types are
 * read from TimetableDb, and each timetable is loaded on the main thread during onCreate only to
 * decide whether its tab is created. The tab for today's day type is marked in its title and
 * scrolled into view, and an empty day type list produces only a toast.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.Toast;

import app.db.TimetableDb;
import app.mybus.ui.TabUtils;

import java.util.List;

public class TimeTableStaticAllTabActivity extends TabActivity {

	private int busStopId;

	private List dayTypes;

	/**
	 * Creates one tab whose title doubles as its tag. Its content is an intent for
	 * TimeTableStaticAllActivity carrying the stop id and the day type code.
	 */
	private void addDayTab(TabHost tabHost, RouteData.DayType dayType,
			boolean isCurrentDayType) {

		String tabTitle;

		// For a day type named "Weekday" the current tab reads ">> Weekday <<"; other tabs show
		// the trimmed name.
		if (isCurrentDayType)
			tabTitle = String.format(">> %s <<", dayType.getName().trim());
		else
			tabTitle = String.format("%s", dayType.getName().trim());

		View tabView = TabUtils.createTabView(tabHost.getContext(), 0, tabTitle);

		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTitle);

		tabSpec.setIndicator(tabView);

		Intent tabIntent = new Intent(this, TimeTableStaticAllActivity.class);

		tabIntent.putExtra("bus_stop_id", busStopId);
		tabIntent.putExtra("day_type", dayType.getCode());

		tabSpec.setContent(tabIntent);

		tabHost.addTab(tabSpec);
	}

	@Override
	public void onBackPressed() {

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

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		setContentView(R.layout.timetable_static_all_tab);

		busStopId = getIntent().getExtras().getInt("bus_stop_id");

		// The stop id must be read before this point, because both the tab intents and the
		// per-day-type loads below use it.
		dayTypes = TimetableDb.getInstance().getDayTypes();

		if (dayTypes != null && dayTypes.size() != 0) {

			RouteData.DayType today = TimetableDb.getInstance().getTodayDayType();

			TabHost tabHost = getTabHost();

			for (int i = 0; i < dayTypes.size(); i++) {

				RouteData.DayType currentDayType = (RouteData.DayType) (dayTypes
						.get(i));

				// The loaded timetable serves only the emptiness check below; each tab activity
				// loads its own copy again.
				RouteData timetable = TimetableDb.getInstance()
						.loadTimetable(busStopId,
								currentDayType.getCode());

				// day types without any routes get no tab
				if (timetable.getDayTypes().size() == 0)
					continue;

				// Relies on RouteData.DayType equality to match the day type from the list against
				// today's.
				boolean isCurrentDayType = currentDayType.equals(today);

				addDayTab(tabHost, currentDayType,
						isCurrentDayType);

				// Right after addTab, the tab count minus one is the new tab's index. With three
				// day types where the second has no routes and the third is today, today's tab
				// gets index 1.
				int index = tabHost.getTabWidget().getTabCount() - 1;

				if (isCurrentDayType)
					TabUtils.scrollToTab(this, index);

			}
		}
		else
			Toast.makeText(this, R.string.day_types_empty, Toast.LENGTH_SHORT)
					.show();

	}

}
