/*
 * Runs SSDP over every address returned by NetworkInterfaces. start() builds one sender per
 * address and, when receiving is enabled, one receiver on the SSDP port, then starts all senders
 * before any receiver. Each socket reports received messages and errors back to this object's
 * inherited onMessage/onException, which fan them out to the registered listeners. sendMessage
 * rewrites each message's location to the sending socket's IP before sending it. stop() stops
 * every socket and clears both lists, so that a later start() builds fresh ones.
 */
package com.jalrevik.upnp.driver.ssdp;

import com.jalrevik.upnp.driver.common.Logger;
import com.jalrevik.upnp.driver.ssdp.message.SsdpDiscoverResponse;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;
import com.jalrevik.upnp.driver.ssdp.message.SsdpSendMessageException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps one multicast sender per local IPv4 address. When receiver is true, it also keeps one
 * receiver per address on the SSDP port, joined to the SSDP group when that is a multicast address.
 */
public class SsdpControlPointImpl extends AbstractSsdpControlPoint {

	/**
	 * Decides whether start() and stop() also handle receivers; it is fixed at construction and
	 * defaults to true.
	 */
	private boolean receiver;

    private List<SsdpMulticastSocket> multicastSenders;
    private List<SsdpMulticastSocket> multicastReceivers;

    public SsdpControlPointImpl() {
        this(true);
    }

    public SsdpControlPointImpl(boolean receiver) {
        this.receiver = receiver;
    	this.multicastSenders = Collections.synchronizedList(new ArrayList<SsdpMulticastSocket>());
    	this.multicastReceivers = Collections.synchronizedList(new ArrayList<SsdpMulticastSocket>());
	}

	@Override
    public void start() {
    	super.start();
    	
        // Set before any socket is created here. SsdpMulticastSocket names this property in its
        // warning when the TTL it sets does not take effect.
        System.setProperty("java.net.preferIPv4Stack", "true");

    	List<String> interfaces = NetworkInterfaces.getInterfaces();

        for (String ip : interfaces) {
        	
        	Logger.log("SSDP|START|creating multicast sender for ip: "+ip);
            SsdpMulticastSocket multicastSender;
            // Passing this object as the listener routes every packet and every socket error back
            // through the inherited onMessage/onException.
            multicastSender = new SsdpMulticastSocket(this, SsdpMessage.getSsdpAddress(), 4, ip);
            multicastSenders.add(multicastSender);
        	
            if (receiver) {
	            Logger.log("SSDP|START|creating multicast receiver for ip: "+ip);
	            SsdpMulticastSocket multicastReceiver;
	            multicastReceiver = new SsdpMulticastSocket(this, SsdpMessage.getSsdpAddress(), SsdpMessage.getSsdpPort(), 4, ip);
	            multicastReceivers.add(multicastReceiver);
            }
        }

        // Each start() blocks for up to two seconds while its socket opens, so startup time grows
        // with the number of addresses.
        synchronized (multicastSenders) {
	        for (SsdpMulticastSocket multicastSender : multicastSenders) {
	        	multicastSender.start();
	        }
        }

        if (receiver) {
	        synchronized (multicastReceivers) {
		        for (SsdpMulticastSocket multicastReceiver : multicastReceivers) {
		            multicastReceiver.start();
		        }
	        }
        }
        Logger.log("SSDP|STARTED|started "+this.getClass().getSimpleName());

    }

	@Override
	public void stop() {
		super.stop();
		Logger.log("SSDP|STOPPING|stopping "+getClass().getSimpleName());

		synchronized (multicastSenders) {
	        for (SsdpMulticastSocket multicastSender : multicastSenders) {
	        	multicastSender.stop();
	        }
        }

        if (receiver) {
	        synchronized (multicastReceivers) {
		        for (SsdpMulticastSocket multicastReceiver : multicastReceivers) {
		            multicastReceiver.stop();
		        }
	        }
        }

        // Clearing the lists lets the next start() create new sockets instead of reusing stopped
        // ones.
        multicastSenders.clear();
        multicastReceivers.clear();

        Logger.log("SSDP|STOPPED|stopped "+getClass().getSimpleName());
	}
	
    public void sendMessage(SsdpMessage message) throws SsdpSendMessageException {
    	StringBuilder exceptionMessage = null;
    	String destinationSubnet = message.getSubnet();
    	
    	synchronized (multicastSenders) {
	    	for (SsdpMulticastSocket multicastSender : multicastSenders) {
	    		
	    		// we are sending via all interfaces on the network, we need to limit the subnet that SsdpDiscoverResponses are sent on
	    		// otherwise we get duplicate messages being sent via each interface
	    		if (message instanceof SsdpDiscoverResponse && !multicastSender.isSameSubnet(destinationSubnet)) {
	    			Logger.log("not sending SsdpDiscoverResponse to: "+message.getHost()+":"+message.getPort()+" via SsdpMulticastSocket: "+multicastSender.getIp());
	    			continue;
	    		}
	    		
	    		// The same message object is mutated for each sender, so at send time its location
	    		// holds the IP of the socket that is sending it.
	    		message.overrideLocation(multicastSender.getIp());
	    		
	    		try {
					multicastSender.sendMessage(message);
				} catch (SsdpSendMessageException e) {
					// Failures are collected instead of thrown so that one failing interface does
					// not stop sending on the rest; for example, two failures out of three senders
					// produce one exception with two lines.
					if (exceptionMessage==null) {
						exceptionMessage = new StringBuilder();
					}
					exceptionMessage.append("Exception: "+e.toString()+" multicastSender: "+multicastSender.getThreadName()).append("\n");
				}
	    	}
	    	// Thrown only after every sender has been tried, and only when at least one of them
	    	// failed.
	    	if (exceptionMessage!=null) {
	    		throw new SsdpSendMessageException(exceptionMessage.toString());
	    	}
    	}
    }
    

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(" multicastSenders: ").append(multicastSenders).append(" multicastReceivers: ").append(multicastReceivers).append(" listeners: ").append(listeners.size());
		return sb.toString();
	}

}
