/*
 * Backs an expandable timetable list in which each group is a route header and each group has
 * exactly one child: the schedule bundle at the same index. The children list must therefore hold
 * at least as many entries as groups. The child view lays the departures out in a grid. Tapping a
 * departure opens a one-entry action dialog whose action hands the route code and departure text
 * to TransitUtils.addCalendarEvent. Group and child views are inflated anew on every call, and the
 * recycled view passed in is not used.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.melvadex.mybus.thirdParty.ExpandableGridView;

import app.mybus.ui.ListItem;
import app.mybus.ui.ListItemAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class TimetableExpandableAdapter extends BaseExpandableListAdapter {
    /**
     * Indexed by group position and read by getGroup, getGroupCount and the child click handler,
     * which takes the route code from it.
     */
    private ArrayList<RouteHeader> groups;
    /**
     * children.get(i) belongs to groups.get(i), and only the group index is used to pick it.
     */
    private ArrayList<ScheduleBundle> children;
    private Context context;

    public TimetableExpandableAdapter(Context context, ArrayList<RouteHeader> groups, ArrayList<ScheduleBundle> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    /**
     * The dialog's which value is the position in the one-element items array, so 0 is the
     * calendar entry. Adding an action needs both a new array slot and a new case.
     */
    public void showActionDialog(final Context context, final String route, final String departure) {
        final ListItem[] items = new ListItem[1];
        items[0] = new ListItem(0, context.getResources().getString(R.string.add_to_calendar), R.drawable.timetable_real_black);

        // Fixed-size and read-only, so nothing can be added through this reference.
        List<ListItem> actionList = Collections.unmodifiableList(Arrays.asList(items));
        String title = context.getResources().getString(R.string.departure) + " " + departure;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        final ListItemAdapter adapter = new ListItemAdapter(context, R.layout.action_list_item, actionList);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0:
                        TransitUtils.addCalendarEvent(context, route, departure);
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns the group's whole bundle. childPosition is ignored because getChildrenCount reports
     * a single child.
     */
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition);
    }

    /**
     * The child position, which is 0 for the single child of each group.
     */
    public long getChildId(int i, int i1) {
        return i1;
    }

    public View getChildView(int groupPosition, final int childPosition, boolean b, View view, ViewGroup viewGroup) {
        // Inflated fresh on each call, so no state carries over from a previously shown child.
        View inf = View.inflate(context, R.layout.timetable_static_list_child, null);
        final ScheduleBundle bundle = (ScheduleBundle) getChild(groupPosition, childPosition);
        if (bundle != null) {
            ExpandableGridView grid = inf.findViewById(R.id.egvTtsDepartures);
            if (grid != null) {
                grid.setExpanded(true);
                grid.setAdapter(new ArrayAdapter<String>(inf.getContext(), R.layout.departure, bundle.departures));
                // The route code is read when the view is built and captured by the click listener
                // below.
                final String route = ((RouteHeader) getGroup(groupPosition)).code;
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes bundle.departures, the same array that feeds the grid.
                        String departure = bundle.departures[position];
                        // The adapter's context is cast to Activity, so the adapter must be built
                        // with an Activity. The dialog is built on the parent activity, and with
                        // no parent a tap shows nothing.
                        Activity act = (Activity) context;
                        if (act.getParent() != null) {
                            showActionDialog(act.getParent(), route, departure);
                        }
                    }
                });
            }
            // A null note hides the view, while an empty note still leaves it visible.
            TextView textView = inf.findViewById(R.id.tvTtsNotes);
            if (textView != null) {
                String note = bundle.notes;
                if (note != null) {
                    textView.setText(note);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        }

        return inf;
    }

    /**
     * Every group reports one child, the bundle shown by getChildView.
     */
    public int getChildrenCount(int i) {
        return 1;
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public long getGroupId(int i) {
        return i;
    }

    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        // A new view is inflated each time, with no reuse of the passed view.
        View inf = View.inflate(context, R.layout.timetable_static_list_group, null);
        RouteHeader header = (RouteHeader) getGroup(i);
        if (header != null) {
            TextView tvRoute = inf.findViewById(R.id.tvRoute);
            if (tvRoute != null) {
                tvRoute.setText(header.code);
                // Both "R" and a trimmed "T" get button_route_t_gradient. Every other code,
                // including "A" and "*", gets button_route_a_gradient.
                if (header.vehicleType.equals("R")) {
                    tvRoute.setBackgroundResource(R.drawable.button_route_t_gradient);
                } else if (header.vehicleType.trim().equals("T")) {
                    tvRoute.setBackgroundResource(R.drawable.button_route_t_gradient);
                } else {
                    tvRoute.setBackgroundResource(R.drawable.button_route_a_gradient);
                }
            }

            TextView tvDirection = inf.findViewById(R.id.tvDirection);
            if (tvDirection != null) {
                tvDirection.setText(header.direction);
                // The icon check compares untrimmed codes. "R" gets the trolley icon, "T" the tram
                // icon, "*" no icon and anything else the bus icon. vehicleType must not be null.
                if (header.vehicleType.equals("R")) {
                    tvDirection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.trol_simple_white, 0, 0, 0);
                } else if (header.vehicleType.equals("T")) {
                    tvDirection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tram_simple_white, 0, 0, 0);
                } else if (header.vehicleType.equals("*")) {
                    tvDirection.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    tvDirection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus_simple_white, 0, 0, 0);
                }
            }
        }
        return inf;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Child rows are not selectable as list items. Departure taps go to the grid's item listener
     * set in getChildView.
     */
    public boolean isChildSelectable(int i, int i1) {
        return false;
    }
}
