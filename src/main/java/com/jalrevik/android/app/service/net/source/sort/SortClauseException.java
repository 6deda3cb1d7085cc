/*
 * Checked exception for sort-clause failures; it passes an optional message and cause unchanged to
 * the Exception constructors and adds no state of its own.
 */
package com.jalrevik.android.app.service.net.source.sort;

public final class SortClauseException extends Exception {

    //static variables
    
    private static final long serialVersionUID = 7526472295622776147L;

    //constructors
    
    public SortClauseException() {
    }

    public SortClauseException(String message) {
        super(message);
    }

    public SortClauseException(Throwable cause) {
        super(cause);
    }

    public SortClauseException(String message, Throwable cause) {
        super(message, cause);
    }
}
