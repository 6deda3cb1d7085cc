package com.jalrevik.android.app.service.net.cache;

/**
 * Checked exception of the media cache manager; the cause constructors keep the underlying throwable for stack traces.
 */
public class CacheException extends Exception {

	/**
	 * Fixed so serialized forms stay compatible as the class changes.
	 */
	private static final long serialVersionUID = 7526472295622776147L;

	/**
	 * Construct an exception.
	 */
	public CacheException() {
		super();
	}

	/**
	 * Construct an exception with the specified detail message.
	 *
	 * @param message The detail message.
	 */
	public CacheException(String message) {
		super(message);
	}

	/**
	 * Construct an exception with the specified nested exception.
	 *
	 * @param cause The nested exception.
	 */
	public CacheException(Throwable cause) {
		super(cause);
	}

	/**
	 * Construct an exception with the specified detail message and nested exception.
	 *
	 * @param message The detail message.
	 * @param cause   The nested exception.
	 */
	public CacheException(String message, Throwable cause) {
		super(message, cause);
	}
}
