package com.jalrevik.android.app.service.net;

/**
 * Represents a network service state exception.
 */
public final class JalrevikNetworkServiceStateException extends JalrevikNetworkServiceException {

	/**
	 * Same value as the parent's. Serialization matches it per class, so the two do not collide.
	 * Keep it fixed while old serialized forms must still load.
	 */
	private static final long serialVersionUID = 7526472295622776147L;
	
	/**
	 * Construct an exception.
	 */	
	public JalrevikNetworkServiceStateException() {
		
		super();
	}
	
	/**
	 * Construct an exception with the specified detail message.
	 * 
	 * @param message The detail message.
	 */	
	public JalrevikNetworkServiceStateException(String message) {
		
		super(message);
	}
	
	/**
	 * Construct an exception with the specified nested exception.
	 * 
	 * @param cause The nested exception.
	 */	
	public JalrevikNetworkServiceStateException(Throwable cause) {
		
		super(cause);
	}
	
	/**
	 * Construct an exception with the specified detail message and nested
	 * exception.
	 * 
	 * @param message The detail message.
	 * @param cause   The nested exception.
	 */	
	public JalrevikNetworkServiceStateException(String message, Throwable cause) {
		
		super(message, cause);
	}
}
