package com.jalrevik.upnp.driver;

import com.jalrevik.upnp.driver.common.Logger;

public abstract class UpnpPacketLogging {

	/**
	 * Log UPNP Packets from this specific spot.
	 * Dont use this log statement anywhere else.
	 * 
	 * @param action
	 */
	public static void log(Action action) {
		 // This fixed prefix marks each SSDP message after it has been sent successfully.
		 Logger.log("UPNP|PROCESS_SSDP_MESSAGE|" + action.toString());
	}
	
}
