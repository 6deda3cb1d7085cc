/*
 * Carries one POST callback from CallbackRequestHandler onto a pool thread: the handler builds it
 * with the registered processor and the already-read body, and run hands everything to that
 * processor.
 */
package com.jalrevik.android.app.service.net.http.callback;

import com.jalrevik.android.app.common.util.log.Log;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.nio.protocol.NHttpResponseTrigger;
import org.apache.http.protocol.HttpContext;

public final class CallbackRequestWorker implements Runnable {

	private CallbackRequestProcessor callbackRequestProcessor;
	private HttpRequest request;
	private String body;
	private HttpResponse response;
	private NHttpResponseTrigger trigger;
	private HttpContext httpContext;

	CallbackRequestWorker(CallbackRequestProcessor callbackRequestProcessor,HttpRequest request,String body,HttpResponse response,NHttpResponseTrigger trigger,HttpContext httpContext) {
		this.callbackRequestProcessor = callbackRequestProcessor;
		this.request = request;
		this.body = body;
		this.response = response;
		this.trigger = trigger;
		this.httpContext = httpContext;
	}

	public void run() {
		try {
			// let the callback request processor do it's thing
			callbackRequestProcessor.handleCallbackRequest(request,body,response,trigger,httpContext);
		} catch (Exception e) {
			// Any exception, checked or unchecked, is caught here so the waiting client gets a 500
			// rather than no response from this pool thread.
			Log.e("Jalrevik-HttpService","CallbackRequestWorker.run - an error occurred processing the callback request, request: " + request,e);
			response.setStatusCode(500);
			trigger.submitResponse(response);
		}
	}
}
