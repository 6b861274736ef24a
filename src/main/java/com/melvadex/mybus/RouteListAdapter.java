/*
 * Shows RouteItem rows with a route name, a direction with a vehicle-type icon, and a checkbox
 * whose state lives in the adapter rather than in the recycled views. isItemChecked lets callers
 * read which positions were ticked.
 */
package com.melvadex.mybus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class RouteListAdapter extends ArrayAdapter {
	private Context context;
	private int layoutResId;
	private List items;
	
	/**
	 * One flag per item, sized once at construction; any position passed in must be below the list
	 * size at that moment.
	 */
	private boolean[] checkedStates; 
		
	public RouteListAdapter(Context context, int resource, List items) {
		super(context, resource, items);
		this.context = context;
		this.layoutResId = resource;
		this.items = items;
		
		this.checkedStates = new boolean[items.size()]; 
	}
	
	public boolean isItemChecked(int position) {
		return this.checkedStates[position];
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(layoutResId, null);
		}
		
		final RouteItem item = (RouteItem) items.get(position);
		
		TextView tvRoute = view.findViewById(R.id.tvRoute);
		if (tvRoute != null) {
			tvRoute.setText(item.routeName);
		
		}
		
		TextView tvDirection = view.findViewById(R.id.tvDirection);
		if (tvDirection != null) {
			tvDirection.setText(item.directionName);
			
			// vehicleType must be non-null. "R" and "T" pick the trolleybus and tram icons, "*"
			// clears the icon, and any other value shows the bus icon.
			if (item.vehicleType.equals("R")) {
				tvDirection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.trol_simple_white, 0, 0, 0);
			} else if (item.vehicleType.equals("T")) {
				tvDirection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tram_simple_white, 0, 0, 0);
			} else if (item.vehicleType.equals("*")) {
				tvDirection.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else {
				tvDirection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus_simple_white, 0, 0, 0);
			}
		}
		
		final CheckBox cbCheck = view.findViewById(R.id.cbCheck);
		
		if (cbCheck != null) {
			// A reused view still carries the previous row's tick, so the stored state is applied
			// on every bind.
			cbCheck.setChecked(this.checkedStates[position]);
			// A click listener, unlike a checked-change listener, is not fired by the setChecked
			// call above; it is replaced on each bind so it writes the slot of the row currently
			// shown.
			cbCheck.setOnClickListener(new View.OnClickListener()  {
				@Override
				public void onClick(View view) {
                    if (cbCheck.isChecked()) {
                    	RouteListAdapter.this.checkedStates[position] = true; 
                    } else {
                    	RouteListAdapter.this.checkedStates[position] = false;
                    }
				}
			});	
		}
		return view;
	}
}
