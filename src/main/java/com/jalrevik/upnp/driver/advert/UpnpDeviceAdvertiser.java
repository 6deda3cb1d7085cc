package com.jalrevik.upnp.driver.advert;

import com.jalrevik.upnp.driver.AbstractUpnpCore;
import com.jalrevik.upnp.driver.ActionStatus;
import com.jalrevik.upnp.driver.UpnpCoreImpl;
import com.jalrevik.upnp.driver.common.Logger;
import com.jalrevik.upnp.driver.ssdp.AbstractSsdpControlPoint;
import com.jalrevik.upnp.driver.ssdp.SsdpListener;
import com.jalrevik.upnp.driver.ssdp.message.SsdpDiscover;
import com.jalrevik.upnp.driver.ssdp.message.SsdpDiscoverResponse;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Creates and periodically re-sends SsdpMessage(s) created from the DeviceAdvert
 *
 *
 */
public class UpnpDeviceAdvertiser implements SsdpListener, Runnable {

    // constants
    public static final int BYEBYE_MAX_DELAY = 750;
    /**
     * Delay caps are in milliseconds. UpnpDeviceSendMessage raises any cap below 200 to 200, so
     * this value of 100 takes effect as 200.
     */
    private static final int ALIVE_MAX_DELAY = 100;
    private static final long INITIAL_DELAY_SECONDS = 3;
    private static final int SEND_MESSAGE_COUNT = 2;
    public static final String SSDP_ALL = "ssdp:all";

    /**
     * Half the default cache age minus 5 seconds, so alive messages repeat before cached entries
     * expire.
     */
    protected static final int DEFAULT_ALIVE_FREQUENCY = 0
            + (SsdpMessage.DEFAULT_CACHE_CONTROL / 2)
            - 5;

    // context
    private UpnpCoreImpl upnp;
    private AbstractSsdpControlPoint ssdp;
    private DeviceAdvert advert;
    private ScheduledFuture<Void> advertise;
    // end context

    long start = System.currentTimeMillis();


    public UpnpDeviceAdvertiser(AbstractSsdpControlPoint ssdp, DeviceAdvert advert) {
        this(null, ssdp, advert);
    }

    public UpnpDeviceAdvertiser(UpnpCoreImpl upnp, AbstractSsdpControlPoint ssdp, DeviceAdvert advert) {
        this.upnp = upnp;
        this.ssdp = ssdp;
        this.advert = advert;

        // Messages are built once here, so the byebye and alive arrays are ready before
        // advertise() runs.
        advert.createMessages();
    }

    /**
     * This should be called before advertise(), which uses ssdp and advert without checking them.
     */
    public void init() throws UpnpDeviceAdvertiserException {

        if (ssdp == null) {

            throw new UpnpDeviceAdvertiserException("AbstractSsdpControlPoint == null");
        }

        if (advert == null) {

            throw new UpnpDeviceAdvertiserException("DeviceAdvert == null");
        }
    }

    /**
     * The order matters. The listener is added so search queries get answers, byebye clears stale
     * cache entries, and the first alive batch waits 3 seconds, then repeats every aliveFrequency
     * seconds.
     */
    public void advertise() {

        int aliveFrequency = calculateAliveFrequency(advert.getCacheControl());

        // add listener, to allow receiving of search queries
        ssdp.addListener(this);

        // send byebye messages before the alive messages start
        sendMessages(advert.getByeByeMessages(), ActionStatus.ADVERTISE_DEVICE_BYEBYE, SEND_MESSAGE_COUNT, BYEBYE_MAX_DELAY, null);

        // start sending alive messages
        advertise = (ScheduledFuture<Void>) AbstractUpnpCore.executeScheduledRunnable(this, INITIAL_DELAY_SECONDS, aliveFrequency, TimeUnit.SECONDS);

        Logger.log("UPNP_ADVERT|START|" + advert.getSummary());

    }

    /*
    * This runnable handles alive messages
    */
    @Override
	public void run() {
        Thread.currentThread().setName("upnp-advert_" + Thread.currentThread().getId() + "_" + advert.getUdn());
        Logger.log("UPNP_ADVERT|ALIVE|sending alive messages for advertisment udn: " + advert.getUdn());
        Logger.log("sending alive messages for advertisment: " + advert);

        this.start = System.currentTimeMillis();

        // send alive messages asynchronously
        sendMessages(advert.getAliveMessages(), ActionStatus.ADVERTISE_DEVICE_ALIVE, SEND_MESSAGE_COUNT, ALIVE_MAX_DELAY, null);
    }

    /**
     * This is only valid after advertise(), because the advertise future is null until then. The
     * send thread counts doneSignal down once the byebye batch finishes.
     */
    public void stopAdvertise(CountDownLatch doneSignal) {

        Logger.log("UPNP_ADVERT|STOP|" + advert.getSummary());

        // Cancelling stops future alive runs. Alive batches already handed to send threads still
        // complete.
        advertise.cancel(true);

        // send byebye messages asynchronously
        Logger.log("UPNP_ADVERT|BYEBYE|sending byebye messages for advertisment udn: " + advert.getUdn());
        sendMessages(advert.getByeByeMessages(), ActionStatus.ADVERTISE_DEVICE_BYEBYE, SEND_MESSAGE_COUNT, BYEBYE_MAX_DELAY, doneSignal);
        // The listener is removed only after the byebye batch is queued, so queries arriving in
        // between may still get replies.
        ssdp.removeListener(this);

    }

    /*
    * This code handles SsdpListener callbacks
    */
    @Override
	public void onException(Exception e) {

        Logger.log("UPNP_ADVERT|ERROR|onException|Exception: " + e.toString());
        if (upnp != null) {
            upnp.notifyEventListeners(e);
        }
    }

    /*
    * This code handles responses to SSDP discover queries
    */

    @Override
	public synchronized void onMessage(SsdpMessage message) {

        // Messages other than discover queries are ignored.
        if (message instanceof SsdpDiscover) {

            // cast object to SsdpDiscover
            SsdpDiscover discover = (SsdpDiscover) message;

            // check if ST is for ssdp:all
            if (discover.getSt().equals(SSDP_ALL)) {

                // Create a discover response for each of the message types we handle and send it
                SsdpDiscoverResponse[] discoverResponses = advert.createAllDiscoverResponses(discover, UpnpCoreImpl.SERVER);

                // send all responses
                int maxDelayMillis = discover.getMx() * 1000 - 500;
                // The delay cap is MX*1000-500 ms. For example, MX 3 gives 2500 ms, and MX 0 gives
                // -500, which is raised to 200.
                sendMessages(discoverResponses, ActionStatus.ADVERTISE_DEVICE_DISCOVER_RESPONSE, SEND_MESSAGE_COUNT, maxDelayMillis, null);
            }
            // check if we can handle the ST (Search Target) type
            else {

                // A null response means this advert does not match the search target, so no reply
                // is sent.
                SsdpDiscoverResponse discoverResponse = advert.createDiscoverResponse(discover, UpnpCoreImpl.SERVER);

                // check for valid response
                if (discoverResponse != null) {

                    // output device details to log
                    String destination = discover.getHost() + ":" + discover.getPort();
                    String sid = advert.getUdn();
                    // The reply waits a random time below MX*1000-75 ms, then 200 ms before each
                    // of its two sends. For example, MX 2 gives a delay under 1925 ms.
                    Logger.log("UPNP_ADVERT|DEVICE_DISCOVER_RESPONSE|" + sid + " responding to " + destination);

                    // send response with random delay based on MX value
                    int delayMillis = (discover.getMx() * 1000) - 75;

                    // send response
                    sendMessage(discoverResponse, ActionStatus.ADVERTISE_DEVICE_DISCOVER_RESPONSE, SEND_MESSAGE_COUNT, delayMillis);
                }
            }
        }
    }

    /*
     * This code calculates from cacheAge the number of seconds that should pass between
     * each alive advertisement sent
     */
    protected static int calculateAliveFrequency(int cacheAgeSeconds) {

        // calculate alive frequency: cache age divided by 2 minus 5
        // if cache age is 12 or less use default
        int aliveFrequency = DEFAULT_ALIVE_FREQUENCY;

        // Integer division is used. At 13 or more the result is at least 1 (13/2-5). For example,
        // 1800 gives 895 and 25 gives 7.
        if (cacheAgeSeconds > 12) {
            aliveFrequency = 0
                    + (cacheAgeSeconds / 2)
                    - 5;
        }

        return aliveFrequency;
    }

    private void sendMessages(SsdpMessage[] messages, ActionStatus status, int count, int maxDelayMillis, CountDownLatch doneSignal) {

        if (messages != null) {
            AbstractUpnpCore.executeThread(new UpnpDeviceSendMessage(upnp, messages, status, maxDelayMillis, count, doneSignal));
        }
    }

    private void sendMessage(SsdpMessage message, ActionStatus status, int count, int maxDelayMillis) {
        SsdpMessage[] messages = {message};
        AbstractUpnpCore.executeThread(new UpnpDeviceSendMessage(upnp, messages, status, maxDelayMillis, count, null));
    }

    @Override
	public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" ssdp: ").append(ssdp);
        sb.append(" advert: ").append(advert);
        return sb.toString();
    }

    /**
     * Prints 95, which is 200/2-5.
     */
    public static void main(String[] args) {
        System.out.println("Alive frequency: " + calculateAliveFrequency(200));
    }
}
