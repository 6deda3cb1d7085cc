package com.jalrevik.android.app.core.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalrevik.android.app.util.PreferencesUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>Manages broadcasts for changes in the network connection and informs listeners of these changes.</p>
 * 
 * <p>The last connection [last SSID] is kept so listeners can be told whether a new connection is to the same or a
 * different network.</p>
 */
public final class WiFiConnectionManager extends BroadcastReceiver {
    
    /** waiting for connection establishment timeout (2 minutes) */
    private static final int MAX_WAIT_FOR_CONNECTION_MILLIS = 2 * 60 * 1000;
    
    /** flag reported in the init log only */
    private static final boolean IS_LAST_EVENT_WINS_MODE = true;
    
    /** values for wifi connection type */
    private static final int NO_CHANGE = 0;
    /**
     * Event codes shared by processEvent, sendEvent and the replay fields. NO_CHANGE (0) means
     * nothing is sent or saved.
     */
    private static final int CONNECTION_LOST = 1;
    private static final int CONNECTION_ESTABLISHED = 2;
    private static final int CONNECTION_REESTABLISHED = 3;
    private static final int DIFFERENT_CONNECTION_ESTABLISHED = 4;
    
    /**
     * Stored in place of a null SSID for non-loss events, so later comparisons have a non-null
     * value.
     */
    private static final String DEFAULT_UNKNOWN_SSID = "<unknown SSID>";
    
    /** app context */
    private Context context;
    
    /** flag for if connection has been established */
    private boolean hasConnection;
    
    /** SSID value for the last wifi connection */
    private String lastSSID;
    
    /** flag for if this the first registered listener with the wifi connection manager */
    private boolean isFirstListener;
    
    /** flag for if there are no current listeners */
    private boolean hasNoListeners;
    
    /** listeners for wifi connection changes */
    private Set<WiFiConnectionListener> listeners;
    
    /** lock for concurrent access */
    private Lock lock;
    
    /** timer for waiting for connection after the connection was lost */
    private Timer waitForConnectionTimer;
    /**
     * A new task is created on every connection loss, because a TimerTask can be scheduled only
     * once.
     */
    private WaitForConnectionHandler waitForConnectionHandler;
    
    /** member vars for last event so can be re-triggered after registering with wifi connection manager */
    private int lastEventType = NO_CHANGE;
    /**
     * Captured before lastSSID is updated, so a replay carries the same previous and current SSIDs
     * that live listeners got.
     */
    private String lastEventLastSSID;
    private String lastEventCurrentSSID;
    
    
    private boolean savedHasWifiConnection;

    private String savedLastSSID;
    
    /**
     * Creates the manager and initializes the connection state.
     */
    public WiFiConnectionManager(Context context) {
        // A HashSet, so adding a listener that is already present leaves the set unchanged. Add
        // and remove run without the lock.
        this.context = context;
        listeners = new HashSet<WiFiConnectionListener>();
        lock = new ReentrantLock();
        
        // Reads the real network state now, so the first broadcast is compared against it rather
        // than against "not connected".
        init();
    }
    
    /**
     * Adds a new wifi connection listener, only if it is not already added.
     * 
     * @param listener
     */
    public void addListener(WiFiConnectionListener listener) {
        listeners.add(listener);
        // Only init sets this flag, so only the first listener ever added gets this callback, even
        // if all listeners are later removed.
        if (isFirstListener) {
            listener.isFirstRegisteredListener();
            
            // flag as not first listener any more (the notification of first listener status should only be done once)
            isFirstListener = false;
        }
        
        // if this episode of no listeners is over, send off last connection event
        if (hasNoListeners) {
            // hasNoListeners starts false, so a replay happens only after removeListener has
            // emptied the set. At that point the set holds just this listener, so only it receives
            // the past event.
            if (lastEventType != NO_CHANGE) {
                sendEvent(true, lastEventType, lastEventLastSSID, lastEventCurrentSSID);
                
            } else
                Log.i("Jalrevik-App", "WiFiConnectionManager.addListener - no last wifi event since last listener was registered, no network event to send");
            
            // reset flag since episode of no listeners is OVER
            hasNoListeners = false;
        }
    }
    
    /**
     * Removes an existing wifi connection listener, only if it is already added.
     * 
     * @param listener
     */
    public void removeListener(WiFiConnectionListener listener) {
        listeners.remove(listener);
        
        // An empty set discards the saved event, so a stale event is never replayed to a later
        // listener.
        if (listeners.size() == 0) {
            
            // reset last event vars since all listeners are gone, so the next listener only gets fresh events
            lastEventType = NO_CHANGE;
            lastEventLastSSID = null;
            lastEventCurrentSSID = null;
            Log.d("Jalrevik-App", "WiFiConnectionManager.removeListener - no listeners, reset last event vars");
            
            // flag that episode of no listeners has begun
            hasNoListeners = true;
        }
    }
    
    /**
     * Manually locks this wifi connection manager; must be paired with {@link #unlock()} in a finally block. While
     * locked, broadcast processing waits for the lock.
     */
    public void lock() {
        // The lock is reentrant: the same thread may lock again but must unlock as many times.
        // While it is held, onReceive waits, so keep the locked section short.
        lock.lock();
    }
    
    /**
     * Manually unlocks this wifi connection manager after a call to {@link #lock()}.
     */
    public void unlock() {
        lock.unlock();
    }
    
    /**
     * Accessor for hasWifiConnection flag.
     * 
     * @return
     */
    public boolean hasWiFiConnection() {
        // Also true for a mobile connection when the mobile network preference is on.
        return hasConnection;
    }
    
    /**
     * Returns SSID of the last known connection.
     * 
     * @return
     */
    public String getWiFiConnectionSSID() {
        return lastSSID;
    }
    
    /**
     * Returns the current IP address of the WiFi connection
     * 
     * @return
     */
    public String getWiFiConnectionIPAddress() {
        String ipAddress = null;
        // Returns null when no connection is recorded, or when the connection is a mobile one and
        // wifi has no address.
        if (hasWiFiConnection()) {
        	WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        	int ipAddressInt = wifiInfo.getIpAddress();
        	if (ipAddressInt != 0) {
        		ipAddress = (ipAddressInt & 0xFF) + "." + 
        		  ((ipAddressInt >> 8 ) & 0xFF) + "." + 
        		  ((ipAddressInt >> 16 ) & 0xFF) + "." + 
        		  ((ipAddressInt >> 24 ) & 0xFF) ; 	
        	}
        }
    	return ipAddress;
    }
    
    public boolean isWiFiEnabled() {
    	WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	return wifiManager.isWifiEnabled();
    }
    
    /** {@inheritDoc} */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only connectivity changes are handled; any other action is ignored.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            
            // filter for network change events relating to wifi network type or 2g/3g network type iff enabled
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && !isMobileNetworkEnabled())
                return;
            
            try {
                lock.lock();
                
                // A true value means there is no network at all, and it overrides a CONNECTED
                // state in the network info.
                boolean hasNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                boolean hasCurrentWifiConnection = false;
                String currentSSID;
                
                // if the current connection info is ok
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED && !hasNoConnectivity) {
                    hasCurrentWifiConnection = true;
                    // With mobile enabled and no wifi, this is the operator name rather than an
                    // SSID.
                    currentSSID = getWifiConnectionSSID();
                    
                } else {
                    // no connection, use the network operator name
                	currentSSID = getOpcoName();
                }
                
                // compare the saved state with the current one to find out which event occurred
                int currentWifiConnectionEvent = processEvent(false, hasConnection, lastSSID, hasCurrentWifiConnection, currentSSID);
                // This runs after processEvent, so a null SSID still counted as a different
                // network there. The placeholder is what gets saved and sent.
                if (currentWifiConnectionEvent != CONNECTION_LOST && currentSSID == null) {
                    Log.w("Jalrevik-App", "WiFiConnectionManager.onReceive - processed a " + toString(currentWifiConnectionEvent) +
                        " event but the current SSID is null, setting to unknown");
                    currentSSID = DEFAULT_UNKNOWN_SSID;
                }
                
                // if have an event, save off so it can be resent to a listener registering later
                if (currentWifiConnectionEvent != NO_CHANGE) {
                    // Saved before sendEvent and before lastSSID changes, so the replay reports
                    // the previous SSID as lastSSID.
                    lastEventType = currentWifiConnectionEvent;
                    lastEventLastSSID = lastSSID;
                    lastEventCurrentSSID = currentSSID;
                    
                    // send connection event right away
                    sendEvent(false, currentWifiConnectionEvent, lastSSID, currentSSID);
                }
                
                // do state management based on the current wifi connection event
                switch (currentWifiConnectionEvent) {
                    
                    // start the wait for connection timer on connection loss
                    case CONNECTION_LOST:
                        // Only hasConnection changes. lastSSID is kept so a later connection can
                        // be told apart as the same or a different network.
                        hasConnection = hasCurrentWifiConnection;
                        
                        Log.d("Jalrevik-App", "WiFiConnectionManager.onReceive - lost connection, countdown started: " + MAX_WAIT_FOR_CONNECTION_MILLIS + " millis");
                        // A daemon thread, so a pending timeout does not keep the process alive.
                        waitForConnectionTimer = new Timer("WiFiConnectionManager.Timer", true); // daemon thread so dies on exit
                        waitForConnectionHandler = new WaitForConnectionHandler();
                        // Calls waitingForConnectionTimeout once after 120000 ms, unless an
                        // established event cancels the timer first.
                        waitForConnectionTimer.schedule(waitForConnectionHandler, MAX_WAIT_FOR_CONNECTION_MILLIS);
                        break;
                        
                    // connection established, save the new state
                    case CONNECTION_ESTABLISHED:
                    case CONNECTION_REESTABLISHED:
                    case DIFFERENT_CONNECTION_ESTABLISHED:
                        hasConnection = hasCurrentWifiConnection;
                        lastSSID = currentSSID;
                        
                        // cancels wait for connection timeout if started timer on connection loss
                        if (waitForConnectionTimer != null) {
                            Log.d("Jalrevik-App", "WiFiConnectionManager.onReceive - established connection, countdown cancelled");
                            // A cancelled Timer cannot be reused, so every loss creates a new one.
                            waitForConnectionTimer.cancel();
                        }
                        break;
                }
                
            } finally {
                lock.unlock();
            }
        }
    }
    
    /**
     * Lookup network operator name.
     * @return
     */
    private String getOpcoName() {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }
    
    /**
     * Initializes the state of the WiFiConnectionManager based on whether or not a connection exists when it is
     * created.
     */
    private void init() {
    	
        // with mobile network enabled any connection counts, otherwise only a wifi connection
        hasConnection = isMobileNetworkEnabled() ? isConnected() : isWifiConnected();
        // lastSSID stays null when there is no connection, so the first connection is reported as
        // CONNECTION_ESTABLISHED.
        if (hasConnection)
            lastSSID = getWifiConnectionSSID();

        // flag as first listener (the notification of first listener status should only happen once)
        isFirstListener = true;
        
        Log.i("Jalrevik-App", "WiFiConnectionManager.init - initial setup, hasWifiConnection: " +
            hasConnection + ", lastSSID: " + lastSSID + ", isFirstListener: " + isFirstListener +
            ", isLastEventWinsMode: " + IS_LAST_EVENT_WINS_MODE);
    }
    
    /**
     * Returns true if this device's network configuration is set to allow mobile network connectivity. Note that this
     * does not say anything about the actual connection state, only the desired state.
     * 
     * @return
     */
    private boolean isMobileNetworkEnabled() {
        return PreferencesUtils.isMobileNetworkEnabled(context);
    }
    
    /**
     * Determines the connection event from the last saved state and the current connection state.
     * 
     * @param isPastEvent
     *          flag for past event
     * @param lastHasWifiConnection
     * @param lastSSID
     * @param currentHasWifiConnection
     * @param currentSSID
     * @return
     */
    private int processEvent(boolean isPastEvent, boolean lastHasWifiConnection, String lastSSID, boolean currentHasWifiConnection, String currentSSID) {
        // Connected to connected gives NO_CHANGE for the same SSID, otherwise DIFFERENT. Connected
        // to not connected gives LOST. Not connected to connected gives ESTABLISHED if no SSID was
        // ever recorded, REESTABLISHED for the same SSID, and DIFFERENT otherwise. isPastEvent is
        // used only in logs.
        int result = NO_CHANGE;
        
        // previously connected
        if (lastHasWifiConnection) {
            
            // still connected
            if (currentHasWifiConnection) {
                
                // A null SSID on either side counts as a different network.
                if (lastSSID == null || currentSSID == null || !lastSSID.equals(currentSSID)) {

                    // different network
                    result = DIFFERENT_CONNECTION_ESTABLISHED;
                    
                } else {
                    // same network
                    result = NO_CHANGE;
                }
                
            // no longer connected
            } else {
                Log.i("Jalrevik-App", "WiFiConnectionManager.processState - [isPastEvent=" + isPastEvent + "] result: disconnected from wifi network, last SSID: " + lastSSID);
                
                result = CONNECTION_LOST;
            }
            
        // previously not connected
        } else {
            if (currentHasWifiConnection) {
                
                // no previous network known
                if (lastSSID == null) {
                    Log.i("Jalrevik-App", "WiFiConnectionManager.processState - [isPastEvent=" + isPastEvent + "] result: connected to wifi network, current SSID: " + currentSSID);
                    result = CONNECTION_ESTABLISHED;
                    
                } else if (!lastSSID.equals(currentSSID)) {
                    Log.i("Jalrevik-App", "WiFiConnectionManager.processState - [isPastEvent=" + isPastEvent + "] result: connected to different wifi network, previous SSID: " + lastSSID + ", current SSID: " + currentSSID);
                    result = DIFFERENT_CONNECTION_ESTABLISHED;
                    
                } else {
                    Log.i("Jalrevik-App", "WiFiConnectionManager.processState - [isPastEvent=" + isPastEvent + "] result: re-connected to last wifi network, current SSID: " + currentSSID);
                	
                	result = CONNECTION_REESTABLISHED;
                }
            } else {
                
                // still not connected
                result = NO_CHANGE;
            }
        }
        
        return result;
    }
    
    /**
     * Forwards connection event to all listeners.
     * 
     * @param isPastEvent
     *          flag for if sending down a past event
     * @param eventType
     * @param lastSSID
     * @param currentSSID
     */
    private void sendEvent(boolean isPastEvent, int eventType, String lastSSID, String currentSSID) {
        // Listeners must not add or remove listeners inside a callback, or the HashSet iterator
        // throws ConcurrentModificationException. NO_CHANGE matches no case, so nothing is sent
        // for it.
        Iterator<WiFiConnectionListener> it = listeners.iterator();
        while (it.hasNext()) {
            WiFiConnectionListener listener = it.next();
            Log.i("Jalrevik-App", "WiFiConnectionManager.sendEvent - isPastEvent: " + isPastEvent + ", eventType: " +
                toString(eventType) + ", lastSSID: " + lastSSID + ", currentSSID: " + currentSSID + ", to listener: " + listener);
            
            switch (eventType) {
                case CONNECTION_LOST:
                    listener.connectionLost(isPastEvent, lastSSID);
                    break;
                case CONNECTION_ESTABLISHED:
                    listener.connectionEstablished(isPastEvent, currentSSID);
                    break;
                case CONNECTION_REESTABLISHED:
                    listener.connectionReestablished(isPastEvent, currentSSID);
                    break;
                case DIFFERENT_CONNECTION_ESTABLISHED:
                    listener.differentConnectionEstablished(isPastEvent, lastSSID, currentSSID);
                    break;
            }
        }
    }
    
    /**
     * Checks for a connection.
     * 
     * @return
     */
    private boolean isConnected() {
        // Any type of active network counts; this check is used when the mobile network preference
        // is on.
        boolean hasWifiConnection = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null)
            hasWifiConnection = activeNetworkInfo.isConnected();
        return hasWifiConnection;
    }
    
    /**
     * Checks for a wifi connection.
     * 
     * @return
     */
    private boolean isWifiConnected() {
        boolean hasWifiConnection = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            // Checks only that the active network's type is wifi, not its connected state.
            hasWifiConnection = activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return hasWifiConnection;
    }
    
    /**
     * Returns the SSID value of the wifi connection, or the network operator name if not connected to wifi.
     * 
     * @return
     */
    private String getWifiConnectionSSID()
    {
        
        String wifiConnSSID;
        if (isWifiConnected())
        {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            wifiConnSSID = wifiInfo.getSSID();
        }
        else
        {
            // not on wifi, fall back to the network operator name
            wifiConnSSID = getOpcoName();
        }
        return wifiConnSSID;
    }
    
    
    /**
     * Used as a log label only; any unknown code reads as NO_CHANGE.
     */
    private String toString(int connectionType) {
        String conn;
        switch (connectionType) {
            case CONNECTION_LOST:
                conn = "CONNECTION_LOST";
                break;
            case CONNECTION_ESTABLISHED:
                conn = "CONNECTION_ESTABLISHED";
                break;
            case CONNECTION_REESTABLISHED:
                conn = "CONNECTION_REESTABLISHED";
                break;
            case DIFFERENT_CONNECTION_ESTABLISHED:
                conn = "DIFFERENT_CONNECTION_ESTABLISHED";
                break;
            default: // NO_CHANGE
                conn = "NO_CHANGE";
                break;
        }
        return conn;
    }
    
    /**
     * Sends connection timeout event to listeners if the timeout expires.
     *
     */
    private class WaitForConnectionHandler extends TimerTask {
        
        /** {@inheritDoc} */
        @Override
        public void run() {
            // Runs on the Timer thread without taking the lock.
            Iterator<WiFiConnectionListener> it = listeners.iterator();
            while (it.hasNext()) {
                WiFiConnectionListener listener = it.next();
                Log.i("Jalrevik-App", "WiFiConnectionManager.WaitForConnectionHandler.run - sending waiting for connection timeout to listener: " + listener);
                
                listener.waitingForConnectionTimeout();
            }
        }
    }
}
