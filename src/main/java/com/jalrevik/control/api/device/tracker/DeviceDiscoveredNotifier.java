/*
 * Delivers one device-discovered event to one listener as a Runnable, which DeviceTrackerImpl
 * submits to its thread pool once per listener.
 */
package com.jalrevik.control.api.device.tracker;

import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceListener;
import com.jalrevik.control.api.common.util.LogUtil;

public class DeviceDiscoveredNotifier implements Runnable {

    private DeviceListener listener;
    private Device device;
    
    public DeviceDiscoveredNotifier(DeviceListener listener,Device device) {
        this.listener = listener;
        this.device = device;
    }

    @Override
    public void run() {
        // Listener exceptions are logged rather than thrown into the pool thread, so a failing
        // listener leaves a log entry and other listeners' tasks still run.
        try {
            listener.deviceDiscovered(device);
        } catch (Exception e) {
            LogUtil.logError(DeviceTrackerImpl.getLog(), "Error notifying listener of new device", e);
        }
    }
}
