package com.melvadex.mybus;

/**
 * One row for InfoAdapter: a title, an HTML description and the drawable id of the icon shown
 * left of the title (0 for none).
 */
class InfoItem {
	public String title;
	public String description;
	public int icon;

	public InfoItem(String title, String description, int icon) {
		this.title = title;
		this.description = description;
		this.icon = icon;
	}
}
