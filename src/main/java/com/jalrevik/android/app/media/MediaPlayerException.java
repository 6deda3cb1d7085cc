/*
 * Checked exception used by all the player and listener interfaces; its four constructors mirror
 * those of Exception.
 */
package com.jalrevik.android.app.media;

public class MediaPlayerException extends Exception {

	/**
	 * A fixed serialVersionUID keeps the serialized form compatible across builds of this class.
	 */
	private static final long serialVersionUID = 7526472295622776147L;

	public MediaPlayerException() {
	}

	public MediaPlayerException(String msg) {
		super(msg);
	}

	public MediaPlayerException(Throwable cause) {
		super(cause);
	}

	public MediaPlayerException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
}
