package com.jalrevik.upnp.common;

import com.jalrevik.upnp.driver.Device;
import com.jalrevik.upnp.driver.UpnpListener;
import com.jalrevik.upnp.driver.common.Logger;

/**
 * Forwards device discovery events to a remote HTTP endpoint. Each event becomes a form-encoded
 * POST built by HttpUpnpRequestFactory and sent through Helper, and failures are logged instead of
 * thrown.
 */
public class HttpUpnpListener implements UpnpListener
{
   private String url;

   public HttpUpnpListener(String url)
   {
      this.url = url;
   }

   /**
    * Pings the endpoint with a get-status request. It is valid only if the reply starts with ok,
    * and any request failure yields false.
    */
   public boolean validate()
   {
      boolean valid = false;
      try
      {
         HttpUpnpRequest request = HttpUpnpRequestFactory.createGetStatusRequest(this.url);
         String response = Helper.sendRequest(request);
         Logger.info("response='" + response + "'");
         if (response.startsWith("ok"))
         {
            valid = true;
         }

      }
      catch (UpnpThrowable e)
      {
         Logger.error("Exception - " + e.getMessage(), e);
      }

      return valid;
   }

   @Override
   public void deviceFound(Device device)
   {
      // Failures are logged and swallowed, so the caller gets no signal that the notification was
      // lost; deviceLost behaves the same way.
      try
      {
         HttpUpnpRequest request = HttpUpnpRequestFactory.createDeviceFoundRequest(this.url, device);
         Helper.sendRequest(request);
      }
      catch (UpnpThrowable e)
      {
         Logger.error("Exception - " + e.getMessage(), e);
      }
   }

   @Override
   public void deviceLost(Device device)
   {
      try
      {
         HttpUpnpRequest request = HttpUpnpRequestFactory.createDeviceLostRequest(this.url, device);
         Helper.sendRequest(request);
      }
      catch (UpnpThrowable e)
      {
         Logger.error("Exception - " + e.getMessage(), e);
      }
   }
}
