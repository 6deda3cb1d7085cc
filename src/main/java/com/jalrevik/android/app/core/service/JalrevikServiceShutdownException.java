package com.jalrevik.android.app.core.service;

/**
 * Checked exception, so every caller of a method that declares it must catch or rethrow it.
 */
public final class JalrevikServiceShutdownException
    extends Exception {
    
    /**
     * Fixed serialVersionUID, so serialized instances stay readable after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 7526472295622776147L;
    
    /**
     * No args constructor
     */
    public JalrevikServiceShutdownException() {
        super();
    }
    
    /**
     * Message constructor
     * 
     * @param msg
     */
    public JalrevikServiceShutdownException(String msg) {
        super(msg);
    }
    
    /**
     * Source constructor
     * 
     * @param th
     */
    public JalrevikServiceShutdownException(Throwable th) {
        super(th);
    }
    
    /**
     * Message and source exception constructor
     * 
     * @param msg
     * @param th
     */
    public JalrevikServiceShutdownException(String msg, Throwable th) {
        super(msg, th);
    }
    
}
