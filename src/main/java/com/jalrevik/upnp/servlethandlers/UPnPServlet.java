/*
 * Routes every request below the servlet by its path segments. The first segment picks either the
 * GENA callback or a handler registered under that name. The second segment is the hashed UDN, or
 * the callback id for the callback. The third is the hashed service id or the icon index. The HTTP
 * method then picks which handler method runs. Exceptions are logged and become a 500 when the
 * response is not yet committed.
 */
package com.jalrevik.upnp.servlethandlers;

import com.jalrevik.upnp.BaseDriver;
import com.jalrevik.upnp.UPnPClientEventHandlerImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The driver's servlet under UPNP_PATH: it hands each request for a hosted device to the handler
 * named by the first path segment, by HTTP method, and the GENA NOTIFYs of subscribed devices
 * (CALLBACK_HANDLER) to the driver's client event handler.
 */
public class UPnPServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * The path segment of the driver's GENA callback URLs: UPNP_PATH + "CB/" + callback id.
     */
    public static final String CALLBACK_HANDLER = "CB";

    /**
     * Keyed by getHandlerName, filled once in the constructor and only read afterwards; if two
     * handlers returned the same name, the later one would replace the earlier.
     */
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private final transient UPnPClientEventHandlerImpl eventHandler;

    public UPnPServlet(UPnPClientEventHandlerImpl eventHandler) {
        this.eventHandler = eventHandler;
        for (Handler handler : new Handler[] { new DeviceDescriptionHandler(), new ServiceDescriptionHandler(),
                new ControlHandler(), new EventSubscriptionHandler(), new IconHandler() }) {
            handlers.put(handler.getHandlerName(), handler);
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo();
        // The path info starts with "/", which substring(1) drops: "/DD/abc/" splits to
        // ["DD","abc"], because split drops trailing empty strings. A null path gives no segments
        // and ends in 404.
        String[] segments = path == null ? new String[0] : path.substring(1).split("/");
        String uuid = segments.length > 1 ? segments[1] : null;
        String sid = segments.length > 2 ? segments[2] : null;
        String method = req.getMethod();
        try {
            // The callback needs exactly two segments and the NOTIFY method, and here uuid carries
            // the callback id.
            if (segments.length == 2 && CALLBACK_HANDLER.equals(segments[0]) && "NOTIFY".equals(method)) {
                eventHandler.handleNotify(uuid, req, resp);
                return;
            }
            // At least a handler name and a uuid are required, so "/DD" alone gets 404; sid stays
            // null when there are only two segments.
            Handler handler = segments.length > 1 ? handlers.get(segments[0]) : null;
            if (handler == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No UPnP handler for " + path);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                handler.handleGetRequest(uuid, sid, req, resp);
            } else if ("POST".equals(method)) {
                handler.handlePostRequest(uuid, sid, req, resp);
            } else if ("SUBSCRIBE".equals(method) || "UNSUBSCRIBE".equals(method)) {
                handler.handleSubscribeRequest(uuid, sid, req, resp);
            } else {
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, method + " is not supported");
            }
        } catch (Exception e) {
            BaseDriver.logWarn("Failed to handle " + method + " " + req.getRequestURI(), e);
            // Once a handler has committed part of the response, sendError cannot be used, so the
            // client keeps whatever was already sent.
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
            }
        }
    }
}
