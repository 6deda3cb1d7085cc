package com.jalrevik.android.app.service.player;

/**
 * Generic exception indicating that an operation could not be performed on the player because
 * the player was in an invalid state to perform the given operation
 */
public final class JalrevikMediaPlayerServiceStateException extends JalrevikMediaPlayerServiceException {
  
  /**
   * Fixed value, so serialized instances of this state exception keep matching when this class
   * changes.
   */
  private static final long serialVersionUID = 7526472295622776147L;

  public JalrevikMediaPlayerServiceStateException() {
    super();
  }
  
  public JalrevikMediaPlayerServiceStateException(String msg) {
    super(msg);
  }
  
  public JalrevikMediaPlayerServiceStateException(Throwable e) {
    super(e);
  }
  
  public JalrevikMediaPlayerServiceStateException(String msg, Throwable e) {
    super(msg, e);
  }
  
}
