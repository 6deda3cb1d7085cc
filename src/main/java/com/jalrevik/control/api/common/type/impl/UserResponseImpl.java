/*
 * An API response that pairs a user with a domain id; both are exposed only through getters and
 * read null until assigned.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.User;
import com.jalrevik.control.api.common.type.UserResponse;

public class UserResponseImpl extends APIResponseImpl implements UserResponse {

    private static final long serialVersionUID = 1L;

    private String domainId;
    private User user;

    @Override
    public String getDomainId() {
        return domainId;
    }

    @Override
    public User getUser() {
        return user;
    }
}
