package com.jalrevik.android.app.client.net;

import com.jalrevik.android.app.common.net.JalrevikNetworkException;

/**
 * Provides applicable context about exceptions occurring on the client as a result of a failure or exception in the
 * lower-level interaction, communication and related network aspects
 *
 */
public class JalrevikNetworkManagerException extends JalrevikNetworkException {

	/**
	 * The state exception subclass uses the same value; each class is checked separately, so
	 * sharing is allowed.
	 */
	private static final long serialVersionUID = 7526472295622776147L;

	/**
	 * Every constructor passes its arguments straight to JalrevikNetworkException.
	 */
	public JalrevikNetworkManagerException() {
		super();
	}

	public JalrevikNetworkManagerException(String msg) {
		super(msg);
	}
	
	public JalrevikNetworkManagerException(Throwable t) {
		super(t);
	}

	public JalrevikNetworkManagerException(String msg, Throwable t) {
		super(msg, t);
	}
	
}
