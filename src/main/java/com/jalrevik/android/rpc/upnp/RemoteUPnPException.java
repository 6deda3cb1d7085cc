/*
 * Remote exception that carries a caller-supplied message, which getMessage returns as is.
 */
package com.jalrevik.android.rpc.upnp;

import android.os.RemoteException;

public class RemoteUPnPException extends RemoteException {

	String message;
	
	public RemoteUPnPException(String message) {
		this.message = message;
	}
	
    public String getMessage() {
    		return message;
    }	
}
