/*
 * Wraps a failed remote call's numeric status code and message, built from raw values or copied
 * from a Status object.
 */
package com.jalrevik.android.app.core.service;

import android.os.RemoteException;

import com.jalrevik.android.client.Status;

public class JalrevikRemoteException extends RemoteException {

    int statusCode;
    String message;
    
    public JalrevikRemoteException(int sc, String s) {
        statusCode = sc;
        message = s;
    }
    public JalrevikRemoteException(Status status) {
        this(status.getStatusCode(), status.getMessage());
    }
    
    public int getStatusCode() {
        return statusCode;
    }
    
    /**
     * Returns the stored field, because neither constructor passes the message to the superclass.
     */
    @Override
    public String getMessage() {
        return message;
    }
    
}
