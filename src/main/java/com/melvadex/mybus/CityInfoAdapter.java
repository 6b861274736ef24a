package com.melvadex.mybus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.mybus.ui.City;

import java.util.List;

/**
 * Rows for City: a name with a scaled icon, then thirteen info icons. Tapping an icon
 * shows the text from its tag in a long toast.
 */
class CityInfoAdapter extends ArrayAdapter {
    private int layoutResId;
    private Context context;
    private List items;
    /**
     * A single listener is shared by all icons and reads only the tapped view's tag. Every icon
     * therefore needs its tag set in getView before it can be clicked.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String t = v.getTag().toString();
            Toast.makeText(context, t, Toast.LENGTH_LONG)
                    .show();
        }

    };


    public CityInfoAdapter(Context context, int layoutResourceId,
                           List data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = data;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old contents. Every view below is rewritten on each call so
        // that nothing from a previous position remains.
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResId, null);
        }

        City item = (City)items.get(position);
        if (item != null) {
            TextView textView = row.findViewById(R.id.tvCityName);
            if (textView != null) {
                textView.setText(item.getName());

                // getRouteId is used as a drawable resource id. The cast requires that drawable to
                // be a bitmap, which is then scaled to 50 by 34 pixels with filtering.
                Bitmap flag = ((BitmapDrawable)context.getResources().getDrawable(item.getRouteId())).getBitmap();
                flag = Bitmap.createScaledBitmap(flag, 50, 34, true);
                Drawable icon =  new BitmapDrawable(context.getResources(),flag);
                textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
        }
        // Each getter below returns a drawable resource id, and 0 means no icon. The view is
        // hidden and its image cleared so that a recycled row shows nothing stale.
        ImageView ivInfoOffline = row.findViewById(R.id.ivInfoOffline);
        ivInfoOffline.setVisibility((item.getVehicleType() != 0) ? View.VISIBLE : View.GONE);
        ivInfoOffline.setImageDrawable((item.getVehicleType() != 0) ? context.getResources().getDrawable(item.getVehicleType())
                : null);

        ImageView ivInfoOnline = row.findViewById(R.id.ivInfoOnline);
        ivInfoOnline.setVisibility((item.getMinutesLeft() != 0) ? View.VISIBLE : View.GONE);
        ivInfoOnline.setImageDrawable((item.getMinutesLeft() != 0) ? context.getResources().getDrawable(item.getMinutesLeft())
                : null);

        ImageView ivInfoVehicles = row.findViewById(R.id.ivInfoVehicles);
        ivInfoVehicles.setVisibility((item.getSequence() != 0) ? View.VISIBLE : View.GONE);
        ivInfoVehicles.setImageDrawable((item.getSequence() != 0) ? context.getResources().getDrawable(item.getSequence())
                : null);

        ImageView ivInfoPlanner = row.findViewById(R.id.ivInfoPlanner);
        ivInfoPlanner.setVisibility((item.getDelay() != 0) ? View.VISIBLE : View.GONE);
        ivInfoPlanner.setImageDrawable((item.getDelay() != 0) ? context.getResources().getDrawable(item.getDelay())
                : null);

        // Which getter feeds each view is fixed only by these lines, not by the view's id. For
        // example, getFrequency supplies ivInfoBusAirConditioning.
        ImageView ivInfoBusAirConditioning = row.findViewById(R.id.ivInfoBusAirConditioning);
        ivInfoBusAirConditioning.setVisibility((item.getFrequency() != 0) ? View.VISIBLE : View.GONE);
        ivInfoBusAirConditioning.setImageDrawable((item.getFrequency() != 0) ? context.getResources().getDrawable(item.getFrequency())
                : null);

        ImageView ivInfoBusLowFloor = row.findViewById(R.id.ivInfoBusLowFloor);
        ivInfoBusLowFloor.setVisibility((item.getCapacity() != 0) ? View.VISIBLE : View.GONE);
        ivInfoBusLowFloor.setImageDrawable((item.getCapacity() != 0) ? context.getResources().getDrawable(item.getCapacity())
                : null);

        ImageView ivInfoBusTicketMachine = row.findViewById(R.id.ivInfoBusTicketMachine);
        ivInfoBusTicketMachine.setVisibility((item.getLowFloor() != 0) ? View.VISIBLE : View.GONE);
        ivInfoBusTicketMachine.setImageDrawable((item.getLowFloor() != 0) ? context.getResources().getDrawable(item.getLowFloor())
                : null);

        ImageView ivInfoBusKrgBankCardPayment = row.findViewById(R.id.ivInfoBusKrgBankCardPayment);
        ivInfoBusKrgBankCardPayment.setVisibility((item.getAccessible() != 0) ? View.VISIBLE : View.GONE);
        ivInfoBusKrgBankCardPayment.setImageDrawable((item.getAccessible() != 0) ? context.getResources().getDrawable(item.getAccessible())
                : null);

        ImageView ivInfoBusBicycleTransport = row.findViewById(R.id.ivInfoBusBicycleTransport);
        ivInfoBusBicycleTransport.setVisibility((item.getRealtime() != 0) ? View.VISIBLE : View.GONE);
        ivInfoBusBicycleTransport.setImageDrawable((item.getRealtime() != 0) ? context.getResources().getDrawable(item.getRealtime())
                : null);

        ImageView ivInfoBusOccupancyLevel = row.findViewById(R.id.ivInfoBusOccupancyLevel);
        ivInfoBusOccupancyLevel.setVisibility((item.getStatus() != 0) ? View.VISIBLE : View.GONE);
        ivInfoBusOccupancyLevel.setImageDrawable((item.getStatus() != 0) ? context.getResources().getDrawable(item.getStatus())
                : null);

        ImageView ivInfoAddInfo1 = row.findViewById(R.id.ivInfoAddInfo1);
        ivInfoAddInfo1.setVisibility((item.getCommentType() != 0) ? View.VISIBLE : View.GONE);
        ivInfoAddInfo1.setImageDrawable((item.getCommentType() != 0) ? context.getResources().getDrawable(item.getCommentType())
                : null);

        ImageView ivInfoAddInfo2 = row.findViewById(R.id.ivInfoAddInfo2);
        ivInfoAddInfo2.setVisibility((item.getRouteCount() != 0) ? View.VISIBLE : View.GONE);
        ivInfoAddInfo2.setImageDrawable((item.getRouteCount() != 0) ? context.getResources().getDrawable(item.getRouteCount())
                : null);

        ImageView ivInfoAddInfo3 = row.findViewById(R.id.ivInfoAddInfo3);
        ivInfoAddInfo3.setVisibility((item.getPriority() != 0) ? View.VISIBLE : View.GONE);
        ivInfoAddInfo3.setImageDrawable((item.getPriority() != 0) ? context.getResources().getDrawable(item.getPriority())
                : null);

        // add toast messages on click
        {
			// Html.fromHtml removes markup, so the toast shows plain text. Tags are set even on
			// hidden icons.
			String tag = "";
            tag = Html.fromHtml(item.getRouteName()).toString();
            ivInfoOffline.setTag(tag);

            tag = Html.fromHtml(item.getDestination()).toString();
            ivInfoOnline.setTag(tag);

            tag = Html.fromHtml(item.getArrivalTime()).toString();
            ivInfoVehicles.setTag(tag);

            tag = Html.fromHtml(item.getNextStop()).toString();
            ivInfoPlanner.setTag(tag);

            tag = Html.fromHtml(item.getDelayText()).toString();
            ivInfoBusAirConditioning.setTag(tag);

            tag = Html.fromHtml(item.getScheduleNote()).toString();
            ivInfoBusLowFloor.setTag(tag);

            tag = Html.fromHtml(item.getCapacityText()).toString();
            ivInfoBusTicketMachine.setTag(tag);

            tag = Html.fromHtml(item.getLowFloorText()).toString();
            ivInfoBusKrgBankCardPayment.setTag(tag);

            tag = Html.fromHtml(item.getAccessibleText()).toString();
            ivInfoBusBicycleTransport.setTag(tag);

            tag = Html.fromHtml(item.getRealtimeText()).toString();
            ivInfoBusOccupancyLevel.setTag(tag);

            tag = Html.fromHtml(item.getComment()).toString();
            ivInfoAddInfo1.setTag(tag);

            tag = Html.fromHtml(item.getRoutesR()).toString();
            ivInfoAddInfo2.setTag(tag);

            tag = Html.fromHtml(item.getNotes()).toString();
            ivInfoAddInfo3.setTag(tag);

            // Setting the same listener on every bind replaces the earlier one rather than adding
            // a second.
            ivInfoOffline.setOnClickListener(clickListener);
            ivInfoOnline.setOnClickListener(clickListener);
            ivInfoVehicles.setOnClickListener(clickListener);
            ivInfoPlanner.setOnClickListener(clickListener);
            ivInfoBusAirConditioning.setOnClickListener(clickListener);
            ivInfoBusLowFloor.setOnClickListener(clickListener);
            ivInfoBusTicketMachine.setOnClickListener(clickListener);
            ivInfoBusKrgBankCardPayment.setOnClickListener(clickListener);
            ivInfoBusBicycleTransport.setOnClickListener(clickListener);
            ivInfoBusOccupancyLevel.setOnClickListener(clickListener);
            ivInfoAddInfo1.setOnClickListener(clickListener);
            ivInfoAddInfo2.setOnClickListener(clickListener);
            ivInfoAddInfo3.setOnClickListener(clickListener);
        }

        return row;
    }

}
