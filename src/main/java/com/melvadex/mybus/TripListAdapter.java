/*
 * Binds Trip items to rows showing walk-in and walk-out delays, start and end times, an optional
 * departure countdown, and total time with distance. Each row also holds a grid of leg chips that
 * StepListAdapter builds from trip.buildLegs, made inert so it does not take touches. replaceItems
 * swaps the contents of the shared item list and tells the list view to redraw.
 */
package com.melvadex.mybus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melvadex.mybus.BusData.Leg;
import com.melvadex.mybus.BusData.Trip;
import com.melvadex.mybus.thirdParty.ExpandableGridView;

import java.util.ArrayList;
import java.util.List;

class TripListAdapter extends ArrayAdapter {
	private Context context;
	private int layoutResId;
	
	/**
	 * The same list handed to the ArrayAdapter superclass, so the edits replaceItems makes through
	 * it are what the superclass counts and returns.
	 */
	private List items;
	
	/**
	 * One chip per leg, showing the route name and an icon chosen from the trimmed route type: R
	 * trolleybus, T tram, W walk, and anything else bus.
	 */
	public class StepListAdapter extends ArrayAdapter {
		private Context context;
		private int layoutResId;
		private List items;
				
		public StepListAdapter(Context context, int resource, List items) {
			super(context, resource, items);
			this.context = context;
			this.layoutResId = resource;
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(layoutResId, null);
			}
			
			Leg leg = (Leg) items.get(position);

			TextView tvConnectionStep = view.findViewById(R.id.tvConnectionStep);
			if (tvConnectionStep != null) {
				tvConnectionStep.setText(leg.routeName);
				
				String routeType = leg.routeType;
				
				if (routeType.trim().equals("R")) {
					tvConnectionStep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.trol_simple_white, 0, 0, 0);
				} else if (routeType.trim().equals("T")) {
					tvConnectionStep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tram_simple_white, 0, 0, 0);
				} else if (routeType.trim().equals("W")) {
					tvConnectionStep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.walk_simple_white, 0, 0, 0);
				} else {
					tvConnectionStep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus_simple_white, 0, 0, 0);
				}
			}

			
			return view;
		}
	}
	
	public TripListAdapter(Context context, int resource, List items) {
		super(context, resource, items);
		this.context = context;
		this.layoutResId = resource;
		this.items = items;
	}
	
	/**
	 * The argument must not be this adapter's own list, since clear would empty it before the
	 * copy. Each element is cast to Trip, so a foreign element throws partway through, after the
	 * old items are already gone.
	 */
	public void replaceItems(List items) {
		this.items.clear();
		
		for (Object item : items) {
			this.items.add((Trip) item);
		}
		
		notifyDataSetInvalidated();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(layoutResId, null);
		}

		Trip trip = (Trip) items.get(position);
		
		if (trip != null) {
			TextView tvWalkIn = view.findViewById(R.id.tvWalkIn);	
			if (tvWalkIn != null) {
				int delay = trip.getFirstDelay();
				// Seconds are shown as whole minutes: 150 gives "2 min", and 30 gives "0 min"
				// because only exactly zero hides the view. INVISIBLE keeps the view's space, so
				// the times beside it do not shift.
				if (delay != 0) { 
					tvWalkIn.setText(Integer.toString(delay / 60) + " min");
					tvWalkIn.setVisibility(View.VISIBLE);
				} else {
					tvWalkIn.setVisibility(View.INVISIBLE);
				}
			}
			
			TextView tvStartHour = view.findViewById(R.id.tvStartHour);
			if (tvStartHour != null) {
				tvStartHour.setText(trip.formatFirstTime(false));
			}
			
			TextView tvEndHour = view.findViewById(R.id.tvEndHour);
			if (tvEndHour != null) {
				tvEndHour.setText(trip.formatLastTime(false));
			}
		
			TextView tvWalkOut = view.findViewById(R.id.tvWalkOut);
			if (tvWalkOut != null) {
				int delay = trip.getLastDelay();
				if (delay != 0) {
					tvWalkOut.setText(Integer.toString(delay / 60) + " min");
					tvWalkOut.setVisibility(View.VISIBLE);
				} else {
					tvWalkOut.setVisibility(View.INVISIBLE);
				}
			}
			
			TextView tvDepartureInLabel = view.findViewById(R.id.tvDepartureFor1);
			TextView tvDepartureIn = view.findViewById(R.id.tvDepartureFor2);
			if (tvDepartureInLabel != null && tvDepartureIn != null) {
				// A null countdown hides both label and value with GONE, which removes their
				// space; otherwise 300 shows as "5 min.".
				if (trip.departureIn != null) {
					tvDepartureInLabel.setVisibility(View.VISIBLE);
					tvDepartureIn.setVisibility(View.VISIBLE);
	
					tvDepartureIn.setText(String.format("%s %s", trip.departureIn / 60, "min."));
				} else {
					tvDepartureInLabel.setVisibility(View.GONE);
					tvDepartureIn.setVisibility(View.GONE);
				}
			}

			TextView tvTripTimeAndDistanceLabel = view.findViewById(R.id.tvTripTimeAndDistance1);
			TextView tvTripTimeAndDistance = view.findViewById(R.id.tvTripTimeAndDistance2);
				
			if (tvTripTimeAndDistanceLabel != null && tvTripTimeAndDistance != null) {
	            // All three values must be present. With a duration of 1800 and distances of 3500
	            // and 700, the text reads "30 min., 4 km"; totals under 1000 show 0 km.
	            if (trip.tripDuration != null && trip.rideDistance != null && trip.walkDistance != null) {
					int min = trip.tripDuration / 60;
					int distance = (trip.rideDistance + trip.walkDistance) / 1000; 
			
					tvTripTimeAndDistance.setText(String.format("%s %s, %s %s", min, "min.", distance, "km"));
	
					tvTripTimeAndDistanceLabel.setVisibility(View.VISIBLE);
					tvTripTimeAndDistance.setVisibility(View.VISIBLE);
				} else {
					tvTripTimeAndDistanceLabel.setVisibility(View.GONE);
					tvTripTimeAndDistance.setVisibility(View.GONE);
				}
			}
		}
		
		// No null check: the item layout must contain this grid.
		ExpandableGridView gvConnectionItemSteps = view.findViewById(R.id.gvConnectionItemSteps);
		
		// Legs are rebuilt and a new step adapter is set on every bind. A null entry has no legs.
		StepListAdapter adapter = new StepListAdapter(context, R.layout.trip_list_item_step, trip != null ? trip.buildLegs(false) : new ArrayList());
		gvConnectionItemSteps.setAdapter(adapter);
		
		// With the grid unfocusable, unclickable and disabled, touches and focus go to the
		// enclosing list row instead.
		gvConnectionItemSteps.setFocusable(false);
		gvConnectionItemSteps.setFocusableInTouchMode(false);
		gvConnectionItemSteps.setClickable(false);
		gvConnectionItemSteps.setEnabled(false);
	
		return view;
	}
}
