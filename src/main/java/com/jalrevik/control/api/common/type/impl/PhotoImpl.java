package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.Photo;

public class PhotoImpl extends NodeImpl implements Photo {

    private static final long serialVersionUID = 1L;

    /** The DLNA profile endings of the sizes 1 (thumbnail), 2 (small) and 3 (medium); size 0 takes any. */
    private static final String[] SIZE_PROFILE_SUFFIXES = {null, "_TN", "_SM", "_MED"};

    @Override
    public String getPhotoUrl(int size, String[] mimeTypes) {
        if (size < 0 || size >= SIZE_PROFILE_SUFFIXES.length) {
            return null;
        }
        return getMatchingUrl(mimeTypes, SIZE_PROFILE_SUFFIXES[size]);
    }
}
