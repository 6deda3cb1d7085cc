/*
 * Tracks which byte ranges of one media file of byteLength bytes are known, as MediaDataChunk
 * objects sorted by start byte. For a requested range, getMediaDataChunksToSatisfyRequestRange
 * uses RequestByteRangeAnalyzer to find the gaps between known chunks, adds those gaps as new
 * chunks and returns them. isRequestRangeCached answers from synced copies of the chunks.
 * isFullyCached stops every chunk's transfer, merges contiguous chunks and sets a flag once a
 * single chunk covers the whole file. Public methods are synchronized on the manager, and the
 * default set is also a synchronized set.
 */
package com.jalrevik.android.app.service.net.cache.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public final class MediaDataManager implements Serializable {
    private static final long serialVersionUID = 7526472295622776147L;

    /**
     * Total file length; the last byte index is byteLength - 1.
     */
    private long byteLength;

    /**
     * Once true it short-circuits isFullyCached and isRequestRangeCached; nothing in this class
     * sets it back to false.
     */
    private boolean isFullyCached;
    
    /**
     * Ordered by startByte, so two chunks with the same start cannot both be held.
     */
    private SortedSet<MediaDataChunk> mediaDataChunksSet;

    public MediaDataManager(long byteLength) {
        this(byteLength, Collections.synchronizedSortedSet(new TreeSet<MediaDataChunk>()));
    }

    public MediaDataManager(long byteLength, SortedSet<MediaDataChunk> mediaDataChunksSet) {
        this.byteLength = byteLength;
        this.mediaDataChunksSet = mediaDataChunksSet;
    }

    /**
     * The array is new, but it holds the live chunk objects, not copies.
     */
    public synchronized MediaDataChunk[] getMediaDataChunks() {
        return mediaDataChunksSet.toArray(new MediaDataChunk[mediaDataChunksSet.size()]);
    }

    public synchronized MediaDataChunk[] getMediaDataChunksToSatisfyRequestRange(long requestStartByte, long requestFinishByte) {
        MediaDataChunk[] chunks;
        // This calls the method, not the field. While the file is not yet known to be complete, it
        // first calls stopCaching on every chunk and merges the set, so transfers in progress are
        // stopped before the gaps are worked out.
        if (isFullyCached()) {
            chunks = new MediaDataChunk[0];
        } else {
            final RequestByteRangeAnalyzer mediaFileCachingAnalyzer = new RequestByteRangeAnalyzer();
            mediaFileCachingAnalyzer.analyzeRequestByteRange(mediaDataChunksSet, requestStartByte, requestFinishByte);

            final MediaDataChunk enclosingStartByteChunk = mediaFileCachingAnalyzer.getEnclosingStartByteChunk();
            final SortedSet<MediaDataChunk> enclosingChunksSet = mediaFileCachingAnalyzer.getEnclosingChunksSet();
            final MediaDataChunk enclosingFinishByteChunk = mediaFileCachingAnalyzer.getEnclosingFinishByteChunk();
            
            if (enclosingStartByteChunk == null && enclosingChunksSet.size() == 0 && enclosingFinishByteChunk == null) {
                // no known chunk overlaps the requested byte range
                final MediaDataChunk mediaFileDataChunk = new MediaDataChunk(requestStartByte, requestFinishByte);
                mediaDataChunksSet.add(mediaFileDataChunk);
                chunks = new MediaDataChunk[] {
                    mediaFileDataChunk
                };
            } else if (enclosingStartByteChunk != null && enclosingFinishByteChunk != null && enclosingStartByteChunk == enclosingFinishByteChunk) {
                // this request byte range is already cached in its entirety
                chunks = new MediaDataChunk[0];
            } else {
                // The gaps run from the end of the start chunk, between each pair of inner chunks,
                // and up to the finish chunk. For example, with chunks [0,99], [200,299] and
                // [400,499] and a request for 50..450, [0,99] holds the start, [200,299] lies
                // inside and [400,499] holds the finish, so [100,199] and [300,399] are returned.
                final List<MediaDataChunk> mediaFileDataChunkList = new ArrayList<MediaDataChunk>();

                // Compile chunks list
                long startByte;
                if (enclosingStartByteChunk == null) {
                    startByte = requestStartByte;
                } else {
                    startByte = enclosingStartByteChunk.getFinishByte() + 1;
                }
                long finishByte;
                if (enclosingChunksSet.size() > 0) {
                    finishByte = enclosingChunksSet.first().getStartByte() - 1;
                    mediaFileDataChunkList.add(new MediaDataChunk(startByte, finishByte));
                    if (enclosingChunksSet.size() > 1) {
                        startByte = enclosingChunksSet.first().getFinishByte() + 1;
                        final MediaDataChunk[] mediaDataChunks = enclosingChunksSet.toArray(new MediaDataChunk[enclosingChunksSet.size()]);
                        // The first and last inner chunks are handled outside this loop; each pass
                        // adds the gap before the next inner chunk.
                        for(int i=1; i<mediaDataChunks.length-1; i++) {
                            finishByte = mediaDataChunks[i].getStartByte() - 1;
                            mediaFileDataChunkList.add(new MediaDataChunk(startByte, finishByte));
                            startByte = mediaDataChunks[i].getFinishByte() + 1;
                        }
                        finishByte = enclosingChunksSet.last().getStartByte() - 1;
                        mediaFileDataChunkList.add(new MediaDataChunk(startByte, finishByte));
                    }
                    startByte = enclosingChunksSet.last().getFinishByte() + 1;
                }
                if (enclosingFinishByteChunk == null) {
                    finishByte = requestFinishByte;
                } else {
                    finishByte = enclosingFinishByteChunk.getStartByte() - 1;
                }
                mediaFileDataChunkList.add(new MediaDataChunk(startByte, finishByte));

                // The gaps are recorded so later calls treat them as known ranges; they start with
                // bytePos -1.
                mediaDataChunksSet.addAll(mediaFileDataChunkList);

                chunks = mediaFileDataChunkList.toArray(new MediaDataChunk[mediaFileDataChunkList.size()]);
            }
        }

        return chunks;
    }

    public synchronized boolean isRequestRangeCached(long requestStartByte, long requestFinishByte) {
        boolean cached;
        // This reads the field rather than calling isFullyCached(), so the check never stops any
        // transfer.
        if (isFullyCached) {
            cached = true;
        } else {
            // The code works on clones because syncing and merging change ranges in place; this
            // way the live chunks and their adapters stay untouched. Each clone is cut back to its
            // bytePos, so only written bytes count.
            final SortedSet<MediaDataChunk> clonedMediaDataChunksSet = Collections.synchronizedSortedSet(new TreeSet<MediaDataChunk>());
            for(MediaDataChunk mediaDataChunk : mediaDataChunksSet) {
                clonedMediaDataChunksSet.add((MediaDataChunk)mediaDataChunk.clone());
            }
            for(MediaDataChunk mediaDataChunk : clonedMediaDataChunksSet) {
                mediaDataChunk.sync();
            }

            mergeContiguousMediaDataChunks(clonedMediaDataChunksSet);

            final RequestByteRangeAnalyzer mediaFileCachingAnalyzer = new RequestByteRangeAnalyzer();
            mediaFileCachingAnalyzer.analyzeRequestByteRange(clonedMediaDataChunksSet, requestStartByte, requestFinishByte);

            final MediaDataChunk enclosingStartByteChunk = mediaFileCachingAnalyzer.getEnclosingStartByteChunk();
            final MediaDataChunk enclosingFinishByteChunk = mediaFileCachingAnalyzer.getEnclosingFinishByteChunk();

            if (enclosingStartByteChunk != null && enclosingFinishByteChunk != null && enclosingStartByteChunk == enclosingFinishByteChunk) {
                final long startByte = enclosingStartByteChunk.getStartByte();
                final long bytePos = enclosingStartByteChunk.getBytePos();
                // Only written bytes count. For example, with one synced chunk [0,499] (bytePos
                // 499), a request for 100..400 is cached, while 100..600 has no chunk holding its
                // finish byte and is not.
                if (requestStartByte >= startByte && requestStartByte < bytePos && requestFinishByte <= bytePos) {
                    cached = true;
                } else {
                    cached = false;
                }
            } else {
                cached = false;
            }
        }
        return cached;
    }

    public synchronized boolean isFullyCached() {
        boolean fullyCached;
        if (isFullyCached) {
            fullyCached = isFullyCached;
        } else {
            // Stopping each chunk makes its range reflect what was written: chunks without an
            // adapter shrink to bytePos, and those left at -1 are then dropped by the merge.
            for(MediaDataChunk mediaDataChunk : mediaDataChunksSet) {
                mediaDataChunk.stopCaching();
            }

            mediaDataChunksSet = mergeContiguousMediaDataChunks(mediaDataChunksSet);

            // The file counts as complete only when merging leaves one chunk from byte 0 to
            // byteLength - 1; with byteLength 1000 that chunk is [0,999].
            if (mediaDataChunksSet.size() == 1) {
                final MediaDataChunk mediaDataChunk = mediaDataChunksSet.first();
                if (mediaDataChunk.getStartByte() == 0 && mediaDataChunk.getFinishByte() == byteLength - 1) {
                    isFullyCached = true;
                }
            }
            fullyCached = isFullyCached;
        }
        return fullyCached;
    }

    public String toString() {
        return new StringBuilder("[")
        .append(mediaDataChunksSet)
        .append(",byteLength=").append(byteLength)
        .append(",isFullyCached=").append(isFullyCached)
        .append("]")
        .toString();
    }

    private synchronized SortedSet<MediaDataChunk> mergeContiguousMediaDataChunks(final SortedSet<MediaDataChunk> mediaDataChunksSet) {
        for(Iterator<MediaDataChunk> it = mediaDataChunksSet.iterator(); it.hasNext();) {
            final MediaDataChunk mediaDataChunk = it.next();
            // Chunks with nothing written, or synced down to -1, are removed before merging.
            if (mediaDataChunk.getBytePos() == -1 || mediaDataChunk.getFinishByte() == -1) {
                it.remove();
            }
        }

        if (mediaDataChunksSet.size() >= 2) {
            MediaDataChunk[] mediaDataChunks = mediaDataChunksSet.toArray(new MediaDataChunk[mediaDataChunksSet.size()]);
            mediaDataChunks = recurseMediaDataChunks(mediaDataChunks);
            // Merging edits the surviving chunk objects in place but keeps their startByte, so the
            // set's order stays valid. Clearing and re-adding drops the absorbed chunks, and the
            // same set object is returned.
            mediaDataChunksSet.clear();
            mediaDataChunksSet.addAll(Arrays.asList(mediaDataChunks));
        }

        return mediaDataChunksSet;
    }

    // merges the first contiguous pair into one chunk, then repeats on the shortened array
    private synchronized MediaDataChunk[] recurseMediaDataChunks(final MediaDataChunk[] mediaDataChunks) {
        MediaDataChunk[] mergedMediaDataChunks = mediaDataChunks;
        for(int i = 0; i < mediaDataChunks.length - 1; i++) {
            final MediaDataChunk firstMediaDataChunk = mediaDataChunks[i];
            final MediaDataChunk secondMediaDataChunk = mediaDataChunks[i+1];
            // Chunks are contiguous when the second starts right after the first ends. The left
            // chunk then takes the right chunk's bytePos and finishByte, so [0,99] and [100,199]
            // at bytePos 150 become [0,199] at 150.
            if(secondMediaDataChunk.getStartByte() == (firstMediaDataChunk.getFinishByte() + 1)) {
                firstMediaDataChunk.setBytePos(secondMediaDataChunk.getBytePos());
                firstMediaDataChunk.setFinishByte(secondMediaDataChunk.getFinishByte());
                final MediaDataChunk[] tempDataChunks = new MediaDataChunk[mediaDataChunks.length - 1];
                // These two copies keep elements 0..i and skip element i+1. An array with no
                // contiguous pair comes back unchanged, which ends the recursion.
                System.arraycopy(mediaDataChunks, 0, tempDataChunks, 0, i+1);
                System.arraycopy(mediaDataChunks, ((i+1)+1), tempDataChunks, i+1, tempDataChunks.length - (i+1));
                mergedMediaDataChunks = recurseMediaDataChunks(tempDataChunks);
                break;
            }
        }
        return mergedMediaDataChunks;
    }
}
