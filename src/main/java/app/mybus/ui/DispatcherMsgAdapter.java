/*
 * Binds dispatcher messages from a DispatcherMsgList to swipeable rows and reports taps and
 * dismissals to a DispatcherListener. The library's swipe callbacks arrive through the
 * SwipeableItemAdapter overrides, which cast the holder and forward to the named helpers. Any
 * swipe that is not cancelled removes the message from the list and notifies the removal at the
 * same position. Once the slide animation ends, it tells the listener. Item ids come from each
 * message's id, so the list must give distinct ids.
 */
package app.mybus.ui;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvadex.mybus.R;

import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;

class DispatcherMsgAdapter extends RecyclerView.Adapter implements SwipeableItemAdapter {

    /**
     * Result action for a finished swipe; it keeps the adapter and the swiped position until
     * clean-up.
     */
    static class DispatcherSwipeCallback extends SwipeResultActionRemoveItem {
        public DispatcherSwipeCallback(DispatcherMsgAdapter adapter, int position) {
            super();
            this.adapter = adapter;
            this.position = position;
        }
        
        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // Drops the adapter reference so the finished action no longer keeps the adapter
            // alive.
            adapter = null;
        }
        
        /**
         * The message is removed from the data source before notifyItemRemoved is called with the same position.
         */
        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            adapter.dataSource.removeAt(position);
            adapter.notifyItemRemoved(position);
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
            // The listener is optional; without one the message is still removed, but nothing is
            // told.
            if(adapter.listener != null) {
                adapter.listener.onItemDismissed(position);
            }
        }

        private DispatcherMsgAdapter adapter;
        private int position;
    }
	
	public DispatcherMsgAdapter(DispatcherMsgList dataSource) {
		this.dataSource = dataSource;
		
		// Both click listeners are built once here and reused for every row that gets bound.
		itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleItemClick(v);
			}
		};
		// Taps on the row's container count as taps on the row.
		actionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleItemClick(RecyclerViewAdapterUtils.getParentViewHolderItemView(v));
			}
		};
		
		// Stable ids rely on getItemId, which reads the message id at each position.
		setHasStableIds(true);
	}
	
	private void handleItemClick(View v) {
		if ( listener != null ) {
            listener.onItemClick(v, true);
		}
	}

	/**
	 * The cast always holds, because onCreateViewHolder only ever creates DispatcherMsgViewHolder.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindMessage((DispatcherMsgViewHolder)holder, position);
	}
	
	/**
	 * Listeners are set again on every bind, and the title and body are rendered as HTML by
	 * Html.fromHtml. getMessage throws IndexOutOfBoundsException for a position outside the list.
	 */
	public void bindMessage(DispatcherMsgViewHolder viewHolder, int position) {
		DispatcherMessage dispatcherMessage = dataSource.getMessage(position);
		
		viewHolder.itemView.setOnClickListener(itemClickListener);
		viewHolder.container.setOnClickListener(actionClickListener);
        viewHolder.headerText.setText(Html.fromHtml(dispatcherMessage.getTitle()));
        viewHolder.contentText.setText(Html.fromHtml(dispatcherMessage.getMessage()));
	}
	
	@Override
	public DispatcherMsgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.dispatcher_msg_list_item, parent, false);
		return new DispatcherMsgViewHolder(view);
	}
	
	/**
	 * Every row may be swiped left or right, whatever its position or the touch point.
	 */
	public int computeSwipeFlags(DispatcherMsgViewHolder holder, int position, int x, int y) {
	    return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
	}

	/**
	 * Leaves the row background unchanged for every swipe direction.
	 */
	public void setSwipeBackground(DispatcherMsgViewHolder holder, int position, int type) {
	}
	
	/**
	 * A cancelled swipe gets the default action. Every other result gets a callback that removes the
	 * message.
	 */
	public SwipeResultAction buildSwipeAction(DispatcherMsgViewHolder holder, int position, int result) {
	    if(result == SwipeableItemConstants.RESULT_CANCELED) {
	        return new SwipeResultActionDefault();
	    }
	    // The position is captured now, when the swipe result is built, and is used later for both
	    // the removal and the listener call.
	    return new DispatcherSwipeCallback(this, position);
	}
	
	public void onSwipeStarted(DispatcherMsgViewHolder holder, int position) {
	}
	
	@Override
	public void onSetSwipeBackground(RecyclerView.ViewHolder holder, int position, int type) {
	    setSwipeBackground((DispatcherMsgViewHolder)holder, position, type);
	}
	
	public void setListener(DispatcherListener listener) {
        this.listener = listener;
    }
	
	@Override
	public SwipeResultAction onSwipeItem(RecyclerView.ViewHolder holder, int position, int result) {
	    return buildSwipeAction((DispatcherMsgViewHolder)holder, position, result);
	}
	
	@Override
	public int onGetSwipeReactionType(RecyclerView.ViewHolder holder, int position, int x, int y) {
	    return computeSwipeFlags((DispatcherMsgViewHolder)holder, position, x, y);
	}
	
	@Override
	public void onSwipeItemStarted(RecyclerView.ViewHolder holder, int position) {
	    onSwipeStarted((DispatcherMsgViewHolder)holder, position);
	}
	
	@Override
	public int getItemCount() {
		// Counts straight from the list, so after removeAt the count is already one lower when
		// notifyItemRemoved runs.
		return dataSource.getSize();
	}
	
	@Override
	public long getItemId(int position) {
	    return dataSource.getMessage(position).getId();
	}
	
	@Override
	public int getItemViewType(int position) {
	    // A single view type, matching the one holder class that onCreateViewHolder makes.
	    return 0;
	}
	
	/**
	 * onItemDismissed gets the position the message held before it was removed.
	 */
	public static interface DispatcherListener {
		public void onItemDismissed(int position);
		public void onItemClick(View v, boolean longClick);
	}
	
	private DispatcherMsgList dataSource;
	private DispatcherListener listener;
	private View.OnClickListener itemClickListener;
	private View.OnClickListener actionClickListener;
}
