/*
 * A reply that tells whether something is registered.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.IsRegisteredResponse;

public class IsRegisteredResponseImpl extends APIResponseImpl implements IsRegisteredResponse {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, and it has no setter in this class.
     */
    private boolean registered;

    @Override
    public boolean isRegistered() {
        return registered;
    }
}
