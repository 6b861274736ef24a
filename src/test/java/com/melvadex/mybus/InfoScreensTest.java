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

    /** J5: what's new lists the changelog; Back is blocked and OK (wired in the layout) closes it. */
    @Test public void whatsNewClosesOnlyWithOk() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhatsNewActivity.class)
                .putExtra("latestVersionNr", "2.8.3");
        WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class, intent).setup().get();
        assertEquals(66, activity.getListView().getAdapter().getCount());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.bOk).performClick();
        assertTrue(activity.isFinishing());
    }

    /** J5: the menu opens about, privacy, feedback and the city screens; each shows its text. */
    @Test public void menuOpensInfoScreens() throws Exception {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setCityId(53);
        TimetableTestDb.install(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) { }

        int[] buttons = {R.id.bAbout, R.id.bPrivacyPolicy, R.id.bFeedback, R.id.bZilinaKupBilet, R.id.bZilinaDanePrzewoznika};
        int[] texts = {R.id.tvAbout1, R.id.tvInfoText, R.id.tvInfoText, R.id.tvInfoText, R.id.tvInfoText};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            assertTrue(((TextView) screen.findViewById(texts[i])).getText().length() > 0);
        }
    }

    /** J5: after a city is chosen the city info lists the city's features with their icons. */
    @Test public void cityInfoListsFeatures() {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setCityId(14);
        CityInfoActivity activity = Robolectric.buildActivity(CityInfoActivity.class).setup().get();
        ListView list = activity.getListView();
        assertEquals(4, list.getAdapter().getCount());
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.tvTitle);
        assertEquals(activity.getString(R.string.info_offline_full), title.getText().toString());
        assertNotNull(title.getCompoundDrawables()[0]);
    }
}
