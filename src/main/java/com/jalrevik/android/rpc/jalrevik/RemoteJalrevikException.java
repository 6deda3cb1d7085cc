/*
 * A RemoteException that keeps its own message, which getMessage returns in place of the
 * superclass message.
 */
package com.jalrevik.android.rpc.jalrevik;

import android.os.RemoteException;

public class RemoteJalrevikException extends RemoteException {

	String message ;
	
	public RemoteJalrevikException(String msg)  {
		
		super() ;
		message = msg ;
	}
	
	
	public String getMessage()  {
		return message ;
	}
}
