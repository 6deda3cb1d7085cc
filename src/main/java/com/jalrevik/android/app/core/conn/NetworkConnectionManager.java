/*
 * Tracks whether the device has a usable network connection, classifies each change against the
 * last known state, and notifies registered listeners. Connectivity broadcasts and changes to the
 * mobile-data preference both feed parseNetworkState. It snapshots the active network, lets
 * processEvent pick an event type, dispatches that event, then updates the stored state. Mobile
 * connections count only while the preference permits them, so a live mobile network can be
 * reported as lost. A loss starts a two-minute timer that sends a timeout unless a connection
 * returns first. The latest event is remembered so that a listener registering after the set was
 * emptied receives it as a past event.
 */
package com.jalrevik.android.app.core.conn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalrevik.android.app.util.PreferencesUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class NetworkConnectionManager extends BroadcastReceiver {

    /**
     * Placeholders keep a connection ID non-null when the platform gives no name, so processEvent
     * can call equals on a stored ID.
     */
    private static final String DEFAULT_UNKNOWN_WIFI_SSID = "<unknown Wi-Fi SSID>";
    private static final String DEFAULT_UNKNOWN_MOBILE_ID = "<unknown mobile ID>";

    /**
     * Event codes returned by processEvent and dispatched by sendEvent; NO_CHANGE means nothing is
     * sent.
     */
    private static final int NO_CHANGE = 0;
    private static final int CONNECTION_LOST = 1;
    private static final int CONNECTION_ESTABLISHED = 2;
    private static final int CONNECTION_REESTABLISHED = 3;
    private static final int DIFFERENT_CONNECTION_ESTABLISHED = 4;

    /**
     * Two minutes after a loss before listeners get waitingForConnectionTimeout.
     */
    private static final int MAX_WAIT_FOR_CONNECTION_MILLIS = 120000;

    private Context context;

    private Set<NetworkConnectionListener> listeners;

    /**
     * State as last accepted by parseNetworkState; each new snapshot is compared against these to
     * derive an event.
     */
    private boolean hasConnection;
    private boolean hasWiFiConnection;

    /**
     * Kept after a loss so a later connection can be classed as reestablished (same ID) or
     * different; getConnectionID hides it while disconnected.
     */
    private String connID;

    private String connIPAddress;

    /**
     * Last dispatched event, replayed to a listener registering after the set emptied;
     * removeListener resets all three.
     */
    private int lastEventType = NO_CHANGE;

    private String lastEventLastConnID;

    private String lastEventCurrentConnID;

    /**
     * Set only when removeListener empties the set; it starts false, so the first listener ever
     * added gets no replay.
     */
    private boolean hasNoListeners;

    private Timer waitForConnectionTimer;
    private WaitForConnectionHandler waitForConnectionHandler;

    /**
     * Exposed through lock and unlock for callers; no method here acquires it, and it is separate
     * from mutex.
     */
    private Lock lock;

    /**
     * Never reset, so isFirstRegisteredListener fires once per manager instance, not each time the
     * set refills.
     */
    private boolean isFirstListener;

    /**
     * Serializes parseNetworkState between the broadcast callback and the preference callback.
     */
    private Object mutex = new Object();
    
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly; a
     * local-only reference could be collected and the callback lost.
     */
    private SharedPreferencesChangedHandler preferencesChangedListener;
    
    public NetworkConnectionManager(Context context) {
        this.context = context;
        listeners = new CopyOnWriteArraySet<NetworkConnectionListener>();
        lock = new ReentrantLock();

        // Initial state is read without sending an event or starting a timer, so listeners only
        // hear about later changes.
        initParseNetworkState();

        isFirstListener = true;

        Log.d("Jalrevik-App", "NetworkConnectionManager.init - initial setup, hasConnection: " + hasConnection
                + ", hasWiFiConnection: " + hasWiFiConnection
                + ", connID: " + connID
                + ", connIPAddress: " + connIPAddress
        );

        preferencesChangedListener = new SharedPreferencesChangedHandler();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferencesChangedListener);
    }

    public void addListener(NetworkConnectionListener listener) {
        Log.d("Jalrevik-App", "NetworkConnectionManager.addListener - listener: " + listener);
        
        listeners.add(listener);
        
        if (isFirstListener) {
            listener.isFirstRegisteredListener();
            
            isFirstListener = false;
        }
        
        // Since the set had been emptied, the replay goes to this listener and any others added
        // since; isPastEvent is true.
        if (hasNoListeners) {
            
            // Example: all listeners removed, then Wi-Fi "A" drops, so lastEventType becomes
            // CONNECTION_LOST; the next addListener sends connectionLost(true, "A").
            if (lastEventType != NO_CHANGE) {
                sendEvent(true, lastEventType, lastEventLastConnID, lastEventCurrentConnID);
            }
            else {
                Log.d("Jalrevik-App", "NetworkConnectionManager.addListener - no last event since last listener was registered, no network event to send");
            }
            
            hasNoListeners = false;
        }
    }
    
    public void removeListener(NetworkConnectionListener listener) {
        Log.d("Jalrevik-App", "NetworkConnectionManager.removeListener - listener: " + listener);
        
        listeners.remove(listener);
        
        // Clearing the last event means a later registrant is replayed only what happened after
        // the set emptied.
        if (listeners.size() == 0) {
            lastEventType = NO_CHANGE;
            lastEventLastConnID = null;
            lastEventCurrentConnID = null;
            
            Log.d("Jalrevik-App", "NetworkConnectionManager.removeListener - no listeners, reset last event vars");
            
            hasNoListeners = true;
        }
    }
    
    /**
     * Callers must pair lock and unlock on the same thread; a ReentrantLock unlocked by a thread
     * that does not hold it throws IllegalMonitorStateException.
     */
    public void lock() {
        lock.lock();
    }
    
    public void unlock() {
        lock.unlock();
    }

    public boolean hasConnection() {
        return hasConnection;
    }

    public boolean hasWiFiConnection() {
        return hasWiFiConnection;
    }

    /**
     * connID and connIPAddress survive a loss for later comparison, so these getters return null
     * while disconnected.
     */
    public String getConnectionID() {
        return hasConnection() ? connID : null;
    }

    public String getConnectionIPAddress() {
        return hasConnection() ? connIPAddress : null;
    }

    public boolean isWiFiEnabled() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean isWifiEnabled = wifiManager.isWifiEnabled();

        Log.d("Jalrevik-App", "NetworkConnectionManager.isWifiEnabled - isWifiEnabled: " + isWifiEnabled);

        return isWifiEnabled;
    }

    public boolean isMobileNetworkPermitted() {
        return PreferencesUtils.isMobileNetworkEnabled(context);
    }

    /**
     * True only when an active network exists, is not Wi-Fi and the preference forbids mobile
     * data; whether that network is actually connected is not checked.
     */
    public boolean hasUnusableMobileConnection() {
        
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        boolean mobileConnection = false;
        if (networkInfo != null) {
            int type = networkInfo.getType();
            
            //we are making the assumption that if we are not connected by Wi-Fi, then we must be connected by Mobile.
            mobileConnection = (type != ConnectivityManager.TYPE_WIFI);
        }
        
        return mobileConnection && !isMobileNetworkPermitted();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // These extras are only logged; state is re-read from getActiveNetworkInfo, so the
            // current active network decides even if the broadcast describes another one.
            boolean isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            Log.d("Jalrevik-App", "NetworkConnectionManager.onReceive - ***** received a connection event, networkInfo: " + networkInfo + ", isConnected: " + isConnected);

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            
            Log.d("Jalrevik-App", "NetworkConnectionManager.onReceive - ***** sending activeNetworkInfo: " + activeNetworkInfo);

            parseNetworkState(activeNetworkInfo);
        }
    }
    
    /**
     * Unlike parseNetworkState, this does not check the CONNECTED state and applies the mobile
     * preference directly instead of through processEvent; it only sets fields.
     */
    private void initParseNetworkState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            Log.d("Jalrevik-App", "NetworkConnectionManager.initParseNetworkState - Active network connection: " + networkInfo);

            int type = networkInfo.getType();

            if (type == ConnectivityManager.TYPE_WIFI) {
                Log.d("Jalrevik-App", "NetworkConnectionManager.initParseNetworkState - Connection is wifi");

                hasConnection = true;
                hasWiFiConnection = true;
                connID = getWifiConnectionSSID();
                connIPAddress = getWiFiConnectionIPAddress();
            }
            else {
                // A forbidden mobile link is stored as no connection with a null ID, so if the
                // user later permits mobile, processEvent yields CONNECTION_ESTABLISHED.
                if (isMobileNetworkPermitted()) {
                    Log.d("Jalrevik-App", "NetworkConnectionManager.initParseNetworkState - Connection is mobile (permitted in preferences)");

                    hasConnection = true;
                    hasWiFiConnection = false;
                    connID = getMobileConnectionID();
                    connIPAddress = getMobileConnectionIPAddress();
                }
                else {
                    Log.d("Jalrevik-App", "NetworkConnectionManager.initParseNetworkState - Connection is mobile (not permitted in preferences)");

                    hasConnection = false;
                    hasWiFiConnection = false;
                    connID = null;
                    connIPAddress = null;
                }
            }
        }
        else {
            Log.d("Jalrevik-App", "NetworkConnectionManager.initParseNetworkState - No active network connection");

            hasConnection = false;
            hasWiFiConnection = false;
            connID = null;
            connIPAddress = null;
        }
        
    }
    
    private void parseNetworkState(NetworkInfo activeNetworkInfo) {
        
        Log.d("Jalrevik-App", "NetworkConnectionManager.parseNetworkState - Synchronized block...");
        
        synchronized (mutex) {
            Log.i("Jalrevik-App", "NetworkConnectionManager.parseNetworkState - parsing activeNetworkInfo: " + activeNetworkInfo);
            
            // A null active network, or one not in CONNECTED state, leaves the snapshot
            // disconnected with a null ID and IP.
            boolean currentHasConnection = false;
            boolean currentHasWiFiConnection = false;
            String currentConnID = null;
            String currentConnIPAddress = null;
            
            if (activeNetworkInfo != null) {
                currentHasConnection  = (activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED);
                
                if (currentHasConnection) {
                    int type = activeNetworkInfo.getType();
        
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        Log.d("Jalrevik-App", "NetworkConnectionManager.parseNetworkState - Connection is wifi");
        
                        currentHasWiFiConnection = true;
                        currentConnID = getWifiConnectionSSID();
                        currentConnIPAddress = getWiFiConnectionIPAddress();
                    }
                    else {
                        Log.d("Jalrevik-App", "NetworkConnectionManager.parseNetworkState - Connection is mobile");
                        
                        currentHasWiFiConnection = false;
                        currentConnID = getMobileConnectionID();
                        currentConnIPAddress = getMobileConnectionIPAddress();
                    }
                }
            }
            
            //the following processing adds logic that forces wi-fi mode if the user has opted to disable mobile
            //this enabling/disabling is controlled by the user through the app preferences
            int eventType = processEvent(false, hasConnection, connID, currentHasConnection, currentHasWiFiConnection, currentConnID);

            if (eventType != NO_CHANGE) {
                // Recorded even when no listeners are registered, which is what addListener later
                // replays.
                lastEventType = eventType;
                lastEventLastConnID = connID;
                lastEventCurrentConnID = currentConnID;
    
                // Listeners run before the fields below change, so inside their callbacks
                // hasConnection() and getConnectionID() still report the previous state.
                sendEvent(false, eventType, connID, currentConnID);
            }
            else {
                Log.d("Jalrevik-App", "NetworkConnectionManager.parseNetworkState - no change to state, no network event to send");
            }
            
            // Example: on Wi-Fi "A", an update with no active network gives CONNECTION_LOST and
            // connID stays "A"; if "A" returns, CONNECTION_REESTABLISHED, if "B" returns,
            // DIFFERENT_CONNECTION_ESTABLISHED with lastConnID "A".
            switch (eventType) {
                case NO_CHANGE:
                    break;
                case CONNECTION_LOST:
                    // connID and connIPAddress are left in place for the next comparison; for a
                    // forced loss on mobile hasWiFiConnection ends up false.
                    hasConnection = false;
                    hasWiFiConnection = currentHasWiFiConnection;
                    
                    Log.d("Jalrevik-App", "NetworkConnectionManager.parseNetworkState - lost connection, countdown started: " + MAX_WAIT_FOR_CONNECTION_MILLIS + " millis");
    
                    // Cancelling the earlier timer restarts the two-minute countdown instead of
                    // running two at once.
                    if (waitForConnectionTimer != null) {
                        waitForConnectionTimer.cancel();
                    }
                    // A fresh Timer is needed because a cancelled Timer cannot schedule again; the
                    // daemon flag keeps its thread from holding the process open.
                    waitForConnectionTimer = new Timer("NetworkConnectionManager.Timer", true);
                    waitForConnectionHandler = new WaitForConnectionHandler();
                    waitForConnectionTimer.schedule(waitForConnectionHandler, MAX_WAIT_FOR_CONNECTION_MILLIS);
                    break;
                case CONNECTION_ESTABLISHED:
                case CONNECTION_REESTABLISHED:
                case DIFFERENT_CONNECTION_ESTABLISHED:
                    hasConnection = currentHasConnection;
                    hasWiFiConnection = currentHasWiFiConnection;
                    connID = currentConnID;
                    connIPAddress = currentConnIPAddress;
                    
                    // cancel leaves the reference set; cancelling an already cancelled Timer on a
                    // later event has no effect.
                    if (waitForConnectionTimer != null) {
                        Log.d("Jalrevik-App", "NetworkConnectionManager.parseNetworkState - established connection, countdown cancelled");
        
                        waitForConnectionTimer.cancel();
                    }
                    break;
            }
        }
        
        Log.d("Jalrevik-App", "NetworkConnectionManager.parseNetworkState - End synchronized block");
    }

    /**
     * Classifies purely from its arguments plus the mobile preference; isPastEvent only appears in
     * logs. Previously connected: same ID gives NO_CHANGE, another ID
     * DIFFERENT_CONNECTION_ESTABLISHED, none CONNECTION_LOST. Previously disconnected: null prior
     * ID gives CONNECTION_ESTABLISHED, same ID CONNECTION_REESTABLISHED, another
     * DIFFERENT_CONNECTION_ESTABLISHED. A non-Wi-Fi link while mobile is forbidden turns a
     * connected result into CONNECTION_LOST if previously connected, otherwise NO_CHANGE.
     */
    private int processEvent(boolean isPastEvent, boolean hasPrevConnection, String prevConnID, boolean currHasConnection, boolean currHasWiFiConnection, String currConnID) {
        int resultEventType = NO_CHANGE;
        
        //guessing the direction of connection change
        if (hasPrevConnection) {
            if (currHasConnection) {
                //at this point, we can guess we are either just coming back from a lossy situation, or we switched to different network
                if (prevConnID.equals(currConnID)) {
                    Log.i("Jalrevik-App", "NetworkConnectionManager.processState - [isPastEvent=" + isPastEvent + "] result: still connected to same network (no change), current conn ID: " + currConnID);
                    
                    // Example: on mobile "X", the user disables mobile data; the preference
                    // handler re-parses, the ID matches, and CONNECTION_LOST results. Re-enabling
                    // it later gives CONNECTION_REESTABLISHED, since "X" was kept.
                    if (!currHasWiFiConnection && !isMobileNetworkPermitted()) {
                        Log.w("Jalrevik-App", "NetworkConnectionManager.processState - [isPastEvent=" + isPastEvent + "] not a wi-fi connection and not permitted to use mobile network, forcing connection lost");
                        
                        resultEventType = CONNECTION_LOST;
                    }

                }
                else {
                    Log.i("Jalrevik-App", "NetworkConnectionManager.processState - [isPastEvent=" + isPastEvent + "] result: connected to different network, previous conn ID: " + prevConnID + ", current conn ID: " + currConnID);
                    
                    if (!currHasWiFiConnection && !isMobileNetworkPermitted()) {
                        Log.w("Jalrevik-App", "NetworkConnectionManager.processState - [isPastEvent=" + isPastEvent + "] not a wi-fi connection and not permitted to use mobile network, forcing connection lost");
                        
                        resultEventType = CONNECTION_LOST;
                    }
                    else {
                        resultEventType = DIFFERENT_CONNECTION_ESTABLISHED;
                    }

                }
            }
            else {
                //at this point, we can guess we have no connection (i.e. connection lost)
                Log.i("Jalrevik-App", "NetworkConnectionManager.processState - [isPastEvent=" + isPastEvent + "] result: disconnected from network, previous conn ID: " + prevConnID);
                
                resultEventType = CONNECTION_LOST;
            }
        }
        else {
            if (currHasConnection) {
                //prevConnID might be null here, because wifi might not re-establish immediately
                if (prevConnID == null) {
                    Log.i("Jalrevik-App", "NetworkConnectionManager.processState - [isPastEvent=" + isPastEvent + "] result: connected to network, current conn ID: " + currConnID);
                    
                    if (!currHasWiFiConnection && !isMobileNetworkPermitted()) {
                        Log.w("Jalrevik-App", "NetworkConnectionManager.processState - [isPastEvent=" + isPastEvent + "] not a wi-fi connection and not permitted to use mobile network, forcing no change");
                    }
                    else {
                        resultEventType = CONNECTION_ESTABLISHED;
                    }

                }
                else if (prevConnID.equals(currConnID)) {
                    Log.i("Jalrevik-App", "NetworkConnectionManager.processState - [isPastEvent=" + isPastEvent + "] result: re-connected to last network, current conn ID: " + currConnID);
                    
                    if (!currHasWiFiConnection && !isMobileNetworkPermitted()) {
                        Log.w("Jalrevik-App", "NetworkConnectionManager.processState - [isPastEvent=" + isPastEvent + "] not a wi-fi connection and not permitted to use mobile network, forcing no change");
                    }
                    else {
                        resultEventType = CONNECTION_REESTABLISHED;
                    }

                }
                else {
                    Log.i("Jalrevik-App", "NetworkConnectionManager.processState - [isPastEvent=" + isPastEvent + "] result: connected to different network, previous conn ID: " + prevConnID + ", current conn ID: " + currConnID);
                    
                    if (!currHasWiFiConnection && !isMobileNetworkPermitted()) {
                        Log.w("Jalrevik-App", "NetworkConnectionManager.processState - [isPastEvent=" + isPastEvent + "] not a wi-fi connection and not permitted to use mobile network, forcing no change");
                    }
                    else {
                        resultEventType = DIFFERENT_CONNECTION_ESTABLISHED;
                    }

                }
            }
            else {
                //at this point, we can guess we have no connection (i.e. we are currently disconnected)
                Log.i("Jalrevik-App", "NetworkConnectionManager.processState - [isPastEvent=" + isPastEvent + "] result: still disconnected (no change), last conn ID: " + prevConnID);
            }
        }
        
        return resultEventType;
    }

    /**
     * lastConnID is passed only for CONNECTION_LOST and DIFFERENT_CONNECTION_ESTABLISHED, connID
     * only for the established events.
     */
    private void sendEvent(boolean isPastEvent, int eventType, String lastConnID, String connID) {

        Log.d("Jalrevik-App", "NetworkConnectionManager.sendEvent - listeners.size(): " + listeners.size() + ", eventType: " + eventType);

        // CopyOnWriteArraySet iterates over a snapshot, so listeners added or removed inside a
        // callback do not change this dispatch; NO_CHANGE matches no case and notifies no one.
        for (NetworkConnectionListener listener : listeners) {
            Log.d("Jalrevik-App", "NetworkConnectionManager.sendEvent - isPastEvent: " + isPastEvent + ", eventType: " + toString(eventType) + ", lastConnID: " + lastConnID + ", currentConnID: " + connID + ", to listener: " + listener);

            switch (eventType) {
                case CONNECTION_LOST:
                    listener.connectionLost(isPastEvent, lastConnID);
                    break;
                case CONNECTION_ESTABLISHED:
                    listener.connectionEstablished(isPastEvent, connID);
                    break;
                case CONNECTION_REESTABLISHED:
                    listener.connectionReestablished(isPastEvent, connID);
                    break;
                case DIFFERENT_CONNECTION_ESTABLISHED:
                    listener.differentConnectionEstablished(isPastEvent, lastConnID, connID);
                    break;
            }
        }
    }

    private String getWifiConnectionSSID() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        String wifiConnSSID = wifiInfo.getSSID();

        // A missing or empty SSID becomes the placeholder so comparisons still work.
        if (wifiConnSSID == null || wifiConnSSID.length() == 0) {
            wifiConnSSID = DEFAULT_UNKNOWN_WIFI_SSID;

            Log.w("Jalrevik-App", "NetworkConnectionManager.getWifiConnectionSSID - could not derive WiFi SSID, using default");

        }

        Log.d("Jalrevik-App", "NetworkConnectionManager.getWifiConnectionSSID - wifiConnSSID: " + wifiConnSSID);

        return wifiConnSSID;
    }

    private String getWiFiConnectionIPAddress() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        int ipAddressInt = wifiInfo.getIpAddress();
        String ipAddress = (ipAddressInt & 0xFF) + "." +
                ((ipAddressInt >> 8) & 0xFF) + "." +
                ((ipAddressInt >> 16) & 0xFF) + "." +
                (ipAddressInt >> 24 & 0xFF);

        Log.d("Jalrevik-App", "NetworkConnectionManager.getWiFiConnectionIPAddress - ipAddress: " + ipAddress);

        return ipAddress;
    }

    private String getMobileConnectionID() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String mobileConnID = telephonyManager.getNetworkOperatorName();

        // A missing or empty operator name becomes the placeholder, so two unnamed operators
        // compare as the same network.
        if (mobileConnID == null || mobileConnID.length() == 0) {
            mobileConnID = DEFAULT_UNKNOWN_MOBILE_ID;

            Log.w("Jalrevik-App", "NetworkConnectionManager.getMobileConnectionID - could not derive mobile network id, using default");

        }

        Log.d("Jalrevik-App", "NetworkConnectionManager.getMobileConnectionID - mobileConnID: " + mobileConnID);

        return mobileConnID;
    }

    /**
     * Scans every interface, not only the mobile one, and returns the first qualifying IPv4
     * address in enumeration order, or null when none qualifies or the lookup throws.
     */
    private String getMobileConnectionIPAddress() {
        String ipAddress = null;

        //only non-loopback, non-link-local, non-multicast ipv4 addresses are collected
        List<InetAddress> inetAddressList = new ArrayList<InetAddress>();

        try {
            Enumeration<NetworkInterface> networkInterfaceEnum = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnum.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaceEnum.nextElement();
                Enumeration<InetAddress> inetAddressEnum = networkInterface.getInetAddresses();
                while (inetAddressEnum.hasMoreElements()) {
                    InetAddress inetAddress = inetAddressEnum.nextElement();
                    
                    if ((inetAddress instanceof Inet4Address) &&
                            !inetAddress.isLoopbackAddress()
                            && !inetAddress.isLinkLocalAddress()
                            && !inetAddress.isMulticastAddress()) {
                        inetAddressList.add(inetAddress);
                    }
                }
            }

            if (inetAddressList.size() > 0) {
                ipAddress = inetAddressList.get(0).getHostAddress();
            }
        }
        catch (Exception e) {
            Log.e("Jalrevik-App", "NetworkConnectionManager.getMobileConnectionID - an error occurred getting the network interfaces", e);
        }

        Log.d("Jalrevik-App", "NetworkConnectionManager.getMobileConnectionIPAddress - ipAddress: " + ipAddress);
        
        return ipAddress;
    }

    private String toString(int eventType) {
        String eventStr;

        // Used only for logging; any unknown code falls through to "NO_CHANGE".
        switch (eventType) {
            case CONNECTION_LOST:
                eventStr = "CONNECTION_LOST";
                break;
            case CONNECTION_ESTABLISHED:
                eventStr = "CONNECTION_ESTABLISHED";
                break;
            case CONNECTION_REESTABLISHED:
                eventStr = "CONNECTION_REESTABLISHED";
                break;
            case DIFFERENT_CONNECTION_ESTABLISHED:
                eventStr = "DIFFERENT_CONNECTION_ESTABLISHED";
                break;
            default:
                eventStr = "NO_CHANGE";
                break;
        }

        return eventStr;
    }

    /**
     * Runs on the timer thread outside mutex and notifies whoever is registered when it fires; a
     * later established event cancels the timer before it fires.
     */
    private class WaitForConnectionHandler extends TimerTask {

        @Override
        public void run() {

            for (NetworkConnectionListener listener : listeners) {
                Log.d("Jalrevik-App", "NetworkConnectionManager.WaitForConnectionHandler.run - sending waiting for connection timeout to listener: " + listener);

                listener.waitingForConnectionTimeout();
            }

        }

    }

    /**
     * Only the mobile preference key matters; with no active network nothing is re-parsed, so
     * toggling it while offline sends no event.
     */
    private class SharedPreferencesChangedHandler implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.d("Jalrevik-App", "NetworkConnectionManager.SharedPreferencesChangedHandler.onSharedPreferenceChanged - sharedPreferences: " + sharedPreferences + ", key: " + key);
            
            if (key.equals("isMobileNetworkEnabled")) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                
                if (activeNetworkInfo != null) {
                    Log.d("Jalrevik-App", "NetworkConnectionManager.SharedPreferencesChangedHandler.onSharedPreferenceChanged - re-parsing network state, activeNetworkInfo: " + activeNetworkInfo);
                    
                    // Re-parsing lets processEvent apply the new permission to the unchanged
                    // network, for example forcing CONNECTION_LOST on a mobile link just
                    // disallowed.
                    parseNetworkState(activeNetworkInfo);
                }
            }
        }
    }

}
