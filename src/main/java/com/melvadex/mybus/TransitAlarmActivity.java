/*
 * Lets the user choose how many minutes ahead to be warned for the transit legs passed in the
 * intent under "transits". OK hands that list and the chosen minutes to TransitUtils and closes
 * the screen; Cancel only closes it.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;

import java.util.List;

public class TransitAlarmActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.transit_alarm);

        final List transits = (List) getIntent().getExtras().getSerializable("transits");

        final NumberPicker picker = findViewById(R.id.npMinutes);
        // The picked value becomes the warning lead time in minutes: 1 to 60, starting at 5.
        picker.setMinValue(1);
        picker.setMaxValue(60);
        picker.setValue(5);

        Button cancelButton = findViewById(R.id.bCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button okButton = findViewById(R.id.bOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int minutes = picker.getValue();
                // The stop call comes before the start call, then the activity finishes.
                TransitUtils.stopTransitService(TransitAlarmActivity.this);
                TransitUtils.startTransitNotification(TransitAlarmActivity.this, transits, minutes);
                finish();
            }
        });

    }

}
