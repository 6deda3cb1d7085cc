/*
 * Checked exception that carries only a message string, passed straight to Exception.
 */
package com.jalrevik.android.remote.upnp;

public class UPnPServiceException 
	extends Exception
{
	public UPnPServiceException(String msg)
	{
		super(msg);
	}

}
