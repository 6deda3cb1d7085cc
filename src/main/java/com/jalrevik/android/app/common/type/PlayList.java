/*
 * Ordered list of PlayItems. The array constructor copies into a new ArrayList, since
 * Arrays.asList alone gives a fixed-size list; the list constructor keeps the caller's list, so
 * later changes to it show through getPlayItems and size.
 */
package com.jalrevik.android.app.common.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PlayList implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<PlayItem> playItems;

    public PlayList(PlayItem[] playItems) {
        this.playItems = new ArrayList<PlayItem>(Arrays.asList(playItems));
    }

    public PlayList(List<PlayItem> playItems) {
        this.playItems = playItems;
    }

    public List<PlayItem> getPlayItems() {
        return playItems;
    }

    public int size() {
        return playItems.size();
    }

    @Override
    public String toString() {
        StringBuffer buffy = new StringBuffer();

        buffy.append("[");
        buffy.append("playItems=" + playItems);
        buffy.append("]");

        return buffy.toString();
    }
}
