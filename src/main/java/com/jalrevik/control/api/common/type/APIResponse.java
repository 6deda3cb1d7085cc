package com.jalrevik.control.api.common.type;

import java.io.Serializable;
import java.util.List;

/**
 * Base of every reply of the control API: the errors of the call, empty when it succeeded.
 */
public interface APIResponse extends Serializable {

    List<Error> getErrors();

    /**
     * Replaces the errors with a copy of the given ones (none for null).
     */
    void setErrors(List<Error> errors);

    void addError(Error error);

    boolean hasError();
}
