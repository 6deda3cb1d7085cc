package com.jalrevik.android.app.service.net.http.streaming.proxy.adapter;

import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.cache.CacheException;
import com.jalrevik.android.app.service.net.cache.MediaRecord;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.nio.ContentEncoder;
import org.apache.http.nio.FileContentEncoder;
import org.apache.http.nio.IOControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * This class is used to track the progress of streaming media data.
 */
public final class StreamingAdapterImpl extends AbstractHttpEntity implements StreamingAdapter {

    /**
     * Once at least one transfer has happened, a wait of more than 2 seconds with no bytes to send
     * makes produceContent shut down and throw.
     */
    private static final int STREAMING_TIMEOUT_MILLIS = 2 * 1000;

    /**
     * Progress is logged once more than 524288 bytes (512 KiB) have been streamed since the last
     * log.
     */
    private static final int STREAMED_DATA_CHECKPOINT = 512 * 1024;

    private FileChannel mediaFileChannel;

    private int id;

    private CachingAdapter cachingAdapter;

    private boolean isComplete;

    private boolean isCachingAdapterDisconnected;

    /*
     * range of the client's request
     */

    private long requestStartByte;

    /**
     * The request range is inclusive at both ends.
     */
    private long requestFinishByte;

    /*
     * Range of the bytes available to stream
     */

    /**
     * Specifies the first byte available to stream - -1 until bytes become available, then the
     * request start byte
     */
    private long availableStartByte = -1;

    /**
     * Specifies the last byte available to stream at any given time - held as the max range
     * available to date
     */
    private long availableFinishByte = -1;

    private long streamingBytePos;

    private long totalBytesRequiredToStream;

    private int totalStreamedBytes;
    
    private int streamedDataSegment;
    
    /**
     * Stays 0 until the first transfer, so the timeout cannot fire while waiting for the first
     * bytes.
     */
    private long timeLastBytesStreamedMillis;

    /**
     * <p>
     * Constructor of {@link #StreamingAdapterImpl} class.
     * </p>
     *
     * @param id int
     * @param mediaRecord {@link MediaRecord}
     * @param requestStartByte long
     * @param requestFinishByte long
     * @param firstMediaDataChunkStartByte long
     * @throws CacheException On error
     */
    public StreamingAdapterImpl(
            final int id,
            final MediaRecord mediaRecord,
            final long requestStartByte,
            final long requestFinishByte,
            final long firstMediaDataChunkStartByte) throws CacheException {
        super();

        Log.d("Jalrevik-Streaming", "StreamingAdapterImpl.constructor [" + id + "]"
                + " - mediaRecord: " + mediaRecord + ", requestStartByte: "
                + requestStartByte + ", requestFinishByte: " + requestFinishByte
                + ", firstMediaDataChunkStartByte: " + firstMediaDataChunkStartByte);

        this.id = id;
        // Must be assigned before the notifyProcessNextMediaDataChunk call below, which compares
        // the chunk start against it.
        this.requestStartByte = requestStartByte;
        this.requestFinishByte = requestFinishByte;

        /*
         * Potentially set available range
         */
        notifyProcessNextMediaDataChunk(firstMediaDataChunkStartByte);

        mediaFileChannel = mediaRecord.getReadFileChannel();
        this.streamingBytePos = requestStartByte;
        // Inclusive range, e.g. start 100 and finish 199 give 100 bytes. A finish below start - 1
        // would go negative, so it is clamped to a content length of 0.
        this.totalBytesRequiredToStream = requestFinishByte - requestStartByte + 1;
        if (totalBytesRequiredToStream < 0) {
            totalBytesRequiredToStream = 0;
        }
    }

    /**
     * Sets the caching adapter.
     *
     * @param cachingAdapter {@link #CachingAdapter} Specifies the corresponded caching adapter
     */
    @Override
    public void setCachingAdapter(final CachingAdapter cachingAdapter) {
        this.cachingAdapter = cachingAdapter;
    }

    /**
     * Notifies the streaming adapter of the need to process the next media data chunk for a media
     * record, ie. the streaming adapter should update the byte limit expected to stream to just
     * before this media chunk.
     *
     * @param mediaDataChunkStartByte long
     */
    @Override
    public void notifyProcessNextMediaDataChunk(final long mediaDataChunkStartByte) {
        // Only a chunk starting after the request start makes bytes available. Those bytes end
        // just before the chunk, e.g. request start 0 and chunk at 1000 make 0-999 streamable.
        // Otherwise the range is left unchanged.
        if (mediaDataChunkStartByte > requestStartByte) {

            if (availableStartByte == -1) {
                /*
                 * Only set availableStartByte once - no range support
                 */
                availableStartByte = requestStartByte;
            }

            // update availableFinishByte
            availableFinishByte = mediaDataChunkStartByte - 1;
        }
    }

    /**
     * @see StreamingAdapter#notifyNewBytesAvailable
     */
    @Override
    public void notifyNewBytesAvailable(final long cachedFinishByte) {

        if (availableStartByte == -1) {
            /*
             * Only set availableStartByte once - no range support
             */
            availableStartByte = requestStartByte;
        }
        // Replaces the finish byte with the value passed in.
        availableFinishByte = cachedFinishByte;
    }

    /**
     * @see StreamingAdapter#notifyProcessedAllMediaDataChunks
     */
    @Override
    public void notifyProcessedAllMediaDataChunks() {
        // Marks the whole requested range as available, whatever was cached before.
        availableFinishByte = requestFinishByte;
    }

    /**
     * Notify the streaming adapter that the caching adapter has shutdown.
     */
    @Override
    public void notifyCachingAdapterClosed() {

        Log.d("Jalrevik-Streaming", "StreamingAdapterImpl.notifyCachingAdapterClosed [" + id + "]");

        isCachingAdapterDisconnected = true;
    }

    /**
     * <p>
     * Shuts down the streaming adapter and, if closed early, notifies its caching adapter.
     * </p>
     */
    @Override
    public synchronized void shutdown() {

        Log.d("Jalrevik-Streaming", "StreamingAdapterImpl.shutdown [" + id + "]"
                + " - isComplete: " + isComplete
                + ", isCachingAdapterDisconnected: " + isCachingAdapterDisconnected);

        // The channel is closed first. A close failure is ignored so the caching adapter is still
        // notified below.
        if (mediaFileChannel != null) {
            try {
                mediaFileChannel.close();
            } catch (IOException ioe) {
                // ignore
            }
        }

        // Notifies only on an early stop where the caching adapter is still connected.
        // setCachingAdapter must have been called by then, because cachingAdapter is dereferenced
        // here.
        if (!isComplete && !isCachingAdapterDisconnected) {

            /*
             * We are shutting this StreamingAdapter down early - ie. notify the corresponding
             * caching adapter immediately
             */
            cachingAdapter.notifyStreamingAdapterClosed(this);
        }
    }

    /**
     * <p>
     * Invoked when the entity is finished with; shuts the adapter down.
     * </p>
     */
    @Override
    public void finish() {

        Log.d("Jalrevik-Streaming", "StreamingAdapterImpl.finish [" + id + "]");

        shutdown();
    }

    /**
     * <p>
     * Returns the length of the HTTP entity content.
     * </p>
     *
     * @see org.apache.http.HttpEntity#getContentLength()
     * @return long Content length
     */
    @Override
    public long getContentLength() {

        return totalBytesRequiredToStream; 
    }

    /**
     * <p>
     * Produces the next fragment of the content.
     * </p>
     *
     * @param fileEncoder {@link ContentEncoder} Content encoder
     * @param ioCtrl {@link IOControl} Reactor control object for the event
     * @throws IOException In case of an I/O error
     */
    @Override
    public void produceContent(final ContentEncoder fileEncoder, final IOControl ioCtrl)
        throws IOException {

        // The encoder passed in must be a FileContentEncoder, since it is cast to one for the
        // transfer below.
        try {
            if (streamingBytePos <= requestFinishByte) {

                /* Work out how many bytes available to be streamed*/
                long bytesAvailableToStream =
                        Math.min(availableFinishByte, requestFinishByte) - streamingBytePos + 1;

                /*
                 * Stream whatever is available, otherwise check for timeout or a closed
                 * caching adapter.
                 */
                if ((availableStartByte != -1) && (bytesAvailableToStream > 0)) {
    
                    // stream the available data
                    long streamedBytes =
                        ((FileContentEncoder) fileEncoder).transfer(
                                mediaFileChannel,
                                streamingBytePos,
                                bytesAvailableToStream);
                    // A transfer may send fewer bytes than offered. The position advances by the
                    // actual count, and the rest goes on later calls.
                    streamingBytePos += streamedBytes;
                    // Refreshed on every transfer call, which restarts the timeout window.
                    timeLastBytesStreamedMillis = System.currentTimeMillis();
                    totalStreamedBytes += streamedBytes;

                    /*
                     * Log progress each time another checkpoint's worth of bytes has been streamed
                     */
                    streamedDataSegment += streamedBytes;
                    // The counter is reset to 0 rather than reduced, so bytes past the checkpoint
                    // are not carried into the next segment.
                    if (streamedDataSegment > STREAMED_DATA_CHECKPOINT) {
                        Log.i("Jalrevik-Streaming", "StreamingAdapterImpl.produceContent [" + id + "]"
                                + " - subtotal streamed bytes: "
                                + requestStartByte + "-" + (requestStartByte + totalStreamedBytes)
                                + "/" + requestFinishByte);
                        streamedDataSegment = 0;
                    }
                } else {

                    /*
                     * Handle timeout of streaming adapter in the case that no new bytes available
                     * to stream
                     */
                    long timeNowMillis = System.currentTimeMillis();
                    // The timeout is checked before the caching adapter disconnect. A request
                    // still waiting for its first bytes can only end here through the disconnect
                    // branch.
                    if ((timeLastBytesStreamedMillis > 0)
                            && (timeNowMillis > (timeLastBytesStreamedMillis + STREAMING_TIMEOUT_MILLIS))) {
                        Log.i("Jalrevik-Streaming", "StreamingAdapterImpl.produceContent [" + id + "]"
                                + " - the streaming adapter timed out waiting for bytes to send - closing");

                        // Shutdown runs before the throw so the file channel is closed. Because
                        // isComplete is still false, the caching adapter is also told of the early
                        // close.
                        shutdown();
                        throw new IOException("The streaming adapter timed out waiting for bytes to send");
                    } else if (isCachingAdapterDisconnected) {

                        /*
                         * The caching adapter has gone away while we are waiting for more bytes,
                         * so no more will arrive - close
                         */
                        Log.i("Jalrevik-Streaming", "StreamingAdapterImpl.produceContent [" + id + "]"
                                + " - the caching adapter is shutdown, no more bytes will become available - closing");

                        shutdown();
                        throw new IOException("The caching adapter is shutdown, no more bytes will become available");
                    }
                }
            }

            // Checked again after a transfer in the same call, so completion is signalled as soon
            // as the position passes the finish. A zero-length request completes on the first
            // call.
            if ((streamingBytePos) > requestFinishByte) {
                Log.i("Jalrevik-Streaming", "StreamingAdapterImpl.produceContent [" + id + "]"
                        + " - all bytes for request (" + totalBytesRequiredToStream + ") streamed"
                        + ", streamingBytePos: " + streamingBytePos
                        + ", requestFinishByte: " + requestFinishByte);

                // Set before completing so a later shutdown does not report this as an early close
                // to the caching adapter.
                isComplete = true;
                fileEncoder.complete();
            }
        } catch (IOException ioe) {
    
            Log.w("Jalrevik-Streaming", "StreamingAdapterImpl.produceContent [" + id + "]"
                    + " - an error occurred trying to stream the next chunk of data: " + ioe.getMessage());
            // Rethrown after logging so the I/O layer still sees the failure.
            throw ioe;
        }
    }

    /**
     * <p>
     * Tells that this entity's content is not a stream.
     * </p>
     *
     * @return boolean Always false
     */
    @Override
    public boolean isStreaming() {
        return false;
    }

    /**
     * <p>
     * Tells that this entity is repeatable.
     * </p>
     *
     * @see org.apache.http.HttpEntity#isRepeatable()
     * @return boolean Always true
     */
    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public InputStream getContent() throws IOException {

        // Content is produced only through produceContent, never as a stream.
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {

        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public String toString() {
        return "[id=" + id
            + ",requestStartByte=" + requestStartByte
            + ",requestFinishByte=" + requestFinishByte
            + ",availableStartByte=" + availableStartByte
            + ",availableFinishByte=" + availableFinishByte
            + ",totalBytesRequiredToStream=" + totalBytesRequiredToStream
            + ",streamingBytePos=" + streamingBytePos
            + ",totalStreamedBytes=" + totalStreamedBytes
            + ",timeLastBytesStreamedMillis=" + timeLastBytesStreamedMillis
            + "]";
    }
}
