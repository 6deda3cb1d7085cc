package stubs;

import com.jalrevik.upnp.StandaloneUPnPDriver;
import com.jalrevik.upnp.impl.UPnPServiceFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.osgi.service.upnp.UPnPService;

/**
 * STAND-IN for a DLNA media server on the LAN (a UPnP MediaServer:1 device such as a NAS), not a real one: a device
 * hosted with the project's own UPnP driver (com.jalrevik.upnp.StandaloneUPnPDriver) on its own loopback address,
 * whose ContentDirectory answers Browse and Search from its own small folder tree (Music with three tracks, Videos
 * with one video, Photos with two photos, and a "Radio archive" of 130 recordings, more than one page of the app's
 * browser; at most 50 entries a call, as many servers return) and whose ConnectionManager gives the protocol info
 * of what it serves. An HTTP server on the same address serves each item's res URL and its thumbnail: tiny files it
 * generates (a WAV of silence, an MP4 file-type box, JPEG images); the durations are those of the res attributes.
 */
public final class DlnaMediaServerStandIn {

    public static final String UDN = "uuid:0d1a5e7e-stand-in-media-server";
    public static final String FRIENDLY_NAME = "Living Room NAS";
    public static final int ARCHIVE_SIZE = 130;
    /** The most entries one Browse or Search returns. */
    public static final int MAX_RETURNED = 50;

    private static final String CONTENT_DIRECTORY = "urn:upnp-org:serviceId:ContentDirectory";
    private static final String CONNECTION_MANAGER = "urn:upnp-org:serviceId:ConnectionManager";

    private final String address;
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private StandaloneUPnPDriver driver;
    private HttpServer http;
    private String baseUrl;

    /** A container or an item of the tree; an item has one res (and a thumbnail res for a photo). */
    private static final class Entry {
        String id, parentId, title, upnpClass, mimeType, file, duration, artist, album, thumbnail;
        final List<Entry> children = new ArrayList<Entry>();
    }

    /**
     * @param address the loopback address the device and its files are served on, e.g. 127.1.0.2 (on the phone's
     *            subnet, as a LAN device is); the driver's SSDP group and port are the system properties the phone's
     *            driver uses (PhoneHarness sets them)
     */
    public DlnaMediaServerStandIn(String address) {
        this.address = address;
    }

    /** Serves the files, then hosts and advertises the device. */
    public synchronized void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress(address, 0), 16);
        http.createContext("/media/", this::serve);
        http.start();
        baseUrl = "http://" + address + ":" + http.getAddress().getPort() + "/media/";
        buildTree();
        driver = new StandaloneUPnPDriver();
        StandInDevice.startAt(address, driver::start);
        driver.addDevice(new Device());
    }

    /** Says byebye and closes the driver and the file server. */
    public synchronized void stop() throws Exception {
        if (driver != null) {
            driver.stop();
            driver = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** The HTTP requests for files so far, each as "GET /media/name", oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void buildTree() throws IOException {
        entries.clear();
        files.clear();
        files.put("silence.wav", wav(2));
        files.put("clip.mp4", mp4());
        files.put("cover.jpg", jpeg(32, 32, Color.ORANGE));
        files.put("beach.jpg", jpeg(160, 120, Color.CYAN));
        files.put("beach_tn.jpg", jpeg(32, 24, Color.CYAN));
        files.put("forest.jpg", jpeg(160, 120, Color.GREEN));
        files.put("forest_tn.jpg", jpeg(32, 24, Color.GREEN));
        Entry root = container("0", "-1", "Root");
        Entry music = add(root, container("music", "0", "Music"));
        String[][] songs = {{"Morning Song", "0:03:10.000"}, {"Interlude", "0:00:04.000"}, {"Night Song", "0:03:12.000"}};
        for (int i = 0; i < songs.length; i++) {
            Entry song = add(music, item("music/" + (i + 1), songs[i][0], "object.item.audioItem.musicTrack",
                    "audio/wav", "silence.wav", songs[i][1]));
            song.artist = "The Stand-ins";
            song.album = "Loopback";
            song.thumbnail = "cover.jpg";
        }
        Entry videos = add(root, container("videos", "0", "Videos"));
        add(videos, item("videos/1", "Garden Walk", "object.item.videoItem", "video/mp4", "clip.mp4", "0:10:00.000"));
        Entry photos = add(root, container("photos", "0", "Photos"));
        add(photos, item("photos/1", "Beach", "object.item.imageItem.photo", "image/jpeg", "beach.jpg", null))
                .thumbnail = "beach_tn.jpg";
        add(photos, item("photos/2", "Forest", "object.item.imageItem.photo", "image/jpeg", "forest.jpg", null))
                .thumbnail = "forest_tn.jpg";
        Entry archive = add(root, container("archive", "0", "Radio archive"));
        for (int i = 1; i <= ARCHIVE_SIZE; i++) {
            add(archive, item("archive/" + i, String.format(Locale.US, "Recording %03d", i),
                    "object.item.audioItem", "audio/wav", "silence.wav", "0:00:30.000"));
        }
    }

    private Entry container(String id, String parentId, String title) {
        Entry entry = new Entry();
        entry.id = id;
        entry.parentId = parentId;
        entry.title = title;
        entry.upnpClass = "object.container.storageFolder";
        entries.put(id, entry);
        return entry;
    }

    private Entry item(String id, String title, String upnpClass, String mimeType, String file, String duration) {
        Entry entry = container(id, null, title);
        entry.upnpClass = upnpClass;
        entry.mimeType = mimeType;
        entry.file = file;
        entry.duration = duration;
        return entry;
    }

    private static Entry add(Entry parent, Entry child) {
        child.parentId = parent.id;
        parent.children.add(child);
        return child;
    }

    /** The DIDL-Lite of the entries. */
    private String didl(List<Entry> list) {
        StringBuilder xml = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (Entry entry : list) {
            boolean isContainer = entry.file == null;
            xml.append(isContainer ? "<container childCount=\"" + entry.children.size() + "\"" : "<item")
                    .append(" id=\"").append(escape(entry.id)).append("\" parentID=\"").append(escape(entry.parentId))
                    .append("\" restricted=\"1\"><dc:title>").append(escape(entry.title))
                    .append("</dc:title><upnp:class>").append(entry.upnpClass).append("</upnp:class>");
            if (entry.artist != null) {
                xml.append("<upnp:artist>").append(escape(entry.artist)).append("</upnp:artist><upnp:album>")
                        .append(escape(entry.album)).append("</upnp:album>");
            }
            if (entry.thumbnail != null && entry.mimeType.startsWith("audio/")) {
                xml.append("<upnp:albumArtURI>").append(baseUrl).append(entry.thumbnail).append("</upnp:albumArtURI>");
            }
            if (!isContainer) {
                String profile = entry.mimeType.equals("image/jpeg") ? "DLNA.ORG_PN=JPEG_SM" : "*";
                xml.append("<res protocolInfo=\"http-get:*:").append(entry.mimeType).append(':').append(profile)
                        .append("\" size=\"").append(files.get(entry.file).length).append('"')
                        .append(entry.duration != null ? " duration=\"" + entry.duration + "\"" : "").append('>')
                        .append(baseUrl).append(entry.file).append("</res>");
                if (entry.thumbnail != null && entry.mimeType.startsWith("image/")) {
                    xml.append("<res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN\">").append(baseUrl)
                            .append(entry.thumbnail).append("</res>");
                }
            }
            xml.append(isContainer ? "</container>" : "</item>");
        }
        return xml.append("</DIDL-Lite>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The page [start, start + count) of the list (count 0: all the rest), as a Browse or Search result; as many
     * servers do, it returns at most MAX_RETURNED entries at once.
     */
    private Dictionary<String, Object> result(List<Entry> matches, Dictionary<?, ?> args) {
        int start = (int) Math.min(((Number) args.get("StartingIndex")).longValue(), matches.size());
        long count = ((Number) args.get("RequestedCount")).longValue();
        int end = (int) Math.min(Math.min(matches.size(), start + MAX_RETURNED), count == 0 ? Long.MAX_VALUE
                : start + count);
        Hashtable<String, Object> out = new Hashtable<String, Object>();
        out.put("Result", didl(matches.subList(start, end)));
        out.put("NumberReturned", Long.valueOf(end - start));
        out.put("TotalMatches", Long.valueOf(matches.size()));
        out.put("UpdateID", Long.valueOf(1));
        return out;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        requests.add(exchange.getRequestMethod() + " /media/" + name);
        byte[] body = files.get(name);
        try {
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
            exchange.getResponseHeaders().set("Content-Type", type);
            boolean isHead = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, isHead ? -1 : body.length);
            if (!isHead) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** A mono 8 kHz 8-bit WAV of that many seconds of silence. */
    private static byte[] wav(int seconds) {
        int samples = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        while (wav.hasRemaining()) {
            wav.put((byte) 0x80);
        }
        return wav.array();
    }

    /** An MP4 file-type box followed by an empty media data box. */
    private static byte[] mp4() {
        ByteBuffer mp4 = ByteBuffer.allocate(32);
        mp4.putInt(24).put("ftypisom".getBytes()).putInt(512).put("isomiso2".getBytes()).putInt(8).put("mdat".getBytes());
        return mp4.array();
    }

    private static byte[] jpeg(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        return out.toByteArray();
    }

    /** The ContentDirectory:1 actions the app calls, on the tree. */
    public final class ContentDirectory {

        public Dictionary<String, Object> browse(Dictionary<?, ?> args) throws Exception {
            Entry entry = entries.get((String) args.get("ObjectID"));
            if (entry == null) {
                throw new org.osgi.service.upnp.UPnPException(701, "No such object");
            }
            return result("BrowseMetadata".equals(args.get("BrowseFlag")) ? List.of(entry) : entry.children, args);
        }

        /**
         * Searches below the container; the criteria are "*" or clauses joined by "and": upnp:class derivedfrom
         * "...", upnp:class = "..." or dc:title contains "...".
         */
        public Dictionary<String, Object> search(Dictionary<?, ?> args) throws Exception {
            Entry container = entries.get((String) args.get("ContainerID"));
            if (container == null) {
                throw new org.osgi.service.upnp.UPnPException(710, "No such container");
            }
            List<Entry> matches = new ArrayList<Entry>();
            collect(container, ((String) args.get("SearchCriteria")).trim(), matches);
            return result(matches, args);
        }

        private void collect(Entry container, String criteria, List<Entry> matches) {
            for (Entry child : container.children) {
                if (matches(child, criteria)) {
                    matches.add(child);
                }
                collect(child, criteria, matches);
            }
        }

        private boolean matches(Entry entry, String criteria) {
            if (criteria.equals("*")) {
                return true;
            }
            for (String clause : criteria.split("(?i)\\s+and\\s+")) {
                String[] parts = clause.trim().replace("(", "").replace(")", "").split("\\s+", 3);
                String value = parts.length == 3 ? parts[2].replace("\"", "") : "";
                String property = parts[0].equals("dc:title") ? entry.title : entry.upnpClass;
                boolean isMatch = switch (parts.length == 3 ? parts[1] : "") {
                    case "derivedfrom" -> property.startsWith(value);
                    case "=" -> property.equals(value);
                    case "contains" -> property.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
                    default -> false;
                };
                if (!isMatch) {
                    return false;
                }
            }
            return true;
        }

        public Dictionary<String, Object> getSearchCapabilities(Dictionary<?, ?> args) {
            return single("SearchCaps", "dc:title,upnp:class");
        }

        public Dictionary<String, Object> getSortCapabilities(Dictionary<?, ?> args) {
            return single("SortCaps", "");
        }

        public Dictionary<String, Object> getSystemUpdateID(Dictionary<?, ?> args) {
            return single("Id", Long.valueOf(1));
        }
    }

    /** The ConnectionManager:1 actions: it sources the types of its files and sinks none. */
    public final class ConnectionManager {

        public Dictionary<String, Object> getProtocolInfo(Dictionary<?, ?> args) {
            Hashtable<String, Object> out = new Hashtable<String, Object>();
            out.put("Source", "http-get:*:audio/wav:*,http-get:*:video/mp4:*,http-get:*:image/jpeg:*");
            out.put("Sink", "");
            return out;
        }

        public Dictionary<String, Object> getCurrentConnectionIDs(Dictionary<?, ?> args) {
            return single("ConnectionIDs", "0");
        }
    }

    private static Dictionary<String, Object> single(String name, Object value) {
        Hashtable<String, Object> out = new Hashtable<String, Object>();
        out.put(name, value);
        return out;
    }

    private final class Device extends StandInDevice {

        Device() {
            super(DlnaMediaServerStandIn.UDN, "urn:schemas-upnp-org:device:MediaServer:1",
                    DlnaMediaServerStandIn.FRIENDLY_NAME, "Stand-in media server");
            services = new UPnPService[] {
                UPnPServiceFactory.createService(this, CONTENT_DIRECTORY, "urn:schemas-upnp-org:service:ContentDirectory:1",
                        "1", getClass().getResource("/com/jalrevik/upnp/templates/ContentDirectory1.xml"),
                        new ContentDirectory()),
                UPnPServiceFactory.createService(this, CONNECTION_MANAGER, "urn:schemas-upnp-org:service:ConnectionManager:1",
                        "1", getClass().getResource("/com/jalrevik/upnp/templates/ConnectionManager1.xml"),
                        new ConnectionManager()),
            };
        }
    }
}
