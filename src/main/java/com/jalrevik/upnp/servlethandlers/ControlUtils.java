/*
 * Builds UPnP SOAP control responses as strings by filling placeholder tokens into fixed XML
 * fragments. A success envelope is put together in a set order: header, action element, one
 * element per output argument, then footer. The footer closes the Body and Envelope that the
 * header opened, so anyone calling the pieces directly must keep that order; getActionResponseXML
 * runs the whole sequence. Fault responses come from a separate template that stands on its own.
 * The class keeps no state, and main prints sample output built both piece by piece and through
 * the combined method.
 */
package com.jalrevik.upnp.servlethandlers;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ControlUtils implements ControlConstants {

    /**
     * Opens the Envelope and Body but leaves both unclosed; getActionResponseFooter supplies the
     * matching end tags.
     */
    public static String getActionResponseHeader() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" 
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" 
                + "<s:Body>";
    }

    /**
     * Fills in the action name and service namespace, so "Browse" yields a BrowseResponse element
     * whose xmlns:u is the namespace. The footer must receive the same action name for the start
     * and end tags to match.
     */
    public static String getActionResponseActionElement(String actionName, String namespace) {
        String temp = "<u:$JALREVIK_VAR_ACTION_NAME$Response xmlns:u=\"$JALREVIK_VAR_ACTION_NAMESPACE$\">";
        return temp.replace("$JALREVIK_VAR_ACTION_NAME$", actionName)
                .replace("$JALREVIK_VAR_ACTION_NAMESPACE$", namespace);
    }

    public static String getActionResponseArgumentOutElement(String argName, Object argValue) {
        String temp = "<$JALREVIK_VAR_OUT_ARGUMENT_NAME$>$JALREVIK_VAR_OUT_ARGUMENT_VALUE$</$JALREVIK_VAR_OUT_ARGUMENT_NAME$>";
        // A null value yields a self-closing element such as "<Sink/>". Otherwise String.replace
        // swaps every occurrence of the name placeholder, which fills both the opening and the
        // closing tag.
        if (argValue == null) {
            temp = "<" + argName + "/>";
        } else {
            temp = temp.replace("$JALREVIK_VAR_OUT_ARGUMENT_NAME$", argName);
            // Ampersands are escaped first so the entities added afterwards are not escaped a
            // second time; "a<b&c" becomes "a&lt;b&amp;c". Only the value is escaped, and the
            // argument name goes in as given.
            String argValueClean = argValue.toString().replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
            temp = temp.replace("$JALREVIK_VAR_OUT_ARGUMENT_VALUE$", argValueClean);
        }
        return temp;
    }

    public static String getActionResponseFooter(String actionName) {
        String temp = "</u:$JALREVIK_VAR_ACTION_NAME$Response></s:Body></s:Envelope>";
        return temp.replace("$JALREVIK_VAR_ACTION_NAME$", actionName);
    }

    /**
     * The soapService string becomes the URI of the u prefix. A null outArgs produces an action
     * response with no argument elements.
     */
    public static String getActionResponseXML(String actionName, String soapService, Hashtable<String, Object> outArgs) {
        StringBuilder bob = new StringBuilder();
        bob.append(getActionResponseHeader());
        bob.append(getActionResponseActionElement(actionName, soapService));
        if (outArgs != null) {
            // Writes an empty Sink into the caller's own table, so it comes out as "<Sink></Sink>"
            // and is still in outArgs after this method returns.
            if (actionName.equalsIgnoreCase("GetProtocolInfo") && !outArgs.containsKey("Sink")) {
                outArgs.put("Sink", "");
            }
            // A Hashtable cannot hold null values, so every value copied here is non-null and the
            // self-closing branch is never reached from this method.
            Map<String, Object> elements = new HashMap<String, Object>();
            for (String argName : outArgs.keySet()) {
                Object value = outArgs.get(argName);
                elements.put(argName, value);
            }
            // Browse and Search are matched without regard to case. Any argument they carry beyond
            // these four is not written.
            if ("Search".equalsIgnoreCase(actionName) || "Browse".equalsIgnoreCase(actionName)) {
                // Browse and Search results are written in a fixed argument order
                if (elements.containsKey("Result")) {
                    bob.append(getActionResponseArgumentOutElement("Result", elements.get("Result")));
                }
                if (elements.containsKey("NumberReturned")) {
                    bob.append(getActionResponseArgumentOutElement("NumberReturned", elements.get("NumberReturned")));
                }
                if (elements.containsKey("TotalMatches")) {
                    bob.append(getActionResponseArgumentOutElement("TotalMatches", elements.get("TotalMatches")));
                }
                if (elements.containsKey("UpdateID")) {
                    bob.append(getActionResponseArgumentOutElement("UpdateID", elements.get("UpdateID")));
                }
            } else {
                // Other actions get their arguments in HashMap iteration order, which follows the
                // keys' hashes rather than the order in which they were added.
                for (String element : elements.keySet()) {
                    Object elValue = elements.get(element);
                    bob.append(getActionResponseArgumentOutElement(element, elValue));
                }
            }
        }
        bob.append(getActionResponseFooter(actionName));
        return bob.toString();
    }

    /**
     * Each placeholder is replaced with the argument exactly as given. The fault code is prefixed
     * with "s:", so "Client" becomes "s:Client".
     */
    public static String getActionErrorResponseXML(String faultCode, String errorCode, String errorDescription) {
        String temp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body>"
                + "<s:Fault>"
                + "<faultcode>s:$JALREVIK_VAR_ACTION_ERROR_FAULT_CODE$</faultcode>"
                + "<faultstring>UPnPError</faultstring>"
                + "<detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                + "<errorCode>$JALREVIK_VAR_ACTION_ERROR_CODE$</errorCode>"
                + "<errorDescription>$JALREVIK_VAR_ACTION_ERROR_DESCRIPTION$</errorDescription>"
                + "</UPnPError>"
                + "</detail>"
                + "</s:Fault>"
                + "</s:Body>"
                + "</s:Envelope>";
        return temp.replace("$JALREVIK_VAR_ACTION_ERROR_FAULT_CODE$", faultCode)
                .replace("$JALREVIK_VAR_ACTION_ERROR_CODE$", errorCode)
                .replace("$JALREVIK_VAR_ACTION_ERROR_DESCRIPTION$", errorDescription);
    }

    /**
     * Prints three samples: an envelope built from the individual pieces, the same arguments run
     * through getActionResponseXML (whose argument order may differ), and a fault response.
     */
    public static void main(String... args) {
        StringBuilder bob = new StringBuilder();
        bob.append(getActionResponseHeader());
        bob.append(getActionResponseActionElement("actionName", "urn:schemas-upnp-org:service:serviceType:v"));
        String[] soa = {"argName1", "argName2", "argName3"};
        for (String argName : soa) {
            String value = argName + "Value";
            bob.append(getActionResponseArgumentOutElement(argName, value));
        }
        bob.append(getActionResponseFooter("actionName"));
        System.out.println(bob.toString());
        Hashtable<String, Object> outArgs = new Hashtable<String, Object>();
        outArgs.put("argName1", "argName1Value");
        outArgs.put("argName2", "argName2Value");
        outArgs.put("argName3", "argName3Value");
        String resp = getActionResponseXML("actionName", "urn:schemas-upnp-org:service:serviceType:v", outArgs);
        System.out.println(resp);
        String actionErrorResponseXML = getActionErrorResponseXML("MustUnderstand", "501", "Action Failed");
        System.out.println("" + actionErrorResponseXML);
    }
}
