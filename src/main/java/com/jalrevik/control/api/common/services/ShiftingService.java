package com.jalrevik.control.api.common.services;

import com.jalrevik.control.api.common.type.ShiftingResponse;

/**
 * The shifts of the accounts, as the cloud's control API knows them.
 */
public interface ShiftingService {

    ShiftingResponse getCurrentShifts(String username, String password);
}
