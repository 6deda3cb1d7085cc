/*
 * Callback passing a ShiftingResponse to its implementer to update remote source places.
 */
package com.jalrevik.android.app.client.task.impl.callback;

import com.jalrevik.control.api.common.type.ShiftingResponse;

public interface RemoteSourcePlacesCallback {

	void updateRemoteSourcePlaces(ShiftingResponse shiftingResponse);

}
