/*
 * An HTTP server bound to the given address, whose constructor first generates the two media
 * files; start must be called before any request can be answered, and stop releases the port.
 * Every request goes through handle, which records it and then, holding the object's lock, sends
 * /ctl/ form calls to answer, /upnp/ SOAP calls to control, /channels/ pages to channelPage, and
 * anything else to the generated files. An answer of null, or an unknown file, gives a 404. The
 * public setup and read-back methods lock the object as the dispatch does, so a test can seed
 * accounts, places, servers and shifts while the server runs.
 */
package stubs;

import com.jalrevik.upnp.servlethandlers.ControlUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for the cloud REST API (the account and sign-in service the app calls in standalone mode), not the real
 * service: a plain HTTP server on this machine that answers the paths of the app's JalrevikRestClient that the cloud
 * serves (announce Hello/Refresh/Goodbye, User Login/SignUp, Channels, Shifting, Media GetDevices, Events, Monitor
 * logs) from its own in-memory state: accounts, their places (domains) with the media servers announced there,
 * shifts, installed channels and posted events. Replies are in the XML form of control.api.common.util.XMLUtil.
 * It also stands in for what the cloud relays: the ContentDirectory and ConnectionManager (SOAP) of each media
 * server of a place and of each installed channel, answering Browse from a small tree of its own (a photo and a
 * track, tiny files it generates and serves under /media/), and a channel's configuration page with the callback
 * that finishes the configuration. The app reaches it only through settings: the host names of
 * common.core.URLStore are mapped to this server's address by the JVM's -Djdk.net.hosts.file (stubs/hosts).
 */
public final class CloudApiStandIn {

    /** Lease period handed out by Hello, Refresh, StartShifting and SafeInstallChannel, in seconds. */
    private static final long LEASE_SECS = 300;

    /** The catalogue: id, name, description, whether it has a configuration page, its one item (title, file). */
    private static final String[][] CHANNELS = {
        {"channel-1", "Radio Stand-in", "Music streams for testing", "false", "Stand-in FM", "tone.wav"},
        {"channel-2", "Photo Stand-in", "Photo albums for testing", "true", "Daily Photo", "photo.jpg"},
    };

    private static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static final String CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";

    private final InetSocketAddress address;
    private HttpServer server;

    // state
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Place> places = new LinkedHashMap<String, Place>();
    private final Map<String, MediaServer> servers = new LinkedHashMap<String, MediaServer>();
    private final List<String[]> shifts = new ArrayList<String[]>(); // {deviceUUID, sourceId, targetId, friendName}
    private final List<String> events = new ArrayList<String>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private int announced;

    private static final class Account {
        String username, password, firstName, lastName, email;
        final List<String> placeIds = new ArrayList<String>();
    }

    private static final class Place {
        String id, name, owner;
        boolean alive;
        final Set<String> channels = new LinkedHashSet<String>();
        final Set<String> configured = new LinkedHashSet<String>();
    }

    /** A media server announced at a place, or the source of a channel installed at a place (channelId set). */
    private static final class MediaServer {
        String key, name, placeId, channelId;
        final List<String[]> items = new ArrayList<String[]>(); // {title, file}

        String uuid() {
            return "uuid:" + key;
        }
    }

    public CloudApiStandIn(String host, int port) {
        this.address = new InetSocketAddress(host, port);
        try {
            files.put("photo.jpg", jpeg(160, 120, Color.BLUE));
            files.put("tone.wav", wav(2));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(address, 16);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The requests answered so far, each as "path Username DomainId" (others as "METHOD path"), oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** Creates an account with one place, as a sign-up from another client would; returns the place's id. */
    public synchronized String signUp(String username, String password, String placeName) {
        Account account = new Account();
        account.username = username;
        account.password = password;
        accounts.put(username, account);
        return placeOf(account, placeName).id;
    }

    /** Adds a place to the account, as a login from a new home does; returns the place's id. */
    public synchronized String addPlace(String username, String placeName) {
        return placeOf(accounts.get(username), placeName).id;
    }

    /** Shifts the media server to the place, as the account's client there does; the lease is the cloud's. */
    public synchronized void startShifting(String deviceUUID, String targetPlaceId) {
        shifts.add(new String[] {deviceUUID, servers.get(deviceUUID).placeId, targetPlaceId,
                places.get(targetPlaceId).owner});
    }

    /**
     * Announces a media server at the place, as the client of that home does when it is online (the place becomes
     * alive); it holds a photo and a track. Returns the server's UUID.
     */
    public synchronized String addMediaServer(String placeId, String friendlyName) {
        places.get(placeId).alive = true;
        MediaServer mediaServer = mediaServer(placeId, "server-" + (++announced), friendlyName, null);
        mediaServer.items.add(new String[] {"Harbour", "photo.jpg"});
        mediaServer.items.add(new String[] {"Sea Shanty", "tone.wav"});
        return mediaServer.uuid();
    }

    /** The current shifts, each as "deviceUUID sourcePlaceId->targetPlaceId". */
    public synchronized List<String> getShifts() {
        List<String> current = new ArrayList<String>();
        for (String[] shift : shifts) {
            current.add(shift[0] + " " + shift[1] + "->" + shift[2]);
        }
        return current;
    }

    /** The ids of the channels installed at the place, a configured one marked "(configured)". */
    public synchronized List<String> getChannels(String placeId) {
        List<String> installed = new ArrayList<String>();
        for (String channelId : places.get(placeId).channels) {
            installed.add(channelId + (places.get(placeId).configured.contains(channelId) ? " (configured)" : ""));
        }
        return installed;
    }

    /** The events posted so far, each as "path {params}". */
    public synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : address.getHostString());
        String reply;
        String type = "text/xml; charset=UTF-8";
        int status = 200;
        byte[] bytes = null;
        if (path.startsWith("/ctl/")) {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(body));
            requests.add(path + " " + params.get("Username") + " " + params.get("DomainId"));
            synchronized (this) {
                reply = answer(path, params, base);
            }
        } else {
            requests.add(exchange.getRequestMethod() + " " + path);
            String[] parts = path.split("/");
            synchronized (this) {
                if (path.startsWith("/upnp/") && parts.length == 4) {
                    reply = control(servers.get("uuid:" + parts[2]), parts[3], body, base);
                    status = reply.contains("<s:Fault>") ? 500 : 200;
                } else if (path.startsWith("/channels/") && parts.length == 5) {
                    reply = channelPage(places.get(parts[2]), parts[3], parts[4]);
                    type = "text/html; charset=UTF-8";
                } else {
                    reply = null;
                    bytes = path.startsWith("/media/") ? files.get(path.substring("/media/".length())) : null;
                    type = path.endsWith(".wav") ? "audio/wav" : "image/jpeg";
                }
            }
        }
        if (reply != null) {
            bytes = reply.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean isEmpty = bytes == null || bytes.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(bytes == null ? 404 : status, isEmpty ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!isEmpty) {
                out.write(bytes);
            }
        }
    }

    private String answer(String path, Map<String, String> p, String base) {
        String refreshURL = base + "/ctl/Announce/Refresh?DomainId=";
        switch (path) {
            case "/ctl/User/SignUp": {
                String username = p.get("Username");
                if (username == null || username.isEmpty() || p.get("Password") == null) {
                    return error("UserResponse", 1763, "Username and password are required");
                } else if (!p.get("Password").equals(p.get("NewPasswordConfirm"))) {
                    return error("UserResponse", 1762, "The passwords do not match");
                } else if (accounts.containsKey(username)) {
                    return error("UserResponse", 1701, "The username is taken: " + username);
                }
                signUp(username, p.get("Password"), p.get("PlaceName"));
                Account account = accounts.get(username);
                account.firstName = p.get("FirstName");
                account.lastName = p.get("LastName");
                account.email = p.get("EmailAddress");
                return userResponse(account, account.placeIds.get(0));
            }
            case "/ctl/User/Login": {
                Account account = auth(p);
                if (account == null) {
                    return error("UserResponse", 1700, "Unknown username or wrong password");
                }
                return userResponse(account, placeOf(account, p.get("PlaceName")).id);
            }
            case "/ctl/Announce/Refresh": {
                Place place = places.get(p.get("DomainId"));
                if (place == null) {
                    return error("AnnounceResponse", 1002, "Unknown place: " + p.get("DomainId"));
                }
                place.alive = true;
                return "<AnnounceResponse>" + text("callbackURL", refreshURL + place.id) + text("frequency", LEASE_SECS)
                        + "</AnnounceResponse>";
            }
            case "/ctl/Announce/Hello":
            case "/ctl/Announce/Goodbye": {
                Place place = ownPlace(p, p.get("DomainId"));
                if (place == null) {
                    return error("AnnounceResponse", 1700, "Unknown user or place");
                }
                place.alive = path.endsWith("Hello");
                return place.alive ? "<AnnounceResponse>" + text("callbackURL", refreshURL + place.id)
                        + text("frequency", LEASE_SECS) + "</AnnounceResponse>" : "<AnnounceResponse/>";
            }
            case "/ctl/Channels/GetPublicChannels":
                return "<ChannelsResponse>" + channels(null) + "</ChannelsResponse>";
            case "/ctl/Channels/GetUserChannels":
            case "/ctl/Channels/SafeInstallChannel":
            case "/ctl/Channels/RemoveChannel": {
                Place place = ownPlace(p, p.get("DomainId"));
                if (place == null) {
                    return error("ChannelsResponse", 1700, "Unknown user or place");
                }
                String channelId = p.get("ChannelId");
                String configurationURL = null;
                if (!path.endsWith("GetUserChannels")) {
                    String[] channel = channel(channelId);
                    if (channel == null) {
                        return error("ChannelsResponse", 1002, "Unknown channel: " + channelId);
                    } else if (path.endsWith("RemoveChannel")) {
                        place.channels.remove(channelId);
                        place.configured.remove(channelId);
                        servers.remove("uuid:" + channelKey(place, channelId));
                    } else {
                        place.channels.add(channelId);
                        mediaServer(place.id, channelKey(place, channelId), channel[1], channelId).items
                                .add(new String[] {channel[4], channel[5]});
                        if (Boolean.parseBoolean(channel[3]) && !place.configured.contains(channelId)) {
                            String page = base + "/channels/" + place.id + "/" + channelId;
                            configurationURL = page + "/configure?callbackUrl="
                                    + URLEncoder.encode(page + "/configured", StandardCharsets.UTF_8);
                        }
                    }
                }
                String lease = place.channels.isEmpty() ? ""
                        : text("callbackURL", refreshURL + place.id) + text("frequency", LEASE_SECS);
                return "<ChannelsResponse>" + lease + text("configurationURL", configurationURL) + channels(place)
                        + "</ChannelsResponse>";
            }
            case "/ctl/Shifting/GetRemoteSourcePlaces":
            case "/ctl/Shifting/GetRemoteTargetPlaces": {
                Place here = ownPlace(p, p.get("Source"));
                if (here == null) {
                    return error("ShiftingResponse", 1700, "Unknown user or place");
                }
                StringBuilder domains = new StringBuilder();
                for (String id : accounts.get(here.owner).placeIds) {
                    if (!id.equals(here.id)) {
                        Place place = places.get(id);
                        domains.append("<Domain>").append(text("domainId", place.id))
                                .append(text("domainName", place.name)).append(text("alive", place.alive))
                                .append("<activeDevices>");
                        for (MediaServer mediaServer : servers.values()) {
                            if (place.alive && mediaServer.placeId.equals(id) && mediaServer.channelId == null) {
                                String[] shift = shiftOf(mediaServer.uuid());
                                domains.append(device(base, mediaServer, false, shift != null ? shift[3] : null));
                            }
                        }
                        domains.append("</activeDevices></Domain>");
                    }
                }
                String shifting = path.endsWith("SourcePlaces")
                        ? "<remoteSourcePlaces>" + domains + "</remoteSourcePlaces>"
                        : "<remoteTargetPlaces><TargetPlace>" + text("username", here.owner) + "<domains>" + domains
                                + "</domains></TargetPlace></remoteTargetPlaces>";
                return "<ShiftingResponse><shifting><Shifting>" + shifting + "</Shifting></shifting></ShiftingResponse>";
            }
            case "/ctl/Shifting/StartShifting":
            case "/ctl/Shifting/StopShifting": {
                Account account = auth(p);
                Place source = places.get(p.get("Source"));
                Place target = places.get(p.get("Target"));
                MediaServer device = servers.get(p.get("DeviceUUID"));
                if (account == null || source == null || target == null || device == null
                        || !device.placeId.equals(source.id)
                        || !account.placeIds.contains(source.id) && !account.placeIds.contains(target.id)) {
                    return error("ShiftingResponse", 1002, "Unknown user, place or device");
                }
                shifts.removeIf(s -> s[0].equals(device.uuid()) && s[1].equals(source.id) && s[2].equals(target.id));
                if (path.endsWith("StopShifting")) {
                    return "<ShiftingResponse/>";
                }
                shifts.add(new String[] {device.uuid(), source.id, target.id, p.get("FriendName")});
                return "<ShiftingResponse>" + text("callbackURL", refreshURL + target.id) + text("frequency", LEASE_SECS)
                        + "</ShiftingResponse>";
            }
            case "/ctl/Shifting/GetCurrentShifts": {
                Account account = auth(p);
                if (account == null) {
                    return error("ShiftingResponse", 1700, "Unknown username or wrong password");
                }
                StringBuilder current = new StringBuilder();
                for (String[] shift : shifts) {
                    if (account.placeIds.contains(shift[1]) || account.placeIds.contains(shift[2])) {
                        current.append("<CurrentShift>").append(text("deviceName", servers.get(shift[0]).name))
                                .append(text("deviceUUID", shift[0])).append(text("sourceDomainId", shift[1]))
                                .append(text("sourceDomainName", places.get(shift[1]).name))
                                .append(text("targetDomainId", shift[2]))
                                .append(text("targetDomainName", places.get(shift[2]).name)).append("</CurrentShift>");
                    }
                }
                return "<ShiftingResponse><shifting><Shifting><currentShifts>" + current
                        + "</currentShifts></Shifting></shifting></ShiftingResponse>";
            }
            case "/ctl/Media/GetDevices": {
                // the sources this account reaches from its places: shifted servers and installed (configured) channels
                Account account = auth(p);
                if (account == null) {
                    return error("DeviceResponse", 1700, "Unknown username or wrong password");
                }
                StringBuilder devices = new StringBuilder();
                if (MEDIA_SERVER.startsWith(String.valueOf(p.get("DeviceType")))) {
                    for (String[] shift : shifts) {
                        if (account.placeIds.contains(shift[2])) {
                            devices.append(device(base, servers.get(shift[0]), true, shift[3]));
                        }
                    }
                    for (MediaServer channel : servers.values()) {
                        Place place = places.get(channel.placeId);
                        if (channel.channelId != null && account.placeIds.contains(place.id)
                                && (!Boolean.parseBoolean(channel(channel.channelId)[3])
                                        || place.configured.contains(channel.channelId))) {
                            devices.append(device(base, channel, false, null));
                        }
                    }
                }
                return "<DeviceResponse><devices>" + devices + "</devices></DeviceResponse>";
            }
            case "/ctl/Events/PostPlayEvent":
            case "/ctl/Events/PostDeviceEvent":
                // a phone without an account posts too, under its own unregistered domain id
                if (p.get("Username") != null && !p.get("Username").isEmpty() && auth(p) == null) {
                    return error("APIResponse", 1700, "Unknown username or wrong password");
                }
                events.add(path + " " + new LinkedHashMap<String, String>(p));
                return "<APIResponse/>";
            case "/ctl/Monitor/GetJalrevikLogs":
                if (auth(p) == null) {
                    return error("SystemLogsResponse", 1700, "Unknown username or wrong password");
                }
                return "<SystemLogsResponse>" + text("systemLogs", zippedLog()) + "</SystemLogsResponse>";
            default:
                return null;
        }
    }

    private Account auth(Map<String, String> p) {
        Account account = accounts.get(p.get("Username"));
        return account != null && account.password.equals(p.get("Password")) ? account : null;
    }

    /** The place of the authenticated user with the given id, else null. */
    private Place ownPlace(Map<String, String> p, String placeId) {
        Account account = auth(p);
        return account != null && account.placeIds.contains(placeId) ? places.get(placeId) : null;
    }

    /** The account's place of that name, made when it has none yet (a login from a new home). */
    private Place placeOf(Account account, String name) {
        String placeName = name == null || name.isEmpty() ? "Home" : name;
        for (String id : account.placeIds) {
            if (places.get(id).name.equals(placeName)) {
                return places.get(id);
            }
        }
        Place place = new Place();
        place.id = "domain-" + (places.size() + 1);
        place.name = placeName;
        place.owner = account.username;
        places.put(place.id, place);
        account.placeIds.add(place.id);
        return place;
    }

    private MediaServer mediaServer(String placeId, String key, String name, String channelId) {
        MediaServer mediaServer = new MediaServer();
        mediaServer.key = key;
        mediaServer.name = name;
        mediaServer.placeId = placeId;
        mediaServer.channelId = channelId;
        servers.put(mediaServer.uuid(), mediaServer);
        return mediaServer;
    }

    private static String channelKey(Place place, String channelId) {
        return channelId + "-" + place.id;
    }

    /** The shift of the device, null when it is not shifted. */
    private String[] shiftOf(String deviceUUID) {
        for (String[] shift : shifts) {
            if (shift[0].equals(deviceUUID)) {
                return shift;
            }
        }
        return null;
    }

    /** A Device element of the server: shared when it reaches the user through a shift (sharedTo its friend). */
    private String device(String base, MediaServer mediaServer, boolean shared, String sharedTo) {
        String control = base + "/upnp/" + mediaServer.key + "/";
        return "<Device>" + text("UUID", mediaServer.uuid()) + text("friendlyName", mediaServer.name)
                + text("deviceType", MEDIA_SERVER) + text("manufacturer", "Stand-in")
                + text("modelName", "Stand-in cloud media server") + "<services>"
                + "<Service>" + text("type", CONTENT_DIRECTORY) + text("controlURL", control + "ContentDirectory")
                + "</Service><Service>" + text("type", CONNECTION_MANAGER)
                + text("controlURL", control + "ConnectionManager") + "</Service></services>"
                + text("shared", shared) + text("channel", mediaServer.channelId != null)
                + text("channelId", mediaServer.channelId)
                + text("channelUsername", mediaServer.channelId != null ? places.get(mediaServer.placeId).owner : null)
                + text("usedAsShiftSource", !shared && sharedTo != null) + text("sharedTo", sharedTo) + "</Device>";
    }

    private String userResponse(Account account, String placeId) {
        StringBuilder ids = new StringBuilder();
        for (String id : account.placeIds) {
            ids.append(text("String", id));
        }
        return "<UserResponse>" + text("domainId", placeId) + "<user><User>" + text("username", account.username)
                + text("firstName", account.firstName) + text("lastName", account.lastName)
                + text("emailAddress", account.email) + "<domainIds>" + ids + "</domainIds></User></user></UserResponse>";
    }

    /** The catalogue, each channel marked selected when installed at the place (none without a place). */
    private String channels(Place place) {
        StringBuilder xml = new StringBuilder("<channels><Channels><channelMetaData>");
        for (String[] channel : CHANNELS) {
            xml.append("<ChannelMetadata>").append(text("boosterId", channel[0])).append(text("boosterName", channel[1]))
                    .append(text("description", channel[2]))
                    .append(text("selected", place != null && place.channels.contains(channel[0])))
                    .append("</ChannelMetadata>");
        }
        return xml.append("</channelMetaData></Channels></channels>").toString();
    }

    private static String[] channel(String channelId) {
        for (String[] channel : CHANNELS) {
            if (channel[0].equals(channelId)) {
                return channel;
            }
        }
        return null;
    }

    /** The configuration page of a channel installed at the place, or its callback, which ends the configuration. */
    private String channelPage(Place place, String channelId, String page) {
        if (place == null || !place.channels.contains(channelId)) {
            return null;
        } else if (page.equals("configured")) {
            place.configured.add(channelId);
            return "<html><body><p>Configured.</p></body></html>";
        }
        return page.equals("configure") ? "<html><body><h1>" + channel(channelId)[1] + "</h1><p>Pick what " + place.name
                + " gets, then finish.</p></body></html>" : null;
    }

    /**
     * The SOAP answer of the server's service to the action in the body: ContentDirectory Browse of the root
     * container "0" (which holds the items "1", "2"...) or of an item, and the capabilities; ConnectionManager
     * GetProtocolInfo. Anything else is a fault.
     */
    private String control(MediaServer mediaServer, String service, String body, String base) {
        Hashtable<String, Object> out = new Hashtable<String, Object>();
        String action = "";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element call = null;
            Node bodyNode = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagNameNS("*", "Body").item(0);
            for (Node child = bodyNode.getFirstChild(); child != null && call == null; child = child.getNextSibling()) {
                call = child instanceof Element ? (Element) child : null;
            }
            action = call.getLocalName();
            Map<String, String> args = new LinkedHashMap<String, String>();
            for (Node child = call.getFirstChild(); child != null; child = child.getNextSibling()) {
                args.put(child.getLocalName(), child.getTextContent());
            }
            if (mediaServer == null) {
                return ControlUtils.getActionErrorResponseXML("Client", "401", "Invalid Action");
            } else if (service.equals("ContentDirectory") && action.equals("Browse")) {
                String id = args.get("ObjectID");
                boolean isMetadata = "BrowseMetadata".equals(args.get("BrowseFlag"));
                int index = id.equals("0") ? 0 : Integer.parseInt(id);
                if (index < 0 || index > mediaServer.items.size()) {
                    return ControlUtils.getActionErrorResponseXML("Client", "701", "No such object");
                }
                int start = Integer.parseInt(args.get("StartingIndex"));
                int count = Integer.parseInt(args.get("RequestedCount"));
                StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                        + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                        + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
                int total = isMetadata ? 1 : index == 0 ? mediaServer.items.size() : 0;
                int returned = isMetadata ? 1 : Math.max(0, Math.min(total, count == 0 ? total : start + count) - start);
                if (isMetadata && index == 0) {
                    didl.append("<container id=\"0\" parentID=\"-1\" childCount=\"").append(mediaServer.items.size())
                            .append("\" restricted=\"1\"><dc:title>").append(escape(mediaServer.name))
                            .append("</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>");
                }
                for (int i = isMetadata ? index : start + 1; i > 0 && i <= (isMetadata ? index : start + returned); i++) {
                    String[] item = mediaServer.items.get(i - 1);
                    boolean isPhoto = item[1].endsWith(".jpg");
                    String mimeType = isPhoto ? "image/jpeg" : "audio/wav";
                    didl.append("<item id=\"").append(i).append("\" parentID=\"0\" restricted=\"1\"><dc:title>")
                            .append(escape(item[0])).append("</dc:title><upnp:class>")
                            .append(isPhoto ? "object.item.imageItem.photo" : "object.item.audioItem.musicTrack")
                            .append("</upnp:class><res protocolInfo=\"http-get:*:").append(mimeType).append(":*\" size=\"")
                            .append(files.get(item[1]).length).append(isPhoto ? "\">" : "\" duration=\"0:00:02.000\">")
                            .append(base).append("/media/").append(item[1]).append("</res></item>");
                }
                out.put("Result", didl.append("</DIDL-Lite>").toString());
                out.put("NumberReturned", Integer.valueOf(returned));
                out.put("TotalMatches", Integer.valueOf(total));
                out.put("UpdateID", Integer.valueOf(1));
            } else if (service.equals("ContentDirectory") && action.equals("GetSortCapabilities")) {
                out.put("SortCaps", "");
            } else if (service.equals("ContentDirectory") && action.equals("GetSearchCapabilities")) {
                out.put("SearchCaps", "");
            } else if (service.equals("ConnectionManager") && action.equals("GetProtocolInfo")) {
                out.put("Source", "http-get:*:image/jpeg:*,http-get:*:audio/wav:*");
            } else {
                return ControlUtils.getActionErrorResponseXML("Client", "401", "Invalid Action");
            }
        } catch (Exception e) {
            return ControlUtils.getActionErrorResponseXML("Client", "402", "Invalid Args");
        }
        return ControlUtils.getActionResponseXML(action,
                service.equals("ContentDirectory") ? CONTENT_DIRECTORY : CONNECTION_MANAGER, out);
    }

    /** The requests and events seen so far, as a zip file holding one text file, in base 64. */
    private String zippedLog() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("cloud-stand-in.log"));
            zip.write((String.join("\n", getRequests()) + "\n" + String.join("\n", events)).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** A reply of the REST API's type (e.g. UserResponse) holding one error, as XMLUtil writes it. */
    public static String error(String type, int code, String detail) {
        return "<" + type + "><errors><Error>" + text("code", code) + text("description", "Request refused")
                + text("detail", detail) + "</Error></errors></" + type + ">";
    }

    /** An element holding a value as text; nothing for a null value, as XMLUtil leaves null fields out. */
    public static String text(String name, Object value) {
        return value == null ? "" : "<" + name + ">" + escape(value.toString()) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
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

    /** A JPEG image of one colour. */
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
}
