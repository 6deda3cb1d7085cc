package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN for the cloud REST API (the account and sign-in service the app calls in standalone mode), not the real
 * service: a plain HTTP server on this machine that answers the paths of the app's JalrevikRestClient that the cloud
 * serves (announce Hello/Refresh/Goodbye, User Login/SignUp, Channels, Shifting, Events, Monitor logs) from its own
 * in-memory state: accounts, their places (domains), shifts, installed channels and posted events. Replies are in
 * the XML form of control.api.common.util.XMLUtil. The app reaches it only through settings: the host names of
 * common.core.URLStore are mapped to this server's address by the JVM's -Djdk.net.hosts.file (stubs/hosts).
 */
public final class CloudApiStandIn {

    /** Lease period handed out by Hello, Refresh, StartShifting and SafeInstallChannel, in seconds. */
    private static final long LEASE_SECS = 300;

    private static final String[][] CHANNELS = {
        {"channel-1", "Radio Stand-in", "Music streams for testing"},
        {"channel-2", "Photo Stand-in", "Photo albums for testing"},
    };

    private final InetSocketAddress address;
    private HttpServer server;

    // state
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Place> places = new LinkedHashMap<String, Place>();
    private final List<String[]> shifts = new ArrayList<String[]>(); // {deviceUUID, sourceId, targetId, friendName}
    private final List<String> events = new ArrayList<String>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static final class Account {
        String username, password, firstName, lastName, email;
        final List<String> placeIds = new ArrayList<String>();
    }

    private static final class Place {
        String id, name, owner;
        boolean alive;
        final Set<String> channels = new LinkedHashSet<String>();
    }

    public CloudApiStandIn(String host, int port) {
        this.address = new InetSocketAddress(host, port);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(address, 16);
        server.createContext("/ctl/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The requests answered so far, each as "path Username DomainId", oldest first. */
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

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query);
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        requests.add(path + " " + params.get("Username") + " " + params.get("DomainId"));
        String host = exchange.getRequestHeaders().getFirst("Host");
        String reply;
        synchronized (this) {
            reply = answer(path, params, "http://" + (host != null ? host : address.getHostString()));
        }
        byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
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
                if (!path.endsWith("GetUserChannels")) {
                    if (!isChannel(channelId)) {
                        return error("ChannelsResponse", 1002, "Unknown channel: " + channelId);
                    } else if (path.endsWith("RemoveChannel")) {
                        place.channels.remove(channelId);
                    } else {
                        place.channels.add(channelId);
                    }
                }
                String lease = place.channels.isEmpty() ? ""
                        : text("callbackURL", refreshURL + place.id) + text("frequency", LEASE_SECS);
                return "<ChannelsResponse>" + lease + channels(place) + "</ChannelsResponse>";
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
                                .append("<activeDevices/></Domain>");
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
                if (account == null || source == null || target == null || p.get("DeviceUUID") == null
                        || !account.placeIds.contains(source.id) && !account.placeIds.contains(target.id)) {
                    return error("ShiftingResponse", 1002, "Unknown user, place or device");
                }
                shifts.removeIf(s -> s[0].equals(p.get("DeviceUUID")) && s[1].equals(source.id) && s[2].equals(target.id));
                if (path.endsWith("StopShifting")) {
                    return "<ShiftingResponse/>";
                }
                shifts.add(new String[] {p.get("DeviceUUID"), source.id, target.id, p.get("FriendName")});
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
                        current.append("<CurrentShift>").append(text("deviceUUID", shift[0]))
                                .append(text("sourceDomainId", shift[1]))
                                .append(text("sourceDomainName", places.get(shift[1]).name))
                                .append(text("targetDomainId", shift[2]))
                                .append(text("targetDomainName", places.get(shift[2]).name)).append("</CurrentShift>");
                    }
                }
                return "<ShiftingResponse><shifting><Shifting><currentShifts>" + current
                        + "</currentShifts></Shifting></shifting></ShiftingResponse>";
            }
            case "/ctl/Events/PostPlayEvent":
            case "/ctl/Events/PostDeviceEvent":
                if (auth(p) == null) {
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

    private static boolean isChannel(String channelId) {
        for (String[] channel : CHANNELS) {
            if (channel[0].equals(channelId)) {
                return true;
            }
        }
        return false;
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

    private static String error(String type, int code, String detail) {
        return "<" + type + "><errors><Error>" + text("code", code) + text("description", "Request refused")
                + text("detail", detail) + "</Error></errors></" + type + ">";
    }

    /** An element holding a value as text; nothing for a null value, as XMLUtil leaves null fields out. */
    private static String text(String name, Object value) {
        if (value == null) {
            return "";
        }
        String escaped = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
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
}
