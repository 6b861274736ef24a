/*
 * Binds InfoItem objects to rows, reusing a recycled view or inflating the given layout, and shows
 * the title as plain text with the item's icon on its left and the description rendered from HTML.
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

class InfoAdapter extends ArrayAdapter  {
    private Context context;
    private int layoutResId;
    private List items;

    public InfoAdapter(Context context, int layoutResourceId,
            List data)
    {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = data;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        if (row == null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResId, null);
        }
        InfoItem item = (InfoItem)items.get(position);
        TextView title = row.findViewById(R.id.tvTitle);
        TextView description = row.findViewById(R.id.tvDescription);
        title.setText(item.title);
        description.setText(Html.fromHtml(item.description));
        // item.icon is a drawable resource id; the zeros leave the top, right and bottom sides
        // without a drawable.
        title.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
        return row;
    }

}
