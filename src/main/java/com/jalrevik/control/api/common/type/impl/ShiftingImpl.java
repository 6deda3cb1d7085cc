/*
 * Groups a place's shifting state into three arrays: current shifts, remote source places held as
 * domains, and remote target places. Each starts as an empty array, so on a fresh object every
 * getter returns an empty array rather than null. The getters hand out the arrays themselves, so
 * writing to an element changes this object.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.CurrentShift;
import com.jalrevik.control.api.common.type.Domain;
import com.jalrevik.control.api.common.type.Shifting;
import com.jalrevik.control.api.common.type.TargetPlace;

public class ShiftingImpl implements Shifting {

    private static final long serialVersionUID = 1L;

    private CurrentShift[] currentShifts = new CurrentShift[0];
    private Domain[] remoteSourcePlaces = new Domain[0];
    private TargetPlace[] remoteTargetPlaces = new TargetPlace[0];

    @Override
    public CurrentShift[] getCurrentShifts() {
        return currentShifts;
    }

    @Override
    public Domain[] getRemoteSourcePlaces() {
        return remoteSourcePlaces;
    }

    @Override
    public TargetPlace[] getRemoteTargetPlaces() {
        return remoteTargetPlaces;
    }
}
