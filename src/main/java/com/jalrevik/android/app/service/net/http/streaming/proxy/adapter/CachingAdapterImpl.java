package com.jalrevik.android.app.service.net.http.streaming.proxy.adapter;

import com.jalrevik.android.app.common.util.HttpUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.cache.CacheException;
import com.jalrevik.android.app.service.net.cache.CacheManager;
import com.jalrevik.android.app.service.net.cache.MediaRecord;
import com.jalrevik.android.app.service.net.cache.data.MediaDataChunk;
import com.jalrevik.android.app.service.net.http.streaming.JalrevikStreamingException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p>
 * This class implements the runnable interface, so that it's <code>run()</code> method can be spawned in a thread.
 * The <code>run()</code> method loops while it's running and takes MediaDataChunks elements from the mediaDataChunksQueue.
 * All of the MediaDataChunks objects are added to the mediaDataChunksQueue at once, and then the run loop waits for
 * an element to appear in the queue. When an element appears the caching adapter makes a range request based on the byte
 * range information of the media data chunk. While processing this media data chunk, the adapter keeps a reference to the
 * media data chunk so that a streaming adapter can determine if it wants to load a new media data chunk which then
 * could trigger a stop caching notification. After the current media data chunk is processed the
 * next chunk is retrieved.
 * </p>
 * <p>
 * Note: the response input stream is buffered.
 * </p>
 */
public final class CachingAdapterImpl
        implements Runnable, CachingAdapter {

    // Private constants ==============================================

    /** The number of cached bytes after which the progress of the current media data chunk is logged */
    private static final int CACHING_DATA_CHECKPOINT = 512 * 1024;

    /** The buffer size cache data in memory before spooling to the media file */
    private static final int CACHING_BUFFER_SIZE = 64 * 1024;

    /** The timeout started once no streaming adapters are left */
    private static final int CACHING_TIMEOUT_MILLIS = 15 * 1000;

    // Private members ================================================

    /** The synchronization mutex */
    private Object mutex;

    /** The id */
    private int id;

    /** The http client */
    private HttpClient httpClient;

    /** The key used to identify the media record */
    private String recordKey;

    /** The hostname/IP address */
    private String host;

    /** The port number */
    private int port;

    /** The uri string */
    private String uri;

    /** The media record request to stream */
    private MediaRecord mediaRecord;

    /** The streaming adapter set */
    private Set<StreamingAdapter> streamingAdapterSet;

    /** The media data chunks for the media record */
    private List<MediaDataChunk> mediaDataChunksList;

    /** A blocking queue used to store MediaDataChunk elements */
    private BlockingQueue<MediaDataChunk> mediaDataChunksQueue;

    /** The cache manager */
    private CacheManager cacheManager;

    /** The direct byte buffer used to read and write the bytes from the response to the media file */
    private ByteBuffer mediaFileByteBuffer;

    /** The media file channel */
    private FileChannel mediaFileChannel;

    /** The worker thread */
    private Thread worker;

    /** Whether or not the worker is running */
    private volatile boolean isRunning;

    /** Whether or not the worker is caching */
    private volatile boolean isCaching;

    /** Whether the worker is shutdown */
    private volatile boolean isShutdown;

    /** Whether the worker is actually processing and caching bytes */
    private boolean isReadingWritingBytes;

    /** The current media data chunk being cached */
    private MediaDataChunk currentMediaDataChunk;

    /**
     * The time after which the worker stops when no streaming adapters are left
     */
    private long cachingAdapterTimeoutMillis;

    // Public constructors =============================================

    /**
     * Constructs a new instance of CachingAdapterImpl
     * @param id the id
     * @param httpClient the http client
     * @param recordKey the key used to identify the media record
     * @param host the host/ip address
     * @param port the port number
     * @param uri the uri
     * @param mediaRecord the media record
     */
    public CachingAdapterImpl(final int id, final HttpClient httpClient, final String recordKey,
                              final String host, final int port, final String uri, 
                              final MediaRecord mediaRecord)
            throws CacheException {
        Log.d("Jalrevik-Streaming",
                "CachingAdapterImpl.constructor" +
                " [" + id + "]" +
                " - httpClient: " + httpClient +
                ", recordKey: " + recordKey +
                ", host: " + host +
                ", port: " + port +
                ", uri: " + uri +
                ", mediaRecord: " + mediaRecord);

        // This lock is kept apart from the object's own monitor because stopCaching() holds the
        // object monitor while it waits here. wait() releases only this mutex, so the worker can
        // still take it to clear isReadingWritingBytes and signal. Callers of the other
        // synchronized methods block until that wait ends.
        this.mutex = new Object();
        this.id = id;
        this.httpClient = httpClient;
        this.recordKey = recordKey;
        this.host = host;
        this.port = port;
        this.uri = uri;
        this.mediaRecord = mediaRecord;

        // A LinkedHashSet notifies adapters in the order they were added and ignores an adapter
        // added twice.
        this.streamingAdapterSet = Collections.synchronizedSet(new LinkedHashSet<StreamingAdapter>());
        this.mediaDataChunksList = new ArrayList<MediaDataChunk>();
        this.mediaDataChunksQueue = new LinkedBlockingQueue<MediaDataChunk>();
        this.cacheManager = CacheManager.getInstance();
        // The direct buffer is allocated once and reused for every block. Its size matches the
        // read array in run(), so one read always fits.
        this.mediaFileByteBuffer = ByteBuffer.allocateDirect(CACHING_BUFFER_SIZE);
        // The channel comes from the media record and is closed only when the worker thread ends.
        this.mediaFileChannel = mediaRecord.getReadWriteFileChannel();
    }

    // Public methods =================================================

    // From CachingAdapter ------------------------------------------

    /**
     * Starts this caching adapter thread
     */
    public synchronized void start() {
        // A worker can only be started once. After shutdown(), or after run() ends, isShutdown
        // stays true and this does nothing.
        if ((isRunning == false) && (isShutdown == false)) {
            Log.d("Jalrevik-Streaming",
                    "CachingAdapterImpl.start [" + id + "]" +
                    " - start");
            this.isRunning = true;
            this.worker = new Thread(this);
            this.worker.setDaemon(true);
            this.worker.setPriority(Thread.NORM_PRIORITY);
            this.worker.start();

            Log.d("Jalrevik-Streaming",
                    "CachingAdapterImpl.start [" + id + "]" +
                    " - finish");
        }
    }

    /**
     * Starts the caching the media
     * @param streamingAdapter the streaming adapter
     * @param mediaDataChunks  the array of media data chunks to download
     */
    public synchronized void startCaching(final StreamingAdapter streamingAdapter,
                                          final MediaDataChunk[] mediaDataChunks) {
        Log.d("Jalrevik-Streaming",
                "CachingAdapterImpl.startCaching [" + id + "]" +
                " - start" +
                ", streamingAdapter: " + streamingAdapter +
                        ", mediaDataChunks: " + mediaDataChunksList);

        // Check if already caching something and if so close it
        if (isCaching) {
            Log.d("Jalrevik-Streaming",
                    "CachingAdapterImpl.startCaching [" + id + "]" +
                    " - stop current caching...");
            // The stop comes before the new adapter is added because stopCaching() notifies and
            // clears every adapter in the set. Done in the other order, the new adapter would be
            // closed straight away.
            stopCaching();
        }

        // Clear out the list
        if (mediaDataChunksList.size() > 0) {
            mediaDataChunksList.clear();
        }

        // Add the media data chunks to the list
        mediaDataChunksList.addAll(Arrays.asList(mediaDataChunks));

        // Add the streaming adapter
        addStreamingAdapter(streamingAdapter);

        // Clear out the byte buffer
        mediaFileByteBuffer.clear();

        // Set the state to caching before adding the media data chunks
        isCaching = true;

        // Add the media data chunks to the queue for processing
        mediaDataChunksQueue.addAll(mediaDataChunksList);

        Log.d("Jalrevik-Streaming",
                "CachingAdapterImpl.startCaching [" + id + "]" +
                " - finish");
    }

    /**
     * Stops the caching the media, and notifies the streaming adapter it has stopped caching
     */
    public synchronized void stopCaching() {
        // Clearing the queue and isCaching before waiting matters. The worker picks up no further
        // chunks, and its read loop exits once the next read returns. Without that, the wait below
        // could last for the whole remaining download.
        if (isCaching) {
            Log.d("Jalrevik-Streaming",
                    "CachingAdapterImpl.stopCaching [" + id + "]" +
                    " - start");

            // Clear media data chunks queue
            mediaDataChunksQueue.clear();

            isCaching = false;

            // Syncronize on mutex
            synchronized (mutex) {
                // Check if currently processing and writing bytes and wait for signal that it's finished
                if (isReadingWritingBytes) {
                    Log.i("Jalrevik-Streaming",
                            "CachingAdapterImpl.stopCaching [" + id + "]" +
                            " - waiting for current caching to finish...");
                    try {
                        mutex.wait();
                    }
                    catch (InterruptedException e) {
                        // no worries if interrupted
                    }
                    Log.i("Jalrevik-Streaming",
                            "CachingAdapterImpl.stopCaching [" + id + "]" +
                            " - waiting for current caching to finish, done");
                }
            }

            // Make sure all of the media data chunks are synced
            for (MediaDataChunk mediaDataChunk : mediaDataChunksList) {
                // sync the media data chunk to storage
                mediaDataChunk.sync();
            }

            // Clear media data chunks list
            mediaDataChunksList.clear();

            // Clear current media data chunk
            currentMediaDataChunk = null;

            // Now close any and all streaming adapters that are still connected
            stopStreaming();

            Log.d("Jalrevik-Streaming",
                    "CachingAdapterImpl.stopCaching [" + id + "]" +
                    " - finish");
        }
    }

    /**
     * Shuts down the worker thread
     */
    public synchronized void shutdown() {
        // The flags are cleared before the interrupt, so a worker woken from take() sees isRunning
        // false and leaves its loop. A worker in the middle of a read stops at the next flag
        // check. isShutdown also stops start() from making a new worker.
        if (isRunning) {
            Log.d("Jalrevik-Streaming",
                    "CachingAdapterImpl.shutdown [" + id + "]" +
                    " - start");
            isShutdown = true;
            isCaching = false;
            isRunning = false;
            worker.interrupt();
            worker = null;

            Log.d("Jalrevik-Streaming",
                    "CachingAdapterImpl.shutdown [" + id + "]" +
                    " - finish");
        }
    }

    /**
     * Whether or not the adapter is running
     * @return true if running, otherwise false
     */
    public synchronized boolean isRunning() {
        return isRunning;
    }

    /**
     * Whether or not this caching adapter is completely shutdown and needs to be removed
     *
     * @return true if the caching adapter is shutdown, otherwise false
     */
    public synchronized boolean isShutdown() {
        return isShutdown;
    }

    /**
     * Returns the current media data chunk being processed
     *
     * @return the current media data chunk if one has been set, otherwise null
     */
    public synchronized MediaDataChunk getCurrentMediaDataChunk() {
        return currentMediaDataChunk;
    }

    /**
     * Adds a streaming adapter
     *
     * @param streamingAdapter the streaming adapter to add to the set
     */
    public synchronized void addStreamingAdapter(final StreamingAdapter streamingAdapter) {
        // Add the streaming adapter to the streaming adapter set
        streamingAdapterSet.add(streamingAdapter);

        // Add this caching adapter to the streaming adapter
        streamingAdapter.setCachingAdapter(this);

        // Reset the streaming adapter timeout
        cachingAdapterTimeoutMillis = 0;
    }

    /**
     * Stops the streaming adapters
     */
    public void stopStreaming() {
        // Iterating a Collections.synchronizedSet requires holding the set's own lock, and the
        // worker uses that same lock when it notifies adapters.
        synchronized (streamingAdapterSet) {
            if (streamingAdapterSet.size() > 0) {
                // Loop through streaming adapter set
                for (StreamingAdapter streamingAdapter : streamingAdapterSet) {
                    // Notify the adapter the caching adapter is going away
                    streamingAdapter.notifyCachingAdapterClosed();
                }

                // Clear the streaming adapter set
                streamingAdapterSet.clear();
            }
        }
    }

    /**
     * Notifies cache that a streaming adapter has closed
     *
     * @param streamingAdapter the streaming adapter requesting closure
     */
    public void notifyStreamingAdapterClosed(final StreamingAdapter streamingAdapter) {
        // The remove happens outside the set lock, while the size check takes it. The worker keeps
        // caching until the timeout passes.
        Log.d("Jalrevik-Streaming",
                "CachingAdapterImpl.notifyStreamingAdapterClosed" +
                " [" + id + "]" +
                " - streamingAdapter: " + streamingAdapter);

        // Remove from the streaming adapter set
        streamingAdapterSet.remove(streamingAdapter);

        // Check how many streaming adapters are remaining
        synchronized (streamingAdapterSet) {
            if (streamingAdapterSet.size() == 0) {
                // No more streaming adapters, start the timeout
                cachingAdapterTimeoutMillis = System.currentTimeMillis() + CACHING_TIMEOUT_MILLIS;
                Log.d("Jalrevik-Streaming",
                        "CachingAdapterImpl.notifyStreamingAdapterClosed" +
                        " [" + id + "]" +
                        " - no streaming adapters, setting up timeout" +
                        " cachingAdapterTimeoutMillis: " + cachingAdapterTimeoutMillis);
            }
        }
    }

    /**
     * Notifies cache to stop caching a media data chunk
     */
    public void notifyStopCachingMediaDataChunk() {
        Log.d("Jalrevik-Streaming",
                "CachingAdapterImpl.notifyStopCachingMediaDataChunk" +
                " [" + id + "]");

        // This goes through stopCaching(), so it blocks until the worker has finished its current
        // chunk.
        stopCaching();
    }

    /**
     * Returns a string representing the adapter
     *
     * @return the string representing the adapter
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[id=").append(id);
        sb.append(",mediaRecord=").append(mediaRecord);
        sb.append(",isRunning=").append(isRunning);
        sb.append(",isCaching=").append(isCaching);
        sb.append(",isShutdown=").append(isShutdown);
        sb.append("]");
        return sb.toString();
    }

    // From Runnable ------------------------------------------------

    /**
     * Runs the adapter
     */
    public void run() {
        try {
            // Build the target
            final HttpHost target = new HttpHost(host, port, "http");

            // Loop while running
            while (isRunning) {
                MediaDataChunk nextMediaDataChunk;
                try {
                    // Get next media data chunk - will wait if none available
                    nextMediaDataChunk = mediaDataChunksQueue.take();
                }
                catch (InterruptedException e) {
                    // Check if running again
                    if (isRunning) {
                        // Continue othwerise shutdown thread
                        continue;
                    }
                    break;
                }

                try {
                    synchronized (mutex) {
                        // This is set under the mutex before any network work, so a concurrent
                        // stopCaching() will wait for this chunk even while the request is still
                        // being executed.
                        if (isCaching == false) {
                            continue;
                        }
                        isReadingWritingBytes = true;
                        currentMediaDataChunk = nextMediaDataChunk;
                    }

                    // Set ourself as the caching adapter to the media data chunk
                    currentMediaDataChunk.setCachingAdapter(this);

                    Log.i("Jalrevik-Streaming",
                            "CachingAdapterImpl.run" +
                            " [" + id + "]" +
                            "[" + Thread.currentThread() + "]" +
                            " - processing next media data chunk: " + currentMediaDataChunk);

                    // Notify all streaming adapters in the set that the next media data chunk is being processed
                    synchronized (streamingAdapterSet) {
                        if (streamingAdapterSet.size() > 0) {
                            // Loop through streaming adapter set
                            for (StreamingAdapter adapter : streamingAdapterSet) {
                                // Notify the streaming adapter we are process the next media data chunk
                                adapter.notifyProcessNextMediaDataChunk(currentMediaDataChunk.getStartByte());
                            }
                        }
                    }

                    // Build the http get method
                    final HttpGet request = new HttpGet(HttpUtils.encodePath(uri));

                    // Get the start and finish byte positions
                    final long requestStartByte = currentMediaDataChunk.getStartByte();
                    final long requestFinishByte = currentMediaDataChunk.getFinishByte();

                    // Check if this is a request for all bytes
                    if ((mediaDataChunksQueue.peek() == null) &&
                            (requestStartByte == 0) &&
                            (requestFinishByte == mediaRecord.getByteLength() - 1)) {
                        HttpUtils.removeByteRangeRequestHeader(request);
                    }
                    else {
                        HttpUtils.setByteRangeRequestHeader(request, requestStartByte, requestFinishByte);
                    }

                    // Execute the request
                    final HttpResponse response;
                    try {
                        response = httpClient.execute(target, request);
                    }
                    catch (Exception e) {
                        throw new JalrevikStreamingException("An error occurred executing the request" +
                                ", request: " + request, e);
                    }

                    // Check if still caching
                    if (isCaching == false) {
                        Log.d("Jalrevik-Streaming",
                                "CachingAdapterImpl.run" +
                                " [" + id + "]" +
                                "[" + Thread.currentThread() + "]" +
                                " - after executing request no longer caching");
                        request.abort();
                        continue;
                    }
                    else {

                        // Get the status code
                        final int statusCode = response.getStatusLine().getStatusCode();

                        // Check the status code (200 OK or 206 PARTIAL_CONTENT)
                        if ((statusCode != 200) && (statusCode != 206)) {
                            request.abort();
                            throw new JalrevikStreamingException("The response status code was not OK" +
                                    " or PARTIAL_CONTENT" +
                                    ", statusCode: " + statusCode);
                        }

                        // Initialize the response byte positions
                        long responseStartByte = -1;
                        long responseFinishByte = -1;

                        // Check if the response contains a byte range
                        if (HttpUtils.hasResponseByteRange(response)) {

                            try {
                                // Get the range
                                responseStartByte = HttpUtils.getResponseStartByteRange(response);
                                responseFinishByte = HttpUtils.getResponseFinishByteRange(response);
                            }
                            catch (Exception e) {
                                request.abort();
                                throw new JalrevikStreamingException("The response contained an invalid" +
                                        " byte range", e);
                            }
                        }

                        // If still -1 use content length, otherwise use the byte range
                        if ((responseStartByte == -1) || (responseFinishByte == -1)) {
                            final long contentLength;
                            try {
                                // Must be the whole file therefore set range to 0 to contentLength-1
                                contentLength = HttpUtils.getResponseContentLength(response);
                                responseStartByte = 0;
                                responseFinishByte = contentLength - 1;
                            }
                            catch (Exception e) {
                                request.abort();
                                throw new JalrevikStreamingException("The response contained an invalid" +
                                        " content length", e);
                            }
                        }

                        // Compare request byte range with response byte range
                        if ((requestStartByte != responseStartByte) || requestFinishByte != responseFinishByte) {
                            request.abort();
                            throw new JalrevikStreamingException("The response contains a byte range which is" +
                                    " different to the byte range requested" +
                                    ", requestStartByte: " + requestStartByte +
                                    ", responseStartByte: " + responseStartByte +
                                    ", requestFinishByte: " + requestFinishByte +
                                    ", responseFinishByte: " + responseFinishByte);
                        }

                        // Get the input stream from the response entity
                        final InputStream responseStream;
                        try {
                            responseStream = response.getEntity().getContent();
                        }
                        catch (Exception e) {
                            throw new JalrevikStreamingException("An error occured getting the input stream" +
                                    " to the response bytes", e);
                        }

                        // Note: start with the startByte offset
                        long cachingBytePos = responseStartByte;

                        // This variable is used for caching checkpoints
                        int cachedDataSegment = 0;

                        // Create the byte array
                        final byte[] dataBytes = new byte[CACHING_BUFFER_SIZE];
                        final BufferedInputStream bufferedResponseStream = new BufferedInputStream(responseStream);
                        Log.i("Jalrevik-Streaming",
                                "CachingAdapterImpl.run" +
                                " [" + id + "]" +
                                "[" + Thread.currentThread() + "]" +
                                " - before processing response bytes" +
                                ", cachingBytePos: " + cachingBytePos);

                        try {

                            int bytesRead;

                            // Iterate while bytes and returned and while running and still caching
                            while (((bytesRead = bufferedResponseStream.read(dataBytes)) != -1) &&
                                    (isRunning) &&
                                    (isCaching)) {

                                if (bytesRead > 0) {
                                    // Clear the media file byte buffer
                                    mediaFileByteBuffer.clear();

                                    // Write all bytes to the direct byte buffer
                                    mediaFileByteBuffer.put(dataBytes, 0, bytesRead);

                                    // Flip the buffer ready for writing to media file
                                    mediaFileByteBuffer.flip();

                                    try {
                                        long startWriteMillis = System.currentTimeMillis();

                                        // Set the media file position
                                        mediaFileChannel.position(cachingBytePos);

                                        // Now write all bytes, 0 to bytesRead to the channel
                                        int bytesWritten = 0;
                                        do {
                                            final int writtenBytes = mediaFileChannel.write(mediaFileByteBuffer);

                                            bytesWritten += writtenBytes;
                                        } while (bytesWritten < bytesRead);

                                        long finishWriteMillis = System.currentTimeMillis() - startWriteMillis;
                                        if (finishWriteMillis > 500) {
                                            Log.w("Jalrevik-Streaming",
                                                    "CachingAdapterImpl.run" +
                                                    " [" + id + "]" +
                                                    "[" + Thread.currentThread() + "]" +
                                                    " - writing bytes to media file" +
                                                    ", finishWriteMillis: " + finishWriteMillis);
                                        }

                                        // Increment the caching byte position
                                        cachingBytePos += bytesWritten;

                                        // Set the end byte for current media data chunk
                                        currentMediaDataChunk.setBytePos(cachingBytePos - 1);

                                        // Increment the cached data segment
                                        cachedDataSegment += bytesWritten;

                                        // Check if we need to log that the current media data chunk is checkpointed
                                        if (cachedDataSegment > CACHING_DATA_CHECKPOINT) {
                                            Log.i("Jalrevik-Streaming",
                                                    "CachingAdapterImpl.run" +
                                                    " [" + id + "]" +
                                                    "[" + Thread.currentThread() + "]" +
                                                    " - subtotal cached bytes of current media data chunk: " + currentMediaDataChunk);
                                            cachedDataSegment = 0;
                                        }

                                        // Notify the streaming adapters we have new bytes
                                        synchronized (streamingAdapterSet) {
                                            if (streamingAdapterSet.size() > 0) {
                                                // Notify all streaming adapters we have new bytes
                                                for (StreamingAdapter adapter : streamingAdapterSet) {
                                                    // Adapters are given the inclusive last byte now in
                                                    // the file, which is the same value stored on the
                                                    // chunk.
                                                    adapter.notifyNewBytesAvailable(cachingBytePos - 1);
                                                }
                                            }
                                            else {
                                                // Check the timeout status and close the adapter if it has timed out
                                                if (System.currentTimeMillis() > cachingAdapterTimeoutMillis) {
                                                    Log.i("Jalrevik-Streaming",
                                                            "CachingAdapterImpl.run" +
                                                            " [" + id + "]" +
                                                            "[" + Thread.currentThread() + "]" +
                                                            " - caching adapter timed out, closing...");
                                                    isCaching = false;
                                                    isRunning = false;
                                                }
                                            }
                                        }
                                    }
                                    catch (IOException e) {
                                        throw new JalrevikStreamingException("An error occured reading and caching" +
                                                " the byte to the media file", e);
                                    }

                                    // Check if the current media data chunk caching is complete and terminate loop and
                                    // start pulling the next media data chunk if there is one
                                    if (currentMediaDataChunk.isComplete()) {

                                        Log.i("Jalrevik-Streaming",
                                                "CachingAdapterImpl.run" +
                                                " [" + id + "]" +
                                                "[" + Thread.currentThread() + "]" +
                                                " - current media data chunk is complete: " + currentMediaDataChunk);

                                        // Reset cached data segment counter
                                        cachedDataSegment = 0;

                                        // Check if there are no more media data chunks in the queue
                                        if (mediaDataChunksQueue.peek() == null) {

                                            // We are now done caching!
                                            Log.i("Jalrevik-Streaming",
                                                    "CachingAdapterImpl.run" +
                                                    " [" + id + "]" +
                                                    "[" + Thread.currentThread() + "]" +
                                                    " - all media data chunks cached, closing caching adapter");

                                            // Notify the streaming adapters we are done caching all media data chunks
                                            synchronized (streamingAdapterSet) {
                                                if (streamingAdapterSet.size() > 0) {
                                                    // Notify all streaming adapters
                                                    for (StreamingAdapter streamingAdapter : streamingAdapterSet) {
                                                        streamingAdapter.notifyProcessedAllMediaDataChunks();
                                                    }
                                                }
                                            }

                                            // Set caching state false
                                            isCaching = false;
                                            isRunning = false;
                                        }
                                        else {
                                            try {
                                                // The record is saved between chunks so progress on
                                                // completed chunks is kept even if a later chunk
                                                // fails.
                                                cacheManager.save(mediaRecord);
                                            }
                                            catch (CacheException e) {
                                                throw new JalrevikStreamingException("An error occured saving" +
                                                        " the media record", e);
                                            }
                                        }
                                    }
                                }
                                else {
                                    Log.d("Jalrevik-Streaming",
                                            "CachingAdapterImpl.run" +
                                            " [" + id + "]" +
                                            "[" + Thread.currentThread() + "]" +
                                            " - no bytes read from response");
                                }
                            }
                        }
                        catch (Exception e) {
                            throw new JalrevikStreamingException("An error occured processing and caching the" +
                                    " retrieved bytes", e);
                        }
                        finally {
                            // Check the caching state and if set to false, then it means user has stopped
                            // the caching for this media record so we need to abort the connection
                            if (isCaching == false) {
                                // Release the connection
                                request.abort();
                            }

                            if (bufferedResponseStream != null) {
                                // Close all the resources!
                                try {
                                    bufferedResponseStream.close();
                                }
                                catch (IOException e) {
                                    // no worries
                                }
                            }

                            if (responseStream != null) {
                                try {
                                    responseStream.close();
                                }
                                catch (IOException e) {
                                    // no worries
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // Any failure ends the whole worker, not just this chunk. It is rethrown to
                    // the outer catch, which closes all streaming adapters.
                    throw new JalrevikStreamingException("An error occured processing the current media data chunk" +
                            " : " + currentMediaDataChunk, e);
                }
                finally {
                    // Signal that reading and writing bytes has finished
                    synchronized (mutex) {
                        isReadingWritingBytes = false;
                        mutex.notifyAll();
                    }
                }

                Log.d("Jalrevik-Streaming",
                        "CachingAdapterImpl.run" +
                        " [" + id + "]" +
                        "[" + Thread.currentThread() + "]" +
                        " - at end of processing current media data chunk: " + currentMediaDataChunk);
            } // end of while running
        }
        catch (Exception e) {
            // Close all streaming adapters
            stopStreaming();
            Log.e("Jalrevik-Streaming",
                    "CachingAdapterImpl.run" +
                    " [" + id + "]" +
                    "[" + Thread.currentThread() + "]" +
                    " - an error occured processing the caching for target: " + host + ":" + port +
                    ", uri: " + uri +
                    ", media record: " + mediaRecord, e);
        }
        finally {
            Log.d("Jalrevik-Streaming",
                    "CachingAdapterImpl.run" +
                    " [" + id + "]" +
                    "[" + Thread.currentThread() + "]" +
                    " - shutting down thread...");

            // Thread has shutdown, need to ensure booleans are set
            isRunning = false;
            isCaching = false;
            isShutdown = true;

            // Make sure to sync the current media data chunk and any not processed
            for (MediaDataChunk mediaDataChunk : mediaDataChunksList) {
                // sync the media data chunk to storage
                mediaDataChunk.sync();
            }

            // Remove this adapter manually
            CachingAdapterManager.getInstance().remove(recordKey);

            // close the file channel if it's not null
            if (mediaFileChannel != null) {
                try {
                    // The channel is closed before the record is merged and saved, and this
                    // adapter performs no writes after this point.
                    mediaFileChannel.close();
                }
                catch (IOException e) {
                    // no worries
                }
            }

            // Make sure the media record syncs to storage and saves to the cache store
            mediaRecord.forceSyncAndMerge();

            // Save the media record in the cache
            try {
                // A failure to save here is only logged, because the thread is already ending.
                cacheManager.save(mediaRecord);
            }
            catch (CacheException e) {
                Log.e("Jalrevik-Streaming",
                        "CachingAdapterImpl.run" +
                        " [" + id + "]" +
                        "[" + Thread.currentThread() + "]" +
                        " - an error occured occured saving the media record", e);
            }
        }

        Log.d("Jalrevik-Streaming",
                "CachingAdapterImpl.run" +
                " [" + id + "]" +
                "[" + Thread.currentThread() + "]" +
                " - thread stopped");
    }

}
