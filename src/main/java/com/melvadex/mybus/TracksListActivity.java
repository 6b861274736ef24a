/*
 * Builds the expandable list from TimetableDb.getRoutes for the route number in the intent, one
 * group per variant. Each variant's stops are built by StopCache.buildRouteList the first time its
 * group or child is drawn and kept on the variant with setJourneys, so both views share one list.
 * A tap on a stop opens its timetables when TimetableDb has departures for it; a long press opens
 * ActionDialog with the stop's actions. The header colour and each group's badge and icon depend
 * on the vehicle type letter.
 */
package com.melvadex.mybus;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvadex.mybus.thirdParty.ExpandableListView;

import app.mybus.ui.ActionDialog;
import app.mybus.ui.AppSettings;
import app.db.TimetableDb;
import app.db.TransitStore;

import java.util.List;

/**
 * Expandable list of the route variants for one line number. Each group is a Variant, and its single
 * child is an embedded list of the stops along that variant.
 */
public class TracksListActivity extends ExpandableListActivity 
{      
	/**
	 * Variants returned by TimetableDb.getRoutes; group positions index straight into this list.
	 */
	List routes;
	List children;
	
	/**
	 * Both are read from the intent extras in onCreate; routeNumber selects the routes and
	 * vehicleType only picks the header style.
	 */
	String routeNumber = "";
	String vehicleType = "";
	
    RouteGroupAdapter routeAdapter; 
    
    private AdapterView.OnItemClickListener transitClickListener = new AdapterView.OnItemClickListener() 
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
        {            
            // Rows of the embedded list are Journey objects; only the from-stop is used.
            RouteData.Journey  transit = (RouteData.Journey) parent.getItemAtPosition(position);
            
            TimetableDb timetableDb = TimetableDb.getInstance();

            // has static timetable?
            boolean hasTimetable = true;
            // Departures are checked for the id of the journey's from-stop.
            if (!timetableDb.hasDepartures(transit.getFromStop().getId()))
            {
                hasTimetable = false;
            }
            
            if (!hasTimetable)
            {
                Toast.makeText(TracksListActivity.this, R.string.no_departures, Toast.LENGTH_SHORT).show();
            }
            else
            {   
                // all timetables
                TransitUtils.openTimetableForStop(TracksListActivity.this, transit.getFromStop());
            }          
       }
    };
    
    
    private AdapterView.OnItemLongClickListener transitLongClickListener = new AdapterView.OnItemLongClickListener() 
    {
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) 
        {
            BusStop stop = ((RouteData.Journey) parent.getItemAtPosition(position)).getFromStop();
            
            Context context = TracksListActivity.this;
            // The favorite state is read once when the dialog opens, so the favorites action
            // toggles relative to that value.
            boolean favorite = TransitStore.getInstance(context.getApplicationContext()).isFavoriteStop(stop, AppSettings.getInstance(context).getCityId());    
            
       		// Dialog item indices 0, 2, 3, 4 and 6 are handled; any other index, such as 1 or 5,
       		// does nothing.
       		ActionDialog.show(TracksListActivity.this, favorite, stop.getName(),
       				new DialogInterface.OnClickListener()
            		{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case 0: // timetable
								{
						            TransitUtils.openTimetableForStop(context, stop);
									break;
								}
								
								case 6: // favorites
								{
									if (favorite)
									{
										TransitUtils.removeFavorite(context, stop);
									}
									else
									{
										TransitUtils.addFavorite(context, stop);
									}
									break;
								}
								
					            case 2: // map
								{
						            TransitUtils.openMapForStop(context, stop);
									break;
								}
								
					            case 3: // navigation
								{
					                TransitUtils.openGoogleNavigation(context, stop);
									break;
								}
								
					            case 4: // shortcut
								{
					                TransitUtils.createHomeShortcut(context, stop);
									break;
								}
								
								default:
								{
									break;
								}
							}
						}
            		});
            
            // Returning true consumes the long press, so the tap listener does not also open the
            // timetable.
            return true;
        }
    };
    
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        setContentView(R.layout.track_list);
        
        Bundle extras = getIntent().getExtras();
        routeNumber = extras.getString("routeNumber");
        vehicleType = extras.getString("vehicleType");
        
        TextView tvHeaderRouteNumber = findViewById(R.id.tvTrackRoutesNumer);
        tvHeaderRouteNumber.setText(routeNumber.trim());
        
        // "T" and "R" share one header style; any other letter gets the other one.
        if (vehicleType.equals("T") || vehicleType.equals("R"))
        {
        	tvHeaderRouteNumber.setBackgroundResource(R.drawable.button_route_t_selector);
        }
        else
        {
        	tvHeaderRouteNumber.setBackgroundResource(R.drawable.button_route_a_selector);
        }
        
        TimetableDb timetableDb = TimetableDb.getInstance();
        // The result fills routes before the adapter that reads it is created.
        routes = timetableDb.getRoutes(routeNumber, true);   
        
        routeAdapter = new RouteGroupAdapter();
        setListAdapter(routeAdapter);
        
        routeAdapter.notifyDataSetChanged();
    }
    
    
    class RouteGroupAdapter extends BaseExpandableListAdapter
    {
    	@Override
		public Object getChild(int groupPosition, int childPosition)
		{		
			// the one child is the variant's stop list, built when its group is drawn
			return ((RouteData.Variant) getGroup(groupPosition)).getJourneys();
		}
		
    	
		public long getChildId(int groupPosition, int childPosition)
		{
			// Always 0 in practice, since each group has one child.
			return childPosition;
		}
		
		
		/**
		 * Each group has exactly one child, which is the whole stop list of that variant shown as one
		 * embedded list view.
		 */
		public int getChildrenCount(int groupPosition)
		{
			return 1;
		}
		
		
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
            // A new child view is inflated on every call.
            View childView = View.inflate(getApplicationContext(), R.layout.track_list_child, null);
            
            // transits
            RouteData.Variant variant = (RouteData.Variant) getGroup(groupPosition);
            List journeys;
            // The stop list is built on first use and cached on the variant. An empty cached list
            // counts as missing and is rebuilt.
            if (variant.getJourneys() != null && variant.getJourneys().size() > 0)
            {
                journeys = variant.getJourneys();           
            }
            else
            {
                // Built from the variant's line code, route code and condition id and stored back,
                // so later draws of this group or its header reuse it.
                journeys = StopCache.getInstance(getApplicationContext()).buildRouteList(variant.getLine().getCode(), variant.getRouteCode(), variant.getConditionId());            
                variant.setJourneys(journeys);
            }
            
            ExpandableListView lvTransits = childView.findViewById(R.id.lvTransits);
            lvTransits.setExpanded(true);
            // Both listeners act on the embedded list's rows, since the child row itself is not
            // selectable.
            lvTransits.setOnItemClickListener(transitClickListener);
            lvTransits.setOnItemLongClickListener(transitLongClickListener);
            // The adapter wraps the same list object that is cached on the variant.
            lvTransits.setAdapter(new TransitAdapter(childView.getContext(), R.layout.track_list_child_item, journeys));
            
            return childView;
		}
		
		
		@Override
		public Object getGroup(int groupPosition)
		{
			return routes.get(groupPosition);
		}
		
		
		public int getGroupCount()
		{
			// One group per variant; an empty route list shows no groups.
			return routes.size();
		}
		
		
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}
		
		
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{			
            View groupView = View.inflate(getApplicationContext(), R.layout.track_list_group, null);
            
            RouteData.Variant variant = (RouteData.Variant) getGroup(groupPosition);
                        
            if (variant != null)
            {
                TextView tvRoute = groupView.findViewById(R.id.tvRoute);
                if (tvRoute != null)
                {
                    // Badge text is the line code; names "R" and "T" get the tram-style gradient
                    // and all others the bus-style one.
                    tvRoute.setText(variant.getLine().getCode().trim());     
                    if (variant.getLine().getName().equals("R"))
                    {
                        tvRoute.setBackgroundResource(R.drawable.button_route_t_gradient);
                    }
                    else
                    {
                        if (variant.getLine().getName().trim().equals("T"))
                        {
                            tvRoute.setBackgroundResource(R.drawable.button_route_t_gradient);
                        }
                        else
                        {
                            tvRoute.setBackgroundResource(R.drawable.button_route_a_gradient);
                        }
                    }
                }
                
                TextView tvDirection = groupView.findViewById(R.id.tvDirection);
                if (tvDirection != null)
                {                 
                    tvDirection.setText(variant.getRouteName());
                    
                    // Direction icon by the line's name: "R" trolley, "T" tram, "*" no icon,
                    // anything else bus.
                    if (variant.getLine().getName().equals("R"))
                    {
                        tvDirection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.trol_simple_white, 0, 0, 0); 
                    }
                    else
                    if (variant.getLine().getName().equals("T"))
                    {
                        tvDirection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tram_simple_white, 0, 0, 0); 
                    }
                    else
                    if (variant.getLine().getName().equals("*"))
                    {
                        tvDirection.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); 
                    }
                    else
                    {
                        tvDirection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus_simple_white, 0, 0, 0); 
                    }
                }
                
                TextView tvRouteStartEnd = groupView.findViewById(R.id.tvRouteStartEnd);
                if (tvRouteStartEnd != null)
                {
                    // transits
                    List journeys;
                    // Same lazy build as in getChildView; whichever view is drawn first fills the
                    // cache.
                    if (variant.getJourneys() != null && variant.getJourneys().size() > 0)
                    {
                        journeys = variant.getJourneys();           
                    }
                    else
                    {
                        journeys = StopCache.getInstance(getApplicationContext()).buildRouteList(variant.getLine().getCode(), variant.getRouteCode(), variant.getConditionId());
                        variant.setJourneys(journeys);
                    }
                    
                    int count = variant.getJourneys() != null ? variant.getJourneys().size() : 0;
                    // Shows the first and last stop names; with 12 journeys these come from
                    // indices 0 and 11. With no journeys the text is left as inflated.
                    if (count > 0)
                    {
                        String start = ((RouteData.Journey) journeys.get(0)).getFromStop().getName();
                        String end = ((RouteData.Journey) journeys.get(count - 1)).getFromStop().getName();
                        tvRouteStartEnd.setText(start + " - " + end);
                    }
                }
            }
            
            return groupView;
		}
		
		 
		public boolean hasStableIds()
		{
			// Ids are positions, which stay stable because routes is only assigned in onCreate.
			return true;
		}
		
		
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return false;
		}
    }
    
    
    /**
     * Rows for the stops of one variant. The first row gets the start marker and the last row the
     * end marker.
     */
    class TransitAdapter extends ArrayAdapter
    {
        private Context context;
        private int layoutResId;
        /**
         * Same list as given to super, kept to read the Journey at a position.
         */
        private List transits;
        
        
        public TransitAdapter(Context context, int layoutResourceId, List transits)
        {
            super(context, layoutResourceId, transits);
            
            this.context = context;
            this.layoutResId = layoutResourceId;
            this.transits = transits;
        }


        @Override
        public View getView(int position, View v, ViewGroup parent)
        {
            // Recycled rows are reused; only new rows are inflated.
            if (v == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(layoutResId, null);
            }
            
            BusStop stop = ((RouteData.Journey) transits.get(position)).getFromStop();
            
            // Position 0 is tested first, so a one-stop list shows the start marker. With three
            // stops, row 0 gets the start marker, row 2 the end marker and row 1 none.
            if (position == 0)
            {
                ImageView transitImage = v.findViewById(R.id.ivTransitImage);
                if (transitImage != null)
                {
                    transitImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.transit_start));
                }   
            }
            else
            if (position == transits.size() - 1)
            {
                ImageView transitImage = v.findViewById(R.id.ivTransitImage);
                if (transitImage != null)
                {
                    transitImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.transit_end));
                }   
            }
            else
            {
                // a middle stop has no marker, also in a row recycled from the first or last stop
                ImageView transitImage = v.findViewById(R.id.ivTransitImage);
                if (transitImage != null)
                {
                    transitImage.setImageDrawable(null);
                }
            }
            
            TextView tvBusStopName = v.findViewById(R.id.tvTransitBusStopName);
            if (tvBusStopName != null)
            {
                tvBusStopName.setText(stop.getName());
            }
            
            TextView tvBusStopNumber = v.findViewById(R.id.tvTransitBusStopNumber);       
            if (tvBusStopNumber != null)
            {
                // Checked per row from AppSettings; when switched off the number view is hidden
                // with GONE.
                if (AppSettings.getInstance(context.getApplicationContext()).isShowBusStopNumber())
                {
                    tvBusStopNumber.setText(stop.getNumber());
                }
                else
                {
                    tvBusStopNumber.setVisibility(View.GONE);
                }            
            }
            
            return v;            
        }
    }
}
