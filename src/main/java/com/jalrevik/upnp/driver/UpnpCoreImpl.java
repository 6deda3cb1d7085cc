/*
 * Tracks UPnP root devices seen on the network through SSDP and runs local device adverts.
 * Incoming SSDP messages reach onMessage, which acts only on root-device alive, bye-bye and
 * search-response messages. It adds or refreshes entries in the devices table, removes them on
 * bye-bye, and reports every message to action listeners. start() resets the tables and, when
 * search requests are enabled, schedules run() to search the network and drop expired devices
 * every minute. stop() cancels that, stops every local advert, reports all known devices lost and
 * clears the table. The devices and adverts maps are shared between message callbacks, the
 * scheduled task and outside callers, and every iteration over them holds the map's lock.
 */
package com.jalrevik.upnp.driver;

import com.jalrevik.upnp.debug.Debug;
import com.jalrevik.upnp.driver.advert.DeviceAdvert;
import com.jalrevik.upnp.driver.advert.UpnpDeviceAdvertiser;
import com.jalrevik.upnp.driver.advert.UpnpDeviceAdvertiserException;
import com.jalrevik.upnp.driver.common.Logger;
import com.jalrevik.upnp.driver.common.TimeHelper;
import com.jalrevik.upnp.driver.common.Timer;
import com.jalrevik.upnp.driver.ssdp.AbstractSsdpControlPoint;
import com.jalrevik.upnp.driver.ssdp.SsdpControlPointImpl;
import com.jalrevik.upnp.driver.ssdp.message.SsdpAlive;
import com.jalrevik.upnp.driver.ssdp.message.SsdpAliveHeader;
import com.jalrevik.upnp.driver.ssdp.message.SsdpByeBye;
import com.jalrevik.upnp.driver.ssdp.message.SsdpByeByeHeader;
import com.jalrevik.upnp.driver.ssdp.message.SsdpDiscover;
import com.jalrevik.upnp.driver.ssdp.message.SsdpDiscoverResponse;
import com.jalrevik.upnp.driver.ssdp.message.SsdpDiscoverResponseHeader;
import com.jalrevik.upnp.driver.ssdp.message.SsdpInvalidMessageException;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;
import com.jalrevik.upnp.driver.ssdp.message.SsdpSendMessageException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Serves both as the SSDP message callback, through onMessage and onException, and as the
 * scheduled search and expiry task, through run().
 */
public class UpnpCoreImpl extends AbstractUpnpCore implements Runnable {

    // config options
    public static final String BASEDRIVER_GET_DESCRIPTION_XML = "basedriver.getDescriptionXml";
    /**
     * Both keys are read as JVM system properties, by the static block and by the IGNORE_OFF
     * initializer.
     */
    public static final String BASEDRIVER_IGNORE_UNREACHABLE_LOCATIONS = "basedriver.ignoreUnreachableLocations";

    private static final int DISCOVER_SECONDS = 1;
    /**
     * True only when the ignore-unreachable property is set to "false" in any letter case. When
     * the property is unset or has any other value this stays false, and then ignoringLocation
     * never reports a location as ignored.
     */
    public static boolean IGNORE_OFF = System.getProperty(BASEDRIVER_IGNORE_UNREACHABLE_LOCATIONS) != null
            && System.getProperty(BASEDRIVER_IGNORE_UNREACHABLE_LOCATIONS)
                    .equalsIgnoreCase("false");
    /**
     * Set in the static block, true only when the property equals "true" ignoring case. While
     * false, isDeviceReachable makes no HTTP request and reports every device reachable.
     */
    public static boolean GET_DESCRIPTION_XML = false;
    private static final String MESSAGE_IGNORED__ONLY_INTERESTED_IN_SSDPBYEBYE_MESSSAGES_WITH_NT_EQUALS = "only interested in SsdpByeBye messsages with NT = ";
    private static final String MESSAGE_IGNORED__ONLY_INTERESTED_IN_SSDPBYEBYE_MESSSAGES_FOR_KNOWN_DEVICES_UNKNOWN_ID = "only interested in SsdpByeBye messsages for known devices. Unknown id: ";
    private static final String MESSAGE_IGNORED__ONLY_INTERESTED_IN_SSDPDISCOVERRESPONSE_MESSSAGES_WITH_ST_EQUALS = "only interested in SsdpDiscoverResponse messsages with ST = ";
    private static final String MESSAGE_IGNORED__ONLY_INTERESTED_IN_SSDPALIVE_MESSSAGES_WITH_NT_EQUALS = "only interested in SsdpAlive messsages with NT = ";
    private static final String MESSAGE_IGNORED__UPNPCOREIMPL_IS_NOT_INTERESTED_IN_SSDPDISCOVER_SEARCH_REQUESTS = "UpnpCoreImpl is not interested in SsdpDiscover search requests";
    private static final String MESSAGE_IGNORED__LOCATION_DOES_NOT_MATCH_KNOWN_DEVICE_LOCATION = "location does not match known device location: ";
    private static final String MESSAGE_IGNORED__LOCATION_IS_NOT_REACHABLE_REASON = "location is not reachable. reason: ";
    private static final String MESSAGE_IGNORED__LOCATION_IS_IN_IGNORE_LIST = "location is in ignore list: ";

    /**
     * Known root devices keyed by URN. start() replaces this with a fresh map.
     */
    private Map<String, Device> devices;
    /**
     * Active local advertisers keyed by advert UDN. start() leaves this map alone, stop() empties
     * it, and notifyNetworkChange refills it.
     */
    private Map<String, UpnpDeviceAdvertiser> adverts;
    /**
     * Handle of the periodic run() task. It stays null unless start() ran with search requests
     * enabled.
     */
    private ScheduledFuture<Void> discover;
    private boolean sendSearchRequests;
    private static final long INITIAL_DELAY_SECONDS = 0;
    private static final long SEND_DISCOVER_FREQUENCY_SECONDS = 60;
    /**
     * Locations that failed the reachability check, used as a set. It is a plain HashMap and is
     * read only when IGNORE_OFF is true.
     */
    private Map<String, String> ignoreLocations;
    /**
     * Time taken just before the latest successful search was sent, and 0 until one succeeds.
     * Expiry checks compare each device's last-seen time against it.
     */
    private long lastDiscovery;
    /**
     * Set only by start(). The shutdown hook calls stop() only when this is non-null, so an
     * instance that was never started is not stopped at JVM exit.
     */
    private UpnpCoreImpl thisOne;

    static {
        Logger.log(BASEDRIVER_IGNORE_UNREACHABLE_LOCATIONS + ": "
                + IGNORE_OFF);
        GET_DESCRIPTION_XML = System.getProperty(BASEDRIVER_GET_DESCRIPTION_XML) != null
                && System.getProperty(BASEDRIVER_GET_DESCRIPTION_XML)
                        .equalsIgnoreCase("true");
        Logger.log(BASEDRIVER_GET_DESCRIPTION_XML + ": " + GET_DESCRIPTION_XML);

    }

    public UpnpCoreImpl() {
        this(new SsdpControlPointImpl());
    }

    public UpnpCoreImpl(final AbstractSsdpControlPoint ssdp) {
        this(ssdp, true);
    }

    public UpnpCoreImpl(final AbstractSsdpControlPoint ssdp,
            final boolean sendSearchRequests) {
        super(ssdp);
        this.sendSearchRequests = sendSearchRequests;
        // The tables are created here as well as in start(), so getDeviceCount and toString work
        // on an instance that was never started.
        devices = Collections.synchronizedMap(new HashMap<String, Device>());
        adverts = Collections.synchronizedMap(new HashMap<String, UpnpDeviceAdvertiser>());
        ignoreLocations = new HashMap<String, String>();
        // Each constructed instance registers its own hook thread with the runtime.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                Logger.log("UPNP|SHUTDOWN_HOOK|calling UpnpCoreImpl.stop()");
                if(thisOne != null) {
                    thisOne.stop();
                }
                Logger.log("UPNP|SHUTDOWN_HOOK|UpnpCoreImpl.stop() finished.");
            }
        });
    }

    public void start() {
        Logger.log("UPNP|STARTING");
        this.thisOne = this;
        // Fresh tables on every start. A restart from notifyNetworkChange therefore begins with no
        // known devices and an empty ignore list.
        this.ignoreLocations = new HashMap<String, String>();
        this.devices = Collections
                .synchronizedMap(new HashMap<String, Device>());
        super.start();

        // if using the automated discovery, the set up a task to sweep
        // network with SsdpDiscovery messages at a regular interval
        if (sendSearchRequests) {
            // An initial delay of 0 makes the first search and expiry pass run at once, then again
            // every 60 seconds.
            this.discover = (ScheduledFuture<Void>) executeScheduledRunnable(
                    this, INITIAL_DELAY_SECONDS, SEND_DISCOVER_FREQUENCY_SECONDS,
                    TimeUnit.SECONDS);
        }
        Logger.log("UPNP|STARTED");
    }

    /**
     * Synchronized on this instance, the same monitor that removeDevice(Device) takes, so an
     * expiry removal cannot interleave with shutdown.
     */
    public synchronized void stop() {
        Logger.log("UPNP|STOPPING");
        Debug.dprint("Stopping ssdp driver");
        // remove the multicast listener so we are no longer accept
        // multicast messages from the network
        Debug.dprint("Removing listener...");
        // The listener is removed first, so no incoming message can add a device while the table
        // is being emptied below.
        removeListener();
        Debug.dprint("Listener removed.");
        // stop sending the SsdpDiscovery messages
        if (sendSearchRequests && discover != null) {
            Debug.dprint("Cancelling discovery...");
            discover.cancel(true);
            Debug.dprint("Discovery cancelled.");
        }

        Debug.dprint("Stopping all device adverts...");
        // Adverts are stopped before known devices are reported lost.
        stopAllDeviceAdverts();
        Debug.dprint("Device adverts stopped.");

        synchronized (devices) {
            // notify the listener that all devices have now gone
            // bye-bye
            int threads = devices.size() * listeners.size();
            Debug.dprint("Creating stop downloatch size = " + threads);
            CountDownLatch doneSignal = new CountDownLatch(threads);
            Debug.dprint("Notifying device lost...");
            for (Iterator<Entry<String, Device>> i = devices.entrySet()
                    .iterator(); i.hasNext();) {
                Entry<String, Device> entry = i.next();
                Device device = entry.getValue();

                Debug.dprint("...for device: " + device.getUrn());
                notifyListenersLostDevice(doneSignal, device);
                Debug.dprint("...notified.");

            }
            Debug.dprint("Lost notification complete.");
            try {
                Debug.dprint("Waiting for coutdown latch to complete... Latch is now: " + doneSignal.getCount());
                // The wait is bounded: after 5 seconds shutdown continues whether or not the latch
                // reached zero, and await's result is not checked.
                doneSignal.await(5, TimeUnit.SECONDS);
                
                Debug.dprint("Countdown latch completed.");
            } catch (InterruptedException e) {
                Logger.log("Exception: " + e.toString(), e);
            }
        }
        Debug.dprint("Calling super.stop()...");
        super.stop();
        Debug.dprint("super.stop() call completed.");
        Debug.dprint("Clearing device table...");
        // The table is cleared only after super.stop() returns.
        devices.clear();
        Debug.dprint("Device table cleared.");
        Debug.dprint("SSDP stopped.");
    }

    /**
     * Sends one ssdp:discover for the given search target and wait time, then reports it as a
     * DISCOVERY_SEARCH action under the id "UpnpCore". A send failure is logged and passed to
     * event listeners, and lastDiscovery keeps its old value.
     */
    private void sendDiscoveryMessage(final String identifier,
            final int seconds) {
        try {
            // send the SsdpDiscovery message
            SsdpDiscover discover = new SsdpDiscover(identifier, seconds);
            // The timestamp is taken before sending, so lastDiscovery is never later than any
            // reply this search triggers.
            long temp = TimeHelper.getNow();
            ssdp.sendMessage(discover);
            lastDiscovery = temp;
            Action action = new Action(discover,
                    ActionStatus.DISCOVERY_SEARCH);
            action.setUuid("UpnpCore");
            notifyActionListeners(action);
            Logger.log("UPNP|DEVICE_DISCOVERY|looking for UPnP devices matching " + identifier);
        } catch (SsdpSendMessageException e) {
            Logger.log("UPNP|DEVICE_DISCOVERY_ERROR|problem sending SSDP discovery message. identifier: " + identifier +" Exception: " + e.toString());
            notifyEventListeners(e);
        }
    }

    @Override
    public void onMessage(SsdpMessage message) {
        Action action = new Action(message);
        if (message instanceof SsdpAlive) {
            SsdpAlive aliveMessage = (SsdpAlive) message;
            if (aliveMessage.isHeaderEqual(SsdpAliveHeader.NT.getName(),
                    "upnp:rootdevice")) {
                addDevice(action, aliveMessage);
            } else {
                action.setStatus(ActionStatus.MESSAGE_IGNORED,
                        MESSAGE_IGNORED__ONLY_INTERESTED_IN_SSDPALIVE_MESSSAGES_WITH_NT_EQUALS
                                + "upnp:rootdevice");
            }
        } else if (message instanceof SsdpByeBye) {
            SsdpByeBye byeByeMessage = (SsdpByeBye) message;
            if (byeByeMessage.isHeaderEqual(SsdpByeByeHeader.NT.getName(),
                    "upnp:rootdevice")) {
                removeDevice(action, byeByeMessage);
            } else {
                action.setStatus(ActionStatus.MESSAGE_IGNORED,
                        MESSAGE_IGNORED__ONLY_INTERESTED_IN_SSDPBYEBYE_MESSSAGES_WITH_NT_EQUALS
                                + "upnp:rootdevice");
            }
        } else if (message instanceof SsdpDiscoverResponse) {
            SsdpDiscoverResponse discoverResponseMessage = (SsdpDiscoverResponse) message;
            if (discoverResponseMessage.isHeaderEqual(
                    SsdpDiscoverResponseHeader.ST.getName(),
                    "upnp:rootdevice")) {
                addDevice(action, discoverResponseMessage);
            } else {
                action.setStatus(ActionStatus.MESSAGE_IGNORED,
                        MESSAGE_IGNORED__ONLY_INTERESTED_IN_SSDPDISCOVERRESPONSE_MESSSAGES_WITH_ST_EQUALS
                                + "upnp:rootdevice");
            }
        } else if (message instanceof SsdpDiscover) {
            action.setStatus(ActionStatus.MESSAGE_IGNORED,
                    MESSAGE_IGNORED__UPNPCOREIMPL_IS_NOT_INTERESTED_IN_SSDPDISCOVER_SEARCH_REQUESTS);
        }
        UpnpPacketLogging.log(action);
        notifyActionListeners(action);
    }

    @Override
    public void onException(Exception exception) {
        // Transport errors are logged, then forwarded to event listeners unchanged.
        Logger.log("UPNP|ERROR|onException from SsdpListener. Exception: " + exception.toString());
        notifyEventListeners(exception);
    }

    private void addDevice(Action action, SsdpMessage message) {
        // The device is built from the message before the type test. Only alive and
        // search-response messages go on to the table.
        Device device = DeviceFactory.createDevice(message);
        if (message instanceof SsdpAlive
                || message instanceof SsdpDiscoverResponse) {
            addDevice(action, device);
        }
    }

    /**
     * For a known URN, the timeout is refreshed when the location matches and the message is
     * ignored otherwise. An unknown URN is rejected if its location is on the ignore list, is used
     * by another device, contains "127.0." or fails the reachability check; an unreachable
     * location is also added to the ignore list. Only a device passing every check is stored and
     * announced.
     */
    private void addDevice(Action action, Device device) {
        action.setUuid(device.getUrn());
        if (isKnownDevice(device)) {
            // d can be null if a removal ran between the known check and this lookup. The message
            // then changes nothing and the action keeps its status.
            Device d = devices.get(device.getUrn());
            if (d != null) {
                if (d.getLocation().equals(device.getLocation())) {
                    String msg = d.getUrn() + " ["
                            + DeviceHelper.getIdentity(d) + "] expires: "
                            + d.getTimeoutAsString();
                    Logger.log("UPNP|DEVICE_UPDATE|" + msg);
                    // Only the status and timeout are taken from the new message; the stored
                    // device keeps its location and creation time.
                    d.setTimeout(device.getStatus(), device.getTimeout());
                    action.setStatus(ActionStatus.DEVICE_UPDATED, msg);
                } else {
                    String msg = d.getUrn() + " ["
                            + DeviceHelper.getIdentity(d)
                            + "] location mismatch: " + device.getLocation();

                    action.setStatus(
                            ActionStatus.MESSAGE_IGNORED,
                            MESSAGE_IGNORED__LOCATION_DOES_NOT_MATCH_KNOWN_DEVICE_LOCATION
                                    + d.getLocation());
                    Logger.log("UPNP|DEVICE_UPDATE_IGNORED|" + msg);
                }
            }
        } else if(ignoringLocation(device.getLocation())) {
            action.setStatus(
                    ActionStatus.MESSAGE_IGNORED,
                    MESSAGE_IGNORED__LOCATION_IS_IN_IGNORE_LIST
                            + device.getLocation());
        } else {
            // check for another device with the same location
            boolean locationInUse = false;
            Device d = null;
            synchronized (devices) {
                // Linear scan under the map lock. After the loop, d is the matching device, or
                // else the last device scanned, or null when the table is empty.
                for (Iterator<Entry<String, Device>> i = devices.entrySet()
                        .iterator(); i.hasNext();) {
                    Entry<String, Device> entry = i.next();
                    d = entry.getValue();
                    if (d.getLocation().equals(device.getLocation())) {
                        locationInUse = true;
                        break;
                    }
                }
            }
            if(locationInUse) {
                String urn = d == null ? "null" : d.getUrn();
                String msg = "location is already in use by device uuid: " + urn + " Device: " + device;
                action.setStatus(ActionStatus.MESSAGE_IGNORED, msg);
                Exception e = new SsdpInvalidMessageException("location is already in use by device uuid: " + d.getUrn(), action.getMessage(), device.getUrn());
                notifyEventListeners(e);
            } else if(device.getLocation().contains("127.0.")){
                // Here d comes from the scan above, so it is not a device sharing this location.
                String _uuid = d == null ? "null" : d.getUrn();
                String msg = "location contains 127.0., ignoring! uuid: " + _uuid + " Device: " + device;
                action.setStatus(ActionStatus.MESSAGE_IGNORED, msg);
                Exception e = new SsdpInvalidMessageException("location contains 127.0., ignoring! uuid: " + _uuid, action.getMessage(), device.getUrn());
                notifyEventListeners(e);
            } else {
                // check connectivity to device
                String error = isDeviceReachable(device);
                if (error != null) {
                    action.setStatus(ActionStatus.MESSAGE_IGNORED,
                            MESSAGE_IGNORED__LOCATION_IS_NOT_REACHABLE_REASON
                                    + error + " device: " + device);
                    // The location is recorded even when IGNORE_OFF is false. It only blocks later
                    // messages when IGNORE_OFF is true.
                    ignoreLocation(device.getLocation());
                } else {

                    // add device
                    synchronized (devices) {
                        // Checked again under the lock because the reachability probe ran
                        // unlocked. Two messages for the same new device can both get this far,
                        // and only the first one stores and announces it.
                        if (!isKnownDevice(device)) {
                            String msg = device.getUrn()
                                    + " "
                                    + DeviceHelper.getSummary(device)
                                    + " timeFound: "
                                    + device.getCreatedAsString();
                            // new device
                            Logger.log("UPNP|DEVICE_FOUND|" + msg);
                            action.setStatus(ActionStatus.DEVICE_FOUND, msg);
                            devices.put(device.getUrn(), device);
                            notifyListenersFoundDevice(device);
                        }
                    }
                }
            }
        }
    }

    private void ignoreLocation(String location) {
        // Repeated failures for one location keep a single entry.
        if(!ignoreLocations.containsKey(location)) {
            ignoreLocations.put(location, location);
        }        
    }
    
    private boolean ignoringLocation(String location) {
        return IGNORE_OFF ? ignoreLocations.containsKey(location) : false;
    }
    
    /**
     * The bye-bye USN is reduced to a UDN by DeviceAdvert.parseUdn and used as the table key. An
     * unknown UDN marks the message ignored, and a null message does nothing at all.
     */
    private void removeDevice(Action action, SsdpByeBye message) {
        if (message != null) {
            String usn = message.get(SsdpByeByeHeader.USN);
            String udn = DeviceAdvert.parseUdn(usn);
            action.setUuid(udn);
            if (isKnownDevice(udn)) {
                Device device = devices.get(udn);
                if (device != null) {
                    // Status and data are set before removal, so lost-device listeners see the
                    // bye-bye and its payload.
                    device.setStatus(DeviceStatus.BYEBYE);
                    device.setData(message.getData());
                    removeDevice(device);
                    String msg = device.getUrn() + " "
                            + DeviceHelper.getSummary(device);
                    Logger.log("UPNP|DEVICE_LOST|" + msg);
                    action.setStatus(ActionStatus.DEVICE_LOST, DeviceStatus.BYEBYE.toString());
                }
            } else {
                action.setStatus(
                        ActionStatus.MESSAGE_IGNORED,
                        MESSAGE_IGNORED__ONLY_INTERESTED_IN_SSDPBYEBYE_MESSSAGES_FOR_KNOWN_DEVICES_UNKNOWN_ID
                                + udn);
            }
        }
    }

    /**
     * Synchronized on this instance. Listeners get a null latch because no caller waits here.
     * Returns false only for a null device, not when the URN was already missing from the table.
     */
    private synchronized boolean removeDevice(Device device) {
        boolean removed;
        if (device != null) {
            devices.remove(device.getUrn());
            notifyListenersLostDevice(null, device);
            removed = true;
        } else {
            removed = false;
        }
        return removed;
    }

    public boolean isKnownDevice(Device device) {
        boolean isKnown = false;
        if (device != null) {
            String urn = device.getUrn();
            isKnown = isKnownDevice(urn);
        }
        Logger.log("isKnown: " + isKnown + " for Device: " + device);
        return isKnown;
    }

    /**
     * A null URN counts as unknown. Every call logs its result.
     */
    public boolean isKnownDevice(String urn) {
        boolean isKnown = false;
        if (urn != null) {
            isKnown = devices.containsKey(urn);
        }
        Logger.log("isKnown: " + isKnown + " for urn: " + urn);
        return isKnown;
    }

    public int getDeviceCount() {
        return devices.size();
    }

    /**
     * Returns the live synchronized map, not a copy. A caller iterating it must hold its lock, as
     * this class does, and start() later swaps in a different map.
     */
    public Map<String, Device> getDevices() {
        return devices;
    }

    /**
     * Returns null for reachable, or an error text otherwise. Only when GET_DESCRIPTION_XML is set
     * does it open an HTTP connection to the location. A 404, for example, gives "response code
     * was not 200 (OK) but: 404", and a malformed URL or an I/O failure gives the exception text.
     */
    public static String isDeviceReachable(Device device) {
        String reachable = null;
        if (GET_DESCRIPTION_XML) {
            try {
                String location = device.getLocation();
                URL url = new URL(location);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    reachable = "response code was not 200 (OK) but: " + code;
                }
                connection.disconnect();
            } catch (MalformedURLException e) {
                reachable = e.toString();
            } catch (IOException e) {
                reachable = e.toString();
            }
        }
        return reachable;
    }

    /**
     * Scheduled task: renames the thread, sends two searches, then collects devices that are past
     * their expiry and unseen since the last search. Collecting holds the devices lock. The
     * description probe and removal run after the lock is released, so slow HTTP requests do not
     * block message handling.
     */
    public void run() {
        String name = Thread.currentThread().getName();
        if (name != null) {
            // The name is cut at its first underscore before the suffix is added. A pooled thread
            // reused every minute therefore goes from "pool-1-thread-1_upnp-expire_15" back to
            // "pool-1-thread-1" and does not keep growing.
            int indexOfUnderScore = name.indexOf('_');
            if (indexOfUnderScore != -1) {
                name = name.substring(0, indexOfUnderScore);
            }
        }
        Thread.currentThread().setName(
                name + "_upnp-expire_" + Thread.currentThread().getId());

        // send discovery message
        sendDiscoveryMessage("upnp:rootdevice", DISCOVER_SECONDS);
        sleep(100);
        // Repeat send 100 ms later. Each successful send moves lastDiscovery, so expiry below is
        // judged against the time of the second search.
        sendDiscoveryMessage("upnp:rootdevice", DISCOVER_SECONDS);

        List<Device> removeDevices = new ArrayList<Device>();
        Logger.log("UPNP|DEVICE_EXPIRY_CHECK|checking for expired devices...");
        Logger.log("UPNP|SYNCHRONIZED_WAIT|REMOVE DEVICES CHECK waiting for synchronized(devices) Thread: " + Thread.currentThread().getName());
        // The Timer measures how long acquiring the devices lock took, for the log line below.
        Timer t = new Timer("wait");
        synchronized (devices) {
            
            t.stop();
            Logger.log("UPNP|SYNCHRONIZED_GOT|" + t.toString() + " REMOVE DEVICES CHECK got synchronized(devices) Thread: " + Thread.currentThread().getName());
            for (Iterator<Entry<String, Device>> i = devices.entrySet()
                    .iterator(); i.hasNext();) {
                Entry<String, Device> entry = i.next();
                Device device = entry.getValue();
                Logger.log("checking if device has expired: " + device);
                if (hasDeviceExpired(device)) {
                    removeDevices.add(device);
                }
            }
        }
        Logger.log("UPNP|SYNCHRONIZED_RELEASE|REMOVE DEVICES CHECK release synchronized(devices) Thread: " + Thread.currentThread().getName());
        Logger.log("removing devices: " + removeDevices);
        for (Device removeDevice : removeDevices) {
            // before removing the device, attempt to get the
            // description of the device
            if (DeviceHelper.isDescriptionXmlAvailable(removeDevice, false)) {
                Logger.log("UPNP|DEVICE_EXPIRY_CHECK|device not lost - description xml available for " + removeDevice.getUrn());
            } else {
                // over the wire test was unsuccessful, so remove
                removeDevice
                        .setData("* NO RESPONSE TO ssdp:discover sent at "
                                + TimeHelper.toString(lastDiscovery) + " *");
                if (this.removeDevice(removeDevice)) {
                    String msg = removeDevice.getUrn() + " "
                            + DeviceHelper.getSummary(removeDevice);
                    Logger.log("UPNP|DEVICE_LOST|" + msg);
                }
            }
        }
        Logger.log("UPNP|DEVICE_EXPIRY_CHECK|removed " + removeDevices.size()
                + " expired devices");
    }

    /**
     * Checks the device's own expiry and its lastSeen time against the time
     * the last SSDP Discover request was sent out.
     */
    public boolean hasDeviceExpired(Device device) {
        boolean expired;
        // Both conditions must hold. A device whose timeout passed but which answered the search
        // just sent has a last-seen time after lastDiscovery and is kept.
        if (device.hasExpired() && !device.hasBeenSeenSince(lastDiscovery)) {
            expired = true;
        } else {
            expired = false;
        }
        Logger.log("UPNP|@@@@@ device: " + DeviceHelper.getSummary(device)
                + " hasExpired: " + expired + " lastSeen: "
                + device.getLastSeenAsString() + " lastDiscovery: "
                + TimeHelper.toString(lastDiscovery));
        return expired;
    }

    @Override
    public void startDeviceAdvert(DeviceAdvert advert) throws UpnpDeviceAdvertiserException {
        // init and advertise run before the advertiser is stored, so an exception from either
        // leaves nothing in adverts.
        UpnpDeviceAdvertiser advertiser = new UpnpDeviceAdvertiser(this, ssdp, advert);
        advertiser.init();
        advertiser.advertise();
        synchronized (adverts) {
            adverts.put(advert.getUdn(), advertiser);
        }
    }

    @Override
    public void stopDeviceAdvert(String udn) {
        synchronized(adverts) {
            UpnpDeviceAdvertiser advertiser = adverts.get(udn);
            if(advertiser != null) {
                // Null latch, since nothing waits for this single stop.
                advertiser.stopAdvertise(null);
                adverts.remove(udn);
            }
        }
        
    }
    
    /**
     * Every advertiser gets the same latch, sized to the advert count. The map is cleared before a
     * wait of at most 10 seconds, and the adverts lock is held throughout.
     */
    private void stopAllDeviceAdverts() {
        Logger.log("UPNP|stopping all device adverts...");
        synchronized(adverts) {
            int threads = adverts.size();
            Logger.log("UPNP|stopping - " + threads + " threads expected for bye-bye adverts (" + adverts.size() + " devices)");
            CountDownLatch doneSignal = new CountDownLatch(threads);
            for(Iterator<Entry<String, UpnpDeviceAdvertiser>> i = adverts.entrySet().iterator(); i.hasNext();) {
                Entry<String, UpnpDeviceAdvertiser> entry = i.next();
                UpnpDeviceAdvertiser advertiser = entry.getValue();
                advertiser.stopAdvertise(doneSignal);
            }
            adverts.clear();
            try {
                Logger.log("waiting for stopAllDeviceAdverts CountDownLatch size: " + threads + " to complete");
                doneSignal.await(10, TimeUnit.SECONDS);
                Logger.log("COMPLETED stopAllDeviceAdverts CountDownLatch size: " + threads);
            } catch (InterruptedException e) {
                Logger.log("stopAllDeviceAdverts Exception: " + e.toString(), e);
            }
        }
        Logger.log("UPNP|stopped all device adverts");
    }
    
    @Override
    public void notifyNetworkChange() {
        // take a copy of our advert map
        Map<String, UpnpDeviceAdvertiser> tmpAdverts = new HashMap<String, UpnpDeviceAdvertiser>();
        synchronized(adverts) {
            tmpAdverts.putAll(adverts);
        }

        // completely stop the upnp layer, then bring it back up again
        stop();
        start();
        
        // restart all adverts
        synchronized(adverts) {
            adverts.putAll(tmpAdverts);
            for(Iterator<Entry<String, UpnpDeviceAdvertiser>> i = adverts.entrySet().iterator(); i.hasNext();) {
                Entry<String, UpnpDeviceAdvertiser> entry = i.next();
                UpnpDeviceAdvertiser advertiser = entry.getValue();
                advertiser.advertise();
            }
        }
    }

    private void sleep(long millis) {
        try {
            // An interrupt only ends the pause early, and run() goes on to its second search.
            Thread.sleep(millis);
        } catch (InterruptedException e) {

        }
    }

    /**
     * Summary text with counts of devices, adverts and both kinds of listeners.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" ssdp: ").append(ssdp.getClass().getName());
        sb.append(" devices: ").append(devices.size());
        sb.append(" adverts: ").append(adverts.size());
        sb.append(" eventListeners: ").append(eventListeners.size());
        sb.append(" listeners: ").append(listeners.size());
        return sb.toString();
    }

}
