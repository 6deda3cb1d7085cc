/*
 * Keeps the driver's GENA subscriptions to services of remote devices and turns their NOTIFY
 * requests into UPnPEventListener calls. subscribeToDeviceEvents asks the tracker for the device,
 * picks its evented services and creates or reuses one Subscription per service, which sends
 * SUBSCRIBE and then schedules its own renewals on the core's scheduler. Subscriptions are shared
 * through one map keyed by their callback id, the last path segment of the callback URL, so
 * handleNotify, called by the servlet, finds the subscription from the request path alone.
 * Cancelling removes a subscription from that map, so later NOTIFYs to it are refused. init must
 * run before any subscription, since the tracker and the callback base come from it.
 */
package com.jalrevik.upnp;

import com.jalrevik.upnp.RemoteUPnPDevice.RemoteService;
import com.jalrevik.upnp.driver.AbstractUpnpCore;
import com.jalrevik.upnp.impl.Constants;
import com.jalrevik.upnp.impl.TypeMap;
import com.jalrevik.upnp.servlethandlers.UPnPServlet;
import com.jalrevik.upnp.util.XMLUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * GENA subscriptions of the driver to the services of devices on the network. Each subscription
 * has a callback URL of its own on the driver's HTTP server, so a NOTIFY is known by its path; it
 * is renewed at half its timeout.
 */
public class UPnPClientEventHandlerImpl implements UPnPClientEventHandler {

    /**
     * The timeout asked for in every SUBSCRIBE; it is also the fallback when the answer gives no
     * number, which makes renewals run every 900 seconds.
     */
    private static final int TIMEOUT_SECONDS = 1800;

    /**
     * Copy-on-write so that handleNotify can loop over the listeners while others are added or
     * removed, without a lock.
     */
    private final List<UPnPEventListener> listeners = new CopyOnWriteArrayList<UPnPEventListener>();
    /**
     * Keyed by callback id, not by SID. Loops over its values hold the map's lock, as a
     * synchronized map requires for iteration.
     */
    private final Map<String, Subscription> subscriptions = Collections.synchronizedMap(new HashMap<String, Subscription>());
    /**
     * The first subscription gets callback id "1", the next "2", and so on.
     */
    private final AtomicLong callbackIds = new AtomicLong();
    /**
     * Null until init runs, so subscribeToDeviceEvents fails before init.
     */
    private UPnPDeviceTracker tracker;
    private String protocol;
    private int port;
    private String defaultCallbackBase;

    /**
     * The callback URLs point at the driver's HTTP server on the local address a device was
     * discovered on (defaultCallbackBase, e.g. "http://192.168.1.5:9990", when not known).
     */
    void init(UPnPDeviceTracker tracker, String protocol, int port, String defaultCallbackBase) {
        this.tracker = tracker;
        this.protocol = protocol;
        this.port = port;
        this.defaultCallbackBase = defaultCallbackBase;
    }

    @Override
    public void addUPnPEventListener(UPnPEventListener listener) {
        // Null listeners are dropped, so the loop in handleNotify never calls one.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeUPnPEventListener(UPnPEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Map<String, String> subscribeToDeviceEvents(String uuid, String[] serviceIds)
            throws ClientSubscriptionException {
        UPnPDevice device = tracker.getDevice(uuid);
        // Local devices and unknown UDNs (null) both fail here; only remote devices can be
        // subscribed to.
        if (!(device instanceof RemoteUPnPDevice)) {
            throw new ClientSubscriptionException("No device on the network with the UDN " + uuid);
        }
        List<RemoteService> services = new ArrayList<RemoteService>();
        // With no ids, services without an event URL or without evented variables are skipped
        // quietly; named ids instead throw for such services.
        if (serviceIds == null) {
            for (UPnPService service : device.getServices()) {
                if (((RemoteService) service).getEventSubscriptionUrl() != null && sendsEvents(service)) {
                    services.add((RemoteService) service);
                }
            }
        } else {
            // Every named id is checked before any SUBSCRIBE is sent, so one bad id fails the call
            // with nothing sent.
            for (String serviceId : serviceIds) {
                RemoteService service = (RemoteService) device.getService(serviceId);
                if (service == null || service.getEventSubscriptionUrl() == null) {
                    throw new ClientSubscriptionException("The device " + uuid + " has no evented service " + serviceId);
                }
                services.add(service);
            }
        }
        Map<String, String> sids = new LinkedHashMap<String, String>();
        for (RemoteService service : services) {
            // An existing subscription is reused, so calling again for the same service renews it
            // under its SID rather than adding a second one.
            Subscription subscription = find(uuid, service.getId());
            if (subscription == null) {
                String discoveryIp = ((RemoteUPnPDevice) device).getDiscoveryIp();
                subscription = new Subscription(uuid, service, discoveryIp == null ? defaultCallbackBase
                        : protocol + "://" + discoveryIp + ":" + port);
                // Registered before SUBSCRIBE is sent, so a NOTIFY that arrives before the answer
                // is already found by handleNotify.
                subscriptions.put(subscription.callbackId, subscription);
            }
            try {
                subscription.subscribe();
            } catch (IOException e) {
                // Services handled earlier in this loop keep their subscriptions.
                subscription.cancel();
                throw new ClientSubscriptionException("Unable to subscribe to " + service.getId() + " of " + uuid, e);
            }
            sids.put(service.getId(), subscription.sid);
        }
        return sids;
    }

    private static boolean sendsEvents(UPnPService service) {
        for (UPnPStateVariable variable : service.getStateVariables()) {
            if (variable.sendsEvents()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void unsubscribeToDeviceEvents(String uuid, String[] serviceIds) {
        // cancel comes first, so the subscription is forgotten and its renewals stop even when the
        // UNSUBSCRIBE fails.
        for (Subscription subscription : matching(uuid, serviceIds)) {
            subscription.cancel();
            try {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("SID", subscription.sid);
                BaseDriver.sendGenaRequest("UNSUBSCRIBE", subscription.url.toString(), headers, null);
            } catch (IOException e) {
                BaseDriver.logWarn("Unable to unsubscribe from " + subscription, e);
            }
        }
    }

    /**
     * Forgets the subscriptions to a device that has gone.
     */
    void deviceLost(String uuid) {
        // No UNSUBSCRIBE is sent, since the device has gone.
        for (Subscription subscription : matching(uuid, null)) {
            subscription.cancel();
        }
    }

    /**
     * Ends all subscriptions, as the driver stops.
     */
    void stop() {
        // The UDNs are collected under the lock and unsubscribed afterwards, because unsubscribing
        // removes entries from the map being looped over and sends requests over the network. A
        // UDN listed twice finds nothing the second time.
        List<String> uuids = new ArrayList<String>();
        synchronized (subscriptions) {
            for (Subscription subscription : subscriptions.values()) {
                uuids.add(subscription.uuid);
            }
        }
        for (String uuid : uuids) {
            unsubscribeToDeviceEvents(uuid, null);
        }
    }

    private Subscription find(String uuid, String serviceId) {
        List<Subscription> found = matching(uuid, new String[] { serviceId });
        return found.isEmpty() ? null : found.get(0);
    }

    private List<Subscription> matching(String uuid, String[] serviceIds) {
        List<Subscription> found = new ArrayList<Subscription>();
        synchronized (subscriptions) {
            for (Subscription subscription : subscriptions.values()) {
                // A null serviceIds matches every service of the UDN.
                if (subscription.uuid.equals(uuid)
                        && (serviceIds == null || Arrays.asList(serviceIds).contains(subscription.serviceId))) {
                    found.add(subscription);
                }
            }
        }
        return found;
    }

    /**
     * A GENA NOTIFY to the callback URL of a subscription: its properties go to the listeners,
     * each value in its state variable's Java type (its text when that fails).
     */
    public void handleNotify(String callbackId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Subscription subscription = subscriptions.get(callbackId);
        // An unknown callback id or a NT header other than upnp:event is answered with 412.
        if (subscription == null || !"upnp:event".equals(req.getHeader("NT"))) {
            resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "No such subscription");
            return;
        }
        Hashtable<String, Object> events = new Hashtable<String, Object>();
        try {
            DocumentBuilderFactory factory = XMLUtil.newDocumentBuilderFactory();
            factory.setNamespaceAware(true);
            // The "*" namespace matches property elements of any prefix or namespace.
            NodeList properties = factory.newDocumentBuilder().parse(req.getInputStream())
                    .getElementsByTagNameNS("*", "property");
            for (int i = 0; i < properties.getLength(); i++) {
                // Each child element of a property is one state variable, named by its local name.
                for (Node node = properties.item(i).getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node instanceof Element) {
                        String text = node.getTextContent();
                        UPnPStateVariable variable = subscription.service.getStateVariable(node.getLocalName());
                        // A variable the service does not declare keeps its text.
                        Object value = variable == null ? null
                                : TypeMap.getJavaObjectFromClassAndString(variable.getJavaDataType(), text, variable.getUPnPDataType());
                        // Hashtable rejects null, so a null conversion falls back to the text,
                        // which an element always has.
                        events.put(node.getLocalName(), value != null ? value : text);
                    }
                }
            }
        } catch (Exception e) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unreadable event: " + e);
            return;
        }
        // The 200 is set before the listeners run; their failures do not change the answer.
        resp.setStatus(HttpServletResponse.SC_OK);
        BaseDriver.logDebug("Event of " + subscription + ": " + events);
        for (UPnPEventListener listener : listeners) {
            // One failing listener does not keep the others from the event.
            try {
                listener.notifyUPnPEvent(subscription.uuid, subscription.serviceId, events);
            } catch (RuntimeException e) {
                BaseDriver.logWarn("Event listener " + listener + " failed", e);
            }
        }
    }

    /**
     * One subscription to one service, known to the device by its SID.
     */
    private class Subscription implements Runnable {

        /**
         * Fixed at creation and never reused within this handler.
         */
        private final String callbackId = Long.toString(callbackIds.incrementAndGet());
        private final String uuid;
        private final String serviceId;
        private final RemoteService service;
        private final URL url;
        private final String callbackBase;
        /**
         * Null until a SUBSCRIBE succeeds; it decides between a first subscription and a renewal.
         */
        private String sid;
        private ScheduledFuture<?> renewal;

        Subscription(String uuid, RemoteService service, String callbackBase) {
            this.uuid = uuid;
            this.callbackBase = callbackBase;
            this.serviceId = service.getId();
            this.service = service;
            this.url = service.getEventSubscriptionUrl();
        }

        /**
         * Subscribes, or renews when subscribed, and schedules the next renewal.
         */
        synchronized void subscribe() throws IOException {
            Map<String, String> headers = new HashMap<String, String>();
            // A first SUBSCRIBE carries CALLBACK and NT, a renewal only the SID, as GENA keeps the
            // two apart.
            if (sid == null) {
                headers.put("CALLBACK", "<" + callbackBase + Constants.UPNP_PATH + UPnPServlet.CALLBACK_HANDLER + "/" + callbackId
                        + ">");
                headers.put("NT", "upnp:event");
            } else {
                headers.put("SID", sid);
            }
            headers.put("TIMEOUT", "Second-" + TIMEOUT_SECONDS);
            HttpResponse response = BaseDriver.sendGenaRequest("SUBSCRIBE", url.toString(), headers, null);
            Header sidHeader = response.getFirstHeader("SID");
            // On a non-200 answer or a missing SID the old SID is kept and nothing is scheduled.
            if (response.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK || sidHeader == null) {
                throw new IOException("SUBSCRIBE to " + url + " answered " + response.getStatusLine());
            }
            sid = sidHeader.getValue();
            long timeout = TIMEOUT_SECONDS;
            Header timeoutHeader = response.getFirstHeader("TIMEOUT");
            // E.g. "Second-600" gives 600 and renewals every 300 seconds; "Second-infinite" fails
            // to parse and keeps 1800.
            if (timeoutHeader != null && timeoutHeader.getValue().startsWith("Second-")) {
                try {
                    timeout = Long.parseLong(timeoutHeader.getValue().substring("Second-".length()).trim());
                } catch (NumberFormatException e) {
                    // "Second-infinite": renew at the asked timeout anyway
                }
            }
            // Scheduled only once: the period comes from the first answer, and later answers with
            // other timeouts do not change it.
            if (renewal == null) {
                // Keeps the period at least one second: "Second-1" halves to 0, raised to 1.
                long period = Math.max(timeout / 2, 1);
                renewal = AbstractUpnpCore.executeScheduledRunnable(this, period, period, TimeUnit.SECONDS);
            }
        }

        /**
         * The renewal: on failure, the subscription is dropped.
         */
        @Override
        public void run() {
            try {
                subscribe();
            } catch (IOException e) {
                BaseDriver.logWarn("Unable to renew " + this + ", dropping it", e);
                // The listeners are not told; the subscription is just gone from the map and its
                // renewals stop.
                cancel();
            }
        }

        /**
         * Synchronized with subscribe, so a renewal in progress finishes before the cancel runs.
         */
        synchronized void cancel() {
            subscriptions.remove(callbackId);
            if (renewal != null) {
                renewal.cancel(false);
            }
        }

        @Override
        public String toString() {
            // The SID shows as null before the first SUBSCRIBE succeeds.
            return "[Subscription " + sid + " to " + serviceId + " of " + uuid + "]";
        }
    }
}
