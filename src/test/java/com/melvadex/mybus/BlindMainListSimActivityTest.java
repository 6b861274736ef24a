/*
 * Drives the blind-mode simulation screen under Robolectric and checks what it speaks, then checks
 * SpeechAnnouncer's number phrasing in Polish and in another language. The first test installs a
 * timetable, readies the speech engine by hand and picks distances from the stop's chooser dialog,
 * reading the shadow engine's spoken list. The second switches the JVM default locale and compares
 * formatted strings.
 */
package com.melvadex.mybus;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.Locale;

import app.mybus.ui.AppSettings;
import app.mybus.ui.SpeechAnnouncer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlindMainListSimActivityTest {

    /** The simulation screen speaks the distance to the stop, then at the stop its lines and next departures, and then that the stop was left. */
    @Test public void chosenDistancesSpeakStopAndDepartures() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        StandInCity city = new StandInCity(app, StandInCity.wednesday(10, 0));
        try {
            city.installTimetable(app);
            // Registers the default locale as available to the shadow engine and sets the blind
            // start mode before the screen is built.
            ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
            AppSettings.getInstance(app).setAppStartMode("BLIND");
            app.appStart();
            BlindMainListSimActivity activity = Robolectric.buildActivity(BlindMainListSimActivity.class,
                    new Intent(app, BlindMainListSimActivity.class)).setup().get();
            ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
            // Reports the engine as ready, as a real engine does through this listener.
            engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            TextView info = activity.findViewById(R.id.tvBusStopInfo);
            View speakButton = activity.findViewById(R.id.bSpeakDepartures);

            choose(info, 1); // 70 m
            assertTrue(info.getText().toString(), info.getText().toString().contains("Dworzec PKP"));
            // At 70 m the stop text names the stop and is exactly what was last spoken, and the
            // departures button stays hidden until the stop is reached.
            assertEquals(info.getText().toString(), engine.getLastSpokenText());
            assertEquals(View.INVISIBLE, speakButton.getVisibility());

            choose(info, 5); // 30 m
            String reached = info.getText().toString();
            String departures = app.getString(R.string.next_departures) + " : ";
            // The loop idles the main looper every 50 ms for up to 10 seconds until the last
            // spoken text starts with the departures prefix. On timeout it just ends, and the
            // assertion below fails with the last spoken text as its message.
            for (long end = System.currentTimeMillis() + 10000; !engine.getLastSpokenText().startsWith(departures)
                    && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            List<String> spoken = engine.getSpokenTextList();
            assertTrue(spoken.contains(reached));
            // The spoken order at the stop is the stop text, then the lines serving it, and at the
            // end the current time followed by the departure list starting with route 1.
            assertTrue(spoken.get(spoken.indexOf(reached) + 1).startsWith("Kursują linie autobusowe: 1"));
            assertTrue(engine.getLastSpokenText(), engine.getLastSpokenText().startsWith(departures + app.getString(R.string.route) + " 1 , "));
            String time = spoken.get(spoken.size() - 2);
            assertTrue(time, time.matches("Jest godzina \\d\\d:\\d\\d \\. "));
            assertTrue(activity.getListView().getAdapter().getCount() > 0);
            assertEquals(View.VISIBLE, speakButton.getVisibility());

            choose(info, 2); // 60 m
            // At 60 m the stop is left, so the zone-left phrase is spoken, the list empties and
            // the button hides again.
            assertTrue(engine.getSpokenTextList().contains(app.getString(R.string.blind_zone_left)));
            assertEquals(0, activity.getListView().getAdapter().getCount());
            assertEquals(View.INVISIBLE, speakButton.getVisibility());
        } finally {
            city.stop();
        }
    }

    /** The spoken numbers: metres with their Polish plural, minutes in Polish words with theirs, other languages plain. */
    @Test public void polishNumberWordsAndPlurals() {
        Locale before = Locale.getDefault();
        try {
            // The default locale is JVM-wide, so it is restored in finally for later tests.
            Locale.setDefault(new Locale("pl", "PL"));
            assertEquals("1 metr", SpeechAnnouncer.formatMeters(1));
            // For the plural forms, 1 takes metr, 23 ends in 3 outside the teens and takes metry,
            // and 13, 21 and 112 take metrów.
            assertEquals("23 metry", SpeechAnnouncer.formatMeters(23));
            assertEquals("13 metrów", SpeechAnnouncer.formatMeters(13));
            assertEquals("21 metrów", SpeechAnnouncer.formatMeters(21));
            assertEquals("112 metrów", SpeechAnnouncer.formatMeters(112));
            assertEquals("za mniej niż minutę", SpeechAnnouncer.formatMinutes("<1 min"));
            assertEquals("za minutę", SpeechAnnouncer.formatMinutes("1 min"));
            assertEquals("za dwanaście minut", SpeechAnnouncer.formatMinutes("12 min"));
            assertEquals("za dziesięć minut", words(SpeechAnnouncer.formatMinutes("10 min")));
            assertEquals("za siedemnaście minut", words(SpeechAnnouncer.formatMinutes("17 min")));
            assertEquals("za dwadzieścia dwie minuty", words(SpeechAnnouncer.formatMinutes("22 min")));
            assertEquals("za czterdzieści pięć minut", words(SpeechAnnouncer.formatMinutes("45 min")));
            // Outside Polish the numbers stay plain: metres keep a trailing space and minutes lose
            // their unit.
            Locale.setDefault(Locale.ENGLISH);
            assertEquals("25 ", SpeechAnnouncer.formatMeters(25));
            assertEquals("5", SpeechAnnouncer.formatMinutes("5 min"));
        } finally {
            Locale.setDefault(before);
        }
    }

    /**
     * Trims the text and collapses runs of whitespace, so the check does not depend on how the
     * number words are spaced.
     */
    private static String words(String spoken) {
        return spoken.trim().replaceAll("\\s+", " ");
    }

    /** A tap on the stop text opens the distance chooser; picks the item at the position. */
    private static void choose(TextView info, int position) {
        info.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        // Runs the tasks the choice posted to the main looper, so the screen's text, speech and
        // list are updated before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
