package com.jalrevik.android.app.service.net.http.callback;

import com.jalrevik.android.app.service.net.http.JalrevikHttpServiceException;
import com.jalrevik.android.httpclient.HttpRequest;
import com.jalrevik.android.httpclient.HttpResponse;
import com.jalrevik.android.httpclient.nio.protocol.NHttpResponseTrigger;
import com.jalrevik.android.httpclient.protocol.HttpContext;

/**
 * Processes a callback request posted to a registered callback context.
 */
public interface CallbackRequestProcessor {

	/**
	 * Implementations must submit the response through the trigger themselves. A thrown exception
	 * makes the worker answer 500 instead.
	 */
	public void handleCallbackRequest(HttpRequest request,String body,HttpResponse response,NHttpResponseTrigger trigger,HttpContext httpContext) throws JalrevikHttpServiceException;
}
