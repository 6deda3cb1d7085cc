/*
 * Runnable that hands one SsdpMessage to one listener; the control point's notifyListeners queues
 * one of these for each listener.
 */
package com.jalrevik.upnp.driver.ssdp;

import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;

public class SsdpNotifyOnMessage implements Runnable {
	
	private SsdpListener listener;
	private SsdpMessage message;
	
	public SsdpNotifyOnMessage(SsdpListener listener, SsdpMessage message) {
		this.listener = listener;
		this.message = message;
	}

	@Override
	public void run() {
        String name = Thread.currentThread().getName();
        if (name!=null) {
        	int indexOfUnderScore = name.indexOf('_');
        	// Keeping only the prefix stops suffixes from piling up on reused threads; for
        	// example, "ssdp_a_3" with thread id 3 becomes "ssdp_ssdp-notify-msg_3".
        	if (indexOfUnderScore != -1) {
        		name = name.substring(0, indexOfUnderScore);
        	}
        }
        Thread.currentThread().setName(name+"_ssdp-notify-msg_"+Thread.currentThread().getId());

        listener.onMessage(message);        
	}

}
