/*
 * Builds HttpUpnpRequest objects for each request type and turns a received parameter map back
 * into one. The create methods pair a target URL with a UpnpRequest type, adding the device.*
 * parameters for device found and device lost events. parseRequest reads the action parameter and
 * dispatches to those same create methods, so requests built for sending and requests parsed on
 * receipt share one construction path.
 */
package com.jalrevik.upnp.common;

import com.jalrevik.upnp.driver.Device;
import com.jalrevik.upnp.driver.common.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class HttpUpnpRequestFactory
{
   public static HttpUpnpRequest createGetDeviceCountRequest(String url)
   {
      return new HttpUpnpRequest(url, UpnpRequest.REQUEST_GET_DEVICE_COUNT);
   }

   public static HttpUpnpRequest createGetDevicesRequest(String url)
   {
      return new HttpUpnpRequest(url, UpnpRequest.REQUEST_GET_DEVICES);
   }

   public static HttpUpnpRequest createGetServerRequest(String url)
   {
      return new HttpUpnpRequest(url, UpnpRequest.REQUEST_GET_SERVER);
   }

   public static HttpUpnpRequest createStartRequest(String url)
   {
      return new HttpUpnpRequest(url, UpnpRequest.REQUEST_START);
   }

   public static HttpUpnpRequest createStopRequest(String url)
   {
      return new HttpUpnpRequest(url, UpnpRequest.REQUEST_STOP);
   }

   public static HttpUpnpRequest createAddListenerRequest(String url)
   {
      return new HttpUpnpRequest(url, UpnpRequest.REQUEST_ADD_LISTENER);
   }

   public static HttpUpnpRequest createGetStatusRequest(String url)
   {
      return new HttpUpnpRequest(url, UpnpRequest.ACTION_GET_STATUS);
   }

   public static HttpUpnpRequest createDeviceFoundRequest(String url, Device device)
   {
      Map<String, String> params = Helper.convertDeviceToParams(device);
      return new HttpUpnpRequest(url, UpnpRequest.ACTION_DEVICE_FOUND, params);
   }

   public static HttpUpnpRequest createDeviceLostRequest(String url, Device device)
   {
      Map<String, String> params = Helper.convertDeviceToParams(device);
      return new HttpUpnpRequest(url, UpnpRequest.ACTION_DEVICE_LOST, params);
   }

   @SuppressWarnings({"unchecked"})
   public static HttpUpnpRequest parseRequest(Map theParams)
      throws UpnpThrowable
   {
      HttpUpnpRequest request = null;

      // Parsed requests carry no URL because they describe an incoming call, not one to be sent.
      final String NO_URL = null;

      Map<String, String> params = new HashMap<String, String>();
      Set<Map.Entry> entries = (Set<Map.Entry>) theParams.entrySet();
      for (Map.Entry entry : entries)
      {
         String key = (String) entry.getKey();
         // Only the first value of a repeated parameter is kept.
         params.put(key, ((String[]) entry.getValue())[0]);
      }

      String action = params.get("action");
      UpnpRequest type = UpnpRequest.parse(action);
      switch (type)
      {
         case REQUEST_GET_DEVICE_COUNT:
            request = createGetDeviceCountRequest(NO_URL);
            break;
         case REQUEST_GET_DEVICES:
            request = createGetDevicesRequest(NO_URL);
            break;
         case REQUEST_GET_SERVER:
            request = createGetServerRequest(NO_URL);
            break;
         case REQUEST_START:
            request = createStartRequest(NO_URL);
            break;
         case REQUEST_STOP:
            request = createStopRequest(NO_URL);
            break;
         case REQUEST_ADD_LISTENER:
            request = createAddListenerRequest(NO_URL);
            break;
         case ACTION_GET_STATUS:
            request = createGetStatusRequest(NO_URL);
            break;
         case ACTION_DEVICE_LOST:
            // device is declared here and reused in the next case because all switch cases share
            // one scope, so reordering the cases means moving the declaration.
            Device device = Helper.convertParamsToDevice(params);
            request = createDeviceLostRequest(NO_URL, device);
            break;
         case ACTION_DEVICE_FOUND:
            device = Helper.convertParamsToDevice(params);
            request = createDeviceFoundRequest(NO_URL, device);
            break;
         default :
            break;
      }

      Logger.log("parsed request: " + request + " from params: " + params);
      // An action that reaches the default branch leaves request null and is reported as
      // unparsable.
      if (request == null)
      {
         throw new UpnpThrowable("Unable to parse request. action: " + action + " params: " + params);
      }

      return request;
   }
}
