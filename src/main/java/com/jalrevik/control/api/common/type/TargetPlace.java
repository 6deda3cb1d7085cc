package com.jalrevik.control.api.common.type;

import java.io.Serializable;

/**
 * A user, and places of theirs, that a source may be shifted to.
 */
public interface TargetPlace extends Serializable {

    String getUsername();

    String getProfileThumbPic();

    Domain[] getDomains();
}
