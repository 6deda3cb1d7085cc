package com.jalrevik.android.app.service.net;

/**
 * Represents a request that the network service's peer refused with an error code (e.g. a login error), which the
 * client shows to the user.
 */
public class JalrevikNetworkServiceRequestException extends JalrevikNetworkServiceException {

	private static final long serialVersionUID = 7526472295622776147L;

	// the error code of the refused request
	private final int errorCode;

	/**
	 * Construct an exception with the specified error code and detail message.
	 *
	 * @param errorCode The error code.
	 * @param message The detail message.
	 */
	public JalrevikNetworkServiceRequestException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Returns the error code of the refused request.
	 *
	 * @return int the error code
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
