package com.jalrevik.control.api.common.type;

import java.io.Serializable;

/**
 * An account's shifts and the places it may shift from and to.
 */
public interface Shifting extends Serializable {

    CurrentShift[] getCurrentShifts();

    Domain[] getRemoteSourcePlaces();

    TargetPlace[] getRemoteTargetPlaces();
}
