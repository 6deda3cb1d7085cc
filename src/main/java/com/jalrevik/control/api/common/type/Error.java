package com.jalrevik.control.api.common.type;

import java.io.Serializable;

/**
 * An error of a control API call: its code (see {@link ErrorCode}), the code's description and the detail of
 * this case.
 */
public class Error implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String description;
    private String detail;

    /**
     * For {@link com.jalrevik.control.api.common.util.XMLUtil}, which fills the fields.
     */
    private Error() {
    }

    public Error(int code, String description, String detail) {
        this.code = code;
        this.description = description;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "Error [code=" + code + ", description=" + description + ", detail=" + detail + "]";
    }
}
