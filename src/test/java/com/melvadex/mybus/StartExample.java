package com.melvadex.mybus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.mybus.ui.City;
import stubs.server.ScheduleServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (not a test): starts the stand-in services, points the JVM at them, launches the app from
 * the launcher under Robolectric, chooses the city in the chooser as a user does, lets the loader download the
 * timetable, then prints what the main screen shows and saves its picture to app/target/main-screen.png.
 * Run: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // as the platform does at start-up: the manifest's provider starts WorkManager and the process lifecycle
        Robolectric.setupContentProvider(InitializationProvider.class, "com.melvadex.mybus.androidx-startup");
        ScheduleServer server = ScheduleServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("com.melvadex.mybus", MainLoaderActivity.class.getName());
            Activity loader = Robolectric.buildActivity(MainLoaderActivity.class, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog cities = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ListAdapter adapter = cities.getListView().getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (((City) adapter.getItem(i)).getId() == server.getCityId()) {
                    shadowOf(cities).clickOnItem(i);
                }
            }
            long end = System.currentTimeMillis() + 30000;
            while (shadowOf(loader).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            Intent next = shadowOf(loader).getNextStartedActivity();
            if (next == null) {
                throw new IllegalStateException("the loader opened nothing");
            }
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            for (int id : new int[] {R.id.tvCityName, R.id.tvRjVersion, R.id.tvAppMode, R.id.tvAppVersion}) {
                System.out.println(((TextView) main.findViewById(id)).getText());
            }
            View screen = main.getWindow().getDecorView();
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
