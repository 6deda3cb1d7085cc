package com.jalrevik.android.app.service.net.http.streaming.proxy.adapter;

import org.apache.http.nio.entity.ProducingNHttpEntity;

/**
 * {@link #StreamingAdapter} is an extension of {@link #ProducingNHttpEntity} for an entity that produces
 * streaming content.
 *
 */
public interface StreamingAdapter extends ProducingNHttpEntity {

    /**
     * <p>
     * Sets the caching adapter with which the streaming adapter must communicate.
     * </p>
     *
     * @param cachingAdapter Caching adapter.
     */
    void setCachingAdapter(CachingAdapter cachingAdapter);

    /**
     * Notifies the streaming adapter of the need to process the next media data chunk for a media
     * record, ie. the streaming adapter should flag this chunk as able to stream.
     * 
     * @param mediaDataChunkStartByte long
     */
    void notifyProcessNextMediaDataChunk(long mediaDataChunkStartByte);

    /**
     * Notify the streaming adapter of the position in the file that is now safe to stream from.
     * 
     * @param cachedFinishByte long
     */
    void notifyNewBytesAvailable(long cachedFinishByte);

    /**
     * Notify the streaming adapter that all media data chunks have been processed and the file is
     * downloaded in its entirety.
     */
    void notifyProcessedAllMediaDataChunks();

    /**
     * Notify the streaming adapter that the caching adapter has shutdown.
     */
    void notifyCachingAdapterClosed();

    /**
     * <p>
     * Shuts down the status of the streaming adapter.
     * </p>
     */
    void shutdown();
}
