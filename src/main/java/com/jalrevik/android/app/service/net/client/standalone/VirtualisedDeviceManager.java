package com.jalrevik.android.app.service.net.client.standalone;

import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.virtual.VirtualMediaSourceUPnPDevice;
import com.jalrevik.android.app.service.net.upnp.JalrevikUPnPClient;
import com.jalrevik.control.api.common.type.ChannelMetadata;
import com.jalrevik.control.api.common.type.CurrentShift;
import com.jalrevik.control.api.common.type.Device;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps two maps of the devices this manager has virtualised, so callers can diff them against
 * cloud state. Shift devices are keyed by device UUID and channel devices by channel ID, but the
 * UPnP client is always keyed by device UUID.
 */
public final class VirtualisedDeviceManager
{
	private JalrevikUPnPClient	upnpClient;
	// Shift UUID to shift UPnP device
	private Map<String, Device>	virtualisedShiftDevices;
	// Channel ID to Channel UPnP device
	private Map<String, Device>	virtualisedChannelDevices;
	
	

	public VirtualisedDeviceManager(JalrevikUPnPClient upnpClient)
	{
		this.upnpClient = upnpClient;
		// Insertion-ordered maps, so every calculated set lists existing devices in the order they
		// were virtualised. Single map calls are synchronized, but iterating a key set is not
		// covered by that lock.
		this.virtualisedShiftDevices = Collections.synchronizedMap(new LinkedHashMap<String, Device>());
		this.virtualisedChannelDevices = Collections.synchronizedMap(new LinkedHashMap<String, Device>());
	}

	/*
	 * ============= Shift Caching ============= * *
	 */

	/**
	 * Determine which of the Device UUIDs for the input set of current shifts
	 * are missing from our local device UPnP virtualisation
	 * 
	 * @param currentShiftsCache
	 * @return
	 */
	public Set<String> calculateMissingShiftUUIDs(Set<CurrentShift> currentShiftsCache)
	{
		// A LinkedHashSet keeps the input order and drops duplicates. Two shifts on the same
		// device UUID yield one entry.
		Set<String> missingShiftUUIDs = new LinkedHashSet<String>();

		for (CurrentShift currentShift : currentShiftsCache)
		{
			if (!virtualisedShiftDevices.keySet().contains(currentShift.getDeviceUUID()))
			{
				Log.i("Jalrevik-NetService",
						"VirtualisedDeviceManager.calculateMissingShiftUUIDs - missing: " + "not virtualised locally: "
								+ DebugUtils.currentShiftAsString(currentShift));
				missingShiftUUIDs.add(currentShift.getDeviceUUID());
			}
		}

		return missingShiftUUIDs;
	}

	/**
	 * Determine which of the Device UUIDs for the input set of current shifts
	 * are redundant - i.e: virtualised locally but not in the input set
	 * 
	 * @param currentShiftsCache
	 * @return
	 */
	public Set<String> calculateRedundantShiftUUIDs(Set<CurrentShift> currentShiftsCache)
	{
		// With an empty input set, every virtualised shift UUID is returned as redundant.
		Set<String> redundantShiftUUIDs = new LinkedHashSet<String>();

		for (String existingDeviceUUID : virtualisedShiftDevices.keySet())
		{
			boolean isFound = false;
			for (CurrentShift currentShift : currentShiftsCache)
			{
				if (currentShift.getDeviceUUID().equals(existingDeviceUUID))
				{
					isFound = true;
					break;
				}
			}

			if (!isFound)
			{
				Log.i("Jalrevik-NetService",
						"VirtualisedDeviceManager.calculateRedundantShiftUUIDs - redundant: " + "virtualised locally: "
								+ DebugUtils.deviceAsString(virtualisedShiftDevices.get(existingDeviceUUID)));
				redundantShiftUUIDs.add(existingDeviceUUID);
			}
		}

		return redundantShiftUUIDs;
	}

	/**
	 * Determine which of the Devices for the input set of cloud devices are new
	 * Shift devices and need to be virtualised
	 * 
	 * @param cloudDevices
	 * @return
	 */
	public Set<Device> calculateShiftDevicesToAdd(Set<Device> cloudDevices)
	{

		Set<Device> shiftDevicesToAdd = new LinkedHashSet<Device>();

		for (Device cloudDevice : cloudDevices)
		{
			// Only shared devices become shift devices. Devices that are not shared are ignored
			// here, even when their UUID is not yet virtualised.
			if (cloudDevice.isShared() && !virtualisedShiftDevices.containsKey(cloudDevice.getUUID()))
			{
				Log.i("Jalrevik-NetService",
						"VirtualisedDeviceManager.calculateShiftDevicesToAdd - shift device to virtualise: "
								+ DebugUtils.deviceAsString(cloudDevice));
				shiftDevicesToAdd.add(cloudDevice);
			}
		}

		return shiftDevicesToAdd;
	}

	/**
	 * Determine which of the Devices for the input set of cloud devices are now
	 * stale and can be torn down
	 * 
	 * @param cloudDevices
	 * @return
	 */
	public Set<Device> calculateShiftDevicesToRemove(Set<Device> cloudDevices)
	{
		Set<Device> shiftDevicesToRemove = new LinkedHashSet<Device>();

		for (String existingDeviceUUID : virtualisedShiftDevices.keySet())
		{
			boolean isFound = false;
			for (Device cloudDevice : cloudDevices)
			{
				// A device still in the cloud set but no longer shared does not count as found, so
				// its shift virtualisation is torn down.
				if (cloudDevice.isShared() && cloudDevice.getUUID().equals(existingDeviceUUID))
				{
					isFound = true;
					break;
				}
			}

			if (!isFound)
			{
				Log.i("Jalrevik-NetService",
						"VirtualisedDeviceManager.calculateShiftDevicesToRemove - shift device to tear down: "
								+ DebugUtils.deviceAsString(virtualisedShiftDevices.get(existingDeviceUUID)));
				// Returns the stored Device rather than the cloud copy, so teardown uses the UUID
				// the device was virtualised with.
				shiftDevicesToRemove.add(virtualisedShiftDevices.get(existingDeviceUUID));
			}
		}

		return shiftDevicesToRemove;
	}

	/**
	 * Create the virtualisations for the input set of Shift Devices
	 * 
	 * @param shiftDevicesToVirtualise
	 */

	public void virtualiseShiftDevices(Set<Device> shiftDevicesToVirtualise)
	{

		// Each device is handled on its own, so one failure does not stop the rest of the set.
		for (Device shiftDeviceToVirtualise : shiftDevicesToVirtualise)
		{
			Log.i("Jalrevik-NetService",
					"VirtualisedDeviceManager.virtualiseShiftDevices - virtualising " + "shift device: "
							+ DebugUtils.deviceAsString(shiftDeviceToVirtualise));

			try
			{
				String uuid = shiftDeviceToVirtualise.getUUID();
				VirtualMediaSourceUPnPDevice virtualShiftDevice = new VirtualMediaSourceUPnPDevice(
						shiftDeviceToVirtualise);
				upnpClient.addVirtualisedDevice(uuid, virtualShiftDevice, shiftDeviceToVirtualise);
				// Recorded only after the client accepted the device. If the add throws, the map
				// stays unchanged, so the device shows up again as "to add" on the next
				// calculation.
				virtualisedShiftDevices.put(uuid, shiftDeviceToVirtualise);
			}
			catch (Exception e)
			{
				Log.e(
						"Jalrevik-NetService",
						"VirtualisedDeviceManager.virtualiseShiftDevices - an error occurred creating "
								+ "the virtualisation for shift device: "
								+ DebugUtils.deviceAsString(shiftDeviceToVirtualise), e);
			}
		}
	}

	/**
	 * Teardown all virtualisations associated with the input set of Shift
	 * Devices
	 * 
	 * @param shiftDevicesToRemove
	 */

	public void teardownShiftDevices(Set<Device> shiftDevicesToRemove)
	{
		for (Device shiftDeviceToRemove : shiftDevicesToRemove)
		{
			Log.i("Jalrevik-NetService",
					"VirtualisedDeviceManager.teardownShiftDevices - tearing down " + "shift device: "
							+ DebugUtils.deviceAsString(shiftDeviceToRemove));

			try
			{
				String uuid = shiftDeviceToRemove.getUUID();
				upnpClient.removeVirtualisedDevice(uuid);
				// Removed from the map only after the client removal returns. On failure the entry
				// stays, so the next calculation lists it for teardown again.
				virtualisedShiftDevices.remove(uuid);
			}
			catch (Exception e)
			{
				Log.e(
						"Jalrevik-NetService",
						"VirtualisedDeviceManager.teardownShiftDevices - an error occurred removing "
								+ "the virtualisation for shift device: "
								+ DebugUtils.deviceAsString(shiftDeviceToRemove), e);
			}
		}
	}

	/*
	 * ============= Channel Caching ============= * *
	 */

	/**
	 * Determine which of the Channel IDs for the input set of channel metadata
	 * are missing from our local device UPnP virtualisation
	 * 
	 * @param currentChannelsCache
	 * @return
	 */
	public Set<String> calculateMissingChannelIDs(Set<ChannelMetadata> currentChannelsCache)
	{
		Set<String> missingChannelIDs = new LinkedHashSet<String>();

		for (ChannelMetadata channelMetadata : currentChannelsCache)
		{
			// Channel devices are tracked by booster ID here, compared against the channel ID keys
			// stored when a channel is virtualised.
			if (!virtualisedChannelDevices.keySet().contains(channelMetadata.getBoosterId()))
			{
				Log.i("Jalrevik-NetService",
						"VirtualisedDeviceManager.calculateMissingChannelIDs - missing: "
								+ "not virtualised locally: " + DebugUtils.channelMetadataAsString(channelMetadata));
				missingChannelIDs.add(channelMetadata.getBoosterId());
			}
		}

		return missingChannelIDs;
	}

	/**
	 * Determine which of the Channel IDs for the input set of channel metadata
	 * are redundant - i.e: virtualised locally but not in the input set
	 * 
	 * @param currentChannelsCache
	 * @return
	 */
	public Set<String> calculateRedundantChannelIDs(Set<ChannelMetadata> currentChannelsCache)
	{
		Set<String> redundantChannelIDs = new LinkedHashSet<String>();

		for (String existingChannelId : virtualisedChannelDevices.keySet())
		{
			boolean isFound = false;
			for (ChannelMetadata channelMetadata : currentChannelsCache)
			{
				if (channelMetadata.getBoosterId().equals(existingChannelId))
				{
					isFound = true;
					break;
				}
			}

			if (!isFound)
			{
				Log.i("Jalrevik-NetService",
						"VirtualisedDeviceManager.calculateRedundantChannelIDs - redundant: "
								+ "virtualised locally: "
								+ DebugUtils.deviceAsString(virtualisedChannelDevices.get(existingChannelId)));
				redundantChannelIDs.add(existingChannelId);
			}
		}

		return redundantChannelIDs;
	}

	/**
	 * Determine which of the Devices for the input set of cloud devices are new
	 * channel devices and need to be virtualised
	 * 
	 * @param cloudDevices
	 * @return
	 */
	public Set<Device> calculateChannelDevicesToAdd(Set<Device> cloudDevices)
	{

		Set<Device> channelDevicesToAdd = new LinkedHashSet<Device>();

		for (Device cloudDevice : cloudDevices)
		{
			// Only channel devices count, and their channel ID is checked rather than their UUID.
			if (cloudDevice.isChannel() && !virtualisedChannelDevices.containsKey(cloudDevice.getChannelId()))
			{
				Log.i("Jalrevik-NetService",
						"VirtualisedDeviceManager.calculateChannelDevicesToAdd - channel device to virtualise: "
								+ DebugUtils.deviceAsString(cloudDevice));
				channelDevicesToAdd.add(cloudDevice);
			}
		}

		return channelDevicesToAdd;
	}

	/**
	 * Determine which of the Devices for the input set of cloud devices are now
	 * stale and can be torn down
	 * 
	 * @param cloudDevices
	 * @return
	 */
	public Set<Device> calculateChannelDevicesToRemove(Set<Device> cloudDevices)
	{
		Set<Device> channelDevicesToRemove = new LinkedHashSet<Device>();

		for (String existingChannelId : virtualisedChannelDevices.keySet())
		{
			boolean isFound = false;
			for (Device cloudDevice : cloudDevices)
			{
				if (cloudDevice.isChannel() && cloudDevice.getChannelId().equals(existingChannelId))
				{
					isFound = true;
					break;
				}
			}

			if (!isFound)
			{
				Log.i("Jalrevik-NetService",
						"VirtualisedDeviceManager.calculateChannelDevicesToRemove - channel device to tear down: "
								+ DebugUtils.deviceAsString(virtualisedChannelDevices.get(existingChannelId)));
				// Returns the stored Device so teardown can reach both its UUID, for the client,
				// and its channel ID, for the map.
				channelDevicesToRemove.add(virtualisedChannelDevices.get(existingChannelId));
			}
		}

		return channelDevicesToRemove;
	}

	/**
	 * Create the virtualisations for the input set of Channel Devices
	 * 
	 * @param channelDevicesToVirtualise
	 * 
	 */

	public void virtualiseChannelDevices(Set<Device> channelDevicesToVirtualise)
	{

		for (Device channelDeviceToVirtualise : channelDevicesToVirtualise)
		{
			Log.i("Jalrevik-NetService",
					"VirtualisedDeviceManager.virtualiseChannelDevices - virtualising " + "channel device: "
							+ DebugUtils.deviceAsString(channelDeviceToVirtualise));

			try
			{
				VirtualMediaSourceUPnPDevice virtualChannelDevice = new VirtualMediaSourceUPnPDevice(
						channelDeviceToVirtualise);
				// The client is keyed by device UUID, while the local map below is keyed by
				// channel ID.
				upnpClient.addVirtualisedDevice(channelDeviceToVirtualise.getUUID(), virtualChannelDevice,
						channelDeviceToVirtualise);
				// Stored only after the client add succeeds, so a failed add is retried on the
				// next pass.
				virtualisedChannelDevices.put(channelDeviceToVirtualise.getChannelId(), channelDeviceToVirtualise);
			}
			catch (Exception e)
			{
				Log.e(
						"Jalrevik-NetService",
						"VirtualisedDeviceManager.virtualiseShiftDevices - an error occurred creating "
								+ "the virtualisation for shift device: "
								+ DebugUtils.deviceAsString(channelDeviceToVirtualise), e);
			}
		}
	}

	/**
	 * Teardown all virtualisations associated with the input set of Channel
	 * Devices
	 * 
	 * @param channelDevicesToRemove
	 */

	public void teardownChannelDevices(Set<Device> channelDevicesToRemove)
	{
		for (Device channelDeviceToRemove : channelDevicesToRemove)
		{
			Log.i("Jalrevik-NetService",
					"VirtualisedDeviceManager.teardownChannelDevices - tearing down " + "channel device: "
							+ DebugUtils.deviceAsString(channelDeviceToRemove));

			try
			{
				// The client removal uses the UUID and the map removal uses the channel ID. Both
				// must come from the same stored Device.
				upnpClient.removeVirtualisedDevice(channelDeviceToRemove.getUUID());
				virtualisedChannelDevices.remove(channelDeviceToRemove.getChannelId());
			}
			catch (Exception e)
			{
				Log.e(
						"Jalrevik-NetService",
						"VirtualisedDeviceManager.teardownChannelDevices - an error occurred removing "
								+ "the virtualisation for channel device: "
								+ DebugUtils.deviceAsString(channelDeviceToRemove), e);
			}
		}
	}

	/**
	 * Remove all virtual devices for every channel and shift
	 */
	public void removeAllVirtualisedDevices()
	{
		// When both maps are empty, the client is not called at all.
		if (virtualisedShiftDevices.size() > 0 || virtualisedChannelDevices.size() > 0)
		{
			// The client is cleared first. If it throws, the maps keep their entries.
			upnpClient.removeAllVirtualisedDevices();
			virtualisedShiftDevices.clear();
			virtualisedChannelDevices.clear();
		}
	}

	@Override
	public String toString()
	{
		return "[virtualisedShiftDevices=" + DebugUtils.deviceCollectionAsString(virtualisedShiftDevices.values())
				+ ",virtualisedChannelDevices="
				+ DebugUtils.deviceCollectionAsString(virtualisedChannelDevices.values()) + "]";
	}

}
