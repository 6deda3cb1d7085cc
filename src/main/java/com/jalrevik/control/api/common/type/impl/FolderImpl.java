/*
 * A folder node that adds a count of its children to what NodeImpl shares.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.Folder;

public class FolderImpl extends NodeImpl implements Folder {

    private static final long serialVersionUID = 1L;

    /**
     * The default is 0. Equality comes from NodeImpl, whose exact class check means a FolderImpl
     * equals only another FolderImpl.
     */
    private int numberOfChildren;

    @Override
    public int getNumberOfChildren() {
        return numberOfChildren;
    }

    public void setNumberOfChildren(int numberOfChildren) {
        this.numberOfChildren = numberOfChildren;
    }
}
