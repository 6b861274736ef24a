/*
 * Looks up the city whose id AppSettings holds, turns its features and additional-info blocks into
 * InfoItem rows and hands them to InfoAdapter. Feature rows need a nonzero icon and get an empty
 * description; info rows need a non-empty title or text and keep whatever icon they have. With no
 * matching city the list is empty.
 */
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
		// A null result is handled by the check below, which then leaves items empty.
		City city = CityRegistry.getInstance(getApplicationContext())
				.getCityById(AppSettings.getInstance(this).getCityId());
		if (city != null) {
			// feature title, icon
			addFeature(items, city.getOfflineTitle(), city.getOfflineIcon());
			addFeature(items, city.getOnlineTitle(), city.getOnlineIcon());
			addFeature(items, city.getVehiclesTitle(), city.getVehiclesIcon());
			addFeature(items, city.getPlannerTitle(), city.getPlannerIcon());
			addFeature(items, city.getAirConditioningTitle(), city.getAirConditioningIcon());
			addFeature(items, city.getLowFloorTitle(), city.getLowFloorIcon());
			addFeature(items, city.getTicketMachineTitle(), city.getTicketMachineIcon());
			addFeature(items, city.getCardPaymentTitle(), city.getCardPaymentIcon());
			addFeature(items, city.getBicycleTitle(), city.getBicycleIcon());
			addFeature(items, city.getOccupancyTitle(), city.getOccupancyIcon());
			// additional info: title, text, icon
			addInfo(items, city.getAddInfo1Title(), city.getAddInfo1Text(), city.getAddInfo1Icon());
			addInfo(items, city.getAddInfo2Title(), city.getAddInfo2Text(), city.getAddInfo2Icon());
			addInfo(items, city.getAddInfo3Title(), city.getAddInfo3Text(), city.getAddInfo3Icon());
		}

		setListAdapter(new InfoAdapter(this, R.layout.info_list_item, items));
	}

	private void addFeature(List<InfoItem> items, String title, int icon) {
		// The title alone does not count: a city with an air-conditioning title but icon 0 gets no
		// row.
		if (icon != 0) {
			items.add(new InfoItem(title, "", icon));
		}
	}

	private void addInfo(List<InfoItem> items, String title, String text, int icon) {
		// City's getters return "" for null, so equals cannot throw here; e.g. an empty title with
		// text "Night lines" still adds a row.
		if (!title.equals("") || !text.equals("")) {
			items.add(new InfoItem(title, text, icon));
		}
	}
}
