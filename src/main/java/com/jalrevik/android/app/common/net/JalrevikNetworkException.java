/*
 * Checked exception for network failures, offering the four standard constructors for a message, a
 * cause, both or neither.
 */
package com.jalrevik.android.app.common.net;

public class JalrevikNetworkException extends Exception {
	
	private static final long serialVersionUID = 7526472295622776147L;
	
	public JalrevikNetworkException() {
		super();
	}
	
	public JalrevikNetworkException(String detailMessage) {
		super(detailMessage);
	}
	
	public JalrevikNetworkException(Throwable throwable) {
		super(throwable);
	}
	
	public JalrevikNetworkException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
}
