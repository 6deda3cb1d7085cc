/*
 * Declares the callbacks a network manager listener receives, adding four manager start and stop
 * notifications to the inherited JalrevikNetworkListener events. The nested LIFETIME_EVENT enum
 * names event kinds in three groups: master discovery and connection, network client lifecycle,
 * and manager lifecycle.
 */
package com.jalrevik.android.app.client.net;

import com.jalrevik.android.app.common.net.JalrevikNetworkListener;

/**
 * Definition of applicable contextual callback events that occur versus the lifetime/lifecycle / operation 
 * of the network manager
 */
public interface JalrevikNetworkManagerListener extends JalrevikNetworkListener {
	
	void onNetworkManagerStarting();
	void onNetworkManagerStarted();
	void onNetworkManagerStopping();
	void onNetworkManagerStopped(boolean isStoppingRemote);
	
	/**
	 * The last four constants mirror the four callback methods above.
	 */
	enum LIFETIME_EVENT {
		JALREVIK_MASTER_DISCOVERED,
		JALREVIK_MASTER_LOST,
		UNREGISTERED_JALREVIK_MASTER_DISCOVERED,
		UNREGISTERED_JALREVIK_MASTER_LOST,
		CONNECTED,	
		DIFFERENT_CONNECTION_PERMITTED,
		DIFFERENT_CONNECTION_NOT_PERMITTED,
		NO_CONNECTION,
		
		NETWORK_CLIENT_STARTING,
		NETWORK_CLIENT_STARTED,
		NETWORK_CLIENT_STOPPING,
		NETWORK_CLIENT_STOPPED,
		NETWORK_CLIENT_LIFECYCLE_ERROR,
		
		MANAGER_STARTING,
		MANAGER_STARTED,
		MANAGER_STOPPING,
		MANAGER_STOPPED
	};
}
