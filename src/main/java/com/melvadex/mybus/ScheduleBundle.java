/*
 * Plain data holder grouping notes text, departure strings and Integer ids.
 */
package com.melvadex.mybus;

class ScheduleBundle {
	String notes;
	String[] departures;
	Integer[] ids;
}
