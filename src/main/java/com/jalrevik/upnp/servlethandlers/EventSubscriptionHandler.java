/*
 * Handles GENA event subscriptions for a device service: SUBSCRIBE creates or renews a
 * subscription, and every other method reaching handleSubscribeRequest is treated as UNSUBSCRIBE.
 * The hashed device UUID and hashed service ID select the device and service, headers are checked
 * against the request kind, and the resulting ServerSubscription is stored in or removed from
 * BaseDriver under its SID. For a new subscription or an unsubscribe, an
 * InitialEventNotifierThread collects the current values of the service's evented local state
 * variables and fires them to that one SID. GET and POST are refused with 400.
 */
package com.jalrevik.upnp.servlethandlers;

import com.jalrevik.upnp.BaseDriver;
import com.jalrevik.upnp.ServerSubscription;
import com.jalrevik.upnp.driver.AbstractUpnpCore;
import com.jalrevik.upnp.impl.TypeMap;
import com.jalrevik.upnp.util.UUIDFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.cookie.DateUtils;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPLocalStateVariable;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;

public class EventSubscriptionHandler extends Handler {

    public static final String HANDLER_NAME = "EVT";

	@Override
    public void handleGetRequest(String uuid, String sid,
			HttpServletRequest req, HttpServletResponse resp) throws Exception {		
		resp.sendError(400, "Event handler only supports SUBSCRIBE operation");
	}
	
	@Override
    public void handlePostRequest(String uuid, String sid,
			HttpServletRequest req, HttpServletResponse resp) throws Exception {
		resp.sendError(400, "Event handler only supports SUBSCRIBE operation");
	}

	@Override
	public String getHandlerName() {
		return HANDLER_NAME;
	}

	@Override
    public void handleSubscribeRequest(String hasheduuid, String hashedsid, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Any method other than SUBSCRIBE, compared without case, takes the unsubscribe branch
        // below.
        boolean subscribe = req.getMethod().equalsIgnoreCase("SUBSCRIBE");
        BaseDriver.log(3, "****** Got " + (subscribe ? "" : "UN") + "SUBSCRIBE (" + req.getRequestURI() + " ) *****", null);
        UPnPDevice device = UPnPReferenceHelper.getDeviceFromHashedUUID(hasheduuid);
        if (device == null) {
            BaseDriver.log(1, "Unable to accept SUBSCRIBE: device does not exist", null);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Device UUID does not exist");
            return;
        }
        String deviceId = device.getDescriptions(null).get("UPnP.device.UDN");
        BaseDriver.log(3, "****** Got DEVICE (" + deviceId + " ) *****", null);
        UPnPService service = UPnPReferenceHelper.getServiceFromDeviceAndHashedID(device, hashedsid);
        if (service == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Service ID does not exist");
            return;
        }
        BaseDriver.log(3, "****** SUBSCRIBE device = " + deviceId + " service = " + service.getId() + " ******", null);
        boolean sendInitialEvent = false;
        if (!subscribe) {
            // An unsubscribe needs a SID that names a stored subscription; a missing or unknown
            // SID gets 412.
            String suuid = req.getHeader("SID");
            if (suuid != null) {
                if (BaseDriver.getSubscription(suuid) == null) {
                    resp.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                } else {
                    // an UNSUBSCRIBE must carry the SID only
                    if (req.getHeader("NT") != null || req.getHeader("CALLBACK") != null | req.getHeader("TIMEOUT") != null) {
                        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    } else {
                        // The notifier fires the current values to this SID with isSubscribe
                        // false. The one-second pause before removeSubscription gives that thread
                        // time to run while the subscription still exists.
                        BaseDriver.executeThread(new InitialEventNotifierThread(deviceId, service, suuid, false));
                        Thread.sleep(1000);
                        BaseDriver.removeSubscription(suuid);
                        resp.setStatus(HttpServletResponse.SC_OK);
                    }
                }
            } else {
                resp.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
            }
        } else {
            String suuid = req.getHeader("SID");
            ServerSubscription sub;
            if (suuid != null) {
                // renewal of an existing subscription
                sub = BaseDriver.getSubscription(suuid);
                // For an unknown SID, the status depends on the other headers: 400 when both
                // TIMEOUT and CALLBACK are present, otherwise 412.
                if (sub == null && req.getHeader("TIMEOUT") != null && req.getHeader("CALLBACK") != null) {
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }
                if (sub == null) {
                    resp.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return;
                }
                // A renewal must not repeat NT or CALLBACK.
                if (req.getHeader("NT") != null || req.getHeader("CALLBACK") != null) {
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }
                // A renewal resets the time to 1800000 ms, which is 30 minutes and matches the
                // "Second-1800" TIMEOUT header returned below. No initial event is sent for a
                // renewal.
                sub.setSubscribeTime(1800000L);
            } else {
                String s = req.getHeader("CALLBACK");
                String host = null;
                if (s == null) {
                    resp.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return;
                }
                ArrayList<String> tokens = new ArrayList<String>();
                boolean hasTokens = false;
                StringTokenizer tok = new StringTokenizer(s, "<>");
                while (tok.hasMoreTokens()) {
                    String t = tok.nextToken();
                    if (host == null) {
                        try {
                            URL url = new URL(t);
                            // A URL with no explicit port gives getPort() == -1, so the host
                            // string ends in ":-1". A first token that is not a valid URL aborts
                            // with 412.
                            host = url.getHost() + ":" + url.getPort();
                        } catch (Exception e) {
                            resp.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                            return;
                        }
                    }
                    tokens.add(t);
                    hasTokens = true;
                }
                if (!hasTokens) {
                    resp.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return;
                }
                s = req.getHeader("NT");
                // NT must be exactly "upnp:event", compared case-sensitively.
                if (s == null || !s.equals("upnp:event")) {
                    resp.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return;
                }
                // The SID is derived from the callback host and the service ID, and the new
                // subscription starts with the same 1800000 ms time.
                suuid = UUIDFactory.createUUID(host, service.getId());
                sub = new ServerSubscription(deviceId, service.getId(), host, tokens.toArray(new String[tokens.size()]), 1800000L);
                sendInitialEvent = true;
            }
            // New and renewed subscriptions are both stored under their SID; for a renewal this
            // stores the existing object again.
            BaseDriver.putSubscription(suuid, sub);
            resp.setStatus(HttpServletResponse.SC_OK);
            String rfc1123Date = DateUtils.formatDate(new Date());
            resp.setHeader("DATE", rfc1123Date);
            resp.setHeader("TIMEOUT", "Second-1800");
            resp.setHeader("SID", suuid);
            resp.setHeader("SERVER", AbstractUpnpCore.SERVER);
            // Only new subscriptions get an initial event, and it is queued after the response
            // headers have been set.
            if (sendInitialEvent) {
                BaseDriver.executeThread(new InitialEventNotifierThread(deviceId, service, suuid, true));
            }
            BaseDriver.log(3, "****** SUBSCRIBE sent subscription SID: " + suuid + " *****", null);
        }
    }

    void dumpHeaders(HttpServletRequest req) {
        System.err.println("REQUEST FROM " + req.getRemoteHost());
        Enumeration<String> e = req.getHeaderNames();
        while (e.hasMoreElements()) {
            String h = e.nextElement();
            System.err.println(h + " = " + req.getHeader(h));
        }
    }

    /**
     * Collects the current values of the service's evented variables into one table and passes
     * them to BaseDriver.fireUPnPEvent for a single SID. It runs on its own thread so the HTTP
     * response is not held up.
     */
    private class InitialEventNotifierThread extends Thread {

        UPnPService service;
        String deviceId;
        String suuid;
        boolean isSubscribe;

        public InitialEventNotifierThread(String deviceId, UPnPService service, String suuid, boolean isSubscribe) {
            super("InitialEventNotifier");
            this.service = service;
            this.deviceId = deviceId;
            this.suuid = suuid;
            this.isSubscribe = isSubscribe;
        }

        @Override
        public void run() {
            Hashtable<String, Object> dict = new Hashtable<String, Object>();
            for (UPnPStateVariable sv : service.getStateVariables()) {
                // Only local state variables that send events are reported, because only
                // UPnPLocalStateVariable exposes a current value.
                if (!(sv instanceof UPnPLocalStateVariable) || !sv.sendsEvents()) {
                    continue;
                }
                UPnPLocalStateVariable lsv = (UPnPLocalStateVariable) sv;
                String varName = lsv.getName();
                Object varVal = lsv.getCurrentValue();
                if (varVal == null) {
                    // A variable with no current value is reported as the conversion of "0" to its
                    // Java type.
                    varVal = TypeMap.getJavaObjectFromClassAndString(lsv.getJavaDataType(), "0");
                }
                // Hashtable.put throws on a null key or value, so a variable without a name, or
                // whose conversion returned null, is left out.
                if (varName != null && varVal != null) {
                    dict.put(varName, varVal);
                }
            }
            BaseDriver.log(3, "****** " + (isSubscribe ? "SUBSCRIBE" : "UNSUBSCRIBE") + " sending initial event: " + deviceId + " service: " + service.getId() + " *****", null);
            // Passing the SID limits the event to this one subscriber rather than to all
            // subscribers of the service.
            BaseDriver.fireUPnPEvent(deviceId, service.getId(), dict, suuid);
        }
    }
}
