/*
 * Checked exception that player code and listener callbacks throw when a player operation fails;
 * its four constructors pass straight to the matching Exception constructors for a message, a
 * cause, both or neither.
 */
package com.jalrevik.android.app.common.player.service;

public class JalrevikMediaPlayerException extends Exception {

    private static final long serialVersionUID = 7526472295622776147L;

    public JalrevikMediaPlayerException() {
        super();
    }

    public JalrevikMediaPlayerException(String detailMessage) {
        super(detailMessage);
    }

    public JalrevikMediaPlayerException(Throwable throwable) {
        super(throwable);
    }

    public JalrevikMediaPlayerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
