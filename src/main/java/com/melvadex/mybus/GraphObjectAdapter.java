/*
 * Shows map markers as list rows, each with an icon, a title and a line of text. The list handed
 * to the constructor is also passed to ArrayAdapter, so setItems refills that shared list and
 * getView reads it back through getItem. getView picks what to show by the marker's exact class:
 * stop markers, stop-node markers and vehicle markers. Whether vehicle side numbers appear is read
 * once from TimetableDb when the adapter is built, so a later change to that setting only shows up
 * in a new adapter.
 */
package com.melvadex.mybus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db.TimetableDb;

import java.util.ArrayList;
import java.util.List;

public class GraphObjectAdapter extends ArrayAdapter {
    private int layoutResourceId;
    /**
     * The same list object given to super, so adding to or clearing it changes what getItem and
     * getCount return.
     */
    private List items;
    private Context context;
    /**
     * The true default is always overwritten by the constructor's TimetableDb read.
     */
    private boolean showNumbers = true;

    public GraphObjectAdapter(Context context, int layoutResourceId) {
        this(context, layoutResourceId, new ArrayList());
    }

    public GraphObjectAdapter(Context context, int layoutResourceId, ArrayList items) {
        super(context, layoutResourceId, items);

        this.items = items;
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        // Read once here and not re-read in getView.
        showNumbers = TimetableDb.getInstance().isVehicleSideNumberEnabled();
    }

    /**
     * Copies the elements into the adapter's own list instead of adopting the caller's list. Every
     * element must be a MapObjects.BaseMarker.
     */
    public void setItems(List items) {
        // Clearing first makes each call a full replacement. Passing this adapter's own list would
        // empty it before the copy.
        this.items.clear();
        // An element of any other type fails this cast partway through, after the earlier elements
        // were already added.
        for (MapObjects.BaseMarker o : (List<MapObjects.BaseMarker>) items) {
            this.items.add(o);
        }
        this.notifyDataSetInvalidated();
    }

    public View getView(int position, View itemView, ViewGroup parent) {
        // A row is inflated only when the list offers no view to reuse. Inflating with a null
        // parent drops the layout root's own layout parameters.
        if (itemView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(layoutResourceId, null);
        }
        final MapObjects.BaseMarker item = (MapObjects.BaseMarker) getItem(position);
        // A null item leaves the row as inflated or as reused.
        if (item == null) {
            return itemView;
        }
        ImageView ivGraphObjectIcon = itemView.findViewById(R.id.ivGraphObject);
        TextView tvGraphObjectTitle = itemView.findViewById(R.id.tvGraphObjectTitle);
        TextView tvGraphObjectText = itemView.findViewById(R.id.tvGraphObjectText);
        // The text view is not checked here, so the layout must contain all three views.
        if (ivGraphObjectIcon == null || tvGraphObjectTitle == null) {
            return itemView;
        }
        // Exact class equality means a subclass of these marker classes matches no branch and the
        // row gets no new content.
        if (item.getClass().equals(MapObjects.StopMarker.class)) {
            MapObjects.StopMarker stopMarker = (MapObjects.StopMarker) item;
            ivGraphObjectIcon.setImageBitmap(stopMarker.createIcon());
            // 60 by 60 is in raw pixels and is not scaled for screen density.
            ivGraphObjectIcon.setLayoutParams(new RelativeLayout.LayoutParams(60, 60));
            tvGraphObjectTitle.setText(context.getResources().getString(R.string.bus_stop_upper) + " " + stopMarker.getStop().getNumber());
            tvGraphObjectText.setText(stopMarker.getStop().getName());
        } else if (item.getClass().equals(MapObjects.BusStopMarker.class)) {
            MapObjects.BusStopMarker busStopMarker = (MapObjects.BusStopMarker) item;
            ivGraphObjectIcon.setImageBitmap(busStopMarker.createStopIcon());
            ivGraphObjectIcon.setLayoutParams(new RelativeLayout.LayoutParams(60, 60));
            tvGraphObjectTitle.setText(context.getResources().getString(R.string.bus_stops_node_upper) + " " + busStopMarker.getStop().getName());
            tvGraphObjectText.setText(String.valueOf(busStopMarker.getStop().getStopId()));
        } else if (item.getClass().equals(MapObjects.VehicleMarker.class)) {
            MapObjects.VehicleMarker vehicleMarker = (MapObjects.VehicleMarker) item;
            ivGraphObjectIcon.setImageBitmap(vehicleMarker.renderBitmap(false));
            // A nonzero time mode shows the line and its destination. Otherwise the row shows the name
            // and the short destination.
            if (vehicleMarker.getData().getTimeMode() != 0) {
                tvGraphObjectText.setText(vehicleMarker.getData().getTitle().trim() + " - " + vehicleMarker.getData().getLabel().trim());
            } else {
                tvGraphObjectText.setText(vehicleMarker.getData().getName().trim() + " - " + vehicleMarker.getData().getShortLabel().trim());
            }
            // With numbers off the number is empty, so the title becomes the vehicle word followed
            // by a trailing space.
            String number = showNumbers ? String.valueOf(vehicleMarker.getData().getSideNumber()) : "";
            // Route type "A", "R" or "T" picks the matching vehicle string. Any other type leaves
            // the title unchanged, and a null route type throws here.
            if (vehicleMarker.getData().getRouteType().equals("A")) {
                tvGraphObjectTitle.setText(context.getResources().getString(R.string.vehicle_bus) + " " + number);
            } else if (vehicleMarker.getData().getRouteType().equals("R")) {
                tvGraphObjectTitle.setText(context.getResources().getString(R.string.vehicle_trol) + " " + number);
            } else if (vehicleMarker.getData().getRouteType().equals("T")) {
                tvGraphObjectTitle.setText(context.getResources().getString(R.string.vehicle_tram) + " " + number);
            }
        }
        return itemView;

    }
}
