/*
 * Lays out one trip as an expandable list: each group is a Leg taken from the groups list, and
 * each group has a single child that embeds a nested list of that leg's stops through
 * StopListAdapter. Group rows show either a ride (times, end stops, travel time with a direction
 * arrow) or, for a leg with no stops, a wait time. Whether stop numbers are shown is read from
 * AppSettings when each adapter is built.
 */
package com.melvadex.mybus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.mybus.ui.AppSettings;

import com.melvadex.mybus.BusData.Leg;
import com.melvadex.mybus.BusData.Stop;
import com.melvadex.mybus.thirdParty.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

class TripDetailAdapter extends BaseExpandableListAdapter {
	private ArrayList groups;
    private ArrayList children;
    private Context context;
    
    private boolean showNumbers;

    public TripDetailAdapter(Context context, ArrayList groups) {
    	this.context = context;
    	this.groups = groups;
    	
    	// Read once here; getGroupView uses it to add numbers to the first and last stop names, so
    	// a later settings change needs a new adapter.
    	showNumbers = AppSettings.getInstance(context).isShowBusStopNumber();
    }
    
    public class StopListAdapter extends ArrayAdapter {
    	private Context context;
    	private int layoutResId;
    	private List items;
    			
    	private boolean showNumbers;
    	
    	public StopListAdapter(Context context, int resource, List items) {
    		super(context, resource, items);
    		this.context = context;
    		this.layoutResId = resource;
    		this.items = items;
    		
    		// A StopListAdapter is created for each child view, so child rows read the current
    		// setting while group rows keep the value from this adapter's construction.
    		this.showNumbers = AppSettings.getInstance(context).isShowBusStopNumber();
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View view = convertView;
    		if (view == null) {
    			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			view = vi.inflate(layoutResId, null);
    		}
    		
    		Stop stop = (Stop) items.get(position);

			// Stops without fromStop leave the row's views as they were.
			if (stop.fromStop != null) {
				final TextView tvBusStopName = view.findViewById(R.id.tvBusStopName);
				if (tvBusStopName != null) {
					// With numbers on, a stop named "Central" with number 12 shows as "Central
					// (12)".
					String busStopName = this.showNumbers ? stop.fromStop.getName() + " (" + stop.fromStop.getNumber() + ")" : stop.fromStop.getName();
					tvBusStopName.setText(busStopName);
					
					// The close icon marks hidden stops; the else branch clears it because a
					// reused view may still hold it.
					if (stop.hidden) { 
						tvBusStopName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.close_black, 0);
					} else {
						tvBusStopName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				}
				
				final TextView tvDepartureTime = view.findViewById(R.id.tvDepartureTime);
				if (tvDepartureTime != null) {
					tvDepartureTime.setText(stop.formatTime());
				}
			}
			
    		return view;
    	}
    }
    
    
    @Override
    public Object getChild(int groupPostion, int childPosition) {
    	// Returns the leg's whole stop list whatever childPosition is, which fits the single child
    	// per group.
    	return ((Leg) getGroup(groupPostion)).getStops();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
    	return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
    	// Always one child: the nested list inside it shows every stop of the leg.
    	return 1;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    	// A fresh view is inflated on every call; convertView is not reused.
    	View view = View.inflate(context, R.layout.trip_detail_list_child, null);
    	
    	Leg leg = (Leg) getGroup(groupPosition);
    	
		// A null or empty stop list leaves the child layout without an adapter.
		if (leg.getStops() != null && leg.getStops().size() > 0) {
	    	List journeys = leg.getStops();
			
			final ExpandableListView lvConnectionTransits = view.findViewById(R.id.lvConnectionTransits); 
			lvConnectionTransits.setExpanded(true);
			
			StopListAdapter adapter = new StopListAdapter(view.getContext(), R.layout.trip_detail_list_child_item, journeys);
			lvConnectionTransits.setAdapter(adapter);
		}

    	return view;
    }

    @Override
    public Object getGroup(int groupPosition) {
    	return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
    	return groups.size();
    }

    @Override
    public long getGroupId(int groupPostion) {
    	return groupPostion;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    	// Inflated fresh on each call, so views not touched below keep their layout defaults.
    	View view = View.inflate(context, R.layout.trip_detail_list_group, null);
 
    	Leg leg = (Leg)getGroup(groupPosition);

		// A null leg leaves the layout as inflated.
		if (leg != null) {
	    	TextView tvConnectionStep = view.findViewById(R.id.tvConnectionStep);
	    	if (tvConnectionStep != null) {
	    		tvConnectionStep.setText(leg.routeName);
	    		
				// routeType must be non-null because trim is called on it.
				String routeType = leg.routeType;
				
				// Route type is trimmed before matching. W selects the walk icon, and unknown
				// codes fall back to bus.
				if (routeType.trim().equals("R")) {
					tvConnectionStep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.trol_simple_white, 0, 0, 0);
				} else if (routeType.trim().equals("T")) {
					tvConnectionStep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tram_simple_white, 0, 0, 0);
				} else if (routeType.trim().equals("W")) {
					tvConnectionStep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.walk_simple_white, 0, 0, 0);
				} else {
					tvConnectionStep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus_simple_white, 0, 0, 0);
				}
	
		    	ImageView ivLowFloor = view.findViewById(R.id.ivLowFloor);
				if (ivLowFloor != null) {
				    // The low-floor icon shows when the vehicle flags contain "N". INVISIBLE keeps its
				    // space, so the row layout does not shift.
				    ivLowFloor.setVisibility(leg.vehicleFlags.contains("N") ? View.VISIBLE : View.INVISIBLE);
				}
				
				// Unlike getChildView, this does not check for null, so getStops must return a
				// list here. A non-empty list shows the ride row; an empty one hides the times,
				// stops and arrow and shows the wait minutes instead.
				if (leg.getStops().size() != 0) {
					TextView tvStartHour = view.findViewById(R.id.tvStartHour);
					if (tvStartHour != null) {
						tvStartHour.setVisibility(View.VISIBLE);
						tvStartHour.setText(leg.formatStartTime());
					}
			
					TextView tvEndHour = view.findViewById(R.id.tvEndHour);
					if (tvEndHour != null) {
						tvEndHour.setVisibility(View.VISIBLE);
						tvEndHour.setText(leg.formatEndTime());
					}
					
					TextView tvStartStop = view.findViewById(R.id.tvStartStop);
					if (tvStartStop != null) {
						tvStartStop.setVisibility(View.VISIBLE);
			
						if (leg.getFirstBusStop() != null) {
							// The name comes from the leg's first bus stop, with its number in
							// brackets when showNumbers is on; a null first stop leaves the text
							// from the layout.
							tvStartStop.setText(leg.getFirstBusStop().getName() + (showNumbers ? " (" + leg.getFirstBusStop().getNumber() + ")" : ""));
						}
					}
				
					TextView tvEndStop = view.findViewById(R.id.tvEndStop);
					if (tvEndStop != null) {
						tvEndStop.setVisibility(View.VISIBLE);
			
						if (leg.getLastBusStop() != null) {
							tvEndStop.setText(leg.getLastBusStop().getName() + (showNumbers ? " (" + leg.getLastBusStop().getNumber() + ")" : ""));
						}
					}
			
					TextView tvArrow = view.findViewById(R.id.tvArrow);
			        if (tvArrow != null) {
			        	tvArrow.setVisibility(View.VISIBLE);
			        	
			        	// The sign of the travel time picks the arrow and the text uses its
			        	// absolute value in whole minutes, so -150 shows the down arrow and "2
			        	// min."; zero shows the up-down arrow and "0 min.".
			        	if (leg.getTravelTime() == 0) {
			        		tvArrow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up_down, 0, 0, 0);
			        	} else if (leg.getTravelTime() > 0) {
			        		tvArrow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up, 0, 0, 0);
			        	} else if (leg.getTravelTime() < 0) {
			        		tvArrow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_down, 0, 0, 0);
			        	}
			        	
			        	tvArrow.setText(Math.abs(leg.getTravelTime()) / 60 + " min.");
			        }
					
				} else { 				
					TextView tvStartHour = view.findViewById(R.id.tvStartHour);
					if (tvStartHour != null) {
						tvStartHour.setVisibility(View.GONE);
					}
					
					TextView tvEndHour = view.findViewById(R.id.tvEndHour);
					if (tvEndHour != null) {
						tvEndHour.setVisibility(View.GONE);
					}
					
					TextView tvMinutes = view.findViewById(R.id.tvMinutes);
					if (tvMinutes != null) {
						tvMinutes.setVisibility(View.VISIBLE);
						// Whole minutes rounded down, e.g. a wait of 90 gives "1 min.".
						tvMinutes.setText(leg.getWaitTime() / 60 + " min.");
					}
		
					TextView tvStartStop = view.findViewById(R.id.tvStartStop);
					if (tvStartStop != null) {
						tvStartStop.setVisibility(View.GONE);
					}
				
					TextView tvEndStop = view.findViewById(R.id.tvEndStop);
					if (tvEndStop != null) {
						tvEndStop.setVisibility(View.GONE);
					}
			
					TextView tvArrow = view.findViewById(R.id.tvArrow);
			        if (tvArrow != null) {
			        	tvArrow.setVisibility(View.GONE);
			        }
				}
	    	}
		}
		
    	return view;
    }

    @Override
    public boolean hasStableIds() {
    	return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
    	// Children are not selectable, so taps on the nested stop list do not select the child
    	// row.
    	return false;
    }
	
}
