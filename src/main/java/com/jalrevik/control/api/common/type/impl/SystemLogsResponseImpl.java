/*
 * An API response exposing system logs as a single string; the field reads null until assigned.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.SystemLogsResponse;

public class SystemLogsResponseImpl extends APIResponseImpl implements SystemLogsResponse {

    private static final long serialVersionUID = 1L;

    private String systemLogs;

    @Override
    public String getSystemLogs() {
        return systemLogs;
    }
}
