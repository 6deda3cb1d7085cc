package com.jalrevik.android.app.service.net.client.standalone;

import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.client.rest.JalrevikRestClient;
import com.jalrevik.android.app.service.net.upnp.JalrevikUPnPClient;
import com.jalrevik.control.api.common.type.ChannelMetadata;
import com.jalrevik.control.api.common.type.CurrentShift;
import com.jalrevik.control.api.common.type.Device;

import java.util.Set;

/**
 * Polls the cloud over defined intervals to discover devices and then wire up the relevant
 * virtualised devices in the UPnP stack.
 * 
 */
public final class CloudDevicePoller {
	
	
	/**
	 * The current poll interval (approximately) that is used.
	 */
	private static final int REFRESH_MILLIS = 10000;
	

	/**
	 * The worker re-polls until the UPnP stack matches the cached shifts and channels, then exits
	 * on its own.
	 */
	private JalrevikRestClient restClient;
	private JalrevikUPnPClient upnpClient;
	private VirtualisedDeviceManager virtualisedDeviceManager;
	/**
	 * These caches are shared references, not copies. hasDelta reads them on every loop, so
	 * changes made by their owner are picked up.
	 */
	private Set<CurrentShift> currentShiftsCache;
	private Set<ChannelMetadata> currentChannelsCache;
	private volatile Thread workerThread;
	/**
	 * Volatile lets the worker see stop() without taking the monitor.
	 */
	private volatile boolean isRunning;
	
	
	/**
	 * Constructs a cloud device poller to perform the discovery and wiring up of virtualised
	 * devices in the UPnP stack.
	 * <br/><br/>
	 * @param restClient the {@link JalrevikRestClient} instance
	 * @param upnpClient the {@link JalrevikUPnPClient} instance
	 * @param virtualisedDeviceManager the {@link VirtualisedDeviceManager} instance
	 * @param currentShiftsCache the cache of current shifts
	 * @param currentChannelsCache the cache of current channels
	 */
	CloudDevicePoller(final JalrevikRestClient restClient,
					  final JalrevikUPnPClient upnpClient,
					  final VirtualisedDeviceManager virtualisedDeviceManager,
					  final Set<CurrentShift> currentShiftsCache,
					  final Set<ChannelMetadata> currentChannelsCache) {
		
		super();
		
		
		Log.i("Jalrevik-NetService", "CloudDevicePoller.constructor"
			                     + " - restClient: "
			                     + restClient
			                     + ", upnpClient: "
			                     + upnpClient
			                     + ", virtualisedDeviceManager: "
			                     + virtualisedDeviceManager
			                     + ", currentShiftsCache: "
			                     + currentShiftsCache
			                     + ", currentChannelsCache: "
			                     + currentChannelsCache);
		
		
		this.restClient = restClient;
		this.upnpClient = upnpClient;
		this.virtualisedDeviceManager = virtualisedDeviceManager;
		this.currentShiftsCache = currentShiftsCache;
		this.currentChannelsCache = currentChannelsCache;
		
	}
	
	
	/**
	 * Starts the polling.
	 * <br/><br/>
	 */
	synchronized void start() {
		
		// If the loop ended because no delta remained, this flag is still true, but the worker is
		// no longer alive, so a new worker is started.
		if (!isRunning()) {

			workerThread = new Thread(new DevicePollerThread());

			// A daemon thread does not keep the process alive on shutdown.
			workerThread.setDaemon(true);

			// Set before the thread starts so its first loop test sees true.
			isRunning = true;

			workerThread.start();

			Log.i("Jalrevik-NetService", "CloudDevicePoller.start - starting thread...");
			
		}
		
	}
	
	
	/**
	 * Stops the polling.
	 * <br/><br/>
	 */
	synchronized void stop() {
		
		if (isRunning) {

			isRunning = false;

			// The interrupt cuts the 10000 ms sleep short, and the loop condition then reads the
			// cleared flag and exits.
			workerThread.interrupt();

			Log.i("Jalrevik-NetService", "CloudDevicePoller.stop - stopping thread...");
			
		}
		
	}
	
	
	/**
	 * Determines whether the polling is running or not
	 * <br/><br/>
	 * @return true if the polling is running or false otherwise
	 */
	synchronized boolean isRunning() {
		
		// This can be false while the flag is true, once the worker has finished because no delta
		// remained.
		return (isRunning && workerThread.isAlive());
		
	}
	
	
	@Override
	public String toString() {
		
		return ("[restClient=" + restClient
				+ ",upnpClient=" + upnpClient
				+ ",virtualisedDeviceManager=" + virtualisedDeviceManager
				+ ",isRunning=" + isRunning
			    + "]");
		
	}
	
	
	// *************************************************************************
	// **                           INTERNAL METHODS                          **
	// *************************************************************************
	
	
	/**
	 * Determines whether a delta to be processed exists between the current device/service/virtual device UPnP stack
	 * and the latest retrieved list of shifts and channels from the cloud.
	 * <br/><br/>
	 * @return true if a delta exists or false otherwise
	 */
	private boolean hasDelta() {
		
		// Calculate the delta between the current list of shifts and channels in the system versus the
		// latest list obtained directly from the cloud
		Set<String> missingCloudShiftUUIDsToAdd = virtualisedDeviceManager.calculateMissingShiftUUIDs(currentShiftsCache);
		// A delta exists if any of the four sets is non-empty. For example, one missing shift UUID
		// with the other three sets empty still counts as a delta.
		Set<String> redundantCloudShiftUUIDs = virtualisedDeviceManager.calculateRedundantShiftUUIDs(currentShiftsCache);
		Set<String> missingCloudChannelIDsToAdd = virtualisedDeviceManager.calculateMissingChannelIDs(currentChannelsCache);
		Set<String> redundantCloudChannelIDs = virtualisedDeviceManager.calculateRedundantChannelIDs(currentChannelsCache);
		
		boolean hasDelta;
		
		
		if (missingCloudShiftUUIDsToAdd.isEmpty() && redundantCloudShiftUUIDs.isEmpty() &&
			missingCloudChannelIDsToAdd.isEmpty() && redundantCloudChannelIDs.isEmpty()) {

			Log.i("Jalrevik-NetService", "CloudDevicePoller.hasDelta"
					                 + " - no deltas - nothing to do");
			
			hasDelta = false;
			
		}
		else {

			if (!missingCloudShiftUUIDsToAdd.isEmpty()) {
				
				Log.i("Jalrevik-NetService", "CloudDevicePoller.hasDelta"
				                         + " - missing shift UUIDs: "
						                 + missingCloudShiftUUIDsToAdd);
				
			}
			
			
			if (!redundantCloudShiftUUIDs.isEmpty()) {
				
				Log.i("Jalrevik-NetService", "CloudDevicePoller.hasDelta"
				                         + " - redundant shift UUIDs: "
				                         + redundantCloudShiftUUIDs);
				
			}
			
			
			if (!missingCloudChannelIDsToAdd.isEmpty()) {
				
				Log.i("Jalrevik-NetService", "CloudDevicePoller.hasDelta"
						                 + " - missing channel IDs: "
						                 + missingCloudChannelIDsToAdd);
				
			}
			
			
			if (!redundantCloudChannelIDs.isEmpty()) {
				
				Log.i("Jalrevik-NetService", "CloudDevicePoller.hasDelta"
						                 + " - redundant channel IDs: "
						                 + redundantCloudChannelIDs);
				
			}

			hasDelta = true;
			
		}
		
		
		return hasDelta;
		
	}
	
	
	// *************************************************************************
	// **                        INNER CLASS: THREAD                          **
	// *************************************************************************
	
	
	/**
	 * The device poller that runs until it is stopped or no delta remains, and waits (sleeps)
	 * for the configured number of milliseconds between each poll attempt.
	 * <br/><br/>
	 */
	private class DevicePollerThread
	implements Runnable {
		
		
		/**
		 * Constructs the poller runnable.
		 * <br/><br/>
		 */
		DevicePollerThread() {
			
			super();
			
		}
		
		
		@Override
		public void run() {
			
			Set<Device> cloudDevices = null;
			Set<Device> shiftDevicesToVirualise = null;
			Set<Device> shiftDevicesToTearDown = null;
			Set<Device> channelDevicesToVirtualise = null;
			Set<Device> channelDevicesToTearDown = null;
			
			
			Log.d("Jalrevik-NetService", "CloudDevicePoller.DevicePollerThread.run - start main poller loop");
			
			
			// Each cycle does one sync pass and then sleeps about 10000 ms. The check comes before
			// every pass, so a run with no delta at the start does no REST call at all.
			while (isRunning && workerThread == Thread.currentThread() && hasDelta()) {
			
				try {
				
					try {
					
						Log.i("Jalrevik-NetService", "CloudDevicePoller.DevicePollerThread.run - calling get devices...");
						
						// One fetch feeds all four calculations, which run in a fixed order: add
						// shifts, remove shifts, add channels, remove channels.
						cloudDevices = restClient.getMediaSources();
						
						Log.i("Jalrevik-NetService", "CloudDevicePoller.DevicePollerThread.run"
							                     + " - retrieved cloud devices: "
							                     + DebugUtils.deviceCollectionAsString(cloudDevices));
						
						
						shiftDevicesToVirualise = virtualisedDeviceManager.calculateShiftDevicesToAdd(cloudDevices);
						
						Log.i("Jalrevik-NetService", "CloudDevicePoller.DevicePollerThread.run"
							                     + " - shift devices to virtualise: "
							                     + DebugUtils.deviceCollectionAsString(shiftDevicesToVirualise));
						
						
						if (!shiftDevicesToVirualise.isEmpty()) {
						
							virtualisedDeviceManager.virtualiseShiftDevices(shiftDevicesToVirualise);
							
						}
						
						
						shiftDevicesToTearDown = virtualisedDeviceManager.calculateShiftDevicesToRemove(cloudDevices);
						
						Log.i("Jalrevik-NetService", "CloudDevicePoller.DevicePollerThread.run"
							                     + " - shift devices to tear down: "
							                     + DebugUtils.deviceCollectionAsString(shiftDevicesToTearDown));
						
						
						if (!shiftDevicesToTearDown.isEmpty()) {
						
							virtualisedDeviceManager.teardownShiftDevices(shiftDevicesToTearDown);
							
						}
						
						
						channelDevicesToVirtualise = virtualisedDeviceManager.calculateChannelDevicesToAdd(cloudDevices);
						
						Log.i("Jalrevik-NetService", "CloudDevicePoller.DevicePollerThread.run"
							                     + " - channel devices to virtualise: "
							                     + DebugUtils.deviceCollectionAsString(channelDevicesToVirtualise));
						
						
						if (!channelDevicesToVirtualise.isEmpty()) {
						
							virtualisedDeviceManager.virtualiseChannelDevices(channelDevicesToVirtualise);
							
						}
						
						
						channelDevicesToTearDown = virtualisedDeviceManager.calculateChannelDevicesToRemove(cloudDevices);
						
						Log.i("Jalrevik-NetService", "CloudDevicePoller.DevicePollerThread.run"
							                     + " - channel devices to tear down: "
							                     + DebugUtils.deviceCollectionAsString(channelDevicesToTearDown));
						
						
						if (!channelDevicesToTearDown.isEmpty()) {
						
							virtualisedDeviceManager.teardownChannelDevices(channelDevicesToTearDown);
							
						}
					
					}
					catch (Exception e) {
						
						Log.e("Jalrevik-NetService", "CloudDevicePoller.DevicePollerThread.run"
												 + " - an error occurred trying to get the media sources", e);
						
					}
					
					
					Log.d("Jalrevik-NetService", "CloudDevicePoller.DevicePollerThread.run"
						                     + " - before sleep for millis: "
						                     + REFRESH_MILLIS);

					try {

						Thread.sleep(REFRESH_MILLIS);

					}
					catch (InterruptedException ie) {

						Log.d("Jalrevik-NetService", "CloudDevicePoller.DevicePollerThread.run - interrupted...");

					}

					Log.d("Jalrevik-NetService", "CloudDevicePoller.DevicePollerThread.run - after sleep");
				
				}
				catch (Exception e) {
					
					Log.e("Jalrevik-NetService", "CloudDevicePoller.DevicePollerThread.run"
							                 + " - an error occurred in the main poller thread loop", e);
					
				}
				
			}
			
			
			Log.i("Jalrevik-NetService", "CloudDevicePoller.DevicePollerThread.run - shutdown");
			
		}
		
		
	}

}
