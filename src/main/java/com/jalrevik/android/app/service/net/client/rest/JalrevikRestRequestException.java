package com.jalrevik.android.app.service.net.client.rest;

/**
 * A REST request that the server refused with an error code (e.g. a login or registration error), which the client
 * shows to the user.
 */
public class JalrevikRestRequestException extends JalrevikRestClientException {

    private static final long serialVersionUID = 7526472295622776147L;

    // the error code of the refused request
    private final int errorCode;

    /**
     * Construct an exception with the specified error code and detail message.
     *
     * @param errorCode The error code.
     * @param msg The detail message.
     */
    public JalrevikRestRequestException(final int errorCode, final String msg) {
        super(msg);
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
