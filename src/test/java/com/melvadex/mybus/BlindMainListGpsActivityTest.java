package com.melvadex.mybus;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import app.mybus.ui.AppSettings;

import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlindMainListGpsActivityTest {

    /** J21: no speech failure is reported while the engine starts, and speech works again after the app was in the background. */
    @Test public void speechAfterStartAndAfterBackground() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setAppStartMode("BLIND");
        ActivityController<BlindMainListGpsActivity> controller = Robolectric.buildActivity(BlindMainListGpsActivity.class).setup();
        BlindMainListGpsActivity activity = controller.get();
        String failure = activity.getString(R.string.tts_cant_create);
        assertNotEquals(failure, ShadowToast.getTextOfLatestToast());
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // to the background (the process lifecycle reports ON_STOP after its delay) and back
        controller.pause().stop();
        ShadowLooper.idleMainLooper(Duration.ofSeconds(2));
        controller.restart().start().resume();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        controller.pause().resume();

        assertFalse(shadowOf(engine).isShutdown());
        assertTrue(shadowOf(engine).getSpokenTextList().contains(activity.getString(R.string.blind_welcome_mybus)));
    }
}
