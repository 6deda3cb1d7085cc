/*
 * An API response that adds no state of its own to its base response.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.UserDomainResponse;

public class UserDomainResponseImpl extends APIResponseImpl implements UserDomainResponse {

    private static final long serialVersionUID = 1L;
}
