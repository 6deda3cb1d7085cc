package com.jalrevik.android.app.core.wifi;

/**
 * Listener for wifi connection changes.
 */
public interface WiFiConnectionListener {
    
    /** callback for if this the first registered listener with the wifi connection manager */
    public void isFirstRegisteredListener();
    
    /**
     * callback for if the connection was lost and a timeout (currently 2 minutes) has occurred while waiting for a
     * connection
     */
    public void waitingForConnectionTimeout();
    
    /** callback for if the connection is lost */
    public void connectionLost(boolean isPastEvent, String lastSSID);
    
    /** callback for if the connection is established */
    public void connectionEstablished(boolean isPastEvent, String currentSSID);
    
    /** callback for if the connection is re-established with the same network as before */
    public void connectionReestablished(boolean isPastEvent, String currentSSID);
    
    /** callback for if a connection is established with a different network than before */
    public void differentConnectionEstablished(boolean isPastEvent, String lastSSID, String currentSSID);
    
}
