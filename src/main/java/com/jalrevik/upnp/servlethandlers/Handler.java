package com.jalrevik.upnp.servlethandlers;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves one kind of resource of the hosted devices, at UPNP_PATH + its name + "/" + hashed UDN
 * [+ "/" + hashed service id or icon index] (see impl.Constants). uuid and sid are those last two
 * path segments.
 */
public abstract class Handler {

    /**
     * GET (and HEAD).
     */
    public abstract void handleGetRequest(String uuid, String sid, HttpServletRequest req, HttpServletResponse resp)
            throws Exception;

    public abstract void handlePostRequest(String uuid, String sid, HttpServletRequest req, HttpServletResponse resp)
            throws Exception;

    /**
     * SUBSCRIBE and UNSUBSCRIBE.
     */
    public abstract void handleSubscribeRequest(String uuid, String sid, HttpServletRequest req,
            HttpServletResponse resp) throws Exception;

    /**
     * The path segment this handler is found under, e.g. "DD".
     */
    public abstract String getHandlerName();

    protected static void writeXml(HttpServletResponse resp, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        resp.setStatus(status);
        resp.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        resp.setContentLength(bytes.length);
        PrintWriter writer = resp.getWriter();
        writer.write(xml);
        writer.flush();
    }
}
