package stubs;

import com.jalrevik.upnp.StandaloneUPnPDriver;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;

/**
 * STAND-IN for a DLNA player on the LAN (a UPnP control point such as a TV that browses the media servers it finds and
 * plays their media), not a real one: the project's own UPnP driver (com.jalrevik.upnp.StandaloneUPnPDriver) as a
 * control point on its own loopback address. It finds media servers by SSDP, invokes their actions, and fetches
 * media over HTTP as a player does, whole or in byte ranges.
 */
public final class DlnaPlayerStandIn {

    /** An HTTP answer: its status, Content-Range and Content-Type headers, and its body. */
    public static final class Answer {
        public final int status;
        public final String contentRange;
        public final String contentType;
        public final byte[] body;

        Answer(HttpURLConnection connection) throws IOException {
            status = connection.getResponseCode();
            contentRange = connection.getHeaderField("Content-Range");
            contentType = connection.getContentType();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                body = in == null ? new byte[0] : in.readAllBytes();
            }
        }
    }

    private final String address;
    private StandaloneUPnPDriver driver;

    /** @param address the player's own address on this machine, 127.x.0.1 */
    public DlnaPlayerStandIn(String address) {
        this.address = address;
    }

    public synchronized void start() throws Exception {
        driver = new StandaloneUPnPDriver();
        StandInDevice.startAt(address, driver::start);
    }

    public synchronized void stop() throws Exception {
        if (driver != null) {
            driver.stop();
        }
    }

    /** The service of the media server with that name, once the player has found it, or null when not within the time. */
    public UPnPService findServer(String friendlyName, String serviceId, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (UPnPDevice server : driver.getUPnPDeviceTracker().getDevices("urn:schemas-upnp-org:device:MediaServer")) {
                if (friendlyName.equals(server.getDescriptions(null).get(UPnPDevice.FRIENDLY_NAME))) {
                    return server.getService(serviceId);
                }
            }
            Thread.sleep(200);
        }
        return null;
    }

    /** Invokes the action with its arguments given as name, value, name, value... */
    public static Dictionary<?, ?> invoke(UPnPService service, String action, Object... arguments) throws Exception {
        Hashtable<String, Object> args = new Hashtable<String, Object>();
        for (int i = 0; i < arguments.length; i += 2) {
            args.put((String) arguments[i], arguments[i + 1]);
        }
        return service.getAction(action).invoke(args);
    }

    /** GETs the URL, the byte range "first-last" of it when range is not null, as a player streams media. */
    public static Answer fetch(String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", "bytes=" + range);
        }
        try {
            return new Answer(connection);
        } finally {
            connection.disconnect();
        }
    }
}
