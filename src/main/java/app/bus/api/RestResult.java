/*
 * Empty abstract base types for REST results and their items.
 */
package app.bus.api;

public abstract class RestResult {

	public static abstract class RestResultItem {
		
	}
	
}
