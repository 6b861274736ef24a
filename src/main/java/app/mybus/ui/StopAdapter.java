/*
 * Renders Departure rows for a list view. replaceItems swaps in new departures and invalidates the
 * list, and getView fills each row's route, direction, note icons and time. The vehicle type and
 * the delay pick the route background and the direction icon. Letters in the vehicle notes toggle
 * the icon views, but only when TimetableDb enables notes. The time state picks the colour of the
 * time text.
 */
package app.mybus.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvadex.mybus.R;

import java.util.ArrayList;
import java.util.List;

import app.db.TimetableDb;

public class StopAdapter extends ArrayAdapter {
	private Context context;
	private int itemLayout;
	private List items;


	/**
	 * Starts with an empty list owned by the adapter; replaceItems later refills that same list.
	 */
	public StopAdapter(Context context, int itemLayout) {
		this(context, itemLayout, new ArrayList());
	}
	
	public StopAdapter(Context context, int itemLayout, ArrayList items) {
		super(context, itemLayout, items);
		// The adapter keeps the very list it handed to ArrayAdapter, so clearing and adding to
		// items changes what getItem and getCount return.
		this.items = items;
		this.context = context;
		this.itemLayout = itemLayout;
	}

	public void replaceItems(List data) {
		items.clear();
		// Each element is cast to Departure, so data must hold only Departure objects. A null data
		// list throws as the loop starts.
		for (Departure d : (List<Departure>)data) {
			items.add(d);
		}
		// Tells the list view that the old data is no longer valid, after the whole contents have
		// been replaced.
		notifyDataSetInvalidated();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(this.itemLayout, null);
		}

		// A null entry returns the row as inflated or recycled, without updating any of its views.
		Departure departure = (Departure)getItem(position);
		if (departure == null) {
			return v;
		}

		TextView tvRoute = v.findViewById(R.id.tvRoute);
		if (tvRoute != null) {
			tvRoute.setText(departure.getLineName().trim());

			// Types are trimmed first, so " R" matches too. Type R and type T both get
			// button_route_t_gradient, and any other type gets button_route_a_gradient.
			if (departure.getVehicleType().trim().equals("R")){
				tvRoute.setBackgroundResource(R.drawable.button_route_t_gradient);
            }else if (departure.getVehicleType().trim().equals("T")){
                tvRoute.setBackgroundResource(R.drawable.button_route_t_gradient);
            }else{
				tvRoute.setBackgroundResource(R.drawable.button_route_a_gradient);
            }
		}

		TextView tvDirection = v.findViewById(R.id.tvDirection);
		if (tvDirection != null) {
			tvDirection.setText(departure.getDirection().trim());

			// The left icon depends on type and delay. R uses trol_simple, T uses tram_simple and
			// any other type bus_simple, each green when delay is not 0 and white when it is 0.
			if ((departure.getVehicleType().trim().equals("R")) && (departure.getDelay() != 0)){
                 tvDirection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.trol_simple_green, 0, 0, 0);
            }else if ((departure.getVehicleType().trim().equals("R")) &&  (departure.getDelay() == 0)){
                 tvDirection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.trol_simple_white, 0, 0, 0);
            }else if ((departure.getVehicleType().trim().equals("T")) &&  (departure.getDelay() != 0)){
                 tvDirection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tram_simple_green, 0, 0, 0);
            }else if ((departure.getVehicleType().trim().equals("T")) &&  (departure.getDelay() == 0)){
                 tvDirection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tram_simple_white, 0, 0, 0);
            }else if (departure.getDelay() != 0){
                 tvDirection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus_simple_green, 0, 0, 0);
            }else{
                 tvDirection.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus_simple_white, 0, 0, 0);
            }
		}

		// Read once per row. When it is false, every note icon below is hidden whatever the notes
		// say.
		boolean canShowVehicleNotes = TimetableDb.getInstance().isVehicleNotesEnabled();

		ImageView ivAirConditioning = v.findViewById(R.id.ivAirConditioning);
		if (ivAirConditioning != null) {
			// Each icon shows only when notes are enabled and the notes string contains that
			// icon's letter. Notes "KB", for example, show ivAirConditioning and ivTicketMachine
			// and hide the other four.
			boolean show = canShowVehicleNotes
                    && departure.getVehicleNotes() != null && departure.getVehicleNotes().contains("K");
			ivAirConditioning.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		ImageView ivWheelChair = v.findViewById(R.id.ivWheelChair);
		if (ivWheelChair != null) {
            boolean show = canShowVehicleNotes
                    && departure.getVehicleNotes() != null && departure.getVehicleNotes().contains("N");
			ivWheelChair.setVisibility(show ? View.VISIBLE : View.GONE);
		}

        ImageView ivTicketMachine = v.findViewById(R.id.ivTicketMachine);
        if (ivTicketMachine != null) {
            boolean show = canShowVehicleNotes
                    && departure.getVehicleNotes() != null && departure.getVehicleNotes().contains("B");
            ivTicketMachine.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        ImageView ivKrgBankCardPayment = v.findViewById(R.id.ivKrgBankCardPayment);
        if (ivKrgBankCardPayment != null) {
            boolean show = canShowVehicleNotes
                    && departure.getVehicleNotes() != null && departure.getVehicleNotes().contains("Z");
            ivKrgBankCardPayment.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        ImageView ivBicycleTransport = v.findViewById(R.id.ivBicycleTransport);
        if (ivBicycleTransport != null) {
            boolean show = canShowVehicleNotes
                    && departure.getVehicleNotes() != null && departure.getVehicleNotes().contains("R");
            ivBicycleTransport.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        ImageView ivElectricVehicle = v.findViewById(R.id.ivElectricVehicle);
        if (ivElectricVehicle != null) {
            boolean show = canShowVehicleNotes
                    && departure.getVehicleNotes() != null && departure.getVehicleNotes().contains("E");
            ivElectricVehicle.setVisibility(show ? View.VISIBLE : View.GONE);
        }

		TextView tvTime = v.findViewById(R.id.tvTime);
		if (tvTime != null) {
			tvTime.setText(departure.getTimeText().trim());

			// Time state 1 shows red, 2 shows dark green, and any other value black. The colour is
			// set in every case because rows are recycled.
			switch (departure.getTimeState()) {
			case 1:
				tvTime.setTextColor(Color.RED);
				break;
			case 2:
				tvTime.setTextColor(Color.rgb(0, 100, 9));
				break;
			default:
				tvTime.setTextColor(Color.BLACK);
				break;
			}
		}

		String departureNote = departure.getNote();

		// A non-empty note puts the warning icon to the left of the time. A null or empty note
		// clears the icon, so a recycled row does not keep an old warning.
		if((departureNote == null) || (departureNote.length() == 0)){
			 tvTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}else{
			 tvTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
		}

		return v;
	}
}
