/*
 * Checks which method names a capability rating unlocks, and which methods need the master.
 */
package com.jalrevik.control.api.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PermissionsUtilTest {

    @Test
    public void aRatingAllowsTheMethodsOfItsLevelAndTheLevelsBelow() {
        // Thresholds as tested: PostPlayEvent from 1, GetDevices and GetSystemLogs from 100,
        // StartShifting from 1000; 16000 also reaches Browse.
        assertFalse(PermissionsUtil.methodSupported(0, "PostPlayEvent"));
        assertTrue(PermissionsUtil.methodSupported(1, "PostPlayEvent"));
        assertFalse(PermissionsUtil.methodSupported(99, "GetDevices"));
        assertTrue(PermissionsUtil.methodSupported(100, "GetDevices"));
        assertTrue(PermissionsUtil.methodSupported(100, "GetSystemLogs"));
        assertFalse(PermissionsUtil.methodSupported(999, "StartShifting"));
        assertTrue(PermissionsUtil.methodSupported(1000, "StartShifting"));
        assertTrue(PermissionsUtil.methodSupported(16000, "Browse"));
        // names are matched as requests give them
        assertFalse(PermissionsUtil.methodSupported(16000, "getDevices"));
    }

    @Test
    public void channelAndShiftingMethodsRequireTheMaster() {
        // Here a lower-case name is recognised, while an unknown name does not require the master.
        assertTrue(PermissionsUtil.requiresMaster("installChannel"));
        assertTrue(PermissionsUtil.requiresMaster("GetCurrentShifts"));
        assertFalse(PermissionsUtil.requiresMaster("Play"));
        assertFalse(PermissionsUtil.requiresMaster("NoSuchMethod"));
    }
}
