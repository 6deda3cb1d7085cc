/*
 * Describes a remote target place by a username, a profile thumbnail picture and its domains. On a
 * fresh object the domain array is empty, not null, and the getter hands out that array itself.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.Domain;
import com.jalrevik.control.api.common.type.TargetPlace;

public class TargetPlaceImpl implements TargetPlace {

    private static final long serialVersionUID = 1L;

    private String username;
    private String profileThumbPic;
    private Domain[] domains = new Domain[0];

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getProfileThumbPic() {
        return profileThumbPic;
    }

    @Override
    public Domain[] getDomains() {
        return domains;
    }
}
