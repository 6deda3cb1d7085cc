package com.jalrevik.android.app.service.net;

import com.jalrevik.android.app.common.net.JalrevikNetworkException;

/**
 * Base exception for run-time network service exceptions.
 */
public class JalrevikNetworkServiceException extends JalrevikNetworkException {

	/**
	 * Fixed so serialized instances stay readable while the class changes. The subclass uses the
	 * same number, which is harmless because serialization checks it per class name.
	 */
	private static final long serialVersionUID = 7526472295622776147L;
	
	/**
	 * Construct an exception.
	 */	
	public JalrevikNetworkServiceException() {
		
		super();
	}
	
	/**
	 * Construct an exception with the specified detail message.
	 * 
	 * @param message The detail message.
	 */	
	public JalrevikNetworkServiceException(String message) {
		
		super(message);
	}
	
	/**
	 * Construct an exception with the specified nested exception.
	 * 
	 * @param cause The nested exception.
	 */	
	public JalrevikNetworkServiceException(Throwable cause) {
		
		super(cause);
	}
	
	/**
	 * Construct an exception with the specified detail message and nested
	 * exception.
	 * 
	 * @param message The detail message.
	 * @param cause   The nested exception.
	 */	
	public JalrevikNetworkServiceException(String message, Throwable cause) {
		
		super(message, cause);
	}
}
