package com.jalrevik.upnp;

import com.jalrevik.upnp.impl.SOAPInvoker;
import com.jalrevik.upnp.impl.UPnPIconImpl;
import com.jalrevik.upnp.impl.UPnPServiceFactory;
import com.jalrevik.upnp.impl.UPnPServiceImpl;
import com.jalrevik.upnp.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A device on the network, as its description and its services' descriptions (SCPDs) give it.
 * The description's elements become the device's descriptions: the standard ones under the
 * UPnPDevice keys, any other (e.g. X_CAPABILITY_RATING) under "UPnP.device." + its name, and the
 * base of its URLs under "UPnP.device.URLBase". Its actions are invoked with SOAP.
 */
public class RemoteUPnPDevice implements UPnPDevice {

    public static final String URL_BASE = "UPnP.device.URLBase";

    private static final int TIMEOUT_MILLIS = 10000;

    private Hashtable<String, Object> descriptions = new Hashtable<String, Object>();
    private List<UPnPIcon> icons = new ArrayList<UPnPIcon>();
    private Map<String, UPnPService> services = new LinkedHashMap<String, UPnPService>();
    private String discoveryIp;

    /**
     * Reads the description at location, and the SCPDs of its services.
     *
     * @return the root device, then its embedded devices, depth first
     */
    public static List<RemoteUPnPDevice> load(String location) throws Exception {
        URL url = new URL(location);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        Element root;
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            InputStream in = connection.getInputStream();
            try {
                DocumentBuilderFactory factory = XMLUtil.newDocumentBuilderFactory();
                factory.setNamespaceAware(true);
                root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        Element device = child(root, "device");
        if (device == null || child(device, "UDN") == null) {
            throw new IOException("No device with a UDN in the description at " + location);
        }
        // Relative URLs are relative to URLBase, or without one to the description's location.
        String urlBase = text(child(root, "URLBase"));
        boolean hasUrlBase = urlBase != null && urlBase.length() > 0;
        List<RemoteUPnPDevice> devices = new ArrayList<RemoteUPnPDevice>();
        new RemoteUPnPDevice(device, hasUrlBase ? new URL(urlBase) : url,
                hasUrlBase ? urlBase : new URL(url, "/").toString(), null, devices);
        return devices;
    }

    /**
     * @param urlBase what the device's URLs are relative to, as given to callers under URL_BASE
     */
    private RemoteUPnPDevice(Element device, URL base, String urlBase, String parentUdn, List<RemoteUPnPDevice> all)
            throws Exception {
        all.add(this);
        descriptions.put(URL_BASE, urlBase);
        Element deviceList = null;
        for (Element element = child(device, null); element != null; element = next(element, null)) {
            String name = element.getLocalName();
            if (name.equals("iconList")) {
                for (Element icon = child(element, "icon"); icon != null; icon = next(icon, "icon")) {
                    if (child(icon, "url") == null) {
                        continue;
                    }
                    icons.add(new UPnPIconImpl(number(child(icon, "depth")), number(child(icon, "width")),
                            number(child(icon, "height")), text(child(icon, "mimetype")),
                            new URL(base, text(child(icon, "url"))).toString()));
                }
            } else if (name.equals("serviceList")) {
                for (Element service = child(element, "service"); service != null; service = next(service, "service")) {
                    try {
                        RemoteService remoteService = new RemoteService(this, service, base);
                        services.put(remoteService.getId(), remoteService);
                    } catch (Exception e) {
                        BaseDriver.logWarn("Leaving out the service " + text(child(service, "serviceId"))
                                + " of the device at " + base + ": its description cannot be read", e);
                    }
                }
            } else if (name.equals("deviceList")) {
                deviceList = element;
            } else if (child(element, null) == null) {
                String key = name.equals("deviceType") ? TYPE
                        : name.equals("presentationURL") ? PRESENTATION_URL : "UPnP.device." + name;
                descriptions.put(key, text(element));
            }
        }
        if (parentUdn != null) {
            descriptions.put(PARENT_UDN, parentUdn);
        }
        if (deviceList != null) {
            List<String> children = new ArrayList<String>();
            for (Element embedded = child(deviceList, "device"); embedded != null; embedded = next(embedded, "device")) {
                children.add(text(child(embedded, "UDN")));
                new RemoteUPnPDevice(embedded, base, urlBase, getUdn(), all);
            }
            descriptions.put(CHILDREN_UDN, children.toArray(new String[children.size()]));
        }
    }

    /**
     * The local address the device was found on, or null if not known.
     */
    public String getDiscoveryIp() {
        return discoveryIp;
    }

    void setDiscoveryIp(String discoveryIp) {
        this.discoveryIp = discoveryIp == null || discoveryIp.length() == 0 ? null : discoveryIp;
    }

    public String getUdn() {
        return (String) descriptions.get(UDN);
    }

    @Override
    public UPnPService getService(String serviceId) {
        return services.get(serviceId);
    }

    @Override
    public UPnPService[] getServices() {
        return services.values().toArray(new UPnPService[services.size()]);
    }

    @Override
    public UPnPIcon[] getIcons(String locale) {
        return icons.toArray(new UPnPIcon[icons.size()]);
    }

    /**
     * The locale is ignored: a description is in one language.
     */
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Dictionary getDescriptions(String locale) {
        return descriptions;
    }

    @Override
    public String toString() {
        return "[RemoteUPnPDevice " + descriptions.get(UDN) + " " + descriptions.get(TYPE) + " "
                + descriptions.get(FRIENDLY_NAME) + "]";
    }

    /**
     * The first child element of that local name (any, for null) or null.
     */
    private static Element child(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * The next sibling element of that local name (any, for null) or null.
     */
    private static Element next(Element element, String localName) {
        for (Node node = element.getNextSibling(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    private static int number(Element element) {
        try {
            return Integer.parseInt(text(element));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A service of a device on the network: its actions and state variables as its SCPD declares
     * them (read as the driver reads the SCPDs of its hosted services), its actions sent with SOAP
     * to its control URL.
     */
    public static class RemoteService implements UPnPService {

        private UPnPServiceImpl description;
        private Map<String, UPnPAction> actions = new LinkedHashMap<String, UPnPAction>();

        RemoteService(UPnPDevice device, Element service, URL base) throws Exception {
            String type = text(child(service, "serviceType"));
            String id = text(child(service, "serviceId"));
            String version = type.substring(type.lastIndexOf(':') + 1);
            URL scpd = new URL(base, text(child(service, "SCPDURL")));
            description = (UPnPServiceImpl) UPnPServiceFactory.createService(device, id, type, version, scpd, null);
            description.setServiceUrl(scpd);
            description.setControlUrl(new URL(base, text(child(service, "controlURL"))));
            String eventSubUrl = text(child(service, "eventSubURL"));
            if (eventSubUrl != null && eventSubUrl.length() > 0) {
                description.setEventSubscriptionUrl(new URL(base, eventSubUrl));
            }
            for (UPnPAction action : description.getActions()) {
                actions.put(action.getName(), new RemoteAction(action, new SOAPInvoker(type, description.getControlUrl())));
            }
        }

        /**
         * Where to subscribe to the service's events; null if it has none.
         */
        public URL getEventSubscriptionUrl() {
            return description.getEventSubscriptionUrl();
        }

        @Override
        public String getId() {
            return description.getId();
        }

        @Override
        public String getType() {
            return description.getType();
        }

        @Override
        public String getVersion() {
            return description.getVersion();
        }

        @Override
        public UPnPAction getAction(String name) {
            return actions.get(name);
        }

        @Override
        public UPnPAction[] getActions() {
            return actions.values().toArray(new UPnPAction[actions.size()]);
        }

        @Override
        public UPnPStateVariable[] getStateVariables() {
            return description.getStateVariables();
        }

        @Override
        public UPnPStateVariable getStateVariable(String name) {
            return description.getStateVariable(name);
        }
    }

    /**
     * An action of a service on the network: invoking it sends it with SOAP and returns the
     * device's output arguments, or throws UPnPException with the device's error.
     */
    private static class RemoteAction implements UPnPAction {

        private UPnPAction declared;
        private SOAPInvoker invoker;

        RemoteAction(UPnPAction declared, SOAPInvoker invoker) {
            this.declared = declared;
            this.invoker = invoker;
        }

        @Override
        public String getName() {
            return declared.getName();
        }

        @Override
        public String getReturnArgumentName() {
            return declared.getReturnArgumentName();
        }

        @Override
        public String[] getInputArgumentNames() {
            return declared.getInputArgumentNames();
        }

        @Override
        public String[] getOutputArgumentNames() {
            return declared.getOutputArgumentNames();
        }

        @Override
        public UPnPStateVariable getStateVariable(String argumentName) {
            return declared.getStateVariable(argumentName);
        }

        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Dictionary invoke(Dictionary args) throws Exception {
            return invoker.invoke(this, args);
        }
    }
}
