/*
 * Parses one received datagram into an SsdpMessage on a factory thread and tags it with the IP of
 * the socket that received it. It then passes the message to the listener, which for the control
 * point fans it out to every registered listener. A packet that fails to parse is reported through
 * onException instead.
 */
package com.jalrevik.upnp.driver.ssdp;

import com.jalrevik.upnp.driver.common.Logger;
import com.jalrevik.upnp.driver.ssdp.message.SsdpInvalidMessageException;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessageFactory;

import java.net.DatagramPacket;

public class SsdpPacketHandler implements Runnable {

	private SsdpListener listener;
	private DatagramPacket packet;
	private String threadName;
	
	public SsdpPacketHandler(SsdpListener listener, DatagramPacket packet, String threadName) {
		this.listener = listener;
		this.packet = packet;
		this.threadName = threadName;
	}
	
	public void run() {
		
        String name = Thread.currentThread().getName();
        if (name!=null) {
        	int indexOfUnderScore = name.indexOf('_');
        	if (indexOfUnderScore != -1) {
        		name = name.substring(0, indexOfUnderScore);
        	}
        }
        Thread.currentThread().setName(name+"_"+threadName+"_"+Thread.currentThread().getId());


        try {
        	SsdpMessage message = SsdpMessageFactory.parse(packet);
        	// Records threadName, the local IP of the receiving socket, on the message.
        	message.setDiscoveryIp(threadName);
			Logger.log("SSDP|MESSAGE_RECEIVED|received SsdpMessage: "+message);
			listener.onMessage(message);
		} catch (SsdpInvalidMessageException e) {
			// Only this parse failure is caught; any other exception escapes run() on the pool
			// thread.
			Logger.log("SSDP|MESSAGE_RECEIVED_ERROR|Received an invalid SSDP message", e);
			listener.onException(e);
		}
	}
}
