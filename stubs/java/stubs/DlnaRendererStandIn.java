/*
 * Emulates a media renderer in process, with each action class locking the outer instance before
 * it touches the shared state. Every transport change goes through setTransportState, which adds
 * the elapsed playing time to the position, re-arms the end-of-track timer on the clock executor
 * and events only a real change of state.
 */
package stubs;

import com.jalrevik.upnp.BaseDriver;
import com.jalrevik.upnp.StandaloneUPnPDriver;
import com.jalrevik.upnp.impl.UPnPServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.service.upnp.UPnPException;
import org.osgi.service.upnp.UPnPService;

/**
 * STAND-IN for a DLNA renderer on the LAN (a UPnP MediaRenderer:1 device such as a TV), not a real one: a device
 * hosted with the project's own UPnP driver (com.jalrevik.upnp.StandaloneUPnPDriver) on its own loopback address.
 * Its AVTransport keeps a transport state (NO_MEDIA_PRESENT, STOPPED, PLAYING, PAUSED_PLAYBACK) and a position that
 * runs on the clock while playing, up to the track's duration (from the res of the metadata it is given), where it
 * stops; Play fetches the URI it was given, as a renderer does, and fails when that cannot be read; Seek moves the
 * position. RenderingControl keeps the volume (0..100) and mute; ConnectionManager gives the types it plays. Each
 * change is sent to the subscribers as a GENA LastChange event.
 */
public final class DlnaRendererStandIn {

    public static final String UDN = "uuid:5e1f0a2c-stand-in-renderer";
    public static final String FRIENDLY_NAME = "Bedroom TV";

    private static final String AV_TRANSPORT = "urn:upnp-org:serviceId:AVTransport";
    private static final String RENDERING_CONTROL = "urn:upnp-org:serviceId:RenderingControl";
    private static final String CONNECTION_MANAGER = "urn:upnp-org:serviceId:ConnectionManager";
    private static final Pattern DURATION = Pattern.compile("duration=(?:\"|&quot;)([0-9:.]+)");

    private final String address;
    private ScheduledExecutorService clock;
    private StandaloneUPnPDriver driver;

    // state
    private String transportState = "NO_MEDIA_PRESENT";
    private String uri = "";
    private String metadata = "";
    private long durationMillis;
    private long positionMillis;
    private long playingSince;
    private ScheduledFuture<?> endOfTrack;
    private int volume = 30;
    private boolean mute;

    /**
     * @param address the loopback address the device is served on, e.g. 127.1.0.3 (on the phone's subnet, as a LAN
     *            device is); the driver's SSDP group and port are the system properties the phone's driver uses
     *            (PhoneHarness sets them)
     */
    public DlnaRendererStandIn(String address) {
        this.address = address;
    }

    /** Hosts and advertises the device. */
    public synchronized void start() throws Exception {
        clock = Executors.newSingleThreadScheduledExecutor();
        driver = new StandaloneUPnPDriver();
        StandInDevice.startAt(address, driver::start);
        driver.addDevice(new Device());
    }

    /** Says byebye and closes the driver; the device keeps its state for a start again. */
    public synchronized void stop() throws Exception {
        if (clock != null) {
            clock.shutdownNow();
            endOfTrack = null;
        }
        if (driver != null) {
            driver.stop();
            driver = null;
        }
    }

    public synchronized String getTransportState() {
        return transportState;
    }

    /** The URI set last, "" before any. */
    public synchronized String getURI() {
        return uri;
    }

    public synchronized long getPositionMillis() {
        return positionMillis + ("PLAYING".equals(transportState) ? System.currentTimeMillis() - playingSince : 0);
    }

    public synchronized int getVolume() {
        return volume;
    }

    /** Changes the state; a change (only) is evented. */
    private void setTransportState(String state) {
        moveTo(getPositionMillis());
        boolean isChange = !state.equals(transportState);
        transportState = state;
        scheduleEndOfTrack();
        if (isChange) {
            event(AV_TRANSPORT, "AVT", "<TransportState val=\"" + state + "\"/>");
        }
    }

    private void moveTo(long millis) {
        positionMillis = millis;
        playingSince = System.currentTimeMillis();
    }

    private void scheduleEndOfTrack() {
        if (endOfTrack != null) {
            endOfTrack.cancel(false);
            endOfTrack = null;
        }
        if (transportState.equals("PLAYING") && durationMillis > 0) {
            endOfTrack = clock.schedule(this::endOfTrack, Math.max(0, durationMillis - positionMillis),
                    TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void endOfTrack() {
        if (transportState.equals("PLAYING")) {
            setTransportState("STOPPED");
            positionMillis = 0;
        }
    }

    private void event(String serviceId, String schema, String change) {
        Hashtable<String, Object> event = new Hashtable<String, Object>();
        event.put("LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/" + schema
                + "/\"><InstanceID val=\"0\">" + change + "</InstanceID></Event>");
        BaseDriver.fireUPnPEvent(UDN, serviceId, event, null);
    }

    private void requireState(String action, String... states) throws UPnPException {
        for (String state : states) {
            if (state.equals(transportState)) {
                return;
            }
        }
        throw new UPnPException(701, "Transition not available: " + action + " in " + transportState);
    }

    private static String time(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static long millis(String time) {
        String[] parts = time.trim().split(":");
        return Math.round((Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60
                + Double.parseDouble(parts[2])) * 1000);
    }

    private static Dictionary<String, Object> out(Object... namesAndValues) {
        Hashtable<String, Object> out = new Hashtable<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            out.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return out;
    }

    /** The AVTransport:1 actions the app calls, on the transport state. */
    public final class AVTransport {

        public Dictionary<String, Object> setAVTransportURI(Dictionary<?, ?> args) {
            synchronized (DlnaRendererStandIn.this) {
                uri = (String) args.get("CurrentURI");
                metadata = args.get("CurrentURIMetaData") == null ? "" : (String) args.get("CurrentURIMetaData");
                Matcher duration = DURATION.matcher(metadata);
                durationMillis = duration.find() ? millis(duration.group(1)) : 0;
                setTransportState("STOPPED");
                positionMillis = 0;
                return out();
            }
        }

        /** Reads the media from the URI (as the renderer's decoder would) and plays it. */
        public Dictionary<String, Object> play(Dictionary<?, ?> args) throws Exception {
            // Play here ignores the InstanceID and Speed arguments and always plays at normal
            // speed, whereas a UPnP AVTransport renderer checks the requested speed and refuses
            // one it does not support.
            String from;
            synchronized (DlnaRendererStandIn.this) {
                requireState("Play", "STOPPED", "PAUSED_PLAYBACK", "PLAYING");
                from = uri;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            try (InputStream in = connection.getInputStream()) {
                in.readAllBytes();
            } catch (IOException e) {
                throw new UPnPException(716, "Resource not found: " + from);
            } finally {
                connection.disconnect();
            }
            synchronized (DlnaRendererStandIn.this) {
                setTransportState("PLAYING");
                return out();
            }
        }

        public Dictionary<String, Object> pause(Dictionary<?, ?> args) throws Exception {
            synchronized (DlnaRendererStandIn.this) {
                requireState("Pause", "PLAYING");
                setTransportState("PAUSED_PLAYBACK");
                return out();
            }
        }

        public Dictionary<String, Object> stop(Dictionary<?, ?> args) throws Exception {
            synchronized (DlnaRendererStandIn.this) {
                requireState("Stop", "STOPPED", "PLAYING", "PAUSED_PLAYBACK");
                setTransportState("STOPPED");
                positionMillis = 0;
                return out();
            }
        }

        /** Moves to a REL_TIME target within the track. */
        public Dictionary<String, Object> seek(Dictionary<?, ?> args) throws Exception {
            synchronized (DlnaRendererStandIn.this) {
                requireState("Seek", "PLAYING", "PAUSED_PLAYBACK");
                if (!"REL_TIME".equals(args.get("Unit"))) {
                    throw new UPnPException(710, "Seek mode not supported: " + args.get("Unit"));
                }
                long target = millis((String) args.get("Target"));
                if (target < 0 || (durationMillis > 0 && target > durationMillis)) {
                    throw new UPnPException(711, "Illegal seek target: " + args.get("Target"));
                }
                moveTo(target);
                scheduleEndOfTrack();
                return out();
            }
        }

        public Dictionary<String, Object> getTransportInfo(Dictionary<?, ?> args) {
            synchronized (DlnaRendererStandIn.this) {
                return out("CurrentTransportState", transportState, "CurrentTransportStatus", "OK",
                        "CurrentSpeed", "1");
            }
        }

        public Dictionary<String, Object> getPositionInfo(Dictionary<?, ?> args) {
            synchronized (DlnaRendererStandIn.this) {
                String position = time(Math.min(getPositionMillis(), durationMillis > 0 ? durationMillis
                        : Long.MAX_VALUE));
                return out("Track", Long.valueOf(uri.isEmpty() ? 0 : 1), "TrackDuration", time(durationMillis),
                        "TrackMetaData", metadata, "TrackURI", uri, "RelTime", position, "AbsTime", position,
                        "RelCount", Integer.valueOf(Integer.MAX_VALUE), "AbsCount", Integer.valueOf(Integer.MAX_VALUE));
            }
        }
    }

    /** The RenderingControl:1 actions: the Master channel's volume and mute. */
    public final class RenderingControl {

        public Dictionary<String, Object> getVolume(Dictionary<?, ?> args) {
            synchronized (DlnaRendererStandIn.this) {
                return out("CurrentVolume", Integer.valueOf(volume));
            }
        }

        public Dictionary<String, Object> setVolume(Dictionary<?, ?> args) throws Exception {
            int desired = ((Number) args.get("DesiredVolume")).intValue();
            if (desired < 0 || desired > 100) {
                throw new UPnPException(402, "Invalid volume: " + desired);
            }
            synchronized (DlnaRendererStandIn.this) {
                volume = desired;
                event(RENDERING_CONTROL, "RCS", "<Volume channel=\"Master\" val=\"" + volume + "\"/>");
                return out();
            }
        }

        public Dictionary<String, Object> getMute(Dictionary<?, ?> args) {
            synchronized (DlnaRendererStandIn.this) {
                return out("CurrentMute", Boolean.valueOf(mute));
            }
        }

        public Dictionary<String, Object> setMute(Dictionary<?, ?> args) {
            synchronized (DlnaRendererStandIn.this) {
                mute = Boolean.TRUE.equals(args.get("DesiredMute"));
                event(RENDERING_CONTROL, "RCS", "<Mute channel=\"Master\" val=\"" + (mute ? 1 : 0) + "\"/>");
                return out();
            }
        }
    }

    /** The ConnectionManager:1 actions: it sinks the types it plays and sources none. */
    public final class ConnectionManager {

        public Dictionary<String, Object> getProtocolInfo(Dictionary<?, ?> args) {
            return out("Source", "", "Sink", "http-get:*:audio/wav:*,http-get:*:audio/x-wav:*,http-get:*:audio/mpeg:*,"
                    + "http-get:*:video/mp4:*,http-get:*:image/jpeg:*,http-get:*:image/png:*");
        }

        public Dictionary<String, Object> getCurrentConnectionIDs(Dictionary<?, ?> args) {
            return out("ConnectionIDs", "0");
        }
    }

    private final class Device extends StandInDevice {

        Device() throws IOException {
            super(DlnaRendererStandIn.UDN, "urn:schemas-upnp-org:device:MediaRenderer:1",
                    DlnaRendererStandIn.FRIENDLY_NAME, "Stand-in renderer");
            String id = "in:InstanceID:A_ARG_TYPE_InstanceID";
            services = new UPnPService[] {
                UPnPServiceFactory.createService(this, AV_TRANSPORT, "urn:schemas-upnp-org:service:AVTransport:1", "1",
                        scpd(new String[] {
                            "SetAVTransportURI " + id + " in:CurrentURI:AVTransportURI"
                                    + " in:CurrentURIMetaData:AVTransportURIMetaData",
                            "Play " + id + " in:Speed:TransportPlaySpeed",
                            "Pause " + id,
                            "Stop " + id,
                            "Seek " + id + " in:Unit:A_ARG_TYPE_SeekMode in:Target:A_ARG_TYPE_SeekTarget",
                            "GetTransportInfo " + id + " out:CurrentTransportState:TransportState"
                                    + " out:CurrentTransportStatus:TransportStatus out:CurrentSpeed:TransportPlaySpeed",
                            "GetPositionInfo " + id + " out:Track:CurrentTrack out:TrackDuration:CurrentTrackDuration"
                                    + " out:TrackMetaData:CurrentTrackMetaData out:TrackURI:CurrentTrackURI"
                                    + " out:RelTime:RelativeTimePosition out:AbsTime:AbsoluteTimePosition"
                                    + " out:RelCount:RelativeCounterPosition out:AbsCount:AbsoluteCounterPosition"},
                            "A_ARG_TYPE_InstanceID:ui4", "AVTransportURI:string", "AVTransportURIMetaData:string",
                            "TransportPlaySpeed:string", "A_ARG_TYPE_SeekMode:string", "A_ARG_TYPE_SeekTarget:string",
                            "TransportState:string", "TransportStatus:string", "CurrentTrack:ui4",
                            "CurrentTrackDuration:string", "CurrentTrackMetaData:string", "CurrentTrackURI:string",
                            "RelativeTimePosition:string", "AbsoluteTimePosition:string", "RelativeCounterPosition:i4",
                            "AbsoluteCounterPosition:i4", "LastChange:string"),
                        new AVTransport()),
                UPnPServiceFactory.createService(this, RENDERING_CONTROL,
                        "urn:schemas-upnp-org:service:RenderingControl:1", "1",
                        scpd(new String[] {
                            "GetVolume " + id + " in:Channel:A_ARG_TYPE_Channel out:CurrentVolume:Volume",
                            "SetVolume " + id + " in:Channel:A_ARG_TYPE_Channel in:DesiredVolume:Volume",
                            "GetMute " + id + " in:Channel:A_ARG_TYPE_Channel out:CurrentMute:Mute",
                            "SetMute " + id + " in:Channel:A_ARG_TYPE_Channel in:DesiredMute:Mute"},
                            "A_ARG_TYPE_InstanceID:ui4", "A_ARG_TYPE_Channel:string", "Volume:ui2:0:100",
                            "Mute:boolean", "LastChange:string"),
                        new RenderingControl()),
                UPnPServiceFactory.createService(this, CONNECTION_MANAGER,
                        "urn:schemas-upnp-org:service:ConnectionManager:1", "1",
                        getClass().getResource("/com/jalrevik/upnp/templates/ConnectionManager1.xml"),
                        new ConnectionManager()),
            };
        }
    }
}
