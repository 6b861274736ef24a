package com.melvadex.mybus;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "Cancel" action of the trip alarm notification: stops the notification service
 * and removes its notification.
 */
public class TransitNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("REQUEST_CODE_CANCEL", 0) == 123) {
            TransitUtils.stopTransitService(context);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(54321);
        }
    }
}
