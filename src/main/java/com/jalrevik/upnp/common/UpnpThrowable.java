package com.jalrevik.upnp.common;

/**
 * A failure to build, send or parse a request of the HTTP form of the UPnP listener API.
 */
public class UpnpThrowable extends Exception
{
   private static final long serialVersionUID = 1L;

   public UpnpThrowable(String message)
   {
      super(message);
   }

   public UpnpThrowable(String message, Throwable cause)
   {
      super(message, cause);
   }
}
