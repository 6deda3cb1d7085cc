package com.jalrevik.control.api.common.type;

/**
 * Reply of a master's admin service: whether the master is registered with an account.
 */
public interface IsRegisteredResponse extends APIResponse {

    boolean isRegistered();
}
