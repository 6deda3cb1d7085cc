/*
 * Callback that hands a ShiftingResponse to its implementer to update connections.
 */
package com.jalrevik.android.app.client.task.impl.callback;

import com.jalrevik.control.api.common.type.ShiftingResponse;

public interface ConnectionsFetchCallback {

    void updateConnections(ShiftingResponse shiftingResponse);

}
