/*
 * Supplies the title and HTML text resources InfoTextActivity shows for Cieszyn's regional lines.
 */
package com.melvadex.mybus;

/**
 * Cieszyn: regional lines (main menu).
 */
public class CieszynPonadlokalnaActivity extends InfoTextActivity {

	@Override int getTitleResId() {
		return R.string.cieszyn_ponadlokalna;
	}

	@Override int getTextResId() {
		return R.string.cieszyn_ponadlokalna_text;
	}
}
