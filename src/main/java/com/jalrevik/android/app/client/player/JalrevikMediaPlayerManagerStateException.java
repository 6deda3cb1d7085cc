package com.jalrevik.android.app.client.player;

/**
 * Subtype of JalrevikMediaPlayerManagerException, so handlers for that type also catch this one.
 */
public final class JalrevikMediaPlayerManagerStateException extends JalrevikMediaPlayerManagerException {

	/**
	 * Keep this value fixed so serialized instances stay readable.
	 */
	private static final long serialVersionUID = 7526472295622776147L;

	public JalrevikMediaPlayerManagerStateException() {
	}

	public JalrevikMediaPlayerManagerStateException(String msg) {
		super(msg);
	}

	public JalrevikMediaPlayerManagerStateException(Throwable cause) {
		super(cause);
	}

	public JalrevikMediaPlayerManagerStateException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
