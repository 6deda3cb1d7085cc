/*
 * Callback receiving one channel's metadata together with the full channel list response.
 */
package com.jalrevik.android.app.client.task.impl.callback;

import com.jalrevik.control.api.common.type.ChannelMetadata;
import com.jalrevik.control.api.common.type.ChannelsResponse;

public interface ChannelInstallCallback {

	void handleChannelInstall(ChannelMetadata channelMetadata, ChannelsResponse allChannelsResponse);

}
