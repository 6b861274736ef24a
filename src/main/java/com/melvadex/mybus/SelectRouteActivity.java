/*
 * Lets the user pick among the routes that serve a stop and returns the picks to the caller.
 * onCreate splits the bus_stop_routes extra, keeps only codes that TimetableDb resolves and lists
 * them as RouteItems. The submit button joins the routeName of each checked item and returns it as
 * selected_routes, together with the state of the notes-details checkbox, under RESULT_OK.
 */
package com.melvadex.mybus;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import app.db.TimetableDb;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectRouteActivity extends ListActivity implements View.OnClickListener {
	
	Button submitButton;
	List routes;
	RouteListAdapter routeSelectAdapter;
	CheckBox notesDetailsCheckBox;
	
	/**
	 * Indices into routes match adapter positions because the adapter was built over this same
	 * list.
	 */
	public void onClick(View view) {
	    switch (view.getId()) {
	        case R.id.bSubmit:
	            List selectedRoutes = new ArrayList();
	            for (int i = 0; i < routes.size(); i++) {
	                if (routeSelectAdapter.isItemChecked(i)) {
	                    selectedRoutes.add(((RouteItem) routes.get(i)).routeName);
	                }
	            }
	            Intent intent = new Intent();
	            intent.putExtra("selected_routes", TransitUtils.joinTrimmed(selectedRoutes));
	            intent.putExtra("notes_details", notesDetailsCheckBox.isChecked());
	            setResult(RESULT_OK, intent);
	            finish();
	    }
	}

	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getWindow().setFormat(PixelFormat.RGBA_8888);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	    setContentView(R.layout.select_route_list);
	    routes = new ArrayList();
	    // The launching intent must carry extras that include bus_stop_routes.
	    List busStopRoutes = TransitUtils.splitTrimmed(getIntent().getExtras().getString("bus_stop_routes"));
	    for (int i = 0; i < busStopRoutes.size(); i++) {
	       
			RouteData.Line route = TimetableDb.getInstance().getDirection((String) busStopRoutes.get(i));
	        // Codes with no matching route are dropped, so the list can be shorter than the input.
	        // For example, codes 5 and 7 with only 5 known give one row, labeled with the
	        // upper-cased route string followed by 5.
	        if (route != null) {
	            routes.add(new RouteItem(route.getCode(), getString(R.string.route).toUpperCase(Locale.getDefault()) + " " + route.getCode(), route.getName()));
	        }
	    }
	    routeSelectAdapter = new RouteListAdapter(this, R.layout.select_route_list_item, routes);
	    setListAdapter(routeSelectAdapter);
	    submitButton = findViewById(R.id.bSubmit);
	    submitButton.setOnClickListener(this);
	    notesDetailsCheckBox = findViewById(R.id.cbNotesDetails);
	}
}
