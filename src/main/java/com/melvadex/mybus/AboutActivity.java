/*
 * Shows the about screen, rendering two HTML string resources into text views whose links open on
 * tap.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.WindowManager;
import android.widget.TextView;

public class AboutActivity extends Activity {

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.about);
		
		TextView link = findViewById(R.id.tvAbout1);
		link.setText(Html.fromHtml(getString(R.string.about1)));
		// Without the link movement method the anchors from the HTML are styled but do not react
		// to taps.
		link.setMovementMethod(LinkMovementMethod.getInstance());

		TextView moreInfo = findViewById(R.id.tvMoreInfo1);
		moreInfo.setText(Html.fromHtml(getString(R.string.more_info1)));
		moreInfo.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
}
