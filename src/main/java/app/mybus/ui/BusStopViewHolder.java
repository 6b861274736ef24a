/*
 * Holds the views of one bus stop row, each looked up once by id in the constructor, and hands the
 * swipe manager the container as the part of the row to move.
 */
package app.mybus.ui;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvadex.mybus.R;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;

public class BusStopViewHolder extends AbstractDraggableSwipeableItemViewHolder {
    public BusStopViewHolder(View itemView) {
        super(itemView);
        
        // container and dragHandle are public, while the rest are package-private, so only code in
        // app.mybus.ui can read and fill them.
        container   = itemView.findViewById(R.id.container);
        dragHandle  = itemView.findViewById(R.id.drag_handle);
        
        // findViewById returns null for any id the inflated layout lacks, so binding code must
        // match the layout.
        ivIcon = itemView.findViewById(R.id.ivVehicleType);
        tvName     = itemView.findViewById(R.id.tvBusStopName);
        tvNumber   = itemView.findViewById(R.id.tvBusStopNumber);
        tvDistance    = itemView.findViewById(R.id.tvBusStopDistance);
        tvStreet      = itemView.findViewById(R.id.tvStreet);
        tvDirection   = itemView.findViewById(R.id.tvDirection);
        tvComment     = itemView.findViewById(R.id.tvComment);
        ivHeading       = itemView.findViewById(R.id.ivArrow);
        
        // There are three separate route grids, one each for A, R and T. They match the
        // getRoutesA, getRoutesR and getRoutesT strings in BusStop.
        gvRoutesA     = itemView.findViewById(R.id.gvRoutesA);
        gvRoutesR     = itemView.findViewById(R.id.gvRoutesR);
        gvRoutesT     = itemView.findViewById(R.id.gvRoutesT);
    }
    
    @Override
    public View getSwipeableContainerView() {
        // Whatever view this returns is what the swipe manager translates; here it is the row's
        // container view found in the constructor.
        return container;
    }

    public View container;
    public View dragHandle;
    
    ImageView ivIcon;
    TextView tvName;
    TextView tvNumber;
    TextView tvDistance;
    TextView tvStreet;
    TextView tvDirection;
    TextView tvComment;
    ImageView ivHeading;
    
    GridView gvRoutesA;
    GridView gvRoutesR;
    GridView gvRoutesT;
}
