package com.melvadex.mybus;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the 24 hours of the day as "HH:00-HH:59" and returns the tapped one, 0 to 23, in the
 * "hour" extra.
 */
public class SelectHourActivity extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_hour_list);

        List hours = new ArrayList();
        for (int i = 0; i < 24; i++) {
            String hourString = String.format(Locale.getDefault(), "%02d", i);
            hours.add(hourString + ":00-" + hourString + ":59");
        }
        setListAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, hours));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // List position i is hour i.
        Intent intent = new Intent();
        intent.putExtra("hour", position);
        setResult(RESULT_OK, intent);
        finish();
    }
}
