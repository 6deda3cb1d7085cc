/*
 * Callback receiving the set of Device entries for non-embedded media players.
 */
package com.jalrevik.android.app.client.task.impl.callback;

import com.jalrevik.control.api.common.type.Device;

import java.util.Set;

public interface NonEmbeddedMediaPlayersFetchTaskCallback {

    void updateNonEmbeddedMediaPlayers(Set<Device> nonEmbeddedMediaPlayerDevices);

}
