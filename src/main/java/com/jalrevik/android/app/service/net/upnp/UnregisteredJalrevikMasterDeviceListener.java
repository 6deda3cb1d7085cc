package com.jalrevik.android.app.service.net.upnp;

import com.jalrevik.control.api.common.type.Device;

/**
 * Listener for UPnP Jalrevik master device discovery/lost events (note: it the Jalrevik master
 * device is already registered (the playing or certified list of Jalrevik master devices), then
 * the JalrevikMasterDeviceListener will be called instead
 */
public interface UnregisteredJalrevikMasterDeviceListener {

  /**
   * Called only for discovered masters not yet registered; registered ones go to
   * JalrevikMasterDeviceListener.
   */
  public void onUnregisteredJalrevikMasterDiscovered(Device jalrevikMasterDevice);
  
  /**
   * Called when an unregistered master is lost.
   */
  public void onUnregisteredJalrevikMasterLost(Device jalrevikMasterDevice);

}
