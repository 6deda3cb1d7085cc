/*
 * Converts between Device objects, parameter maps and URL-encoded form strings, and posts such
 * strings over HTTP. A device travels as the three device.* keys: convertDeviceToParams writes
 * them and convertParamsToDevice reads them back. convertParamsToString puts the action name in
 * front of them to form the POST body, which sendHttpRequest sends and sendRequest wraps for an
 * HttpUpnpRequest.
 */
package com.jalrevik.upnp.common;

import com.jalrevik.upnp.driver.Device;
import com.jalrevik.upnp.driver.common.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Helper
{
   private static final String NEW_LINE = System.getProperty("line.separator");

   public static String convertDeviceToString(UpnpRequest type, Device device)
      throws UpnpThrowable
   {
      Map<String, String> params = convertDeviceToParams(device);
      return convertParamsToString(type, params);
   }

   public static Map<String, String> convertDeviceToParams(Device device)
   {
      Map<String, String> params = new HashMap<String, String>();
      params.put("device.location", device.getLocation());
      params.put("device.urn", device.getUrn());
      params.put("device.discoveryIp", device.getDiscoveryIp());
      return params;
   }

   /**
    * Builds a form body such as action=<encoded name>&device.urn=a+b. Values are UTF-8 URL-encoded
    * but keys are appended as given, and entry order follows the map's iteration order. A null map
    * yields just the action pair.
    */
   public static String convertParamsToString(UpnpRequest type, Map<String, String> params)
      throws UpnpThrowable
   {
      StringBuilder dataSb = new StringBuilder();
      try
      {
         dataSb.append("action=").append(URLEncoder.encode(type.getName(), "UTF-8"));
         if (params != null)
         {
            for (Map.Entry<String, String> param : params.entrySet())
            {
               dataSb.append("&")
                     .append(param.getKey())
                     .append("=")
                     .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
         }
      }
      catch (UnsupportedEncodingException e)
      {
         throw new UpnpThrowable("Problem converting type: " + type + " params: " + params, e);
      }

      return dataSb.toString();
   }

   /**
    * Any key missing from the map gives a null field on the Device.
    */
   public static Device convertParamsToDevice(Map<String, String> params)
      throws UpnpThrowable
   {
      String urn = params.get("device.urn");
      String location = params.get("device.location");
      String discoveryIp = params.get("device.discoveryIp");
      return new Device(urn, location, discoveryIp);
   }

   public static String sendHttpRequest(String url, String request)
      throws UpnpThrowable
   {
      String type = "application/x-www-form-urlencoded";
      HttpURLConnection conn = null;
      InputStream in = null;
      OutputStream os = null;
      try
      {
         Logger.info("writing request: " + request);
         URL openUrl = new URL(url);
         conn = (HttpURLConnection) openUrl.openConnection();
         conn.setDoOutput(true);
         conn.setRequestMethod("POST");
         conn.setRequestProperty("Content-Type", type);
         conn.setRequestProperty("Content-Length", "" + request.length());

         os = conn.getOutputStream();
         os.write(request.getBytes());

         // Reading the response code completes the request before the body is read. An error
         // status makes getInputStream throw an IOException, which is turned into the
         // UpnpThrowable below.
         conn.getResponseCode();
         StringBuilder response = new StringBuilder();

         in = conn.getInputStream();
         if (in != null)
         {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            // Only the first line of the response body is kept, followed by the platform line
            // separator.
            response.append(reader.readLine()).append(NEW_LINE);
         }

         return response.toString();

      }
      catch (IOException e)
      {
         throw new UpnpThrowable("Problem sending HttpRequest. url: " + url + " request: " + request, e);
      }
      finally
      {
         // Each resource is closed on its own. Close failures are only logged, so they never hide
         // the response or the original exception.
         if (in != null)
         {
            try
            {
               in.close();
            }
            catch (IOException e)
            {
               Logger.error("Error closing stream - " + e.getMessage(), e);
            }
         }
         if (os != null)
         {
            try
            {
               os.close();
            }
            catch (IOException e)
            {
               Logger.error("Error closing stream - " + e.getMessage(), e);
            }
         }
         if (conn != null)
         {
            conn.disconnect();
         }
      }
   }

   /**
    * Posts the request's data to the request's own URL and returns the first line of the response.
    */
   public static String sendRequest(HttpUpnpRequest request)
      throws UpnpThrowable
   {
      return sendHttpRequest(request.getUrl(), request.getData());
   }
}
