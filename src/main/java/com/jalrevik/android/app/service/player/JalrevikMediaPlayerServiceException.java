/*
 * Extends JalrevikMediaPlayerException, so callers that catch that type also catch this one; each
 * constructor passes its message and cause unchanged to the parent.
 */
package com.jalrevik.android.app.service.player;

import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;

/**
 * Generic exception thrown by the player service
 */
public class JalrevikMediaPlayerServiceException extends JalrevikMediaPlayerException {
  
  /**
   * Changing this value stops instances serialised with the current value from deserialising.
   */
  private static final long serialVersionUID = 7526472295622776147L;

  public JalrevikMediaPlayerServiceException() {
    super();
  }
  
  public JalrevikMediaPlayerServiceException(String msg) {
    super(msg);
  }
  
  public JalrevikMediaPlayerServiceException(Throwable e) {
    super(e);
  }
  
  public JalrevikMediaPlayerServiceException(String msg, Throwable e) {
    super(msg, e);
  }
  
}
