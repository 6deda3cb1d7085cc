package com.jalrevik.android.app.service.net.http.streaming.proxy.adapter;

import com.jalrevik.android.app.service.net.cache.data.MediaDataChunk;

/**
 * The {@link #CachingAdapter} interface.
 */
public interface CachingAdapter {

    /**
     * Start the caching adapter (ready to make connections and download).
     */
    void start();

    /**
     * Shutdown the caching adapter.
     */
    void shutdown();

    /**
     * Adds a streaming adapter to the caching adapter.
     *
     * @param streamingAdapter {@link StreamingAdapter}
     */
    void addStreamingAdapter(StreamingAdapter streamingAdapter);

    /**
     * Start caching data for the specified media record and data chunk.
     *
     * @param streamingAdapter {@link StreamingAdapter}
     * @param mediaDataChunks {@link MediaDataChunk}[]
     */
    void startCaching(StreamingAdapter streamingAdapter, MediaDataChunk[] mediaDataChunks);

    /**
     * Notifies the caching adapter to stop caching the current media data chunk.
     */
    void notifyStopCachingMediaDataChunk();

    /**
     * Notify the caching adapter that streaming for the record has been stopped.
     *
     * @param streamingAdapter {@link StreamingAdapter}
     */
    void notifyStreamingAdapterClosed(StreamingAdapter streamingAdapter);

    /**
     * Stop streaming the current MediaRecord.
     */
    void stopStreaming();

    /**
     * Stop caching the current MediaRecord.
     */
    void stopCaching();

    /**
     * Get the current media data chunk that is being cached if any.
     *
     * @return {@link MediaDataChunk}
     */
    MediaDataChunk getCurrentMediaDataChunk();

    /**
     * Returns true if the caching adapter is working...
     *
     * @return <code>true</code> if the caching adapter is working...
     */
    boolean isRunning();

    /**
     * Returns true if the caching adapter is shutdown.
     * 
     * @return boolean
     */
    boolean isShutdown();
}
