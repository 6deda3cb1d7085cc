package com.jalrevik.upnp.common;

import java.util.Map;

/**
 * One request of the HTTP form of the UPnP listener API: where it goes, what it is and its
 * parameters.
 */
public class HttpUpnpRequest
{
   private String url;
   private UpnpRequest type;
   private Map<String, String> params;

   public HttpUpnpRequest(String url, UpnpRequest type)
   {
      this(url, type, null);
   }

   public HttpUpnpRequest(String url, UpnpRequest type, Map<String, String> params)
   {
      this.url = url;
      this.type = type;
      this.params = params;
   }

   public String getUrl()
   {
      return url;
   }

   public UpnpRequest getType()
   {
      return type;
   }

   public Map<String, String> getParams()
   {
      return params;
   }

   /**
    * The form body: action=name&key=value...
    */
   public String getData()
      throws UpnpThrowable
   {
      return Helper.convertParamsToString(type, params);
   }

   @Override
   public String toString()
   {
      return "[HttpUpnpRequest url: " + url + " type: " + type + " params: " + params + "]";
   }
}
