/*
 * Holds one message row's views, each found by id once, and gives the swipe manager the container
 * view to move.
 */
package app.mybus.ui;

import android.view.View;
import android.widget.TextView;

import com.melvadex.mybus.R;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;

public class DispatcherMsgViewHolder extends AbstractDraggableSwipeableItemViewHolder {
    public DispatcherMsgViewHolder(View itemView) {
    	super(itemView);
    	
    	container   = itemView.findViewById(R.id.container);
    	dragHandle  = itemView.findViewById(R.id.drag_handle);
    	
        // headerText shows the title and contentText the body, both bound by DispatcherMsgAdapter.
        headerText  = itemView.findViewById(R.id.tvHeader);
        contentText = itemView.findViewById(R.id.tvContent);
	}

    public TextView headerText;
    public TextView contentText;
    public View container;
	public View dragHandle;

	@Override
	public View getSwipeableContainerView() {
		return container;
	}
}
