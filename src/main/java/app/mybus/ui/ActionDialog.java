/*
 * Shows a titled list dialog of seven stop actions for an activity. Both menu variants share the
 * first six entries and differ only in the last. That entry offers removing the favorite when
 * favorite is true and adding it otherwise. Rows are drawn by ListItemAdapter with the
 * action_list_item layout. The caller's click listener receives the tapped row, so it must read
 * positions 0 to 6 in this order.
 */
package app.mybus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.melvadex.mybus.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ActionDialog {

	/**
	 * Builds and shows the dialog at once and returns nothing. The caller learns the choice only
	 * through onClickListener, whose which argument is the tapped row position, for example 0 for
	 * the timetable and 6 for the favorite toggle.
	 */
	public static void show(Activity activity, boolean favorite, String title,
                             DialogInterface.OnClickListener onClickListener) {


        List<ListItem> menu;

        // Only entry 6 depends on favorite. Its text and icon switch between favorite_remove and
        // favorite_add while its id stays 6, so one listener case can handle both states.
        if(favorite)
        {
            menu = Collections.unmodifiableList(Arrays.asList(
                    new ListItem(0, activity.getString(R.string.timetable_show), R.drawable.timetable_static_all),
                    new ListItem(1, activity.getString(R.string.send_schedule), R.drawable.email_black),
                    new ListItem(2, activity.getString(R.string.map_show), R.drawable.map_black),
                    new ListItem(3, activity.getString(R.string.navigate_to), R.drawable.navigate_black),
                    new ListItem(4, activity.getString(R.string.shortcut_add), R.drawable.shortcut_black),
                    new ListItem(5, activity.getString(R.string.comment_edit), R.drawable.comment_text_outline_black),
                    new ListItem(6, activity.getString(R.string.favorite_remove), R.drawable.favorite_remove_black)
            ));
        }
        else {
            menu = Collections.unmodifiableList(Arrays.asList(
                    new ListItem(0, activity.getString(R.string.timetable_show), R.drawable.timetable_static_all),
                    new ListItem(1, activity.getString(R.string.send_schedule), R.drawable.email_black),
                    new ListItem(2, activity.getString(R.string.map_show), R.drawable.map_black),
                    new ListItem(3, activity.getString(R.string.navigate_to), R.drawable.navigate_black),
                    new ListItem(4, activity.getString(R.string.shortcut_add), R.drawable.shortcut_black),
                    new ListItem(5, activity.getString(R.string.comment_edit), R.drawable.comment_text_outline_black),
                    new ListItem(6, activity.getString(R.string.favorite_add), R.drawable.favorite_add_black)
                    ));
        }

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(title);		
		// setAdapter makes this a list dialog. Tapping a row calls onClickListener with that row's
		// position and dismisses the dialog.
		builder.setAdapter(new ListItemAdapter(activity, R.layout.action_list_item, menu), onClickListener);		
		AlertDialog dialog = builder.create();
		dialog.show();
	}	
}
