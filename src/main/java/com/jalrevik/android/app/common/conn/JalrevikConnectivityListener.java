package com.jalrevik.android.app.common.conn;

/**
 * A simplistic listener for the Generic Connectivity Manager.
 * 
 * The idea is to show whether network changes have been permitted or not.
 */
public interface JalrevikConnectivityListener
{
    /**
     * Fired when connectivity has been established when previously absent, where the service is permitted given the conditions/restrictions.
     * 
     * @param connID Unique ID for the connection, used for comparisons between connection swaps
     * @param connType The type of connection
     * @param isRoaming Indicator as to whether the mobile connection is roaming
     */
    public void onConnectionEstablished(String connID, AndroidConnectivityMonitor.CONNECTION_TYPE connType, boolean isRoaming);
    
    /**
     * Fired when the connectivity is re-established on the same connection, that was previously wiped, for the service to resume.
     * 
     * @param connID Unique ID for the connection, used for comparisons between connection swaps
     * @param connType The type of connection
     * @param isRoaming Indicator as to whether the mobile connection is roaming
     */
    public void onConnectionReestablished(String connID, AndroidConnectivityMonitor.CONNECTION_TYPE connType, boolean isRoaming);
    
    /**
     * Fired when the working connection has been lost and whether the service is permitted can be established.
     * 
     * @param connID Unique ID for the connection that has been lost, used for comparisons between connection swaps
     * @param hasAlternativeConnection Indicator as to whether there is a working alternative connection
     * @param isRoaming Indicator as to whether the mobile connection is roaming
     */
    public void onConnectionLost(String connID, boolean hasAlternativeConnection, boolean isRoaming);
    
    /**
     * Fired when the user connects to a different connection, e.g. mobile to Wi-Fi and the service cannot resume, and progressive download is permitted
     * 
     * @param connID Unique ID for the permitted connection, used for comparisons between connection swaps
     * @param prevConnID Unique ID for the connection that was previously used
     * @param connType The type of connection switched to
     * @param isRoaming Indicator as to whether the mobile connection is roaming
     */
    public void onDifferentConnectionEstablishedPermitted(String connID, String prevConnID, AndroidConnectivityMonitor.CONNECTION_TYPE connType, boolean isRoaming);
    
    /**
     * Fired when the user connects to a different connection - e.g. mobile to Wi-Fi and the service cannot resume and progressive download is not permitted, e.g. no service
     * 
     * @param connID Unique ID for the non-permitted connection, used for comparisons between connection swaps
     * @param prevConnID Unique ID for the connection that was previously used
     * @param connType The type of connection swapped to
     * @param isRoaming Indicator as to whether the mobile connection is roaming
     */
    public void onDifferentConnectionEstablishedNotPermitted(String connID, String prevConnID, AndroidConnectivityMonitor.CONNECTION_TYPE connType, boolean isRoaming);
    
    /**
     * Fired when a mobile network connection has been established in addition to an existing connection and whether the service is permitted with a cost
     * 
     * @param connID Unique ID for the mobile connection that has become available
     * @param connType The type of connection that has become available
     */
    public void onMobileConnectionAvailable(String connID, AndroidConnectivityMonitor.CONNECTION_TYPE connType);
}
