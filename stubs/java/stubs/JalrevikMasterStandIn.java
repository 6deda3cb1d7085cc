package stubs;

import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.Resource;
import com.jalrevik.control.api.common.type.UserResponse;
import com.jalrevik.control.api.common.type.impl.APIResponseImpl;
import com.jalrevik.control.api.common.type.impl.AudioImpl;
import com.jalrevik.control.api.common.type.impl.DeviceCapabilitiesImpl;
import com.jalrevik.control.api.common.type.impl.DeviceImpl;
import com.jalrevik.control.api.common.type.impl.DeviceResponseImpl;
import com.jalrevik.control.api.common.type.impl.FolderImpl;
import com.jalrevik.control.api.common.type.impl.NodeResponseImpl;
import com.jalrevik.control.api.common.type.impl.PagingResponseImpl;
import com.jalrevik.control.api.common.type.impl.PlayerEventImpl;
import com.jalrevik.control.api.common.type.impl.PlayingResponseImpl;
import com.jalrevik.control.api.common.type.impl.ResourceImpl;
import com.jalrevik.control.api.common.type.impl.VolumeInfoImpl;
import com.jalrevik.control.api.common.util.XMLUtil;
import com.jalrevik.upnp.StandaloneUPnPDriver;
import com.jalrevik.upnp.driver.AbstractUpnpCore;
import com.jalrevik.upnp.driver.UpnpCoreImpl;
import com.jalrevik.upnp.driver.advert.DeviceAdvert;
import com.jalrevik.upnp.driver.ssdp.SsdpControlPointImpl;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;
import com.jalrevik.upnp.impl.UPnPDescriptionGenerator;
import com.jalrevik.upnp.impl.UPnPServiceFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.osgi.service.upnp.UPnPService;

/**
 * STAND-IN for a Jalrevik master on the LAN (the home box that, once claimed for an account, takes over the phone's
 * devices, browse and playback through its REST API), not a real one. On its own loopback address it runs:
 * <ul>
 * <li>the project's UPnP driver (com.jalrevik.upnp.StandaloneUPnPDriver) hosting its admin device
 * (urn:com-jalrevik:device:JalrevikAdmin:1), whose Admin service answers IsRegistered from its state and LoginUser by
 * logging the user in at the cloud REST API (whose address it is given): a login that succeeds claims the master for
 * that account;</li>
 * <li>once claimed, the master device (urn:com-jalrevik:device:Jalrevik:1, of a version platform, capability rating 5),
 * advertised with the driver's SSDP core and described by this stand-in's HTTP server, so that its base URL is that
 * of the REST API, as a master serves both;</li>
 * <li>the REST API under /ctl/: the media paths answered for the owner's credentials from its own small state, one
 * media server (a Music folder of tracks, tiny generated WAV files it serves under /media/) and one renderer whose
 * transport state, position and volume it keeps (Play reads the URI it is given, as a renderer does); device and
 * player changes are posted to the callback URLs the phone registered (a DEVICE_STATUS header with the Device, a
 * PlayerEvent); Monitor GetJalrevikLogs gives its own log. The account paths (Announce, User, Shifting, Channels,
 * Events) are passed on to the cloud, as a master relays them.</li>
 * </ul>
 * Replies and callbacks are the control API's types written by control.api.common.util.XMLUtil.
 */
public final class JalrevikMasterStandIn {

    public static final String MASTER_UDN = "uuid:7a3c9e12-stand-in-master";
    public static final String ADMIN_UDN = "uuid:7a3c9e12-stand-in-master-admin";
    public static final String FRIENDLY_NAME = "Hall Master";
    public static final String LIBRARY_UDN = "uuid:7a3c9e12-stand-in-master-library";
    public static final String LIBRARY_NAME = "Master Library";
    public static final String SPEAKER_UDN = "uuid:7a3c9e12-stand-in-master-speaker";
    public static final String SPEAKER_NAME = "Kitchen Speaker";
    public static final String[] TRACKS = {"Hall Song", "Stair Song", "Door Song"};

    private static final String MASTER_TYPE = "urn:com-jalrevik:device:Jalrevik:1";
    private static final String ADMIN_TYPE = "urn:com-jalrevik:device:JalrevikAdmin:1";
    private static final String ADMIN_SERVICE = "urn:com-jalrevik:serviceId:Admin";
    private static final String AV_TRANSPORT = "urn:upnp-org:serviceId:AVTransport";
    private static final String[] SPEAKER_TYPES = {"audio/wav", "audio/mpeg", "audio/mp4"};

    private final String address;
    private final String cloudUrl;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer http;
    private ExecutorService threads;
    private ExecutorService callbacks;
    private String baseUrl;
    private StandaloneUPnPDriver driver;
    private UpnpCoreImpl ssdp;
    private byte[] track;

    // state
    private String platform = "STAGE";
    private String owner;
    private String ownerPassword;
    private boolean isSpeakerOn = true;
    private final Map<String, List<Node>> folders = new LinkedHashMap<String, List<Node>>();
    private final Set<String> deviceListeners = new LinkedHashSet<String>();
    private final Set<String> playerListeners = new LinkedHashSet<String>();
    private String transportState = "NO_MEDIA_PRESENT";
    private String uri;
    private long positionSecs;
    private int volume = 40;

    /**
     * @param address the loopback address the master is served on, in the phone's subnet (the driver answers searches
     *            from there only), e.g. 127.1.0.20; its driver's SSDP group and port are the system properties the
     *            phone's driver uses (PhoneHarness sets them)
     * @param cloudUrl the base URL of the cloud REST API, e.g. http://127.2.0.1:80
     */
    public JalrevikMasterStandIn(String address, String cloudUrl) {
        this.address = address;
        this.cloudUrl = cloudUrl;
    }

    /** Serves the REST API and the files, hosts the admin device and, when claimed, advertises the master. */
    public synchronized void start() throws Exception {
        threads = Executors.newCachedThreadPool();
        callbacks = Executors.newSingleThreadExecutor();
        http = HttpServer.create(new InetSocketAddress(address, 0), 16);
        http.createContext("/", this::handle);
        // Play reads a URI, which may be the master's own file
        http.setExecutor(threads);
        http.start();
        baseUrl = "http://" + address + ":" + http.getAddress().getPort();
        track = wav();
        buildLibrary();
        driver = new StandaloneUPnPDriver();
        ssdp = new UpnpCoreImpl(new SsdpControlPointImpl(), false);
        StandInDevice.startAt(address, () -> {
            driver.start();
            ssdp.start();
        });
        driver.addDevice(new AdminDevice());
        if (owner != null) {
            advertise();
        }
    }

    /** Says byebye and closes the SSDP core, the driver and the HTTP server. */
    public synchronized void stop() throws Exception {
        if (ssdp != null) {
            ssdp.stop();
            ssdp = null;
        }
        if (driver != null) {
            driver.stop();
            driver = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
            threads.shutdown();
            callbacks.shutdown();
        }
    }

    /** Claims the master for an account, as a claim from another phone did before. */
    public synchronized void claim(String username, String password) throws Exception {
        owner = username;
        ownerPassword = password;
        if (ssdp != null) {
            advertise();
        }
    }

    /** Sets the version platform the master's description gives (STAGE by default, the platform of a dev build). */
    public synchronized void setPlatform(String platform) {
        this.platform = platform;
    }

    /** The account the master is claimed for, or null. */
    public synchronized String getOwner() {
        return owner;
    }

    /** Switches the speaker off or on: it leaves or joins the master's devices, which tells the device listeners. */
    public synchronized void switchSpeaker(boolean on) {
        if (on != isSpeakerOn) {
            isSpeakerOn = on;
            for (String callbackUrl : deviceListeners) {
                post(callbackUrl, on ? "DEVICE_DISCOVERED" : "DEVICE_LOST", XMLUtil.toXML(speaker()));
            }
        }
    }

    /** The speaker's transport state (NO_MEDIA_PRESENT, PLAYING, PAUSED_PLAYBACK, STOPPED). */
    public synchronized String getTransportState() {
        return transportState;
    }

    /** The URI the speaker plays, or null. */
    public synchronized String getURI() {
        return uri;
    }

    public synchronized int getVolume() {
        return volume;
    }

    /** The REST requests so far, each as "path Username", oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void advertise() throws Exception {
        ssdp.startDeviceAdvert(new DeviceAdvert(MASTER_UDN, MASTER_TYPE, new String[0], baseUrl + "/description.xml",
                SsdpMessage.DEFAULT_CACHE_CONTROL, AbstractUpnpCore.SERVER));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] reply;
        int status = 200;
        String type = "text/xml; charset=UTF-8";
        if (path.equals("/description.xml")) {
            synchronized (this) {
                reply = UPnPDescriptionGenerator.generateDeviceDescription(new MasterDevice())
                        .getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.startsWith("/media/")) {
            reply = track;
            type = "audio/wav";
        } else if (path.startsWith("/ctl/Media/")) {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            requests.add(path + " " + params.get("Username"));
            synchronized (this) {
                reply = XMLUtil.toXML(answer(path.substring("/ctl/Media/".length()), params))
                        .getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.equals("/ctl/Monitor/GetJalrevikLogs")) {
            requests.add(path);
            reply = ("<SystemLogsResponse><systemLogs>" + zippedLog() + "</systemLogs></SystemLogsResponse>")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/ctl/")) {
            requests.add(path);
            HttpURLConnection cloud = request(cloudUrl + exchange.getRequestURI(), exchange.getRequestMethod(), body,
                    exchange.getRequestHeaders().getFirst("Content-Type"), null);
            status = cloud.getResponseCode();
            try (InputStream in = status < 400 ? cloud.getInputStream() : cloud.getErrorStream()) {
                reply = in == null ? new byte[0] : in.readAllBytes();
            }
        } else {
            reply = new byte[0];
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The reply to a media path, from the master's state. */
    private APIResponse answer(String action, Map<String, String> p) {
        APIResponseImpl reply = action.equals("GetDevices") ? new DeviceResponseImpl()
                : action.equals("Browse") ? new NodeResponseImpl()
                : action.equals("GetDeviceCapabilities") ? new DeviceCapabilitiesImpl()
                : action.equals("GetVolumeInfo") ? new VolumeInfoImpl()
                : action.equals("IsPlaying") ? new PlayingResponseImpl() : new APIResponseImpl();
        if (owner == null || !owner.equals(p.get("Username")) || !ownerPassword.equals(p.get("Password"))) {
            return error(reply, ErrorCode.INVALID_ARGUMENT, "Not the credentials of the master's owner");
        }
        String player = p.get("PlayerUUID");
        boolean isSpeaker = isSpeakerOn && SPEAKER_UDN.equals(player);
        switch (action) {
            case "GetDevices":
                if (Device.MEDIA_SERVER.equals(p.get("DeviceType"))) {
                    ((DeviceResponseImpl) reply).setDevices(Arrays.asList(library()));
                } else if (Device.MEDIA_RENDERER.equals(p.get("DeviceType")) && isSpeakerOn) {
                    ((DeviceResponseImpl) reply).setDevices(Arrays.asList(speaker()));
                }
                return reply;
            case "GetDeviceCapabilities":
                if (!(isSpeakerOn && SPEAKER_UDN.equals(p.get("DeviceUUID")))) {
                    return error(reply, ErrorCode.MEDIA_SERVICE_GET_DEVICE_CAPABILITIES_ERROR, "No such player");
                }
                ((DeviceCapabilitiesImpl) reply).setSupportedMimeTypes(SPEAKER_TYPES);
                return reply;
            case "Browse": {
                List<Node> children = folders.get(p.get("ObjectID"));
                if (!LIBRARY_UDN.equals(p.get("MediaServerUUID")) || children == null) {
                    return error(reply, ErrorCode.MEDIA_SERVICE_BROWSE_ERROR, "No such folder: " + p.get("ObjectID"));
                }
                int start = Math.min(Integer.parseInt(p.get("StartingIndex")), children.size());
                int count = Integer.parseInt(p.get("RequestedCount"));
                int end = count <= 0 ? children.size() : Math.min(children.size(), start + count);
                ((NodeResponseImpl) reply).setNodes(new ArrayList<Node>(children.subList(start, end)));
                ((NodeResponseImpl) reply).setPagingResponse(
                        new PagingResponseImpl(start, end - start, children.size(), count));
                return reply;
            }
            case "Play":
                if (!isSpeaker) {
                    return error(reply, ErrorCode.MEDIA_SERVICE_PLAY_ERROR, "No such player: " + player);
                } else if (!isReadable(p.get("ResourceURI"))) {
                    return error(reply, ErrorCode.MEDIA_SERVICE_INVALID_URL_ERROR,
                            "Cannot read " + p.get("ResourceURI"));
                }
                uri = p.get("ResourceURI");
                positionSecs = 0;
                return change(reply, "PLAYING");
            case "Pause":
            case "Resume":
            case "Stop":
            case "Forward":
            case "Rewind":
                if (!isSpeaker || uri == null) {
                    return error(reply, ErrorCode.MEDIA_SERVICE_INVALID_PLAYER_STATE, "Nothing to " + action);
                } else if (action.equals("Pause")) {
                    return transportState.equals("PLAYING") ? change(reply, "PAUSED_PLAYBACK")
                            : error(reply, ErrorCode.MEDIA_SERVICE_INVALID_PLAYER_STATE, "Not playing");
                } else if (action.equals("Resume")) {
                    return transportState.equals("PAUSED_PLAYBACK") ? change(reply, "PLAYING")
                            : error(reply, ErrorCode.MEDIA_SERVICE_RESUME_STATE_ERROR, "Not paused");
                } else if (action.equals("Stop")) {
                    positionSecs = 0;
                    return change(reply, "STOPPED");
                }
                positionSecs = Math.max(0, positionSecs + (action.equals("Forward")
                        ? Long.parseLong(p.get("SecondsToForward")) : -Long.parseLong(p.get("SecondsToRewind"))));
                return reply;
            case "GetVolumeInfo":
            case "SetVolume":
                if (!isSpeaker) {
                    return error(reply, ErrorCode.MEDIA_SERVICE_VOLUME_INFO_ERROR, "No such player: " + player);
                } else if (action.equals("SetVolume")) {
                    volume = Math.max(0, Math.min(100, Integer.parseInt(p.get("Volume"))));
                    return reply;
                }
                VolumeInfoImpl info = (VolumeInfoImpl) reply;
                info.setCurrentVolume(volume);
                info.setMinVolume(0);
                info.setMaxVolume(100);
                info.setVolumeStep(5);
                return info;
            case "IsPlaying":
                if (!isSpeaker) {
                    return error(reply, ErrorCode.MEDIA_SERVICE_IS_PLAYING_ERROR, "No such player: " + player);
                }
                ((PlayingResponseImpl) reply).setPlaying(transportState.equals("PLAYING"));
                return reply;
            case "SubscribeToPlayerEvents":
            case "UnsubscribeToPlayerEvents":
                if (!isSpeaker || !p.get("ServiceIDs").contains(AV_TRANSPORT)) {
                    return error(reply, ErrorCode.MEDIA_SERVICE_SUBSCRIBE_TO_EVENTS_ERROR, "No such player or service");
                } else if (action.startsWith("Unsubscribe")) {
                    playerListeners.remove(p.get("CallbackURL"));
                } else if (playerListeners.add(p.get("CallbackURL"))) {
                    // as a GENA subscription starts, with the state now
                    post(p.get("CallbackURL"), null, XMLUtil.toXML(event()));
                }
                return reply;
            case "AddDeviceListener":
                deviceListeners.add(p.get("CallbackURL"));
                return reply;
            case "RemoveDeviceListener":
                deviceListeners.remove(p.get("CallbackURL"));
                return reply;
            default:
                return error(reply, ErrorCode.METHOD_NOT_IMPLEMENTED, action);
        }
    }

    private APIResponse change(APIResponseImpl reply, String state) {
        transportState = state;
        for (String callbackUrl : playerListeners) {
            post(callbackUrl, null, XMLUtil.toXML(event()));
        }
        return reply;
    }

    private PlayerEventImpl event() {
        PlayerEventImpl event = new PlayerEventImpl();
        event.setPlayerUUID(SPEAKER_UDN);
        event.setServiceId(AV_TRANSPORT);
        event.setState(transportState);
        return event;
    }

    private static APIResponse error(APIResponseImpl reply, ErrorCode code, String detail) {
        reply.addError(new com.jalrevik.control.api.common.type.Error(code.getErrorCode(), code.getErrorDescription(),
                detail));
        return reply;
    }

    /** Whether the URI answers a GET with its bytes, as a renderer needs it to. */
    private static boolean isReadable(String uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                return in.read() >= 0;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** Posts a callback in the background, in order; a phone that does not answer is left out. */
    private void post(String callbackUrl, String deviceStatus, String xml) {
        callbacks.execute(() -> {
            try {
                HttpURLConnection connection = request(callbackUrl, "POST", xml.getBytes(StandardCharsets.UTF_8),
                        "text/xml; charset=UTF-8", deviceStatus);
                connection.getResponseCode();
                connection.disconnect();
            } catch (IOException e) {
                System.err.println("master stand-in: callback to " + callbackUrl + " failed: " + e);
            }
        });
    }

    private static HttpURLConnection request(String url, String method, byte[] body, String contentType,
            String deviceStatus) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        if (deviceStatus != null) {
            connection.setRequestProperty("DEVICE_STATUS", deviceStatus);
        }
        if (body.length > 0) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    private DeviceImpl library() {
        return device(LIBRARY_UDN, Device.MEDIA_SERVER + "1", LIBRARY_NAME);
    }

    private DeviceImpl speaker() {
        return device(SPEAKER_UDN, Device.MEDIA_RENDERER + "1", SPEAKER_NAME);
    }

    private DeviceImpl device(String udn, String type, String name) {
        DeviceImpl device = new DeviceImpl();
        device.setUUID(udn);
        device.setDeviceType(type);
        device.setFriendlyName(name);
        device.setManufacturer("Stand-in");
        device.setModelName(name);
        device.setBaseURI(baseUrl + "/");
        return device;
    }

    private void buildLibrary() {
        folders.clear();
        FolderImpl music = new FolderImpl();
        music.setId("music");
        music.setParentId("0");
        music.setName("Music");
        music.setUPNPClass("object.container.storageFolder");
        music.setNumberOfChildren(TRACKS.length);
        folders.put("0", Arrays.<Node>asList(music));
        List<Node> tracks = new ArrayList<Node>();
        for (int i = 0; i < TRACKS.length; i++) {
            AudioImpl audio = new AudioImpl();
            audio.setId("music/" + (i + 1));
            audio.setParentId("music");
            audio.setName(TRACKS[i]);
            audio.setUPNPClass("object.item.audioItem.musicTrack");
            audio.setArtist("The Stand-ins");
            audio.setAlbum("Hall");
            ResourceImpl resource = new ResourceImpl();
            resource.setUrl(baseUrl + "/media/track" + (i + 1) + ".wav");
            resource.setProtocolInfo("http-get:*:audio/wav:*");
            resource.setSize(track.length);
            audio.setResources(Arrays.<Resource>asList(resource));
            tracks.add(audio);
        }
        folders.put("music", tracks);
    }

    /** The master's log (the requests so far) as a zip file holding one text file, in base 64. */
    private String zippedLog() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("master-stand-in.log"));
            zip.write(String.join("\n", getRequests()).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** Half a second of 8 kHz 8-bit mono silence. */
    private static byte[] wav() {
        int samples = 4000;
        byte[] wav = new byte[44 + samples];
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, wav, 0, 4);
        int[][] fields = {{4, 36 + samples, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 8000, 4}, {28, 8000, 4},
            {32, 1, 2}, {34, 8, 2}, {40, samples, 4}};
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, wav, 8, 8);
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, wav, 36, 4);
        for (int[] field : fields) {
            for (int i = 0; i < field[2]; i++) {
                wav[field[0] + i] = (byte) (field[1] >> (8 * i));
            }
        }
        Arrays.fill(wav, 44, wav.length, (byte) 0x80);
        return wav;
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

    /** The Admin service's actions (the driver calls them by name), each answering in its Result argument. */
    public final class Admin {

        public Dictionary<String, Object> isRegistered(Dictionary<String, Object> args) {
            boolean isRegistered;
            synchronized (JalrevikMasterStandIn.this) {
                isRegistered = owner != null;
            }
            return result("<IsRegisteredResponse><registered>" + isRegistered + "</registered></IsRegisteredResponse>");
        }

        /** Logs the user in at the cloud; a login that succeeds claims the master for the user. */
        public Dictionary<String, Object> loginUser(Dictionary<String, Object> args) throws Exception {
            String form = "Username=" + encode(args.get("Username")) + "&Password=" + encode(args.get("Password"))
                    + "&PlaceName=" + encode(args.get("PlaceName"));
            HttpURLConnection cloud = request(cloudUrl + "/ctl/User/Login", "POST",
                    form.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded", null);
            String xml;
            try (InputStream in = cloud.getInputStream()) {
                xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (!XMLUtil.toObject(xml, UserResponse.class).hasError()) {
                claim((String) args.get("Username"), (String) args.get("Password"));
            }
            return result(xml);
        }

        private Dictionary<String, Object> result(String xml) {
            Dictionary<String, Object> out = new Hashtable<String, Object>();
            out.put("Result", xml);
            return out;
        }

        private String encode(Object value) {
            return java.net.URLEncoder.encode(value == null ? "" : value.toString(), StandardCharsets.UTF_8);
        }
    }

    /** The admin device the driver hosts, with its Admin service. */
    private final class AdminDevice extends StandInDevice {

        AdminDevice() throws IOException {
            super(ADMIN_UDN, ADMIN_TYPE, JalrevikMasterStandIn.FRIENDLY_NAME, "Master stand-in");
            String result = "out:Result:A_ARG_TYPE_Result";
            services = new UPnPService[] {
                UPnPServiceFactory.createService(this, ADMIN_SERVICE, "urn:com-jalrevik:service:Admin:1", "1",
                        scpd(new String[] {
                            "LoginUser in:Username:A_ARG_TYPE_Username in:Password:A_ARG_TYPE_Password"
                                    + " in:PlaceName:A_ARG_TYPE_PlaceName " + result,
                            "IsRegistered " + result},
                            "A_ARG_TYPE_Username:string", "A_ARG_TYPE_Password:string",
                            "A_ARG_TYPE_PlaceName:string", "A_ARG_TYPE_Result:string"),
                        new Admin()),
            };
        }
    }

    /** The master device as its description tells it: no services, the platform and rating the phone checks. */
    private final class MasterDevice extends StandInDevice {

        MasterDevice() {
            super(MASTER_UDN, MASTER_TYPE, JalrevikMasterStandIn.FRIENDLY_NAME, "Master stand-in");
            descriptions.put("UPnP.device.X_CAPABILITY_RATING", "5");
            descriptions.put("UPnP.device.X_VERSION_PLATFORM", platform);
        }
    }
}
