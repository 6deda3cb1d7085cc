package com.jalrevik.control.api.common.type;

/**
 * Reply of a login or sign-up: the user and the id of the place (domain) logged in to.
 */
public interface UserResponse extends APIResponse {

    String getDomainId();

    User getUser();
}
