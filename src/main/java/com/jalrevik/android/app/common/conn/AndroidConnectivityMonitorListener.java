package com.jalrevik.android.app.common.conn;

/**
 * Listener for Monitor Events for Connection State Change
 */
public interface AndroidConnectivityMonitorListener
{
    /**
     * Alerted when the network bearer connection changes.  Look for a connectivity change.
     * 
     * This will be fired when a connection is established, swapped over, dropped or when Wi-Fi is periodically checked.
     * 
     * @param hasConnection Indicator as to whether there is a connection
     * @param connID The connection ID - Wi-Fi would be the SSID.  If there is no connection, it is null
     * @param connIPAddress The connection IP Address.  If there is no connection, it will be null
     * @param connType The bearer connection type
     */
    public void onConnectivityChange(boolean hasConnection, String connID, String connIPAddress, AndroidConnectivityMonitor.CONNECTION_TYPE connType);
}
