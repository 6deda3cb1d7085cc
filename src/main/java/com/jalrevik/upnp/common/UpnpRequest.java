package com.jalrevik.upnp.common;

/**
 * The requests of the HTTP form of the UPnP listener API; each travels as its name in the
 * "action" form parameter.
 */
public enum UpnpRequest
{
   REQUEST_GET_DEVICE_COUNT("getDeviceCount"),
   REQUEST_GET_DEVICES("getDevices"),
   REQUEST_GET_SERVER("getServer"),
   REQUEST_START("start"),
   REQUEST_STOP("stop"),
   REQUEST_ADD_LISTENER("addListener"),
   ACTION_GET_STATUS("getStatus"),
   ACTION_DEVICE_FOUND("deviceFound"),
   ACTION_DEVICE_LOST("deviceLost");

   private final String name;

   private UpnpRequest(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   /**
    * The request whose name is given; any other name, or none, is refused.
    */
   public static UpnpRequest parse(String name)
      throws UpnpThrowable
   {
      for (UpnpRequest request : values())
      {
         if (request.name.equals(name))
         {
            return request;
         }
      }
      throw new UpnpThrowable("Unknown request: " + name);
   }
}
