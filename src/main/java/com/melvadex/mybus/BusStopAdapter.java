/*
 * Builds one list row per BusStop, filling in name, number, distance, street, direction and
 * comment text, a vehicle icon, a rotating direction arrow and up to three grids of route labels.
 * Which optional fields appear is read from AppSettings on every getView call, so a changed
 * setting takes effect as rows are rebound. Each route grid gets its own RouteAdapter, built from
 * a comma-separated route string on the stop, and that inner adapter fills one label per route.
 * Rows are reused through convertView, so each optional view is set to VISIBLE or GONE on every
 * bind, which keeps state from a previous stop from showing.
 */
package com.melvadex.mybus;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvadex.mybus.thirdParty.ExpandableGridView;

import app.mybus.ui.AppSettings;

import java.util.Arrays;
import java.util.List;

class BusStopAdapter extends ArrayAdapter<BusStop> {
	private Context context;
	private int layout;
	/**
	 * Same list that is passed to the ArrayAdapter superclass; getView reads from it directly by
	 * position.
	 */
	private List<BusStop> items;

	
	public BusStopAdapter(Context context, int layoutResourceId, List<BusStop> data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.layout = layoutResourceId;
		this.items = data;
	}

	
	/**
	 * Inner adapter for one grid of route labels; each item is a single route string shown in
	 * tvRoute.
	 */
	public class RouteAdapter extends ArrayAdapter<String> {
		private Context context;
		private int layout;
		private List<String> items;

		
		public RouteAdapter(Context context, int layoutResourceId, List<String> data) {
	        super(context, layoutResourceId, data);
	        this.context = context;
	        this.layout = layoutResourceId;
	        this.items = data;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//inside expanded GridView?
			if (parent != null) {
				// Treats the parent as an ExpandableGridView and turns off its focus, so focus and
				// clicks stay with the enclosing list row.
				ExpandableGridView gridView = (ExpandableGridView)parent;
				
				if (gridView != null) {
					gridView.setFocusable(false);
					gridView.setFocusableInTouchMode(false);
				}
			}
			
			
			View row = convertView;

			// Inflates only when there is no recycled view; otherwise the recycled row is
			// refilled.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// With a null root, the inflated view gets no layout parameters from a parent.
				row = inflater.inflate(layout, null);
			}
				
			String route = items.get(position);
		    
			TextView tv = row.findViewById(R.id.tvRoute);
		    if (tv != null) {
		    	tv.setText(route);
		    }
	    
			return row;
		}		
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layout, null);
		}
	    	
			BusStop stop = items.get(position);

		    // A null entry returns the row as it is, unfilled.
		    if (stop != null) {
		    	ImageView iv = row.findViewById(R.id.ivVehicleType);
		    	
		    	if (iv != null) {
		    		// The icon bitmap for the stop is chosen by TransitUtils.getVehicleIcon.
		    		Bitmap icon = TransitUtils.getVehicleIcon(this.context, stop);

		    		iv.setImageBitmap(icon);
		    	}
		    	
      	
	    		TextView tv = row.findViewById(R.id.tvBusStopName);
				
	    		if (tv != null) {
		    		tv.setText(stop.getNameSpannable());
	    		}
	    		
				tv = row.findViewById(R.id.tvBusStopNumber);
				
				if (tv != null) {
			   		// GONE rather than INVISIBLE, so the number takes no space while the setting
			   		// is off.
			   		if (!AppSettings.getInstance(context.getApplicationContext()).isShowBusStopNumber()) {
	    				tv.setVisibility(View.GONE);
			   		} else {	
			   			tv.setVisibility(View.VISIBLE);
	    		
			   			tv.setText(stop.getNumberSpannable());
			   		}
				}
				
				tv = row.findViewById(R.id.tvBusStopDistance);
				
				if (tv != null) {
				    double distance = stop.getDistance();
				    	
				    // A distance of 0 means none was computed for this stop, so the text is cleared.
				    if (distance == 0) {
				    	//don't show
				    	tv.setText("");
				    } else {
				    	// The int cast truncates, so 152.9 metres shows as 152 followed by the
				    	// short metre unit string.
				    	tv.setText(((int)distance) + " " + context.getResources().getString(R.string.meter_short));
				    }
				}
	    
				tv = row.findViewById(R.id.tvStreet);
				
				if (tv != null) {
				    String street = stop.getStreet();
				    
		            //show street?
			    	if (!AppSettings.getInstance(context.getApplicationContext()).isShowBusStopStreet() ||
			    		street == null ||
			    		street.length() == 0) {
			    			tv.setVisibility(View.GONE);
			    	} else {
			    		tv.setVisibility(View.VISIBLE);
			    		tv.setText(street);
			    	}
				}
				
				tv = row.findViewById(R.id.tvDirection);
				
				if (tv != null) {
				    String direction = stop.getDirection();
				    
		            //show direction?
			    	if (!AppSettings.getInstance(context.getApplicationContext()).isShowBusStopDirection() ||
			    		direction == null ||
			    		direction.length() == 0) {
			    			tv.setVisibility(View.GONE);
			    	} else {
			    		tv.setVisibility(View.VISIBLE);
			    		tv.setText(direction);
			    	}
				}
				
				tv = row.findViewById(R.id.tvComment);
				
				if (tv != null) {
				    String comment = stop.getComment();
				    
		            //show comment?
			    	if (!AppSettings.getInstance(context.getApplicationContext()).isShowBusStopComment() ||
			    		comment == null ||
			    		comment.length() == 0) {
			    			tv.setVisibility(View.GONE);
			    	} else {
			    		tv.setVisibility(View.VISIBLE);
			    		tv.setText(comment);
			    	}
				}
				
				ImageView arrow = row.findViewById(R.id.ivArrow);
				
				//arrows needed?
				if (arrow != null) {
				        // Both headings are narrowed to float because RotateAnimation takes float
				        // degrees; equal values leave the arrow fixed at that angle.
				        float fromHeading = (float)stop.getPreviousHeading();
				        float toHeading = (float)stop.getHeading();

				        // A pivot of 0.5 relative to self on both axes rotates the arrow about its
				        // centre.
				        Animation anim = new RotateAnimation(
				        	        fromHeading, toHeading,
				        	        Animation.RELATIVE_TO_SELF, 0.5f,
				        	        Animation.RELATIVE_TO_SELF, 0.5f);
			        	      
			    		anim.setDuration(600);
			    		anim.setRepeatCount(0);	
			    		// Keeps the arrow at the end angle after the 600 ms rotation instead of
			    		// snapping back to its unrotated state.
			    		anim.setFillAfter(true);

			    		arrow.setAnimation(anim);
				}
				
				
				ExpandableGridView gridView = null;
				String routes = "";
				
				// A null route string is treated like an empty one, which hides the grid.
				if (stop.getRoutesA() != null) {
			    	routes = stop.getRoutesA();
				}
				
			    gridView = row.findViewById(R.id.gvRoutesA);
				
			    if (gridView != null) {
			    	//show routes?
			    	if (!AppSettings.getInstance(context.getApplicationContext()).isShowBusStopRoutes() ||
			    		routes.length() == 0) {
			    		gridView.setVisibility(View.GONE);
			    	} else {
			    		gridView.setVisibility(View.VISIBLE);
			    		
		    			//user doesn't need to click on routes/buttons
		    			gridView.setClickable(false);
		    			gridView.setEnabled(false);
		    			
				    	//get route numbers
		    			List<String> tmpRoutes = Arrays.asList(routes.replace(" ", "").replace(",", " ").split(" "));
				    	
	    				RouteAdapter routeAdapter = new RouteAdapter(this.context, R.layout.route_item_a, tmpRoutes);
	            		
			    		gridView.setAdapter(routeAdapter);
			    		gridView.setExpanded(true);
	            	
			    	}
			    }
			    
				
			    // routes is reset before each grid so that, when this stop's string is null, the
			    // previous group's routes are not carried over.
			    routes = "";
			    if (stop.getRoutesR() != null) {
			    	routes = stop.getRoutesR();
				}
				
			    gridView = row.findViewById(R.id.gvRoutesR);
				
			    if (gridView != null) {
			    	//show routes?
			    	if (!AppSettings.getInstance(context.getApplicationContext()).isShowBusStopRoutes() ||
			    		routes.length() == 0) {
			    		gridView.setVisibility(View.GONE);
			    	} else {
			    		gridView.setVisibility(View.VISIBLE);

		    			//user doesn't need to click on routes/buttons
		    			gridView.setClickable(false);
		    			gridView.setEnabled(false);
			    		
		    			
				    	//get route numbers
				    	List<String> tmpRoutes = Arrays.asList(routes.replace(" ", "").replace(",", " ").split(" "));

	    				RouteAdapter routeAdapter = new RouteAdapter(this.context, R.layout.route_item_t, tmpRoutes);
			    		
			    		gridView.setAdapter(routeAdapter);
			    		gridView.setExpanded(true);
			    	}
			    }
			    

			    // Reset again for the third group for the same reason.
			    routes = "";
			    if (stop.getRoutesT() != null) {
			    	routes = stop.getRoutesT();
				}
				
			    gridView = row.findViewById(R.id.gvRoutesT);
				
			    if (gridView != null) {
			    	//show routes?
			    	if (!AppSettings.getInstance(context.getApplicationContext()).isShowBusStopRoutes() ||
			    		routes.length() == 0) {
			    		gridView.setVisibility(View.GONE);
			    	} else {
			    		gridView.setVisibility(View.VISIBLE);

		    			//user doesn't need to click on routes/buttons
		    			gridView.setClickable(false);
		    			gridView.setEnabled(false);
			    		
		    			
				    	//get route numbers
				    	List<String> tmpRoutes = Arrays.asList(routes.replace(" ", "").replace(",", " ").split(" "));

	    				RouteAdapter routeAdapter = new RouteAdapter(this.context, R.layout.route_item_t, tmpRoutes);
			    		
			    		gridView.setAdapter(routeAdapter);
			    		gridView.setExpanded(true);
			    	}
			    }

			    
	    	}
		    
		    
		    return row;
	}
}
