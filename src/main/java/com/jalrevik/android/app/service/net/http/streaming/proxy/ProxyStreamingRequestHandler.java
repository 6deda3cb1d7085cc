package com.jalrevik.android.app.service.net.http.streaming.proxy;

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

/**
 * Streaming handler of the caching proxy. Each accepted request gets its own ProxyStreamingRequestWorker, which
 * serves the remote media from the cache and caches what is missing.
 */
public final class ProxyStreamingRequestHandler extends StreamingRequestHandler {

    /**
     * Accepts proxy requests, handed to a {@link ProxyStreamingRequestWorker}, of the form:
     * 
     * <pre class="prettyprint">
     * /host:192.168.1.10/port:8200/MediaItems/22.mp3
     * </pre>
     */
    public ProxyStreamingRequestHandler(CoreManager coreManager, HttpClient httpClient, String streamingContext, ThreadPoolExecutor threadPoolExecutor) {

        super(coreManager, httpClient, streamingContext, threadPoolExecutor);

    }

    @Override
    protected StreamingRequestWorker getStreamingRequestWorker(String requestUri, String method, HttpRequest request, HttpResponse response,
            NHttpResponseTrigger trigger, HttpContext context) throws JalrevikStreamingException {

        // A new worker per request: the worker keeps the request's host, port, record and range state in fields.
        return new ProxyStreamingRequestWorker(coreManager, httpClient, requestUri, method, request, response, trigger, context);

    }

}
