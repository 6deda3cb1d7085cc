/*
 * Streams one icon of a hosted device for GET and HEAD. The hashed UDN in uuid picks the device
 * and sid is read as an index into its icons. The icon's bytes are then copied to the response
 * under the icon's MIME type. Any failed lookup ends in a 404 before the status or headers are
 * set, and POST, SUBSCRIBE and UNSUBSCRIBE are answered with 400.
 */
package com.jalrevik.upnp.servlethandlers;

import com.jalrevik.upnp.impl.Constants;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;

/**
 * Serves the icons of a hosted device; sid is the icon's index in the device's icons.
 */
public class IconHandler extends Handler {

    public static final String HANDLER_NAME = Constants.ICON_HANDLER;

    @Override
    public void handleGetRequest(String uuid, String sid, HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        UPnPDevice device = UPnPReferenceHelper.getDeviceFromHashedUUID(uuid);
        // A device that is not found leaves icons null, so the bounds check below answers 404
        // instead of dereferencing it.
        UPnPIcon[] icons = device == null ? null : device.getIcons(null);
        int index;
        try {
            // A missing sid or one that is not a number makes parseInt throw, and the index
            // becomes -1 so the same 404 branch catches it.
            index = Integer.parseInt(sid);
        } catch (NumberFormatException e) {
            index = -1;
        }
        // The index must lie in 0..length-1: with two icons, sid "1" is served and sid "2" gets
        // 404.
        if (icons == null || index < 0 || index >= icons.length) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such icon");
            return;
        }
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType(icons[index].getMimeType());
        // The icon's stream is closed in the finally block whether the copy succeeds or throws;
        // the response stream is left open.
        InputStream in = icons[index].getInputStream();
        try {
            OutputStream out = resp.getOutputStream();
            byte[] buffer = new byte[4096];
            // The loop copies up to 4096 bytes per read until read returns -1 at the end of the
            // stream.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    @Override
    public void handlePostRequest(String uuid, String sid, HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Icon handler only supports GET operation");
    }

    @Override
    public void handleSubscribeRequest(String uuid, String sid, HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Icon handler only supports GET operation");
    }

    @Override
    public String getHandlerName() {
        return HANDLER_NAME;
    }
}
