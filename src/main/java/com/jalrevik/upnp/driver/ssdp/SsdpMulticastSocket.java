/*
 * Owns one MulticastSocket and the thread that opens and reads it. start() runs this object on a
 * new SSDPThreadFactory and waits on the started latch until run() has opened the socket. run()
 * then loops on a blocking receive and hands each datagram to an SsdpPacketHandler on the same
 * factory, which parses the datagram and calls the listener. sendMessage serialises a message
 * through SsdpMessageFactory and sends it on the open socket. stop() sets the stop flag, shuts
 * down the factory and closes the socket so that the blocked receive wakes up.
 */
package com.jalrevik.upnp.driver.ssdp;

import com.jalrevik.upnp.driver.common.CloseHelper;
import com.jalrevik.upnp.driver.common.Logger;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessageFactory;
import com.jalrevik.upnp.driver.ssdp.message.SsdpSendMessageException;
import com.jalrevik.upnp.driver.util.threads.SSDPThreadFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs one multicast socket on its own thread. With port == ANY_PORT it is a sender bound to the
 * IP in threadName. Otherwise it is a receiver on that port which, when the group address is a
 * multicast one, joins the group on the interface owning that IP (a broadcast address needs no
 * join).
 */
public class SsdpMulticastSocket implements Runnable {

	/**
	 * Marks a sender; a sender binds to port 0 on its IP, so the system picks the port.
	 */
	private static final int ANY_PORT=-1;

	private SsdpListener listener;
	private String multicastAddress;
	private String threadName;
	/**
	 * Derived from the IP by SsdpMessage.getSubnet; isSameSubnet compares against it when
	 * discovery responses are routed.
	 */
	private String subnet;
	private int port;
	private int ttl;

	private MulticastSocket multicastSocket;

    private boolean running;
    /**
     * Starts as true, and run() clears it only once the socket is ready; stop() sets it again to
     * end the receive loop.
     */
    private boolean stop;

    private SSDPThreadFactory threadFactory;

    /**
     * Released by run() once the socket is open (or has failed to open), so that start() returns
     * with the socket ready and the core's first search is not lost.
     */
    private CountDownLatch started = new CountDownLatch(0);

    /**
     * Sender form: with no receive port given, run() binds to threadName's address instead of
     * joining a group.
     */
    public SsdpMulticastSocket(
    		SsdpListener listener, 
    		String multicastAddress, 
    		int ttl, 
    		String threadName) {
    	this(listener, multicastAddress, ANY_PORT, ttl, threadName);
   	}

    public SsdpMulticastSocket(
    		SsdpListener listener, 
    		String multicastAddress, 
    		int port, 
    		int ttl, 
    		String threadName) {
    	this.listener = listener;
		this.multicastAddress = multicastAddress;
    	this.port = port;
    	this.ttl = ttl;
    	this.threadName = threadName;
    	// threadName also serves as the socket's local IP, used for binding, for the interface
    	// lookup and for the subnet.
    	this.subnet = SsdpMessage.getSubnet(threadName);
    	this.running = false;
    	this.stop = true;
	}

    public void start() {
    	// running becomes true only after run() opens the socket and turns false again when run()
    	// returns, so a stopped socket can be started again with a new factory and latch.
    	if (running) {
    		Logger.log("SSDP|START_ERROR|"+getClass().getSimpleName()+" already running, nothing to do");
    	} else {
    		threadFactory = new SSDPThreadFactory(getClass().getSimpleName()+"_"+threadName);
    		// Each start gets a new latch; the initial latch has a count of zero, so waiting on it
    		// never blocks.
    		started = new CountDownLatch(1);
    		threadFactory.executeRunnable(this);
    		try {
    			// Waits at most two seconds; after a timeout start() returns with running possibly
    			// still false, and sendMessage then throws.
    			started.await(2, TimeUnit.SECONDS);
    		} catch (InterruptedException e) {
    			// Restores the interrupt flag so the caller can still see the interrupt.
    			Thread.currentThread().interrupt();
    		}
            Logger.log("SSDP|STARTED|"+threadName+"|started "+toString());
            Logger.log("SSDP|STARTED|"+threadName+"|started "+toString());
    	}
    }

    public void stop() {
    	if (running) {
    		Logger.log("SSDP|STOP|"+threadName+"|stopping "+getClass().getSimpleName());

    		// stop gracefully
    		stop = true;
    		// stop is set before the socket is closed, so when the close makes the blocked receive
    		// throw, the loop exits instead of listening again; the listener still receives that
    		// exception.
    		threadFactory.shutDown();
    		threadFactory = null;

    		// close interrupts multicastSocket.receive(packet) in listen
    		CloseHelper.closeMulticastSocket(multicastSocket);

            Logger.log("SSDP|STOPPED|"+threadName+"|stopped "+getClass().getSimpleName());
    	} else {
    		Logger.log("SSDP|STOP_ERROR|"+threadName+"|"+getClass().getSimpleName()+" not running, nothing to do");
    	}
    }

    public void sendMessage(SsdpMessage message) throws SsdpSendMessageException {
		try {
			// Thrown inside the try, so the catch below also wraps this case in a new
			// SsdpSendMessageException that carries the message.
			if (!running) {
				throw new SsdpSendMessageException("Cannot sendMessage - SsdpMulticastSocket is not running");
			}
			DatagramPacket packet = SsdpMessageFactory.toDatagramPacket(message);
			multicastSocket.send(packet);

			Logger.log("SSDP|MESSAGE_SENT|"+threadName+"|sent broadcast message: "+message);
		} catch (Exception e) {
			SsdpSendMessageException ex = new SsdpSendMessageException(message, e);
			Logger.log("SSDP|SEND_MESSAGE_ERROR|"+threadName+"|"+ex.toString());
			throw ex;
		}
	}

	// blocks until a datagram arrives on the multicast socket
	private DatagramPacket listen() throws IOException {
		// A datagram longer than 2048 bytes is truncated to fit this buffer.
		byte[] message = new byte[2048];
		DatagramPacket packet = new DatagramPacket(message, message.length);
		Logger.log("listening for DatagramPacket...");
		multicastSocket.receive(packet);
		return packet;
	}

	@Override
    public void run() {
    	try {
            if (port == ANY_PORT) {
                Thread.currentThread().setName(Thread.currentThread().getName()+"_"+threadName+"_ssdp_sender_mcs_"+Thread.currentThread().getId());
                // The socket binds to the address held in threadName, on a port the system
                // chooses.
                multicastSocket = new MulticastSocket(new InetSocketAddress(threadName, 0));
            } else {
                Thread.currentThread().setName(Thread.currentThread().getName()+"_"+threadName+"_"+port+"_ssdp_receiver_mcs_"+Thread.currentThread().getId());

                // A receiver binds the SSDP port on all local addresses; only the group join below
                // is tied to one interface.
                multicastSocket = new MulticastSocket(port);
                // A non-multicast group address, such as a broadcast address, skips the join, and
                // the socket still receives datagrams sent to the port.
                if (InetAddress.getByName(multicastAddress).isMulticastAddress()) {
                    InetAddress inetAddress = NetworkInterfaces.getInetAddress(threadName);
                    // If threadName matches no local address, inetAddress is null and this lookup
                    // throws NullPointerException, which lands in the outer catch.
                    NetworkInterface networkInterface = NetworkInterface.getByInetAddress(inetAddress);

                    Logger.log("** creating multicast receiver. ip: "+threadName+" inetAddress: "+inetAddress+" networkInterface: "+networkInterface);

                    SocketAddress inetMulticastSocketAddress = new InetSocketAddress(multicastAddress, port);
                    multicastSocket.joinGroup(inetMulticastSocketAddress, networkInterface);
                }

                Logger.log("** created MulticastSocket and joined group. "+toString());
            }

            multicastSocket.setTimeToLive(ttl);

            // A mismatch only logs a warning; the socket carries on with whatever TTL the system
            // applied.
            if(multicastSocket.getTimeToLive() != ttl) {
                Logger.warning("Set the MulticastSocket TTL to "+ttl+" but the actual TTL is "+multicastSocket.getTimeToLive()+". Has the system property java.net.preferIPv4Stack been set to true?");
            }

            // The flags are set before the latch is released, so start() sees running as true when
            // it returns.
            running = true;
            stop = false;
            started.countDown();

            Logger.log("SSDP|START|"+threadName+"|run() started ok, about to enter ssdp handling loop. "+toString());

            while (!stop) {
				try {
					DatagramPacket packet = listen();
					// Parsing and listener calls run on the factory's threads, so the loop goes
					// straight back to receive, and packets may be handled concurrently.
					threadFactory.executeRunnable(new SsdpPacketHandler(listener, packet, threadName));
					if (stop) {
						break;
					}
				} catch (SocketException e) {
					// The closed-socket case caused by stop() is only logged differently; both
					// kinds of error still reach the listener.
					if (e.getMessage().equals("Socket closed")) {
						Logger.log("SSDP|MESSAGE_RECEIVED_ERROR|"+threadName+"|Socket Closed");
					} else {
						Logger.log("SSDP|MESSAGE_RECEIVED_ERROR|"+threadName+"|Received an invalid SSDP message", e);
					}
					listener.onException(e);
				} catch (IOException e) {
					Logger.log("SSDP|MESSAGE_RECEIVED_ERROR|"+threadName+"|Received an invalid SSDP message", e);
					listener.onException(e);
				}
            }
        } catch (Exception e) {
            // Releases a start() that is still waiting, so a setup failure returns at once instead
            // of after the two-second timeout.
            started.countDown();
            Logger.log("SSDP|LISTEN_ERROR|"+threadName+"|Fatal error (in "+toString()+"), no more SSDP messages will be received", e);
            listener.onException(e);
            // stop() skips cleanup while running is false, so a setup failure releases here.
            if (!running) {
                if (multicastSocket != null) {
                    CloseHelper.closeMulticastSocket(multicastSocket);
                }
                if (threadFactory != null) {
                    threadFactory.shutDown();
                    threadFactory = null;
                }
            }
        }
        // Reached after a normal stop or after any failure, which lets start() run again.
        running = false;
		Logger.log("SSDP|STOPPED|"+threadName+"|"+getClass().getSimpleName()+".run() has stopped");
    }

    public String getIp() {
        return threadName;
    }
    
    public String getThreadName() {
    	return threadName;
    }
    
    public boolean isSameSubnet(String subnet) {
    	// A null subnet never matches; otherwise the result is equality with the subnet derived
    	// from this socket's IP.
    	return subnet==null ? false : this.subnet.equals(subnet);
    }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(" name: ").append(threadName);
		sb.append(" running: ").append(running);
		sb.append(" stop: ").append(stop);
		sb.append(" multicastAddress: ").append(multicastAddress)
				.append(" port: ").append(port)
				.append(" ttl: ").append(ttl);
		if (multicastSocket==null) {
			sb.append(" multicastSocket: ").append(multicastSocket);
		} else {
			String networkInterfaceIpAddress="";
			try {
				networkInterfaceIpAddress = multicastSocket.getInterface().getHostAddress();
			} catch (SocketException e) {
				// ignore, the interface ip is left empty
			}
			sb.append(" multicastSocket-interfaceIp: ").append(networkInterfaceIpAddress);
			sb.append(" multicastSocket.isConnected(): ").append(multicastSocket.isConnected());
			sb.append(" multicastSocket.isClosed(): ").append(multicastSocket.isClosed());
			sb.append( " multicastSocket.isBound(): ").append(multicastSocket.isBound());
		}
		return sb.toString();		
	}
}
