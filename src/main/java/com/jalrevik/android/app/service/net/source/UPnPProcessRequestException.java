package com.jalrevik.android.app.service.net.source;

import com.jalrevik.android.app.service.net.JalrevikNetworkServiceException;

/**
 * The {@link #UPnPProcessRequestException} class.
 *
 */
public class UPnPProcessRequestException extends JalrevikNetworkServiceException {

    /**
     * Default serial version Id.
     */
    private static final long serialVersionUID = 7526472295622776147L;

    /**
     * <p>Constructor of {@link #UPnPProcessRequestException} class.</p>
     */
    public UPnPProcessRequestException() {
        // Every constructor passes its arguments straight to JalrevikNetworkServiceException without
        // changing them.
        super();
    }

    /**
     * <p>Constructor of {@link #UPnPProcessRequestException} class.</p>
     *
     * @param message Error message
     */
    public UPnPProcessRequestException(final String message) {
        super(message);
    }

    /**
     * <p>Constructor of {@link #UPnPProcessRequestException} class.</p>
     *
     * @param throwable Source exception
     */
    public UPnPProcessRequestException(final Throwable throwable) {
        super(throwable);
    }

    /**
     * Constructor of {@link #UPnPProcessRequestException} class.
     *
     * @param message Error message
     * @param throwable Source exception
     */
    public UPnPProcessRequestException(final String message, final Throwable throwable) {
        // Keeps both the message and the originating exception as the cause.
        super(message, throwable);
    }
}
