package com.jalrevik.upnp;

import com.jalrevik.upnp.client.AdminService;
import com.jalrevik.upnp.client.ContentDirectory;
import com.jalrevik.upnp.driver.AbstractUpnpCore;
import com.jalrevik.upnp.driver.UpnpCoreImpl;
import com.jalrevik.upnp.driver.advert.DeviceAdvert;
import com.jalrevik.upnp.driver.advert.UpnpDeviceAdvertiserException;
import com.jalrevik.upnp.driver.ssdp.NetworkInterfaces;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;
import com.jalrevik.upnp.impl.Constants;
import com.jalrevik.upnp.impl.DeviceUtils;
import com.jalrevik.upnp.servlethandlers.UPnPServlet;
import com.jalrevik.upnp.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.osgi.service.log.LogService;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;

/**
 * The UPnP driver without an OSGi framework. start() opens its HTTP server (a servlet container)
 * and its SSDP control point: devices on the network are then found and lost through
 * getUPnPDeviceTracker(), invoked through their UPnPActions and subscribed to through
 * getUPnPClientEventHandler(); devices given to addDevice are hosted and advertised.
 * <p>
 * Settings (system properties, read by start()): NetworkUtil's com.jalrevik.upnp.ifaddress (the
 * address to serve and announce on; all local addresses when unset), com.jalrevik.upnp.ifport
 * (the HTTP port; 0 for any free one), SsdpMessage's com.jalrevik.upnp.ssdp.address and .port
 * (the SSDP group) and com.jalrevik.upnp.monitor.network ("false": the driver does not watch the
 * local addresses itself).
 */
public class StandaloneUPnPDriver extends BaseDriver {

    public static final String MONITOR_NETWORK_KEY = "com.jalrevik.upnp.monitor.network";
    private static final long MONITOR_PERIOD_SECONDS = 10;
    private static final int MAX_HTTP_THREADS = 16;
    private static final int MIN_HTTP_THREADS = 2;

    private final UPnPClientEventHandlerImpl eventHandler = new UPnPClientEventHandlerImpl();
    private final UPnPDeviceTrackerImpl tracker = new UPnPDeviceTrackerImpl(eventHandler);
    private final Map<String, UPnPDevice> devices = Collections.synchronizedMap(new LinkedHashMap<String, UPnPDevice>());
    private UpnpCoreImpl core;
    private Server server;
    private String baseUrl;
    private ScheduledFuture<?> networkMonitor;

    /**
     * Opens the HTTP server, then SSDP, whose first search for root devices goes out at once.
     */
    public synchronized void start() throws Exception {
        server = new Server(new QueuedThreadPool(MAX_HTTP_THREADS, MIN_HTTP_THREADS));
        ServerConnector connector = new ServerConnector(server, 1, 1);
        connector.setHost(System.getProperty(NetworkUtil.DEFAULT_IF_ADDRESS));
        connector.setPort(Integer.parseInt(NetworkUtil.getIfPort(null)));
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new UPnPServlet(eventHandler)), Constants.UPNP_PATH + "*");
        server.setHandler(context);
        server.start();
        String protocol = NetworkUtil.getIfProtocol(null);
        baseUrl = protocol + NetworkUtil.PROTOCOL_DELIMITER + NetworkUtil.getLocalIpAddress() + NetworkUtil.COLON
                + connector.getLocalPort();
        eventHandler.init(tracker, protocol, connector.getLocalPort(), baseUrl);

        core = new UpnpCoreImpl();
        tracker.setCore(core);
        core.addListener(tracker);
        core.start();
        if (!"false".equalsIgnoreCase(System.getProperty(MONITOR_NETWORK_KEY))) {
            networkMonitor = AbstractUpnpCore.executeScheduledRunnable(new NetworkMonitor(), MONITOR_PERIOD_SECONDS,
                    MONITOR_PERIOD_SECONDS, TimeUnit.SECONDS);
        }
        logInfo("Started " + this);
    }

    /**
     * Ends the subscriptions, says byebye for the hosted devices, which are no longer hosted, and
     * tells the tracker's listeners that every device found has gone; then closes the sockets and
     * the HTTP server.
     */
    public synchronized void stop() throws Exception {
        if (networkMonitor != null) {
            networkMonitor.cancel(false);
            networkMonitor = null;
        }
        eventHandler.stop();
        if (core != null) {
            core.stop();
            core.removeListener(tracker);
            core = null;
        }
        for (String udn : new ArrayList<String>(devices.keySet())) {
            removeLocalDevice(udn);
            tracker.removeLocalDevice(udn);
        }
        devices.clear();
        if (server != null) {
            server.stop();
            server = null;
        }
        logInfo("Stopped " + this);
    }

    /**
     * Hosts the device: it is served at this driver's HTTP server, advertised over SSDP until
     * removeDevice or stop(), and reported to the tracker's listeners. A device hosted under the
     * same UDN before is replaced.
     *
     * @throws IllegalStateException when the driver is not running
     */
    public synchronized void addDevice(UPnPDevice device) {
        if (core == null) {
            throw new IllegalStateException("The UPnP driver is not running");
        }
        Dictionary<?, ?> descriptions = device.getDescriptions(null);
        String udn = (String) descriptions.get(UPnPDevice.UDN);
        Set<String> serviceTypes = new LinkedHashSet<String>();
        UPnPService[] services = device.getServices();
        if (services != null) {
            for (UPnPService service : services) {
                serviceTypes.add(service.getType());
            }
        }
        UPnPDevice hosted = devices.get(udn);
        if (hosted != null) {
            removeDevice(hosted);
        }
        devices.put(udn, device);
        putLocalDevice(udn, device);
        tracker.addLocalDevice(udn, device);
        DeviceAdvert advert = new DeviceAdvert(udn, (String) descriptions.get(UPnPDevice.TYPE),
                serviceTypes.toArray(new String[serviceTypes.size()]),
                baseUrl + DeviceUtils.getURLPath(Constants.DEVICE_DESCRIPTION_HANDLER, udn, null),
                SsdpMessage.DEFAULT_CACHE_CONTROL, AbstractUpnpCore.SERVER);
        try {
            core.startDeviceAdvert(advert);
        } catch (UpnpDeviceAdvertiserException e) {
            devices.remove(udn);
            removeLocalDevice(udn);
            tracker.removeLocalDevice(udn);
            throw new IllegalStateException("Unable to advertise " + udn, e);
        }
        logInfo("Hosting " + advert.getSummary());
    }

    /**
     * Says byebye for a hosted device and no longer hosts it; unknown devices are ignored.
     */
    public synchronized void removeDevice(UPnPDevice device) {
        String udn = device.getDescriptions(null).get(UPnPDevice.UDN);
        if (devices.remove(udn) != null) {
            if (core != null) {
                core.stopDeviceAdvert(udn);
            }
            removeLocalDevice(udn);
            tracker.removeLocalDevice(udn);
            logInfo("No longer hosting " + udn);
        }
    }

    public UPnPDeviceTracker getUPnPDeviceTracker() {
        return tracker;
    }

    public UPnPClientEventHandler getUPnPClientEventHandler() {
        return eventHandler;
    }

    public LogService getLogService() {
        return getLog();
    }

    public ContentDirectory getContentDirectory(UPnPService service) {
        return new ContentDirectory(service);
    }

    public AdminService getAdminService(UPnPService service) {
        return new AdminService(service);
    }

    @Override
    public String toString() {
        return "[StandaloneUPnPDriver " + baseUrl + " hosting: " + devices.keySet() + " core: " + core + "]";
    }

    /**
     * Restarts SSDP when the local addresses change.
     */
    private class NetworkMonitor implements Runnable {

        private List<String> addresses = NetworkInterfaces.getInterfaces();

        @Override
        public void run() {
            List<String> now = NetworkInterfaces.getInterfaces();
            synchronized (StandaloneUPnPDriver.this) {
                if (!now.equals(addresses) && core != null) {
                    logInfo("Local addresses changed from " + addresses + " to " + now + ", restarting SSDP");
                    addresses = now;
                    core.notifyNetworkChange();
                }
            }
        }
    }
}
