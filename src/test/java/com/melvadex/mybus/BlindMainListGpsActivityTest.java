package com.melvadex.mybus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import app.mybus.ui.AppSettings;

import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlindMainListGpsActivityTest {

    /** No speech failure is reported while the engine starts, and speech works again after the app was in the background. */
    @Test public void speechAfterStartAndAfterBackground() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        AppSettings.getInstance(app).setAppStartMode("BLIND");
        TimetableTestDb.install(app);
        // App's process-lifecycle callbacks are called as ProcessLifecycleOwner calls them (its one
        // instance per JVM stays attached to the first test's Application); appStop first ends an
        // engine an earlier test may have left.
        app.appStop();
        app.appStart();
        ActivityController<BlindMainListGpsActivity> controller = Robolectric.buildActivity(BlindMainListGpsActivity.class).setup();
        BlindMainListGpsActivity activity = controller.get();
        assertNotEquals(activity.getString(R.string.tts_cant_create), ShadowToast.getTextOfLatestToast());
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // to the background and back
        controller.pause().stop();
        app.appStop();
        app.appStart();
        controller.restart().start().resume();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        controller.pause().resume();

        assertFalse(shadowOf(engine).isShutdown());
        assertTrue(shadowOf(engine).getSpokenTextList().contains(activity.getString(R.string.blind_welcome_mybus)));
    }

    /** A long press on Back asks whether to leave blind mode; the screen stays, and Yes sets the online start mode. */
    @Test public void longBackAsksToLeaveBlindMode() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(app);
        settings.setAppStartMode("BLIND");
        app.appStart();
        TimetableTestDb.install(RuntimeEnvironment.getApplication());
        BlindMainListGpsActivity activity = Robolectric.buildActivity(BlindMainListGpsActivity.class).setup().get();

        long t = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        activity.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(new KeyEvent(t, t + 900, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));

        assertFalse(activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("ONLINE", settings.getAppStartMode());
    }
}
