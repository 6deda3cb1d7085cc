/*
 * A reply that carries a system's logs as one string.
 */
package com.jalrevik.control.api.common.type;

public interface SystemLogsResponse extends APIResponse {

    String getSystemLogs();
}
