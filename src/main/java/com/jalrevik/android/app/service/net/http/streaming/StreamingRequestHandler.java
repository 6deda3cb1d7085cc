package com.jalrevik.android.app.service.net.http.streaming;

import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.HttpUtils;
import com.jalrevik.android.app.common.util.log.Log;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.nio.entity.ConsumingNHttpEntity;
import org.apache.http.nio.protocol.NHttpRequestHandler;
import org.apache.http.nio.protocol.NHttpResponseTrigger;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base for handlers that serve GET and HEAD under one streaming context. Subclasses supply the
 * worker that does the actual streaming.
 */
public abstract class StreamingRequestHandler implements NHttpRequestHandler {

	protected String simpleClassName = this.getClass().getSimpleName();
	protected CoreManager coreManager;
	protected HttpClient httpClient;
	protected String streamingContext;
	protected ThreadPoolExecutor threadPoolExecutor;

	/**
	 * @param coreManager  			- the core manager
	 * @param httpClient  			- the http client for the service
	 * @param streamingContext 	- the streaming context mapping to the HTTP path
	 * @param threadPoolExecutor   		 	- the thread pool executor to use to process the streaming requests
	 */
	public StreamingRequestHandler(CoreManager coreManager,HttpClient httpClient,String streamingContext,ThreadPoolExecutor threadPoolExecutor) {
		Log.d("Jalrevik-Streaming","StreamingRequestHandler.constructor [" + simpleClassName + "] - coreManager: " + coreManager + ", httpClient: " 
				+ httpClient + ", streamingContext: " + streamingContext + ", threadPoolExecutor: " + threadPoolExecutor);
		this.coreManager = coreManager;
		this.httpClient = httpClient;
		this.streamingContext = streamingContext;
		this.threadPoolExecutor = threadPoolExecutor;
	}

	public ConsumingNHttpEntity entityRequest(HttpEntityEnclosingRequest request,HttpContext httpContext) throws HttpException,IOException {
		// Requests carrying a body are never buffered here; only GET and HEAD are served.
		return null;
	}

	public void handle(HttpRequest request,HttpResponse response,NHttpResponseTrigger trigger,HttpContext httpContext) throws HttpException,IOException {
		Log.d("Jalrevik-Streaming","StreamingRequestHandler.handle [" + simpleClassName + "] - raw request:\n" + DebugUtils.httpRequestAsString(request));
		// A fixed English locale keeps the method comparison independent of the device locale.
		String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
		if (!(method.equals("GET") || method.equals("HEAD"))) {
			Log.w("Jalrevik-Streaming","StreamingRequestHandler.handle [" + simpleClassName + "] - method: " + method + " is not supported, aborting processing");
			// Anything other than GET or HEAD gets 405 before any decoding or thread use.
			response.setStatusCode(405);
			trigger.submitResponse(response);
			return;
		}
		String rawRequestUri = request.getRequestLine().getUri();
		String requestUri;
		try {
			// the raw request path is the context path plus the encoded original request path, so first we decode the path
			requestUri = HttpUtils.decodePath(rawRequestUri);
			// then we remove the context from the request path
			requestUri = requestUri.replaceFirst(streamingContext,"");
		} catch (Exception e) {
			// A decoding failure goes back to the framework as an HttpException; no response is
			// submitted here.
			throw new HttpException("An error occurred decoding the raw uri: " + rawRequestUri,e);
		}
		Log.i("Jalrevik-Streaming","StreamingRequestHandler.handle [" + simpleClassName + "] - method: " + method + ", range header: " + request.getFirstHeader("Range") + ", uri: " + requestUri);
		//
		// if the thread pool is shutdown (we're in the process of shutting down) then we'll not continue processing
		//
		if (threadPoolExecutor.isShutdown()) {
			// Rejecting early avoids creating a worker that could never run.
			throw new IOException("Thread pool is shutdown, unable to use thread to process streaming request");
		}
		try {
			// Once queued, the worker owns the response and trigger.
			threadPoolExecutor.execute(getStreamingRequestWorker(requestUri,method,request,response,trigger,httpContext));
		} catch (Exception e) {
			// catch any rejected execution exceptions from a shutdown that's occurred just after our shutdown check above
			Log.e("Jalrevik-Streaming","StreamingRequestHandler.handle [" + simpleClassName + "] - an error occurred trying to submit the streaming request worker to the thread pool executor",e);
			trigger.handleException(new HttpException("Unable to process streaming request for uri: " + requestUri,e));
		}
	}

	/**
	 * The subclasses will need to be able to provide an instance of the streaming request worker that this handler needs
	 * to do the processing work
	 */
	protected abstract StreamingRequestWorker getStreamingRequestWorker(String requestUri,String method,HttpRequest request,HttpResponse response,NHttpResponseTrigger trigger,HttpContext httpContext) throws JalrevikStreamingException;
}
