/*
 * Row data for ListItemAdapter, which reads label and iconRes directly; the constructor leaves
 * iconId null.
 */
package app.mybus.ui;

public class ListItem {
	String label;
	int iconRes;
	Integer iconId;
	int stopId;
	public ListItem(int stopId, String label, int icon) {	
		this.stopId = stopId;
		this.label = label;
		iconRes = icon;
		iconId = null;
	}
	public int getStopId() {
		return stopId;
	}
}
