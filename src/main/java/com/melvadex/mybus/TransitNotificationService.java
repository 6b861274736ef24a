/*
 * Runs a foreground service that keeps one ongoing notification, id 54321, current for a list of
 * TripSummary legs. It vibrates once when the first leg's departure is within the chosen number of
 * minutes. onStartCommand reads the legs and lead time from the intent, posts the notification and
 * starts a Timer that calls refreshTransits at once and then every minute. Each refresh asks
 * MyBusApi for departure and arrival info of every leg, rebuilds the headline and detail text,
 * reposts the notification and checks the alarm. The service stops itself once nothing is left
 * ahead; onDestroy cancels the timers.
 */
package com.melvadex.mybus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.bus.api.MyBusApi;
import app.mybus.ui.Departure;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TransitNotificationService extends Service {

    /**
     * Set once the vibration has run, so later refreshes of this service instance never vibrate
     * again.
     */
    private boolean alarmFired = false;

    /**
     * Lead time in minutes, read from the intent extra alarm_minutes_before_departure.
     */
    private int alarmMinutes;
    private List transits;
    /**
     * Headline and details are rebuilt by each refresh and shown as the notification title and big
     * text.
     */
    private String headline;
    private String details;
    /**
     * Calls refreshTransits every minute on the Timer's own background thread.
     */
    private Timer timer;
    private Timer refreshTimer;
    private NotificationManager notificationManager;


    /**
     * Builds the ongoing, max-priority reminder whose single action broadcasts to
     * TransitNotificationReceiver with request code 123. FLAG_UPDATE_CURRENT makes every rebuild
     * reuse that same PendingIntent and refresh its extras.
     */
    private Notification buildNotification(String header, String  msg) {

        Intent intent = new Intent(this, TransitNotificationReceiver.class);
        intent.putExtra("REQUEST_CODE_CANCEL", 123);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 123, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().setBigContentTitle(header).bigText(msg);

        NotificationCompat.Builder builder;
        // From Android O the builder takes the channel id, which must equal the id registered in
        // createChannel. Older versions use the builder without a channel and a different action
        // icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, "notifications_channel")
                    .setSmallIcon(R.drawable.ic_notofication_bus)
                    .setContentTitle(header)
                    .setContentText(msg)
                    .setStyle(bigStyle)
                    .setOngoing(true)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .addAction(android.R.drawable.ic_menu_directions, getString(R.string.cancel), pendingIntent);
        } else {
            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notofication_bus)
                    .setContentTitle(header)
                    .setContentText(msg)
                    .setStyle(bigStyle)
                    .setOngoing(true)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.cancel), pendingIntent);
        }

        return builder.build();
    }


    /**
     * The service is started, not bound; returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Vibrates if now is past departure time minus the lead time. Example: minutes 5, leftSecs 240
     * gives alarmAt = now + 240000 - 300000 = now - 60000, which is before now, so it fires. With
     * leftSecs 400, alarmAt is now + 100000, so nothing happens until a later refresh.
     */
    private void alarmIfDue(int leftSecs, int minutes) {
        long alarmTimeMinsAhead = 1000 * 60 * minutes;
        Calendar now = Calendar.getInstance();
        long timeNowMillis = now.getTimeInMillis();
        Calendar alarmAt = (Calendar) now.clone();
        alarmAt.setTimeInMillis(alarmAt.getTimeInMillis() + leftSecs * 1000 - alarmTimeMinsAhead);
        if (alarmAt.getTimeInMillis() < timeNowMillis) {
            Log.d("NotificationService", "fire ALAAARM!");
            alarmFired = true;
            // Waveform in milliseconds, alternating off and on and starting with 0 ms off; the -1
            // below plays it once without repeating.
            long[] pattern = { 0, 400, 800, 600, 800, 800, 800, 1000 };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect vibEffect = VibrationEffect.createWaveform(pattern, -1);
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(vibEffect);
            } else {
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(pattern, -1);
            }

        }
    }


    /**
     * Registers the channel with HIGH importance under the same id the Android O and later builder
     * uses.
     */
    private void createChannel() {
        CharSequence name = getString(R.string.channel_name_notifications);
        String description = getString(R.string.channel_name_notifications_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel("notifications_channel", name, importance);
        channel.setDescription(description);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }


    private void refreshTransits() {

        Log.d("NotificationService", String.format("---> startEveryMinTask"));

        // Any refreshTimer is cancelled and dropped before each rebuild.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        // Stays true only if no leg has a departure or arrival still ahead and every lookup
        // answered; the service then stops itself below.
        boolean goHome = true;
        // Only the first leg is checked for the alarm. This flag turns true after the first pass
        // whether or not the check ran.
        boolean alarmCheckedDue = false;
        // Both strings start empty on each run, so old text never carries over.
        headline = "";
        details = "";

        Iterator i = transits.iterator();

        while (i.hasNext()) {
            TripSummary trip = (TripSummary)i.next();

            // departure stop

            Departure  depart;

            try {
                depart = MyBusApi.getInstance(this).getDepartureInfo(trip.date, trip.fromStopId, trip.tripId);
            } catch (Exception e) {
                depart = null;
                e.printStackTrace();
                // A failed lookup tells nothing of the trip, so the service asks again next run.
                goHome = false;
            }

            // Placeholder time shown when the lookup throws or finds nothing; such a stop counts as
            // having nothing ahead.
            String departTime = (depart != null) ? depart.getTimeText() : "??:??";
            int departLeft = (depart != null) ? depart.getSecondsLeft() : 0;
            Log.d("NotificationService", String.format("---> %s - %s (%d secs to go)", trip.fromStopName, departTime, departLeft));

            // arrival stop

            Departure arrive;

            try {
                arrive = MyBusApi.getInstance(this).getDepartureInfo(trip.date, trip.toStopId, trip.tripId);
            } catch (Exception e) {
                arrive = null;
                e.printStackTrace();
                goHome = false;
            }

            String arriveTime = (arrive != null) ? arrive.getTimeText() : "??:??";
            int arriveLeft = (arrive != null) ? arrive.getSecondsLeft() : 0;
            Log.d("NotificationService", String.format("---> %s - %s (%d secs to go)", trip.toStopName, arriveTime, arriveLeft));

            // The headline comes from the first leg that still has something ahead, with departure
            // preferred. If leg one has departLeft 0 but arriveLeft 300, the headline shows the
            // arrival time, and later legs cannot overwrite it.
            if (headline.isEmpty()) {
                if (departLeft > 0) {
                    headline = String.format("%s - %s", getString(R.string.planner_departure), departTime);
                    goHome = false;
                } else if (arriveLeft > 0) {
                    headline = String.format("%s - %s", getString(R.string.planner_arrival), arriveTime);
                    goHome = false;
                }
            }

            if ((departLeft > 0) || (arriveLeft > 0)) {
                // At least one of the two lookups answered here.
                Departure line = (depart != null) ? depart : arrive;

                String vehicleType;
                // Codes A, R and T select the vehicle_bus, vehicle_trol and vehicle_tram strings;
                // any other code shows the generic route label.
                switch (line.getVehicleType()) {
                    case "A":
                        vehicleType = getString(R.string.vehicle_bus);
                        break;
                    case "R":
                        vehicleType = getString(R.string.vehicle_trol);
                        break;
                    case "T":
                        vehicleType = getString(R.string.vehicle_tram);
                        break;
                    default:
                        vehicleType = getString(R.string.route);
                }

                // Each leg with something ahead adds a three-line block followed by a blank line.
                details += String.format("%s %s\n", vehicleType, line.getLineName());
                details += String.format("%s %s\n", departTime, trip.fromStopName);
                details += String.format("%s %s\n\n", arriveTime, trip.toStopName);
            }

            if (!alarmCheckedDue) {
                // A failed lookup gives no departure time to be due against.
                if (!alarmFired && depart != null) {
                    alarmIfDue(departLeft, alarmMinutes);
                }
                alarmCheckedDue = true;
            }
        }

        // Trimming drops the blank line left after the last leg block.
        headline = headline.trim();
        details = details.trim();

        Notification notification = buildNotification(headline, details);
        // This uses the same id as startForeground, so it replaces the foreground notification
        // rather than adding a second one.
        notificationManager.notify(54321, notification);

        // stopForeground(true) removes the notification before the service stops.
        if (goHome) {
            stopForeground(true);
            stopSelf();
        }

    }


    @Override
    public void onDestroy() {

        Log.d("NotificationService", "---> onDestroy");

        // Cancelling both timers ends the minute refresh; otherwise the Timer thread would keep
        // calling refreshTransits after destroy.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("NotificationService", "---> onStartCommand");

        // Without extras there are no legs to watch, so the service stops at once.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.d("NotificationService", "extras are null");
            stopSelf();
        } else {

            transits = (List) intent.getExtras().getSerializable("transits");
            alarmMinutes = intent.getExtras().getInt("alarm_minutes_before_departure");

            // On Android O and later the channel must exist before anything is posted to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel();
            }

            // This first post uses whatever headline and details hold before any refresh has run.
            Notification notification = buildNotification(headline, details);

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(54321, notification);

            // Promotes the service to foreground under the same id that each refresh reposts.
            startForeground(54321, notification);

            timer = new Timer();
            // An initial delay of 0 runs the first refresh immediately, then every 60000 ms.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    refreshTransits();
                }
            }, 0, 1000 * 60); // 1 min

        }

        // If the system kills the service, it is not recreated without a new start intent.
        return Service.START_NOT_STICKY;
    }
}
