package com.melvadex.mybus;

/**
 * Žilina: carrier contact data (main menu).
 */
public class ZilinaContactInfoActivity extends InfoTextActivity {

	@Override int getTitleResId() {
		return R.string.zilina_contact_info;
	}

	@Override int getTextResId() {
		return R.string.zilina_contact_info_text;
	}
}
