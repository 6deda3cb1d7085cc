/*
 * Carries the device list of getDevices and getDevicesByType, plus APIResponse's errors.
 */
package com.jalrevik.control.api.common.type;

import java.util.List;

public interface DeviceResponse extends APIResponse {

    List<Device> getDevices();

    void setDevices(List<Device> devices);
}
