/*
 * Fills list rows from ListItem objects: each row shows the item's icon resource and label,
 * reusing a recycled view when the list offers one and inflating the given layout otherwise.
 */
package app.mybus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvadex.mybus.R;

import java.util.List;

public class ListItemAdapter extends ArrayAdapter {
	
	private Context context;
	private int itemLayout;
	private List items;
	
	public ListItemAdapter(Context context, int itemLayoutId, List items) {
		super(context, itemLayoutId, items);		
		this.context = context;
		this.itemLayout = itemLayoutId;
		this.items = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if(row == null) { 
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so layout parameters on the root of the row layout are
			// not applied.
			row = inflater.inflate(itemLayout, null);
		}

		ImageView icon = row.findViewById(R.id.icon_item);
		// Every element of items must be a ListItem, or the cast throws ClassCastException.
		icon.setImageResource(((ListItem)items.get(position)).iconRes);
		
		TextView label = row.findViewById(R.id.text_item);		
		label.setText(((ListItem)items.get(position)).label);
		return row;
	}

}
