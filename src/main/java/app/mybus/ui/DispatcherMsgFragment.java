package app.mybus.ui;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvadex.mybus.DispatcherMsgActivity;
import com.melvadex.mybus.R;

import drag.ItemDragHelper;
import swipe.ItemSwipeHelper;
import reorder.ItemReorderHelper;
import decoration.ShadowItemDecoration;
import decoration.DividerItemDecoration;
import animation.BusItemAnimator;
import recycler.AdapterUtils;

import fragment.BaseFragment;

/**
 * Hosts the dispatcher message list, set up the same way as the favorites list. The fields below
 * exist only while the view does.
 */
public class DispatcherMsgFragment extends BaseFragment {
	private RecyclerView.o_2 layoutManager;
	private RecyclerView.g_2 adapter;
	private RecyclerView.g_2 wrappedAdapter;
	private RecyclerView recyclerView;
	private ItemDragHelper dragHelper;
	private ItemSwipeHelper swipeHelper;
	private ItemReorderHelper reorderHelper;
	
	/**
	 * A result of -1 is skipped, so the activity only ever gets a real index.
	 */
	private void onItemClick(View view, boolean showToast) {
		int position = recyclerView.d0(view);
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
		recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
		layoutManager = new LinearLayoutManager(getContext());

		reorderHelper = new ItemReorderHelper();
		reorderHelper.setReorderEnabled(true);
		reorderHelper.setDragEnabled(true);
		dragHelper = new ItemDragHelper();
		// The resource must be a nine-patch, or this cast throws ClassCastException.
		dragHelper.setShadowDrawable((NinePatchDrawable) androidx.core.content.a_2.e(getContext(), R.drawable.material_shadow_z3));
		swipeHelper = new ItemSwipeHelper();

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

		// The drag wrapper sits directly around the inner adapter and the swipe wrapper around
		// that. Only the outermost one is given to the RecyclerView and released later.
		wrappedAdapter = dragHelper.wrap(adapter);
		wrappedAdapter = swipeHelper.wrap(wrappedAdapter);
		androidx.recyclerview.widget.k_2 animator = new BusItemAnimator();
		animator.S(false);
		
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(wrappedAdapter);
		recyclerView.setItemAnimator(animator);
		recyclerView.setHasFixedSize(false);
		
		// below API 21 the item shadow is drawn by a decoration
		if (!isLollipopOrLater()) {
            recyclerView.g(new ShadowItemDecoration(
                (NinePatchDrawable) androidx.core.content.a_2.e(getContext(), R.drawable.material_shadow_z1)));
        }
		
		recyclerView.g(new DividerItemDecoration(
			androidx.core.content.a_2.e(getContext(), R.drawable.list_divider_h), true));
   
		// The helpers are attached after setAdapter, so the RecyclerView already holds the wrapped
		// adapter when each one attaches.
		reorderHelper.attachTo(recyclerView);
		swipeHelper.attachTo(recyclerView);
		dragHelper.attachTo(recyclerView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dispatcher_msg_fragment,
				container, false);
		return rootView;
	}

	/**
	 * The helpers are released first, then the RecyclerView drops its animator and adapter, and
	 * only then is the wrapped adapter released. Nulling the fields keeps nothing tied to the
	 * destroyed view.
	 */
	@Override
	public void onDestroyView() {
		if (dragHelper != null) {
			dragHelper.release();
			dragHelper = null;
		}
		if (swipeHelper != null) {
			swipeHelper.release();
			swipeHelper = null;
		}
		if (reorderHelper != null) {
			reorderHelper.release();
			reorderHelper = null;
		}
		if (recyclerView != null) {
			recyclerView.setItemAnimator(null);
			recyclerView.setAdapter(null);
			recyclerView = null;
		}
		if (wrappedAdapter != null) {
			AdapterUtils.releaseAdapter(wrappedAdapter);
			wrappedAdapter = null;
		}
		adapter = null;
		layoutManager = null;
		super.onDestroyView();
	}

	/**
	 * onPause comes before onDestroyView in the lifecycle, so dragHelper is still set here.
	 */
	@Override
	public void onPause() {
		dragHelper.cancel();
		super.onPause();
	}
	
	/**
	 * Only works while the fragment is attached to a DispatcherMsgActivity. Any other host throws
	 * ClassCastException.
	 */
	public DispatcherMsgList getMessageList() {
		return ((DispatcherMsgActivity)getActivity()).getMessageList();
	}
}
