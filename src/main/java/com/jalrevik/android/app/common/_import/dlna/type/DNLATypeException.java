/*
 * Checked exception that the DLNA type classes throw when a protocol-info string can't be built,
 * carrying a message, a cause or both.
 */
package com.jalrevik.android.app.common._import.dlna.type;

public class DNLATypeException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    public DNLATypeException(String message)
    {
        super(message);
    }

    public DNLATypeException(Throwable cause)
    {
        super(cause);
    }

    public DNLATypeException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
}
