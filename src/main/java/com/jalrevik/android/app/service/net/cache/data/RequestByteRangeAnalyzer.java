/*
 * Classifies known chunks against one requested range [startByte, finishByte] in a single pass
 * over a set sorted by start byte. It records the chunk holding the start byte, the chunks lying
 * strictly inside, the chunk holding the finish byte, and the nearest chunks before and after the
 * range; one chunk can hold both ends. Each call to analyzeRequestByteRange resets these results,
 * so the getters reflect only the latest call.
 */
package com.jalrevik.android.app.service.net.cache.data;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

final class RequestByteRangeAnalyzer {
    
    /**
     * The getter returns this set itself, so its contents change on the next analysis.
     */
    private SortedSet<MediaDataChunk> enclosingChunksSet = new TreeSet<MediaDataChunk>();
    private MediaDataChunk nearestBeforeChunk;
    private MediaDataChunk enclosingStartByteChunk;
    private MediaDataChunk enclosingFinishByteChunk;
    private MediaDataChunk nearestAfterChunk;
    
    void analyzeRequestByteRange(final SortedSet<MediaDataChunk> mediaFileDataChunks, final long startByte, final long finishByte) {
        reset();
        for(Iterator<MediaDataChunk> it = mediaFileDataChunks.iterator(); it.hasNext();) {
            final MediaDataChunk mediaDataFileChunk = it.next();
            // Later matches overwrite earlier ones, so in ascending order nearestBeforeChunk ends
            // up as the closest chunk ending before the range.
            if (mediaDataFileChunk.getStartByte() <= startByte) {
                if (mediaDataFileChunk.getFinishByte() < startByte) {
                    nearestBeforeChunk = mediaDataFileChunk;
                } else {
                    enclosingStartByteChunk = mediaDataFileChunk;
                }
            }
            
            // The strict bounds keep chunks that touch either end of the range out of this set.
            if (mediaDataFileChunk.getStartByte() > startByte && mediaDataFileChunk.getFinishByte() < finishByte) {
                enclosingChunksSet.add(mediaDataFileChunk);
            }
            
            if (mediaDataFileChunk.getFinishByte() >= finishByte) {
                if (mediaDataFileChunk.getStartByte() > finishByte) {
                    // Only the first chunk past the range is kept, which is the nearest one.
                    if (nearestAfterChunk == null) {
                        nearestAfterChunk = mediaDataFileChunk;
                    }
                } else {
                    enclosingFinishByteChunk = mediaDataFileChunk;
                }
            }
        }
    }
    
    MediaDataChunk getNearestBeforeChunk() {
        return nearestBeforeChunk;
    }
    
    MediaDataChunk getEnclosingStartByteChunk() {
        return enclosingStartByteChunk;
    }
    
    SortedSet<MediaDataChunk> getEnclosingChunksSet() {
        return enclosingChunksSet;
    }
    
    MediaDataChunk getEnclosingFinishByteChunk() {
        return enclosingFinishByteChunk;
    }
    
    MediaDataChunk getNearestAfterChunk() {
        return nearestAfterChunk;
    }
    
    private void reset() {
        nearestBeforeChunk = null;
        enclosingStartByteChunk = null;
        enclosingChunksSet.clear();
        enclosingFinishByteChunk = null;
        nearestAfterChunk = null;
    }
    
}
