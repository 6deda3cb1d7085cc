/*
 * Routes streaming requests to test content. For each request the inherited
 * StreamingRequestHandler code asks getStreamingRequestWorker for a worker, and this class returns
 * a DirectStreamingRequestWorker that forwards every call to TestContentHandler. The constructor
 * only passes its arguments to the superclass.
 */
package com.jalrevik.android.app.service.net.http.streaming.direct;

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

public final class DirectStreamingRequestHandler extends StreamingRequestHandler {

    
    /**
     * Accepts content requests and hands them to a {@link DirectStreamingRequestWorker}, which serves
     * them from the test content handler.
     */
    public DirectStreamingRequestHandler(CoreManager coreManager, HttpClient httpClient, String streamingContext, ThreadPoolExecutor threadPoolExecutor) {
        
        // No state of its own; all four arguments go to the superclass.
        super(coreManager, httpClient, streamingContext, threadPoolExecutor);
        
    }

    /* (non-Javadoc)
     * @see com.jalrevik.android.app.service.net.http.streaming.StreamingRequestHandler#getStreamingRequestWorker(java.lang.String, java.lang.String, org.apache.http.HttpRequest, org.apache.http.HttpResponse, org.apache.http.nio.protocol.NHttpResponseTrigger, org.apache.http.protocol.HttpContext)
     */
	@Override
	protected StreamingRequestWorker getStreamingRequestWorker(String requestUri, String method, HttpRequest request, HttpResponse response,
			NHttpResponseTrigger trigger, HttpContext context) throws JalrevikStreamingException {
		
		// Builds a fresh worker on each call from the inherited coreManager and httpClient fields
		// and the request objects given here.
		return new DirectStreamingRequestWorker(coreManager, httpClient, requestUri, method, request, response, trigger, context);
		
	}

}
