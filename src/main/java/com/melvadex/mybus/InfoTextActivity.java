package com.melvadex.mybus;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Base of the plain info screens opened from the main menu: a title and one HTML text with
 * tappable links, as on the About screen.
 */
abstract class InfoTextActivity extends Activity {

	abstract int getTitleResId();

	abstract int getTextResId();

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.info_text);

		((TextView) findViewById(R.id.tvTitle)).setText(getTitleResId());
		TextView text = findViewById(R.id.tvInfoText);
		text.setText(Html.fromHtml(getString(getTextResId())));
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
