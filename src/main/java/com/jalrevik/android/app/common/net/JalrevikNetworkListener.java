/*
 * Callback interface for the network layer. It reports discovery and loss of registered and
 * unregistered master devices, connectivity changes by SSID and AndroidConnectivityMonitor
 * connection type, and the start and stop phases of the network client. Failures in those phases
 * arrive through onNetworkClientLifecycleError with a LIFECYCLE_EVENT naming the step.
 */
package com.jalrevik.android.app.common.net;

import com.jalrevik.android.app.common.conn.AndroidConnectivityMonitor;
import com.jalrevik.control.api.common.type.Device;

public interface JalrevikNetworkListener {

	public void onJalrevikMasterDiscovered(Device jalrevikMasterDevice);
	
	public void onJalrevikMasterLost(Device jalrevikMasterDevice);

	public void onUnregisteredJalrevikMasterDiscovered(Device unregisteredJalrevikMasterDevice);
	
	public void onUnregisteredJalrevikMasterLost(Device unregisteredJalrevikMasterDevice);
	
	public void onConnected(String networkSSID, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean isNewAndDifferent);
	
	/**
	 * The permitted and not-permitted variants take the same arguments, giving the new SSID
	 * alongside the previous one.
	 */
	public void onDifferentConnectionPermitted(String networkSSID, String oldNetworkSSID, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean isNewAndDifferent);

	public void onDifferentConnectionNotPermitted(String networkSSID, String oldNetworkSSID, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean isNewAndDifferent);
	
	/**
	 * Reports only the previous SSID plus two flags for master state, with no connection type.
	 */
	public void onNoConnection(String oldNetworkSSID, boolean isMasterRegistered, boolean isMasterUnregistered);
	
	public void onNetworkClientStarting(boolean isStartedLocally, boolean isNewAndDifferent);
	
	public void onNetworkClientStarted(boolean isStartedLocally, boolean isNewAndDifferent, Device newMasterDevice);
	
	public void onNetworkClientStopping(boolean isStartedLocally, boolean isNewAndDifferent, boolean isDiscoveryFinal);
	
	public void onNetworkClientStopped(boolean isStartedLocally, boolean isNewAndDifferent, boolean isDiscoveryFinal);
	
	public void onNetworkClientLifecycleError(Exception e, LIFECYCLE_EVENT lifeCycleEvent);
	
	/**
	 * Holds one constant per callback method above, in the same order, thirteen in all.
	 */
	public enum LIFETIME_EVENT { 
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
		NETWORK_CLIENT_LIFECYCLE_ERROR
	}

	/**
	 * The step an error came from, passed to onNetworkClientLifecycleError; start and stop each
	 * come in plain, restart and renew forms.
	 */
	public enum LIFECYCLE_EVENT {
		START,
		RESTART_START,
		RENEW_START,
		STOP,
		RESTART_STOP,
		RENEW_STOP,
		SHUTDOWN
	}	
	
}
