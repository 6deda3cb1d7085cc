/*
 * Serves UPnP control requests for hosted services. handlePostRequest finds the service from the
 * hashed UDN and service id in the URL, parses the SOAP body, converts each argument from text to
 * the Java class of its related state variable, invokes the action, and writes the output
 * arguments back as text in their UPnP types. Each stage can end the request early: an unknown
 * service gives 404, and an unparseable body or a missing action element gives 400. An unknown
 * action, a bad argument or a failed invocation gives a SOAP fault with HTTP 500, written by
 * fault. GET and SUBSCRIBE are refused with 400.
 */
package com.jalrevik.upnp.servlethandlers;

import com.jalrevik.upnp.BaseDriver;
import com.jalrevik.upnp.impl.Constants;
import com.jalrevik.upnp.impl.TypeMap;
import com.jalrevik.upnp.util.XMLUtil;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPException;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * UPnP control of a hosted service: a SOAP POST names one of its actions and gives the input
 * arguments; the action's output arguments, or a SOAP fault with the UPnP error, are the reply.
 */
public class ControlHandler extends Handler implements ControlConstants {

    public static final String HANDLER_NAME = Constants.CONTROL_HANDLER;

    @Override
    public void handlePostRequest(String uuid, String sid, HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        UPnPDevice device = UPnPReferenceHelper.getDeviceFromHashedUUID(uuid);
        UPnPService service = device == null ? null : UPnPReferenceHelper.getServiceFromDeviceAndHashedID(device, sid);
        if (service == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such service");
            return;
        }
        Element call;
        try {
            DocumentBuilderFactory factory = XMLUtil.newDocumentBuilderFactory();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(req.getInputStream());
            NodeList bodies = request.getElementsByTagNameNS("*", "Body");
            // The action element is the first element child of the first Body in any namespace;
            // firstElement skips the whitespace text before it.
            call = bodies.getLength() == 0 ? null : firstElement(bodies.item(0).getFirstChild());
        } catch (Exception e) {
            // A parse failure is treated like a missing action element, so a malformed request
            // gets a 400 rather than an exception.
            call = null;
        }
        if (call == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No SOAP action in the request");
            return;
        }
        String actionName = call.getLocalName();
        UPnPAction action = service.getAction(actionName);
        if (action == null) {
            fault(resp, INVALID_ACTION, "Invalid Action");
            return;
        }
        Hashtable<String, Object> args = new Hashtable<String, Object>();
        for (Element arg = firstElement(call.getFirstChild()); arg != null; arg = firstElement(arg.getNextSibling())) {
            String text = arg.getTextContent();
            UPnPStateVariable variable = action.getStateVariable(arg.getLocalName());
            // An argument with no related state variable is passed on as its raw text; otherwise
            // TypeMap converts it, e.g. "7" for a ui4 variable becomes Long 7 and "abc" becomes
            // null.
            Object value = variable == null ? text
                    : TypeMap.getJavaObjectFromClassAndString(variable.getJavaDataType(), text, variable.getUPnPDataType());
            // A null conversion of blank text leaves the argument out, so the action sees it as
            // missing. A null from non-blank text, e.g. "abc" for an i4, is a 402 fault, and the
            // action is never called.
            if (value != null) {
                args.put(arg.getLocalName(), value);
            } else if (text.trim().length() > 0) {
                fault(resp, INVALID_ARGS, "Invalid Args: " + arg.getLocalName());
                return;
            }
        }
        Dictionary<?, ?> result;
        try {
            // The error code of a UPnPException from the implementation reaches the caller
            // unchanged; any other exception is logged and sent as 501.
            result = action.invoke(args);
        } catch (UPnPException e) {
            BaseDriver.logInfo("UPnP error " + e.getUPnPErrorCode() + " of " + actionName + ": " + e.getMessage());
            fault(resp, e.getUPnPErrorCode(), e.getMessage());
            return;
        } catch (Exception e) {
            BaseDriver.logWarn("Action " + actionName + " of " + service.getId() + " failed", e);
            fault(resp, ACTION_FAILED, "Action Failed");
            return;
        }
        Hashtable<String, Object> outArgs = new Hashtable<String, Object>();
        if (result != null) {
            for (Enumeration<?> names = result.keys(); names.hasMoreElements();) {
                String name = names.nextElement().toString();
                UPnPStateVariable variable = action.getStateVariable(name);
                // Output values go back to text by the variable's UPnP type, e.g. Boolean true
                // becomes "1". Without a variable the type is null, so a Date takes the dateTime
                // form and a byte[] becomes base64.
                outArgs.put(name, TypeMap.getStringFromJavaObject(result.get(name),
                        variable == null ? null : variable.getUPnPDataType()));
            }
        }
        resp.setHeader("EXT", "");
        writeXml(resp, HttpServletResponse.SC_OK, ControlUtils.getActionResponseXML(actionName, service.getType(), outArgs));
    }

    /**
     * Returns the node itself if it is an element, else its next element sibling, or null at the
     * end; the argument loop passes getNextSibling here to walk only elements.
     */
    private static Element firstElement(Node node) {
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static void fault(HttpServletResponse resp, int code, String description) throws Exception {
        // The description is XML-escaped here before it goes into the fault; a null description
        // becomes empty.
        writeXml(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ControlUtils.getActionErrorResponseXML(
                FAULT_CODE_CLIENT, Integer.toString(code), description == null ? "" : XMLUtil.entityReplacedString(description)));
    }

    @Override
    public void handleGetRequest(String uuid, String sid, HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Control handler only supports POST operation");
    }

    @Override
    public void handleSubscribeRequest(String uuid, String sid, HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Control handler only supports POST operation");
    }

    @Override
    public String getHandlerName() {
        return HANDLER_NAME;
    }
}
