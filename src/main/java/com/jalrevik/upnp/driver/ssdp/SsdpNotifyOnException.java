/*
 * Runnable that delivers one exception to one listener on a pool thread. It first renames the
 * thread to the text before the first underscore, followed by "_ssdp-notify-e_" and the thread id.
 */
package com.jalrevik.upnp.driver.ssdp;

public class SsdpNotifyOnException implements Runnable {
	
	private SsdpListener listener;
	private Exception e;
	
	public SsdpNotifyOnException(SsdpListener listener, Exception e) {
		this.listener = listener;
		this.e = e;
	}

	@Override
	public void run() {
        String name = Thread.currentThread().getName();
        if (name!=null) {
        	int indexOfUnderScore = name.indexOf('_');
        	if (indexOfUnderScore != -1) {
        		name = name.substring(0, indexOfUnderScore);
        	}
        }
        Thread.currentThread().setName(name+"_ssdp-notify-e_"+Thread.currentThread().getId());

        listener.onException(e);
        
	}

}
