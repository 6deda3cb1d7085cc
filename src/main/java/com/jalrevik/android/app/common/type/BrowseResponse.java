/*
 * Holds one page of browse results: the object id that was listed, the nodes returned, the page's
 * start and finish positions and a total count. Fields are set once in the constructor and only
 * read afterwards; getItems hands back the stored list itself.
 */
package com.jalrevik.android.app.common.type;

import com.jalrevik.control.api.common.type.Node;

import java.io.Serializable;
import java.util.List;

public final class BrowseResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String objectId;
    private List<Node> items;
    private int startPos;
    private int finishPos;
    private int totalCount;

    public BrowseResponse(String objectId, List<Node> items, int startPos, int finishPos, int totalCount) {
        this.objectId = objectId;
        this.items = items;
        this.startPos = startPos;
        this.finishPos = finishPos;
        this.totalCount = totalCount;
    }

    public String getObjectId() {
        return objectId;
    }

    public List<Node> getItems() {
        return items;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getFinishPos() {
        return finishPos;
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public String toString() {
        StringBuffer buffy = new StringBuffer();

        buffy.append("[");
        buffy.append("objectId=" + objectId);
        buffy.append(",");
        // items must not be null here; toString logs only the list's size, keeping the output
        // short however many nodes the page holds.
        buffy.append("items.size()=" + items.size());
        buffy.append(",");
        buffy.append("startPos=" + startPos);
        buffy.append(",");
        buffy.append("finishPos=" + finishPos);
        buffy.append(",");
        buffy.append("totalCount=" + totalCount);
        buffy.append("]");

        return buffy.toString();
    }
}
