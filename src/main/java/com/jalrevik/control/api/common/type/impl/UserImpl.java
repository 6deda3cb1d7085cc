/*
 * Holds a user's account details: username, names, email address and the ids of the user's
 * domains, all read through getters. The domain id array starts empty rather than null and is
 * returned without copying.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.User;

public class UserImpl implements User {

    private static final long serialVersionUID = 1L;

    private String username;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String[] domainIds = new String[0];

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public String[] getDomainIds() {
        return domainIds;
    }
}
