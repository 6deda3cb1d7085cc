package com.jalrevik.control.api.common.services;

import com.jalrevik.control.api.common.type.UserDomainResponse;

/**
 * The accounts, as the cloud's control API checks them.
 */
public interface UserService {

    UserDomainResponse checkCredentials(String username, String password);
}
