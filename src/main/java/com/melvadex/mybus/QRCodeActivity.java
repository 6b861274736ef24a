/*
 * Scans a QR code with the ZXing intent integration and opens the timetable of the bus stop id it
 * finds. The button starts the scanner with request code 1, and onActivityResult passes on only
 * successful results with that code. The result is parsed first with a city-specific rule, then
 * with a generic "id=" rule.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import app.mybus.ui.AppSettings;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class QRCodeActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        setContentView(R.layout.qr_code);

        Button bQRScan = findViewById(R.id.bQRScan);
        bQRScan.setOnClickListener(view -> startScanner());
    }

    /**
     * Accepts QR codes only, allows rotation, and shows no prompt and plays no beep. Request code
     * 1 must match the check in onActivityResult.
     */
    private void startScanner() {
        new IntentIntegrator(this)
                .setRequestCode(1)
                .setDesiredBarcodeFormats("QR_CODE")
                .setOrientationLocked(false)
                .setPrompt("")
                .setBeepEnabled(false)
                .initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled scans and other request codes are ignored, and the activity stays open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
            handleScanResult(result);
        }
    }

    private void handleScanResult(IntentResult result) {
        String content;
        int busStopId = 0;

        // An empty result shows a toast and closes the activity.
        if (result == null || result.getContents() == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.qr_content_null), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        content = result.getContents();
        Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
        // Only city 27 has its own rule: the last segment after "/" must be a whole integer, so
        // "a/stop/1234" gives 1234. Cities 19, 25 and all others fall through to the "id=" rule.
        switch(AppSettings.getInstance(this).getCityId()) {
            case 19:
                break;
            case 25:
                break;
            case 27:
                int idx;
                String[] parts = content.toLowerCase().split("/");
                if (parts.length > 1) {
                    idx = parts.length - 1;     // last element after /
                    try {
                        busStopId = Integer.parseInt(parts[idx]);
                    } catch (NumberFormatException ignored) {
                    }
                }
                break;
        }

        if (busStopId != 0) {
            TransitUtils.openTimetableById(this, busStopId);
        } else {
            // Matching is case-insensitive because the content is lowercased. The text after the
            // first "id=" must be a plain integer: "stop?id=88" gives 88, but "id=88&x=1" fails to
            // parse and stays 0.
            String[] parts = content.toLowerCase().split("id=");
            if (parts.length > 1) {
                try {
                    busStopId = Integer.parseInt(parts[1]);
                } catch (NumberFormatException ignored) {
                }
            }
            if (busStopId != 0) {
                TransitUtils.openTimetableById(this, busStopId);
            } else {
                // If no id is found, only a toast is shown and the activity stays open for another
                // scan.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.qr_content_not_valid), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
