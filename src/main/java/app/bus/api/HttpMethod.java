/*
 * Request verbs that RestClient.execute switches on: GET and POST.
 */
package app.bus.api;

public enum HttpMethod {
	POST, GET,
}
