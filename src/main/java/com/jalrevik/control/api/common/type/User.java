/*
 * A user account: username, first and last name, email address and the ids of its domains.
 */
package com.jalrevik.control.api.common.type;

import java.io.Serializable;

public interface User extends Serializable {

    String getUsername();

    String getFirstName();

    String getLastName();

    String getEmailAddress();

    String[] getDomainIds();
}
