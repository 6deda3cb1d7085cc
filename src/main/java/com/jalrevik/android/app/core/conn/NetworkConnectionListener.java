/*
 * Callbacks for connectivity changes: isPastEvent marks an earlier event being replayed, and the
 * IDs name the previous and current networks.
 */
package com.jalrevik.android.app.core.conn;

public interface NetworkConnectionListener {
    public void connectionLost(boolean isPastEvent, String lastConnID);
    public void connectionEstablished(boolean isPastEvent, String connID);
    public void connectionReestablished(boolean isPastEvent, String connID);
    public void differentConnectionEstablished(boolean isPastEvent, String lastConnID, String connID);
    public void waitingForConnectionTimeout();
    public void isFirstRegisteredListener();
}
