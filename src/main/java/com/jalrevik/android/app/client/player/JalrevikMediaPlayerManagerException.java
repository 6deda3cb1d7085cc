/*
 * Signals failures in the manager's own lifecycle, such as a bind or unbind that threw, or a start
 * requested while a stop is under way.
 */
package com.jalrevik.android.app.client.player;

import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;

public class JalrevikMediaPlayerManagerException extends JalrevikMediaPlayerException {

    private static final long serialVersionUID = 7526472295622776147L;

    public JalrevikMediaPlayerManagerException() {
    }

    public JalrevikMediaPlayerManagerException(String msg) {
        super(msg);
    }

    public JalrevikMediaPlayerManagerException(Throwable t) {
        super(t);
    }

    public JalrevikMediaPlayerManagerException(String msg, Throwable t) {
        super(msg, t);
    }

}
