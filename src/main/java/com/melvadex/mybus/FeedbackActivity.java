package com.melvadex.mybus;

/**
 * Feedback (main menu): a text with an e-mail link for writing to the authors.
 */
public class FeedbackActivity extends InfoTextActivity {

	@Override int getTitleResId() {
		return R.string.feedback;
	}

	@Override int getTextResId() {
		return R.string.feedback_text;
	}
}
