package com.jalrevik.android.app.common.conn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.jalrevik.android.app.common.util.log.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * AndroidConnectivityMonitor is a non-GUI component to monitor the Android specific network connectivity, that
 * summarises the current network connection for any type in a consistent manner, e.g. an ethernet, Wi-Fi or mobile.
 *
 * It runs in the background as a singleton derived from BroadcastReceiver listening to specific events: CONNECTIVITY_ACTION.
 */
public final class AndroidConnectivityMonitor extends BroadcastReceiver
{
    /**
     * Getters return null instead of a type when there is no connection.
     */
    public static enum CONNECTION_TYPE
    {
        ETHERNET, // All Ethernet connection currently map to this type
        WIFI, // All Wi-Fi connections currently map to this type
        MOBILE, // All mobile network connections currently map to this type
        WIMAX; // Wimax
    }
    
    // The default connection ID for network connection types that do not have IDs (unlike Wi-Fi networks) and unknown reasons for not having an ID
    private final static String DEFAULT_ETHERNET_ID = "ETHERNET";
    
    // The default mobile ID - in cases where the code is unable to extract the mobile network name
    private final static String DEFAULT_UNKNOWN_MOBILE_ID = "<unknown mobile ID>";
    
    // The default Wi-Fi SSID - in cases where the code is unable to extract the SSID
    private final static String DEFAULT_UNKNOWN_WIFI_SSID = "<unknown Wi-Fi SSID>";
    
    // The Ethernet network type value reported by NetworkInfo.getType()
    public final static int TYPE_ETHERNET = 9;
    
    // The singleton
    private static volatile AndroidConnectivityMonitor inst;
    
    // The Context of the application
    private Context context;
    
    // The current listeners that want to receive the generic connectivity events
    private Set<AndroidConnectivityMonitorListener> listeners;
    
    // The lock
    private Lock lock;
    
    // The current connection details
    private boolean hasConnection;
    /**
     * These three are null whenever hasConnection is false. connID is never null while connected,
     * since defaults replace missing names. connIPAddress can still be null while connected if no
     * address was found.
     */
    private String connID;
    private String connIPAddress;
    private CONNECTION_TYPE connType;
    
    /**
     * Private constructor
     * 
     * @param context The Context to be used for interrogating the networks
     */
    private AndroidConnectivityMonitor(Context context)
    {
        // This context is kept for the life of the singleton. It is used both to register and to
        // unregister the receiver, so it must be the same object for both calls.
        this.context = context;
        
        // The set is insertion-ordered, so listeners are notified in registration order. Adding
        // the same listener twice has no effect.
        this.listeners = Collections.synchronizedSet(new LinkedHashSet<AndroidConnectivityMonitorListener>());
        // Reentrant, so a caller can hold lock() around several getters to read one consistent
        // snapshot, and each getter's own lock() still succeeds.
        this.lock = new ReentrantLock();
        
        // Get the connectivity service and currently active network connection
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This may be null when there is no active network; parseNetworkInfo handles that case.
        // The initial state is parsed before the receiver is registered, so the getters have
        // answers before any broadcast arrives.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        
        // Parse the network connection details
        parseNetworkInfo(activeNetworkInfo);
        
        // Register the connectivity monitor as a receiver for generic connectivity events
        registerConnectivityMonitor();
        
        Log.i("Jalrevik-ConnManager", "AndroidConnectivityMonitor.constructor"
            + " - initial setup"
            + ", hasConnection: " + this.hasConnection
            + ", connID: " + this.connID
            + ", connIPAddress: " + this.connIPAddress
            + ", connType: " + this.connType);
    }
    
    /**
     * Add the ConnectivityMonitorListener to the list of listeners if it is not already in the list.
     * 
     * @param listener The ConnectivityMonitorListener to add
     */
    public void addConnectivityMonitorListener(AndroidConnectivityMonitorListener listener)
    {
        try
        {
            // Lock
            lock();
            
            // Add to the listeners list
            listeners.add(listener);
        }
        finally
        {
            // Unlock
            unlock();
        }
    }
    
    /**
     * Remove the ConnectivityMonitorListener from the list of listeners
     * 
     * @param listener The ConnectivityMonitorListener to remove
     */
    public void removeConnectivityMonitorListener(AndroidConnectivityMonitorListener listener)
    {
        try
        {
            // Lock
            lock();
            
            // Remove from the listener list
            listeners.remove(listener);
        }
        finally
        {
            // Unlock
            unlock();
        }
    }
    
    /**
     * Obtain the lock.
     */
    public void lock()
    {
        // Obtain the lock
        lock.lock();
    }
    
    /**
     * Release the lock.
     */
    public void unlock()
    {
        // Release the lock
        lock.unlock();
    }
    
    /**
     * Indicates if there is a connection.
     * 
     * @return
     *      true if there is a connection, false otherwise
     */
    public boolean hasConnection()
    {
        try
        {
            // Lock
            lock();
            
            return this.hasConnection;
        }
        finally
        {
            // Unlock
            unlock();
        }
    }
    
    /**
     * Get the connection ID.
     * <br><br>
     * The format of the connection ID is dependent on the connection, e.g. the Wi-Fi connection ID may be the Wi-Fi SSID.
     * 
     * @return
     *      The connection ID, null if there is no connection
     */
    public String getConnectionID()
    {
        try
        {
            // Lock
            lock();
            
            // Returns null rather than the stored ID when there is no connection.
            if (!this.hasConnection)
            {
                return null;
            }
            
            return this.connID;
        }
        finally
        {
            // Unlock
            unlock();
        }
    }
    
    /**
     * Get the IP Address of the connection
     * 
     * @return
     *      The connection IP address, null if there is no connection
     */
    public String getConnectionIPAddress()
    {
        try
        {
            // Lock
            lock();
            
            if (!this.hasConnection)
            {
                return null;
            }
            
            return this.connIPAddress;
        }
        finally
        {
            // Unlock
            unlock();
        }
    }
    
    /**
     * Get the type of the connection.
     * 
     * @return
     *      The connection type, null if there is no connection
     */
    public CONNECTION_TYPE getConnectionType()
    {
        try
        {
            // Lock
            lock();
            
            if (!this.hasConnection)
            {
                return null;
            }
            
            return this.connType;
        }
        finally
        {
            // Unlock
            unlock();
        }
    }
    
    /**
     * Returns whether the connection is ethernet
     * 
     * @return
     *      true if the connection is ethernet, false otherwise
     */
    public boolean isConnectionEthernet()
    {
       try
       {
            // Lock
            lock();
        
            if (!this.hasConnection)
            {
                return false;
            }
            
            // The switch is reached only when hasConnection is true. parseNetworkInfo always sets
            // connType whenever it sets hasConnection true, so connType is not null here.
            switch (this.connType)
            {
                case ETHERNET:
                    return true;
                default:
                    return false;
            }
       }
       finally
       {
            // Unlock
            unlock();
       }
    }
    
    /**
     * Returns whether the connection is Wi-Fi
     * 
     * @return
     *      true if the connection is Wi-Fi, false otherwise
     */
    public boolean isConnectionWiFi()
    {
        try
        {
            // Lock
            lock();
            
            if (!this.hasConnection)
            {
                return false;
            }
            
            switch (this.connType)
            {
                case WIFI:
                    return true;
                default:
                    return false;
            }
        }
        finally
        {
            // Unlock
            unlock();
        }
    }
    
    /**
     * Returns whether the connection is a mobile network
     * 
     * @return
     *      true if the connection is a mobile network, false otherwise
     */
    public boolean isConnectionMobile()
    {
        try
        {
            // Lock
            lock();
        
            if (!this.hasConnection)
            {
                return false;
            }
            
            switch (this.connType)
            {
                // WiMAX is counted as a mobile connection here, although getConnectionType reports
                // it separately.
                case MOBILE:
                case WIMAX:
                    return true;
                default:
                    return false;
            }
        }
        finally
        {
            // Unlock
            unlock();
        }
    }
    
    /**
     * Retransmits the details of the current connectivity change event to the registered AndroidConnectivityMonitorListeners.
     */
    public void resendConnectivityChangeEvent()
    {
        // This replays the stored state without querying the ConnectivityManager again.
        Log.i("Jalrevik-ConnManager", "AndroidConnectivityMonitor.resendConnectivityChangeEvent"
            + " - resending network change event: " + this);
        
        try
        {
            // Lock
            lock();
            
            // Send an event to all of the registered listeners with the connectivity details
            sendConnectivityChangeEvent();
        }
        finally
        {
            // Unlock
            unlock();
        }
    }
    
    /**
     * Shutdown and cleanup
     */
    public void shutdown()
    {
        Log.i("Jalrevik-ConnManager", "AndroidConnectivityMonitor.shutdown");
        
        // After shutdown, the next getInstance call builds a fresh monitor, registers it again and
        // parses the current state again.
        try
        {
            // Lock
            lock();
            
            // Clear the listeners
            listeners.clear();
            
            // Unregister the monitors
            unregisterConnectivityMonitor();
            
            // Clear the static reference
            synchronized (AndroidConnectivityMonitor.class)
            {
                inst = null;
            }
        }
        finally
        {
            // Unlock
            unlock();
        }
    }
    
    /**
     * Format the connectivity information in a readable format.
     * <br><br>
     * This can be used for debugging/logging purposes.
     */
    @Override
    public String toString()
    {
        // Format the network Info in a readable format
        StringBuilder sbResult = new StringBuilder();
        
        // Connection Details
        sbResult.append("[");
        // Fields are read directly here, without taking the lock.
        sbResult.append("hasConnection").append("=").append(this.hasConnection);
        sbResult.append(",");
        sbResult.append("connID").append("=").append(this.connID);
        sbResult.append(",");
        sbResult.append("connIPAddress").append("=").append(this.connIPAddress);
        sbResult.append(",");
        sbResult.append("connType").append("=").append(this.connType);
        sbResult.append("]");
        
        return sbResult.toString();
    }
    
    /**
     * This method is called every time a connectivity action is detected.
     * At times, this event may not be triggered by any real changes in connectivity (e.g. a Wi-Fi session going inactive or active). 
     * <br><br>
     * Always interrogate the Connectivity Manager for the current state, which will be the current state.
     * <br><br>
     * BroadcastReceivers run on the UI thread, so don't perform any lengthy calculations in this method.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Does the intent contain a CONNECTIVITY_ACTION
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            // Get the connectivity service and currently active network connection
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            
            // The ConnectivityManager is queried before the lock is taken. Parsing and notifying
            // then happen under the lock, so a getter on another thread never sees a half-updated
            // state. Because the lock is reentrant, listeners may call the getters.
            try
            {
                // Lock
                lock();
                
                // Parse the network connection details
                parseNetworkInfo(activeNetworkInfo);
                
                // Send an event to all of the registered listeners with the connectivity details
                sendConnectivityChangeEvent();
            }
            finally
            {
                // Unlock
                unlock();
            }
        }
    }
    
    /**
     * This method parses the network connection details to determine:
     * <ul>
     *  <li>If there is a connection or not.</li>
     *  <li>The connection ID - Wi-Fi for example, has a unique SSID to ID the Wi-Fi.
     *  <li>Determine the type of connection such as ethernet, Wi-Fi or mobile network.</li> 
     * </ul>
     *  
     * @param activeNetworkInfo The Android NetworkInfo object that holds details about the current connection
     */
    private void parseNetworkInfo(NetworkInfo activeNetworkInfo)
    {
        Log.i("Jalrevik-ConnManager", "AndroidConnectivityMonitor.parseNetworkInfo"
            + " - parsing activeNetworkInfo: " + activeNetworkInfo);
        
        // Is there an active Network Connection
        if (activeNetworkInfo != null )
        {
            // Determine what type of network this is so we can format it correctly
            int networkType = activeNetworkInfo.getType();
            // Ethernet is matched against the class's own constant before the platform's types are
            // checked.
            if (networkType == TYPE_ETHERNET)
            {
                // Connection Exists
                this.hasConnection = true;
                
                // ID - since ethernet connections do not have SSIDs, set it to a a constant
                this.connID = DEFAULT_ETHERNET_ID;
                
                // IP Address
                this.connIPAddress = getConnectionIPAddressFromNetworkInterface();
                
                // Connection Type
                this.connType = AndroidConnectivityMonitor.CONNECTION_TYPE.ETHERNET;
            }
            else if (networkType == ConnectivityManager.TYPE_WIFI)
            {
                // Connection Exists
                this.hasConnection = true;
                
                // ID - For Wi-Fi, we need to retrieve the SSID of the current network
                this.connID = getWifiConnectionSSID();
                
                // IP Address
                this.connIPAddress = getWiFiConnectionIPAddress();
                
                // Connection Type
                this.connType = AndroidConnectivityMonitor.CONNECTION_TYPE.WIFI;
            }
            else if (networkType == ConnectivityManager.TYPE_WIMAX)
            {
                // Connection Exists
                this.hasConnection = true;
                
                // ID - for Wimax, we derive from NetworkOperator name
                this.connID = getMobileConnectionID();
                
                // IP Address
                this.connIPAddress = getConnectionIPAddressFromNetworkInterface();
                
                // Connection Type
                this.connType = AndroidConnectivityMonitor.CONNECTION_TYPE.WIMAX;
            }
            else if (networkType == ConnectivityManager.TYPE_MOBILE)
            {
                // Connection Exists
                this.hasConnection = true;
                
                // ID - for mobile, we derive from NetworkOperator name
                this.connID = getMobileConnectionID();
                
                // IP Address
                this.connIPAddress = getConnectionIPAddressFromNetworkInterface();
                
                // Connection Type
                this.connType = AndroidConnectivityMonitor.CONNECTION_TYPE.MOBILE;
            }
            else
            {
                // An active network of any other type is reported as no connection. Listeners and
                // getters then see hasConnection false even though the platform has a network.
                Log.w("Jalrevik-ConnManager", "AndroidConnectivityMonitor.parseNetworkInfo"
                    + " - Unknown network connection"
                    + ", type: " + activeNetworkInfo.getType()
                    + ", name: " + activeNetworkInfo.getTypeName());
                
                this.hasConnection = false;
                this.connID = null;
                this.connIPAddress = null;
                this.connType = null;
            }
        }
        else
        {
            // A null NetworkInfo means there is no active network. All state is cleared so that
            // the getters return null or false.
            this.hasConnection = false;
            this.connID = null;
            this.connIPAddress = null;
            this.connType = null;
        }
    }
    
    /**
     * Notifies the registered AndroidConnectivityMonitorListeners with the latest connectivity details.
     */
    private void sendConnectivityChangeEvent()
    {
        // Lock the listeners
        synchronized (this.listeners)
        {
            // Send an event to all of the registered listeners with the connectivity details
            for (AndroidConnectivityMonitorListener next : this.listeners)
            {
                // This runs while holding the listeners set's monitor, and, when called from
                // onReceive, the monitor lock too. A listener must not add or remove listeners
                // from inside this callback, because the set is being iterated. Any exception a
                // listener throws stops delivery to the listeners after it.
                next.onConnectivityChange(this.hasConnection, this.connID, this.connIPAddress, this.connType);
            }
        }
    }
    
    /**
     * Retrieves the SSID of the currently connected Wi-Fi network.
     * 
     * @return
     *      The Wi-Fi SSID
     */
    private String getWifiConnectionSSID()
    {
        // Get the Wi-Fi service manager
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        
        // Get the connection info to extract the SSID
        WifiInfo wifiConnInfo = wifiManager.getConnectionInfo();
        
        // Get the SSID - which could be hidden!
        String wifiConnSSID = wifiConnInfo.getSSID();
        // A hidden or unavailable SSID is replaced with a fixed default, so Wi-Fi connections
        // always have a non-null ID. Every network without a readable SSID therefore shares the
        // same ID.
        if (wifiConnSSID == null || wifiConnSSID.length() == 0)
        {
            // Use a default
            wifiConnSSID = DEFAULT_UNKNOWN_WIFI_SSID;
            
            Log.w("Jalrevik-ConnManager", "GenericConnectionManager.getWifiConnectionSSID"
                + " - could not derive WiFi SSID, using default");
        }
        
        return wifiConnSSID;
    }
    
    /**
     * Retrieves the IP Address of the currently connected Wi-Fi network.
     * 
     * @return
     *      The Wi-Fi IP Address
     */
    private String getWiFiConnectionIPAddress()
    {
        // Get the Wi-Fi service manager
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        
        // Get the connection info to extract the IP address
        WifiInfo wifiConnInfo = wifiManager.getConnectionInfo();
        
        // Get the IP Address - returned as an Integer so need to convert it into a proper IP address string
        int ipAddressInt = wifiConnInfo.getIpAddress();
        return (ipAddressInt & 0xFF) + "." +
                  ((ipAddressInt >> 8 ) & 0xFF) + "." +
                  ((ipAddressInt >> 16 ) & 0xFF) + "." +
                  ( ipAddressInt >> 24 & 0xFF) ;
    }
    
    /**
     * Retrieves the ID of the currently connected mobile network.
     * 
     * @return
     *      The mobile network ID
     */
    private String getMobileConnectionID()
    {
        // Retrieve the telephony manager to get details about the current connection
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        
        // Get the Network Operator name
        String mobileConnID = telephonyManager.getNetworkOperatorName();
        // Mobile and WiMAX both take their ID from the operator name. An empty name maps to the
        // same default for every network, so distinct networks without a name compare as equal.
        if (mobileConnID == null || mobileConnID.length() == 0)
        {
            // Use a standard default
            mobileConnID = DEFAULT_UNKNOWN_MOBILE_ID;
            
            Log.w("Jalrevik-ConnManager", "AndroidConnectivityMonitor.getMobileConnectionID"
                    + " - could not derive mobile network id, using default");
        }
        
        return mobileConnID;
    }
    
    /**
     * Retrieves the IP Address from the current Network Interface.
     * 
     * @return
     *      The IP Address or null if could not be found
     */
    private String getConnectionIPAddressFromNetworkInterface()
    {
        String connIPAddress = null;
        
        List<InetAddress> inetAddressList = new ArrayList<InetAddress>();
        
        try
        {
            // Get a list of all of the network interfaces
            Enumeration<NetworkInterface> networkInterfaceEnum = NetworkInterface.getNetworkInterfaces();
            
            // Loop each network inteface and get all of the IP addresses
            while (networkInterfaceEnum.hasMoreElements())
            {
                // Get the current network interface
                NetworkInterface networkInterface = networkInterfaceEnum.nextElement();
                
                // Get all of the IP address for the current network interface
                Enumeration<InetAddress> inetAddressEnum = networkInterface.getInetAddresses();
                while (inetAddressEnum.hasMoreElements())
                {
                    InetAddress inetAddress = inetAddressEnum.nextElement();
                    if (inetAddress instanceof Inet4Address
                            && !inetAddress.isLoopbackAddress()
                            && !inetAddress.isLinkLocalAddress()
                            && !inetAddress.isMulticastAddress())
                    {
                        inetAddressList.add(inetAddress);
                    }
                }
            }
            
            // If got the IP address(es), get the first one
            if (inetAddressList.size() > 0)
            {
                // The first address found is used. If no address qualifies, the result stays null
                // even though hasConnection will be true.
                connIPAddress = inetAddressList.get(0).getHostAddress();
            }
        }
        catch (Exception e)
        {
            // Any failure is caught, including getNetworkInterfaces returning null when no
            // interfaces exist. The method then returns null and never throws.
            Log.e("Jalrevik-ConnManager", "AndroidConnectivityMonitor.getConnectionIPAddressFromNetworkInterface"
                    + " - an error occurred getting the network interfaces", e);
        }
        
        return connIPAddress;
    }
    
    /**
     * Registers the Connectivity Receiver with the receiver filter for CONNECTIVITY_ACTION
     */
    private void registerConnectivityMonitor()
    {
        // Setup the broadcast receiver to handle connectivity events for bearer changes
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        
        // Register the intent for getting the connectivity changes
        context.registerReceiver(this, intentFilter);
    }
    
    /**
     * Unregisters the Connectivity Receiver.
     */
    private void unregisterConnectivityMonitor()
    {
        // Unregister
        try
        {
            // Unregistering a receiver that is not registered throws. It is caught here so that
            // shutdown still clears the instance and releases the lock.
            context.unregisterReceiver(this);
        }
        catch (Exception e)
        {
            // Just log a warning
            Log.w("Jalrevik-ConnManager", "AndroidConnectivityMonitor.unregisterConnectivityMonitor"
                + " - an error occurred unregistering the connectivity monitor: " + e.getMessage());
        }
    }
    
    /**
     * Get the singleton instance of the AndroidConnectivityMonitor 
     * 
     * @param context The Context of the application
     * @return The AndroidConnectivityMonitor singleton instance
     */
    public static AndroidConnectivityMonitor getInstance(Context context)
    {
        // Double-checked creation of the singleton
        AndroidConnectivityMonitor result = inst;
        if (result == null)
        {
            // The class monitor ensures only one constructor runs, even if several threads arrive
            // together.
            synchronized (AndroidConnectivityMonitor.class)
            {
                result = inst;
                if (result == null)
                {
                    result = new AndroidConnectivityMonitor(context);
                    inst = result;
                }
            }
        }
        
        // The context passed here matters only on the call that creates the instance. On later
        // calls it is ignored until shutdown clears the instance.
        return result;
    }
}
