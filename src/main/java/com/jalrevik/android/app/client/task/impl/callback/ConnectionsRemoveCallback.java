/*
 * Callback reporting how many connections were removed, as an int count.
 */
package com.jalrevik.android.app.client.task.impl.callback;

public interface ConnectionsRemoveCallback {

    void handleConnectionsRemoved(int numberOfRemovedConnections);

}
