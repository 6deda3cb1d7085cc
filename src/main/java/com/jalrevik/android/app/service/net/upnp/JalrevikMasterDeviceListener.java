package com.jalrevik.android.app.service.net.upnp;

import com.jalrevik.control.api.common.type.Device;

/**
 * Listener for UPnP Jalrevik master device discovery/lost events
 */
public interface JalrevikMasterDeviceListener {

  /**
   * Callback called when UPnP has discovered a new Jalrevik master device, the UPnP service
   * will return only those Jalrevik master devices which the user has already registered, for
   * those devices which the user has not registered yet, the
   * UnregisteredJalrevikMasterDeviceListeners will be called instead
   * 
   * @param jalrevikMasterDevice the discovered Jalrevik master device
   * @see #onJalrevikMasterLost(Device)
   */
  public void onJalrevikMasterDiscovered(Device jalrevikMasterDevice);
  
  /**
   * Callback called when UPnP has lost a Jalrevik master device
   * 
   * @param jalrevikMasterDevice the lost Jalrevik master device
   * @see #onJalrevikMasterDiscovered(Device)
   */
  public void onJalrevikMasterLost(Device jalrevikMasterDevice);

}
