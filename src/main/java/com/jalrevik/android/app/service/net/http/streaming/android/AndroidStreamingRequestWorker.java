/*
 * Resolves a streaming request URI of the form /subsystem/path to a local media file and works out
 * its MIME type and byte length. It then writes either a full 200 response or a 206 byte-range
 * response whose body reads that file. isValidUri must run first on each instance, because it
 * fills the file, mimeType and contentLength fields that getMimeType, getContentLength and both
 * process methods read back. Music, photo and video details go into a small static cache keyed by
 * request URI, so a repeated URI skips the MediaUtils lookup; thumbnails are always recomputed.
 */
package com.jalrevik.android.app.service.net.http.streaming.android;

import com.jalrevik.android.app.common._import.dlna.MimeTypeHelper;
import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.util.HttpUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.http.JalrevikHttpServiceException;
import com.jalrevik.android.app.service.net.http.streaming.JalrevikStreamingException;
import com.jalrevik.android.app.service.net.http.streaming.StreamingRequestWorker;
import com.jalrevik.android.app.service.net.http.streaming.entity.RangeCompleteFileEntity;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.nio.protocol.NHttpResponseTrigger;
import org.apache.http.protocol.HttpContext;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AndroidStreamingRequestWorker extends StreamingRequestWorker {

    /**
     * Upper bound on cache entries; removeEldestEntry drops an entry as soon as a put takes the
     * size to 21.
     */
    private static final int MEDIA_ITEM_DETAILS_CACHE_CAPACITY = 20;

    /**
     * Shared by every worker instance. The third constructor argument, true, puts the
     * LinkedHashMap in access order, so each get or put moves an entry to the young end and
     * eviction removes the entry least recently used. Values are soft references, so the garbage
     * collector may clear a cached MediaItemDetails under memory pressure while its key stays in
     * the map.
     */
    private static final HashMap<String, SoftReference<MediaItemDetails>> mediaItemDetailsCache = new LinkedHashMap<String, SoftReference<MediaItemDetails>>(10, 0.75f, true) {

        private static final long serialVersionUID = 1L;

        // LinkedHashMap calls this after each put; returning true removes the eldest entry, which
        // keeps the map at no more than 20 entries.
        protected boolean removeEldestEntry(Map.Entry<String, SoftReference<MediaItemDetails>> eldest) {
            return size() > MEDIA_ITEM_DETAILS_CACHE_CAPACITY;
        }
    };

    /**
     * This and the next two fields are set only while isValidUri runs, either from a cache hit or
     * through the handle methods. Until then file and mimeType are null and contentLength is 0.
     */
    private File file;

    private String mimeType;

    private long contentLength;

    public AndroidStreamingRequestWorker(CoreManager coreManager, HttpClient httpClient, String requestUri, String method, HttpRequest request, HttpResponse response, NHttpResponseTrigger trigger,
            HttpContext context) {

        super(coreManager, httpClient, requestUri, method, request, response, trigger, context);

    }

    /* (non-Javadoc)
     * @see com.jalrevik.android.app.service.net.http.streaming.StreamingRequestWorker#isValidUri(java.lang.String)
     */
    @Override
    public boolean isValidUri(String requestUri) throws JalrevikHttpServiceException {

        boolean isValidUri = true;

        Log.i("Jalrevik-Streaming", "AndroidStreamingRequestWorker.isValidUri [" + id + "] - requestUri: " + requestUri);

        // A cache hit copies all three values into this worker and returns true without parsing
        // the URI or calling MediaUtils.
        SoftReference<MediaItemDetails> mediaItemDetailsRef = mediaItemDetailsCache.get(requestUri);
        MediaItemDetails mediaItemDetails = null;
        if (mediaItemDetailsRef != null) {

            // The map entry can outlive its referent. A cleared soft reference gives null here and
            // falls through to a fresh lookup; for music, photo and video the later put then
            // replaces the stale entry.
            mediaItemDetails = mediaItemDetailsRef.get();
            if (mediaItemDetails != null) {

                file = mediaItemDetails.getFile();
                mimeType = mediaItemDetails.getMimeType();
                contentLength = mediaItemDetails.getContentLength();

                Log.i("Jalrevik-Streaming", "AndroidStreamingRequestWorker.isValidUri [" + id + "] - using cache entry, file: " + file + ", mimeType: " + mimeType + ", contentLength: " + contentLength);

                return isValidUri;

            }

        }

        // Splitting a rooted URI leaves an empty first element: "/photo/dsc-0004.jpg" gives ["",
        // "photo", "dsc-0004.jpg"], so the subsystem name sits at index 1.
        String[] uriParts = requestUri.split("/");

        // One element means there is no index 1 to read, as with "" or "photo".
        if (uriParts.length == 1) {

            Log.w("Jalrevik-Streaming", "AndroidStreamingRequestWorker.isValidUri [" + id + "] - empty request uri, ignoring");

            isValidUri = false;

        }
        else {

            // Adding the leading slash back lets it match "/music", "/photo", "/video" and
            // "/thumbnail" below. "/thumbnail/photo/dsc-0004.jpg" yields "/thumbnail", not
            // "/photo".
            String mediaSubsystem = "/" + uriParts[1];

            try {

                // The whole URI, not just its tail, is handed to MediaUtils to map onto a file. An
                // HttpException here rejects the request at once, before any subsystem check.
                file = MediaUtils.generateMediaFileFromMediaRequest(coreManager, requestUri);

            }
            catch (HttpException e) {

                Log.w("Jalrevik-Client", "AndroidStreamingRequestWorker.isValidUri [" + id + "] - an error occurred generating the media file from the request URI, requestUri: " + requestUri, e);

                return false;
            }

            // With no file there is nothing to stream, so the handlers, which all use file, are
            // skipped.
            if (file == null) {

                Log.w("Jalrevik-Streaming", "AndroidStreamingRequestWorker.isValidUri [" + id + "] - can not generate valid file from request, requestUri: " + requestUri);

                isValidUri = false;

            }
            else {

                Log.i("Jalrevik-Streaming", "AndroidStreamingRequestWorker.isValidUri [" + id + "] - valid file: " + file);

                if (mediaSubsystem.equals("/thumbnail")) {

                    try {

                        // Any exception from a handler, checked or unchecked, is logged and turned
                        // into an invalid URI instead of reaching the caller.
                        handleThumbnail();

                    }
                    catch (Exception e) {

                        Log.w("Jalrevik-Streaming", "AndroidStreamingRequestWorker.isValidUri [" + id + "] - unable to handle thumbnail request: " + e.getMessage());

                        isValidUri = false;

                    }

                }
                else if (mediaSubsystem.equals("/music")) {

                    try {

                        handleMusic();

                    }
                    catch (Exception e) {

                        Log.w("Jalrevik-Streaming", "AndroidStreamingRequestWorker.isValidUri [" + id + "] - unable to handle music request: " + e.getMessage());

                        isValidUri = false;

                    }

                }
                else if (mediaSubsystem.equals("/photo")) {

                    try {

                        handlePhoto();

                    }
                    catch (Exception e) {

                        Log.w("Jalrevik-Streaming", "AndroidStreamingRequestWorker.isValidUri [" + id + "] - unable to handle photo request: " + e.getMessage());

                        isValidUri = false;

                    }

                }
                else if (mediaSubsystem.equals("/video")) {

                    try {

                        handleVideo();

                    }
                    catch (Exception e) {

                        Log.w("Jalrevik-Streaming", "AndroidStreamingRequestWorker.isValidUri [" + id + "] - unable to handle video request: " + e.getMessage());

                        isValidUri = false;

                    }

                }
                else {

                    // An unknown first segment is rejected even when MediaUtils produced a file
                    // for it.
                    Log.w("Jalrevik-Streaming", "AndroidStreamingRequestWorker.isValidUri [" + id + "] - not a valid request, unrecognised type: " + mediaSubsystem);

                    isValidUri = false;

                }

            }

        }

        // True here only if a handler completed without throwing.
        return isValidUri;

    }

    @Override
    public String getMimeType(String requestUri) throws JalrevikHttpServiceException {

        // Ignores its argument and returns the type isValidUri stored on this instance; null if
        // isValidUri has not run.
        return mimeType;

    }

    @Override
    public long getContentLength(String requestUri) throws JalrevikHttpServiceException {

        // Ignores its argument and returns the stored length; 0 if isValidUri has not run.
        return contentLength;

    }

    @Override
    public void processFullRequest(String uri, HttpResponse httpResponse, NHttpResponseTrigger httpResponseTrigger) throws JalrevikHttpServiceException {

        // Serves the whole file as one range. For contentLength 1000 this asks for bytes 0 to 999,
        // and processRequest sizes the entity as (999 - 0) + 1 = 1000.
        processRequest(true, 0, contentLength - 1, contentLength, httpResponse, httpResponseTrigger);

    }

    @Override
    public void processRangeRequest(String uri, long startByte, long finishByte, long contentLength, HttpResponse httpResponse, NHttpResponseTrigger httpResponseTrigger)
            throws JalrevikHttpServiceException {

        // The bounds and the total both come from the caller. It is this total, not the field,
        // that reaches the byte-range header.
        processRequest(false, startByte, finishByte, contentLength, httpResponse, httpResponseTrigger);

    }

    /**
     * handleVideo, handlePhoto and handleMusic differ only in the MediaUtils lookup they call.
     * Each stores type and length on the worker before checking them, so a rejected file can still
     * leave them set; only details that pass both checks are cached. isValidUri ignores the true
     * return, and failure is signalled only by the exception.
     */
    private boolean handleVideo() throws JalrevikStreamingException {

        MediaItemDetails mediaItemDetails = MediaUtils.lookupVideoDetails(coreManager, file);

        mimeType = mediaItemDetails.getMimeType();
        if (mimeType == null) {

            throw new JalrevikStreamingException("Mime type is null for file: " + file);

        }

        contentLength = mediaItemDetails.getContentLength();
        if (contentLength == 0) {

            throw new JalrevikStreamingException("Content length is 0 for file: " + file);

        }

        // Keyed on the worker's inherited requestUri field, while isValidUri looks up the URI
        // passed to it, so a later hit needs the same string.
        AndroidStreamingRequestWorker.mediaItemDetailsCache.put(requestUri, new SoftReference<MediaItemDetails>(mediaItemDetails));

        return true;

    }

    private boolean handlePhoto() throws JalrevikStreamingException {

        // Same steps as handleVideo, using the photo lookup.
        MediaItemDetails mediaItemDetails = MediaUtils.lookupPhotoDetails(coreManager, file);

        mimeType = mediaItemDetails.getMimeType();
        if (mimeType == null) {

            throw new JalrevikStreamingException("Mime type is null for file: " + file);

        }

        contentLength = mediaItemDetails.getContentLength();
        if (contentLength == 0) {

            throw new JalrevikStreamingException("Content length is 0 for file: " + file);

        }

        AndroidStreamingRequestWorker.mediaItemDetailsCache.put(requestUri, new SoftReference<MediaItemDetails>(mediaItemDetails));

        return true;

    }

    private boolean handleMusic() throws JalrevikStreamingException {

        // Same steps as handleVideo, using the music track lookup.
        MediaItemDetails mediaItemDetails = MediaUtils.lookupMusicTrackDetails(coreManager, file);

        mimeType = mediaItemDetails.getMimeType();
        if (mimeType == null) {

            throw new JalrevikStreamingException("Mime type is null for file: " + file);

        }

        contentLength = mediaItemDetails.getContentLength();
        if (contentLength == 0) {

            throw new JalrevikStreamingException("Content length is 0 for file: " + file);

        }

        AndroidStreamingRequestWorker.mediaItemDetailsCache.put(requestUri, new SoftReference<MediaItemDetails>(mediaItemDetails));

        return true;

    }

    /**
     * Thumbnails are never cached, so every request recomputes type and length. When the helper
     * finds no type, the response falls back to image/jpeg.
     */
    private boolean handleThumbnail() throws JalrevikStreamingException {

        mimeType = MimeTypeHelper.getInstance(coreManager).determineMimetype(file.getAbsolutePath());

        if (mimeType == null) {

            mimeType = "image/jpeg";

        }

        // File.length() returns 0 for a file that does not exist, so this check also rejects a
        // missing thumbnail.
        contentLength = file.length();
        if (contentLength == 0) {

            throw new JalrevikStreamingException("Content length is 0 for file: " + file);

        }

        return true;

    }

    /**
     * Builds and submits the response. The contentLength parameter shadows the field, so here it
     * is the total the caller passed. Both branches give the entity the same start and a length of
     * (finishByte - startByte) + 1; bytes 100 to 199 give 100 bytes read from offset 100. The
     * branches differ only in status code and in the byte-range header that HttpUtils sets for
     * 206.
     */
    private void processRequest(boolean isFullRequest, long startByte, long finishByte, long contentLength, HttpResponse httpResponse, NHttpResponseTrigger httpResponseTrigger)
            throws JalrevikStreamingException {

        Log.i("Jalrevik-Streaming", "AndroidStreamingRequestWorker.processRequest [" + id + "] - file: " + file + ", isFullRequest: " + isFullRequest + ", requestStartByte: " + startByte + ", requestFinishByte: " + finishByte + ", totalContentLength: " + contentLength);

        HttpEntity responseEntity = null;

        if (isFullRequest) {

            httpResponse.setStatusCode(HttpStatus.SC_OK);

            responseEntity = new RangeCompleteFileEntity(id, file, mimeType, startByte, (finishByte - startByte) + 1);

        }
        else {

            /**
             * Set up a range response
             */

            httpResponse.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);

            HttpUtils.setByteRangeResponseHeader(httpResponse, startByte, finishByte, contentLength);

            responseEntity = new RangeCompleteFileEntity(id, file, mimeType, startByte, (finishByte - startByte) + 1);

        }

        // These headers are added to both full and range responses, after the status has been
        // chosen.
        HttpUtils.setAcceptByteRangeResponseHeader(httpResponse);
        HttpUtils.setCacheControlResponseHeaders(httpResponse);
        HttpUtils.setDLNAResponseHeaders(httpResponse, mimeType);

        httpResponse.setEntity(responseEntity);
        // Status, headers and entity must all be in place before the response goes to the trigger.
        httpResponseTrigger.submitResponse(httpResponse);

    }

    /**
     * Holds one resolved media item and is stored in the cache behind a soft reference. It has no
     * setters, so a cached instance keeps the values it was built with.
     */
    public static class MediaItemDetails {

        private File file;

        private String mimeType;

        private long contentLength = -1;

        public MediaItemDetails(File file, String mimeType, long contentLength) {

            this.file = file;
            this.mimeType = mimeType;
            this.contentLength = contentLength;

        }

        public File getFile() {

            return file;

        }

        public String getMimeType() {

            return mimeType;

        }

        public long getContentLength() {

            return contentLength;

        }

        @Override
        public String toString() {

            StringBuilder builder = new StringBuilder();
            // Produces, for example, [file=/sdcard/a.mp3,mimeType=audio/mpeg,contentLength=5120].
            builder.append("[");
            builder.append("file=");
            builder.append(file);
            builder.append(",");
            builder.append("mimeType=");
            builder.append(mimeType);
            builder.append(",");
            builder.append("contentLength=");
            builder.append(contentLength);
            builder.append("]");
            return builder.toString();

        }

    }

}
