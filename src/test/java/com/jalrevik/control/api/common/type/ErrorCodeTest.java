/*
 * Walks every ErrorCode constant and checks that its code is unique, its description is non-empty
 * and its code lies outside 1700 to 1799.
 */
package com.jalrevik.control.api.common.type;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ErrorCodeTest {

    @Test
    public void codesAreDistinctDescribedAndClearOfTheCloudAccountCodes() {
        Set<Integer> codes = new HashSet<Integer>();
        for (ErrorCode errorCode : ErrorCode.values()) {
            // Set.add returns false for a repeated code, so the failure names the later constant
            // of the pair.
            assertTrue(errorCode.name(), codes.add(errorCode.getErrorCode()));
            assertFalse(errorCode.name(), errorCode.getErrorDescription().isEmpty());
            // 1700 to 1799 are the cloud's login errors, which the login code tells apart by code
            assertFalse(errorCode.name(), errorCode.getErrorCode() >= 1700 && errorCode.getErrorCode() < 1800);
        }
    }
}
