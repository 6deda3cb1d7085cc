/*
 * Returns the SCPD XML of one hosted service for GET and HEAD. The hashed UDN in uuid finds the
 * device, and the hashed service id in sid finds the service. The text comes from the
 * UPnPServiceImpl that holds it and is sent with status 200 through writeXml as UTF-8 XML. Every
 * other method gets 400.
 */
package com.jalrevik.upnp.servlethandlers;

import com.jalrevik.upnp.impl.Constants;
import com.jalrevik.upnp.impl.UPnPServiceImpl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;

/**
 * Serves the service description (SCPD) of a hosted service, as the service was built from.
 */
public class ServiceDescriptionHandler extends Handler {

    public static final String HANDLER_NAME = Constants.SERVICE_DESCRIPTION_HANDLER;

    @Override
    public void handleGetRequest(String uuid, String sid, HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        UPnPDevice device = UPnPReferenceHelper.getDeviceFromHashedUUID(uuid);
        // A device that is not found skips the service lookup, which would otherwise call
        // getServices on null.
        UPnPService service = device == null ? null : UPnPReferenceHelper.getServiceFromDeviceAndHashedID(device, sid);
        // instanceof is false both for null and for any service of another class, so only
        // UPnPServiceImpl instances can yield a description.
        String scpd = service instanceof UPnPServiceImpl ? ((UPnPServiceImpl) service).getServiceDescription() : null;
        // An unknown device, an unknown service, a service of another class or a null description
        // all end here with 404.
        if (scpd == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No service description");
            return;
        }
        writeXml(resp, HttpServletResponse.SC_OK, scpd);
    }

    @Override
    public void handlePostRequest(String uuid, String sid, HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Service description handler only supports GET operation");
    }

    @Override
    public void handleSubscribeRequest(String uuid, String sid, HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Service description handler only supports GET operation");
    }

    @Override
    public String getHandlerName() {
        return HANDLER_NAME;
    }
}
