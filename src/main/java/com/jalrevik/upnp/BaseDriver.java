package com.jalrevik.upnp;

import com.jalrevik.upnp.driver.AbstractUpnpCore;
import com.jalrevik.upnp.impl.TypeMap;
import com.jalrevik.upnp.util.XMLUtil;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.service.log.Logger;
import org.osgi.service.upnp.UPnPDevice;

/**
 * What the parts of the UPnP driver share, as static members: its log, its threads, the devices
 * it hosts, their GENA subscriptions and the sending of their events. One process runs one set of
 * these, whatever the number of driver instances.
 */
public abstract class BaseDriver {

    /**
     * The log level setting, as OSGi LogService levels: 1 error, 2 warning, 3 info, 4 debug.
     */
    public static final String LOG_LEVEL_KEY = "osgi.log.level";

    private static final int HTTP_TIMEOUT_MILLIS = 5000;

    private static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.jalrevik.upnp");
    private static final LogService logService = new DriverLogService();
    private static final Map<String, ServerSubscription> subscriptions = Collections
            .synchronizedMap(new HashMap<String, ServerSubscription>());
    private static final Map<String, UPnPDevice> localDevices = Collections
            .synchronizedMap(new LinkedHashMap<String, UPnPDevice>());
    /**
     * GENA is plain HTTP: the client knows no other scheme (and so needs no TLS classes, which
     * the platform's legacy copy of org.apache.http would clash with).
     */
    private static final CloseableHttpClient httpClient = HttpClients.custom()
            .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder
                    .<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .build()))
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(HTTP_TIMEOUT_MILLIS)
                    .setSocketTimeout(HTTP_TIMEOUT_MILLIS).build())
            .build();

    // logging

    public static LogService getLog() {
        return logService;
    }

    /**
     * Logs when level is at most the osgi.log.level setting (2, warnings, when unset).
     */
    public static void log(int level, String message, Throwable t) {
        if (level <= Integer.getInteger(LOG_LEVEL_KEY, LogService.LOG_WARNING)) {
            Level julLevel = level <= LogService.LOG_ERROR ? Level.SEVERE
                    : level == LogService.LOG_WARNING ? Level.WARNING : Level.INFO;
            logger.log(julLevel, message, t);
        }
    }

    public static void logDebug(String message) {
        log(LogService.LOG_DEBUG, message, null);
    }

    public static void logInfo(String message) {
        log(LogService.LOG_INFO, message, null);
    }

    public static void logWarn(String message) {
        log(LogService.LOG_WARNING, message, null);
    }

    public static void logWarn(String message, Throwable t) {
        log(LogService.LOG_WARNING, message, t);
    }

    public static void logError(String message, Throwable t) {
        log(LogService.LOG_ERROR, message, t);
    }

    // threads

    public static void executeThread(Runnable runnable) {
        AbstractUpnpCore.executeThread(runnable);
    }

    // hosted devices

    /**
     * Hosts the device under its UDN: its description, services and icons are served from now on.
     */
    public static void putLocalDevice(String udn, UPnPDevice device) {
        localDevices.put(udn, device);
    }

    /**
     * Ends the hosting of the device and its event subscriptions.
     */
    public static void removeLocalDevice(String udn) {
        localDevices.remove(udn);
        synchronized (subscriptions) {
            subscriptions.values().removeIf(sub -> udn.equals(sub.getDeviceId()));
        }
    }

    public static List<UPnPDevice> getLocalDevices() {
        synchronized (localDevices) {
            return new ArrayList<UPnPDevice>(localDevices.values());
        }
    }

    // subscriptions to hosted devices

    public static ServerSubscription getSubscription(String sid) {
        return subscriptions.get(sid);
    }

    public static void putSubscription(String sid, ServerSubscription subscription) {
        subscriptions.put(sid, subscription);
    }

    public static void removeSubscription(String sid) {
        subscriptions.remove(sid);
    }

    /**
     * Sends a GENA NOTIFY with the events (state variable name to value) of a hosted device's
     * service to the subscription sid, or, with sid null, to every subscription to that service:
     * this is how a hosted device tells its subscribers that evented variables changed. Each
     * subscription gets it at the first of its callbacks that accepts it; expired ones are
     * dropped.
     */
    public static void fireUPnPEvent(String deviceId, String serviceId, Dictionary<String, ?> events, String sid) {
        Map<String, ServerSubscription> targets = new LinkedHashMap<String, ServerSubscription>();
        synchronized (subscriptions) {
            for (Map.Entry<String, ServerSubscription> entry : subscriptions.entrySet()) {
                ServerSubscription sub = entry.getValue();
                if (sid != null ? sid.equals(entry.getKey())
                        : deviceId.equals(sub.getDeviceId()) && serviceId.equals(sub.getServiceId())) {
                    targets.put(entry.getKey(), sub);
                }
            }
        }
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
        for (Enumeration<String> names = events.keys(); names.hasMoreElements();) {
            String name = names.nextElement();
            body.append("<e:property><").append(name).append('>')
                    .append(XMLUtil.entityReplacedString(TypeMap.getStringFromJavaObject(events.get(name), null)))
                    .append("</").append(name).append("></e:property>");
        }
        body.append("</e:propertyset>");
        for (Map.Entry<String, ServerSubscription> target : targets.entrySet()) {
            ServerSubscription sub = target.getValue();
            if (sub.isExpired()) {
                logInfo("GENA subscription expired: " + target.getKey() + " " + sub);
                removeSubscription(target.getKey());
                continue;
            }
            Map<String, String> headers = new LinkedHashMap<String, String>();
            headers.put("NT", "upnp:event");
            headers.put("NTS", "upnp:propchange");
            headers.put("SID", target.getKey());
            headers.put("SEQ", Long.toString(sub.nextEventKey()));
            boolean sent = false;
            for (String callback : sub.getCallbacks()) {
                try {
                    int status = sendGenaRequest("NOTIFY", callback.trim(), headers, body.toString())
                            .getStatusLine().getStatusCode();
                    if (status / 100 == 2) {
                        sent = true;
                        break;
                    }
                    logWarn("GENA NOTIFY to " + callback + " answered " + status);
                } catch (Exception e) {
                    logWarn("GENA NOTIFY to " + callback + " failed", e);
                }
            }
            logDebug("GENA NOTIFY " + (sent ? "sent" : "not delivered") + ": " + target.getKey() + " " + body);
        }
    }

    /**
     * Sends a GENA request (SUBSCRIBE, UNSUBSCRIBE or NOTIFY) and returns the response, whose
     * body has been read.
     *
     * @param body null for none; else sent as text/xml in UTF-8
     */
    public static HttpResponse sendGenaRequest(String method, String url, Map<String, String> headers, String body)
            throws IOException {
        GenaRequest request = new GenaRequest(method, url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        if (body != null) {
            request.setEntity(new StringEntity(body, ContentType.create("text/xml", "utf-8")));
        }
        CloseableHttpResponse response = httpClient.execute(request);
        try {
            EntityUtils.consume(response.getEntity());
        } finally {
            response.close();
        }
        return response;
    }

    private static class GenaRequest extends HttpEntityEnclosingRequestBase {

        private final String method;

        GenaRequest(String method, String url) {
            this.method = method;
            setURI(URI.create(url));
        }

        @Override
        public String getMethod() {
            return method;
        }
    }

    /**
     * The driver's LogService, writing through BaseDriver.log. The R7 Logger API is not offered:
     * the driver and its callers log with log(int, ...).
     */
    private static class DriverLogService implements LogService {

        @Override
        public void log(int level, String message) {
            BaseDriver.log(level, message, null);
        }

        @Override
        public void log(int level, String message, Throwable exception) {
            BaseDriver.log(level, message, exception);
        }

        @Override
        public void log(ServiceReference<?> sr, int level, String message) {
            BaseDriver.log(level, message, null);
        }

        @Override
        public void log(ServiceReference<?> sr, int level, String message, Throwable exception) {
            BaseDriver.log(level, message, exception);
        }

        @Override
        public Logger getLogger(String name) {
            throw new UnsupportedOperationException("The UPnP driver's log offers log(int, ...) only");
        }

        @Override
        public Logger getLogger(Class<?> clazz) {
            throw new UnsupportedOperationException("The UPnP driver's log offers log(int, ...) only");
        }

        @Override
        public <L extends Logger> L getLogger(String name, Class<L> loggerType) {
            throw new UnsupportedOperationException("The UPnP driver's log offers log(int, ...) only");
        }

        @Override
        public <L extends Logger> L getLogger(Class<?> clazz, Class<L> loggerType) {
            throw new UnsupportedOperationException("The UPnP driver's log offers log(int, ...) only");
        }

        @Override
        public <L extends Logger> L getLogger(Bundle bundle, String name, Class<L> loggerType) {
            throw new UnsupportedOperationException("The UPnP driver's log offers log(int, ...) only");
        }
    }
}
