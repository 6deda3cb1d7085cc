/*
 * Immutable description of one browse call: the media source to query, the object id to list and
 * the start and finish positions bounding the page wanted. toString renders the source through
 * DebugUtils.deviceAsString, so log output shows the device readably instead of its default object
 * form.
 */
package com.jalrevik.android.app.common.type;

import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.control.api.common.type.Device;

import java.io.Serializable;

public final class BrowseRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Object id passed to request the top level of a media source's hierarchy.
     */
    public static final String ROOT_OBJECT_ID = "ROOT";

    private Device mediaSource;
    private String objectId;
    private int startPos;
    private int finishPos;

    public BrowseRequest(Device mediaSource, String objectId, int startPos, int finishPos) {
        this.objectId = objectId;
        this.mediaSource = mediaSource;
        this.startPos = startPos;
        this.finishPos = finishPos;
    }

    public Device getMediaSource() {
        return mediaSource;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getFinishPos() {
        return finishPos;
    }

    @Override
    public String toString() {
        StringBuffer buffy = new StringBuffer();

        buffy.append("[");
        buffy.append("mediaSource=" + DebugUtils.deviceAsString(mediaSource));
        buffy.append(",");
        buffy.append("objectId=" + objectId);
        buffy.append(",");
        buffy.append("startPos=" + startPos);
        buffy.append(",");
        buffy.append("finishPos=" + finishPos);
        buffy.append("]");

        return buffy.toString();
    }
}
