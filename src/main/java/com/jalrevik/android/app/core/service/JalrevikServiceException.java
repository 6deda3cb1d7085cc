package com.jalrevik.android.app.core.service;

/**
 * General exception for the {@link JalrevikServiceManager} object.
 */
public class JalrevikServiceException
    extends Exception {
    
    /**
     * Fixed serialVersionUID, so serialized instances stay readable after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 7526472295622776147L;

    /**
     * No args constructor
     */
    public JalrevikServiceException() {
        // Checked exception, so every caller of a method that declares it must catch or rethrow
        // it.
        super();
    }

    /**
     * Message constructor
     * 
     * @param msg
     */
    public JalrevikServiceException(String msg) {
        super(msg);
    }

    /**
     * Source constructor
     * 
     * @param th
     */
    public JalrevikServiceException(Throwable th) {
        super(th);
    }

    /**
     * Message and source exception constructor
     * 
     * @param msg
     * @param th
     */
    public JalrevikServiceException(String msg, Throwable th) {
        super(msg, th);
    }
    
}
