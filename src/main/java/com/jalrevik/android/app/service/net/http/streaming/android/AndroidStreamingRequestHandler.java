/*
 * Plugs a per-request worker into the shared streaming request handling. The inherited
 * StreamingRequestHandler code calls getStreamingRequestWorker for each request, and this subclass
 * returns an AndroidStreamingRequestWorker that resolves the URI to a local media file and streams
 * it. The core manager, HTTP client, context and thread pool are passed straight to the
 * superclass.
 */
package com.jalrevik.android.app.service.net.http.streaming.android;

import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.service.net.http.streaming.JalrevikStreamingException;
import com.jalrevik.android.app.service.net.http.streaming.StreamingRequestHandler;
import com.jalrevik.android.app.service.net.http.streaming.StreamingRequestWorker;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.nio.protocol.NHttpResponseTrigger;
import org.apache.http.protocol.HttpContext;

import java.util.concurrent.ThreadPoolExecutor;

public final class AndroidStreamingRequestHandler extends StreamingRequestHandler {

    /**
     * Accepts content requests for files, handed to an {@link AndroidStreamingRequestWorker} which serves
     * music, photo, video and thumbnail requests, for example:
     * 
     * <pre class="prettyprint">
     * /music/artist-albums.wma
     * /photo/dsc-0004.jpg
     * /video/report.mov
     * /thumbnail/photo/dsc-0004.jpg
     * </pre>
     */
    public AndroidStreamingRequestHandler(CoreManager coreManager, HttpClient httpClient, String streamingContext, ThreadPoolExecutor threadPoolExecutor) {

        // All four arguments go to the superclass unchanged; this class declares no fields of its
        // own.
        super(coreManager, httpClient, streamingContext, threadPoolExecutor);

    }

    /* (non-Javadoc)
     * @see com.jalrevik.android.app.service.net.http.streaming.StreamingRequestHandler#getStreamingRequestWorker(java.lang.String, java.lang.String, org.apache.http.HttpRequest, org.apache.http.HttpResponse, org.apache.http.nio.protocol.NHttpResponseTrigger, org.apache.http.protocol.HttpContext)
     */
    @Override
    protected StreamingRequestWorker getStreamingRequestWorker(String requestUri, String method, HttpRequest request, HttpResponse response,
            NHttpResponseTrigger trigger, HttpContext context) throws JalrevikStreamingException {

        // A new worker is built on every call, so the file, type and length it resolves belong to
        // one request only. coreManager and httpClient are the inherited fields.
        return new AndroidStreamingRequestWorker(coreManager, httpClient, requestUri, method, request, response, trigger, context);

    }

}
