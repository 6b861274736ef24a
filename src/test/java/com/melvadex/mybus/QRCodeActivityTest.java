/*
 * A single test drives QRCodeActivity from the scan button to a result. It checks the intent the
 * screen starts for the scanner, then hands back two results through the shadow's receiveResult,
 * as the scanner would. A code carrying a stop id must open TimeTableTabActivity for that stop. A
 * code without one must start nothing and show a toast instead.
 */
package com.melvadex.mybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** A scanned stop code opens that stop's timetable; a code without a stop id is refused. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The scanned id must name a stop in the installed timetable for the timetable screen to
        // be opened.
        TimetableTestDb.install(context);
    }

    @Test
    public void scannedCodeOpensTheStopsTimetable() {
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        activity.findViewById(R.id.bQRScan).performClick();
        // The scan is started for a result, so it is read from the for-result queue, not from the
        // plain started activities.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is limited to QR codes through the SCAN_FORMATS extra.
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));

        // the scanner's result intent, as its CaptureActivity returns it
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://stops.example/stop?id=1").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // The stop id carried in the code's id parameter, 1, becomes the bus_stop_id extra of the
        // timetable screen.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimeTableTabActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("bus_stop_id", 0));

        // a code that names no stop only says so
        shadowOf(activity).clearNextStartedActivities();
        // Reuses the first scan intent, so the result is delivered as the answer to the same
        // request.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://stops.example/about").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // The earlier queue was cleared, so null here means this result started nothing at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(context.getString(R.string.qr_content_not_valid), ShadowToast.getTextOfLatestToast());
    }
}
