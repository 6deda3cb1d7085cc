/*
 * Declares setters for choosing a local or remote media source and a local player or remote player
 * place. Both remote setters also take a Domain.
 */
package com.jalrevik.android.app.client.app.callback;

import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Domain;

public interface SelectorActivityCallback {
	
	void setLocalMediaSource(Device mediaSource);
	
	void setRemoteMediaSource(Domain domainId, Device mediaSource);
	
	void setLocalMediaPlayer(Device mediaPlayer, boolean directToHome);

	void setRemoteMediaPlayerPlace(String token, Domain domain);

}
