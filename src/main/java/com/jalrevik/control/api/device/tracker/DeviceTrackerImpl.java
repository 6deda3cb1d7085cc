package com.jalrevik.control.api.device.tracker;

import com.jalrevik.control.api.common.services.DeviceTracker;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceListener;
import com.jalrevik.control.api.common.util.DeviceFactory;
import com.jalrevik.control.api.common.util.LogUtil;
import com.jalrevik.upnp.UPnPDeviceTracker;
import com.jalrevik.upnp.client.UPnPDeviceListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.osgi.service.log.LogService;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;

public class DeviceTrackerImpl implements DeviceTracker, UPnPDeviceListener {

    private static LogService log;
    private UPnPDeviceTracker upnpDeviceTraker;
    private List<DeviceListener> listeners = Collections.synchronizedList(new ArrayList<DeviceListener>());
    private ExecutorService executor = Executors.newCachedThreadPool();

    public void startup() {
        upnpDeviceTraker.addDeviceListener(this);

    }

    public void shutdown() {
        if (upnpDeviceTraker != null)
            upnpDeviceTraker.removeDeviceListener(this);

        if (executor != null) {
            executor.shutdown();
            try {
                executor.awaitTermination(2000, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            finally {
                executor.shutdownNow();
            }

        }
    }

    /**
     * Synchronously retrieves the service proxy object. If no service can be
     * found because it does not exist anymore or it hasn't, yet, been
     * discovered, null is returned.
     * 
     * @param serviceId
     *            the service ID as defined in the SERVICE_ID UPnP device
     *            service property of the desired service object.
     * @param deviceUUID
     *            the devices uuid (unique identifier)
     * @return the service object, or null if no such service can be located
     */

    public UPnPService getDeviceService(String serviceId, String deviceUUID) {
        if (serviceId == null || deviceUUID == null) {
            throw new IllegalArgumentException("You must supply a serviceId and deviceUUID to call this method. ServiceId: "+serviceId+", deviceUUID: "+deviceUUID);
        }
        
        return upnpDeviceTraker.getDeviceService(serviceId, deviceUUID);
    }

    // Next comes methods to deal with the notion of discovered devices

    /**
     * Returns the device identified by the uuid, or null if none exists
     * 
     * @param uuid
     * @return the UPnP device or null if one doesn't exist for that id
     */

    public Device getDevice(String uuid) {
        Device returnDevice = null;
        if (uuid != null) {
            UPnPDevice dev = upnpDeviceTraker.getDevice(uuid);
            if (dev != null) {
                returnDevice = DeviceFactory.createDeviceFromUPnPDevice(dev);
            }
        }

        return returnDevice;
    }

    /**
     * Returns a list of devices, empty if none exists
     * 
     * @return a list of UPnP devices or empty if they don't exist
     */

    public List<Device> getDevices(String type) {
        
        return DeviceFactory.createDevicesFromUPnPDevices(upnpDeviceTraker.getDevices(type));
    }

    private boolean isDictionaryValid(Dictionary dict) {
        boolean z = false;
        if (dict != null) {
            Object fn = dict.get("UPnP.device.friendlyName");
            if (fn != null) {
                Object type = dict.get("UPnP.device.type");
                if (type != null)
                    z = true;
            }
        }
        return z;
    }

    // Methods from UPnPDeviceListener

    /**
     * Notification of a device having been discovered.
     * 
     * @param device
     *            the discovered UPnP device
     */

    public void deviceDiscovered(UPnPDevice device) {

        LogUtil.logDebug(log, "Adding device: " + device);

        Dictionary deviceDic = device != null ? device.getDescriptions(null) : null;
        if (device != null && isDictionaryValid(deviceDic)) {
            notifyListenersOfDeviceDiscovered(device);
        }

    }

    /**
     * Notification of a device having been lost.
     * 
     * @param device
     *            the device that went away
     */
    public void deviceLost(UPnPDevice device) {
        LogUtil.logDebug(log, "Removing device: " + device);
        if (device != null) {
            notifyListenersOfDeviceLost(device);
        }

    }

    private void notifyListenersOfDeviceDiscovered(UPnPDevice upnpDevice) {
        if (listeners.size() > 0) {
            synchronized (listeners) {
                Device device = DeviceFactory.createDeviceFromUPnPDevice(upnpDevice);
                for (DeviceListener listener : listeners) {
                    executor.execute(new DeviceDiscoveredNotifier(listener, device));
                }
            }
        }
    }

    private void notifyListenersOfDeviceLost(UPnPDevice upnpDevice) {
        if (listeners.size() > 0) {
            synchronized (listeners) {
                Device device = DeviceFactory.createDeviceFromUPnPDevice(upnpDevice);
                for (DeviceListener listener : listeners) {
                    executor.execute(new DeviceLostNotifier(listener, device));
                }
            }
        }
    }

    /**
     * Adds the listener specified, so that it will be notified of device
     * discovery and removal events.
     * 
     * @param listener
     *            the listener to be notified
     */
    public void addDeviceListener(DeviceListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes the listener specified from the list of notified objects.
     * 
     * @param listener
     *            the listener that no longer wants notification
     */
    public void removeDeviceListener(DeviceListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    // Logging
    public void bindLog(LogService log) {
        DeviceTrackerImpl.log = log;
    }

    public void unbindLog(LogService log) {
        DeviceTrackerImpl.log = null;
    }

    static LogService getLog() {
        return log;
    }

    public void setUPnPDeviceTracker(UPnPDeviceTracker upnpDeviceTraker) {
        this.upnpDeviceTraker = upnpDeviceTraker;
    }
}
