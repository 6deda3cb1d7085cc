/*
 * Checked exception that carries only a message string, passed straight to Exception.
 */
package com.jalrevik.android.remote.upnp;

public class ProtocolInfoException 
	extends Exception
{
	public ProtocolInfoException(String msg)
	{
		super(msg);
	}
}
