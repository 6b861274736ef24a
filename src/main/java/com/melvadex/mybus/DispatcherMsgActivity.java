package com.melvadex.mybus;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AppCompatActivity;

import app.mybus.ui.DispatcherMessage;
import app.mybus.ui.DispatcherMsgFragment;
import app.mybus.ui.DispatcherMsgDataFragment;
import app.mybus.ui.DispatcherMsgList;

/**
 * Dispatcher messages are shown by the fragment tagged "list view", with data from the list held
 * by the retained fragment tagged "data provider", as in BusStopFavoritesListActivity.
 */
public class DispatcherMsgActivity extends AppCompatActivity {

    public DispatcherMsgList getMessageList() {
        return (DispatcherMsgList)((DispatcherMsgDataFragment)getSupportFragmentManager().findFragmentByTag("data provider")).getDataSource();
    }

    public void onMessageClick(int position) {
        DispatcherMessage message = getMessageList().getMessage(position);
        new AlertDialog.Builder(this)
                .setTitle(Html.fromHtml(message.getTitle()))
                .setMessage(Html.fromHtml(message.getMessage()))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void onMessageSwiped(int position) {

    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dispatcher_msg_activity);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(new DispatcherMsgDataFragment(), "data provider").commit();
            getSupportFragmentManager().beginTransaction().add(R.id.container, new DispatcherMsgFragment(), "list view").commit();
        }
    }
}
