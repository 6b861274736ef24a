/*
 * Binds the user's favorite stops from a FavoritesModel into a RecyclerView and lets rows be
 * reordered by drag and removed by swipe. bindItem fills each BusStopViewHolder from
 * model.get(position), hiding optional fields and route grids according to AppSettings flags and
 * empty values. A drag starts only when the touch lands on the row's drag handle, as isOverHandle
 * decides, and each move is written back through model.move. A swipe starts only off the handle,
 * and any result other than cancelled removes the row through SwipeRemoveAction. That action
 * updates the model, notifies RecyclerView and then the Listener.
 */
package app.mybus.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvadex.mybus.BusStop;
import com.melvadex.mybus.R;
import com.melvadex.mybus.TransitUtils;

import java.util.Arrays;
import java.util.List;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.CustomRecyclerViewUtils;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;

class FavoritesAdapter extends RecyclerView.Adapter
        implements DraggableItemAdapter, SwipeableItemAdapter {
    /**
     * Callbacks to the hosting screen. onInfo and onLongPress receive a row's item view, and
     * onSwipe receives the position that was removed.
     */
    public interface Listener {

        void onInfo(View view);

        void onLongPress(View view);

        void onSwipe(int index);
    }

    /**
     * ArrayAdapter for the route grids built in bindItem. Each cell is a layoutResId view whose
     * tvRoute shows one route string from routes.
     */
    public class RouteAdapter extends ArrayAdapter {
        private Context context;
        private int layoutResId;
        private List routes;

        public RouteAdapter(Context context, int layoutResId, List routes) {
            super(context, layoutResId, routes);
            this.context = context;
            this.layoutResId = layoutResId;
            this.routes = routes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The parent is cast to GridView, so this adapter expects to be attached to a
            // GridView. Focus is turned off on the grid so it does not take focus from the
            // enclosing list row.
            GridView gv = (GridView) parent;
            if (gv != null) {
                gv.setFocusable(false);
                gv.setFocusableInTouchMode(false);
            }
            View row = convertView;
            // Reuses convertView when given. A new cell is inflated with no parent, so the layout
            // params declared on the cell's root are not applied.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutResId, null);
            }
            String route = (String) routes.get(position);
            TextView tvRoute = row.findViewById(R.id.tvRoute);
            if (tvRoute != null) {
                tvRoute.setText(route);
            }
            return row;
        }
    }

    /**
     * Removal result for a completed swipe. It holds the adapter and the swiped position, and
     * onCleanUp drops the adapter reference.
     */
    static class SwipeRemoveAction extends SwipeResultActionRemoveItem {

        private FavoritesAdapter adapter;
        private int position;

        public SwipeRemoveAction(FavoritesAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            adapter = null;
        }

        @Override
        protected void onPerformAction() {
            // Removes the stop from the model first, which also saves the new favorites order, and
            // only then notifies RecyclerView, so getItemCount already matches the removal.
            super.onPerformAction();
            this.adapter.model.remove(position);
            adapter.notifyItemRemoved(position);
        }

        @Override
        protected void onSlideAnimationEnd() {
            // The Listener hears of the swipe only once the slide animation has ended, and it is
            // given the position that was removed.
            super.onSlideAnimationEnd();
            if (this.adapter.listener != null) {
                this.adapter.listener.onSwipe(position);
            }
        }
    }

    private Context context;
    private FavoritesModel model;
    private Listener listener;
    /**
     * When false, bindItem never attaches the long-click listener, so long presses on the
     * container are not handled here.
     */
    private boolean longClickEnabled;

    /**
     * These three listeners are created once in the constructor and shared by every bound row, so
     * binding allocates none. They read the listener field at click time, so setListener may be
     * called after rows are bound.
     */
    private View.OnClickListener itemClickListener;
    private View.OnClickListener infoClickListener;
    private View.OnLongClickListener longClickListener;


    public FavoritesAdapter(Context context, FavoritesModel model, boolean longClickEnabled) {
        this.context = context;
        this.model = model;
        this.longClickEnabled = longClickEnabled;

        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(view);
            }
        };

        infoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInfoClick(view);
            }
        };

        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onItemLongClick(v);
                return true;
            }
        };

        // Stable ids let RecyclerView track rows across moves and removals. getItemId supplies
        // them from each stop's id.
        setHasStableIds(true);
    }

    /**
     * A tap on the whole row passes the row view itself to onInfo.
     */
    private void onItemClick(View v) {
        Listener listener = this.listener;
        if (listener != null) {
            listener.onInfo(v);
        }
    }

    /**
     * A tap on the container is mapped to its enclosing item view, so onInfo receives the same
     * kind of view from both click paths.
     */
    private void onInfoClick(View v) {
        Listener listener = this.listener;
        if (listener != null) {
            listener.onInfo(RecyclerViewAdapterUtils.getParentViewHolderItemView(v));
        }
    }

    private void onItemLongClick(View v) {
        Listener listener = this.listener;
        if (listener != null) {
            listener.onLongPress(RecyclerViewAdapterUtils.getParentViewHolderItemView(v));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only BusStopViewHolder, whatever the
        // view type.
        bindItem((BusStopViewHolder) holder, position);
    }

    public void bindItem(BusStopViewHolder holder, int position) {
        // model.get throws IndexOutOfBoundsException for any position outside 0 to size minus 1.
        BusStop stop = model.get(position);

        holder.itemView.setOnClickListener(itemClickListener);
        holder.container.setOnClickListener(infoClickListener);
        if (longClickEnabled) {
            holder.container.setOnLongClickListener(longClickListener);
        }

        if (holder.ivIcon != null) {
            holder.ivIcon.setImageBitmap(TransitUtils.getVehicleIcon(context, stop));
        }

        if (holder.tvName != null) {
            holder.tvName.setText(stop.getNameSpannable());
        }

        // Each optional field is hidden with GONE so it takes no space. The other branch sets
        // VISIBLE again, because recycled holders may arrive hidden from an earlier stop.
        if (holder.tvNumber != null) {
            if (!AppSettings.getInstance(context.getApplicationContext()).isShowBusStopNumber()){
                holder.tvNumber.setVisibility(View.GONE);
            }else{
                holder.tvNumber.setVisibility(View.VISIBLE);
                holder.tvNumber.setText(stop.getNumberSpannable());
            }
        }

        // A distance of exactly 0 clears the text. Otherwise the value is truncated, so
        // 123.9 shows as "123 " plus the short meter unit.
        if (holder.tvDistance != null && stop.getDistance() != 0) {
            int number = (int) stop.getDistance();
            holder.tvDistance.setText(number + " " + context.getResources().getString(R.string.meter_short));
        } else if (holder.tvDistance != null) {
            holder.tvDistance.setText("");
        }

        if (holder.tvStreet != null) {
            String streetName = stop.getStreet();
            // The street shows only when its setting is on and the value is neither null nor
            // empty. Direction and comment below follow the same rule with their own settings.
            if (!AppSettings.getInstance(context.getApplicationContext()).isShowBusStopStreet() || streetName == null || streetName.length() == 0){
                holder.tvStreet.setVisibility(View.GONE);
            }else{
                holder.tvStreet.setVisibility(View.VISIBLE);
                holder.tvStreet.setText(streetName);
            }
        }

        if (holder.tvDirection != null) {
            String direction = stop.getDirection();
            if (!AppSettings.getInstance(context.getApplicationContext()).isShowBusStopDirection() || direction == null || direction.length() == 0){
                holder.tvDirection.setVisibility(View.GONE);
            }else{
                holder.tvDirection.setVisibility(View.VISIBLE);
                holder.tvDirection.setText(direction);
            }
        }

        if (holder.tvComment != null) {
            String comment = stop.getComment();
            if (!AppSettings.getInstance(context.getApplicationContext()).isShowBusStopComment() || comment == null || comment.length() == 0){
                holder.tvComment.setVisibility(View.GONE);
            }else{
                holder.tvComment.setVisibility(View.VISIBLE);
                holder.tvComment.setText(comment);
            }
        }

        if (holder.ivHeading != null) {
            // Rotates the arrow about its own centre from the previous heading to the current one
            // over 600 ms; fillAfter keeps the final angle. Going from 90 to 180 turns the arrow a
            // quarter turn, and equal headings leave it at that angle.
            float from = (float) stop.getPreviousHeading();
            float to = (float) stop.getHeading();

            RotateAnimation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(600);
            animation.setRepeatCount(0);
            animation.setFillAfter(true);

            holder.ivHeading.setAnimation(animation);
        }

        if (holder.gvRoutesA != null) {
            // Null routes become an empty string, which hides the grid. Otherwise spaces are
            // dropped and commas become split points, so "12, 5,N3" becomes "12,5,N3", then "12 5
            // N3", then the cells 12, 5 and N3.
            String routesA = stop.getRoutesA() != null ? stop.getRoutesA() : "";
            if (!AppSettings.getInstance(context.getApplicationContext()).isShowBusStopRoutes() || routesA.length() == 0){
                holder.gvRoutesA.setVisibility(View.GONE);
            }else{
                holder.gvRoutesA.setVisibility(View.VISIBLE);
                // The grid is made non-clickable and disabled, so it only displays routes.
                holder.gvRoutesA.setClickable(false);
                holder.gvRoutesA.setEnabled(false);
                String routeText = routesA.replace(" ", "").replace(",", " ");
                List routeList = Arrays.asList(routeText.split(" "));
                RouteAdapter routeAdapter = new RouteAdapter(context, R.layout.route_item_a, routeList);
                holder.gvRoutesA.setAdapter(routeAdapter);
            }
        }

        if (holder.gvRoutesR != null) {
            String routesR = stop.getRoutesR() != null ? stop.getRoutesR() : "";
            if (!AppSettings.getInstance(context.getApplicationContext()).isShowBusStopRoutes() || routesR.length() == 0){
                holder.gvRoutesR.setVisibility(View.GONE);
            }else{
                holder.gvRoutesR.setVisibility(View.VISIBLE);
                holder.gvRoutesR.setClickable(false);
                holder.gvRoutesR.setEnabled(false);
                String routeText = routesR.replace(" ", "").replace(",", " ");
                List routeList = Arrays.asList(routeText.split(" "));
                // The R grid uses route_item_t, the same cell layout as the T grid; only the A
                // grid uses route_item_a.
                RouteAdapter routeAdapter = new RouteAdapter(context, R.layout.route_item_t, routeList);
                holder.gvRoutesR.setAdapter(routeAdapter);
            }
        }

        if (holder.gvRoutesT != null) {
            String routesT = stop.getRoutesT() != null ? stop.getRoutesT() : "";
            if (!AppSettings.getInstance(context.getApplicationContext()).isShowBusStopRoutes() || routesT.length() == 0){
                holder.gvRoutesT.setVisibility(View.GONE);
            }else{
                holder.gvRoutesT.setVisibility(View.VISIBLE);
                holder.gvRoutesT.setClickable(false);
                holder.gvRoutesT.setEnabled(false);
                String routeText = routesT.replace(" ", "").replace(",", " ");
                List routeList = Arrays.asList(routeText.split(" "));
                RouteAdapter routeAdapter = new RouteAdapter(context, R.layout.route_item_t, routeList);
                holder.gvRoutesT.setAdapter(routeAdapter);
            }
        }
    }

    @Override
    public int getItemCount() {
        return model.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come straight from the stop, so stable-id tracking relies on each stop in the model
        // having its own id.
        return model.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the stop, but onCreateViewHolder inflates the same layout for
        // every type.
        return model.get(position).getViewType();
    }

    @Override
    public BusStopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.bus_stop_favorites_list_item, parent, false);
        return new BusStopViewHolder(view);
    }

    /**
     * Splits touches between the two gestures. A touch on the handle returns 0, meaning no swipe,
     * and any other touch allows swiping both left and right.
     */
    public int getSwipeReactionType(BusStopViewHolder holder, int position, int relativeX, int relativeY) {
        // touches on the drag handle do not start a swipe
        if (isOverHandle(holder, position, relativeX, relativeY)) {
            return 0;
        }
        return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
    }

    /**
     * relativeX and relativeY are taken from the item view. Subtracting the container's offset
     * converts them into the coordinates used for the drag handle's bounds. For a container at
     * left 16 that is shifted by 40.3 px, the shift is 16 + (int)(40.3 + 0.5) = 56, so a touch at
     * x 100 is tested at 44.
     */
    public boolean isOverHandle(BusStopViewHolder holder, int position, int relativeX, int relativeY) {
        View view = holder.container;
        // touch point relative to the container, including its current translation
        int shiftX = view.getLeft() + (int) (ViewCompat.getTranslationX(view) + 0.5f);
        int shiftY = view.getTop() + (int) (ViewCompat.getTranslationY(view) + 0.5f);
        return CustomRecyclerViewUtils.getViewBounds(holder.dragHandle, new Rect()).contains(relativeX - shiftX, relativeY - shiftY);
    }

    public ItemDraggableRange getItemDraggableRange(BusStopViewHolder holder, int position) {
        // Returning null sets no range limit, so an item may be dragged to any position in the
        // list.
        return null;
    }

    public void setSwipeBackground(BusStopViewHolder holder, int position, int type) {
    }

    @Override
    public SwipeResultAction onSwipeItem(RecyclerView.ViewHolder holder, int position, int result) {
        return createSwipeAction((BusStopViewHolder) holder, position, result);
    }

    public void onSwipeStarted(BusStopViewHolder holder, int position) {
    }

    @Override
    public void onItemDragFinished(int position, int direction, boolean reset) {
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public int onGetSwipeReactionType(RecyclerView.ViewHolder holder, int position, int relativeX, int relativeY) {
        return getSwipeReactionType((BusStopViewHolder) holder, position, relativeX, relativeY);
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // A drop at the same position changes nothing, so nothing is moved or notified.
        if (fromPosition == toPosition) {
            return;
        }
        // The model is reordered and saved before notifyItemMoved, so any rebind after the
        // notification reads the new order.
        this.model.move(fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanDrop(int fromPosition, int toPosition) {
        // Every drop target is accepted.
        return true;
    }

    @Override
    public void onSetSwipeBackground(RecyclerView.ViewHolder holder, int position, int type) {
        setSwipeBackground((BusStopViewHolder) holder, position, type);
    }

    public SwipeResultAction createSwipeAction(BusStopViewHolder holder, int position, int result) {
        // A cancelled swipe removes nothing. Every other result removes the row.
        if (result == SwipeableItemConstants.RESULT_CANCELED) {
            return new SwipeResultActionDefault();
        }
        return new SwipeRemoveAction(this, position);
    }

    @Override
    public void onSwipeItemStarted(RecyclerView.ViewHolder holder, int position) {
        onSwipeStarted((BusStopViewHolder) holder, position);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        return getItemDraggableRange((BusStopViewHolder) holder, position);
    }

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int relativeX, int relativeY) {
        // Dragging starts only from the handle, the mirror of getSwipeReactionType, so a single
        // touch never qualifies for both drag and swipe.
        return isOverHandle((BusStopViewHolder) holder, position, relativeX, relativeY);
    }

    /**
     * May be null. Every callback path checks for null before calling the listener.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
