/*
 * Lists dispatcher messages in a RecyclerView with swipe-to-dismiss rows, using the message list
 * held by the host DispatcherMsgActivity. onViewCreated builds the touch guard, drag and swipe
 * managers, wraps a DispatcherMsgAdapter, and attaches them, and onDestroyView releases all of
 * them. A swipe reaches the activity's onMessageSwiped after the adapter has already removed the
 * message. A tap is turned into an adapter position for onMessageClick.
 */
package app.mybus.ui;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.core.content.ContextCompat;

import com.melvadex.mybus.DispatcherMsgActivity;
import com.melvadex.mybus.R;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import fragment.BaseFragment;

public class DispatcherMsgFragment extends BaseFragment {
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView.Adapter adapter;
	private RecyclerView.Adapter wrappedAdapter;
	private RecyclerView recyclerView;
	private RecyclerViewDragDropManager dragHelper;
	private RecyclerViewSwipeManager swipeHelper;
	private RecyclerViewTouchActionGuardManager touchGuardHelper;
	
	/**
	 * Maps a tapped row view to its adapter position. -1 means the row has no position, for
	 * example mid-removal, and the tap is ignored. longClick is not used here.
	 */
	private void onItemClick(View view, boolean longClick) {
		int position = recyclerView.getChildAdapterPosition(view);
		if ( position != -1 ) {
			((DispatcherMsgActivity)getActivity()).onMessageClick(position);
		}
	}
	
	public DispatcherMsgFragment() {
	}

    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View rootView = getView();
		recyclerView = rootView.findViewById(R.id.recycler_view);
		layoutManager = new LinearLayoutManager(getContext());

		touchGuardHelper = new RecyclerViewTouchActionGuardManager();
		touchGuardHelper.setInterceptVerticalScrollingWhileAnimationRunning(true);
		touchGuardHelper.setEnabled(true);
		dragHelper = new RecyclerViewDragDropManager();
		// Throws ClassCastException unless the drawable is a nine-patch.
		dragHelper.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));
		swipeHelper = new RecyclerViewSwipeManager();

		// The list is fetched once here, and the adapter keeps and edits that same instance.
		DispatcherMsgAdapter innerAdapter = new DispatcherMsgAdapter(getMessageList());
		innerAdapter.setListener(new DispatcherMsgAdapter.DispatcherListener() {
			@Override
			public void onItemDismissed(int position) {
				((DispatcherMsgActivity)getActivity()).onMessageSwiped(position);
			}
			
			@Override
			public void onItemClick(View v, boolean longClick) {
				DispatcherMsgFragment.this.onItemClick(v, longClick);
			}
		});
		adapter = innerAdapter;

		// Swipe wraps drag, and the outer wrapper is what the RecyclerView gets; onDestroyView
		// releases the whole chain through it.
		wrappedAdapter = dragHelper.createWrappedAdapter(adapter);
		wrappedAdapter = swipeHelper.createWrappedAdapter(wrappedAdapter);
		SimpleItemAnimator animator = new DraggableItemAnimator();
		animator.setSupportsChangeAnimations(false);
		
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(wrappedAdapter);
		recyclerView.setItemAnimator(animator);
		recyclerView.setHasFixedSize(false);
		
		// below API 21 the item shadow is drawn by a decoration
		if (!isLollipopOrLater()) {
            recyclerView.addItemDecoration(new ItemShadowDecorator(
                (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z1)));
        }
		
		recyclerView.addItemDecoration(new SimpleListDividerDecorator(
			ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));
   
		// The three managers are attached only after the adapter, animator and decorations are in
		// place.
		touchGuardHelper.attachRecyclerView(recyclerView);
		swipeHelper.attachRecyclerView(recyclerView);
		dragHelper.attachRecyclerView(recyclerView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the layout; every view inside it is set up in onViewCreated.
		View rootView = inflater.inflate(R.layout.dispatcher_msg_fragment,
				container, false);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Null checks make teardown harmless when onViewCreated never completed. The managers go
		// first, then the RecyclerView lets go of its adapter, and then the wrapper chain is
		// released.
		if (dragHelper != null) {
			dragHelper.release();
			dragHelper = null;
		}
		if (swipeHelper != null) {
			swipeHelper.release();
			swipeHelper = null;
		}
		if (touchGuardHelper != null) {
			touchGuardHelper.release();
			touchGuardHelper = null;
		}
		if (recyclerView != null) {
			recyclerView.setItemAnimator(null);
			recyclerView.setAdapter(null);
			recyclerView = null;
		}
		if (wrappedAdapter != null) {
			WrapperAdapterUtils.releaseAll(wrappedAdapter);
			wrappedAdapter = null;
		}
		adapter = null;
		layoutManager = null;
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Cancels any drag left running when the fragment pauses.
		dragHelper.cancelDrag();
		super.onPause();
	}
	
	public DispatcherMsgList getMessageList() {
		// Needs DispatcherMsgActivity as host, because getActivity is cast without a check.
		return ((DispatcherMsgActivity)getActivity()).getMessageList();
	}
}
