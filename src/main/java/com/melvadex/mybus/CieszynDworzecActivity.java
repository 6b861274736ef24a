/*
 * Supplies the title and HTML text resources InfoTextActivity shows for the Cieszyn bus station.
 */
package com.melvadex.mybus;

/**
 * Cieszyn: bus station (main menu).
 */
public class CieszynDworzecActivity extends InfoTextActivity {

	@Override int getTitleResId() {
		return R.string.cieszyn_dworzec;
	}

	@Override int getTextResId() {
		return R.string.cieszyn_dworzec_text;
	}
}
