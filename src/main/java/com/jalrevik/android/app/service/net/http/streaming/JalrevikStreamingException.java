package com.jalrevik.android.app.service.net.http.streaming;

import com.jalrevik.android.app.service.net.http.JalrevikHttpServiceException;

/**
 * A JalrevikHttpServiceException subtype, so existing catches of that type also catch streaming
 * failures.
 */
public final class JalrevikStreamingException extends JalrevikHttpServiceException {

	private static final long serialVersionUID = 7526472295622776147L;

	public JalrevikStreamingException() {
		super();
	}

	public JalrevikStreamingException(String msg) {
		super(msg);
	}

	public JalrevikStreamingException(Throwable cause) {
		super(cause);
	}

	public JalrevikStreamingException(String msg,Throwable cause) {
		super(msg,cause);
	}
}
