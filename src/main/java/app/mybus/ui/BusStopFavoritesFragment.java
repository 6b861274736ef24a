/*
 * Shows the favorite stops in a RecyclerView whose rows can be dragged, swiped and tapped.
 * onCreateView reads the startedForResult flag and inflates the layout. onViewCreated builds the
 * touch guard, drag and swipe managers, wraps a FavoritesAdapter fed by the host activity's data
 * provider, and attaches everything, and onDestroyView tears it all down. Row swipes, taps and
 * long presses go to BusStopFavoritesListActivity by adapter position, so the fragment must be
 * hosted by that activity.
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

import com.melvadex.mybus.BusStopFavoritesListActivity;
import com.melvadex.mybus.R;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import fragment.BaseFragment;

public class BusStopFavoritesFragment extends BaseFragment {
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView.Adapter adapter;
	private RecyclerView.Adapter wrappedAdapter;
	private RecyclerView recyclerView;
	private RecyclerViewDragDropManager dragHelper;
	private RecyclerViewSwipeManager swipeHelper;
	private RecyclerViewTouchActionGuardManager touchGuardHelper;
	/**
	 * Set from the fragment arguments in onCreateView, which runs before onViewCreated reads it.
	 */
	private boolean startedForResult = false;

	public BusStopFavoritesFragment() {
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
		// The drawable must be a nine-patch, or this cast fails.
		dragHelper.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));
		swipeHelper = new RecyclerViewSwipeManager();

		// The third argument is the inverse of startedForResult, so a fragment opened for a result
		// passes false.
		FavoritesAdapter innerAdapter = new FavoritesAdapter(getActivity(), getStopSource(), !startedForResult);
		innerAdapter.setListener(new FavoritesAdapter.Listener() {
			@Override
			public void onSwipe(int position) {
				((BusStopFavoritesListActivity)getActivity()).onStopUnselected(position);
			}

			@Override
			public void onInfo(View v) {
				// getChildAdapterPosition gives -1 when the row has no adapter position, such as
				// while it is being removed, and such taps are dropped.
				int position = recyclerView.getChildAdapterPosition(v);
				if (position != -1) {
					((BusStopFavoritesListActivity)getActivity()).onStopClick(position);
				}
			}

			@Override
			public void onLongPress(View v) {
				int position = recyclerView.getChildAdapterPosition(v);
				if (position != -1) {
					((BusStopFavoritesListActivity)getActivity()).onStopLongClick(position);
				}
			}
		});
		adapter = innerAdapter;

		// The drag wrapper sits inside the swipe wrapper. The RecyclerView gets the outer one,
		// while refresh notifies the inner adapter.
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
   
		// The managers are attached only after the adapter, animator and decorations are set.
		touchGuardHelper.attachRecyclerView(recyclerView);
		swipeHelper.attachRecyclerView(recyclerView);
		dragHelper.attachRecyclerView(recyclerView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			// getBoolean yields false when the key is absent, and a missing bundle leaves the
			// field false too.
			startedForResult = args.getBoolean("startedForResult");
		}
		View rootView = inflater.inflate(R.layout.bus_stop_favorites_fragment,
				container, false);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Each step is null-checked, so teardown is harmless if the view was never fully built.
		// The managers are released before the RecyclerView drops its adapter, and the wrapper
		// chain is released after that.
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
		// Ends any drag still in progress when the fragment pauses.
		dragHelper.cancelDrag();
		super.onPause();
	}
	
	public FavoritesModel getStopSource() {
		// Casts the host activity, so any other host throws ClassCastException.
		return ((BusStopFavoritesListActivity)getActivity()).getDataProvider();
	}
	
	public void refresh() {
		// Needs onViewCreated to have run, since adapter is null before it and after
		// onDestroyView.
		adapter.notifyDataSetChanged();
	}
}
