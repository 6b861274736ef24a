/*
 * Shows a fixed list of change notes, each pairing a heading string with a body string from
 * resources, along with buttons that open the changelog and FAQ pages and a button that closes the
 * screen. onCreate builds the list in the order the entries are added and binds it through
 * WhatsNewAdapter, while onClick dispatches on the clicked view's id. onKeyDown swallows the back
 * key, so the screen is left through the OK button rather than back. For one city id, the two web
 * buttons are made invisible.
 */
package com.melvadex.mybus;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.mybus.ui.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener itself; onClick below handles views by their id.
 */
public class WhatsNewActivity extends ListActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
       	super.onCreate(savedInstanceState);
        // Requests a 32-bit RGBA window surface; together with FLAG_DITHER this reduces colour
        // banding in gradients.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        // Has to run before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.whats_new_list);
        
        
    	//get views
        Button faqButton = findViewById(R.id.bFaq);
        Button wwwButton = findViewById(R.id.bWww);
        
        //no FAQ and changelog links for this city
        if (AppSettings.getInstance(this).getCityId() == 40) {
        	// INVISIBLE rather than GONE keeps the buttons' space in the layout, so the views
        	// around them do not shift.
        	faqButton.setVisibility(View.INVISIBLE);
        	wwwButton.setVisibility(View.INVISIBLE);
        }
        
    	//get param value
    	Bundle args = this.getIntent().getExtras();
    	String latestVersionNr = args.getString("latestVersionNr");		

    	//set title
        TextView tv = findViewById(R.id.tvTitle);
        tv.setText(getResources().getString(R.string.whats_new_in_versions));
        
        
        // Each item pairs a heading resource with a body resource of the same name plus an "a"
        // suffix, and the flag is passed as true for every entry.
        List<WhatsNewItem> data = new ArrayList<WhatsNewItem>();

        // Entries appear in the list in the order they are added here, so a note meant to show
        // first goes at the top of this block.
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_8_3), getResources().getString(R.string.whats_new_2_8_3a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_8_2), getResources().getString(R.string.whats_new_2_8_2a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_8_1), getResources().getString(R.string.whats_new_2_8_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_8_0), getResources().getString(R.string.whats_new_2_8_0a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_7_7), getResources().getString(R.string.whats_new_2_7_7a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_7_6), getResources().getString(R.string.whats_new_2_7_6a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_7_5), getResources().getString(R.string.whats_new_2_7_5a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_7_4), getResources().getString(R.string.whats_new_2_7_4a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_7_2), getResources().getString(R.string.whats_new_2_7_2a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_7_1), getResources().getString(R.string.whats_new_2_7_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_6_10), getResources().getString(R.string.whats_new_2_6_10a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_6_3), getResources().getString(R.string.whats_new_2_6_3a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_6_2), getResources().getString(R.string.whats_new_2_6_2a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_6_1), getResources().getString(R.string.whats_new_2_6_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_5_17), getResources().getString(R.string.whats_new_2_5_17a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_5_16), getResources().getString(R.string.whats_new_2_5_16a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_5_12), getResources().getString(R.string.whats_new_2_5_12a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_5_11), getResources().getString(R.string.whats_new_2_5_11a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_5_10), getResources().getString(R.string.whats_new_2_5_10a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_5_9), getResources().getString(R.string.whats_new_2_5_9a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_5_3), getResources().getString(R.string.whats_new_2_5_3a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_5), getResources().getString(R.string.whats_new_2_5a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_4_20), getResources().getString(R.string.whats_new_2_4_20a), true));
        // Every call goes through getResources().getString, so each text is resolved in the
        // current locale when the screen is created.
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_4_15), getResources().getString(R.string.whats_new_2_4_15a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_4_14), getResources().getString(R.string.whats_new_2_4_14a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_4_13), getResources().getString(R.string.whats_new_2_4_13a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_4_12), getResources().getString(R.string.whats_new_2_4_12a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_4_9), getResources().getString(R.string.whats_new_2_4_9a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_4_8), getResources().getString(R.string.whats_new_2_4_8a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_4_7), getResources().getString(R.string.whats_new_2_4_7a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_4_6), getResources().getString(R.string.whats_new_2_4_6a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_4_4), getResources().getString(R.string.whats_new_2_4_4a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_4_3), getResources().getString(R.string.whats_new_2_4_3a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_4_2), getResources().getString(R.string.whats_new_2_4_2a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_4_1), getResources().getString(R.string.whats_new_2_4_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_4), getResources().getString(R.string.whats_new_2_4a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_3_16), getResources().getString(R.string.whats_new_2_3_16a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_3_15), getResources().getString(R.string.whats_new_2_3_15a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_3_14), getResources().getString(R.string.whats_new_2_3_14a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_3_13), getResources().getString(R.string.whats_new_2_3_13a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_3_12), getResources().getString(R.string.whats_new_2_3_12a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_3_11), getResources().getString(R.string.whats_new_2_3_11a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_3_10), getResources().getString(R.string.whats_new_2_3_10a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_3_9), getResources().getString(R.string.whats_new_2_3_9a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_3_8), getResources().getString(R.string.whats_new_2_3_8a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_3_7), getResources().getString(R.string.whats_new_2_3_7a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_3_6), getResources().getString(R.string.whats_new_2_3_6a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_3_5), getResources().getString(R.string.whats_new_2_3_5a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_3_1), getResources().getString(R.string.whats_new_2_3_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_3), getResources().getString(R.string.whats_new_2_3a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_2_1), getResources().getString(R.string.whats_new_2_2_1a), true));
        // From here on the resource names carry an extra "_1" part, but the pairing rule is the
        // same: heading name, then that name with "a" appended.
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_1_22_1), getResources().getString(R.string.whats_new_2_1_22_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_1_21_1), getResources().getString(R.string.whats_new_2_1_21_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_1_20_1), getResources().getString(R.string.whats_new_2_1_20_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_1_19_1), getResources().getString(R.string.whats_new_2_1_19_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_1_18_1), getResources().getString(R.string.whats_new_2_1_18_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_1_17_1), getResources().getString(R.string.whats_new_2_1_17_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_1_16_1), getResources().getString(R.string.whats_new_2_1_16_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_1_15_1), getResources().getString(R.string.whats_new_2_1_15_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_1_14_1), getResources().getString(R.string.whats_new_2_1_14_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_1_13_1), getResources().getString(R.string.whats_new_2_1_13_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_1_12_1), getResources().getString(R.string.whats_new_2_1_12_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_1_11_1), getResources().getString(R.string.whats_new_2_1_11_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_1_10_1), getResources().getString(R.string.whats_new_2_1_10_1a), true));
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_1_9_1), getResources().getString(R.string.whats_new_2_1_9_1a), true));
        // The last entry added is shown at the bottom of the list.
        data.add(new WhatsNewItem(getResources().getString(R.string.whats_new_2_1_8_1), getResources().getString(R.string.whats_new_2_1_8_1a), true));
        
        // WhatsNewAdapter renders each item with the whats_new_list_item layout.
        WhatsNewAdapter adapter = new WhatsNewAdapter(this, R.layout.whats_new_list_item, data);
		
        // ListActivity binds this adapter to the ListView with the id android:id/list, which the
        // whats_new_list layout must contain.
        setListAdapter(adapter);
    }
    
    
    @Override
    public void onClick(View v) {
    	// Declared once and assigned in whichever case builds an intent.
    	Intent intent;
    	
        // Any view id not listed below falls through the switch and does nothing.
        switch (v.getId()) {
        case R.id.bWww:
            // The changelog address comes from a string resource, and ACTION_VIEW lets the system
            // choose an app that handles the URI.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_www_changelog)));            
            // NEW_TASK starts the viewer in a task of its own, and RESET_TASK_IF_NEEDED applies
            // task resetting when an existing task is brought forward.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            break;
            
        case R.id.bFaq:
            // Launched the same way as the changelog case, but with the FAQ address resource.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_www_faq)));            
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            break;
            
        case R.id.bOk:
            // finish closes the screen; this is the exit that remains while the key handler below
            // blocks back.
            this.finish();
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Returning true marks the back key as consumed, so the default handling, which would finish
      // the activity, does not run.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
    	  //block the "back" button
    	  return true;
        }

        // Every other key goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
