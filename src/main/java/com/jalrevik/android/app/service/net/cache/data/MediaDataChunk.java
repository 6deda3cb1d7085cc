/*
 * Holds one byte range of a cached media file, startByte to finishByte inclusive, plus bytePos,
 * the written position, where -1 means none yet. A chunk may carry the CachingAdapter filling it;
 * stopCaching either notifies and detaches that adapter or, with none attached, trims the range to
 * bytePos through sync. Chunks are ordered by startByte alone.
 */
package com.jalrevik.android.app.service.net.cache.data;

import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.http.streaming.proxy.adapter.CachingAdapter;

import java.io.Serializable;

public final class MediaDataChunk implements Cloneable, Comparable<MediaDataChunk>, Serializable {
    private static final long serialVersionUID = 1L;

    private long startByte;
    private long finishByte;
    private long bytePos = -1;

    // A live transfer, so it is not serialised with the manager that holds this chunk.
    private transient CachingAdapter cachingAdapter;
    
    public MediaDataChunk(long startByte, long finishByte) {
        this.startByte = startByte;
        this.finishByte = finishByte;
    }

    public MediaDataChunk(long startByte, long finishByte, long bytePos) {
        this.startByte = startByte;
        this.finishByte = finishByte;
        this.bytePos = bytePos;
    }

    public long getStartByte() {
        return startByte;
    }

    public long getFinishByte() {
        return finishByte;
    }

    public void setFinishByte(long finishByte) {
        this.finishByte = finishByte;
    }

    public long getBytePos() {
        return bytePos;
    }

    public void setBytePos(long bytePos) {
        this.bytePos = bytePos;
    }

    public void setCachingAdapter(CachingAdapter cachingAdapter) {
        this.cachingAdapter = cachingAdapter;
    }

    /**
     * With an adapter attached, the range is left as it is and only the adapter is told to stop.
     */
    public void stopCaching() {
        if (cachingAdapter != null) {
            cachingAdapter.notifyStopCachingMediaDataChunk();
            cachingAdapter = null;
        } else {
            this.sync();
        }
    }

    /**
     * For example [0,999] with bytePos 499 becomes [0,499]; with bytePos still -1, finishByte
     * becomes -1 as well.
     */
    public void sync() {
        finishByte = bytePos;
    }
    
    public boolean isComplete() {
        return (finishByte == bytePos);
    }

    /**
     * Chunks with equal start bytes compare as equal, so a TreeSet keeps only the first such chunk
     * added.
     */
    public int compareTo(MediaDataChunk mediaDataChunk) {
        return Long.valueOf(startByte).compareTo(mediaDataChunk.startByte);
    }

    /**
     * The copy shares this chunk's CachingAdapter, while its range fields can change without
     * affecting this chunk.
     */
    public Object clone() {
        MediaDataChunk cloned = null;
        try {
            cloned = (MediaDataChunk)super.clone();
            cloned.startByte = startByte;
            cloned.bytePos = bytePos;
            cloned.finishByte = finishByte;
            cloned.cachingAdapter = cachingAdapter;
        } catch (CloneNotSupportedException e) {
            Log.e("Jalrevik-MediaCache", "MediaDataChunk.clone - an error occurred cloning the media data chunk", e);
        }
        return cloned;
    }

    /**
     * A value of -1 in either position prints as NOT_DEFINED.
     */
    public String toString() {
        return new StringBuilder("[")
        .append("startByte=")       .append(startByte)
        .append(",bytePos=")        .append((bytePos == -1)     ? "NOT_DEFINED" : bytePos)
        .append(",finishByte=")     .append((finishByte == -1)  ? "NOT_DEFINED" : finishByte)
        .append("]")
        .toString();
    }

}
