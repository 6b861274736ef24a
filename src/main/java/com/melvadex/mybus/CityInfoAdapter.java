/*
 * Turns each City in the supplied list into a list row, reusing a recycled row view when one is
 * given and inflating the stored layout otherwise. The name view gets the city's flag, rescaled to
 * a fixed size, as a left drawable. Each info image view is shown with its icon or collapsed,
 * depending on whether the City returns a nonzero icon resource id. Each info view then carries,
 * as its tag, the plain-text form of the City's matching HTML title or text, which the one shared
 * click listener reads at tap time.
 */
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
    /**
     * Layout resource inflated for rows when the list supplies no view to recycle.
     */
    private int layoutResId;
    private Context context;
    /**
     * The same list handed to ArrayAdapter; getView indexes it directly and casts every element it
     * reads to City.
     */
    private List items;
    /**
     * One instance serves every info icon in every row, because the message lives in the tapped
     * view's tag rather than in the listener; a recycled view therefore shows the text from the
     * City it was last bound to.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String t = v.getTag().toString();
            Toast.makeText(context, t, Toast.LENGTH_LONG)
                    .show();
        }

    };


    /**
     * layoutResourceId goes both to ArrayAdapter and to this class, because getView is overridden
     * and inflates rows itself.
     */
    public CityInfoAdapter(Context context, int layoutResourceId,
                           List data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = data;
    }

    /**
     * Builds one row in a fixed order: pick or inflate the view, fill name and flag, set each info
     * icon's visibility and image, then attach tags and the click listener. Each info view's
     * visibility, image, tag and listener are set on every call, so a recycled row keeps none of
     * these from the City it showed before.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResId, null);
        }

        // position indexes items directly, so it must be within the list's bounds.
        City item = (City)items.get(position);
        if (item != null) {
            TextView textView = row.findViewById(R.id.tvCityName);
            if (textView != null) {
                textView.setText(item.getName());

                // getFlagIcon is used as a drawable resource id. The cast requires that drawable to
                // be a bitmap, which is then scaled to 50 by 34 pixels with filtering.
                Bitmap flag = ((BitmapDrawable)context.getResources().getDrawable(item.getFlagIcon())).getBitmap();
                // Scales to a fixed pixel size with filtering: a 100 by 68 flag halves to 50 by 34
                // with its shape kept, while a 60 by 60 flag is squashed to the same 50 by 34,
                // since the ratio is not preserved.
                flag = Bitmap.createScaledBitmap(flag, 50, 34, true);
                Drawable icon =  new BitmapDrawable(context.getResources(),flag);
                textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
        }
        ImageView ivInfoOffline = row.findViewById(R.id.ivInfoOffline);
        // A zero icon id means no icon: the view becomes GONE so it takes no row space, and its
        // image is cleared so a recycled row cannot show the icon of an earlier City. For example,
        // getOfflineIcon returning 0 gives GONE and a null drawable; any other value loads that
        // drawable and shows it.
        ivInfoOffline.setVisibility((item.getOfflineIcon() != 0) ? View.VISIBLE : View.GONE);
        ivInfoOffline.setImageDrawable((item.getOfflineIcon() != 0) ? context.getResources().getDrawable(item.getOfflineIcon())
                : null);

        ImageView ivInfoOnline = row.findViewById(R.id.ivInfoOnline);
        ivInfoOnline.setVisibility((item.getOnlineIcon() != 0) ? View.VISIBLE : View.GONE);
        ivInfoOnline.setImageDrawable((item.getOnlineIcon() != 0) ? context.getResources().getDrawable(item.getOnlineIcon())
                : null);

        ImageView ivInfoVehicles = row.findViewById(R.id.ivInfoVehicles);
        ivInfoVehicles.setVisibility((item.getVehiclesIcon() != 0) ? View.VISIBLE : View.GONE);
        ivInfoVehicles.setImageDrawable((item.getVehiclesIcon() != 0) ? context.getResources().getDrawable(item.getVehiclesIcon())
                : null);

        ImageView ivInfoPlanner = row.findViewById(R.id.ivInfoPlanner);
        ivInfoPlanner.setVisibility((item.getPlannerIcon() != 0) ? View.VISIBLE : View.GONE);
        ivInfoPlanner.setImageDrawable((item.getPlannerIcon() != 0) ? context.getResources().getDrawable(item.getPlannerIcon())
                : null);

        ImageView ivInfoBusAirConditioning = row.findViewById(R.id.ivInfoBusAirConditioning);
        ivInfoBusAirConditioning.setVisibility((item.getAirConditioningIcon() != 0) ? View.VISIBLE : View.GONE);
        ivInfoBusAirConditioning.setImageDrawable((item.getAirConditioningIcon() != 0) ? context.getResources().getDrawable(item.getAirConditioningIcon())
                : null);

        ImageView ivInfoBusLowFloor = row.findViewById(R.id.ivInfoBusLowFloor);
        ivInfoBusLowFloor.setVisibility((item.getLowFloorIcon() != 0) ? View.VISIBLE : View.GONE);
        ivInfoBusLowFloor.setImageDrawable((item.getLowFloorIcon() != 0) ? context.getResources().getDrawable(item.getLowFloorIcon())
                : null);

        ImageView ivInfoBusTicketMachine = row.findViewById(R.id.ivInfoBusTicketMachine);
        ivInfoBusTicketMachine.setVisibility((item.getTicketMachineIcon() != 0) ? View.VISIBLE : View.GONE);
        ivInfoBusTicketMachine.setImageDrawable((item.getTicketMachineIcon() != 0) ? context.getResources().getDrawable(item.getTicketMachineIcon())
                : null);

        ImageView ivInfoBusKrgBankCardPayment = row.findViewById(R.id.ivInfoBusKrgBankCardPayment);
        ivInfoBusKrgBankCardPayment.setVisibility((item.getCardPaymentIcon() != 0) ? View.VISIBLE : View.GONE);
        ivInfoBusKrgBankCardPayment.setImageDrawable((item.getCardPaymentIcon() != 0) ? context.getResources().getDrawable(item.getCardPaymentIcon())
                : null);

        ImageView ivInfoBusBicycleTransport = row.findViewById(R.id.ivInfoBusBicycleTransport);
        ivInfoBusBicycleTransport.setVisibility((item.getBicycleIcon() != 0) ? View.VISIBLE : View.GONE);
        ivInfoBusBicycleTransport.setImageDrawable((item.getBicycleIcon() != 0) ? context.getResources().getDrawable(item.getBicycleIcon())
                : null);

        ImageView ivInfoBusOccupancyLevel = row.findViewById(R.id.ivInfoBusOccupancyLevel);
        ivInfoBusOccupancyLevel.setVisibility((item.getOccupancyIcon() != 0) ? View.VISIBLE : View.GONE);
        ivInfoBusOccupancyLevel.setImageDrawable((item.getOccupancyIcon() != 0) ? context.getResources().getDrawable(item.getOccupancyIcon())
                : null);

        // The three add-info icons follow the same nonzero rule, but their click tags below come
        // from the getAddInfoNText getters rather than from a title getter.
        ImageView ivInfoAddInfo1 = row.findViewById(R.id.ivInfoAddInfo1);
        ivInfoAddInfo1.setVisibility((item.getAddInfo1Icon() != 0) ? View.VISIBLE : View.GONE);
        ivInfoAddInfo1.setImageDrawable((item.getAddInfo1Icon() != 0) ? context.getResources().getDrawable(item.getAddInfo1Icon())
                : null);

        ImageView ivInfoAddInfo2 = row.findViewById(R.id.ivInfoAddInfo2);
        ivInfoAddInfo2.setVisibility((item.getAddInfo2Icon() != 0) ? View.VISIBLE : View.GONE);
        ivInfoAddInfo2.setImageDrawable((item.getAddInfo2Icon() != 0) ? context.getResources().getDrawable(item.getAddInfo2Icon())
                : null);

        ImageView ivInfoAddInfo3 = row.findViewById(R.id.ivInfoAddInfo3);
        ivInfoAddInfo3.setVisibility((item.getAddInfo3Icon() != 0) ? View.VISIBLE : View.GONE);
        ivInfoAddInfo3.setImageDrawable((item.getAddInfo3Icon() != 0) ? context.getResources().getDrawable(item.getAddInfo3Icon())
                : null);

        // add toast messages on click
        {
			String tag = "";
            // Html.fromHtml parses the City's markup into a styled Spanned, and toString keeps
            // only its characters, so a title such as <b>Low floor</b> becomes the plain toast
            // text Low floor.
            tag = Html.fromHtml(item.getOfflineTitle()).toString();
            // The tag is set even when the icon is GONE; a collapsed view receives no taps, so its
            // text is simply never shown.
            ivInfoOffline.setTag(tag);

            tag = Html.fromHtml(item.getOnlineTitle()).toString();
            ivInfoOnline.setTag(tag);

            tag = Html.fromHtml(item.getVehiclesTitle()).toString();
            ivInfoVehicles.setTag(tag);

            tag = Html.fromHtml(item.getPlannerTitle()).toString();
            ivInfoPlanner.setTag(tag);

            tag = Html.fromHtml(item.getAirConditioningTitle()).toString();
            ivInfoBusAirConditioning.setTag(tag);

            tag = Html.fromHtml(item.getLowFloorTitle()).toString();
            ivInfoBusLowFloor.setTag(tag);

            tag = Html.fromHtml(item.getTicketMachineTitle()).toString();
            ivInfoBusTicketMachine.setTag(tag);

            tag = Html.fromHtml(item.getCardPaymentTitle()).toString();
            ivInfoBusKrgBankCardPayment.setTag(tag);

            tag = Html.fromHtml(item.getBicycleTitle()).toString();
            ivInfoBusBicycleTransport.setTag(tag);

            tag = Html.fromHtml(item.getOccupancyTitle()).toString();
            ivInfoBusOccupancyLevel.setTag(tag);

            tag = Html.fromHtml(item.getAddInfo1Text()).toString();
            ivInfoAddInfo1.setTag(tag);

            tag = Html.fromHtml(item.getAddInfo2Text()).toString();
            ivInfoAddInfo2.setTag(tag);

            tag = Html.fromHtml(item.getAddInfo3Text()).toString();
            ivInfoAddInfo3.setTag(tag);

            // Listeners are set again on each bind; setting the same shared listener replaces the
            // previous one, so repeated binds do not stack handlers.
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
