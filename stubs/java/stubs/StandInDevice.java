package stubs;

import com.jalrevik.upnp.util.NetworkUtil;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;

/**
 * Part of the STAND-INs (stubs/, README): the UPnP device that a stand-in hosts with the project's own driver, its
 * descriptions and its services (none unless the stand-in gives them), and what the stand-ins share to host one:
 * starting drivers on the stand-in's own address and writing a service description.
 */
class StandInDevice implements UPnPDevice {

    /** What a stand-in starts on its own address. */
    interface Start {
        void run() throws Exception;
    }

    final Hashtable<String, Object> descriptions = new Hashtable<String, Object>();
    UPnPService[] services;

    StandInDevice(String udn, String type, String friendlyName, String modelName) {
        descriptions.put(UDN, udn);
        descriptions.put(TYPE, type);
        descriptions.put(FRIENDLY_NAME, friendlyName);
        descriptions.put(MANUFACTURER, "Stand-in");
        descriptions.put(MODEL_NAME, modelName);
    }

    public UPnPService getService(String serviceId) {
        for (UPnPService service : services == null ? new UPnPService[0] : services) {
            if (service.getId().equals(serviceId)) {
                return service;
            }
        }
        return null;
    }

    public UPnPService[] getServices() {
        return services;
    }

    public UPnPIcon[] getIcons(String locale) {
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Dictionary getDescriptions(String locale) {
        return descriptions;
    }

    /** Runs the start of drivers, which read the address to serve on when they start, at this address; the phone's is put back. */
    static void startAt(String address, Start start) throws Exception {
        String phoneAddress = System.getProperty(NetworkUtil.DEFAULT_IF_ADDRESS);
        System.setProperty(NetworkUtil.DEFAULT_IF_ADDRESS, address);
        try {
            start.run();
        } finally {
            if (phoneAddress != null) {
                System.setProperty(NetworkUtil.DEFAULT_IF_ADDRESS, phoneAddress);
            } else {
                System.clearProperty(NetworkUtil.DEFAULT_IF_ADDRESS);
            }
        }
    }

    /** Writes a service description (SCPD) of these actions ("Name in:Arg:Variable out:...") and variables. */
    static URL scpd(String[] actions, String... variables) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><scpd xmlns=\""
                + "urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<actionList>");
        for (String action : actions) {
            String[] parts = action.split(" ");
            xml.append("<action><name>").append(parts[0]).append("</name><argumentList>");
            for (int i = 1; i < parts.length; i++) {
                String[] argument = parts[i].split(":");
                xml.append("<argument><name>").append(argument[1]).append("</name><direction>").append(argument[0])
                        .append("</direction><relatedStateVariable>").append(argument[2])
                        .append("</relatedStateVariable></argument>");
            }
            xml.append("</argumentList></action>");
        }
        xml.append("</actionList><serviceStateTable>");
        for (String variable : variables) {
            String[] parts = variable.split(":");
            xml.append("<stateVariable sendEvents=\"").append(parts[0].equals("LastChange") ? "yes" : "no")
                    .append("\"><name>").append(parts[0]).append("</name><dataType>").append(parts[1])
                    .append("</dataType>");
            if (parts.length > 2) {
                xml.append("<allowedValueRange><minimum>").append(parts[2]).append("</minimum><maximum>")
                        .append(parts[3]).append("</maximum><step>1</step></allowedValueRange>");
            }
            xml.append("</stateVariable>");
        }
        Path file = Files.createTempFile("stand-in-scpd", ".xml");
        file.toFile().deleteOnExit();
        Files.write(file, xml.append("</serviceStateTable></scpd>").toString().getBytes(StandardCharsets.UTF_8));
        return file.toUri().toURL();
    }
}
