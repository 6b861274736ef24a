/*
 * Supplies the title and HTML text resources that InfoTextActivity shows as the privacy policy.
 */
package com.melvadex.mybus;

/**
 * Privacy policy (main menu).
 */
public class PrivacyPolicyActivity extends InfoTextActivity {

	@Override int getTitleResId() {
		return R.string.privacy_policy;
	}

	@Override int getTextResId() {
		return R.string.privacy_policy_text;
	}
}
