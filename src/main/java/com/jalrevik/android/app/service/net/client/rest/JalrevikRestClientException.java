/*
 * Signals a failed REST call. Each constructor forwards its message and cause unchanged to the
 * superclass.
 */
package com.jalrevik.android.app.service.net.client.rest;

import com.jalrevik.android.app.service.net.JalrevikNetworkServiceException;

/**
 * REST call failure. As a JalrevikNetworkServiceException, it passes through methods declaring only
 * that type.
 */
public class JalrevikRestClientException extends JalrevikNetworkServiceException {

    /**
     * Fixed serialization id, so serialized instances stay compatible while the fields are
     * unchanged.
     */
    private static final long serialVersionUID = 7526472295622776147L;

    
    public JalrevikRestClientException() {
        super();
    }

   public JalrevikRestClientException(final String msg) {
        super(msg);
    } 
    
    public JalrevikRestClientException(final Throwable cause) {
        super(cause);
    }

    public JalrevikRestClientException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

}
