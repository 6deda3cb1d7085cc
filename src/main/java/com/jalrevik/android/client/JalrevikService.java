package com.jalrevik.android.client;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.qualcomm.jalrevik.app.model.dto.domain.DomainDTO;
import com.qualcomm.jalrevik.app.model.dto.user.UserDTO;
import com.qualcomm.zoom.bootstrap.ZoomBootstrap;
import com.jalrevik.android.app.R;
import com.jalrevik.android.app.Version;
import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.conn.NetworkConnectionListener;
import com.jalrevik.android.app.core.conn.NetworkConnectionManager;
import com.jalrevik.android.app.oem.OEMTable;
import com.jalrevik.android.app.util.PreferencesUtils;
import com.jalrevik.android.client.bundles.AndroidLogService;
import com.jalrevik.android.client.bundles.AndroidPreferencesManager;
import com.jalrevik.android.client.bundles.AndroidServiceImpl;
import com.jalrevik.android.client.utils.BoosterManager;
import com.jalrevik.android.client.utils.BoosterManagerException;
import com.jalrevik.android.client.utils.IconSelector;
import com.jalrevik.android.client.utils.ObjectConverter;
import com.jalrevik.android.client.utils.StreamCoder;
import com.jalrevik.android.client.utils.UpdatePackage;
import com.jalrevik.android.remote.RemoteJalrevikContextHelper;
import com.jalrevik.android.remote.upnp.DIDLUtils;
import com.jalrevik.android.remote.upnp.HistoryEventGenerator;
import com.jalrevik.android.remote.upnp.Player;
import com.jalrevik.android.remote.upnp.ProtocolInfoList;
import com.jalrevik.android.remote.upnp.UPnPServiceException;
import com.jalrevik.android.rpc.jalrevik.Channel;
import com.jalrevik.android.rpc.jalrevik.Domain;
import com.jalrevik.android.rpc.jalrevik.RemoteJalrevikException;
import com.jalrevik.android.rpc.jalrevik.Shift;
import com.jalrevik.android.rpc.jalrevik.User;
import com.jalrevik.android.rpc.upnp.Device;
import com.jalrevik.android.rpc.upnp.PlayerListener;
import com.jalrevik.android.rpc.upnp.RemoteUPnPException;
import com.jalrevik.android.rpc.upnp.UPnPDeviceListener;
import com.jalrevik.android.rpc.upnp.cdir.DIDLObject;
import com.jalrevik.android.rpc.upnp.cdir.Item;
import com.jalrevik.android.rpc.upnp.cdir.Res;
import com.jalrevik.android.service.AndroidService;
import com.jalrevik.upnp.client.ContentDirectory;
import com.jalrevik.service.preference.PreferenceManager;
import com.jalrevik.service.preference.PreferenceProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;
import org.osgi.service.startlevel.StartLevel;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * An instance lives for one Android service lifetime, but the status flags below are static, so
 * they keep their values when Android creates a new instance in the same process.
 */
public class JalrevikService extends Service {

    public final static String TAG = "JalrevikService";
    /**
     * Framework property key under which startOSGi places EVENT_SERVER_URL in the Felix
     * configuration.
     */
    private final static String EVENT_SERVER_PROPERTY = "jalrevik.event.url";
    /**
     * Felix begins at JALREVIK_STOP_LEVEL and is raised to JALREVIK_START_LEVEL by
     * UpdateLockThread, so bundles assigned to levels 3 through 10 only start after the update
     * step has released updateLock; ServiceStopThread drops back to level 2 before stopping Felix.
     */
    private final static int JALREVIK_START_LEVEL = 10;
    private final static int JALREVIK_STOP_LEVEL = 2;

    /**
     * Computed once at class load; sent in hexadecimal in the profile, signup and domain creation
     * requests and logged by init.
     */
    private final static long PLATFORM_ID = OEMTable.getPlatformId();

    /**
     * Chosen at class load from the build type; init uses it only when the framework has no value
     * for SERVER_BASE_PROPERTY.
     */
    private final static String DEFAULT_SERVER_BASE = (Version.getVersion() == Version.AppVersion.PROD) ? "https://client.mediashare.example" : "https://stage.mediashare.example";
    private final static String RPC_TAG = "JalrevikService-RPC";

    /**
     * Key in the skiftaboot.props asset whose comma-separated value names the asset files that
     * startOSGi installs and starts as bundles.
     */
    private static final String JALREVIK_AUTOSTART_BUNDLES = "com.jalrevik.autostart.bundles";
    /**
     * Service class names that startShifting waits for; a registered service under either name is
     * enough for shifting to proceed.
     */
    private static final String PEER_SERVICE_CLASS = "com.jalrevik.peer.JalrevikPeer";
    private static final String NETWORK_SERVICE_CLASS = "com.jalrevik.network.JalrevikNetwork";

    /**
     * Subdirectory of external storage that holds the Felix bundle cache.
     */
    private static final String DEFAULT_JALREVIK_DIR = "jalrevik";

    /* Packages exported to bundles by the system bundle. */
    private static final String ANDROID_FRAMEWORK_PACKAGES = "org.osgi.framework; version=1.4.0,org.osgi.service.packageadmin; version=1.2.0,org.osgi.service.startlevel; version=1.0.0,org.osgi.service.url; version=1.0.0,org.osgi.service.device; version=1.1.0,org.osgi.service.event; version=1.2.2,org.osgi.service.upnp; version=1.2.0,org.osgi.service.log; version=1.4.0,org.osgi.util.tracker; version=1.4.0,org.osgi.service.cm; version=1.2.1,com.qualcomm.zoom.bootstrap; com.jalrevik.android.service; com.jalrevik.service.preference; com.jalrevik.service.context;android; android.accessibilityservice; android.accounts; android.app; android.bluetooth; android.content; android.content.pm; android.content.res; android.database; android.database.sqlite; android.gesture; android.graphics; android.graphics.drawable; android.graphics.drawable.shapes; android.hardware; android.inputmethodservice; android.location; android.media; android.net; android.net.http; android.net.wifi; android.opengl; android.os; android.preference; android.provider; android.sax; android.service.wallpaper; android.speech; android.speech.tts; android.telephony; android.telephony.cdma; android.telephony.gsm; android.text; android.text.format; android.text.method; android.text.style; android.text.util; android.util; android.view; android.view.accessibility; android.view.animation; android.view.inputmethod; android.webkit; android.widget; dalvik.bytecode; dalvik.system; javax.crypto; javax.crypto.interfaces; javax.crypto.spec; javax.net; javax.net.ssl; javax.security.auth; javax.security.auth.callback; javax.security.auth.login; javax.security.auth.x500; javax.security.cert; javax.sql; javax.xml; javax.xml.datatype; javax.xml.namespace; javax.xml.transform; javax.xml.transform.dom; javax.xml.transform.sax; javax.xml.transform.stream; javax.xml.parsers; junit.extensions; junit.framework; org.apache.http; version=4.0.1,org.apache.http.auth; version=4.0.1,org.apache.http.auth.params; version=4.0.1,org.apache.http.client; version=4.0.1,org.apache.http.client.entity; version=4.0.1,org.apache.http.client.methods; version=4.0.1,org.apache.http.client.params; version=4.0.1,org.apache.http.client.protocol; version=4.0.1,org.apache.http.client.utils; version=4.0.1,org.apache.http.conn; version=4.0.1,org.apache.http.conn.params; version=4.0.1,org.apache.http.conn.routing; version=4.0.1,org.apache.http.conn.scheme; version=4.0.1,org.apache.http.conn.ssl; version=4.0.1,org.apache.http.conn.util; version=4.0.1,org.apache.http.cookie; version=4.0.1,org.apache.http.cookie.params; version=4.0.1,org.apache.http.entity; version=4.0.1,org.apache.http.impl; version=4.0.1,org.apache.http.impl.auth; version=4.0.1,org.apache.http.impl.client; version=4.0.1,org.apache.http.impl.conn; version=4.0.1,org.apache.http.impl.conn.tsccm; version=4.0.1,org.apache.http.impl.cookie; version=4.0.1,org.apache.http.impl.entity; version=4.0.1,org.apache.http.impl.io; version=4.0.1,org.apache.http.io; version=4.0.1,org.apache.http.message; version=4.0.1,org.apache.http.params; version=4.0.1,org.apache.http.protocol; version=4.0.1,org.apache.http.util; version=4.0.1,org.json; org.w3c.dom; org.xml.sax; org.xml.sax.ext; org.xml.sax.helpers; org.xmlpull.v1; org.xmlpull.v1.sax2; version=1.6.0";

    /**
     * Each endpoint is picked at class load from the build type, like DEFAULT_SERVER_BASE; the
     * event server and booster config values become framework properties in startOSGi.
     */
    private final static String EVENT_SERVER_URL = (Version.getVersion() == Version.AppVersion.PROD) ? "http://m.mediashare.example/eventserver" : "http://stage.m.mediashare.example/eventserver";
    private final static String BOOSTER_CONFIG_URL = (Version.getVersion() == Version.AppVersion.PROD) ? "http://m.mediashare.example/boosterConfig" : "http://stage.m.mediashare.example/boosterConfig";
    /**
     * doDomainSetup appends its form parameters straight onto this base, which already ends in the
     * query separator.
     */
    private final static String DOMAIN_CREATE_URL = (Version.getVersion() == Version.AppVersion.PROD) ? "https://client.mediashare.example/client.do?" : "https://stage.mediashare.example/client.do?";
    /* Set up Jalrevik Network default URL value. */
    private final static String JALREVIK_NETWORK_NAMING_URI = (Version.getVersion() == Version.AppVersion.PROD) ? "http://naming.mediashare.example:80" : "http://stage.naming.mediashare.example:80";
    /* End set up Jalrevik Network default value. */
    private final static String CORE_REST_API_URL = (Version.getVersion() == Version.AppVersion.PROD) ? "https://client.mediashare.example/api/v1" : "https://stage.mediashare.example/api/v1";
    /**
     * The core and mobile REST bases are handed to RemoteJalrevikContextHelper when the stub is
     * constructed.
     */
    private final static String M_REST_API_URL = (Version.getVersion() == Version.AppVersion.PROD) ? "http://m.mediashare.example/mobileapi/v1" : "http://stage.m.mediashare.example/mobileapi/v1";

    /**
     * Value meaning no domain is known; login and the channel methods compare against the same
     * literal "0".
     */
    private static final String NULL_DOMAIN_NAME = "0";
    /**
     * Suffix, including its leading space, appended to the owner's possessive name when a domain
     * is created, so a user "sam" gets "sam's phone".
     */
    private static final String DEFAULT_DOMAIN_NAME = " phone";
    /**
     * Domain id of this instance: it starts as the "0" value, is filled from zoom.bootstrap in
     * init only while it still holds "0", and is passed to AndroidZoomBootstrap and to each new
     * Player's history generator.
     */
    String domainName = NULL_DOMAIN_NAME;
    /**
     * Framework property key under which BOOSTER_CONFIG_URL is published to bundles.
     */
    private static final String BOOSTER_CONFIG_PROP = "com.jalrevik.boosterconfig.url";

    /**
     * Framework property that overrides DEFAULT_SERVER_BASE for the profile request in init.
     */
    private static final String SERVER_BASE_PROPERTY = "com.jalrevik.serverbase";

    /**
     * URI scheme that marks item resources which resolvePlaySingleURI replaces with a local media
     * server's real resources.
     */
    static final String DLNA_PLAYSINGLE = "dlna-playsingle";

    /**
     * Timer task that runs a full framework stop on a new ServiceStopThread, blocks until that
     * thread notifies the shared lock, and only then asks Android to stop the service; an
     * interrupt is logged and still leads to stopSelf.
     */
    class ClientEOLTimer extends TimerTask {
        @Override
        public void run() {
            Object lock = new Object();
            ServiceStopThread s = new ServiceStopThread(lock);
            s.start();
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Log.w(TAG, "ClientEOLTimer has been interrupted");
                }
            }
            stopSelf();
        }
    }

    /* Define boolean to enable/disable development. */
    public static final boolean DEVELOPMENT_BOOTSTRAP = true;

    /**
     * Static accessors let in-process code read the service status without binding; the flags are
     * written by the startup and shutdown threads.
     */
    public static boolean isServiceRunning() {
        return isServiceRunning;
    }

    public static boolean isServiceStartupFailed() {
        return isServiceStartupFailed;
    }

    public static boolean isServiceShutdownFailed() {
        return isServiceShutdownFailed;
    }

    /**
     * isServiceRunning becomes true only in UpdateLockThread after the start level is raised, and
     * false in stop() and doDomainSetup; isServiceStartupFailed is reset at the start of each
     * start() call, and isServiceShutdownFailed at the start of each ServiceStopThread run.
     */
    private static boolean isServiceRunning = false;
    private static boolean isServiceStartupFailed = false;
    private static boolean isServiceShutdownFailed = false;

    Timer timer;

    /**
     * True from a completed startup until ServiceStopThread finishes; init polls it so a new
     * instance never boots Felix while an earlier instance is still shutting down.
     */
    private static boolean internalRunning = false;

    /**
     * Created in startOSGi and not cleared after a stop; its bundle context is the entry point for
     * every service lookup in this class.
     */
    Felix felix;

    /**
     * Bound clients' service-event listeners keyed by their binder, so registering the same remote
     * listener twice keeps one entry; allocated in start(), guarded by synchronizing on the map
     * itself, and emptied by stop().
     */
    HashMap<IBinder, JalrevikServiceListener> serviceListeners;

    /**
     * Registrations made in startOSGi and init; ServiceStopThread unregisters all four before
     * lowering the start level.
     */
    ServiceRegistration androidServiceRegistration;
    ServiceRegistration prefsManagerRegistration;
    ServiceRegistration logServiceRegistration;
    ServiceRegistration zoomBootstrapServiceRegistration;

    /**
     * Created and acquired with reference counting on every start() call, and released once each
     * by ServiceStopThread.
     */
    WifiManager.WifiLock wifiLock;
    WifiManager.MulticastLock mcLock;

    PowerManager.WakeLock powerLock;

    Object updateLock; /* Update to jalrevik core notification */
    /**
     * Tracks PreferenceProvider services for getChannelPreferencesXML; opened without a
     * customizer.
     */
    ServiceTracker prefsTracker;
    /**
     * Opened in startOSGi with upnpTracker as its customizer and closed in ServiceStopThread.
     */
    ServiceTracker upnpDeviceTracker;
    UPnPDeviceTracker upnpTracker;

    /**
     * UPnP device listeners keyed by binder; created in startOSGi before the device tracker opens,
     * because the tracker callbacks lock this map.
     */
    HashMap<IBinder, UPnPDeviceListener> upnpListeners;

    /**
     * Android-backed services registered into the framework by startOSGi; androidPrefsMgr also
     * backs the preference setters on the stub.
     */
    AndroidPreferencesManager androidPrefsMgr;
    AndroidServiceImpl androidServiceImpl;

    /**
     * Created in init only after the profile properties have been read; until then
     * ReconfigureBoostersThread does nothing.
     */
    BoosterManager boosterManager;

    /**
     * Taken from the application object in onCreate; the listener is added at the end of init and
     * removed in stop().
     */
    private NetworkConnectionManager networkConnectionManager;
    private NetworkConnectionListener networkConnectionListener;

    /**
     * The network manager and listener are set before start() because init adds the listener when
     * it finishes. Android calls onCreate before any onBind, so the stub normally exists here
     * before a client receives it.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        CoreManager appObj = (CoreManager) this.getApplication();
        this.networkConnectionManager = appObj.getNetworkConnectionManager();
        this.networkConnectionListener = new NetworkConnectionListenerImpl();
        /* Create the RPC stub and start the service once; errors are only logged. */
        try {
            if (jalrevikRPCImpl == null) {
                // Must come before start(), which fires the first service event through the stub.
                jalrevikRPCImpl = new JalrevikRPCImpl();
                this.start();
            }
        } catch (Exception ex) {
            Log.e(TAG, "An error occurred calling start()", ex);
        }
    }

    /* Prepare for asynchronous service start since Android does not allow a service to
     * block on start.
     */
    void start() {

        /* Allocate hashmap to map Jalrevik service listeners. */
        if (serviceListeners == null) {
            // Not recreated across a restart from doDomainSetup, which never calls stop(), so
            // clients registered before such a restart stay registered.
            serviceListeners = new HashMap<IBinder, JalrevikServiceListener>();
        }
        try {
            // Cleared before each attempt so a failure from an earlier run does not linger into
            // this one.
            isServiceStartupFailed = false;
            /* Acquire locks to prevent CPU and wifi sleep. */
            WifiManager wiMan = (WifiManager) this.getSystemService(WIFI_SERVICE);
            // New lock objects are created on every call; each is released once by the
            // ServiceStopThread that follows, so every start() must be paired with one stop thread
            // run.
            wifiLock = wiMan.createWifiLock(WifiManager.WIFI_MODE_FULL, "JalrevikService");
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();
            /* Multicast lock is essential for UPnP to work. */
            mcLock = wiMan.createMulticastLock("JalrevikService");
            mcLock.setReferenceCounted(true);
            mcLock.acquire();

            PowerManager powerMan = (PowerManager) this.getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off.
            powerLock = powerMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JalrevikService");
            powerLock.setReferenceCounted(true);
            powerLock.acquire();
            /* Setup the error logger to log only errors, global properties. */
            System.setProperty("basedriver.logging", "error");
            // Both are JVM-wide system properties, and startOSGi uses System.getProperties()
            // itself as the Felix configuration, so they reach the framework too.
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

            Log.i(TAG, "Starting Jalrevik service...");

            // Listeners registered before this point receive the event with code 1; after a
            // doDomainSetup restart this includes every client still registered from the earlier
            // run.
            jalrevikRPCImpl.fireJalrevikServiceEvent(new JalrevikServiceEvent(1));
            /* Run the startup as a separate thread to avoid security exception on Android that
             * prevents calling service from blocking.
             */
            (new Thread(new Runnable() {
                public void run() {
                    try {
                        // init waits for an earlier instance and for the network, which is why it
                        // runs here; it sets isServiceStartupFailed itself for its own failures,
                        // so this catch only logs.
                        init();
                    } catch (Exception ex) {
                        Log.e(TAG, "An error occured calling init()", ex);
                    }
                }
            })).start();
        } catch (Exception ex) {
            // Only failures while acquiring the locks or launching the thread arrive here;
            // problems inside init are reported by init.
            isServiceStartupFailed = true;
            Log.e(TAG, "An error occurred starting the service", ex);
        }
    }


    /**
     * Perform an orderly shutdown of the service. Any music playing will be stopped immediately.
     */
    @Override
    public void onDestroy() {

        // stop() only starts the framework shutdown on another thread, so Felix may still be
        // stopping after this method returns.
        Log.d(TAG, "JalrevikService.onDestroy");
        super.onDestroy();
        stop();
    }

    /**
     * Stops the OSGi framework on another thread and clears the listeners held by the
     * service.
     */
    void stop() {
        
        // Order matters: clients are told of the shutdown and players are stopped while listeners
        // and the framework still exist, the listener maps are then cleared so the tracker close
        // in the stop thread makes no remote calls, and only then does the stop thread start.
        Log.d(TAG, "JalrevikService.stop");

        /* Notify all bound application components of imminent shutdown. */
        jalrevikRPCImpl.fireJalrevikServiceEvent(new JalrevikServiceEvent(3));

        /* Stop any playing players. */
        try {
            // stopAll keeps going past individual player failures and reports one RemoteException
            // afterwards, which is only logged here so the shutdown continues.
            jalrevikRPCImpl.stopAll();
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to stop one or more playing media item(s) during service stop", e);
        }

        /* Clear device listeners to prevent any further attempt to stop or dispatch service
         * messages.
         */
        if (this.upnpListeners != null) {
            synchronized (this.upnpListeners) {
                upnpListeners.clear();
            }
        }

        /* Likewise for listeners for Jalrevik service messages. */
        synchronized (this.serviceListeners) {
            serviceListeners.clear();
        }
        
        /* Ensure that the control thread knows we are stopping. */
        isServiceRunning = false;
        
        /* Start the service stop on another thread to avoid service blocking exception on Android. */
        ServiceStopThread s = new ServiceStopThread(new Object());
        // Nothing waits on this lock, so stop() returns at once; the thread later sets
        // internalRunning to false.
        s.start();

        // Removed after the stop thread starts; the next init adds it back when it finishes.
        this.networkConnectionManager.removeListener(this.networkConnectionListener);
        
    }


    /**
     * Guards the Build fields logged by init; JalrevikRPCImpl has its own makeSafeString that
     * truncates place names, and calls inside that class resolve to it.
     */
    String makeSafeString(String raw) {

        /* Inspect a string and if it is null return "NULL", otherwise continue to return the string. */
        String s = (raw == null ? "NULL" : raw);
        return(s);
    }


    /**
     * Initializer thread started by start() method in order to neatly work around Android service
     * security problem, in this case letting us start the OSGi framework and associated overhead
     * in a separate thread so we don't have to worry about tying up a service start call.
     */
    void init() {

        // internalRunning stays true while an earlier instance's framework is up; this loop sleeps
        // in 5 second steps until ServiceStopThread clears it, and an interrupt only logs and
        // keeps waiting.
        while (internalRunning) {
            try {
                Log.d(TAG, "Waiting for old service instance to stop...");
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                Log.w(TAG, "Service restart block has been interrupted");
            }
        }
        Log.d(TAG, "Service instance has stopped or this is first run - starting");

        try {
            Log.i(TAG, "Jalrevik starting with following parameters:");
            Log.i(TAG, "Version: " + Version.getVersion().name());
            Log.i(TAG, "Manufacturer: " + makeSafeString(Build.MANUFACTURER));
            Log.i(TAG, "Model: " + makeSafeString(Build.MODEL));
            Log.i(TAG, "Brand: " + makeSafeString(Build.BRAND));
            Log.i(TAG, "Platform id: 0x" + Long.toHexString(PLATFORM_ID) + " (" + PLATFORM_ID + ")");
            Log.i(TAG, "Install type: " + Version.getInstallMethod().name());
            /* Set up update lock thread to prevent progressing past a certain system start level
             * until all of the updates have been installed.
             */
            updateLock = new Object();
            UpdateLockThread t = new UpdateLockThread();
            // Started before Felix so that it is already waiting on updateLock by the time the
            // update step or a failure path notifies it.
            t.start();

            try {
                /* Start OSGi */
                startOSGi();
            } catch (Exception ex) {
                // On framework failure the waiting UpdateLockThread is interrupted, which marks
                // startup failed without a started event, and clients get the event with code 6
                // instead.
                Log.e(TAG, "Unable to start OSGi", ex);
                isServiceStartupFailed = true;
                t.interrupt();
                JalrevikServiceEvent evt = new JalrevikServiceEvent(6);
                if (jalrevikRPCImpl != null) {
                    jalrevikRPCImpl.fireJalrevikServiceEvent(evt);
                }
                return;
            }

            /* setup the zoom bootstrap */
            Properties props = new Properties(), newProps = new Properties();
            File f = new File(this.getFilesDir(), "zoom.bootstrap");
            Log.d(TAG, "Loading configuration from: " + f.getAbsolutePath());
            // Without the file, or when it cannot be read, domainName stays or returns to "0", and
            // the profile request below then asks for domain "0".
            if (f.exists()) {
                Log.d(TAG, "zoom.bootstrap exists");
                try {
                    /* Load the stored bootstrap properties to get the domain id. */
                    props = StreamCoder.getProperties(new FileInputStream(f));
                    // Only the "0" value is replaced, so a domain id already set on this instance
                    // takes precedence over the file.
                    if (this.domainName.equals(NULL_DOMAIN_NAME)) {
                        this.domainName = props.getProperty("domain.id");
                    }
                } catch (IOException ex) {
                    this.domainName = NULL_DOMAIN_NAME;
                    Log.e(TAG, "Unable to read domain id, some Jalrevik services will be disabled", ex);
                }
            }
            Log.d(TAG, "This is domain: " + domainName);

            // Felix is running at start level 2 at this point, so only bundles assigned to that
            // level or below are active.
            BundleContext context = felix.getBundleContext();

            /* Register the new Android compatible zoom bootstrap service. */
            Log.d(TAG, "Adding ZoomBootstrap service...");
            // Registered with the domain id known at this moment; getLocalDomainId and
            // updateBoosterConfig reach this object through the framework, and ServiceStopThread
            // unregisters it.
            zoomBootstrapServiceRegistration = context.registerService(ZoomBootstrap.class.getName(), new AndroidZoomBootstrap(domainName), null);
            Bundle[] bundles = context.getBundles();
            ArrayList<String> bundleUrl = new ArrayList<String>();
            // Autostart bundles installed by startOSGi use locations beginning with "initial@",
            // and the framework's own bundle reports a location beginning with "System", so both
            // are left out of the update comparison.
            for (Bundle b : bundles) {
                String location = b.getLocation();
                Log.d(TAG, "Bundle: " + b.getSymbolicName() + " -> " + b.getLocation());
                /* This is a system bundle, let's leave it alone (NEVER UPDATE!). */
                if (location.startsWith("initial") || location.startsWith("System")) {
                    continue;
                }
                bundleUrl.add(location);
            }

            // Locations of the installed updatable bundles, compared against the profile's list by
            // UpdatePackage.
            String[] oldBundleList = (String[]) bundleUrl.toArray(new String[bundleUrl.size()]);

            HttpURLConnection conn = null;
            UpdatePackage update = null;

            /* Find the server base property. */
            String serverBase = context.getProperty(SERVER_BASE_PROPERTY);
            if (serverBase == null) {
                /* Fall back to the default server of this build. */
                serverBase = DEFAULT_SERVER_BASE;
            }
            Log.d(TAG, "serverBase: " + serverBase);

            FileOutputStream fos = null;

            try {

                /* Construct the profile URL for this domain and platform. */

                    String BUNDLE_REQUEST = "client.do";

                    // For a platform id of 255 and domain "0" this yields serverBase +
                    // "/client.do?domainID=0&platform=ff".
                    String urlStr = serverBase + "/" + BUNDLE_REQUEST + "?domainID=" + domainName
                            + "&platform=" + Long.toHexString(PLATFORM_ID);

                Log.d(TAG, "Profile URL: " + urlStr);
                URL url = new URL(urlStr);

                /* Get the properties from the starting URL and write to zoom.bootstrap. */
                Log.d(TAG, "Fetching profile from URL: " + url.toString());

                /* Connect to URL. */
                conn = (HttpURLConnection) url.openConnection();
                /* Load properties. */
                newProps = StreamCoder.getProperties(conn.getInputStream());
                // The booster manager gets the bundle context, the same request URL without the
                // platform parameter, and the stub.
                boosterManager = new BoosterManager(context, serverBase + "/" + BUNDLE_REQUEST + "?domainID=" + this.domainName, jalrevikRPCImpl);

                        String s = newProps.getProperty("boosters");
                /* The boosters property is *mandatory*, so if it isn't present the properties
                 * are screwed up.
                 */
                if (s == null) {
                    // Thrown before zoom.bootstrap is opened for writing, so a bad profile leaves
                    // the stored file untouched; the catch below then releases UpdateLockThread.
                    throw new IOException("Unable to read bootstrap data: properties are corrupt");
                }

                String[] newBundleList = null;

                /* Write properties to bootstrap. */
                fos=new FileOutputStream(f);
                // The whole file is overwritten with the fetched properties plus a timestamp
                // comment, and the next init reads domain.id from this content.
                StreamCoder.writeProperties(fos, newProps, "Updated: "+(new Date(System.currentTimeMillis()).toString()));

                if (s != null) {
                    // For boosters "x,y" the new list is {"x", "y"}; an empty value gives one
                    // empty string.
                    newBundleList = s.split(",");
                } else {
                    newBundleList = new String[0];
                }
                
                // UpdatePackage receives updateLock, the object UpdateLockThread waits on, so the
                // start level stays at 2 until that lock is notified.
                update = new UpdatePackage(updateLock, context, jalrevikRPCImpl);
                update.calculateUpdates(oldBundleList, newBundleList);
                update.start();

            } catch (Exception ex) {
                Log.e(TAG, "Unable to fetch profile and update", ex);
                // A failure after UpdatePackage exists interrupts it; a failure before that
                // notifies the lock directly, so UpdateLockThread still raises the start level
                // with the bundles already installed.
                if (update != null) {
                    update.interrupt();
                } else {
                    synchronized (updateLock) {
                        updateLock.notifyAll();
                    }
                }
            } finally {
                // The connection and the output file are closed on every path, including a failed
                // profile request.
                if ( conn != null ) {
                    conn.disconnect();
                }
                 if(fos!=null){
                    try{
                        fos.close();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }

            }


            // Reached even when the profile request failed, since that failure is caught above;
            // only errors outside it set isServiceStartupFailed.
            Log.i(TAG, "Jalrevik OSGi core has started sucessfully");

            /* Log set of services installed in the framework. */
            listServices(context);
            listBundles(context);
        } catch (Exception ex) {
            isServiceStartupFailed = true;
            Log.e(TAG, "Jalrevik service failed to start", ex);
        }

        // Runs whether startup succeeded or not, so network changes purge the device cache from
        // here on; stop() removes the listener again.
        this.networkConnectionManager.addListener(this.networkConnectionListener);
        
    }


    /**
     * RPC interface handed out to bound clients.
     */
    JalrevikRPCImpl jalrevikRPCImpl;

    /**
     * Every bind receives the same stub instance; the null check covers a bind arriving when
     * onCreate has not created the stub.
     */
    @Override
    public IBinder onBind(Intent intent) {

        if (jalrevikRPCImpl == null) {
            jalrevikRPCImpl = new JalrevikRPCImpl();
        }
        return(jalrevikRPCImpl);
    }


    /**
     * Logs every registered service; null for both class name and filter selects all of them.
     */
    public static void listServices(BundleContext context) {

        try {
            ServiceReference[] refs = context.getAllServiceReferences(null, null);
            for (ServiceReference ref : refs) {
                Log.i(TAG, "Service found: " + ref.toString());
            }
        } catch (InvalidSyntaxException isx) {
            Log.e(TAG, "Unable to build list of services", isx);
        }
    }


    /**
     * Logs each installed bundle with the state name given by bundleStateToString.
     */
    public static void listBundles(BundleContext context) {

        Bundle[] bundles = context.getBundles();
        for (Bundle b : bundles) {
            Log.i(TAG, "Bundle installed: " + b.getSymbolicName() + " (" + bundleStateToString(b.getState()) + ")");
        }
    }


    /* Find a free port for the embedded HTTP server, counting up from 9990. */
    String getHttpServerPort() {

        // Probes ports by binding and then closing a ServerSocket; if 9990 and 9991 are taken the
        // result is "9992".
        boolean free = false;
        int port = 9990;
        while (!free) {
            try {
                ServerSocket ss = new ServerSocket(port);
                free = true;
                ss.close();
                Log.i(TAG, "Http server will bind to port: " + port);
            } catch (IOException ex) {
                port++;
            }
        }
        return(Integer.toString(port));
    }


    /* Configure and start Felix with its cache on the SD card, register the Android services
     * and start the bundles listed in the boot properties.
     */
    void startOSGi() throws BundleException {

        // System.getProperties() returns the live JVM properties object, so every entry put below
        // also becomes a process-wide system property and stays set for later restarts.
        Properties config = System.getProperties();
        // Felix begins at level 2; bundles with higher start levels wait until UpdateLockThread
        // raises the level to 10.
        config.put("org.osgi.framework.startlevel.beginning", Integer.toString(JALREVIK_STOP_LEVEL));
        // "none" keeps the bundle cache between runs, so bundles installed by earlier runs are
        // restored from storage.
        config.put("org.osgi.framework.storage.clean", "none");

        File cacheDir = null;
        String state = Environment.getExternalStorageState();
        // The cache only lives on mounted external storage; if the directory cannot be created
        // useSDCard becomes false and the start is aborted below.
        boolean useSDCard = state.equals(Environment.MEDIA_MOUNTED);
        if (useSDCard) {
            cacheDir = Environment.getExternalStorageDirectory();
            Log.d(TAG, "using SD card for cache");
            cacheDir = new File(cacheDir, DEFAULT_JALREVIK_DIR);
            if (!cacheDir.exists()) {
                Log.d(TAG, cacheDir.getAbsolutePath() + " does not exist - creating");
                useSDCard = cacheDir.mkdirs();
            }
            Log.d(TAG, "Checking whether this is first run after upgrade...");
            try {
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // Runs before Felix opens the cache, and only when external storage is mounted.
                VersionChecker.check(cacheDir, versionName);
            } catch (PackageManager.NameNotFoundException ex) {
                Log.w(TAG, "Unable to get version information", ex);
            }
        }
        if (!useSDCard) {
            Log.e(TAG, "external card not present, aborting start");
            // init catches this, marks startup failed, interrupts UpdateLockThread and sends the
            // event with code 6.
            throw new IllegalStateException("No SD card detected, aborting service start up");
        }
        Log.d(TAG, "setting osgi cache location to: " + cacheDir.getAbsolutePath());
        config.put("org.osgi.framework.storage", cacheDir.getAbsolutePath());

        AssetManager am = getAssets();
        Properties bootProps = new Properties();
        try {
            // A missing or unreadable asset is only logged; bootProps stays empty and no bundle is
            // autostarted.
            InputStream bootIs = am.open("skiftaboot.props");
            try {
                bootProps.load(bootIs);
            } finally {
                bootIs.close();
            }
        } catch (IOException ex) {
            Log.e(TAG, "Unable to load autostart property file - ignoring", ex);
        }

        String httpServerPort = getHttpServerPort();
        // This list replaces the framework's default system packages, so bundles can import from
        // the app only the OSGi, host and Android packages named in ANDROID_FRAMEWORK_PACKAGES.
        config.put("org.osgi.framework.system.packages", ANDROID_FRAMEWORK_PACKAGES);
        // Makes the application class loader the parent of bundle class loaders.
        config.put("org.osgi.framework.bundle.parent", "app");
        config.put("felix.log.level", "1");
        config.put("org.osgi.service.http.port", httpServerPort);
        config.put("org.apache.felix.http.nio", "true");
        config.put("org.apache.felix.http.jettyEnabled", "true");
        config.put("org.apache.felix.eventadmin.Timeout", "0");
        // With implicit boot delegation off, only org.xmlpull classes are delegated to the parent
        // loader, which matches the SAX driver class set in start().
        config.put("felix.bootdelegation.implicit", "false");
        config.put("felix.service.urlhandlers", "false");
        config.put("org.osgi.framework.bootdelegation", "org.xmlpull.*");
        // Three URLs exposed to bundles as framework properties under the keys defined at the top
        // of the class.
        config.put(EVENT_SERVER_PROPERTY, EVENT_SERVER_URL);
        config.put(BOOSTER_CONFIG_PROP, BOOSTER_CONFIG_URL);
        config.put("com.jalrevik.network.namingURI", JALREVIK_NETWORK_NAMING_URI);

        Log.d(TAG, "Starting Felix...");
        felix = new Felix(config);
        // Felix starts at the beginning level of 2; the services below are registered once it is
        // running.
        felix.start();

        BundleContext context = felix.getBundleContext();

        /* Register the Android backed services. */
        Log.d(TAG, "Adding Android services...");
        // Registered before the autostart bundles are installed, so those bundles find the log,
        // Android and preference services when they start.
        logServiceRegistration = context.registerService(LogService.class.getName(), new AndroidLogService(), null);
        androidServiceImpl = new AndroidServiceImpl(this);
        androidServiceRegistration = context.registerService(AndroidService.class.getName(), androidServiceImpl, null);
        // Only the stored user name is set here; the other two account fields are null.
        androidServiceImpl.setUserAccountDetails(PreferencesUtils.getUserName(this), null, null);
        androidPrefsMgr = new AndroidPreferencesManager(this);
        prefsManagerRegistration = context.registerService(PreferenceManager.class.getName(), androidPrefsMgr, null);

        // Allocated before the tracker opens because opening it calls addingService for devices
        // already registered, and addingService synchronizes on this map.
        if (upnpListeners == null) {
            upnpListeners = new HashMap<IBinder, UPnPDeviceListener>();
        }

        /* Track UPnP devices and preference providers. */
        upnpTracker = new UPnPDeviceTracker();
        upnpDeviceTracker = new ServiceTracker(context, UPnPDevice.class.getName(), upnpTracker);
        upnpDeviceTracker.open();
        // With no customizer the tracker holds the provider services themselves;
        // getChannelPreferencesXML still gets each one through the bundle context.
        prefsTracker = new ServiceTracker(context, PreferenceProvider.class.getName(), null);
        prefsTracker.open();

        /* Install and start the bundles shipped in the assets. */
        String bundleList = bootProps.getProperty(JALREVIK_AUTOSTART_BUNDLES);
        // For a value "a,b" the assets are installed as "initial@a" and "initial@b" and started; a
        // failure in one is logged and the loop moves on. Installing a location the framework
        // already knows returns the existing bundle.
        if (bundleList != null) {
            String[] bundleNames = bundleList.split(",");
            for (String s : bundleNames) {
                Log.d(TAG, "autostarting bundle from " + s);
                try {
                    InputStream is = am.open(s);
                    Bundle b = context.installBundle("initial@" + s, is);
                    b.start();
                    is.close();
                } catch (Exception ex) {
                    Log.e(TAG, "unable to load and start bundle from " + s, ex);
                }
            }
        }
        listBundles(context);
    }

    
    /**
     * Maps the single-state constants of Bundle to names; any other value, such as a combination
     * of state flags, prints as "??? (n)".
     */
    static String bundleStateToString(int state) {
        
        String s;
        switch (state) {
            case Bundle.ACTIVE:
                s = "Active";
                break;

            case Bundle.INSTALLED:
                s = "Installed";
                break;

            case Bundle.RESOLVED:
                s = "Resolved";
                break;

            case Bundle.STARTING:
                s = "Starting";
                break;

            case Bundle.STOPPING:
                s = "Stopping";
                break;

            case Bundle.UNINSTALLED:
                s = "Uninstalled";
                break;

            default:
                s = "??? (" + state + ")";
                break;
        }
        return(s);
    }


    /**
     * Looks up the string resource JalrevikService_<code> by reflection and falls back to the
     * given message when there is none.
     */
    public String getResourceStringFromErrorCode(int resCode, String fallback) {

        // For resCode 42 it reads the static int field R.string.JalrevikService_42 by reflection
        // and loads that string; a missing field or resource is logged and fallback is returned
        // unchanged.
        Class<R.string> clazz;

        /* Here we have the ugly reflection */
        String name = null;
        String s = fallback;

        try {
            clazz = R.string.class;
            name = "JalrevikService_" + String.valueOf(resCode);

            Field f = clazz.getField(name);
            int id = f.getInt(null);
            s = getString(id);
        } catch (Exception ex) {
            Log.e(TAG, "Unable to locate message string: " + (name == null ? "NULL" : name));
        }
        return(s);
    }


    /**
     * Binder stub handed to clients; its methods share the outer service's framework, trackers and
     * listener maps, so most of them only work after startOSGi has run.
     */
    public class JalrevikRPCImpl extends JalrevikServiceClass.Stub {

        /**
         * Built once per stub; every account, shifting and channel call goes through this helper.
         */
        RemoteJalrevikContextHelper jalrevik;
        /**
         * Players cached by device UUID and never removed, so stopAll reaches every device played
         * on since the stub was created.
         */
        Hashtable<String, Player> players;
        /**
         * Player used by the last playItem call; playItem stops it before playing on any device.
         */
        Player lastUsedPlayer;

        /* Set up the REST helper and the per-device player map. */
        public JalrevikRPCImpl() {
         
            // The stub outlives restarts done by doDomainSetup, so the helper and the player cache
            // carry over across them.
            lastUsedPlayer = null;
            jalrevik = new RemoteJalrevikContextHelper(JalrevikService.this, CORE_REST_API_URL, M_REST_API_URL);
            players = new Hashtable<String, Player>();
        }

        /**
         * Reads four of the properties startOSGi put into the Felix configuration; a key without a
         * value maps to null.
         */
        public Map<String, String> getServiceConfiguration() throws RemoteException {
            
            BundleContext bc = felix.getBundleContext();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("org.osgi.framework.storage", bc.getProperty("org.osgi.framework.storage"));
            map.put("felix.log.level", bc.getProperty("felix.log.level"));
            map.put("org.osgi.service.http.port", bc.getProperty("org.osgi.service.http.port"));
            map.put("org.apache.felix.http.nio", bc.getProperty("org.apache.felix.http.nio"));           
            return(map);
        }

        /* Allow clients to find out if the service is running - used because we can start Jalrevik
         * but we cannot put the startup into bind() because the setup may take too long for the
         * requesting service to wait.
         */
        public boolean isServiceRunning() throws RemoteException {
        
            // Reports the static flag, which is false until UpdateLockThread has raised the start
            // level.
            return(JalrevikService.isServiceRunning);
        }


        /* Support registration for service event messages. */
        public void addJalrevikServiceListener(JalrevikServiceListener listener) {

            // Keyed by binder, so adding the same remote listener again replaces its entry.
            Log.d(TAG, "** JalrevikService.JalrevikRPCImpl.addJalrevikServiceListener - adding listener: " + listener);
            
            /* Add the listener to the tracking list. */
            synchronized (serviceListeners) {
                serviceListeners.put(listener.asBinder(), listener);
            }

            Log.d(TAG, "** JalrevikService.JalrevikRPCImpl.addJalrevikServiceListener - listeners now: " + serviceListeners);

            /* If the service is already running, send service started now, otherwise that will
             * happen when the new bundles are complete.
             */
            if (isServiceRunning) {
                // fireJalrevikServiceEvent sends to every listener, so clients already registered
                // also receive this extra started event.
                fireJalrevikServiceEvent(new JalrevikServiceEvent(2));
            }
        }


        /* Remove the listener for service events */
        public void removeJalrevikServiceListener(JalrevikServiceListener listener) {

            // Removal goes by binder, so any proxy for the same remote object removes the entry.
            Log.d(TAG, "** JalrevikService.JalrevikRPCImpl.removeJalrevikServiceListener - removing listener: " + listener);
            /* Removes the listener for service messages. */
            synchronized (serviceListeners) {
                serviceListeners.remove(listener.asBinder());
            }

            Log.d(TAG, "** JalrevikService.JalrevikRPCImpl.removeJalrevikServiceListener - listeners now: " + serviceListeners);

        }


        /* Internal replicator utility fires synchronous service event. */
        public void fireJalrevikServiceEvent(JalrevikServiceEvent evt) {

            /* Given a valid event, dispatch it to all of the listeners. */
            Log.d(TAG, "** JalrevikService.JalrevikRPCImpl.fireJalrevikServiceEvent - current listeners: " + serviceListeners);
            Log.d(TAG, "** JalrevikService.JalrevikRPCImpl.fireJalrevikServiceEvent - sending event: " + evt);
            
            // Listeners are called one after another while the map is locked, so a slow client
            // delays the caller and holds up add and remove calls until all have returned; a
            // RemoteException from one listener does not stop delivery to the rest.
            synchronized (serviceListeners) {
                for (JalrevikServiceListener sl : serviceListeners.values()) {
                    try {
                        sl.serviceEventOccurred(evt);
                    } catch (RemoteException ex) {
                        Log.e(TAG, "Unable to dispatch service event", ex);
                    }
                }
            }
        }


        /* PREFERENCE API FOLLOWS */

        public void setBooleanPreference(String name, boolean b) throws RemoteException {
            // The preference setters forward to AndroidPreferencesManager, which exists only after
            // startOSGi has run.
            androidPrefsMgr.setBoolean(name, b);
        }


        public void setFloatPreference(String name, float b) throws RemoteException {
            androidPrefsMgr.setFloat(name, b);
        }


        public void setIntPreference(String name, int b) throws RemoteException {
            androidPrefsMgr.setInt(name, b);
        }


        public void setLongPreference(String name, long b) throws RemoteException {
            androidPrefsMgr.setLong(name, b);
        }


        public void setStringPreference(String name, String b) throws RemoteException {
            androidPrefsMgr.setString(name, b);
        }

        /* END OF PREFERENCE API */

        /* BELOW IS DEVICE RPC IMPLEMENTATION */

        public void addUPnPDeviceListener(UPnPDeviceListener listener) throws RemoteException {

            // If upnpListeners has not been allocated yet, the listener is dropped without an
            // error.
            Log.d(TAG, "addUPnPDeviceListener - incoming listener to add: " + listener.toString() + " binder = " + listener.asBinder().toString());

            if (upnpListeners != null) {
                synchronized (upnpListeners) {
                    upnpListeners.put(listener.asBinder(), listener);
                }
            }

            Log.d(TAG, "addUPnPDeviceListener - upnpListeners: " + upnpListeners);
        }


        /**
         * Uses the binder as key, like the add method; removing an unknown listener changes
         * nothing.
         */
        public void removeUPnPDeviceListener(UPnPDeviceListener listener) throws RemoteException {

            Log.d(TAG, "removeUPnPDeviceListener - incoming listener to remove: " + listener.toString() + " binder = " + listener.asBinder().toString());

            if (upnpListeners != null) {
                synchronized (upnpListeners) {
                    upnpListeners.remove(listener.asBinder());
                }
            }

            Log.d(TAG, "removeUPnPDeviceListener - upnpListeners: " + upnpListeners);
        }


        /* Return a list of UPnP devices of a particular type. */
        public List<Device> getLocalUPnPDevices(String deviceType) throws RemoteException {

            // A null type returns every device with a friendly name and type;
            // UPnPDeviceTracker.getUPnPDevices holds the matching rules.
            Log.d(TAG, "CALLED getLocalUPnPDevices( " + deviceType + " )");
            List<Device> devs = upnpTracker.getUPnPDevices(deviceType);
            Log.d(TAG, "RETURNING getLocalUPnPDevices( " + deviceType + " ): " + devs.size() + " devices");
            return(devs);
        }


        /* Return a single UPnP device. */
        public Device getLocalUPnPDevice(String uuid) throws RemoteException {

            // Returns null when no cached device has that UDN.
            Device d = upnpTracker.getUPnPDevice(uuid);
            return(d);
        }


        /**
         * Browses the object itself rather than its children, with start 0 and count 0; returns
         * null for an unknown device and turns any failure into a RemoteException without a
         * message.
         */
        public List<DIDLObject> browseMetadata(Device device, String containerId) throws RemoteException {

            try {
                UPnPDevice dev = upnpTracker.getRawUPnPDevice(device.getUUID());
                if (dev == null) {
                    return(null);
                }
                // getServiceFromType matches a ContentDirectory service of any version.
                ContentDirectory cdir = new ContentDirectory(getServiceFromType(dev, "urn:schemas-upnp-org:service:ContentDirectory:1"));            
                Dictionary dict = cdir.browse(containerId, "BrowseMetadata", "*", 0L, 0L, "");
                String xml = (String) dict.get("Result");
                List<DIDLObject> list = DIDLUtils.parse(device.isShared(), device.isChannel(), xml);
                return(list);
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling browseParameterized()", ex);
                throw new RemoteException();
            }    
        }


        /**
         * Collects all children by repeated BrowseDirectChildren requests and returns them in one
         * list, or null for an unknown device.
         */
        public List<DIDLObject> browseParameterized(Device device, String containerId, long startingIndex, long count) throws RemoteException {

            try {
                UPnPDevice dev = upnpTracker.getRawUPnPDevice(device.getUUID());
                List<DIDLObject> list;
                if (dev != null) {
                    ContentDirectory cdir = new ContentDirectory(getServiceFromType(dev, "urn:schemas-upnp-org:service:ContentDirectory:1"));            
                    list = new ArrayList<DIDLObject>();
                    /* Page through the children from the start until all matches are read. */
                    long startingIdx = 0;
                    long items = 0;
                    long totalMatches;
                    do {
                        /* Off to the browse methods. */
                        Dictionary dict = cdir.browse(containerId, "BrowseDirectChildren", "*", startingIdx, 0L, "");

                        try {
                            // Each page advances the index by NumberReturned until it reaches
                            // TotalMatches; with 25 matches returned as 10, 10 and 5, the requests
                            // start at 0, 10 and 20.
                            totalMatches = (Long) dict.get("TotalMatches");
                            items = (Long) dict.get("NumberReturned");
                        } catch (ClassCastException ex) {
                            Log.w(TAG, "Browsing channel returned incorrect types and should be updated", ex);
                            // Non-Long values allow exactly one pass: the index becomes 0 + 1 = 1,
                            // which is not below a total of 0, so the loop ends after this page.
                            startingIdx = 0;
                            items = 1;
                            totalMatches = 0;
                        }

                        String xml = (String) dict.get("Result");
                        List<DIDLObject> obs = DIDLUtils.parse(device.isShared(), device.isChannel(), xml);
                        list.addAll(obs);

                        startingIdx += items;

                    } while (!(startingIdx >= totalMatches));

                } else {
                    list = null;
                }
                return(list);
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling browseParameterized()", ex);
                throw new RemoteException();
            }    
        }


        /* Browse the device and return an array of device objects. */
        public List<DIDLObject> browse(Device device, String objectId) throws RemoteException {

            // Delegates with start and count 0, so callers get the full child list in one call.
            return(this.browseParameterized(device, objectId, 0L, 0L));
        }


        /**
         * Searches the root container "0" by title.
         */
        public List<DIDLObject> search(Device device, String searchString) throws RemoteException {

            return(searchParameterized(device, searchString, "0", 0L, 0L));
        }


        public List<DIDLObject> searchParameterized(Device device, String searchString, String containerId, long startingIndex, long requestedCount) throws RemoteException {

            try {
                UPnPDevice dev = upnpTracker.getRawUPnPDevice(device.getUUID());
                List<DIDLObject> list;
                if (dev != null) {
                    ContentDirectory cdir = new ContentDirectory(getServiceFromType(dev, "urn:schemas-upnp-org:service:ContentDirectory:1"));

                    // The term is wrapped as title contains "...", after escaping, so quotes and
                    // backslashes in the user's text stay inside the quoted string.
                    StringBuffer buffy = new StringBuffer();
                    buffy.append("title contains \""+escapeSearchString(searchString)+"\"");

                    Log.d(TAG, "searchParameterized - device: " + device + ", searchCriteria: " + buffy.toString() + ", containerId: " + containerId + ", startingIndex: " + startingIndex + ", requestedCount: " + requestedCount);
                    // A single request: startingIndex and requestedCount are passed through as
                    // given.
                    Dictionary dict = cdir.search(containerId, buffy.toString(), "*", new Long(startingIndex), new Long(requestedCount), "");
                    String xml = (String) dict.get("Result");

                    list = DIDLUtils.parse(device.isShared(), device.isChannel(), xml);
                } else {
                    list = null;
                }
                return(list);
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling searchParameterized()", ex);
                // Failures keep the original message in RemoteUPnPException, unlike the browse
                // methods.
                throw new RemoteUPnPException(ex.getMessage());
            }    
        }

        /**
         * Backslashes are doubled before quotes are escaped; the reverse order would double the
         * backslash just added for each quote. Example: a"b\c becomes a\"b\\c. A null string
         * passes through.
         */
        private String escapeSearchString(String s) {

            if (s == null) {
                return(s);
            }
            return(s.replace("\\", "\\\\").replace("\"", "\\\""));
        }

        /**
         * Drops the trailing version from the requested type and returns the first service whose
         * type starts with the rest, so ...ContentDirectory:1 also matches a ContentDirectory:2
         * service; returns null when none matches.
         */
        UPnPService getServiceFromType(UPnPDevice dev, String type) {

            /* Find the service type that matches the incoming type - NOTE the service must match
             * up only the actual service string and not the version. */
            int idx = type.lastIndexOf(':');
            String t = type.substring(0, idx);
            UPnPService[] services = dev.getServices();
            for (UPnPService service : services) {
                if (service.getType().startsWith(t)) {
                    return(service);
                }
            }
            return(null);
        }

        /* END OF DEVICE RPC IMPLEMENTATON */

        public User signupUser(Status status, String userName, String password, String emailAddress, boolean mailingList) throws RemoteException {
            
            // Signup returns an activation key that is used at once to activate the account; a
            // null key or a null activated user makes the method return null rather than fail, and
            // any exception becomes RemoteJalrevikException with its message.
            User u = null;

            /* Sign up, then activate the new user with the returned token. */
            try {
                String key = jalrevik.signupUser(status,userName, password, emailAddress, mailingList, PLATFORM_ID, Version.getInstallMethod().name());
                if (key != null) {
                    UserDTO ud = jalrevik.activateUser(status, userName, password, key);
                    if (ud != null) {
                        u = (User) ObjectConverter.convert(UserDTO.class, ud, User.class, new User());
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling signupUser()", ex);
                throw new RemoteJalrevikException(ex.getMessage());
            }
            return(u);
        }


        /**
         * Reads the id from the registered ZoomBootstrap service, which init registers and
         * ServiceStopThread unregisters, so this throws before startup reaches that point and
         * during a stop; the id returned may still be "0".
         */
        public Domain getLocalDomainId() throws RemoteException {

            Domain d = null;
            if (felix != null) {
                BundleContext context = felix.getBundleContext();
                if (context != null) {
                    ServiceReference ref = context.getServiceReference(ZoomBootstrap.class.getName());
                    if (ref != null) {
                        ZoomBootstrap bootstrap = (ZoomBootstrap) context.getService(ref);
                        if (bootstrap != null) {
                            d = new Domain();
                            d.setDomainId(bootstrap.getZoomId());
                            return(d);
                        }
                    }
                }
            }
            Log.e(TAG, "Local domain id is null from getLocalDomainId()");
            throw new RemoteException();
        }


        /**
         * Sets the credentials on the helper before the login call; only a status code of 200
         * builds a user, otherwise null is returned.
         */
        public User login(Status status, String userName, String password) throws RemoteException {

            User user = null;

            try {
                jalrevik.setCredentials(userName, password);
                UserDTO userDto = jalrevik.localLogin(status);
                if (status.getStatusCode() == 200) {
                    user = (User) ObjectConverter.convert(UserDTO.class, userDto, User.class, new User());
                    /* Load the profile pictures if the user has them. */
                    String pic = userDto.getProfilePic();
                    if (pic != null) {
                        // Pictures are fetched here by partial URL, so a login can make up to two
                        // extra requests.
                        user.setProfilePic(jalrevik.getBitmapFromPartialUrl(pic));
                    }
                    pic = userDto.getProfileThumbPic();
                    if ( pic != null ) {
                        user.setProfileThumbPic(jalrevik.getBitmapFromPartialUrl(pic));
                    }
                    String domainId = getLocalDomainId().getDomainId();
                    // With no domain, doDomainSetup restarts the whole service under a new domain,
                    // so this call can block for up to 60 seconds of stop wait and 120 seconds of
                    // start wait, plus the creation requests.
                    if (domainId == null || domainId.equals("0")) {
                        Log.d(TAG, "Username/password is valid but domain is NULL: creating new domain");
                        
                        boolean ok = doDomainSetup(user, password);
                        // Becomes RemoteJalrevikException through the catch below, with a null
                        // message.
                        if (!ok) {
                            throw new RemoteException();
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling login()", ex);
                throw new RemoteJalrevikException(ex.getMessage());
            }
            return(user);
        }


        /* Shorten a place name that is too long, marking the cut with an ellipsis. */
        String makeSafeString(String s) {

            // Names over 23 characters keep their first 19 and get "... " appended, giving exactly
            // 23; for user name "abcdefghijklmnopqrst" the 28-character "abcdefghijklmnopqrst's
            // phone" becomes "abcdefghijklmnopqrs... ".
            if (s.length() > PLACE_NAME_MAX_LENGTH) {
                s = s.substring(0, 19);
                s += "... ";
            }
            return(s);            }


        /**
         * Upper bound used by makeSafeString; the 19 kept characters plus the 4 of "... " add up
         * to it.
         */
        static final int PLACE_NAME_MAX_LENGTH = 23;

        /* If there's no domain ID, then presumably we needto create one.
         * @return true if setup worked, otherwise fails.
         */
        boolean doDomainSetup(User user, String password) throws Exception {

            /* Stop the service in order to make it pickup the new domain. */
            Log.d(TAG, "Stopping Jalrevik service for new domain");

            // Stops the framework, asks the server to create a domain under a free name, stores
            // the returned bootstrap properties in zoom.bootstrap and restarts so init reads the
            // new domain id. It waits at most 60 seconds for the stop and 120 seconds for the
            // restart, and returns true only when the new properties were written, even if the
            // restart has not finished.
            Object lock = new Object();
            new ServiceStopThread(lock).start();
            Log.d(TAG, "Waiting for Felix to halt...");
            synchronized (lock) {
                lock.wait(60000);
            }
            // Cleared here as well as by the stop path so the wait loop at the end measures the
            // new startup.
            isServiceRunning = false;
            
            boolean ok = false;

            Log.d(TAG, "Fetching new domain");

            HttpURLConnection conn = null;

            Properties p = null;

            FileOutputStream fos = null;
            
            // loop starts at -1 and is incremented before use, so the first attempt has no suffix
            // and later ones add " 1", " 2" and so on up to " 99", which makes at most 100
            // requests.
            int loop = -1;
            boolean created = false;

            /* Try to create a domain */
            while ((!created) && (loop < 99)) {

                try {
                    String prelude = user.getFirstName();
                    // A missing, empty or placeholder first name falls back to the user name.
                    if (prelude == null || prelude.equals("firstname") || prelude.equals("")) {
                        prelude = user.getUserName();
                    }

                    // Possessive form: "james" becomes "james'" and "sam" becomes "sam's".
                    if (prelude.endsWith("s")) {
                        prelude += "'";
                    } else {
                        prelude += "'s";
                    }

                    prelude = makeSafeString(prelude + DEFAULT_DOMAIN_NAME);

                    String domainNaming = prelude;
                    // Example: "sam's phone" on the first try and "sam's phone 1" on the second;
                    // truncation happens before the suffix, so a suffix can take the name past 23
                    // characters.
                    domainNaming += ((++loop > 0) ? (" " + loop) : "");
                    // All values are URL-encoded as UTF-8 and appended to DOMAIN_CREATE_URL.
                    String params = "username=" + URLEncoder.encode(user.getUserName(), "UTF-8")
                        + "&password=" + URLEncoder.encode(password, "UTF-8")
                        + "&domainName=" + URLEncoder.encode(domainNaming, "UTF-8")
                        + "&platform=" + Long.toHexString(PLATFORM_ID);

                    Log.d(TAG, "Attemting to create domain for place: " + domainNaming);
                    URL url = new URL(DOMAIN_CREATE_URL + params);

                    try {
                        /* Connect to URL. */
                        conn = (HttpURLConnection) url.openConnection();
                        int rc = conn.getResponseCode();
                        Log.d(TAG, "Got RC = " + rc);
                        // Only HTTP 200 ends the loop; any other code clears p and the next name
                        // is tried.
                        if (rc == HttpURLConnection.HTTP_OK) {

                            InputStream is = conn.getInputStream();
                            p = StreamCoder.getProperties(is);
                            created = true;
                        } else {
                            p = null;
                        }
                    } catch (Exception ex) {
                        // Connection and parsing errors are logged together with the server's
                        // error body when there is one, and the next name is tried.
                        Log.e(TAG, "Error creating domain for " + domainNaming, ex);
                        if (conn != null) {
                        ByteArrayOutputStream bos = null;
                        BufferedInputStream bis = null;
                        boolean bisOpen = false;
                        boolean bosOpen = false;
                        try {
                            /* Log what the server sent back. */
                            String strm = readStream(conn.getErrorStream());
                            Log.d(TAG, "###################Server returned: "+strm);

                        } catch (Exception ex2) {
                            /* Log and carry on. */
                            Log.w(TAG, "error closing stream", ex2);
                        } finally {
                            if ( bisOpen ) {
                                bis.close();
                            }
                            
                            if ( bosOpen ) {
                                bos.flush();
                                bos.close();
                            }
                        }
                        }
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                } catch (IOException ioe) {
                    // Reached for encoding or URL-building errors, which would repeat for every
                    // name, so the loop stops.
                    Log.e(TAG, "Unable to obtain or write bootstrap file", ioe);
                    break;
                }
            }
            
            /* Without properties no domain was created, so only restart the service. */
            if (p != null) {
                /* Write the new domain's bootstrap properties. */
                try {
                    // Written to the same file that init reads its domain id from.
                    File f = new File(JalrevikService.this.getFilesDir(), "zoom.bootstrap");
                    fos=new FileOutputStream(f);
                    StreamCoder.writeProperties(fos,p,"Updated: "+(new Date(System.currentTimeMillis()).toString()));
                    fos.flush();
                    ok = true;
                } catch ( IOException ioe) {
                    Log.e(TAG, "Unable to obtain or write bootstrap file", ioe);
                }finally{
                    if(fos!=null){
                        try { fos.close(); } catch(IOException ex){
                            Log.e(TAG, "Unable to obtain or write bootstrap file", ex);
                        }
                    }
                }
            }
                
            // The start() call below is the outer service's method: it acquires new locks and
            // launches init, which waits until the stop thread has cleared internalRunning.
            Log.d(TAG, "Restarting Jalrevik service with new domain");

            /* This will be run as a service start, but there's no way to block on bind. we'll
             * need to pause until the service is set up.
             */
            start();

            /* Wait until the service is up and running. */
            long stTime = System.currentTimeMillis();

            // Polls every 2 seconds for up to 120 seconds; a timeout is not reported, and the
            // result depends only on whether the properties were written.
            while ((!isServiceRunning) && (System.currentTimeMillis() < stTime+120000)) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {

                }
            }

            return(ok);
        }

        /**
         * Reads the stream to its end in 256-byte chunks and decodes the bytes as UTF-8; both
         * streams are closed on every path and close errors are only printed.
         */
        private String readStream(InputStream inStream) throws IOException {

            ByteArrayOutputStream bos = null;
            BufferedInputStream bis = null;
            try {
                /* Copy the stream into a byte buffer. */
                byte[] buff = new byte[256];
                bos = new ByteArrayOutputStream();
                bis = new BufferedInputStream(inStream);
                int bytes;
                while ((bytes = bis.read(buff)) != -1) {
                    bos.write(buff, 0, bytes);
                }
                String s = new String(bos.toByteArray(), "UTF-8");
                return(s);
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }

                if (bos != null) {
                    try {
                        bos.flush();
                        bos.close();
                    } catch (Exception ex2) {
                    ex2.printStackTrace();
                    }
                }
            }
        }


        /* Fail when the REST helper is missing. */
        void testJalrevik() throws RemoteException {

            // Called first by the REST-backed methods; throws a RemoteException without a message.
            if (jalrevik == null) {
                throw new RemoteException();
            }
        }


        /**
         * Returns null rather than an empty list when the helper returns no array; each DTO is
         * copied into a User by ObjectConverter.
         */
        public List<User> findCurrentFriends(Status status) throws RemoteException {

            testJalrevik();
             List<User> list = null;
            try {
                /* Return the list of users. */
                UserDTO[] users = jalrevik.findCurrentFriends(status);
                if ( users != null ) {
                    list = new ArrayList<User>();
                    for (UserDTO u : users) {
                        User user = (User) ObjectConverter.convert(UserDTO.class, u, User.class, new User());
                        list.add(user);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling findCurrentFriends()", ex);
                throw new RemoteException();
            }
            return(list);
        }


        /**
         * The id list is passed as an array; a null result stays null and each DTO becomes a
         * Domain.
         */
        public List<Domain> findDomains(Status status, List<String> domainIds) throws RemoteException {

            testJalrevik();
            List<Domain> dlist = null;
            try {
                DomainDTO[] domains = jalrevik.findDomains(status, domainIds.toArray(new String[domainIds.size()]));
                if ( domains != null ) {
                    dlist = new ArrayList<Domain>();
                    for (DomainDTO d : domains) {
                        Domain domain = (Domain) ObjectConverter.convert(DomainDTO.class, d, Domain.class, new Domain());
                        dlist.add(domain);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling findDomains()", ex);
                throw new RemoteException();
            }
            return(dlist);
        }


        /* Run through this start shifting mechanism */
        public void startShifting(Status status, Domain source, User target, Domain targetDomain, Device device) throws RemoteException {

            /* A peer or network bundle must be installed for us to start shifting. */
            testJalrevik();
            // Either service ends the wait, polled every 2 seconds; with neither after 30 seconds
            // the call fails with a message built from two string resources.
            BundleContext bc = felix.getBundleContext();
            ServiceReference pRef = bc.getServiceReference(PEER_SERVICE_CLASS);
            ServiceReference nRef = bc.getServiceReference(NETWORK_SERVICE_CLASS);
            /* Wait up to 30 seconds for one of them to appear. */
            long endTime = System.currentTimeMillis()+30000;
            while ((System.currentTimeMillis() < endTime) && (pRef == null) && (nRef == null)) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {

                }
                pRef = bc.getServiceReference(PEER_SERVICE_CLASS);
                nRef = bc.getServiceReference(NETWORK_SERVICE_CLASS);
            }
            if ( (pRef == null) && (nRef == null) ) {
                String msg = getString(R.string.JalrevikService_shifting_error_prefix)+(pRef==null ? "P2P" : "network")+getString(R.string.JalrevikService_shifting_bundle_unavailable);
                RemoteJalrevikException textex = new RemoteJalrevikException(msg);
                throw(textex);
            }

            try {
                // Only ids are sent: the source and target domain ids, the target user's name and
                // the device UUID.
                jalrevik.startShifting(status, source.getDomainId(), target.getUserName(), targetDomain.getDomainId(), device.getUUID());
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling startShifting()", ex);
                throw new RemoteException();
            }
        }


        /**
         * Stop shifting for the given source domain, target domain and device.
         */
        public void stopShiftingParameterized(Status status, Domain source, Domain target, Device device) throws RemoteException {

            // Any failure of the helper call becomes a RemoteException without a message.
            testJalrevik();

            try {
                jalrevik.stopShifting(status, source.getDomainId(), target.getDomainId(), device.getUUID());
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling stopShiftingParameterized()", ex);
                throw new RemoteException();
            }
        }


        /**
         * Convenience form of stopShiftingParameterized(). When the shift lacks a source or
         * target domain id, both are taken from the current shift with the same device.
         */
        public void stopShifting(Status status, Shift shift) throws RemoteException {

            // When the shift names both domains they are used directly; otherwise the first
            // current shift on the same device supplies them.
            Domain source = new Domain();
            Domain target = new Domain();
            /* The device is identified by the shift's device UUID. */
            Device device = new Device();
            device.setUUID(shift.getDeviceUUID());

            Shift shiftToStop = null;
            /* Determine the appropriate DTO methods based on the contents of shift. */
            if (shift.getSourceDomainId() == null || shift.getTargetDomainId() == null) {
                /* Bundle requests 'stop' with short data or no domain info */
                try {
                    /* Get the shift list from jalrevik. */
                    List<Shift> shifts = jalrevik.getCurrentShifts(status);
                    // A null shift list ends the call without stopping anything.
                    if (shifts == null)
                        return;

                    for (Shift s : shifts) {
                        if (shift.getDeviceUUID().equals(s.getDeviceUUID())) {
                            shiftToStop = s;
                            break;
                        }
                    }

                    // Without a match both domains keep null ids and the stop request is still
                    // sent.
                    if (shiftToStop != null) {
                        source.setDomainId(shiftToStop.getSourceDomainId());
                        target.setDomainId(shiftToStop.getTargetDomainId());
                    }
                } catch (Exception ex) {
                    throw new RemoteException();
                }
            } else {
                source.setDomainId(shift.getSourceDomainId());
                target.setDomainId(shift.getTargetDomainId());
            }

            this.stopShiftingParameterized(status, source, target, device);
        }


        /**
         * Returns the helper's list unchanged; failures become RemoteException.
         */
        public List<Shift> getCurrentShifts(Status status) throws RemoteException {

            testJalrevik();
            List<Shift> shifts;
            try {
                shifts = jalrevik.getCurrentShifts(status);
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling getCurrentShifts()", ex);
                throw new RemoteException();
            }
            return(shifts);
        }


        public List<Domain> getAllMediaSources(Status status) throws RemoteException {

            testJalrevik();
            List<Domain> domains;
            try {
                // Uses the local domain id, so this fails like getLocalDomainId when the bootstrap
                // service is not registered.
                String id = this.getLocalDomainId().getDomainId();
                domains = jalrevik.getMediaSourcesForUser(status, id);
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling getAllMediaSources()", ex);
                throw new RemoteException();
            }
            return(domains);
        }


        public List<User> getAllTargetPlaces(Status status, Domain domain) throws RemoteException {

            testJalrevik();
            List<User> users;
            try {
                users = jalrevik.getTargetPlacesForUser(status, domain);
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling getAllTargetPlaces()", ex);
                throw new RemoteException();
            }
            return(users);
        }


        /**
         * Collects describePreferences() from every tracked PreferenceProvider, getting and
         * ungetting each service around the call; the tracker returns null when it tracks nothing,
         * which yields an empty list.
         */
        public List<String> getChannelPreferencesXML() throws RemoteException {

            ArrayList<String> list = new ArrayList<String>();
            BundleContext bc = felix.getBundleContext();
            if (prefsTracker != null) {
                ServiceReference[] refs = prefsTracker.getServiceReferences();
                if (refs != null) {
                    Log.d(TAG, ">>> getCPXML called - returning " + refs.length);
                    for (ServiceReference sr : refs) {
                        PreferenceProvider prov = (PreferenceProvider) bc.getService(sr);
                        if (prov != null) {
                            list.add(prov.describePreferences());
                        }
                        bc.ungetService(sr);
                    }
                }
            }
            return(list);
        }


        /**
         * Requires a registered bootstrap service and a domain id other than "0"; method is passed
         * to the helper unchanged.
         */
        public List<Channel> getAllChannels(Status status, String method) throws RemoteException {

            testJalrevik();
            Domain d = getLocalDomainId();
            if (d == null) {
                throw new RemoteException();
            }

            if (d.getDomainId().equals("0")) {
                throw new RemoteException();
            }

            try {
                List<Channel> list = jalrevik.getAllChannels(status, d.getDomainId(), method);
                return(list);
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling getAllChannels()", ex);
                throw new RemoteException();
            }
        }


        /**
         * After a call that leaves status 200, the boosters are reconfigured in the background
         * through the bootstrap service.
         */
        public void installChannel(Status status, Channel c) throws RemoteException {

            testJalrevik();
            Domain d = getLocalDomainId();
            if (d == null) {
                throw new RemoteException();
            }
            if (d.getDomainId().equals("0")) {
                throw new RemoteException();
            }
            try {
                jalrevik.installChannel(status, d.getDomainId(), c);
                if (status.getStatusCode() == 200) {
                    updateBoosterConfig();
                }
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling installChannel()", ex);
                throw new RemoteException();
            }
        }


        /**
         * Same domain checks and booster refresh as installChannel.
         */
        public void removeChannel(Status status, Channel c) throws RemoteException {

            testJalrevik();
            Domain d = getLocalDomainId();
            if (d == null) {
                throw new RemoteException();
            }
            if (d.getDomainId().equals("0")) {
                throw new RemoteException();
            }
            try {
                jalrevik.removeChannel(status, d.getDomainId(), c);
                if (status.getStatusCode() == 200) {
                    updateBoosterConfig();
                }
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling removeChannel()", ex);
                throw new RemoteException();
            }
        }


        /**
         * Finds the registered ZoomBootstrap and calls updateBoosters, which only starts
         * ReconfigureBoostersThread and returns, so the reconfiguration is not waited for; throws
         * when the framework, context or service is missing.
         */
        void updateBoosterConfig() throws Exception {
            
            boolean updated = false;
            if (felix != null) {
                BundleContext context = felix.getBundleContext();
                if (context != null) {
                    ServiceReference ref = context.getServiceReference(ZoomBootstrap.class.getName());
                    if (ref != null) {
                        ZoomBootstrap bootstrap = (ZoomBootstrap) context.getService(ref);
                        if (bootstrap != null) {
                            bootstrap.updateBoosters();
                            updated = true;
                        }
                    }
                }
            }
            
            if (!updated) {
                throw new RemoteException();
            }
        }


        /* Internal method to get a player based on the domain device. */
        Player getPlayer(Device device) throws RemoteException {

            // Players are created on first use for a device UUID and reused afterwards; an unknown
            // device fails with RemoteException before anything is cached. The history generator
            // takes domainName at creation time, so a cached player keeps the domain it was built
            // with.
            Player p = players.get(device.getUUID());
            if (p == null) {
                /* May need to create player, first lookup the  UPnP device. */
                UPnPDevice ud = upnpTracker.getRawUPnPDevice(device.getUUID());
                if (ud == null) {
                    throw new RemoteException();
                }
                try {
                    BundleContext bc = felix.getBundleContext();
                    HistoryEventGenerator heg;
                    heg = new HistoryEventGenerator(bc);
                    heg.setSourceDomain(domainName);

                    p = new Player(bc, JalrevikService.this, ud);
                    p.setEventGenerator(heg);
                    players.put(device.getUUID(), p);
                } catch (UPnPServiceException ex) {
                    Log.e(TAG, "An error occurred calling creating player()", ex);
                    throw new RemoteException();
                }
            }
            return(p);
        }


        /* Report whether the device's player is playing. */
        public boolean isPlaying(Device device) throws RemoteException {

            // Like the other playback calls, a missing device or a player error becomes a
            // RemoteException without a message.
            Player p = getPlayer(device);
            try {
                boolean isit = p.isPlaying();
                return(isit);
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling pause()", ex);
                throw new RemoteException();
            }    

        }


        /* Pause playback on the device. */
        public void pause(Device device) throws RemoteException {

            Player p = getPlayer(device);
            try {
                p.pause();
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling pause()", ex);
                throw new RemoteException();
            }    
        }


        public void play(Device device) throws RemoteException {

            Player p = getPlayer(device);
            try {
                p.play();
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling play()", ex);
                throw new RemoteException();
            }    
        }


        /**
         * Stops the previously used player first, even when it is for the same device, and ignores
         * errors from that stop; the new player becomes lastUsedPlayer before playing, so it is
         * recorded even when playing fails.
         */
        public void playItem(Device device, Item item) throws RemoteException {

            Player p = getPlayer(device);

            /* Stop the last used player before switching to the new one. */
            if (lastUsedPlayer != null) {
                try {
                    Log.d(TAG, "in playItem: lastUsedPlayer !NULL - stopping play");
                    lastUsedPlayer.stop();
                } catch (Exception ex) {
                    Log.e(TAG, "An error occurred calling stopping last used player", ex);
                }
            }

            lastUsedPlayer = p;

            try {
                // dlna-playsingle resources are swapped for the media server's real resources
                // before the player sees the item.
                item = this.resolvePlaySingleURI(item);
                p.play(item);
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling playItem()", ex);
                throw new RemoteUPnPException(ex.getMessage());
            }
        }


        /**
         * The item is changed in place and also returned.
         */
        Item resolvePlaySingleURI(Item item) throws RemoteException {

            /* Convert dlna-playsingle URIs into playable URLs: the URI names a local media server
             * and an item id (iid), whose metadata supplies the real resources. Items without
             * such URIs are returned unchanged.
             */
            Res[] res = item.getRes();
            if (res != null) {
                for (Res r : res) {
                    String s = r.getUrl();
                    try {
                        URI uri = new URI(s);
                        String sch = uri.getScheme();
                        if (sch.equals(DLNA_PLAYSINGLE)) {
                            /* The authority holds the server UUID and the query holds the iid. */
                            String ssp = uri.getAuthority();
                            Device ms = this.getLocalUPnPDevice(ssp);
                            if (ms != null) {
                                String q = uri.getQuery();
                                String iidToken = "iid=";
                                int idx = q.indexOf(iidToken);
                                if (idx != -1) {
                                    idx += iidToken.length();
                                    String iid = q.substring(idx);
                                    List<DIDLObject> match = this.browseMetadata(ms, iid);
                                    if (match != null) {
                                        DIDLObject d = match.get(0);
                                        if (d != null) {
                                            item.setImageUrl(d.getImageUrl());
                                            Res[] matchedRes = d.getRes();
                                            if (matchedRes != null) {
                                                item.setRes(matchedRes);
                                                Log.i(TAG, "Converted "+DLNA_PLAYSINGLE+" URI from "+uri.toString()+" to "+matchedRes[0].getUrl());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (URISyntaxException uri) {
                        // Only malformed URIs are caught here, and the item keeps its original
                        // resource; other exceptions propagate to the caller.
                        Log.w(TAG, "Unable to process URI: "+s, uri);
                    }
                }
            }

            return(item);
        }


        /**
         * Unlike playItem, this neither stops the last used player, nor updates lastUsedPlayer,
         * nor resolves dlna-playsingle URIs.
         */
        public void playNoStop(Device device, Item item) throws RemoteException {

            Player p = getPlayer(device);
            try {
                p.play(item);
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling playItem()", ex);
                throw new RemoteUPnPException(ex.getMessage());
            }
        }


        public void stop(Device device) throws RemoteException {

            Player p = getPlayer(device);
            try {
                p.stop();
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling stop()", ex);
                throw new RemoteException();
            }    
        }


        /**
         * Only players that report isPlaying are stopped; an error on one player is remembered and
         * the loop goes on, and a single RemoteException follows when at least one failed.
         */
        public void stopAll() throws RemoteException {

            Exception lex = null;

            Collection<Player> playerList = players.values();
            for (Player p : playerList) {
                try {
                    if (p.isPlaying()) {
                        p.stop();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "An error occurred calling stop()", ex);
                    /* Don't short-circuit loop if an exception occurs. */
                    lex = ex;
                }
            }

            if (lex != null) {
                throw new RemoteException();
            }
        }


        /**
         * Volume and mute calls forward to the device's player, creating it if needed; errors
         * become RemoteException.
         */
        public void volumeDown(Device device) throws RemoteException {

            Player p = getPlayer(device);
            try {
                p.volumeDown();
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling volumeDown()", ex);
                throw new RemoteException();
            }    
        }


        public void volumeUp(Device device) throws RemoteException {

            Player p = getPlayer(device);
            try {
                p.volumeUp();
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling volumeUp()", ex);
                throw new RemoteException();
            }    
        }


        public void setMute(Device device, boolean mute) throws RemoteException {

            Player p = getPlayer(device);
            try {
                p.setMute(mute);
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling setMute()", ex);
                throw new RemoteException();
            }        
        }


        /* Add the player listener which will receive asynchronous messages. */
        public void addPlayerListener(Device device, PlayerListener listener) throws RemoteException {

            // A null device or listener is ignored; a device without a cached player gets one
            // created here.
            if (device != null && listener != null) {
                Player p = getPlayer(device);
                p.addListener(listener);
            }
        }


        /* Remove that player listener that currently exists. */
        public void removePlayerListener(Device device, PlayerListener listener) throws RemoteException {

            // Removing a listener also creates a player for a device that had none.
            if (device != null && listener != null) {
                Player p = getPlayer(device);
                p.removeListener(listener);
            }
        }


        /**
         * Parses the sink's protocol info and filters the item's resources through
         * Player.getMatchingMedia; a null array gives an empty list, and a null protocol info or
         * any failure gives RemoteException.
         */
        public List<Res> getMatchingMedia(String presentationProtocolInfo, Item item) throws RemoteException {

            try {
                if (presentationProtocolInfo == null) {
                    throw new RemoteException();
                }
                ProtocolInfoList sinkPil = new ProtocolInfoList(presentationProtocolInfo);
                Res[] array = Player.getMatchingMedia(item.getRes(), sinkPil);
                ArrayList<Res> list = new ArrayList<Res>();
                if (array != null) {
                    for (Res r : array) {
                        list.add(r);
                    }
                }
                return(list);
            } catch (Exception ex) {
                Log.e(TAG, "An error occurred calling getMatchingMedia()", ex);
                throw new RemoteException();
            }
        }
    }

    /**
     * Registered in init as the framework's ZoomBootstrap service; it serves the domain id
     * captured at registration and lets bundles ask for a restart or a booster refresh.
     */
    class AndroidZoomBootstrap implements ZoomBootstrap {

        String domainId;

        public AndroidZoomBootstrap(String id) {

            domainId = id;
        }

        public String getZoomId() {
            
            return (domainId);
        }


        public boolean isResetting() {

            return(false);
        }


        /* Wait for Felix to stop, then run the start up again. */
        public void update() throws Exception {
            
            // Waits up to 120 seconds for Felix to stop, then reruns init() on the caller's
            // thread, which in turn waits for internalRunning to clear.
            JalrevikService.this.felix.waitForStop(120000);

            init();
        }


        /* Perform a booster reconfiguration request. */
        public void updateBoosters() {

            // Returns at once; the reconfiguration runs on its own thread.
            ReconfigureBoostersThread t = new ReconfigureBoostersThread();
            t.start();
        }
    }

    /**
     * Runs BoosterManager.reconfigureBoosters off the calling thread; does nothing when init never
     * created a booster manager, and failures are only logged.
     */
    class ReconfigureBoostersThread extends Thread {

        public void run() {

            /* Reconfigure the boosters. */
            if (boosterManager != null) {
                try {
                    boosterManager.reconfigureBoosters();
                } catch (BoosterManagerException bmx) {
                    Log.e(TAG, "Unable to reconfigure boosters", bmx);
                }
            }
        }
    }


    /**
     * Holds back the final start level until updateLock is notified by the update step or by
     * init's failure path, then marks the service running and tells clients.
     */
    class UpdateLockThread extends Thread {

        public UpdateLockThread() {

        }

        public void run() {

            int slLevel = 10;
            try {
                // wait() has no timeout, so until the lock is notified the start level stays at 2
                // and the service does not report running.
                synchronized(JalrevikService.this.updateLock) {
                    Log.d(TAG, "Waiting for update to complete");
                    /* Wait for the notification from update thread when update is complete. */
                    JalrevikService.this.updateLock.wait();
                    
                    Log.d(TAG, "Update lock has been notified: now booting to run level");
                    if (felix != null) {
                        BundleContext bc = felix.getBundleContext();
                        if (bc != null) {
                            ServiceReference slRef = bc.getServiceReference(StartLevel.class.getName());
                            // Without a StartLevel service the level is left at 2, but the service
                            // is still marked running below.
                            if (slRef != null) {
                                StartLevel sl = (StartLevel) bc.getService(slRef);
                                /* Complete the service startup sequence. */
                                sl.setStartLevel(JALREVIK_START_LEVEL);
                                Log.d(TAG, "Run level set to: " + slLevel);
                            }
                        }
                    }
                }
                /* Notify the service as soon as the system start level has been reached. */
                Log.d(TAG, "** JalrevikService.UpdateLockThread.run - sending service started now");
                // Setting internalRunning here is what makes the next init wait until this
                // framework has been stopped.
                isServiceRunning = true;
                internalRunning = true;
                jalrevikRPCImpl.fireJalrevikServiceEvent(new JalrevikServiceEvent(2));
            } catch (InterruptedException ex) {
                // An interrupt, as sent by init when Felix failed to start, leaves both running
                // flags false and sends no started event.
                isServiceStartupFailed = true;
                Log.e(TAG, "Update lock has been interrupted", ex);
            }
        }
    }

    /**
     * Performs the shutdown off the caller's thread and notifies stopLock when done, whether or
     * not the shutdown succeeded.
     */
    class ServiceStopThread extends Thread {

        Object stopLock;

        /* Threads waiting on the stop lock are notified once the service has stopped. */
        public ServiceStopThread(Object lock) {
            Log.d(TAG, "JalrevikService.ServiceStopThread - constructor");
            stopLock = lock;
        }


        /**
         * Writes timing markers to standard error alongside the Android log.
         */
        void dprint(String s) {
            String line = " >>> "+s;
            System.err.println(line);
                   }


        /**
         * Unregisters the service registrations, lowers the start level to 2 and waits for it,
         * stops Felix, closes both trackers and releases the three system locks.
         */
        public void run() {

            final long started = System.currentTimeMillis();
            try {
                isServiceShutdownFailed = false;
                try {
                    Log.d(TAG, "Stopping Felix...");


                    dprint("SHUTDOWN STARTED");
                    /* Pause the thread waiting for all bundles to stop. */
                    if (felix != null) {
                        BundleContext bc = felix.getBundleContext();
                        if (bc != null) {
                            /* Unregister the Android services, then drop the run level to 2 and wait */
                            zoomBootstrapServiceRegistration.unregister();
                            androidServiceRegistration.unregister();
                            prefsManagerRegistration.unregister();
                            logServiceRegistration.unregister();

                            // StartLevel.setStartLevel returns before the change completes, so the
                            // loop below polls once a second until the level actually reads 2.
                            ServiceReference slRef = bc.getServiceReference(StartLevel.class.getName());
                            if (slRef != null) {
                                StartLevel sl = (StartLevel) bc.getService(slRef);
                                sl.setStartLevel(JALREVIK_STOP_LEVEL);
                                Log.d(TAG, "Run level set to: " + JALREVIK_STOP_LEVEL + " waiting for service halt");
                                /* Wait until the start level has dropped. */
                                while (sl.getStartLevel() != JALREVIK_STOP_LEVEL) {
                                    try { Thread.sleep(1000); } catch (InterruptedException ex) {}
                                }
                                Log.d(TAG, "Startlevel has reached "+JALREVIK_STOP_LEVEL+" in "+(System.currentTimeMillis()-started));
                                dprint("STARTLEVEL DROP COMPLETE IN "+(System.currentTimeMillis()-started)+" ms");
                            }
                        }
                    }

                    /* Now stop Felix. */
                    felix.stop();
                    Log.d(TAG, "Felix stopped in " + (System.currentTimeMillis()-started));
                    dprint("FELIX STOPPED IN " + (System.currentTimeMillis()-started)+" ms");
                } catch (Exception bx) {
                    Log.e(TAG, "Error stopping Felix", bx);
                }

                logServiceRegistration = null;

                /* Stop available trackers */
                if (prefsTracker != null) {
                    prefsTracker.close();
                }
                // Closing the UPnP tracker calls removedService for each tracked device; when the
                // stop came from stop(), the listener map is already empty, so no remote
                // deviceLost calls are made.
                if (upnpDeviceTracker != null) {
                    upnpDeviceTracker.close();
                }
                Log.d(TAG, "UPnP device tracker stopped in " + (System.currentTimeMillis()-started));

                /* Release system service locks */
                mcLock.release();
                // The multicast, Wi-Fi and wake lock releases each match one acquire made in
                // start().
                wifiLock.release();
                powerLock.release();
            } catch (Exception ex) {
                isServiceShutdownFailed = true;
                Log.e(TAG, "Jalrevik service failed to shutdown", ex);
            }

            /* Release anyone waiting for the stop. */
            synchronized (stopLock) {
                // Runs even after a failed shutdown, so init, doDomainSetup and ClientEOLTimer,
                // waiting on this lock or on internalRunning, can proceed.
                internalRunning = false;
                stopLock.notifyAll();
                dprint("Stop lock notified in " + (System.currentTimeMillis()-started));
            }

            Log.d(TAG, "JalrevikService.ServiceStopThread - run...done");
            dprint("JALREVIK SERVICE HALTED in " + (System.currentTimeMillis()-started)+" ms");
        }
    }

    /**
     * ServiceTracker customizer that keeps discovered devices in a map keyed by UDN and turns
     * tracker callbacks into remote deviceDiscovered and deviceLost calls.
     */
    class UPnPDeviceTracker implements ServiceTrackerCustomizer {

        /* Caches the current list of UPnP devices and is pruned as required when devices are lost. */
        Map<String, UPnPDevice> deviceMap;

        public UPnPDeviceTracker() {

            deviceMap = Collections.synchronizedMap(new HashMap<String, UPnPDevice>());
        }


        /**
         * Empties the cache without telling listeners; a device comes back only when the tracker
         * adds it again.
         */
        public void purge() {

            deviceMap.clear();
        }

        /* Only external visible method works on a synchronized Collection and returns a new array
         * list.
         */
        public ArrayList<UPnPDevice> getRawUPnPDevices() {

            // Returns a copy, so callers can iterate while devices are added or removed.
            ArrayList<UPnPDevice> list = new ArrayList<UPnPDevice>();

            Collection<UPnPDevice> collection = deviceMap.values();
            list.addAll(collection);
            return(list);
        }


        /* Return a representative UPnPDevice based on its UUID .*/
        public UPnPDevice getRawUPnPDevice(String uuid) {

            // Compares each cached device's UDN description with the given id and returns the
            // first match, or null.
            UPnPDevice rdev = null;
            ArrayList<UPnPDevice> list = this.getRawUPnPDevices();
            for (UPnPDevice device : list) {
                String udn = (String) device.getDescriptions(null).get(UPnPDevice.UDN);
                if (udn.equals(uuid)) {
                    rdev = device;
                    break;
                }
            }
            return(rdev);
        }


        /* Return a Device object for the UPnP device based on the relevant UUID. */
        public Device getUPnPDevice(String uuid) {

            UPnPDevice rdev = getRawUPnPDevice(uuid);
            Device dev = (rdev != null ? createDeviceFromUPnPDevice(rdev) : null);
            return(dev);
        }


        /**
         * A description counts as valid only with both a friendly name and a device type;
         * getUPnPDevices skips the others.
         */
        boolean isDictionaryValid(Dictionary dict) {

            boolean valid = false;
            if ( dict != null ) {
                Object fn = dict.get(UPnPDevice.FRIENDLY_NAME);
                if (fn != null) {
                    Object type = dict.get(UPnPDevice.TYPE);
                    if (type != null) {
                        valid = true;
                    }
                }
            }
            return(valid);
        }


        /**
         * Type filtering is a prefix match on the device type, so
         * "urn:schemas-upnp-org:device:MediaRenderer" matches renderers of any version, and
         * renderers are listed only when they also offer an AVTransport service.
         */
        public ArrayList<Device> getUPnPDevices(String filterByType) {

            Log.d(TAG, "getUPnPDevices - match type: " + filterByType);
            ArrayList<UPnPDevice> rawList = this.getRawUPnPDevices();
            ArrayList<Device> list = new ArrayList<Device>();

            Log.d(TAG, "getUPnPDevices - raw devices: " + rawList);
            for (UPnPDevice rawDev : rawList) {
                Dictionary descriptions = rawDev.getDescriptions(null);
                String name = (String) descriptions.get(UPnPDevice.FRIENDLY_NAME);
                Log.d(TAG, "getUPnPDevices - device friendly name: " + name);
                if ( ! isDictionaryValid(descriptions) ) {
                    Log.w(TAG, "getUPnPDevices - [" + name + "] - dictionary not valid, continue");
                    continue;
                }

                /* If there is no device type given, then just add all the devices without
                 * filtering.
                 */
                if (filterByType == null) {
                    Log.d(TAG, "getUPnPDevices - [" + name + "] - no type specified so add to array");
                    list.add(createDeviceFromUPnPDevice(rawDev));
                } else {
                    String devType = (String) descriptions.get(UPnPDevice.TYPE);

                    /* Filter the devices based on the device type by seasrching for the first match. */
                    if (devType.startsWith(filterByType)) {
                        /* Media renderers are only listed when they have an AVTransport service,
                         * since a player needs one; any other matching device is simply added.
                         */
                        if (filterByType.startsWith("urn:schemas-upnp-org:device:MediaRenderer")) {
                            UPnPService[] services = rawDev.getServices();
                            boolean mayBeRendered = false;
                            /* Now loop and see if the device has a transport service. */
                            for (UPnPService service : services) {
                                String serviceType = service.getType();
                                if (serviceType.startsWith("urn:schemas-upnp-org:service:AVTransport")) {
                                    mayBeRendered = true;
                                    break;
                                }
                            }
                            if (mayBeRendered) {
                                Log.d(TAG, "getUPnPDevices - [" + name + "] - has avt, adding to array");
                                list.add(createDeviceFromUPnPDevice(rawDev));
                            } else {
                                Log.d(TAG, "getUPnPDevices - [" + name + "] - has no avt, so do nothing");
                            }
                        } else {
                            Log.d(TAG, "getUPnPDevices - [" + name + "] - matches type: " + devType + ", adding to array");
                            list.add(createDeviceFromUPnPDevice(rawDev));
                        }
                    } else {
                        Log.d(TAG, "getUPnPDevices - [" + name + "] - doesn't match type specified, so do nothing");
                    }
                }
            }
            return(list);
        }


        /**
         * Caches the device under its UDN, builds a client Device and tells every registered
         * listener; the returned object is what the tracker stores and later hands to
         * removedService, and a null return makes the tracker ignore the service.
         */
        public Object addingService(ServiceReference ref) {

            Object obj = null;

            /* Cache the new device and notify the listeners. */
            String uuid = null;
            BundleContext bc = felix.getBundleContext();
            if (bc != null) {
                UPnPDevice device = (UPnPDevice) bc.getService(ref);
                obj = device;
                Dictionary d = device.getDescriptions(null);

                uuid = (String) d.get(UPnPDevice.UDN);

                // A second device with the same UDN replaces the first in the cache.
                deviceMap.put(uuid, device);

                Device jalrevikDevice = this.createDeviceFromUPnPDevice(device);
                String name = (String)device.getDescriptions(null).get(UPnPDevice.FRIENDLY_NAME);
                Log.d(TAG, "Got new device from tracker - notifying listeners: "+name);                
                synchronized (upnpListeners) {
                    for (UPnPDeviceListener listener : upnpListeners.values()) {
                        try {
                            listener.deviceDiscovered(jalrevikDevice);
                        } catch (RemoteException rx) {
                            Log.e(TAG, "Unable to notify device discovered event", rx);
                        }
                    }
                }
            }

            return(obj);
        }


        /**
         * Property changes on a tracked device are neither cached nor sent to listeners.
         */
        public void modifiedService(ServiceReference ref,Object service) {

            /* Do nothing yet. */
        }


        /**
         * Drops the device from the cache by UDN and sends each listener a freshly built Device
         * through deviceLost; a failing listener is logged and the rest are still told.
         */
        public void removedService(ServiceReference ref, Object service) {

            UPnPDevice dev = (UPnPDevice) service;

            String uuid = (String) dev.getDescriptions(null).get(UPnPDevice.UDN);

            /* Remove the device */
            deviceMap.remove(uuid);

            /* Generate a lost event. */
            Device device = createDeviceFromUPnPDevice(dev);
            synchronized (upnpListeners) {
                for (UPnPDeviceListener listener : upnpListeners.values()) {
                    try {
                        listener.deviceLost(device);
                    } catch (RemoteException rx) {
                        Log.e(TAG, "Unable to notify device discovered event", rx);
                    }
                }
            }
        }

        /* Build the client Device from a UPnP device, with one selected icon and any custom
         * UI URL the device advertises. */
        Device createDeviceFromUPnPDevice(UPnPDevice upnpDevice) {

            Log.d(TAG, "createDeviceFromUPnPDevice - creating device from upnp device: " + upnpDevice);

            Dictionary dict = upnpDevice.getDescriptions(null);
            /* Select one of the device icons for the client device class. */
            Device jalrevikDevice = new Device(dict, IconSelector.selectIcon(upnpDevice.getIcons(null)));

            /* If the jalrevikRPCImpl is non-null and the device lists a custom UI URL, place it
             * into the custom UI slot.
             */
            if (jalrevikRPCImpl != null) {
                String uiUrl = (String) dict.get("X_Jalrevik.presentationURL");
                if (uiUrl != null) {
                    Log.d(TAG, "createDeviceFromUPnPDevice - " + jalrevikDevice.getFriendlyName() + " has UI service @ " + uiUrl);
                    jalrevikDevice.setCustomUIURL(uiUrl);
                }
            }

            Log.d(TAG, "createDeviceFromUPnPDevice - created device: " + jalrevikDevice);
            return(jalrevikDevice);
        }
    }

    /**
     * Clears the cached device list when a connection is made, lost or switched, so devices seen
     * on an earlier connection are not returned; a connection timeout stops the service.
     */
    class NetworkConnectionListenerImpl implements NetworkConnectionListener {

        public void isFirstRegisteredListener() {

        }

        public void connectionEstablished(boolean isPastEvent, String ssid) {
            
            upnpTracker.purge();
        }
    
        /**
         * A reestablished connection keeps the cache as it is.
         */
        public void connectionReestablished(boolean isPastEvent, String ssid) {
                    
        }

        
        public void connectionLost(boolean isPastEvent, String ssid) {
                    
            upnpTracker.purge();
        }

        
        public void differentConnectionEstablished(boolean isPastEvent, String oldSsid, String newSsid) {
                    
            upnpTracker.purge();
        }

        
        public void waitingForConnectionTimeout() {
                
            Log.d(TAG, "Network connection timeout, stopping service");
            // stopSelf asks Android to stop the service; once Android destroys it, onDestroy runs
            // stop() and the framework shutdown.
            stopSelf();
        }
    }
}
