/*
 * Serves a device's XML description over HTTP. The hashed UUID in the request selects a registered
 * device, and the User-Agent header picks either a Microsoft-specific or a standard description.
 * writeDocument then sends the result as UTF-8 text/xml. POST is answered exactly like GET, while
 * subscription requests get a 400 error.
 */
package com.jalrevik.upnp.servlethandlers;

import com.jalrevik.upnp.BaseDriver;
import com.jalrevik.upnp.impl.UPnPDescriptionGenerator;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.upnp.UPnPDevice;

public class DeviceDescriptionHandler extends Handler {

    public static final String HANDLER_NAME = "DD";
    public static final String SERVICEID = "serviceId";
    private static final String WINDOWS = "WINDOWS";
    private static final String MICROSOFT = "MICROSOFT";
    private static final String XBOX = "XBOX";

    @Override
    public void handleGetRequest(String hasheduuid, String sid, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        UPnPDevice device = UPnPReferenceHelper.getDeviceFromHashedUUID(hasheduuid);
        // An unknown hashed UUID is answered with 400 before any description is generated.
        if (device == null) {
            resp.sendError(400,"Device UUID does not exist");
            return;
        }
        String descr;
        String userAgent = req.getHeader("User-Agent");
        if (userAgent != null) {
            BaseDriver.logDebug("Got description request with user agent: " + userAgent);
            // Upper-casing makes the match case-insensitive, so a User-Agent like
            // "Windows-Media-Player/12" matches WINDOWS. A missing header falls through to the
            // standard description.
            userAgent = userAgent.toUpperCase();
            // Microsoft clients get a description variant of their own
            if (userAgent.contains(XBOX) || userAgent.contains(MICROSOFT) || userAgent.contains(WINDOWS)) {
                descr = UPnPDescriptionGenerator.generateMicrosoftDeviceDescription(device);
            }
            else {
                descr = UPnPDescriptionGenerator.generateDeviceDescription(device);
            }
        }
        else {
            descr = UPnPDescriptionGenerator.generateDeviceDescription(device);
        }
        // Either generator may return null, which is answered with 500 rather than an empty body.
        if (descr == null) {
            resp.sendError(500,"Unable to generate XML device description");
            return;
        }
        BaseDriver.logDebug("Got description request from: " + req.getRemoteHost());
        writeDocument(descr, req, resp);
    }

    @Override
    public void handlePostRequest(String uuid, String sid, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        handleGetRequest(uuid, sid, req, resp);
    }


    private void writeDocument(String xml, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setStatus(200);
        String alh = req.getHeader("Accept-Language");
        // Content-Language is always "en" and is only sent when the client sent Accept-Language,
        // whatever languages it asked for.
        if (alh != null) {
            resp.setHeader("Content-Language", "en");
        }
        // The length counts UTF-8 bytes, not chars: "é" is one char but two bytes, so xml.length()
        // would declare too few bytes for any description with non-ASCII text.
        resp.setContentLength(xml.getBytes(StandardCharsets.UTF_8).length);
        resp.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        resp.setDateHeader("Date", System.currentTimeMillis());
        // Status and headers are all set before the writer is used, because flushing the writer
        // commits the response.
        PrintWriter pw = resp.getWriter();
        pw.write(xml);
        pw.flush();
        pw.close();
        BaseDriver.logDebug(xml);
    }

    @Override
    public String getHandlerName() {
        return HANDLER_NAME;
    }

	@Override
	public void handleSubscribeRequest(String uuid, String sid,
			HttpServletRequest req, HttpServletResponse resp) throws Exception {
		resp.sendError(400, "Control handler only supports POST operation");
		
	}
}
