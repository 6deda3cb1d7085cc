package com.jalrevik.upnp;

import com.jalrevik.upnp.client.UPnPDeviceListener;
import com.jalrevik.upnp.driver.Device;
import com.jalrevik.upnp.driver.UpnpCoreImpl;
import com.jalrevik.upnp.driver.UpnpListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;

/**
 * The driver's device table. SSDP tells it of root devices found and lost; for each one found it
 * reads the description and SCPDs and adds the device and its embedded devices. The devices the
 * driver hosts are in it too; their own announcements, heard back, are not read again.
 */
public class UPnPDeviceTrackerImpl implements UPnPDeviceTracker, UpnpListener {

    private final Map<String, UPnPDevice> devices = Collections.synchronizedMap(new LinkedHashMap<String, UPnPDevice>());
    private final Map<String, List<String>> embedded = Collections.synchronizedMap(new LinkedHashMap<String, List<String>>());
    private final Map<String, UPnPDevice> localDevices = Collections.synchronizedMap(new LinkedHashMap<String, UPnPDevice>());
    private final List<UPnPDeviceListener> listeners = new CopyOnWriteArrayList<UPnPDeviceListener>();
    private UPnPClientEventHandlerImpl eventHandler;
    private UpnpCoreImpl core;

    public UPnPDeviceTrackerImpl(UPnPClientEventHandlerImpl eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * The SSDP layer whose found and lost devices this tracker follows.
     */
    void setCore(UpnpCoreImpl core) {
        this.core = core;
    }

    @Override
    public void addDeviceListener(UPnPDeviceListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeDeviceListener(UPnPDeviceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public UPnPDevice getDevice(String uuid) {
        UPnPDevice device = localDevices.get(uuid);
        return device != null ? device : devices.get(uuid);
    }

    @Override
    public List<UPnPDevice> getDevices(String type) {
        List<UPnPDevice> all = new ArrayList<UPnPDevice>();
        synchronized (localDevices) {
            all.addAll(localDevices.values());
        }
        synchronized (devices) {
            all.addAll(devices.values());
        }
        List<UPnPDevice> matching = new ArrayList<UPnPDevice>();
        for (UPnPDevice device : all) {
            Object deviceType = device.getDescriptions(null).get(UPnPDevice.TYPE);
            if (type == null || (deviceType != null && deviceType.toString().startsWith(type))) {
                matching.add(device);
            }
        }
        return matching;
    }

    @Override
    public UPnPService getDeviceService(String serviceId, String uuid) {
        UPnPDevice device = getDevice(uuid);
        return device == null ? null : device.getService(serviceId);
    }

    /**
     * A device the driver now hosts.
     */
    void addLocalDevice(String udn, UPnPDevice device) {
        localDevices.put(udn, device);
        notifyListeners(device, true);
    }

    void removeLocalDevice(String udn) {
        UPnPDevice device = localDevices.remove(udn);
        if (device != null) {
            notifyListeners(device, false);
        }
    }

    boolean isLocalDevice(String udn) {
        return localDevices.containsKey(udn);
    }

    /**
     * Reads the device's description; a device whose description cannot be read is left out, and
     * so is one that SSDP has lost again while it was being read (found and lost are told on
     * threads of their own, so they may come in either order).
     */
    @Override
    public void deviceFound(Device device) {
        if (isLocalDevice(device.getUrn())) {
            return;
        }
        List<RemoteUPnPDevice> found;
        try {
            found = RemoteUPnPDevice.load(device.getLocation());
        } catch (Exception e) {
            BaseDriver.logWarn("Unable to read the description of " + device, e);
            return;
        }
        synchronized (this) {
            if (embedded.containsKey(device.getUrn()) || (core != null && !core.isKnownDevice(device.getUrn()))) {
                return;
            }
            List<String> udns = new ArrayList<String>();
            for (RemoteUPnPDevice remote : found) {
                remote.setDiscoveryIp(device.getDiscoveryIp());
                udns.add(remote.getUdn());
                devices.put(remote.getUdn(), remote);
            }
            embedded.put(device.getUrn(), udns);
        }
        BaseDriver.logInfo("Found " + found);
        for (RemoteUPnPDevice remote : found) {
            notifyListeners(remote, true);
        }
    }

    @Override
    public void deviceLost(Device device) {
        List<String> udns;
        List<UPnPDevice> lostDevices = new ArrayList<UPnPDevice>();
        synchronized (this) {
            udns = embedded.remove(device.getUrn());
            if (udns == null) {
                return;
            }
            for (String udn : udns) {
                lostDevices.add(devices.remove(udn));
            }
        }
        for (int i = 0; i < udns.size(); i++) {
            String udn = udns.get(i);
            UPnPDevice lost = lostDevices.get(i);
            eventHandler.deviceLost(udn);
            if (lost != null) {
                BaseDriver.logInfo("Lost " + lost);
                notifyListeners(lost, false);
            }
        }
    }

    private void notifyListeners(UPnPDevice device, boolean discovered) {
        for (UPnPDeviceListener listener : listeners) {
            try {
                if (discovered) {
                    listener.deviceDiscovered(device);
                } else {
                    listener.deviceLost(device);
                }
            } catch (RuntimeException e) {
                BaseDriver.logWarn("Device listener " + listener + " failed on " + device, e);
            }
        }
    }
}
