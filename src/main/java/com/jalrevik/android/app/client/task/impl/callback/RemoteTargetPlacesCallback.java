/*
 * Callback passing a ShiftingResponse to its implementer to update remote target places.
 */
package com.jalrevik.android.app.client.task.impl.callback;

import com.jalrevik.control.api.common.type.ShiftingResponse;

public interface RemoteTargetPlacesCallback {

	void updateRemoteTargetPlaces(ShiftingResponse shiftingResponse);

}
