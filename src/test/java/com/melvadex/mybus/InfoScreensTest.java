/*
 * Opens the info screens under Robolectric and checks what each shows: the what's-new list and the
 * rules for closing it, the city info that MainActivity starts after a city change, and the
 * screens behind the menu buttons, each built from the intent MainActivity started.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.mybus.ui.AppSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /** What's new lists the changelog; Back is blocked and OK (wired in the layout) closes it. */
    @Test public void whatsNewClosesOnlyWithOk() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhatsNewActivity.class)
                .putExtra("latestVersionNr", "2.8.3");
        WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class, intent).setup().get();
        // 66 rows are expected, so this count must change whenever the changelog gains or loses an
        // entry.
        assertEquals(66, activity.getListView().getAdapter().getCount());

        // Back is sent straight to onKeyDown, and the activity must stay open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.bOk).performClick();
        assertTrue(activity.isFinishing());
    }

    /** After a city change the city info lists the city's features; the menu opens about, privacy,
     *  feedback and the city screens, each with its text. */
    @Test public void cityInfoAndMenuInfoScreens() throws Exception {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // City 53 with the show-city-info flag set makes MainActivity start CityInfoActivity and
        // clear the flag.
        settings.setCityId(53);
        settings.setShowCityInfo(true);
        TimetableTestDb.install(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent cityInfo = null;
        // Drains every intent MainActivity started and keeps the one for CityInfoActivity.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && CityInfoActivity.class.getName().equals(i.getComponent().getClassName())) cityInfo = i;
        }
        assertNotNull(cityInfo);
        assertFalse(settings.isShowCityInfo());
        CityInfoActivity info = Robolectric.buildActivity(CityInfoActivity.class, cityInfo).setup().get();
        ListView list = info.getListView();
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.tvTitle);
        assertEquals(CityRegistry.getInstance(main).getCityById(53).getOfflineTitle(), first.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable, which the first row must have.
        assertNotNull(first.getCompoundDrawables()[0]);

        // The two arrays pair by index: each button's screen must fill the text view at the same
        // position.
        int[] buttons = {R.id.bAbout, R.id.bPrivacyPolicy, R.id.bFeedback, R.id.bZilinaKupBilet, R.id.bZilinaDanePrzewoznika};
        int[] texts = {R.id.tvAbout1, R.id.tvInfoText, R.id.tvInfoText, R.id.tvInfoText, R.id.tvInfoText};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            // Robolectric only records the start, so the screen is built from the recorded intent
            // through its class name.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            assertTrue(((TextView) screen.findViewById(texts[i])).getText().length() > 0);
        }
    }
}
