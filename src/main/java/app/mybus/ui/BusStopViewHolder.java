package app.mybus.ui;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvadex.mybus.R;

import recycler.BaseViewHolder;

/**
 * Holds the views of one bus stop row. Each id must exist in the row layout with the type it is
 * cast to, or binding fails.
 */
public class BusStopViewHolder extends BaseViewHolder {
    public BusStopViewHolder(View itemView) {
        super(itemView);
        
        container   = itemView.findViewById(R.id.container);
        dragHandle  = itemView.findViewById(R.id.drag_handle);
        
        vehicleTypeIcon = (ImageView)itemView.findViewById(R.id.ivVehicleType);
        busStopName     = (TextView)itemView.findViewById(R.id.tvBusStopName);
        busStopNumber   = (TextView)itemView.findViewById(R.id.tvBusStopNumber);
        distanceText    = (TextView)itemView.findViewById(R.id.tvBusStopDistance);
        streetText      = (TextView)itemView.findViewById(R.id.tvStreet);
        directionText   = (TextView)itemView.findViewById(R.id.tvDirection);
        commentText     = (TextView)itemView.findViewById(R.id.tvComment);
        arrowIcon       = (ImageView)itemView.findViewById(R.id.ivArrow);
        
        // There are three separate route grids, one each for A, R and T. They match the
        // getRoutesA, getRoutesR and getRoutesT strings in BusStopDetails.
        routesAGrid     = (GridView)itemView.findViewById(R.id.gvRoutesA);
        routesRGrid     = (GridView)itemView.findViewById(R.id.gvRoutesR);
        routesTGrid     = (GridView)itemView.findViewById(R.id.gvRoutesT);
    }
    
    /**
     * Returns the inner container rather than the row's root itemView.
     */
    @Override
    public View getItemView() {
        return container;
    }

    public View container;
    public View dragHandle;
    
    ImageView vehicleTypeIcon;
    TextView busStopName;
    TextView busStopNumber;
    TextView distanceText;
    TextView streetText;
    TextView directionText;
    TextView commentText;
    ImageView arrowIcon;
    
    GridView routesAGrid;
    GridView routesRGrid;
    GridView routesTGrid;
}
