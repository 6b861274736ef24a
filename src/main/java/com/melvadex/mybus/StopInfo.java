package com.melvadex.mybus;

/**
 * Plain holder whose fields stay null until a caller assigns them.
 */
class StopInfo {
	String code;
	String name;
	String description;
}
