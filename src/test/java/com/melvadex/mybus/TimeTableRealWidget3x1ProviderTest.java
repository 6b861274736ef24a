package com.melvadex.mybus;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.mybus.ui.AppSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeTableRealWidget3x1ProviderTest {

    /** J19: a new 3x1 widget loads (no city chosen yet: it says so), and tapping that message opens the app. */
    @Test public void updateLoadsAndMessageTapOpensApp() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(context).setCityId(0); // the app's singletons outlive a test
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(TimeTableRealWidget3x1Provider.class, R.layout.timetable_real_widget_3x1);

        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.tvNoCity).getVisibility());

        new TimeTableRealWidget3x1Provider().onReceive(context,
                new Intent(context, TimeTableRealWidget3x1Provider.class).setAction("com.melvadex.mybus.ACTION_BUTTON_RUN_MYBUS_3x1"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainLoaderActivity.class.getName(), started.getComponent().getClassName());
    }
}
