package com.melvadex.mybus;

import android.app.ListActivity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import app.mybus.ui.AppSettings;
import app.mybus.ui.City;

import java.util.ArrayList;
import java.util.List;

/**
 * What the current city offers: one row per feature the city list shows as an icon (same slots
 * as CityInfoAdapter), then the additional title/text/icon blocks. Shown once after a city is
 * chosen (MainActivity.showCityInfoIfNeeded).
 */
public class CityInfoActivity extends ListActivity {

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.city_info);

		TransitUtils.showCurrentCityName(this, findViewById(R.id.tvCityName));

		List<InfoItem> items = new ArrayList<InfoItem>();
		City city = CityRegistry.getInstance(getApplicationContext())
				.getCityById(AppSettings.getInstance(this).getCityId());
		if (city != null) {
			// feature title, icon
			addFeature(items, city.getRouteName(), city.getVehicleType());
			addFeature(items, city.getDestination(), city.getMinutesLeft());
			addFeature(items, city.getArrivalTime(), city.getSequence());
			addFeature(items, city.getNextStop(), city.getDelay());
			addFeature(items, city.getDelayText(), city.getFrequency());
			addFeature(items, city.getScheduleNote(), city.getCapacity());
			addFeature(items, city.getCapacityText(), city.getLowFloor());
			addFeature(items, city.getLowFloorText(), city.getAccessible());
			addFeature(items, city.getAccessibleText(), city.getRealtime());
			addFeature(items, city.getRealtimeText(), city.getStatus());
			// additional info: title, text, icon
			addInfo(items, city.getStatusText(), city.getComment(), city.getCommentType());
			addInfo(items, city.getRoutesA(), city.getRoutesR(), city.getRouteCount());
			addInfo(items, city.getRoutesT(), city.getNotes(), city.getPriority());
		}

		setListAdapter(new InfoAdapter(this, R.layout.info_list_item, items));
	}

	private void addFeature(List<InfoItem> items, String title, int icon) {
		if (icon != 0) {
			items.add(new InfoItem(title, "", icon));
		}
	}

	private void addInfo(List<InfoItem> items, String title, String text, int icon) {
		if (!title.equals("") || !text.equals("")) {
			items.add(new InfoItem(title, text, icon));
		}
	}
}
