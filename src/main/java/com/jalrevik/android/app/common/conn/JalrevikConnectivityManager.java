package com.jalrevik.android.app.common.conn;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.jalrevik.android.app.common.conn.AndroidConnectivityMonitor.CONNECTION_TYPE;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.log.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks the connection Jalrevik is permitted to use and notifies registered {@link JalrevikConnectivityListener}s of
 * changes.
 */
public final class JalrevikConnectivityManager
{
	/** the class' (simple) name - for logging */
	protected String simpleClassName = getClass().getSimpleName();
	/** {@link Context}. Required to get Wifi system service */
	protected Context context;
	/** cached underlying connection info (only valid if {@link hasConnection} returns true) */
	protected String connID;
	/** cached underlying connection info (only valid if {@link hasConnection} returns true) */
	protected String connIPAddress;
	/** cached underlying connection info (only valid if {@link hasConnection} returns true) */
	protected CONNECTION_TYPE connType;
	/** cached underlying connection info */
	protected boolean hasConnection;
	/** access to underlying connection info */
	protected AndroidConnectivityMonitor androidConnectivityMonitor;
	/** {@link Set} of {@link JalrevikConnectivityListener} */
	protected Set<JalrevikConnectivityListener> listeners;
	/** listener registered with the {@link AndroidConnectivityMonitor} */
	protected AndroidConnectivityMonitorListenerImpl androidConnMonitorListener;
	/** synchronisation */
	protected Lock lock;

	/**
	 * Constructor
	 */
	public JalrevikConnectivityManager(Context context, AndroidConnectivityMonitor androidConnectivityMonitor)
	{
		// required services
		this.context = context;
		this.androidConnectivityMonitor = androidConnectivityMonitor;
		// listeners
		listeners = Collections.synchronizedSet(new LinkedHashSet<JalrevikConnectivityListener>());
		// synchronisation
		lock = new ReentrantLock();
		// initial setup, cached stuff
		initParseNetworkInfo();
		// register with AndroidConnectivityMonitor
		androidConnMonitorListener = new AndroidConnectivityMonitorListenerImpl();
		// From here, change callbacks can call processNetworkState, so listeners and lock must
		// already exist.
		androidConnectivityMonitor.addConnectivityMonitorListener(androidConnMonitorListener);
		// isConnectionMobile and hasAvailableMobileConnection take lock, which is why lock is
		// created before this line.
		Log.i("Jalrevik-ConnManager", "JalrevikConnectivityManager.init [" + simpleClassName + "] - initial setup, " + "hasConnection: " + hasConnection + ", connID: " + connID + ", connIPAddress: " + connIPAddress + ", connType: " + connType + ", isConnectionMobile(): " + isConnectionMobile() + ", hasAvailableMobileConnection(): " + hasAvailableMobileConnection());
	}

	/**
	 * Adds a {@link JalrevikConnectivityListener}.
	 * 
	 * This method is thread safe.
	 * 
	 * @param listener
	 */
	public void addConnectivityManagerListener(JalrevikConnectivityListener listener)
	{
		try
		{
			lock();
			listeners.add(listener);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Removes a {@link JalrevikConnectivityListener}.
	 * 
	 * This method is thread safe.
	 * 
	 * @param listener
	 */
	public void removeConnectivityManagerListener(JalrevikConnectivityListener listener)
	{
		try
		{
			lock();
			listeners.remove(listener);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Obtain the {@link JalrevikConnectivityManager}'s monitor lock.
	 */
	public void lock()
	{
		lock.lock();
	}

	/**
	 * Release the {@link JalrevikConnectivityManager}'s monitor lock.
	 */
	public void unlock()
	{
		lock.unlock();
	}

	/**
	 * Determines whether there is an available network connection or not.
	 * 
	 * This method is thread safe.
	 * 
	 * @return true, if there is an available network connection, otherwise false.
	 */
	public boolean hasConnection()
	{
		try
		{
			lock();
			return hasConnection;
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns a common name that uniquely identifies the underlying connection (i.e.:
	 * Wifi's SSID, WWAN's APN). Only valid if {@link hasConnection} returns true.
	 * 
	 * This method is thread safe.
	 * 
	 * @return a common name that uniquely identifies the underlying connection, or null if not connected
	 */
	public String getConnectionID()
	{
		try
		{
			lock();
			// hasConnection() takes the same lock again. This works because a ReentrantLock can be
			// re-acquired by the thread that holds it.
			if (!hasConnection())
			{
				return null;
			}
			else
				return connID;
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns a unique identifier for the access point we are currently associated to.
	 * 
	 * This method is thread safe.
	 * 
	 * @return always null
	 */
	public String getAccessPointID()
	{
		try
		{
			lock();
		}
		finally
		{
			unlock();
		}
		return null;
	}

	/**
	 * Returns the underlying connection's IP address. Only valid if {@link hasConnection} returns true.
	 * 
	 * This method is thread safe.
	 * 
	 * @return the IP address as String, or null if not connected
	 */
	public String getConnectionIPAddress()
	{
		try
		{
			lock();
			if (!hasConnection())
			{
				return null;
			}
			else
				return connIPAddress;
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns the type of connection, or null if no connection is available. Only valid if {@link hasConnection}
	 * returns true.
	 * 
	 * This method is thread safe.
	 * 
	 * @return the connection type (see {@link CONNECTION_TYPE}), or null if not connected
	 */
	public CONNECTION_TYPE getConnectionType()
	{
		try
		{
			lock();
			// Reads the field directly, which gives the same result as the accessor while lock is
			// held.
			if (!this.hasConnection)
				return null;
			else
				return this.connType;
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns whether connected to to mobile data.
	 * 
	 * This method is thread safe.
	 * 
	 * @return true if connected to mobile data (MOBILE, WIMAX)
	 */
	public boolean isConnectionMobile()
	{
		try
		{
			lock();
			if (!hasConnection)
				return false;

			// WIMAX counts as mobile data here, alongside MOBILE.
			switch (connType)
			{
				case MOBILE:
				case WIMAX:
					return true;
				default:
					return false;
			}
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns whether there is an available mobile data connection.
	 * 
	 * This method is thread safe.
	 * 
	 * @return true if WWAN connection is available
	 */
	public boolean hasAvailableMobileConnection()
	{
		try
		{
			lock();
			// Asks the monitor about the underlying link. It can return true while hasConnection
			// is false, for example when mobile use is not permitted.
			return this.androidConnectivityMonitor.isConnectionMobile();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns whether we have a connection, but no Jalrevik service is available because of roaming not permitted.
	 * 
	 * This method is thread safe.
	 * 
	 * @return true if we have underlying connection, but Jalrevik is not permitted over roaming
	 */
	public boolean hasAvailableConnectionRoamingNotPermitted()
	{
		try
		{
			lock();
			// Only true when a link exists, Jalrevik has none, roaming is disallowed, and the
			// underlying network differs from the last permitted one in connID. Example: cached
			// "A", underlying "B" on Wi-Fi gives true. Underlying "B" on mobile gives true only if
			// mobile use is permitted.
			if (!androidConnectivityMonitor.hasConnection())
			{
				return false;
			}
			else if (hasConnection)
			{
				// Jalrevik connection available
				return false;
			}
			else if (isJalrevikRoamingPermitted())
			{
				// roaming is permitted
				return false;
			}
			else if (androidConnectivityMonitor.getConnectionID() == null || connID == null)
			{
				// no network change
				return false;
			}
			else if (androidConnectivityMonitor.getConnectionID().equals(connID))
			{
				// no network change
				return false;
			}
			else if (!androidConnectivityMonitor.isConnectionMobile())
			{
				// network change to non-mobile connection
				return true;
			}
			else if (isJalrevikUseMobileNetworkPermitted())
			{
				// network change to Mobile connection, permitted
				return true;
			}
			else
			{
				// network change to mobile, not permitted
				return false;
			}
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns a common name that uniquely identifies the underlying connection (i.e.: Wifi's SSID, WWAN's APN).
	 * 
	 * This method is thread safe.
	 * 
	 * @return a common name that uniquely identifies the underlying connection, or null if not connected
	 */
	public String getUnderlyingConnectionID()
	{
		try
		{
			lock();
			if (!androidConnectivityMonitor.hasConnection())
			{
				return null;
			}
			else
				return androidConnectivityMonitor.getConnectionID();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns whether WiFi is enabled or not.
	 * 
	 * @return true if WiFi is enabled, otherwise false
	 */
	public boolean isWiFiEnabled()
	{
		// Read from the system service on every call and not under lock, since it does not touch
		// cached state.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Shuts down the {@link JalrevikConnectivityManager}.
	 * 
	 * This method is thread safe.
	 */
	public void shutdown()
	{
		try
		{
			lock();
			// Clearing first means no further events reach old listeners, even if a callback is
			// still in flight once this lock is released.
			listeners.clear();
			androidConnectivityMonitor.removeConnectivityMonitorListener(androidConnMonitorListener);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Initial setup - set hasConnection, connID, connIPAddress, connType
	 */
	protected void initParseNetworkInfo()
	{
		// Holding the monitor's lock makes the four reads below come from one consistent snapshot
		// of the underlying connection.
		try
		{
			androidConnectivityMonitor.lock();
			hasConnection = androidConnectivityMonitor.hasConnection();
			connID = androidConnectivityMonitor.getConnectionID();
			connIPAddress = androidConnectivityMonitor.getConnectionIPAddress();
			connType = androidConnectivityMonitor.getConnectionType();
			// A mobile link that Jalrevik may not use is cached as "no connection" with all details
			// null. The first later change then counts as a first connection, with lastConnID
			// null.
			if (androidConnectivityMonitor.isConnectionMobile() && !isJalrevikUseMobileNetworkPermitted())
			{
				// not permitted
				Log.w("Jalrevik-ConnManager", "JalrevikConnectivityManager.initParseNetworkInfo [" + simpleClassName + "] - underlying connection is a mobile connection: not permitted to use");
				hasConnection = false;
				connID = null;
				connIPAddress = null;
				connType = null;
			}
		}
		finally
		{
			androidConnectivityMonitor.unlock();
		}
	}

	/**
	 * Process a network state. Retrieve network changes, processNetworkState and send an event.
	 * 
	 * @param hasCurrentConnection
	 *           whether we have a connection after the network state change, or not
	 * @param currentConnID
	 *           connection ID after the network state change, or null if no active connection
	 * @param currentConnIPAddress
	 *           connection ip address as String after the network state change, or null if no active connection
	 * @param currentConnType
	 * @param isCurrentConnectionMobile
	 *           whether we are connected against mobile connection, or not. Only valid if hasCurrentConnection==
	 *           true
	 * @return the network event (see NO_CHANGE, CONNECTION_LOST etc)
	 */
	protected int processNetworkState(boolean hasCurrentConnection, String currentConnID, String currentConnIPAddress, CONNECTION_TYPE currentConnType, boolean isCurrentConnectionMobile)
	{
		// The event is decided from the cached state before that state is touched. The switch
		// below then updates the cache to match it.
		int event;
		String lastConnID;
		try
		{
			lock();
		event = determineNetworkEvent(hasConnection, connID, hasCurrentConnection, currentConnID, isCurrentConnectionMobile);
		// send event
		lastConnID = connID;
		switch (event)
		{
			case NO_CHANGE:
				// connection details remain unchanged
				break;
			// Events that stop Jalrevik from using the link clear only hasConnection. connID,
			// connType and connIPAddress keep the last permitted network. Example: after losing
			// "A", a later change to "A" compares equal in determineNetworkEvent and gives
			// CONNECTION_REESTABLISHED, not CONNECTION_ESTABLISHED.
			case MOBILE_CONNECTION_AVAILABLE:
			case CONNECTION_LOST:
			case DIFFERENT_CONNECTION_ESTABLISHED_NOT_PERMITTED:
				hasConnection = false;
				break;
			// Only these events adopt the new network's details into the cache. A refused network
			// such as "B" therefore never replaces "A" as the remembered network.
			case CONNECTION_ESTABLISHED:
			case CONNECTION_REESTABLISHED:
			case DIFFERENT_CONNECTION_ESTABLISHED_PERMITTED:
				hasConnection = true;
				connID = currentConnID;
				connType = currentConnType;
				connIPAddress = currentConnIPAddress;
				break;
		}
		}
		finally
		{
			unlock();
		}
		// NO_CHANGE is never dispatched, so listeners hear only real transitions.
		if (event != NO_CHANGE)
			sendNetworkEvent(event, lastConnID, currentConnID, currentConnType, isCurrentConnectionMobile);
		return event;
	}

	/**
	 * Determines the network event as result of a network state change.
	 * 
	 * @param hadPreviousConnection
	 *           whether we had a connection before the network state change, or not
	 * @param lastConnID
	 *           connection id before the network state change, might be null
	 * @param hasCurrentConnection
	 *           whether we have a connection after the network state change, or not
	 * @param currentConnID
	 *           connection id after the network state change, might be null if no connection is present
	 * @param isConnectionMobile
	 *           whether the current connection is a mobile connection, or not
	 * @return the network event
	 */
	protected int determineNetworkEvent(boolean hadPreviousConnection, String lastConnID, boolean hasCurrentConnection, String currentConnID, boolean isConnectionMobile)
	{
		int event;
		// Whenever the current link is mobile and mobile use is not permitted, that test runs
		// before the roaming test. Such a link is refused whatever the roaming setting is.
		if (hadPreviousConnection && hasCurrentConnection)
		{
			if (lastConnID.equals(currentConnID))
			{
				// reconnected to same network, check Jalrevik configuration for mobile network
				if (isConnectionMobile && !isJalrevikUseMobileNetworkPermitted())
				{
					// reconnected to same network, but now mobile connectivity and not permitted to use
					Log.w("Jalrevik-ConnManager", "JalrevikConnectivityManager.determineNetworkEvent [" + simpleClassName + "] - CONNECTION_LOST: " + "not permitted to use mobile network: " + currentConnID);
					event = CONNECTION_LOST;
				}
				else
				{
					// reconnected to same network - no change
					Log.i("Jalrevik-ConnManager", "JalrevikConnectivityManager.determineNetworkEvent [" + simpleClassName + "] - NO_CHANGE: connected to same network: " + currentConnID);
					event = NO_CHANGE;
				}
			}
			else
			{
				// had previous connection to different network
				if (isConnectionMobile && !isJalrevikUseMobileNetworkPermitted())
				{
					// connected to different network, but mobile connectivity and not permitted to use
					Log.w("Jalrevik-ConnManager", "JalrevikConnectivityManager.determineNetworkEvent [" + simpleClassName + "] - CONNECTION_LOST: " + "not permitted to use mobile network: " + currentConnID);
					event = CONNECTION_LOST;
				}
				else if (isJalrevikRoamingPermitted())
				{
					// roaming permitted
					Log.i("Jalrevik-ConnManager", "JalrevikConnectivityManager.determineNetworkEvent [" + simpleClassName + "] - DIFFERENT_CONNECTION_ESTABLISHED_PERMITTED: previous network: " + lastConnID + ", new network: " + currentConnID);
					event = DIFFERENT_CONNECTION_ESTABLISHED_PERMITTED;
				}
				else
				{
					// roaming not permitted
					Log.i("Jalrevik-ConnManager", "JalrevikConnectivityManager.determineNetworkEvent [" + simpleClassName + "] - DIFFERENT_CONNECTION_ESTABLISHED_NOT_PERMITTED: previous network: " + lastConnID + ", new network: " + currentConnID);
					event = DIFFERENT_CONNECTION_ESTABLISHED_NOT_PERMITTED;
				}
			}
		}
		else if (hadPreviousConnection && !hasCurrentConnection)
		{
			// lost connection
			Log.i("Jalrevik-ConnManager", "JalrevikConnectivityManager.determineNetworkEvent [" + simpleClassName + "] - CONNECTION_LOST: lost connection to network: " + lastConnID);
			event = CONNECTION_LOST;
		}
		else if (hasCurrentConnection)
		{
			// did not have connection before
			if (lastConnID == null)
			{
				// have not had any connection yet
				// initialisation is done in initParseNetworkInfo
				// processNetworkState will only be called when there is a change in connectivity
				if (isConnectionMobile && !isJalrevikUseMobileNetworkPermitted())
				{
					// mobile connectivity and not permitted to use
					Log.w("Jalrevik-ConnManager", "JalrevikConnectivityManager.determineNetworkEvent [" + simpleClassName + "] - NO_CHANGE: still disconnected, " + "not permitted to use mobile network: " + currentConnID);
					event = MOBILE_CONNECTION_AVAILABLE;
				}
				else
				{
					Log.i("Jalrevik-ConnManager", "JalrevikConnectivityManager.determineNetworkEvent [" + simpleClassName + "] - CONNECTION_ESTABLISHED: new network: " + currentConnID);
					event = CONNECTION_ESTABLISHED;
				}
			}
			else if (lastConnID.equals(currentConnID))
			{
				// re-established connection to the same network
				if (isConnectionMobile && !isJalrevikUseMobileNetworkPermitted())
				{
					// reconnected to same network, but now mobile connectivity and not permitted to use
					Log.w("Jalrevik-ConnManager", "JalrevikConnectivityManager.determineNetworkEvent [" + simpleClassName + "] - NO_CHANGE: still disconnected, " + "not permitted to use mobile network: " + currentConnID);
					event = MOBILE_CONNECTION_AVAILABLE;
				}
				else
				{
					Log.i("Jalrevik-ConnManager", "JalrevikConnectivityManager.determineNetworkEvent [" + simpleClassName + "] - CONNECTION_REESTABLISHED: " + "re-connected to previous network: " + currentConnID);
					event = CONNECTION_REESTABLISHED;
				}
			}
			else if (isConnectionMobile && !isJalrevikUseMobileNetworkPermitted())
			{
				// connected to different network, but mobile connectivity and not permitted to use
				Log.w("Jalrevik-ConnManager", "JalrevikConnectivityManager.determineNetworkEvent [" + simpleClassName + "] - NO_CHANGE: still disconnected, " + "not permitted to use mobile network: " + currentConnID);
				event = MOBILE_CONNECTION_AVAILABLE;
			}
			else if (isJalrevikRoamingPermitted())
			{
				// roaming permitted
				Log.i("Jalrevik-ConnManager", "JalrevikConnectivityManager.determineNetworkEvent [" + simpleClassName + "] - DIFFERENT_CONNECTION_ESTABLISHED_PERMITTED: previous network: " + lastConnID + ", new network: " + currentConnID);
				event = DIFFERENT_CONNECTION_ESTABLISHED_PERMITTED;
			}
			else
			{
				// roaming not permitted
				Log.i("Jalrevik-ConnManager", "JalrevikConnectivityManager.determineNetworkEvent [" + simpleClassName + "] - DIFFERENT_CONNECTION_ESTABLISHED_NOT_PERMITTED: previous network: " + lastConnID + ", new network: " + currentConnID);
				event = DIFFERENT_CONNECTION_ESTABLISHED_NOT_PERMITTED;
			}
		}
		else
		{
			// still disconnected
			Log.i("Jalrevik-ConnManager", "JalrevikConnectivityManager.determineNetworkEvent [" + simpleClassName + "] - NO_CHANGE: still disconnected from last network: " + lastConnID);
			// No connection before or after the change. The result is NO_CHANGE, so
			// processNetworkState leaves the cache as it is and sends nothing.
			event = NO_CHANGE;
		}
		return event;
	}

	/**
	 * Sends out the given network event to the registered {@link JalrevikConnectivityListener}.
	 * 
	 * @param event
	 *           the network event (see CONNECTION_LOST, DIFFERENT_CONNECTION_ESTABLISHED_PERMITTED etc)
	 * @param lastConnID
	 *           connection id before the last network state change, might be null
	 * @param currentConnID
	 *           connection id after the network state change, might be null if no connection is present
	 */
	protected void sendNetworkEvent(int event, String lastConnID, String currentConnID, CONNECTION_TYPE currentConnType, boolean isConnectionMobile)
	{
		JalrevikConnectivityListener listener;
		// Iterating a Collections.synchronizedSet requires holding the set's own monitor. Because
		// the set wraps a LinkedHashSet, a listener that adds or removes listeners from inside a
		// callback on this thread makes the iterator fail.
		synchronized (listeners)
		{
			for (Iterator<JalrevikConnectivityListener> iterator = listeners.iterator(); iterator.hasNext();)
			{
				listener = iterator.next();
				switch (event)
				{
					case NO_CHANGE:
						break;
					case CONNECTION_LOST:
						// isWiFiEnabled is queried once per listener at dispatch time, not once
						// per event.
						listener.onConnectionLost(lastConnID, isWiFiEnabled(), isConnectionMobile);
						break;
					case CONNECTION_ESTABLISHED:
						listener.onConnectionEstablished(currentConnID, currentConnType, isConnectionMobile);
						break;
					case CONNECTION_REESTABLISHED:
						listener.onConnectionReestablished(currentConnID, currentConnType, isConnectionMobile);
						break;
					case DIFFERENT_CONNECTION_ESTABLISHED_PERMITTED:
						listener.onDifferentConnectionEstablishedPermitted(lastConnID, currentConnID, currentConnType, isConnectionMobile);
						break;
					case DIFFERENT_CONNECTION_ESTABLISHED_NOT_PERMITTED:
						listener.onDifferentConnectionEstablishedNotPermitted(lastConnID, currentConnID, currentConnType, isConnectionMobile);
						break;
					case MOBILE_CONNECTION_AVAILABLE:
						listener.onMobileConnectionAvailable(currentConnID, currentConnType);
						break;
				}
			}
		}
	}

	/**
	 * Returns whether Jalrevik is permitted to use the mobile network or not.
	 * 
	 * @return true if Jalrevik is permitted to use the mobile network, otherwise false
	 */
	protected boolean isJalrevikUseMobileNetworkPermitted()
	{
		return PreferencesUtils.isJalrevikUseMobileNetworkPermitted(context);
	}

	/**
	 * Returns whether Jalrevik is permitted to roam or not.
	 * 
	 * @return true if Jalrevik is permitted to roam, otherwise false
	 */
	protected boolean isJalrevikRoamingPermitted()
	{
		return PreferencesUtils.isJalrevikRoamingPermitted(context);
	}

	/**
	 * Nice String output for a network event.
	 * 
	 * @param event
	 *           {@link Integer} - the network event
	 * @return the event as {@link String}
	 */
	protected String toString(int event)
	{
		String res;
		// Any value not listed, including unknown codes, is shown as "NO_CHANGE".
		switch (event)
		{
			case NO_CHANGE:
				res = "NO_CHANGE";
				break;
			case CONNECTION_LOST:
				res = "CONNECTION_LOST";
				break;
			case CONNECTION_ESTABLISHED:
				res = "CONNECTION_ESTABLISHED";
				break;
			case CONNECTION_REESTABLISHED:
				res = "CONNECTION_REESTABLISHED";
				break;
			case MOBILE_CONNECTION_AVAILABLE:
				res = "MOBILE_CONNECTION_AVAILABLE";
				break;
			case DIFFERENT_CONNECTION_ESTABLISHED_PERMITTED:
				res = "DIFFERENT_CONNECTION_ESTABLISHED_PERMITTED";
				break;
			case DIFFERENT_CONNECTION_ESTABLISHED_NOT_PERMITTED:
				res = "DIFFERENT_CONNECTION_ESTABLISHED_NOT_PERMITTED";
				break;
			default:
				res = "NO_CHANGE";
				break;
		}
		return res;
	}

	/**
	 * Event codes are distinct powers of two. Each processed state change produces exactly one of
	 * them.
	 */
	protected static final int NO_CHANGE = 0;
	protected static final int CONNECTION_LOST = 1;
	protected static final int CONNECTION_ESTABLISHED = 2;
	protected static final int CONNECTION_REESTABLISHED = 4;
	protected static final int DIFFERENT_CONNECTION_ESTABLISHED_PERMITTED = 8;
	protected static final int DIFFERENT_CONNECTION_ESTABLISHED_NOT_PERMITTED = 16;
	protected static final int MOBILE_CONNECTION_AVAILABLE = 32;

	/**
	 * An implementation of AndroidConnectivityMonitorListener.
	 */
	private class AndroidConnectivityMonitorListenerImpl implements AndroidConnectivityMonitorListener
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onConnectivityChange(boolean hasConnection, String connID, String connIPAddress, CONNECTION_TYPE connType)
		{
			// The mobile flag is not part of the callback arguments. It is read from the monitor
			// when the callback runs.
			processNetworkState(hasConnection, connID, connIPAddress, connType, androidConnectivityMonitor.isConnectionMobile());
		}
	}
}
