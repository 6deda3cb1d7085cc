/*
 * Callback that receives a ChannelsResponse to update the user's channels.
 */
package com.jalrevik.android.app.client.task.impl.callback;

import com.jalrevik.control.api.common.type.ChannelsResponse;

public interface UserChannelsCallback {

    void updateUserChannels(ChannelsResponse channelsResponse);

}
