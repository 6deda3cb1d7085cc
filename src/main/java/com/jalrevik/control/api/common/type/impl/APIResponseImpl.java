/*
 * Base of the reply objects: it holds the list of errors a call produced, and each reply subclass
 * inherits it and adds its own data.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.Error;

import java.util.ArrayList;
import java.util.List;

public class APIResponseImpl implements APIResponse {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty and is never left null by setErrors, so hasError and addError can use it
     * without a check.
     */
    private List<Error> errors = new ArrayList<Error>();

    @Override
    public List<Error> getErrors() {
        // Returns the live list, so adding to it changes this reply just as addError does.
        return errors;
    }

    @Override
    public void setErrors(List<Error> errors) {
        // Copies the given list, so later changes to the caller's list do not reach this reply;
        // null becomes an empty list.
        this.errors = errors == null ? new ArrayList<Error>() : new ArrayList<Error>(errors);
    }

    @Override
    public void addError(Error error) {
        errors.add(error);
    }

    @Override
    public boolean hasError() {
        return !errors.isEmpty();
    }

    @Override
    public String toString() {
        // Uses the runtime class's simple name, so subclasses that do not override this print
        // under their own name.
        return getClass().getSimpleName() + " [errors=" + errors + "]";
    }
}
