/*
 * Renders WhatsNewItem rows: the title as HTML, an optional HTML subtitle, and a bullet icon for
 * highlighted items. Recycled rows are reused, so every branch resets the visibility and drawables
 * it touches.
 */
package com.melvadex.mybus;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class WhatsNewAdapter extends ArrayAdapter {
	private Context context;
	private int layoutResourceId;
	private List items;

	public WhatsNewAdapter(Context c, int layoutResourceId, List items) {
		super(c, layoutResourceId, items);
		this.context = c;
		this.layoutResourceId = layoutResourceId;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		WhatsNewItem item;
		TextView tvInfo;
		TextView tvInfo2;
		TextView tvDummy;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResourceId, null);
		}

		item = (WhatsNewItem) items.get(position);
		tvInfo = row.findViewById(R.id.tvInfo);
		tvInfo2 = row.findViewById(R.id.tvInfo2);
		tvDummy = row.findViewById(R.id.tvDummy);

		// The title goes through Html.fromHtml, so markup in it is rendered rather than shown as
		// text.
		tvInfo.setText(Html.fromHtml(item.title));

		// Null or empty subtitles hide the second line entirely. Both branches set the visibility
		// because a recycled row may carry the other state.
		if (item.subtitle != null && !item.subtitle.equals("")) {
			tvInfo2.setVisibility(View.VISIBLE);
			tvInfo2.setText(Html.fromHtml(item.subtitle));
		} else {
			tvInfo2.setVisibility(View.GONE);
		}

		// Highlighted items put the blue bullet on tvDummy and the dummy bullet on tvInfo. Other
		// items clear both drawables so no bullet is left over from a reused row.
		if (item.highlighted) {
			tvDummy.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.bullet_blue, 0, 0, 0);
			tvInfo.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.bullet_dummy, 0, 0, 0);
		} else {
			tvDummy.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tvInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		return row;
	}
}
