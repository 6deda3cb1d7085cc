package com.jalrevik.android.app.service.net.http.streaming.proxy;

import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.util.HttpUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.cache.CacheException;
import com.jalrevik.android.app.service.net.cache.CacheManager;
import com.jalrevik.android.app.service.net.cache.MediaRecord;
import com.jalrevik.android.app.service.net.cache.data.MediaDataChunk;
import com.jalrevik.android.app.service.net.http.JalrevikHttpServiceException;
import com.jalrevik.android.app.service.net.http.streaming.JalrevikStreamingException;
import com.jalrevik.android.app.service.net.http.streaming.StreamingRequestWorker;
import com.jalrevik.android.app.service.net.http.streaming.entity.RangeCompleteFileEntity;
import com.jalrevik.android.app.service.net.http.streaming.proxy.adapter.CachingAdapter;
import com.jalrevik.android.app.service.net.http.streaming.proxy.adapter.CachingAdapterImpl;
import com.jalrevik.android.app.service.net.http.streaming.proxy.adapter.CachingAdapterManager;
import com.jalrevik.android.app.service.net.http.streaming.proxy.adapter.StreamingAdapter;
import com.jalrevik.android.app.service.net.http.streaming.proxy.adapter.StreamingAdapterImpl;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.nio.protocol.NHttpResponseTrigger;
import org.apache.http.protocol.HttpContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProxyStreamingRequestWorker extends StreamingRequestWorker {
    // Private Instance Variables
    private String host;
    private int port;
    private String uri;
    private String recordKey;
    private long contentLength;
    private String mimeType;
    private CacheManager cacheManager;
    private MediaRecord mediaRecord;
    private CachingAdapterManager cachingAdapterManager;

    // Constructor
    public ProxyStreamingRequestWorker(CoreManager coreManager, HttpClient httpClient, String uri, String method, HttpRequest request, HttpResponse response, NHttpResponseTrigger trigger, HttpContext context) throws JalrevikStreamingException {
        super(coreManager, httpClient, uri, method, request, response, trigger, context);

        try {
            this.cacheManager = CacheManager.getInstance();
        } catch (CacheException cachingException) {
            throw new JalrevikStreamingException("An error occurred getting a reference to the cache manager", cachingException);
        }

        this.cachingAdapterManager = CachingAdapterManager.getInstance();
    }

    @Override
    public boolean isValidUri(String uri) throws JalrevikHttpServiceException {
        synchronized (ProxyStreamingRequestWorker.class) {
            // Parse the uri
            try {
                parseProxyUri(uri);
            // The uri is not in the correct format, this was not a uri that we can handle...
            } catch (HttpException httpException) {
                Log.w("Jalrevik-Streaming", "ProxyStreamingRequestWorker.isValidUri [" + super.id + "] - the specified proxy uri is not valid, uri: " + uri, httpException);
                return false;
            }

            // Generate the media record key
            this.recordKey = generateRecordKey();

            // Attempt to get the MediaRecord...
            try {
                this.mediaRecord = this.cacheManager.getMediaRecord(this.recordKey);
            // A critical error occurred attempting to get the media record...
            } catch (CacheException cachingException) {
                throw new JalrevikStreamingException("An error occurred getting the media record for the key: " + this.recordKey, cachingException);
            }

            if (this.mediaRecord == null) {
                try {
                    HttpHost target = new HttpHost(this.host, this.port, "http");
                    HttpGet request = new HttpGet(HttpUtils.encodePath(this.uri));

                    HttpResponse response = this.httpClient.execute(target, request);

                    int statusCode = response.getStatusLine().getStatusCode();

                    // Check that the status code is either OK or PartialContent.
                    if ((statusCode == 200) || (statusCode == 206)) {
                        // Update the object variables
                        this.contentLength = HttpUtils.getResponseContentLength(response);
                        this.mimeType = HttpUtils.getResponseContentType(response);
                    // We did not receive a valid response code for this request.
                    } else {
                        request.abort();
                        throw new JalrevikStreamingException("The response status code was not OK or PARTIAL_CONTENT, statusCode: " + statusCode);
                    }

                    request.abort();
                } catch (Exception exception) {
                    throw new JalrevikStreamingException("An error occurred executing the request to create the media record", exception);
                }

                // Create a media record for this proxy service...
                try {
                    this.mediaRecord = this.cacheManager.createMediaRecord(this.recordKey, null, this.host, this.port, this.uri, this.mimeType, this.contentLength);
                // A critical error occurred attempting to create the media record...
                } catch (CacheException cachingException) {
                    throw new JalrevikStreamingException("An error occurred creating the media record for host: " + this.host + ", port: " + this.port + ", uri: " + this.uri, cachingException);
                }
            // A media record already exists for this uri, extract required values from it...
            } else {
                // Store the mime type and content length
                this.mimeType = this.mediaRecord.getMimeType();
                this.contentLength = this.mediaRecord.getByteLength();
            }

            return true;
        }
    }

    @Override
    public String getMimeType(String uri) throws JalrevikHttpServiceException {
        synchronized (ProxyStreamingRequestWorker.class) {
            return this.mimeType;
        }
    }

    @Override
    public long getContentLength(String uri) throws JalrevikHttpServiceException {
        synchronized (ProxyStreamingRequestWorker.class) {
            return this.contentLength;
        }
    }

    @Override
    public void processFullRequest(String uri, HttpResponse response, NHttpResponseTrigger trigger) throws JalrevikHttpServiceException {
        synchronized (ProxyStreamingRequestWorker.class) {
            this.processRequest(true, 0, (this.contentLength - 1), this.contentLength, response, trigger);
        }
    }

    @Override
    public void processRangeRequest(String uri, long startByte, long finishByte, long contentLength, HttpResponse response, NHttpResponseTrigger trigger) throws JalrevikHttpServiceException {
        synchronized (ProxyStreamingRequestWorker.class) {
            this.processRequest(false, startByte, finishByte, contentLength, response, trigger);
        }
    }

    private void processRequest(boolean fullRequest, long requestedStartByte, long requestedFinishByte, long totalContentLength, HttpResponse response, NHttpResponseTrigger trigger) throws JalrevikHttpServiceException {
        Log.i("Jalrevik-Streaming", "ProxyStreamingRequestWorker.processRequest [" + this.id + "] - isFullRequest: " + fullRequest + ", requestStartByte: " + requestedStartByte + ", requestFinishByte: " + requestedFinishByte + ", totalContentLength: " + totalContentLength);

        // Remove any inactive caches
        this.cachingAdapterManager.purge();

        // Retrieve the current caching adapter, if one exists
        CachingAdapter cachingAdapter = this.cachingAdapterManager.get(this.recordKey);

        // If we have a caching adapter, double check that it is not shut down, otherwise we'll need to create a new one
        if (cachingAdapter != null) {
            if (cachingAdapter.isShutdown()) {
                Log.w("Jalrevik-Streaming", "ProxyStreamingRequestWorker.processRequest [" + this.id + "] - retrieved caching adapter is shutdown, cachingAdapter: " + cachingAdapter);

                // Remove the caching adapter
                this.cachingAdapterManager.remove(this.recordKey);

                // Reset the caching adapter reference
                cachingAdapter = null;
            }
        }

        // Check if the requested range can be satisfied by what is currently cached
        if (this.mediaRecord.isRequestRangeCached(requestedStartByte, requestedFinishByte)) {
            Log.i("Jalrevik-Streaming", "ProxyStreamingRequestWorker.processRequest [" + this.id + "] - request can be satisfied from the current cache without having to stop any current caching");

            this.handleResponseFromCache(fullRequest, requestedStartByte, requestedFinishByte, totalContentLength, response, trigger);
        } else {
            // Check if the caching adapter exists and if it is running
            if ((cachingAdapter != null) && (cachingAdapter.isRunning())) {
                MediaDataChunk currentMediaDataChunk = cachingAdapter.getCurrentMediaDataChunk();

                // Make sure we have a current media data chunk, if the caching adapter startup has been delayed
                // It is possible we could receive a request for content but at this point it is not yet started reading any
                if (currentMediaDataChunk != null) {
                    long startByte = currentMediaDataChunk.getStartByte();
                    long currentBytePos = currentMediaDataChunk.getBytePos();
                    long finishByte = currentMediaDataChunk.getFinishByte();

                    // Reset current byte position in case the media data chunk was constructed having not yet started...
                    if (currentBytePos == -1) {
                        currentBytePos = startByte;
                    }

                    Log.i("Jalrevik-Streaming", "ProxyStreamingRequestWorker.processRequest [" + this.id + "] - startByte: " + startByte + ", bytePos: " + currentBytePos + ", finishByte: " + finishByte + ", requestStartByte: " + requestedStartByte + ", requestFinishByte: " + requestedFinishByte);

                    // Check that the requested byte range falls within the parts cached for the existing media data chunk being cached
                    if ((requestedStartByte >= startByte) && (requestedStartByte < currentBytePos) && (requestedFinishByte <= currentBytePos)) {
                        Log.i("Jalrevik-Streaming", "ProxyStreamingRequestWorker.processRequest [" + this.id + "] - media is only partially cached, but the request can be satisfied from the media data chunk currently being actively cached");

                        this.handleResponseFromCache(fullRequest, requestedStartByte, requestedFinishByte, totalContentLength, response, trigger);
                        return;
                    // Check that the requested range can be streamed from the current caching adapter
                    } else if ((requestedStartByte >= startByte) && (requestedStartByte <= currentBytePos) && (requestedFinishByte <= finishByte)) {
                        Log.i("Jalrevik-Streaming", "ProxyStreamingRequestWorker.processRequest [" + this.id + "] - request can be handled by the media data chunk currently being actively cached");

                        StreamingAdapter streamingAdapter = null;

                        // Create the streaming adapter
                        try {
                            streamingAdapter = new StreamingAdapterImpl(this.id, this.mediaRecord, requestedStartByte, requestedFinishByte, currentMediaDataChunk.getStartByte());
                        // A critical error occurred creating the streaming adapter
                        } catch (CacheException cachingException) {
                            throw new JalrevikStreamingException("An error occurred creating the streaming adapter", cachingException);
                        }

                        // Set the status code
                        if (fullRequest == true) {
                            response.setStatusCode(200);
                        } else {
                            response.setStatusCode(206);

                            HttpUtils.setByteRangeResponseHeader(response, requestedStartByte, requestedFinishByte, totalContentLength);
                        }

                        HttpUtils.setAcceptByteRangeResponseHeader(response);
                        HttpUtils.setCacheControlResponseHeaders(response);
                        HttpUtils.setDLNAResponseHeaders(response, this.mimeType);

                        response.setEntity(streamingAdapter);

                        // Register the streaming adapter with the running caching adapter
                        cachingAdapter.addStreamingAdapter(streamingAdapter);

                        // All done, send the response back
                        trigger.submitResponse(response);
                        return;
                    } else {
                        Log.i("Jalrevik-Streaming", "ProxyStreamingRequestWorker.processRequest [" + this.id + "] - unable to handle the request from current caching adapter");
                    }
                } else {
                    Log.i("Jalrevik-Streaming", "ProxyStreamingRequestWorker.processRequest [" + this.id + "] - current media data chunk is null");
                }
            } else {
                Log.i("Jalrevik-Streaming", "ProxyStreamingRequestWorker.processRequest [" + this.id + "] - caching adapter not currently running");
            }

            // If we reach this point, we are not using a currently active caching adapter (if it exists), instead
            // we have to be creative to handle the given request

            // Check if the media is fully cached
            if (this.mediaRecord.isFullyCached()) {
                Log.i("Jalrevik-Streaming", "ProxyStreamingRequestWorker.processRequest [" + this.id + "] - media is fully cached");

                this.handleResponseFromCache(fullRequest, requestedStartByte, requestedFinishByte, totalContentLength, response, trigger);
            } else {
                MediaDataChunk[] mediaDataChunks = this.mediaRecord.getMediaDataChunksToSatisfyRequestRange(requestedStartByte, requestedFinishByte);

                Log.i("Jalrevik-Streaming", "ProxyStreamingRequestWorker.processRequest [" + this.id + "] - missing media chunks to fulfill request: " + Arrays.asList(mediaDataChunks));

                // Check if there are any media data chunks returned. If not, then we can satisfy the request from whats currently cached
                if (mediaDataChunks.length == 0) {
                    Log.i("Jalrevik-Streaming", "ProxyStreamingRequestWorker.processRequest [" + this.id + "] - media is only partially cached, but the requested byte range can be satisfied from the cache");

                    if (fullRequest) {
                        throw new JalrevikStreamingException("Received a request for all content when not all content is cached and there is no media data chunk to fulfill the request");
                    }

                    this.handleResponseFromCache(fullRequest, requestedStartByte, requestedFinishByte, totalContentLength, response, trigger);
                } else {
                    Log.i("Jalrevik-Streaming", "ProxyStreamingRequestWorker.processRequest [" + this.id + "] - requested byte range can not be satisfied from the cache");

                    // Check if a caching adapter couldn't be found
                    if (cachingAdapter == null) {
                        // Create a caching adapter
                        try {
                            cachingAdapter = new CachingAdapterImpl(this.id, this.httpClient, this.recordKey, this.host, this.port, this.uri, this.mediaRecord);
                        // A critical error occurred creating the caching adapter
                        } catch (CacheException cachingException) {
                            throw new JalrevikStreamingException("An error occurred creating the caching adapter", cachingException);
                        }

                        // Start the caching adapter
                        cachingAdapter.start();
                        // Register the caching adapter with the caching adapter manager
                        this.cachingAdapterManager.put(this.recordKey, cachingAdapter);
                    // If the caching adapter exists, but it is not running
                    } else if (cachingAdapter.isRunning() == false) {
                        Log.w("Jalrevik-Streaming", "ProxyStreamingRequestWorker.processRequest [" + this.id + "] - existing caching adapter is not running, starting...");

                        cachingAdapter.start();
                    }

                    StreamingAdapter streamingAdapter = null;

                    // Create the streaming adapter
                    try {
                        streamingAdapter = new StreamingAdapterImpl(this.id, this.mediaRecord, requestedStartByte, requestedFinishByte, mediaDataChunks[0].getStartByte());
                    // A critical error occurred creating the streaming adapter
                    } catch (CacheException cachingException) {
                        throw new JalrevikStreamingException("An error occurred creating the streaming adapter", cachingException);
                    }

                    // Set the status code
                    if (fullRequest == true) {
                        response.setStatusCode(200);
                    } else {
                        response.setStatusCode(206);

                        HttpUtils.setByteRangeResponseHeader(response, requestedStartByte, requestedFinishByte, totalContentLength);
                    }

                    HttpUtils.setAcceptByteRangeResponseHeader(response);
                    HttpUtils.setCacheControlResponseHeaders(response);
                    HttpUtils.setDLNAResponseHeaders(response, this.mimeType);

                    response.setEntity(streamingAdapter);

                    // Hand the streaming adapter and the missing media data chunks to the caching adapter
                    cachingAdapter.startCaching(streamingAdapter, mediaDataChunks);

                    // All done, send the response back
                    trigger.submitResponse(response);
                }
            }
        }
    }

    private void handleResponseFromCache(boolean fullRequest, long requestedStartByte, long requestedFinishByte, long totalContentLength, HttpResponse response, NHttpResponseTrigger trigger) throws JalrevikStreamingException {
        File mediaFile = null;

        try {
            mediaFile = this.mediaRecord.getFile();
        } catch (CacheException cachingException) {
            throw new JalrevikStreamingException("An error occurred getting the media file from the cache", cachingException);
        }

        HttpEntity httpEntity = null;

        if (fullRequest) {
            response.setStatusCode(200);

            httpEntity = new RangeCompleteFileEntity(this.id, mediaFile, this.mimeType, requestedStartByte, (1 + (requestedFinishByte - requestedStartByte)));
        } else {
            response.setStatusCode(206);

            HttpUtils.setByteRangeResponseHeader(response, requestedStartByte, requestedFinishByte, totalContentLength);

            httpEntity = new RangeCompleteFileEntity(this.id, mediaFile, this.mimeType, requestedStartByte, (1 + (requestedFinishByte - requestedStartByte)));
        }

        HttpUtils.setAcceptByteRangeResponseHeader(response);
        HttpUtils.setCacheControlResponseHeaders(response);
        HttpUtils.setDLNAResponseHeaders(response, this.mimeType);

        response.setEntity(httpEntity);

        trigger.submitResponse(response);
    }

    private void parseProxyUri(String uri) throws HttpException {
        try {
            List<String> reqComponents = new ArrayList<String>();

            String[] str;
            if (uri.startsWith("/")) {
                str = uri.split("/", 4);
                reqComponents.addAll(Arrays.asList(str));
                reqComponents.remove(0);
            } else {
                str = uri.split("/", 3);
                reqComponents.addAll(Arrays.asList(str));
            }

            if (reqComponents.size() != 3) {
                throw new HttpException("The proxy uri is not in a valid format: " + uri);
            }

            if (!reqComponents.get(0).startsWith("host")) {
                throw new HttpException("The host must start with the prefix 'host': " + reqComponents.get(0));
            }
            this.host = reqComponents.get(0).replace("host:", "");

            if (!reqComponents.get(1).startsWith("port")) {
                throw new HttpException("The port must start with the prefix 'port': " + reqComponents.get(1));
            }

            try {
                this.port = Integer.parseInt(reqComponents.get(1).replace("port:", ""));
            } catch (NumberFormatException e) {
                throw new HttpException("Specified port is not a valid integer: " + reqComponents.get(1));
            }

            this.uri = "/" + reqComponents.get(2);
        } catch (HttpException e) {
            throw e;
        } catch (Exception e) {
            throw new HttpException("An error occurred parsing the proxy uri: " + this.uri, e);
        }
    }

    private String generateRecordKey() {
        String reqStr = this.host + this.port + this.uri;
        return "" + Math.abs(reqStr.hashCode());
    }
}
