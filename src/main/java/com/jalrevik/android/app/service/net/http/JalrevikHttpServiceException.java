package com.jalrevik.android.app.service.net.http;

import com.jalrevik.android.app.service.net.JalrevikNetworkServiceException;

/**
 * Thrown by JalrevikHttpServer when start cannot create the client or reactor, or cannot launch the
 * server thread.
 */
public class JalrevikHttpServiceException extends JalrevikNetworkServiceException {

	private static final long serialVersionUID = 7526472295622776147L;

	public JalrevikHttpServiceException() {
		super();
	}

	public JalrevikHttpServiceException(String msg) {
		super(msg);
	}

	public JalrevikHttpServiceException(Throwable cause) {
		super(cause);
	}

	public JalrevikHttpServiceException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
