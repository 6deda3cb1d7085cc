package com.jalrevik.android.app.service.player;

import com.jalrevik.android.app.common.type.PlayItem;

/**
 * Jalrevik media player abstraction outlining the basic operations any Jalrevik media player can
 * perform, e.g.:
 * 
 * 1. Free the player's resources
 * 2. Return whether the media is ready to be consumed
 * 3. Return the play item the player is currently playing
 */
public interface JalrevikMediaPlayer {

  /**
   * Release any resources held by the player
   */
  public void finish();
  
  /**
   * Return whether the media player is ready to be consumed by the player (downloading sharing 
   * items from an external source takes some time)
   * 
   * @return whether the media player is ready to be consumed
   */
  public boolean isReady();
  
  /**
   * Return the play item the current player setup for playback
   *
   * @return the play item to be played on the media player 
   */
  public PlayItem getPlayItem();
  
}
