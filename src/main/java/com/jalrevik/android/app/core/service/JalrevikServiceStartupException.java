package com.jalrevik.android.app.core.service;

/**
 * Checked exception, so every caller of a method that declares it must catch or rethrow it.
 */
public final class JalrevikServiceStartupException
    extends Exception {
    
    /**
     * Fixed serialVersionUID, so serialized instances stay readable after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 7526472295622776147L;
    
    /**
     * No args constructor
     */
    public JalrevikServiceStartupException() {
        super();
    }
    
    /**
     * Message constructor
     * 
     * @param msg
     */
    public JalrevikServiceStartupException(String msg) {
        super(msg);
    }
    
    /**
     * Source constructor
     * 
     * @param th
     */
    public JalrevikServiceStartupException(Throwable th) {
        super(th);
    }
    
    /**
     * Message and source exception constructor
     * 
     * @param msg
     * @param th
     */
    public JalrevikServiceStartupException(String msg, Throwable th) {
        super(msg, th);
    }
    
}
