/*
 * Marks a failure tied to the manager's lifetime. It is a final subclass that adds no state, and
 * each of its four constructors passes its message and cause straight to
 * JalrevikNetworkManagerException.
 */
package com.jalrevik.android.app.client.net;

/**
 * Provides applicable context about exceptions occurring versus the manager's lifetime.
 * 
 */ 
public final class JalrevikNetworkManagerStateException extends
		JalrevikNetworkManagerException {

	private static final long serialVersionUID = 7526472295622776147L;

	public JalrevikNetworkManagerStateException() {
		super();
	}

	public JalrevikNetworkManagerStateException(String msg) {
		super(msg);
	}
	
	public JalrevikNetworkManagerStateException(Throwable t) {
		super(t);
	}

	public JalrevikNetworkManagerStateException(String msg, Throwable t) {
		super(msg, t);
	}
	
}
