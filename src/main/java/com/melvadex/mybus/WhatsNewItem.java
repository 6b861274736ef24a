package com.melvadex.mybus;

/**
 * One changelog row for WhatsNewAdapter: an HTML title, an optional HTML subtitle, and whether the
 * row gets the bullet.
 */
class WhatsNewItem {
	public String title;
	public String subtitle;
	public boolean highlighted;

	public WhatsNewItem(String title, String subtitle, boolean highlighted) {
		this.title = title;
		this.subtitle = subtitle;
		this.highlighted = highlighted;
	}
}
