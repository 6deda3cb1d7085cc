/*
 * Declares volume up and down callbacks and one for handing over a new play item.
 */
package com.jalrevik.android.app.client.app.callback;

import com.jalrevik.android.app.common.type.PlayItem;

public interface MediaPlayerFragmentCallback {

	void volumeUp();
	
	void volumeDown();
	
	void setNewPlayItem(PlayItem issueRenderModel);
	
}
