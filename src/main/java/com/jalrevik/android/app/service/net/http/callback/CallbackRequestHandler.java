package com.jalrevik.android.app.service.net.http.callback;

import com.jalrevik.android.app.common.util.log.Log;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.nio.entity.BufferingNHttpEntity;
import org.apache.http.nio.entity.ConsumingNHttpEntity;
import org.apache.http.nio.protocol.NHttpRequestHandler;
import org.apache.http.nio.protocol.NHttpResponseTrigger;
import org.apache.http.nio.util.HeapByteBufferAllocator;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Routes POST callbacks to the processor registered for the exact request URI. Processors run on
 * the executor, not the calling thread, and reply through the trigger.
 */
public final class CallbackRequestHandler implements NHttpRequestHandler {

	private ThreadPoolExecutor threadPoolExecutor;
	private Map<String,CallbackRequestProcessor> callbackRequestProcessorMap;

	public CallbackRequestHandler(ThreadPoolExecutor threadPoolExecutor) {
		this.threadPoolExecutor = threadPoolExecutor;
		this.callbackRequestProcessorMap = new HashMap<String,CallbackRequestProcessor>();
	}

	public ConsumingNHttpEntity entityRequest(HttpEntityEnclosingRequest request,HttpContext httpContext) throws HttpException,IOException {
		// Buffers the whole request body in heap memory so handle() can later read it as one
		// string.
		return new BufferingNHttpEntity(request.getEntity(),new HeapByteBufferAllocator());
	}

	public void handle(HttpRequest request,HttpResponse response,NHttpResponseTrigger trigger,HttpContext httpContext) throws HttpException,IOException {
		// Upper-casing with a fixed English locale keeps the method match case-insensitive and
		// independent of the device locale.
		String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
		if (method.equals("GET") || method.equals("HEAD")) {
			// GET and HEAD requests are acknowledged but not processed
			Log.w("Jalrevik-HttpService","CallbackRequestHandler.handle - method: " + method + " request received, aborting processing");
			// GET and HEAD get an empty 200 and never reach a processor.
			response.setStatusCode(200);
			trigger.submitResponse(response);
		} else if (method.equals("POST")) {
			// the path will be the callback context
			String callbackContext = request.getRequestLine().getUri();
			Log.i("Jalrevik-HttpService","CallbackRequestHandler.handle - method: " + method + ", callbackContext: " + callbackContext);
			//
			// having valid content means continuing with processing, otherwise we abort
			//
			if (!(request instanceof HttpEntityEnclosingRequest)) {
				Log.w("Jalrevik-HttpService","CallbackRequestHandler.handle - no body sent in the POST request");
				response.setStatusCode(400);
				trigger.submitResponse(response);
				return;
			}
			String body;
			try {
				// The body is decoded as UTF-8 before the processor lookup, so a body that cannot
				// be read answers 500 even for an unregistered context.
				body = EntityUtils.toString(((HttpEntityEnclosingRequest)request).getEntity(), "UTF-8");
			} catch (Exception e) {
				Log.e("Jalrevik-HttpService","CallbackRequestHandler.handle - an error occurred retrieving the body from the POST request",e);
				response.setStatusCode(500);
				trigger.submitResponse(response);
				return;
			}
			//
			// check to see if there is a callback request processor to handle this callback context
			//
			CallbackRequestProcessor callbackRequestProcessor = callbackRequestProcessorMap.get(callbackContext);
			if (callbackRequestProcessor == null) {
				Log.e("Jalrevik-HttpService","CallbackRequestHandler.handle - there is no registered callback request processor to handle the request context: " + callbackContext);
				response.setStatusCode(500);
				trigger.submitResponse(response);
				return;
			}
			//
			// if the thread pool is shutdown (we're in the process of shutting down) then we'll not continue processing
			//
			if (threadPoolExecutor.isShutdown()) {
				// Throwing leaves answering the request to the HTTP framework; no response is
				// submitted here.
				throw new IOException("Thread pool is shutdown, unable to use thread to process streaming request");
			}
			try {
				// From here the worker owns the response and trigger; this method returns without
				// submitting anything.
				threadPoolExecutor.execute(new CallbackRequestWorker(callbackRequestProcessor,request,body,response,trigger,httpContext));
			} catch (Exception e) {
				// catch any rejected execution exceptions from a shutdown that's occurred just after our shutdown check above
				Log.e("Jalrevik-HttpService","CallbackRequestHandler.handle - an error occurred trying to submit the callback request worker to the thread pool executor",e);
				response.setStatusCode(500);
				trigger.submitResponse(response);
			}
		} else {
			Log.w("Jalrevik-HttpService","CallbackRequestHandler.handle - method: " + method + " is not supported, aborting processing");
			response.setStatusCode(405);
			trigger.submitResponse(response);
		}
	}

	/**
	 * Registers the processor that handles callback requests for the given callback context
	 *
	 * @param callbackContext        - the callback context that maps to the HTTP request path
	 * @param callbackRequestProcessor - the asynchronous request processor to handle the specific request
	 */
	public void registerCallbackRequestProcessor(String callbackContext,CallbackRequestProcessor callbackRequestProcessor) {
		// Registering the same context again replaces the earlier processor.
		callbackRequestProcessorMap.put(callbackContext,callbackRequestProcessor);
	}

	/**
	 * Unregisters the processor for the given callback context
	 *
	 * @param callbackContext - the callback context that maps to the HTTP request path
	 */
	public void unregisterCallbackRequestProcessor(String callbackContext) {
		// Later POSTs to a removed context answer 500.
		callbackRequestProcessorMap.remove(callbackContext);
	}
}
