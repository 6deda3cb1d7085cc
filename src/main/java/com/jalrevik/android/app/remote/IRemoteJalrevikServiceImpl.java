/*
 * Exposes a network manager, taken from a CoreManager, to other processes through the AIDL binder
 * interface IRemoteJalrevikService. Each remote call reports success or failure by filling the
 * Result argument, and returns its data converted to the aidl parcelable types. The constructor
 * registers with the core manager, attaches an internal logging listener and starts the network
 * manager when it is NOT_RUNNING; shutdown undoes the listener registrations and stops the thread
 * pool. Most calls first pass verifyService, then run their work on a cached thread pool and block
 * on the Future, so any exception becomes a Result failure. Remote callbacks are wrapped in inner
 * adapter classes and kept in three IBinder-keyed maps that share the instance monitor with
 * shutdown.
 */
package com.jalrevik.android.app.remote;

import com.jalrevik.android.app.remote.conf.RemoteConstants;

import android.os.IBinder;
import android.os.RemoteException;

import com.jalrevik.android.app.client.net.JalrevikNetworkManager;
import com.jalrevik.android.app.client.net.JalrevikNetworkManagerException;
import com.jalrevik.android.app.client.net.JalrevikNetworkManagerListener;
import com.jalrevik.android.app.common.conf.Constants;
import com.jalrevik.android.app.common.conn.AndroidConnectivityMonitor;
import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.net.JalrevikNetworkListener;
import com.jalrevik.android.app.common.type.BrowseRequest;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.remote.aidl.BrowseResponse;
import com.jalrevik.android.app.remote.aidl.Device;
import com.jalrevik.android.app.remote.aidl.IRemoteJalrevikService;
import com.jalrevik.android.app.remote.aidl.MediaDeviceEventListener;
import com.jalrevik.android.app.remote.aidl.MediaPlayerEventListener;
import com.jalrevik.android.app.remote.aidl.Result;
import com.jalrevik.android.app.remote.aidl.VolumeInfo;
import com.jalrevik.control.api.common.type.DeviceCapabilities;
import com.jalrevik.control.api.common.type.Icon;
import com.jalrevik.control.api.common.type.PlayingResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Remote Jalrevik service
 */
public class IRemoteJalrevikServiceImpl extends IRemoteJalrevikService.Stub {

	/**
	 * Supplies the network manager and takes the foreground registration that shutdown later
	 * releases under the same tag.
	 */
	private CoreManager coreManager;
	/**
	 * Cached pool: each remote call submits one task, and a thread is created whenever no idle one
	 * is free. The caller blocks on the task's Future, so the pool only moves the work off the
	 * binder thread while keeping each call synchronous for the client.
	 */
	private ExecutorService threadPool;
	/**
	 * Taken once from the core manager in the constructor. Every remote operation and listener
	 * registration goes through this instance.
	 */
	private JalrevikNetworkManager networkManager;
	/**
	 * Log-only listener added in the constructor and removed in shutdown; it is never placed in
	 * the client maps.
	 */
	private JalrevikNetworkManagerListener networkManagerListener;
	/**
	 * Keyed by the remote callback's asBinder() rather than by the proxy object, so repeated calls
	 * that pass the same remote callback resolve to one entry. This map and the two below are
	 * plain HashMaps, so every read or write happens while holding this instance's monitor.
	 */
	private Map<IBinder, _JalrevikNetworkManagerListener> _jalrevikNetworkManagerListeners;
	/**
	 * Same IBinder keying as the network listener map, holding adapters for media source and
	 * player discovery events.
	 */
	private Map<IBinder, _MediaDeviceEventListener> _mediaDeviceEventListeners;
	/**
	 * One adapter per remote callback; the adapter also carries the player uuid it was registered
	 * for.
	 */
	private Map<IBinder, _MediaPlayerEventListener> _mediaPlayerEventListeners;
	
	/**
	 * Constructor
	 * @param coreManager
	 * @throws JalrevikNetworkManagerException
	 */
	IRemoteJalrevikServiceImpl(CoreManager coreManager) throws JalrevikNetworkManagerException {
		// The generated Stub constructor ties this object to the interface descriptor so it can
		// receive transactions.
		super();
		
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.constructor - coreManager: " + coreManager);
		
		// The maps and pool must exist before any listener is attached, because callbacks and
		// remote calls may use them from other threads as soon as registration happens.
		this.coreManager = coreManager;
		_jalrevikNetworkManagerListeners = new HashMap<IBinder, _JalrevikNetworkManagerListener>();
		_mediaDeviceEventListeners = new HashMap<IBinder, _MediaDeviceEventListener>();
		_mediaPlayerEventListeners = new HashMap<IBinder, _MediaPlayerEventListener>();
		threadPool = Executors.newCachedThreadPool();
		
		// The constructor relies on the core manager returning a usable manager; a null here would
		// make the listener registration below throw.
		networkManager = coreManager.getNetworkManager();
		
		// register the GUI clients we need to...
		coreManager.registerForegroundActivity("RemoteJalrevikService");
		// Registered together with the foreground tag; shutdown undoes only the foreground
		// registration.
		coreManager.registerMainActivityClient();
		coreManager.registerMediaPlayerClient();

		// internal network manager listener
		
		networkManagerListener = new InternalJalrevikNetworkListener();
		// The internal listener is attached before startManager, so it can log the starting and
		// started events if the manager emits them while starting.
		networkManager.addJalrevikNetworkManagerListener(networkManagerListener);
		
		// start the network manager...
		
        Constants.STATE networkManagerState = networkManager.getNetworkManagerState();
        
        // Only NOT_RUNNING triggers a start; any other state, such as RUNNING, is only logged, so
        // building this object while the manager already runs does not restart it.
        if (networkManagerState == Constants.STATE.NOT_RUNNING) {
        	Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.constructor - network manager not running, starting...");
        	
    		// A JalrevikNetworkManagerException from startManager leaves the constructor, and the
    		// caller gets no instance.
    		networkManager.startManager();
    		
        } else {
        	Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.constructor - network manager state: " + networkManagerState);
        }
	}
	
	/**
	 * Shutdown
	 */
	synchronized void shutdown() {
		
		// shutdown is synchronized on this instance, the same monitor the add and remove paths
		// take, so no registration task can change the maps while they are emptied.
		Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.shutdown");
		
		Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.shutdown - _jalrevikNetworkManagerListeners: " + _jalrevikNetworkManagerListeners);
		
		// network manager listeners
		
		for (_JalrevikNetworkManagerListener _listener : _jalrevikNetworkManagerListeners.values()) {
			// Each removal has its own try so that one listener that fails to detach does not stop
			// the rest from being removed.
			try {
				networkManager.removeJalrevikNetworkManagerListener(_listener);
				
			} catch (Exception e) {
				Log.w("Jalrevik-RemoteService", "An error occurred removing a Jalrevik network manager listener from the network manager", e);
			}
		}
		
		// The map is cleared only after iterating; removing entries inside the for-each over
		// values() would throw ConcurrentModificationException.
		_jalrevikNetworkManagerListeners.clear();
		
		// media device event listeners
		
		Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.shutdown - _mediaDeviceEventListeners: " + _mediaDeviceEventListeners);
		
		// Same pattern as the network listener loop: detach each adapter from the manager, log
		// failures, keep going.
		for (_MediaDeviceEventListener _listener : _mediaDeviceEventListeners.values()) {
			try {
				// Exceptions here are logged as warnings and the loop continues.
				networkManager.removeMediaDeviceEventListener(_listener);
				
			} catch (Exception e) {
				Log.w("Jalrevik-RemoteService", "An error occurred removing a media device event listener from the network manager", e);
			}
		}
		
		// Cleared after the loop for the same iteration reason as the network listener map.
		_mediaDeviceEventListeners.clear();
		
		// media player event listeners
		
		Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.shutdown - _mediaPlayerEventListeners: " + _mediaPlayerEventListeners);
		
		// Player adapters are detached one by one, each failure isolated by its own try.
		for (_MediaPlayerEventListener _listener : _mediaPlayerEventListeners.values()) {
			try {
				networkManager.removeMediaPlayerEventListener(_listener);
				
			} catch (Exception e) {
				Log.w("Jalrevik-RemoteService", "An error occurred removing a media player event listener from the network manager", e);
			}
		}
		
		// After this the three maps are empty, so a later remove call for any old callback finds
		// nothing and only logs a warning.
		_mediaPlayerEventListeners.clear();
		
		// internal listener and foreground registration...
		
		networkManager.removeJalrevikNetworkManagerListener(networkManagerListener);
	
		// The tag must match the string passed to registerForegroundActivity in the constructor.
		// After this the internal listener is already detached, and the pool is stopped with
		// shutdownNow, which interrupts tasks still running.
		coreManager.unregisterForegroundActivity("RemoteJalrevikService");
		
		// and finally...
		
		threadPool.shutdownNow();
	}
	
	/**
	 * Verifies the service
	 * @throws Exception
	 */
	private void verifyService() throws Exception {
		// is the network manager in a usable state?
		
		if (networkManager == null || networkManager.getNetworkManagerState() != Constants.STATE.RUNNING) {
			// Guards every pooled operation: a null manager or any state other than RUNNING
			// throws. Callers copy only this message into the Result, so the client sees the text
			// with the manager's toString.
			throw new Exception("Network manager not in usable state, networkManager: " + networkManager);
		}
        
		// the network client should always be running

        if (networkManager.getNetworkClientState() != Constants.STATE.RUNNING) {
        	// The manager alone being RUNNING is not enough; the network client must be RUNNING
        	// too before device, browse or playback calls are attempted.
        	throw new Exception("Network client not in usable state: " + networkManager.getNetworkClientState());
       	}
	}
	
	/**
	 * Runs directly on the binder thread and skips verifyService, so a client can subscribe while
	 * the manager is in any state, including before it is RUNNING.
	 */
	@Override
	public void addJalrevikNetworkManagerListener(Result result, com.jalrevik.android.app.remote.aidl.JalrevikNetworkManagerListener listener) 
	throws RemoteException {
		
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.addJalrevikNetworkManagerListener - listener: " + listener);
		
		try {
			// A null listener makes asBinder throw a NullPointerException, which the catch below
			// turns into a failed Result rather than a remote exception.
			IBinder iBinder = listener.asBinder();
			
			// The contains check, the manager registration and the map insert happen under one
			// lock, so two concurrent calls with the same callback cannot both register it.
			synchronized (this) {
			// A callback that is already present is not registered twice; the call only logs a
			// warning and still reports success.
			if (!_jalrevikNetworkManagerListeners.containsKey(iBinder)) {
				_JalrevikNetworkManagerListener _listener = new _JalrevikNetworkManagerListener(listener);
				
				// The adapter is added to the manager before it is stored; if this call throws,
				// the map stays unchanged and the failure is reported.
				networkManager.addJalrevikNetworkManagerListener(_listener);
				
				_jalrevikNetworkManagerListeners.put(iBinder, _listener);
				
				Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.addJalrevikNetworkManagerListener " +
						"- added _listener: " + _listener + ", _jalrevikNetworkManagerListeners: " + _jalrevikNetworkManagerListeners);
			
			} else {
				Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.addJalrevikNetworkManagerListener " +
						"- existing listener matching iBinder: " + iBinder);
			}
			}
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred adding a Jalrevik network manager listener to the network manager", e);

			// The return skips setSuccess, so a Result is marked exactly once, either failed or
			// successful.
			result.setFail("An error occurred adding a Jalrevik network manager listener to the network manager: " + e.getMessage());
			return;
		}
		
		// Reached both for a new registration and for a duplicate that was ignored.
		result.setSuccess();
		
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.addJalrevikNetworkManagerListener - result: " + result);
	}

	/**
	 * Like the add call, this runs on the binder thread without verifyService, so unsubscribing
	 * works whatever the manager's state.
	 */
	@Override
	public void removeJalrevikNetworkManagerListener(Result result, com.jalrevik.android.app.remote.aidl.JalrevikNetworkManagerListener listener) 
	throws RemoteException {
		
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.removeJalrevikNetworkManagerListener - listener: " + listener);
		
		try {
			// A null listener fails here and is reported through the catch as a failed Result.
			IBinder iBinder = listener.asBinder();
			
			synchronized (this) {
			// The entry leaves the map before the manager call; if that call throws, the map no
			// longer holds the adapter even though the Result reports failure.
			_JalrevikNetworkManagerListener _listener = _jalrevikNetworkManagerListeners.remove(iBinder);
			
			// An unknown callback is not an error: it logs a warning and the call still ends with
			// setSuccess.
			if (_listener != null) {
				networkManager.removeJalrevikNetworkManagerListener(_listener);
				
				Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.removeJalrevikNetworkManagerListener " +
						"- removed _listener: " + _listener + ", _jalrevikNetworkManagerListeners: " + _jalrevikNetworkManagerListeners);
			
			} else {
				Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.removeJalrevikNetworkManagerListener - no listener matching iBinder: " + iBinder +
						", _jalrevikNetworkManagerListeners: " + _jalrevikNetworkManagerListeners);
			}
			}
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred removing a Jalrevik network manager listener from the network manager", e);

			result.setFail("An error occurred removing a Jalrevik network manager listener from the network manager: " + e.getMessage());
			return;
		}
		
		result.setSuccess();
		
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.removeJalrevikNetworkManagerListener - result: " + result);
	}
	
	/**
	 * Returns false both when the client is stopped and when the query fails, so callers must read
	 * the Result to tell the two apart. No verifyService here, so the query is answered in any
	 * state.
	 */
	@Override
	public boolean isNetworkClientRunning(Result result) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.isNetworkClientRunning");

		boolean isNetworkClientRunning;
		
		try {
			isNetworkClientRunning = networkManager.isNetworkClientRunning();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred determining if the network client is running", e);

			result.setFail("An error occurred determining if the network client is running: " + e.getMessage());
			// The false return on failure is only meaningful together with the failed Result.
			return false;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.isNetworkClientRunning - result: " + result + 
				", isNetworkClientRunning: " + isNetworkClientRunning);
		
		return isNetworkClientRunning;
	}

	/**
	 * Pattern shared by the pooled calls: verifyService, submit a Callable, block on the Future,
	 * then mark the Result. Unlike the network listener calls, this one refuses to register while
	 * the manager or client is not RUNNING.
	 */
	@Override
	public void addMediaDeviceEventListener(Result result, final MediaDeviceEventListener listener) throws RemoteException {
		
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.addMediaDeviceEventListener - listener: " + listener);

		try {
			// A failed check returns at once with the exception's message and never touches the
			// pool.
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return;
		}
		
		// The binder thread waits in future.get, so the client still sees a blocking call; an
		// exception thrown inside call() arrives there wrapped in an ExecutionException.
		Future<Void> future =  threadPool.submit(
				
				new Callable<Void>() {
					
					@Override
					public Void call() throws Exception  {
						
						// listener is final so the anonymous Callable can capture it.
						IBinder iBinder = listener.asBinder();
						
						// The lock is the outer service object, not the Callable, so this task
						// excludes shutdown and every other registration task that uses the same
						// monitor.
						synchronized (IRemoteJalrevikServiceImpl.this) {
						// Duplicate callbacks, identified by IBinder, are logged and skipped, and
						// the outer call still reports success.
						if (!_mediaDeviceEventListeners.containsKey(iBinder)) {
							_MediaDeviceEventListener _listener = new _MediaDeviceEventListener(listener);
							
							// Registered with the manager before being stored, so a failing add
							// leaves no map entry behind.
							networkManager.addMediaDeviceEventListener(_listener);
							
							_mediaDeviceEventListeners.put(iBinder, _listener);
							
							Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.addMediaDeviceEventListener - added _listener: " + 
									_listener + ", _mediaDeviceEventListeners: " + _mediaDeviceEventListeners);
						
						} else {
							Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.addMediaDeviceEventListener - existing listener matching iBinder: " + iBinder);
						}
						}
						
						// Void tasks must return null; only the absence of an exception matters to
						// the caller.
						return null;
					}
				}
		);
		
		try {
			// ExecutionException's message is its cause's toString, so the failure text includes
			// the original exception's class and message.
			future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred adding a media device event listener to the network manager", e);

			result.setFail("An error occurred adding a media device event listener to the network manager: " + e.getMessage());
			return;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.addMediaDeviceEventListener - result: " + result);
	}

	/**
	 * Removal goes through verifyService too, so a media device callback cannot be removed while
	 * the manager or client is not RUNNING; shutdown still clears it.
	 */
	@Override
	public void removeMediaDeviceEventListener(Result result, final MediaDeviceEventListener listener) throws RemoteException {
		
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.removeMediaDeviceEventListener - listener: " + listener);

		try {
			// On failure the Result carries the verifyService message and the registration stays
			// in place.
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return;
		}
		
		Future<Void> future =  threadPool.submit(
				
				new Callable<Void>() {
					@Override
					public Void call() throws Exception  {
						
						// The IBinder identifies the registration; passing a different proxy for
						// the same remote object still finds it.
						IBinder iBinder = listener.asBinder();
						
						synchronized (IRemoteJalrevikServiceImpl.this) {
						// Map removal comes first, under the shared lock; a manager error
						// afterwards leaves the map already without the entry.
						_MediaDeviceEventListener _listener = _mediaDeviceEventListeners.remove(iBinder);
						
						// A callback that was never added, or was removed already, only logs a
						// warning.
						if (_listener != null) {
							networkManager.removeMediaDeviceEventListener(_listener);
							
							Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.removeMediaDeviceEventListener - removed _listener: " + 
									_listener + ", _mediaDeviceEventListeners: " + _mediaDeviceEventListeners);
						
						} else {
							Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.removeMediaDeviceEventListener - no listener matching iBinder: " + iBinder +
									", _mediaDeviceEventListeners: " + _mediaDeviceEventListeners);
						}
						}
						
						return null;
					}
				}
		);
		
		try {
			// Waits for the removal task; its exception, if any, becomes the failure text below.
			future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred removing a media device event listener from the network manager", e);

			result.setFail("An error occurred removing a media device event listener from the network manager: " + e.getMessage());
			return;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.removeMediaDeviceEventListener - result: " + result);
	}
	
	/**
	 * Returns the embedded sources first, then the non-embedded ones, each converted to the aidl
	 * Device. On failure it returns null with a failed Result; an empty list with success means no
	 * sources were found.
	 */
	@Override
	public List<Device> getMediaSources(Result result) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.getMediaSources");

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return null;
		}

		Future<List<Device>> future =  threadPool.submit(
				
				new Callable<List<Device>>() {
					@Override
					public List<Device> call() throws Exception  {
						
						// Built inside the task so a partly filled list is never returned when a
						// manager call throws midway.
						List<Device> mediaSources = new ArrayList<Device>();
						
						// embedded...
						
						Set<com.jalrevik.control.api.common.type.Device> _devices = networkManager.getEmbeddedMediaSources();
						
						// Embedded sources come first in the result list.
						for (Iterator<com.jalrevik.control.api.common.type.Device> _it = _devices.iterator(); _it.hasNext();) {
							mediaSources.add(convertDevice(_it.next()));
						}
						
						// non-embedded...
						
						for (Iterator<com.jalrevik.control.api.common.type.Device> _it = networkManager.getNonEmbeddedMediaSources(false).iterator(); _it.hasNext();) {
							// Non-embedded sources follow, fetched with the same false argument
							// the single-source lookup uses.
							mediaSources.add(convertDevice(_it.next()));
						}
						
						return mediaSources;
					}
				}
		);
		
		// Stays null if the task fails, matching the null return on failure.
		List<Device> mediaSources = null;
		
		try {
			mediaSources = future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred getting the media sources from the network manager", e);

			result.setFail("An error occurred getting the media sources from the network manager: " + e.getMessage());
			return null;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.getMediaSources - result: " + result + ", mediaSources: " + mediaSources);
		
		// A new ArrayList built by the task, so the client gets the merged list in
		// embedded-then-non-embedded order.
		return mediaSources;
	}

	/**
	 * A null return with a successful Result means no source matched the uuid; a null with a
	 * failed Result means the lookup itself failed.
	 */
	@Override
	public Device getMediaSource(Result result, final String mediaSourceUUID) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.getMediaSource - mediaSourceUUID: " + mediaSourceUUID);

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return null;
		}

		Future<Device> future =  threadPool.submit(
				
				new Callable<Device>() {
					@Override
					public Device call() throws Exception  {
						
						Device mediaSource = null; 
						
						// Looked up with false, as in the other single-device lookups in this
						// class.
						com.jalrevik.control.api.common.type.Device _device = networkManager.getMediaSource(mediaSourceUUID, false);
						
						// Skipping conversion for a missing device keeps the null result;
						// convertDevice would also return null for it.
						if (_device != null) {
							mediaSource = convertDevice(_device);
						}
						
						return mediaSource;
					}
				}
		);
		
		Device mediaSource;
		
		try {
			// Blocks until the lookup task ends; a thrown exception is reported with the requested
			// uuid included.
			mediaSource = future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred getting the media source from the network manager, matching mediaSourceUUID: " + mediaSourceUUID, e);

			result.setFail("An error occurred getting the media source from the network manager, matching uuid: " + mediaSourceUUID + ", e: " + e.getMessage());
			return null;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.getMediaSource - result: " + result + ", mediaSource: " + mediaSource);
		
		return mediaSource;
	}

	/**
	 * Same two-stage merge as getMediaSources, over players instead of sources: embedded first,
	 * then non-embedded.
	 */
	@Override
	public List<Device> getMediaPlayers(Result result) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.getMediaPlayers");

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return null;
		}

		Future<List<Device>> future =  threadPool.submit(
				
				new Callable<List<Device>>() {
					@Override
					public List<Device> call() throws Exception  {
						
						// Local to the task, so only a fully built list reaches the caller.
						List<Device> mediaPlayers = new ArrayList<Device>();
						
						// embedded...
						
						Set<com.jalrevik.control.api.common.type.Device> _devices = networkManager.getEmbeddedMediaPlayers();
						
						// Each embedded player is converted to the aidl Device before being added.
						for (Iterator<com.jalrevik.control.api.common.type.Device> _it = _devices.iterator(); _it.hasNext();) {
							mediaPlayers.add(convertDevice(_it.next()));
						}
						
						// non-embedded...
						
						for (Iterator<com.jalrevik.control.api.common.type.Device> _it = networkManager.getNonEmbeddedMediaPlayers(false).iterator(); _it.hasNext();) {
							// Non-embedded players are appended after the embedded ones.
							mediaPlayers.add(convertDevice(_it.next()));
						}
						
						return mediaPlayers;
					}
				}
		);
		
		List<Device> mediaPlayers;
		
		try {
			// Blocks on the task; failure gives a null list and a failed Result.
			mediaPlayers = future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred getting the media players from the network manager", e);

			result.setFail("An error occurred getting the media players from the network manager: " + e.getMessage());
			return null;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.getMediaPlayers - result: " + result + ", mediaPlayers: " + mediaPlayers);
		
		return mediaPlayers;
	}

	/**
	 * As with getMediaSource, null plus success means no player with that uuid; null plus failure
	 * means an error.
	 */
	@Override
	public Device getMediaPlayer(Result result, final String mediaPlayerUUID) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.getMediaPlayer - mediaPlayerUUID: " + mediaPlayerUUID);

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return null;
		}

		Future<Device> future =  threadPool.submit(
				
				new Callable<Device>() {
					@Override
					public Device call() throws Exception  {
						
						Device mediaPlayer = null;
						
						// The false argument matches the other player lookups, including the
						// existence check done when a player listener is added.
						com.jalrevik.control.api.common.type.Device _device = networkManager.getMediaPlayer(mediaPlayerUUID, false);
						
						// Only a found device is converted; otherwise null is returned as a
						// successful result.
						if (_device != null) {
							mediaPlayer = convertDevice(_device);
						}
						
						return mediaPlayer;
					}
				}
		);
		
		Device mediaPlayer;
		
		try {
			// Blocks until the lookup task ends, so the answer reflects the manager at the time of
			// the call.
			mediaPlayer = future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred getting the media player from the network manager, matching mediaPlayerUUID: " + mediaPlayerUUID, e);

			result.setFail("An error occurred getting the media player from the network manager, matching uuid: " + mediaPlayerUUID + ", e: " + e.getMessage());
			return null;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.getMediaPlayer - result: " + result + ", mediaPlayer: " + mediaPlayer);
		
		return mediaPlayer;
	}

	/**
	 * Pages through one container of a media source: startPos is the first index and
	 * requestedCount how many items to ask for. The reply carries the items as one DIDL string
	 * plus the returned count and the total count, so the client can compute further pages.
	 */
	@Override
	public BrowseResponse browse(Result result, final String mediaSourceUUID, final String objectId, final int startPos, final int requestedCount) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.browse - mediaSourceUUID: " + mediaSourceUUID + ", objectId: " + objectId + ", startPos: " + startPos + ", requestedCount: " + requestedCount);

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return null;
		}

		Future<BrowseResponse> future =  threadPool.submit(
				
				new Callable<BrowseResponse>() {
					@Override
					public BrowseResponse call() throws Exception  {
						
						// The source is resolved first because the browse request needs the device
						// object, not only its uuid.
						com.jalrevik.control.api.common.type.Device _mediaSource = networkManager.getMediaSource(mediaSourceUUID, false);
						
						// An unknown uuid throws inside the task; the exception reaches future.get
						// and becomes a failed Result naming all four arguments.
						if (_mediaSource == null) {
							throw new Exception("No media source matching uuid: " + mediaSourceUUID); 
						}
						
						// The request takes the inclusive finish position. For example, startPos 10
						// and requestedCount 10 arrive as 10 and 19.
						BrowseRequest _browseRequest = new BrowseRequest(_mediaSource, objectId, startPos, (startPos + requestedCount - 1));
						
						// With requestedCount 0 the finish position passed in the request is
						// startPos - 1, one before the start; this code does not treat zero or
						// negative counts specially.
						com.jalrevik.android.app.common.type.BrowseResponse _browseResponse = networkManager.browse(_browseRequest);
						
						// convert the nodes to a DIDL string...
						
						String didl = MediaUtils.generateDIDLFromNodes(_browseResponse.getItems());
						
						// The returned count is the number of items actually received, which can
						// be below requestedCount. For example, a total count of 57 with startPos
						// 50 and 7 items returned shows the client it has reached the end.
						return new BrowseResponse(didl, _browseResponse.getItems().size(), _browseResponse.getTotalCount());
					}
				}
		);
		
		BrowseResponse browseResponse;
		
		try {
			// Blocks on the browse task; the converted response is returned unchanged on success.
			browseResponse = future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred browsing the media source, mediaSourceUUID: " + 
					mediaSourceUUID + ", objectId: " + objectId + ", startPos: " + startPos + ", requestedCount: " + requestedCount, e);

			result.setFail("An error occurred browsing the media source, matching mediaSourceUUID: " + mediaSourceUUID + ", objectId: " + objectId + 
					", startPos: " + startPos + ", requestedCount: " + requestedCount + ", e: " + e.getMessage());
			return null;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.browse - result: " + result + ", browseResponse: " + browseResponse);
		
		return browseResponse;
	}
	
	/**
	 * Returns the player's supported mime types as a list of strings, or an empty list when the
	 * capabilities hold no mime type array.
	 */
	@Override
	public List<String> getDeviceCapabilities(Result result, final String mediaPlayerUUID) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.getDeviceCapabilities - mediaPlayerUUID: " + mediaPlayerUUID);

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return null;
		}

		Future<List<String>> future =  threadPool.submit(
				
				new Callable<List<String>>() {
					@Override
					public List<String> call() throws Exception  {
						
						// The empty default is what a client receives when the capabilities carry
						// a null array.
						List<String> mimeTypesList = new ArrayList<String>();
						
						// A null capabilities object would make the next line throw, which is
						// reported as a failed Result.
						DeviceCapabilities _deviceCapabilities = networkManager.getDeviceCapabilities((mediaPlayerUUID));
						
						// Fetched once to test for null; the list below calls the getter again.
						String[] mimeTypes = _deviceCapabilities.getSupportedMimeTypes();
						
						if (mimeTypes != null) {
							// Arrays.asList gives a fixed-size list backed by the array; the
							// binder marshals it into a list for the client.
							mimeTypesList = Arrays.asList(_deviceCapabilities.getSupportedMimeTypes());
						}
						
						return mimeTypesList;
					}
				}
		);
		
		List<String> mimeTypes;
		
		try {
			// Blocks on the task; any exception, including a null capabilities object, becomes a
			// failure naming the player uuid.
			mimeTypes = future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred getting the device capabilities for mediaPlayerUUID: " + mediaPlayerUUID, e);

			result.setFail("An error occurred getting the device capabilities for mediaPlayerUUID: " + mediaPlayerUUID + ", e: " + e.getMessage());
			return null;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.getDeviceCapabilities - result: " + result + ", mimeTypes: " + mimeTypes);
		
		return mimeTypes;
	}
	
	/**
	 * Subscribes a remote callback to one player's state events. The map key is the callback's
	 * IBinder alone, so a callback already subscribed to one player is ignored if added again for
	 * another player.
	 */
	@Override
	public void addMediaPlayerEventListener(Result result, final String mediaPlayerUUID, final MediaPlayerEventListener listener) throws RemoteException {
		
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.addMediaPlayerEventListener" +
				" - mediaPlayerUUID: " + mediaPlayerUUID +
				", listener: " + listener);
		
		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return;
		}

		Future<Void> future =  threadPool.submit(
				
				new Callable<Void>() {
					
					@Override
					public Void call() throws Exception  {
						
						// The IBinder decides duplicates here, regardless of which player uuid is
						// passed.
						IBinder iBinder = listener.asBinder();
						
						// The whole check, lookup and insert run under the shared service lock, so
						// concurrent adds of the same callback cannot both succeed.
						synchronized (IRemoteJalrevikServiceImpl.this) {
						// An already present callback keeps its original player; the call only
						// logs a warning and reports success.
						if (!_mediaPlayerEventListeners.containsKey(iBinder)) {
							
							// check the player exists...
							
							com.jalrevik.control.api.common.type.Device _device = networkManager.getMediaPlayer(mediaPlayerUUID, false);
							
							// An unknown player uuid registers nothing, yet the call still ends in
							// success; only the log shows that the player did not exist.
							if (_device != null) {
								
								// The adapter keeps the uuid so getMediaPlayerUUID can report
								// which player it was registered for.
								_MediaPlayerEventListener _listener = new _MediaPlayerEventListener(mediaPlayerUUID, listener);
								
								// Registered with the manager before being stored; if this throws,
								// nothing is put in the map.
								networkManager.addMediaPlayerEventListener(_listener);
								
								// Stored only after the manager accepted it, so the map never
								// holds an adapter the manager does not know.
								_mediaPlayerEventListeners.put(iBinder, _listener);
								
								Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.addMediaPlayerEventListener" +
										" - added mediaPlayerUUID: " + mediaPlayerUUID +
										", _listener: " + _listener + 
										", _mediaPlayerEventListeners: " + _mediaPlayerEventListeners);
								
							} else {
								Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.addMediaPlayerEventListener" +
										" - media player does not exist, mediaPlayerUUID: " + mediaPlayerUUID);
							}
							
						} else {
							Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.addMediaPlayerEventListener" +
									" - existing listener matching iBinder: " + iBinder);
						}
						}
						
						return null;
					}
				}
		);
		
		try {
			// Blocks until registration finishes, so a successful return means the callback is in
			// place, or was skipped as described above.
			future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred adding a media player event listener to the network manager", e);

			result.setFail("An error occurred adding a media player event listener to the network manager: " + e.getMessage());
			return;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.addMediaPlayerEventListener - result: " + result);
	}

	/**
	 * Removal looks up only the callback's IBinder; no player uuid is needed because each callback
	 * maps to a single adapter.
	 */
	@Override
	public void removeMediaPlayerEventListener(Result result, final MediaPlayerEventListener listener) throws RemoteException {
		
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.removeMediaPlayerEventListener - listener: " + listener);

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return;
		}
		
		Future<Void> future =  threadPool.submit(
				
				new Callable<Void>() {
					@Override
					public Void call() throws Exception  {
						
						// The IBinder matches the one stored on add even when the client passes a
						// new proxy for the same remote object.
						IBinder iBinder = listener.asBinder();
						
						synchronized (IRemoteJalrevikServiceImpl.this) {
						// Removed from the map first under the shared lock; a manager error after
						// this leaves the map without the entry.
						_MediaPlayerEventListener _listener = _mediaPlayerEventListeners.remove(iBinder);
						
						// An unknown callback only logs a warning and the call still reports
						// success.
						if (_listener != null) {
							networkManager.removeMediaPlayerEventListener(_listener);
							
							Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.removeMediaPlayerEventListener - removed _listener: " + 
									_listener + ", _mediaPlayerEventListeners: " + _mediaPlayerEventListeners);
						
						} else {
							Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.removeMediaPlayerEventListener - no listener matching iBinder: " + iBinder +
									", _mediaPlayerEventListeners: " + _mediaPlayerEventListeners);
						}
						}
						
						return null;
					}
				}
		);
		
		try {
			// Waits for the removal task before marking the Result.
			future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred removing a media player event listener from the network manager", e);

			result.setFail("An error occurred removing a media player event listener from the network manager: " + e.getMessage());
			return;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.removeMediaPlayerEventListener - result: " + result);
	}
	
	/**
	 * Returns false both when the player is not playing and on failure, so the Result must be read
	 * to tell them apart.
	 */
	@Override
	public boolean isPlaying(Result result, final String mediaPlayerUUID) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.isPlaying - mediaPlayerUUID: " + mediaPlayerUUID);

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return false;
		}

		Future<Boolean> future =  threadPool.submit(
				
				new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception  {
						
						// A null response would make the next line throw, which becomes a failed
						// Result.
						PlayingResponse _playingResponse = networkManager.getPlayingResponse(mediaPlayerUUID);
						
						return _playingResponse.isPlaying();
					}
				}
		);
		
		boolean isPlaying;
		
		try {
			// The Boolean from the task is unboxed here, inside the try, so an exception from it
			// is also caught.
			isPlaying = future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred determining if the media player is playing, mediaPlayerUUID: " + mediaPlayerUUID, e);

			result.setFail("An error occurred determining if the media player is playing, mediaPlayerUUID: " + mediaPlayerUUID + ", e: " + e.getMessage());
			return false;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.isPlaying - result: " + result + ", isPlaying: " + isPlaying);
		
		// Only meaningful when the Result reports success.
		return isPlaying;
	}
	
	/**
	 * Passes the uuid, resource URI and metadata to the manager unchanged; this layer neither
	 * parses nor checks them.
	 */
	@Override
	public void playMedia(Result result, final String mediaPlayerUUID, final String resourceURI, final String metadata) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.playMedia" +
				" - mediaPlayerUUID: " + mediaPlayerUUID +
				", resourceURI: " + resourceURI +
				", metadata: " + metadata);

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return;
		}

		Future<Void> future =  threadPool.submit(
				
				new Callable<Void>() {
					@Override
					public Void call() throws Exception  {
						
						// Any exception from the manager, such as an unknown player, propagates
						// out of the task and is reported with all three arguments.
						networkManager.playMedia(mediaPlayerUUID, resourceURI, metadata);
						
						return null;
					}
				}
		);
		
		try {
			// Blocks until the manager call returns, so success means the manager accepted the
			// play request.
			future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred playing the media," +
					" mediaPlayerUUID: " + mediaPlayerUUID +
					", resourceURI: " + resourceURI +
					", metadata: " + metadata, e);

			result.setFail("An error occurred playing the media," +
					" mediaPlayerUUID: " + mediaPlayerUUID +
					", resourceURI: " + resourceURI +
					", metadata: " + metadata +
					", e: " + e.getMessage());
			return;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.playMedia - result: " + result);
	}
	
	/**
	 * Thin pass-through: verify, run pauseMedia on the pool, wait, and report.
	 */
	@Override
	public void pauseMedia(Result result, final String mediaPlayerUUID) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.pauseMedia - mediaPlayerUUID: " + mediaPlayerUUID);

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return;
		}

		Future<Void> future =  threadPool.submit(
				
				new Callable<Void>() {
					@Override
					public Void call() throws Exception  {
						
						// The player uuid is used as given; an unknown uuid is reported only if
						// the manager throws.
						networkManager.pauseMedia(mediaPlayerUUID);
						
						return null;
					}
				}
		);
		
		try {
			future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred pausing the media, mediaPlayerUUID: " + mediaPlayerUUID, e);

			result.setFail("An error occurred pausing the media, mediaPlayerUUID: " + mediaPlayerUUID + ", e: " + e.getMessage());
			return;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.pauseMedia - result: " + result);
	}
	
	/**
	 * Same shape as pauseMedia, calling resumeMedia instead.
	 */
	@Override
	public void resumeMedia(Result result, final String mediaPlayerUUID) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.resumeMedia - mediaPlayerUUID: " + mediaPlayerUUID);

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return;
		}

		Future<Void> future =  threadPool.submit(
				
				new Callable<Void>() {
					@Override
					public Void call() throws Exception  {
						
						// Whatever the manager throws is surfaced in the failure text with the
						// uuid.
						networkManager.resumeMedia(mediaPlayerUUID);
						
						return null;
					}
				}
		);
		
		try {
			future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred resuming the media, mediaPlayerUUID: " + mediaPlayerUUID, e);

			result.setFail("An error occurred resuming the media, mediaPlayerUUID: " + mediaPlayerUUID + ", e: " + e.getMessage());
			return;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.resumeMedia - result: " + result);
	}
	
	/**
	 * Same shape as pauseMedia, calling stopMedia instead.
	 */
	@Override
	public void stopMedia(Result result, final String mediaPlayerUUID) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.stopMedia - mediaPlayerUUID: " + mediaPlayerUUID);

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return;
		}

		Future<Void> future =  threadPool.submit(
				
				new Callable<Void>() {
					@Override
					public Void call() throws Exception  {
						
						// Success only means the manager call returned without throwing.
						networkManager.stopMedia(mediaPlayerUUID);
						
						return null;
					}
				}
		);
		
		try {
			future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred stopping the media, mediaPlayerUUID: " + mediaPlayerUUID, e);

			result.setFail("An error occurred stopping the media, mediaPlayerUUID: " + mediaPlayerUUID + ", e: " + e.getMessage());
			return;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.stopMedia - result: " + result);
	}
	
	/**
	 * seekMillis is passed through unchanged, with no range or sign check at this layer.
	 */
	@Override
	public void rewMedia(Result result, final String mediaPlayerUUID, final int seekMillis) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.rewMedia" +
				" - mediaPlayerUUID: " + mediaPlayerUUID +
				", seekMillis: " + seekMillis);

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return;
		}

		Future<Void> future =  threadPool.submit(
				
				new Callable<Void>() {
					@Override
					public Void call() throws Exception  {
						
						// Errors from the manager appear in the Result together with the uuid and
						// seekMillis.
						networkManager.rewMedia(mediaPlayerUUID, seekMillis);
						
						return null;
					}
				}
		);
		
		try {
			future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred rewinding the media," +
					" mediaPlayerUUID: " + mediaPlayerUUID +
					", seekMillis: " + seekMillis, e);

			result.setFail("An error occurred rewinding the media," +
					" mediaPlayerUUID: " + mediaPlayerUUID +
					", seekMillis: " + seekMillis +
					", e: " + e.getMessage());
			return;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.rewMedia - result: " + result);
	}
	
	/**
	 * Mirror of rewMedia, forwarding seekMillis to ffMedia unchanged.
	 */
	@Override
	public void ffMedia(Result result, final String mediaPlayerUUID, final int seekMillis) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.ffMedia" +
				" - mediaPlayerUUID: " + mediaPlayerUUID +
				", seekMillis: " + seekMillis);

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return;
		}

		Future<Void> future =  threadPool.submit(
				
				new Callable<Void>() {
					@Override
					public Void call() throws Exception  { 
						
						// Any exception thrown here is reported through the Future like the other
						// playback commands.
						networkManager.ffMedia(mediaPlayerUUID, seekMillis); 

						return null;
					}
				}
		);
		
		try {
			future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred fast forwarding the media," +
					" mediaPlayerUUID: " + mediaPlayerUUID +
					", seekMillis: " + seekMillis, e);

			result.setFail("An error occurred fast forwarding the media," +
					" mediaPlayerUUID: " + mediaPlayerUUID +
					", seekMillis: " + seekMillis +
					", e: " + e.getMessage());
			return;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.ffMedia - result: " + result);
	}
	
	/**
	 * A null volume info from the manager is converted to null and still reported as success.
	 */
	@Override
	public VolumeInfo getVolumeInfo(Result result, final String mediaPlayerUUID) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.getVolumeInfo - mediaPlayerUUID: " + mediaPlayerUUID);

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return null;
		}

		Future<VolumeInfo> future =  threadPool.submit(
				
				new Callable<VolumeInfo>() {
					@Override
					public VolumeInfo call() throws Exception  {
						
						com.jalrevik.control.api.common.type.VolumeInfo _volumeInfo = networkManager.getVolumeInfo(mediaPlayerUUID);
						
						// Conversion happens inside the task, so an exception while unboxing a
						// field is caught by future.get and reported as failure.
						return convertVolumeInfo(_volumeInfo);
					}
				}
		);
		
		VolumeInfo volumeInfo;
		
		try {
			volumeInfo = future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred getting the volume info for mediaPlayerUUID: " + mediaPlayerUUID, e);

			result.setFail("An error occurred getting the volume info for mediaPlayerUUID: " + mediaPlayerUUID + ", e: " + e.getMessage());
			return null;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.getVolumeInfo - result: " + result + ", volumeInfo: " + volumeInfo);
		
		return volumeInfo;
	}
	
	/**
	 * The volume is forwarded as given; this layer does not clamp it to the minimum and maximum
	 * that getVolumeInfo reports.
	 */
	@Override
	public void setVolume(Result result, final String mediaPlayerUUID, final int volume) throws RemoteException {
		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.setVolume" +
				" - mediaPlayerUUID: " + mediaPlayerUUID +
				", volume: " + volume);

		try {
			verifyService();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "Verifying service failed", e);

			result.setFail(e.getMessage());
			return;
		}

		Future<Void> future =  threadPool.submit(
				
				new Callable<Void>() {
					@Override
					public Void call() throws Exception  {
						
						// An out-of-range value is rejected only if the manager throws, which then
						// appears in the failure text.
						networkManager.setVolume(mediaPlayerUUID, volume);
						
						return null;
					}
				}
		);
		
		try {
			future.get();
			
		} catch (Exception e) {
			Log.e("Jalrevik-RemoteService", "An error occurred setting the volume," +
					" mediaPlayerUUID: " + mediaPlayerUUID +
					", volume: " + volume, e);

			result.setFail("An error occurred setting the volume," +
					" mediaPlayerUUID: " + mediaPlayerUUID +
					", volume: " + volume +
					", e: " + e.getMessage());
			return;
		}
		
		result.setSuccess();

		Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.setVolume - result: " + result);
	}
	
	/**
	 * Converts a com.jalrevik.control.api.common.type.Device to an
	 * com.jalrevik.android.app.remote.aidl.Device
	 * @param _device
	 * @return
	 */
	private Device convertDevice(com.jalrevik.control.api.common.type.Device _device) {
		// A null device converts to null, so event adapters can forward a null device to the
		// client without failing here.
		if (_device == null) {
			return null;
		}

		// UUID, friendly name and device type are the constructor fields; the rest are set
		// afterwards.
		Device device = new Device(_device.getUUID(), _device.getFriendlyName(), _device.getDeviceType());
		
		// icons list
		
		Icon[] _icons = _device.getIcons();
		
		// Icons are set only when the source array is non-null; otherwise the aidl Device keeps
		// whatever icon value it starts with.
		if (_icons != null) {
			List<com.jalrevik.android.app.remote.aidl.Icon> icons = new ArrayList<com.jalrevik.android.app.remote.aidl.Icon>();
			
			// Each icon is copied field by field into a new aidl Icon, preserving the array order
			// in the list.
			for (int _i = 0; _i < _icons.length; _i++) {
				com.jalrevik.android.app.remote.aidl.Icon icon =
					new com.jalrevik.android.app.remote.aidl.Icon(_icons[_i].getURL(), _icons[_i].getMimeType());
				
				icon.setWidth(_icons[_i].getWidth());
				icon.setHeight(_icons[_i].getHeight());
				icon.setSize(_icons[_i].getSize());
				
				icons.add(icon);
			}
			
			device.setIcons(icons);
		}
		
		// These descriptive fields are copied as they are, nulls included.
		device.setSerialNumber(_device.getSerialNumber());
		device.setManufacturer(_device.getManufacturer());
		device.setModelName(_device.getModelName());
		device.setModelNumber(_device.getModelNumber());
		device.setModelDescription(_device.getModelDescription());
		
		// return the device
		
		return device;
	}
	
	/**
	 * Converts a com.jalrevik.control.api.common.type.VolumeInfo to an
	 * com.jalrevik.android.app.remote.aidl.VolumeInfo
	 * @param _volumeInfo
	 * @return
	 */
	private VolumeInfo convertVolumeInfo(com.jalrevik.control.api.common.type.VolumeInfo _volumeInfo) {
		// A null input gives null, which getVolumeInfo passes on as a successful result.
		if (_volumeInfo == null) {
			return null;
		}

		// Each value is unboxed with intValue; a null field throws here, which getVolumeInfo
		// reports as a failure.
		return new VolumeInfo(_volumeInfo.getCurrentVolume().intValue(), _volumeInfo.getMinVolume().intValue(), 
						_volumeInfo.getMaxVolume().intValue(), _volumeInfo.getVolumeStep().intValue());
	}
	
	/**
	 * Attached in the constructor to log every network manager event; it changes no state and
	 * sends nothing to clients.
	 */
	private class InternalJalrevikNetworkListener implements JalrevikNetworkManagerListener {

		@Override
		public void onConnected(String currentConnID, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean isConnectionMobile) {
			Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onConnected" +
					" - currentConnID: " + currentConnID + ", connectionType: " + connectionType + ", isConnectionMobile: " + isConnectionMobile);
		}

		@Override
		public void onDifferentConnectionPermitted(String lastConnID, String currentConnID, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean isConnectionMobile) {
			Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onDifferentConnectionPermitted" +
					" - lastConnID: " + lastConnID + ", currentConnID: " + currentConnID + ", connectionType: " + connectionType + ", isConnectionMobile: " + isConnectionMobile);
		}

		@Override
		public void onDifferentConnectionNotPermitted(String lastConnID, String currentConnID, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean isConnectionMobile) {
			Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onDifferentConnectionNotPermitted" +
					" - lastConnID: " + lastConnID + ", currentConnID: " + currentConnID + ", connectionType: " + connectionType + ", isConnectionMobile: " + isConnectionMobile);
		}

		@Override
		public void onNoConnection(String lastConnID, boolean isWiFiEnabled, boolean hasAvailableMobileConnection) {
			Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onNoConnection" +
					" - lastConnID: " + lastConnID + ", isWiFiEnabled: " + isWiFiEnabled + ", hasAvailableMobileConnection: " + hasAvailableMobileConnection);
		}

		@Override
		public void onJalrevikMasterDiscovered(com.jalrevik.control.api.common.type.Device jalrevikMasterDevice) {
			Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onJalrevikMasterDiscovered" +
					" - jalrevikMasterDevice: " + DebugUtils.deviceAsString(jalrevikMasterDevice));
		}

		@Override
		public void onJalrevikMasterLost(com.jalrevik.control.api.common.type.Device jalrevikMasterDevice) {
			Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onJalrevikMasterLost" +
					" - jalrevikMasterDevice: " + DebugUtils.deviceAsString(jalrevikMasterDevice));
		}

		@Override
		public void onUnregisteredJalrevikMasterDiscovered(com.jalrevik.control.api.common.type.Device unregisteredJalrevikMasterDevice) {
			Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onUnregisteredJalrevikMasterDiscovered" +
					" - unregisteredJalrevikMasterDevice: " + DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice));
		}

		@Override
		public void onUnregisteredJalrevikMasterLost(com.jalrevik.control.api.common.type.Device unregisteredJalrevikMasterDevice) {
			Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onUnregisteredJalrevikMasterLost" +
					" - unregisteredJalrevikMasterDevice: " + DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice));
		}

		@Override
		public void onNetworkClientStarting(boolean isRestart, boolean isRenew) {
			Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onNetworkClientStarting" +
					" - isRestart: " + isRestart + ", isRenew: " + isRenew);
		}

		@Override
		public void onNetworkClientStarted(boolean isRestart, boolean isRenew, com.jalrevik.control.api.common.type.Device jalrevikMasterDevice) {
			Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onNetworkClientStarted" +
					" - isRestart: " + isRestart + ", isRenew: " + isRenew + ", jalrevikMasterDevice: " + (jalrevikMasterDevice != null ? DebugUtils.deviceAsString(jalrevikMasterDevice) : "null"));
		}

		@Override
		public void onNetworkClientStopping(boolean isRestart, boolean isRenew, boolean isConnected) {
			// Checked in this order: a restart or renew is logged as information before the
			// connection flag is considered, and only a plain stop is logged as a warning.
			if (isRestart || isRenew) {
				Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onNetworkClientStopping" +
						" - restarting/renewing, isRestart: " + isRestart + ", isRenew: " + isRenew + ", isConnected: " + isConnected);

			} else if (!isConnected) {
				Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onNetworkClientStopping - not connected...");

			} else {
				Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onNetworkClientStopping - not running but there is a connection");
			}
		}

		@Override
		public void onNetworkClientStopped(boolean isRestart, boolean isRenew, boolean isConnected) {
			// Same three-way split as the stopping event, using the same flags.
			if (isRestart || isRenew) {
				Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onNetworkClientStopped" +
						" - restarting/renewing, isRestart: " + isRestart + ", isRenew: " + isRenew + ", isConnected: " + isConnected);

			} else if (!isConnected) {
				Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onNetworkClientStopped - not connected...");

			} else {
				Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onNetworkClientStopped - not running but there is a connection");
			}
		}

		@Override
		public void onNetworkClientLifecycleError(Exception e, JalrevikNetworkListener.LIFECYCLE_EVENT lifecycleEvent) {
			// Only START, RESTART_START, STOP and RESTART_STOP are logged; RENEW_START, RENEW_STOP
			// and SHUTDOWN match no case and log nothing.
			switch (lifecycleEvent) {
				case START:
				case RESTART_START: {
					Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onNetworkClientLifecycleError" +
							" - start/restart_start, e: " + e + ", lifecycleEvent: " + lifecycleEvent);
					
					break;
				}
				
				case STOP:
				case RESTART_STOP: {
					Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onNetworkClientLifecycleError" +
							" - stop/restart_stop, e: " + e + ", lifecycleEvent: " + lifecycleEvent);
					
					break;
				}
			}
		}

		@Override
		public void onNetworkManagerStarting() {
			Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onNetworkManagerStarting");
		}

		@Override
		public void onNetworkManagerStarted() {
			Log.i("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onNetworkManagerStarted");
		}

		@Override
		public void onNetworkManagerStopping() {
			Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onNetworkManagerStopping");
		}

		@Override
		public void onNetworkManagerStopped(boolean isShutdown) {
			Log.w("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl.InternalJalrevikNetworkListener.onNetworkManagerStopped" +
					" - isShutdown: " + isShutdown);
		}
	}
	
	/**
	 * _MediaDeviceEventListener
	 */

	private class _MediaDeviceEventListener implements com.jalrevik.android.app.common.net.MediaDeviceEventListener {

		/**
		 * Remote callback that each event is converted for and forwarded to.
		 */
		private MediaDeviceEventListener listener;
		
		private _MediaDeviceEventListener(MediaDeviceEventListener listener) {
			super();
			this.listener = listener;
		}
		
		/**
		 * Each event converts the device with convertDevice and calls the remote callback. A
		 * RemoteException, for example when the client process has died, is logged and swallowed
		 * so that the manager's dispatch carries on; the adapter stays registered until removed or
		 * until shutdown.
		 */
		@Override
		public void onMediaSourceDiscovered(com.jalrevik.control.api.common.type.Device _device) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._MediaDeviceEventListener.onMediaSourceDiscovered - _device: " + 
					DebugUtils.deviceAsString(_device));
			
			Device device = convertDevice(_device);
			
			try {
				listener.onMediaSourceDiscovered(device);
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onMediaSourceDiscovered, device: " + device, e);
			}
		}

		/**
		 * A lost source is converted the same way as a discovered one, so the client receives the
		 * full device fields.
		 */
		@Override
		public void onMediaSourceLost(com.jalrevik.control.api.common.type.Device _device) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._MediaDeviceEventListener.onMediaSourceLost - _device: " + 
					DebugUtils.deviceAsString(_device));
			
			Device device = convertDevice(_device);
			
			try {
				listener.onMediaSourceLost(device);
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onMediaSourceLost, device: " + device, e);
			}
		}

		/**
		 * Players are forwarded through the same conversion as sources.
		 */
		@Override
		public void onMediaPlayerDiscovered(com.jalrevik.control.api.common.type.Device _device) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._MediaDeviceEventListener.onMediaPlayerDiscovered - _device: " + 
					DebugUtils.deviceAsString(_device));
			
			Device device = convertDevice(_device);
			
			try {
				listener.onMediaPlayerDiscovered(device);
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onMediaPlayerDiscovered, device: " + device, e);
			}
		}

		/**
		 * The device is converted again at loss time from the object the manager passes in.
		 */
		@Override
		public void onMediaPlayerLost(com.jalrevik.control.api.common.type.Device _device) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._MediaDeviceEventListener.onMediaPlayerLost - _device: " + 
					DebugUtils.deviceAsString(_device));
			
			Device device = convertDevice(_device);
			
			try {
				listener.onMediaPlayerLost(device);
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onMediaPlayerLost, device: " + device, e);
			}
		}
	}
	
	/**
	 * _MediaPlayerEventListener
	 */

	private class _MediaPlayerEventListener implements com.jalrevik.android.app.common.player.MediaPlayerEventListener {

		/**
		 * The uuid checked against getMediaPlayer when this adapter was registered; returned by
		 * getMediaPlayerUUID.
		 */
		private String mediaPlayerUUID;
		/**
		 * Remote callback that receives the argument-free state events.
		 */
		private MediaPlayerEventListener listener;
		
		private _MediaPlayerEventListener(String mediaPlayerUUID, MediaPlayerEventListener listener) {
			super();
			this.mediaPlayerUUID = mediaPlayerUUID;
			this.listener = listener;
		}
		
		/**
		 * Part of the local listener contract; it returns the uuid fixed at construction.
		 */
		@Override
		public String getMediaPlayerUUID() {
			return mediaPlayerUUID;
		}
		
		/**
		 * Each state callback forwards the event with no arguments and logs any RemoteException
		 * instead of throwing it back to the manager.
		 */
		@Override
		public void onStateTransitioning() {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._MediaPlayerEventListener.onStateTransitioning");
			
			try {
				listener.onStateTransitioning();
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onStateTransitioning", e);
			}
		}

		/**
		 * Same forward-and-log pattern as the other state events.
		 */
		@Override
		public void onStateStopped() {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._MediaPlayerEventListener.onStateStopped");
			
			try {
				listener.onStateStopped();
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onStateStopped", e);
			}
		}

		@Override
		public void onStatePlaying() {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._MediaPlayerEventListener.onStatePlaying");
			
			try {
				listener.onStatePlaying();
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onStatePlaying", e);
			}
		}

		@Override
		public void onStatePaused() {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._MediaPlayerEventListener.onStatePaused");
			
			try {
				listener.onStatePaused();
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onStatePaused", e);
			}
		}

		/**
		 * Last of the five state events, forwarded the same way.
		 */
		@Override
		public void onStateNoMedia() {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._MediaPlayerEventListener.onStateNoMedia");
			
			try {
				listener.onStateNoMedia();
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onStateNoMedia", e);
			}
		}
	}
	
	/**
	 * _JalrevikNetworkManagerListener
	 */
	
	private class _JalrevikNetworkManagerListener implements JalrevikNetworkManagerListener {

		/**
		 * Remote callback that receives the network events after their types are converted to the
		 * aidl forms.
		 */
		private com.jalrevik.android.app.remote.aidl.JalrevikNetworkManagerListener listener;

		private _JalrevikNetworkManagerListener(com.jalrevik.android.app.remote.aidl.JalrevikNetworkManagerListener listener) {
			super();
			this.listener = listener;
		}
		
		@Override
		public void onConnected(String currentConnID, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean isConnectionMobile) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onConnected" +
					" - currentConnID: " + currentConnID + ", connectionType: " + connectionType + ", isConnectionMobile: " + isConnectionMobile);
			
			try {
				// The enum connection type is converted to the int constant the aidl callback
				// takes; a null or unmatched type becomes CONNECTION_TYPE_NOT_DEFINED.
				listener.onConnected(currentConnID, convertConnectionType(connectionType), isConnectionMobile);
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onConnected" +
						", currentConnID: " + currentConnID + ", connectionType: " + convertConnectionType(connectionType) + 
						", isConnectionMobile: " + isConnectionMobile , e);
			}
		}

		@Override
		public void onDifferentConnectionPermitted(String lastConnID, String currentConnID, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean isConnectionMobile) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onDifferentConnectionPermitted" +
					" - lastConnID: " + lastConnID + ", currentConnID: " + currentConnID + ", connectionType: " + connectionType + 
					", isConnectionMobile: " + isConnectionMobile);
			
			try {
				// Both connection ids are passed through as strings; only the connection type is
				// converted.
				listener.onDifferentConnectionPermitted(lastConnID, currentConnID, convertConnectionType(connectionType), isConnectionMobile);
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onDifferentConnectionPermitted" +
						", lastConnID: " + lastConnID + ", currentConnID: " + currentConnID + ", connectionType: " + convertConnectionType(connectionType) + 
						", isConnectionMobile: " + isConnectionMobile , e);
			}
		}

		@Override
		public void onDifferentConnectionNotPermitted(String lastConnID, String currentConnID, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean isConnectionMobile) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onDifferentConnectionNotPermitted" +
					" - lastConnID: " + lastConnID + ", currentConnID: " + currentConnID + ", connectionType: " + connectionType + 
					", isConnectionMobile: " + isConnectionMobile);
			
			try {
				listener.onDifferentConnectionNotPermitted(lastConnID, currentConnID, convertConnectionType(connectionType), isConnectionMobile);
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onDifferentConnectionNotPermitted" +
						", lastConnID: " + lastConnID + ", currentConnID: " + currentConnID + ", connectionType: " + convertConnectionType(connectionType) + 
						", isConnectionMobile: " + isConnectionMobile , e);
			}
		}

		@Override
		public void onNoConnection(String lastConnID, boolean isWiFiEnabled, boolean hasAvailableMobileConnection) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onNoConnection" +
					" - lastConnID: " + lastConnID + ", isWiFiEnabled: " + isWiFiEnabled + ", hasAvailableMobileConnection: " + hasAvailableMobileConnection);

			try {
				// All arguments are already primitives or strings, so this event is forwarded
				// without conversion.
				listener.onNoConnection(lastConnID, isWiFiEnabled, hasAvailableMobileConnection);
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onNoConnection" +
						", lastConnID: " + lastConnID + ", isWiFiEnabled: " + isWiFiEnabled + 
						", hasAvailableMobileConnection: " + hasAvailableMobileConnection , e);
			}
		}

		@Override
		public void onJalrevikMasterDiscovered(com.jalrevik.control.api.common.type.Device jalrevikMasterDevice) {
			// These master events assume a non-null device; a null one would throw when reading
			// the friendly name.
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onJalrevikMasterDiscovered" +
					" - jalrevikMasterDevice: " + DebugUtils.deviceAsString(jalrevikMasterDevice));
			
			try {
				// Only the friendly name crosses to the client; the device itself stays in this
				// process.
				listener.onJalrevikMasterDiscovered(jalrevikMasterDevice.getFriendlyName());
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onJalrevikMasterDiscovered, friendly name: " + jalrevikMasterDevice.getFriendlyName(), e);
			}
		}

		@Override
		public void onJalrevikMasterLost(com.jalrevik.control.api.common.type.Device jalrevikMasterDevice) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onJalrevikMasterLost" +
					" - jalrevikMasterDevice: " + DebugUtils.deviceAsString(jalrevikMasterDevice));
			
			try {
				// Only the friendly name is sent, matching the discovered event.
				listener.onJalrevikMasterLost(jalrevikMasterDevice.getFriendlyName());
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onJalrevikMasterLost, friendly name: " + jalrevikMasterDevice.getFriendlyName(), e);
			}
		}

		@Override
		public void onUnregisteredJalrevikMasterDiscovered(com.jalrevik.control.api.common.type.Device unregisteredJalrevikMasterDevice) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onUnregisteredJalrevikMasterDiscovered" +
					" - unregisteredJalrevikMasterDevice: " + DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice));
			
			try {
				// Unregistered masters are reported to the client the same way, by friendly name
				// only.
				listener.onUnregisteredJalrevikMasterDiscovered(unregisteredJalrevikMasterDevice.getFriendlyName());
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onUnregisteredJalrevikMasterDiscovered, friendly name: " + 
						unregisteredJalrevikMasterDevice.getFriendlyName(), e);
			}
		}

		@Override
		public void onUnregisteredJalrevikMasterLost(com.jalrevik.control.api.common.type.Device unregisteredJalrevikMasterDevice) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onUnregisteredJalrevikMasterLost" +
					" - unregisteredJalrevikMasterDevice: " + DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice));
			
			try {
				listener.onUnregisteredJalrevikMasterLost(unregisteredJalrevikMasterDevice.getFriendlyName());
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onUnregisteredJalrevikMasterLost, friendly name: " + 
						unregisteredJalrevikMasterDevice.getFriendlyName(), e);
			}
		}

		@Override
		public void onNetworkClientStarting(boolean isRestart, boolean isRenew) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onNetworkClientStarting" +
					" - isRestart: " + isRestart + ", isRenew: " + isRenew);
			
			try {
				// The flags are forwarded unchanged.
				listener.onNetworkClientStarting(isRestart, isRenew);
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onNetworkClientStarting, isRestart: " + isRestart + ", isRenew:" + isRenew , e);
			}
		}

		@Override
		public void onNetworkClientStarted(boolean isRestart, boolean isRenew, com.jalrevik.control.api.common.type.Device jalrevikMasterDevice) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onNetworkClientStarted" +
					" - isRestart: " + isRestart + ", isRenew: " + isRenew + ", jalrevikMasterDevice: " + (jalrevikMasterDevice != null ? DebugUtils.deviceAsString(jalrevikMasterDevice) : "null"));
			
			try {
				// When there is no master device the client receives the literal string "null"
				// rather than a null value, so a client test must compare against that text.
				listener.onNetworkClientStarted(isRestart, isRenew, (jalrevikMasterDevice != null ? jalrevikMasterDevice.getFriendlyName() : "null"));
				
			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onNetworkClientStarted" +
						", isRestart: " + isRestart + ", isRenew:" + isRenew + ", master friendly name: " + (jalrevikMasterDevice != null ? jalrevikMasterDevice.getFriendlyName() : "null") , e);
			}
		}

		@Override
		public void onNetworkClientStopping(boolean isRestart, boolean isRenew, boolean isConnected) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onNetworkClientStopping" +
					" - isRestart: " + isRestart + ", isRenew: " + isRenew + ", isConnected: " + isConnected);

			try {
				// The three flags pass through unchanged, so the client can make the same
				// restart-or-renew distinction the internal listener logs.
				listener.onNetworkClientStopping(isRestart, isRenew, isConnected);

			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onNetworkClientStopping" +
						", isRestart: " + isRestart + ", isRenew:" + isRenew + ", isConnected: " + isConnected , e);
			}
		}

		@Override
		public void onNetworkClientStopped(boolean isRestart, boolean isRenew, boolean isConnected) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onNetworkClientStopped" +
					" - isRestart: " + isRestart + ", isRenew: " + isRenew + ", isConnected: " + isConnected);

			try {
				listener.onNetworkClientStopped(isRestart, isRenew, isConnected);

			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onNetworkClientStopped" +
						", isRestart: " + isRestart + ", isRenew:" + isRenew + ", isConnected: " + isConnected , e);
			}	
		}

		@Override
		public void onNetworkClientLifecycleError(Exception e, JalrevikNetworkListener.LIFECYCLE_EVENT lifecycleEvent) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onNetworkClientLifecycleError" +
					" - lifecycleEvent: " + lifecycleEvent + ", e: " + e);
			
			try {
				// The exception is reduced to its message, which may be null, and the event is
				// converted to its int constant.
				listener.onNetworkClientLifecycleError(e.getMessage(), convertLifecycleEvent(lifecycleEvent));

			} catch (RemoteException e1) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onNetworkClientLifecycleError" +
						", lifecycleEvent: " + lifecycleEvent + ", e: " + e , e1);
			}
		}

		@Override
		public void onNetworkManagerStarting() {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onNetworkManagerStarting");
			
			try {
				// The manager lifecycle events carry no arguments and are forwarded as is.
				listener.onNetworkManagerStarting();

			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onNetworkManagerStarting" , e);
			}
		}

		@Override
		public void onNetworkManagerStarted() {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onNetworkManagerStarted");
			
			try {
				listener.onNetworkManagerStarted();

			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onNetworkManagerStarted", e);
			}
		}

		@Override
		public void onNetworkManagerStopping() {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onNetworkManagerStopping");
			
			try {
				listener.onNetworkManagerStopping();

			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onNetworkManagerStopping", e);
			}
		}

		@Override
		public void onNetworkManagerStopped(boolean isShutdown) {
			Log.d("Jalrevik-RemoteService", "IRemoteJalrevikServiceImpl._JalrevikNetworkListener.onNetworkManagerStopped" +
					" - isShutdown: " + isShutdown);
			
			try {
				// The shutdown flag is forwarded unchanged.
				listener.onNetworkManagerStopped(isShutdown);

			} catch (RemoteException e) {
				Log.e("Jalrevik-RemoteService", "An error occurred calling onNetworkManagerStopped - isShutdown: " + isShutdown, e);
			}
		}

		/**
		 * Returns CONNECTION_TYPE_NOT_DEFINED for null and for any enum value not listed; for
		 * example WIFI becomes CONNECTION_TYPE_WIFI.
		 */
		private int convertConnectionType(AndroidConnectivityMonitor.CONNECTION_TYPE connectionType) {
			int aidlConnectionType = RemoteConstants.CONNECTION_TYPE_NOT_DEFINED; // unknown or missing connection type
			
			if (connectionType != null) {
				switch (connectionType) {
					case ETHERNET: aidlConnectionType = RemoteConstants.CONNECTION_TYPE_ETHERNET; break;
					case WIFI: aidlConnectionType = RemoteConstants.CONNECTION_TYPE_WIFI; break;
					case MOBILE: aidlConnectionType = RemoteConstants.CONNECTION_TYPE_MOBILE; break;
					case WIMAX: aidlConnectionType = RemoteConstants.CONNECTION_TYPE_WIMAX; break; 
				}
			}
			
			return aidlConnectionType;
		}
		
		/**
		 * Each of the seven listed events maps to its own constant; null, or any value not listed,
		 * gives LIFECYCLE_EVENT_NOT_DEFINED.
		 */
		private int convertLifecycleEvent(JalrevikNetworkListener.LIFECYCLE_EVENT lifecycleEvent) {
			int aidlLifecycleEvent = RemoteConstants.LIFECYCLE_EVENT_NOT_DEFINED; // unknown or missing lifecycle event
			
			if (lifecycleEvent != null) {
				switch (lifecycleEvent) {
					case START: aidlLifecycleEvent = RemoteConstants.LIFECYCLE_EVENT_START; break;
					case RESTART_START: aidlLifecycleEvent = RemoteConstants.LIFECYCLE_EVENT_RESTART_START; break;
					case RENEW_START: aidlLifecycleEvent = RemoteConstants.LIFECYCLE_EVENT_RENEW_START; break;
					case STOP: aidlLifecycleEvent = RemoteConstants.LIFECYCLE_EVENT_STOP; break;
					case RESTART_STOP: aidlLifecycleEvent = RemoteConstants.LIFECYCLE_EVENT_RESTART_STOP; break;
					case RENEW_STOP: aidlLifecycleEvent = RemoteConstants.LIFECYCLE_EVENT_RENEW_STOP; break;
					case SHUTDOWN: aidlLifecycleEvent = RemoteConstants.LIFECYCLE_EVENT_SHUTDOWN; break;
				}
			}
			
			return aidlLifecycleEvent;
		}
	}
}
