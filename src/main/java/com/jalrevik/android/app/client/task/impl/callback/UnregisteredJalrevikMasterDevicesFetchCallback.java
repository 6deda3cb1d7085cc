/*
 * Callback receiving the set of Device entries reported as unregistered Jalrevik master devices.
 */
package com.jalrevik.android.app.client.task.impl.callback;

import com.jalrevik.control.api.common.type.Device;

import java.util.Set;

public interface UnregisteredJalrevikMasterDevicesFetchCallback {

    void handleUnregisteredJalrevikMasterDevices(Set<Device> unregisteredJalrevikMasterDevices);

}
