/*
 * Runs as a WorkManager job. It fetches dispatcher messages from MyBusApi and compares them with
 * the copy saved in TransitStore. Each message missing from the saved list gets a notification,
 * and the fetched list is then saved as the new baseline. All message notifications share one
 * group under a summary with the fixed id 10000, and on Android O and later the channel is created
 * before posting. Any exception is only printed, and the job still reports success.
 */
package com.melvadex.mybus.dispatcherMsg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.bus.api.MyBusApi;
import app.db.TransitStore;
import app.mybus.ui.DispatcherMessage;

import com.melvadex.mybus.R;

import java.util.List;

public class DownloadDispatcherMessagesWorker extends Worker {
    private final Context context;

    public DownloadDispatcherMessagesWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    /**
     * The BigTextStyle lets the full message show when expanded. On O and later the builder is
     * bound to "dispatcher_channel", which createChannel registers; older versions use the builder
     * without a channel.
     */
    private Notification buildNotification(String title, String text) {
        NotificationCompat.BigTextStyle notificationStyle =
                new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(title)
                        .bigText(text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return (new NotificationCompat.Builder(context, "dispatcher_channel"))
                    .setSmallIcon(R.drawable.ic_notofication_bus)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setGroup("dispatcher_group")
                    .setStyle(notificationStyle)
                    .build();
        } else {
            return (new NotificationCompat.Builder(context))
                    .setSmallIcon(R.drawable.ic_notofication_bus)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setGroup("dispatcher_group")
                    .setStyle(notificationStyle)
                    .build();
        }
    }

    /**
     * The summary has only an icon, the group key and the summary flag; it stands for all messages
     * posted to "dispatcher_group".
     */
    private Notification buildSummaryNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return (new NotificationCompat.Builder(context, "dispatcher_channel"))
                    .setSmallIcon(R.drawable.ic_notofication_bus)
                    .setGroup("dispatcher_group")
                    .setGroupSummary(true)
                    .build();
        }else{
            return (new NotificationCompat.Builder(context))
                    .setSmallIcon(R.drawable.ic_notofication_bus)
                    .setGroup("dispatcher_group")
                    .setGroupSummary(true)
                    .build();
        }
    }

    /**
     * The channel is silent and low importance with lights off, and vibration is enabled with the
     * pattern {0}. Creating a channel whose id already exists does not reset the user's settings
     * for it.
     */
    private void createChannel() {
        CharSequence channelName = context.getString(R.string.channel_name_dispatcher_news);
        String description = context.getString(R.string.channel_name_dispatcher_news_description);

        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel("dispatcher_channel", channelName, importance);
        channel.setDescription(description);
        channel.setVibrationPattern(new long[]{0});
        channel.enableVibration(true);
        channel.enableLights(false);
        channel.setSound(null, null);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * The summary is always reposted at id 10000. Each message is posted at 10000 plus its id, for
     * example message 7 at 10007, so a repeated message id replaces its earlier notification.
     */
    private void showNotifications(int id, String title, String text){
        Notification summaryNotification = buildSummaryNotification();
        Notification messageNotification = buildNotification(title,text);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(10000,summaryNotification);
        notificationManager.notify(10000+id,messageNotification);
    }

    @Override
    public Result doWork() {
        try {
            List<DispatcherMessage> currentMessages = MyBusApi.getInstance(context).getDispatcherMessages();
            List<DispatcherMessage> oldMessages = TransitStore.getInstance(context).getDispatcherMessages();
            for(DispatcherMessage msg: currentMessages){
                // A message counts as new when List.contains, through DispatcherMessage.equals,
                // finds no match in the saved list.
                if(!oldMessages.contains(msg)){
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // Runs before each new message's notification so the channel exists before
                        // notify is called.
                        createChannel();
                    }
                    showNotifications(msg.getId(),msg.getTitle(),msg.getMessage());
                }
            }
            // Saved only when the fetch and the loop finish without an exception; after a failure
            // the old list stays, and the same messages are compared again on the next run.
            TransitStore.getInstance(context).saveDispatcherMessages(currentMessages);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Success is returned even after a caught exception, so WorkManager does not retry this
        // run.
        return Result.success();
    }

}
