package com.jalrevik.android.app.remote.conf;

/**
 * Shared integer codes; classes that implement this interface see them as their own constants.
 * Every group uses -1 for "undefined", and values from 1 upward repeat across groups, so a bare
 * int does not tell which group it came from.
 */
public interface RemoteConstants {

	/*** Lifecycle Event Type ***/
	public static final int LIFECYCLE_EVENT_NOT_DEFINED = -1;
	
	// Start lifecycle event
	public static final int LIFECYCLE_EVENT_START = 1;
	
	// Restart, start 
	public static final int LIFECYCLE_EVENT_RESTART_START = 2;
	
	// Renew, start event
	public static final int LIFECYCLE_EVENT_RENEW_START = 3;
	
	// Stop lifecycle event
	public static final int LIFECYCLE_EVENT_STOP = 4;
	
	// Restart, stop event
	public static final int LIFECYCLE_EVENT_RESTART_STOP = 5;
	
	// Renew, stop event
	public static final int LIFECYCLE_EVENT_RENEW_STOP = 6;
	
	// Shutdown event
	public static final int LIFECYCLE_EVENT_SHUTDOWN = 7;
	
	/*** Network Connection Type ***/
	public static final int NOT_DEFINED = -1;
	
	/**
	 * Same value as NOT_DEFINED and LIFECYCLE_EVENT_NOT_DEFINED, so checks against either constant
	 * give the same result.
	 */
	public static final int CONNECTION_TYPE_NOT_DEFINED = -1;
	
	public static final int CONNECTION_TYPE_ETHERNET = 1;
	
	public static final int CONNECTION_TYPE_WIFI = 2;
	
	public static final int CONNECTION_TYPE_MOBILE = 3;
	
	public static final int CONNECTION_TYPE_WIMAX = 4;
}
