/*
 * Binds favorite StopInfo entries to rows showing from and to text, each with a delete icon.
 * Tapping the icon deletes that favorite in TransitStore for the city set in AppSettings. It then
 * reloads the favorites from the store and replaces the adapter's contents with them.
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

class FavoriteConnectionAdapter extends ArrayAdapter implements View.OnClickListener {
	private Context context;
	private int layoutResourceId;
	private List items;

	public FavoriteConnectionAdapter(Context c, int layoutResourceId, List items) {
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
		// Reuses the recycled row when given one; otherwise it inflates the layout without
		// attaching it to the parent.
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
		// The tag carries item.getTransitId(), which onClick passes to the store as the index to
		// delete.
		ivDelete.setTag(item.getTransitId());
		ivDelete.setOnClickListener(this);


		return row;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivDelete: {
			int cityId = AppSettings.getInstance(context).getCityId();
			// Reads back the Integer tag set in getView; unboxing it fails if the tag is null.
			int index = (Integer) view.getTag();
			TransitStore.getInstance(context).deleteFavoriteConnection(cityId,
					index);
			List items = TransitStore.getInstance(context).getFavoriteConnections(
					cityId, null);
			// The whole list is replaced by the reloaded one instead of removing a single item,
			// and notifyDataSetChanged then redraws the rows.
			clear();
			addAll(items);
			notifyDataSetChanged();
			break;
		}
		default:
			break;
		}

	}
}
