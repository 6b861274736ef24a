/*
 * Binds history StopInfo entries to rows showing from and to text, each with a delete icon.
 * Tapping the icon deletes that entry in TransitStore for the current city, reloads the history
 * list and refreshes the adapter.
 */
package com.melvadex.mybus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.TransitStore;
import app.mybus.ui.AppSettings;
import app.mybus.ui.StopInfo;

import java.util.List;

class HistoryConnectionAdapter extends ArrayAdapter implements View.OnClickListener {
	private Context context;
	private int layoutResourceId;
	private List items;

	public HistoryConnectionAdapter(Context c, int layoutResourceId, List items) {
		super(c, layoutResourceId, items);
		this.context = c;
		this.layoutResourceId = layoutResourceId;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		StopInfo item;
		TextView tvFrom;
		TextView tvTo;
		ImageView ivDelete;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResourceId, null);
		}
		item = (StopInfo) items.get(position);
		tvFrom = row.findViewById(R.id.tvFromTxt);
		tvTo = row.findViewById(R.id.tvToTxt);
		tvFrom.setText(item.getFromText());
		tvTo.setText(item.getToText());

		ivDelete = row.findViewById(R.id.ivDelete);
		// Each row's delete icon is tagged with item.getTransitId(), which onClick passes to
		// deleteHistoryConnection as the index.
		ivDelete.setTag(item.getTransitId());
		ivDelete.setOnClickListener(this);

		return row;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivDelete:
			int cityId = AppSettings.getInstance(context).getCityId();
			// The tag must be the Integer set in getView; a missing tag fails on unboxing.
			int index = (Integer) view.getTag();
			TransitStore.getInstance(context).deleteHistoryConnection(cityId,
					index);
			List items = TransitStore.getInstance(context).getHistoryConnections(
					cityId, null);
			// Clearing and adding the reloaded list keeps the rows in step with what the store now
			// holds.
			clear();
			addAll(items);
			notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
}
