/*
 * Holds only static methods and no state. Most of them turn a bus stop or a route into an Intent
 * for another screen or app: timetable, map, navigation, calendar, email, home shortcut, or the
 * notification service. Several show a Toast when there is nothing to open or no app to handle it.
 * Stop comments and favorites are keyed by the current city id from AppSettings together with the
 * stop id, and are stored through TransitStore. The rest are comment and HTML dialogs, asset and
 * gzip reading, LatLng/Location conversion, comma-list splitting and joining, and duration
 * formatting.
 */
package com.melvadex.mybus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.IconCompat;

import com.google.android.gms.maps.model.LatLng;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import app.db.TimetableDb;
import app.db.TransitStore;
import app.mybus.ui.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public abstract class TransitUtils {
    /**
     * Stopping a service that is not running does nothing.
     */
    public static void stopTransitService(Context context) {
        Intent serviceIntent = new Intent(context, TransitNotificationService.class);
        context.stopService(serviceIntent);
    }

    /**
     * Vibrates count times for duration milliseconds each, sleeping 500 ms between calls but not
     * after the last. It blocks the calling thread for about (count - 1) × 500 ms, so a count of 3
     * blocks about 1 s. A count of zero or less does nothing. A failure in one round, including an
     * interrupted sleep, is printed and the loop goes on.
     */
    public static void vibrateRepeatedly(Context context, int duration, int count) {
        for (int i = 1; i <= count; i++) {
            try {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(duration);
                if (i < count) {
                    Thread.sleep(500);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Opens a calendar event editor prefilled for today at the departure time, one minute long,
     * with an alarm flag and a title naming the route and departure. Nothing is stored here; the
     * user saves the event in the editor.
     */
    public static void addCalendarEvent(Context context, String route, String departure) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        formatter.setLenient(false);
        Calendar startDate = Calendar.getInstance();

        int year = startDate.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives the 1-12 value the MM field expects.
        int month = startDate.get(Calendar.MONTH) + 1;
        int day = startDate.get(Calendar.DAY_OF_MONTH);

        // The departure is read as hours:minutes. Each part is left-padded to two digits and cut
        // to its first two characters, so "7:05" gives 7 h 5 min and "9:45*" gives 9 h 45 min.
        String[] split = departure.trim().split(":");

        int hours = 0;
        int minutes = 0;
        if (split.length > 0) {
            if (split[0].length() < 2) {
                split[0] = "0" + split[0];
            }
            if (split[1].length() < 2) {
                split[1] = "0" + split[1];
            }
            split[0] = split[0].substring(0, 2);
            split[1] = split[1].substring(0, 2);
            hours = Integer.parseInt(split[0]);
            minutes = Integer.parseInt(split[1]);
        }

        try {
            // Builds midnight of the current local date in the formatter's pattern, for example
            // "2024.03.09 00:00:00".
            String start = (year < 10 ? "0" + String.valueOf(year) : String.valueOf(year)) + "." +
                    (month < 10 ? "0" + String.valueOf(month) : String.valueOf(month)) + "." +
                    (day < 10 ? "0" + String.valueOf(day) : String.valueOf(day)) + " 00:00:00";
            Date date = formatter.parse(start);
            startDate.setTime(date);

            long startTime = startDate.getTimeInMillis();
            // For "7:05" the offset is 7 × 3,600,000 + 5 × 60,000 = 25,500,000 ms after midnight,
            // and the end time is 60,000 ms later.
            long defaultOffset = (hours * 60 * 60 * 1000) + (minutes * 60 * 1000);
            long endTime = startDate.getTimeInMillis() + defaultOffset + 60 * 1000;
            startTime = startTime + defaultOffset;


            // ACTION_EDIT with the event item type and the beginTime, endTime, title and hasAlarm
            // extras asks a calendar app to open its new-event editor. On a ParseException no
            // intent is sent and only the trace is printed.
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("beginTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("hasAlarm", 1);
            String eTitle = context.getResources().getString(R.string.route) + ": " + route + ", " + context.getResources().getString(R.string.departure) + ": " + departure;
            intent.putExtra("title", eTitle);

            context.startActivity(intent);

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }


    /**
     * Show comment dialog for <code>stop</code>
     */
    public static Dialog showCommentDialog(Context context, BusStop stop) {
        // The comment is read once when the dialog opens. Reading and saving both use the city id
        // captured here, so the save always targets the city current at opening.
        final int cityId = AppSettings.getInstance(context).getCityId();
        final String comment = TransitStore.getInstance(context).getStopComment(cityId, stop.getId());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialog = inflater.inflate(R.layout.form_edit_comment, null);
        final EditText input = dialog.findViewById(R.id.etComment);
        input.setText(comment);
        builder.setTitle(R.string.comment_edit)
                .setView(dialog);
        // Only OK saves; closing the dialog any other way keeps the stored comment. Both the store
        // and the passed BusStop are updated, so the caller's object matches the saved text, and
        // then the soft keyboard is closed.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String comment = input.getText().toString();
                TransitStore.getInstance(context).saveStopComment(cityId, stop.getId(), comment);
                stop.setComment(comment);
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        Dialog d = builder.create();
        if (d.getWindow() != null) {
            // ADJUST_RESIZE makes the dialog window shrink above the soft keyboard instead of
            // being covered by it.
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        d.show();
        // The dialog is already showing when returned, so the caller can keep it to dismiss it.
        return d;
    }

    /**
     * Favorites are stored per city. The toast is shown right after the store call, with no check
     * of its outcome.
     */
    public static void addFavorite(Context context, BusStop stop) {
        int cityId = AppSettings.getInstance(context).getCityId();
        TransitStore.getInstance(context).addFavoriteStop(stop, cityId);
        Toast.makeText(context, R.string.favorite_added, Toast.LENGTH_SHORT).show();
    }

    public static void removeFavorite(Context context, BusStop stop) {
        int cityId = AppSettings.getInstance(context).getCityId();
        TransitStore.getInstance(context).removeFavoriteStop(stop, cityId);
        Toast.makeText(context, R.string.favorite_removed, Toast.LENGTH_SHORT).show();
    }

    public static void openTimetableById(Context context, int busStopId) {
        // Checks for departures first, so this method never opens an empty timetable screen.
        // TimeTableTabActivity receives the stop id in the bus_stop_id extra.
        if (!TimetableDb.getInstance().hasDepartures(busStopId)) {
            Toast.makeText(context, R.string.no_departures, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(context, TimeTableTabActivity.class);
        intent.putExtra("bus_stop_id", busStopId);
        context.startActivity(intent);
    }

    /**
     * Same check and extra as openTimetableById, using the stop's id.
     */
    public static void openTimetableForStop(Context context, BusStop busStop) {
        if (!TimetableDb.getInstance().hasDepartures(busStop.getId())) {
            Toast.makeText(context, R.string.no_departures, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(context, TimeTableTabActivity.class);
        intent.putExtra("bus_stop_id", busStop.getId());
        context.startActivity(intent);
    }

    public static void openGoogleNavigation(Context context, BusStop stop) {
        // Builds a navigation URI of the form google.navigation:q=lat,lng&mode=w, where mode=w
        // asks for walking directions to the stop.
        String uri = "google.navigation:q=" + stop.getLocation().latitude + "," + stop.getLocation().longitude + "&mode=w";
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // FLAG_ACTIVITY_NEW_TASK lets this start even from a Context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("bus_stop_id", stop.getId());
            context.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(context, R.string.cant_start_app_google_nav, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * includedRoutes is a comma-separated list of route codes, so "4, 12" keeps only headers whose
     * code is exactly "4" or "12". includeNotes decides whether each bundle's notes follow its
     * departures.
     */
    public static void sendSchedule(Context context, BusStop busStop, final String includedRoutes, final boolean includeNotes) {
        final List<String> routesList = splitTrimmed(includedRoutes);
        StringBuilder text = new StringBuilder();
        List<RouteData.DayType> dayTypes = TimetableDb.getInstance().getDayTypes();
        // Without day types no timetable can be loaded, so no email is offered.
        if (dayTypes == null || dayTypes.size() == 0) {
            Toast.makeText(context, R.string.day_types_empty, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // "%%" in the resource is turned into "%" before String.format fills in the stop name
            // and then the stop number.
            String schedule = String.format(context.getString(R.string.send_schedule_title).replace("%%", "%"), busStop.getName(), busStop.getNumber());
            for (int i = 0; i < dayTypes.size(); i++) {
                // Loads one timetable per day type code.
                RouteData routeData = TimetableDb.getInstance().loadTimetable(busStop.getId(), dayTypes.get(i).getCode());
                if (routeData != null && routeData.getDayTypes().size() != 0) {
                    // Only the first day type of each loaded timetable is used.
                    RouteData.DayType day = (RouteData.DayType) routeData.getDayTypes().get(0);
                    text.append("[").append(day.name).append("]").append("\n\n");
                    ArrayList<RouteHeader> stopsList = new ArrayList<RouteHeader>();
                    ArrayList<ScheduleBundle> scheduleBundlesList = new ArrayList<ScheduleBundle>();
                    // fillRoute fills the two lists in parallel, so header k pairs with bundle k
                    // in the loop below.
                    RouteData.fillRoute(day, stopsList, scheduleBundlesList);
                    for (int k = 0; k < stopsList.size(); k++) {
                        RouteHeader header = stopsList.get(k);
                        ScheduleBundle scheduleBundle = scheduleBundlesList.get(k);
                        if (routesList.contains(header.code)) {
                            // Each matching route becomes a block: a "--- " line with the route
                            // word, code and direction, then the departures each followed by three
                            // spaces, then an optional notes line and a blank line.
                            text.append("--- ").append(context.getString(R.string.route)).append(" ").append(header.code).append(" - ").append(header.direction).append(":\n");
                            StringBuilder departures = new StringBuilder();
                            for (String departure : scheduleBundle.departures) {
                                departures.append(departure).append("   ");
                            }
                            text.append(departures.toString());
                            if (scheduleBundle.notes != null && includeNotes) {
                                text.append("\n").append(scheduleBundle.notes);
                            }
                            text.append("\n\n");
                        }
                    }
                }
            }

            // The recipient is left empty for the user to fill in. The email is still offered when
            // no route matched and the body is empty.
            String recipient = "";
            sendEmail(context, recipient, schedule, text.toString());
        }
    }
    
    /**
     * Asks the launcher to pin a shortcut labelled "Name - (Number)" that opens MainLoaderActivity
     * with action "show_ttr", the current city id and the stop id. A toast is shown when pinning
     * is not supported.
     */
    public static void createHomeShortcut(Context context, BusStop stop) {
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            int cityId = AppSettings.getInstance(context).getCityId();
            Intent shortcutIntent = new Intent(context, MainLoaderActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK with CLEAR_TASK replaces any existing task of the app, so the shortcut
            // always starts from MainLoaderActivity.
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcutIntent.putExtra("action", "show_ttr");
            shortcutIntent.putExtra("city_id", cityId);
            shortcutIntent.putExtra("bus_stop_id", stop.getId());

            final String stopName = stop.getName();
            final String stopNumber = stop.getNumber();
            final String shortcutLabel = stopName + " - (" + stopNumber + ")";
            // A random id on each call means pinning the same stop twice creates two shortcuts and
            // never updates an earlier one.
            String shortcutId = UUID.randomUUID().toString();

            ShortcutInfoCompat.Builder infoBuilder = new ShortcutInfoCompat.Builder(context, shortcutId);

            infoBuilder.setIntent(shortcutIntent);
            infoBuilder.setShortLabel(shortcutLabel);
            IconCompat busStopIcon = IconCompat.createWithResource(context, R.drawable.ic_launcher);
            infoBuilder.setIcon(busStopIcon);

            ShortcutManagerCompat.requestPinShortcut(context, infoBuilder.build(), null);
        } else {
            Toast.makeText(context, R.string.shortcut_no_device_support, Toast.LENGTH_SHORT).show();
        }
    }
    
    public static void openMapForStop(Context context, BusStop stop) {
        Intent intent = new Intent(context, MapBusStopActivity.class);
        intent.putExtra("mapMode", 4);
        intent.putExtra("centerMode", 4);
        intent.putExtra("bus_stop_id", stop.getId());
        context.startActivity(intent);
    }


    /**
     * Returns "" for a null context or a package the manager can't find; otherwise it returns
     * versionName as the system reports it.
     */
    public static String getAppVersionName(Context context) {
        if (context == null) return "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info != null) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * extraInfo is trimmed, and "A", "R" and "T" pick the bus, trolley and tram icons; any other
     * value gets the unknown-type icon. A new bitmap is decoded on each call, and extraInfo must
     * not be null.
     */
    public static Bitmap getVehicleIcon(Context context, BusStop busStop) {
        if (busStop.getExtraInfo().trim().equals("A")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.bus_simple_white);
        } else if (busStop.getExtraInfo().trim().equals("R")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.trol_simple_white);
        } else if (busStop.getExtraInfo().trim().equals("T")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.tram_simple_white);
        } else {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.bus_stop_type_unknown);
        }
    }

    public static Location toLocation(LatLng latLng) {
        // Uses an empty provider name and sets only latitude and longitude.
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    public static LatLng toLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Trims the caller's list in place, so the list must support set. For example, [" 4", "12 "]
     * becomes ["4", "12"] and the method returns "4,12".
     */
    public static String joinTrimmed(List<String> list) {
        for (int i = 0; i < list.size(); i++) {
            list.set(i, list.get(i).trim());
        }
        return String.join(",", list);
    }

    /**
     * The inverse of joinTrimmed. " 4, 12" gives ["4", "12"]. String.split drops trailing empty
     * parts, so "4,12," also gives two items, while "" gives one empty string.
     */
    public static List<String> splitTrimmed(String text) {
        String[] split = text.split(",");
        for (int i = 0; i < split.length; i++) {
            split[i] = split[i].trim();
        }
        // The list is fixed-size and backed by the array, so add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(split);
    }

    /**
     * Always shows a chooser. The single recipient is wrapped in the array that EXTRA_EMAIL
     * expects, and a toast replaces the chooser when no app can send.
     */
    public static void sendEmail(Context context, String recipient, String subject, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        try {
            context.startActivity(Intent.createChooser(intent,
                    context.getResources().getString(R.string.email_intent_choose)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getResources().getString(R.string.email_intent_none),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static void showVersion(Context context, TextView textView) {
        if (context != null && textView != null) {
            // The prefix and version are joined with no separator, so an empty version name leaves
            // only the prefix.
            String version = context.getResources().getString(R.string.version_short) + getAppVersionName(context);
            textView.setText(version);
        }
    }

    public static void showCurrentCityName(Context context, TextView textView) {
        if (context != null && textView != null) {
            // Any exception from the city lookup is printed and the TextView keeps its previous
            // text.
            try {
                int cityId = AppSettings.getInstance(context).getCityId();
                textView.setText(CityRegistry.getInstance(context).getCityById(cityId).getName());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * With isAsset, resId names a string resource that holds an asset file name, and the file's
     * bytes are decoded with the platform default charset. Otherwise the string resource itself is
     * the HTML.
     */
    public static void showHtmlDialog(Context context, int resId, boolean isAsset) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialog = inflater.inflate(R.layout.html_dialog, null);
        builder.setView(dialog);
        String dialogData = null;
        if (isAsset) {
            byte[] assetData = readAssetBytesByResId(context, resId);
            dialogData = assetData != null ? new String(assetData) : null;
        } else {
            dialogData = context.getString(resId);
        }
        TextView info = dialog.findViewById(R.id.tvHtml);
        if (dialogData == null) {
            info.setText(context.getString(R.string.file_info_cant_load));
        } else {
            info.setText(Html.fromHtml(dialogData));
        }
        // LinkMovementMethod makes the links in the HTML respond to taps.
        info.setMovementMethod(LinkMovementMethod.getInstance());
        // The empty listener is enough because an AlertDialog button dismisses the dialog by
        // itself.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * The caller owns and must close the stream. GZIPInputStream reads the gzip header in its
     * constructor, so data that is not gzip throws IOException here.
     */
    public static GZIPInputStream openGzipStream(byte[] data) throws IOException {
        return new GZIPInputStream(new ByteArrayInputStream(data, 0, data.length));
    }

    /**
     * Returns null when the asset named by the string resource can't be opened or read.
     */
    public static byte[] readAssetBytesByResId(Context context, int resId) {
        String fileName = context.getString(resId);
        return TransitUtils.readAssetBytes(context, fileName);
    }

    public static byte[] readAssetBytes(Context context, String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            // The buffer is sized from available() and filled by a single read. An IOException
            // yields null instead of being thrown.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return buffer;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The list must be Serializable at runtime, or the cast throws. The service gets it as
     * "transits" and the lead time as "alarm_minutes_before_departure".
     */
    public static void startTransitNotification(Context context, List list, int minutes) {
        Intent serviceIntent = new Intent(context, TransitNotificationService.class);
        serviceIntent.putExtra("transits", (Serializable) list);
        serviceIntent.putExtra("alarm_minutes_before_departure", minutes);

        // From Android 8.0 (API 26) a service started this way must call startForeground soon
        // after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * Seconds are dropped and hours are not capped, so 3725 gives "1:02" and 90000 gives "25:00".
     */
    public static String formatDuration(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        return String.format(Locale.getDefault(), "%d:%02d", hours, minutes);
    }

    public static String formatDurationWithSeconds(int totalSeconds) {
        // The sign is dropped first, so -3725 and 3725 both give "01:02:05". More than 99 hours
        // prints more than two hour digits.
        totalSeconds = Math.abs(totalSeconds);
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds - hours * 3600 - minutes * 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }
}
