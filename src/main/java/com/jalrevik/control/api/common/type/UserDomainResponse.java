package com.jalrevik.control.api.common.type;

/**
 * Reply of a credentials check: no error when the user is known and the password matches.
 */
public interface UserDomainResponse extends APIResponse {
}
