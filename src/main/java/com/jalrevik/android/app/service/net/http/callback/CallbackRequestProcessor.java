/*
 * Declares the step CallbackRequestHandler runs on a pool thread for a POST whose request path
 * matches a registered callback context.
 */
package com.jalrevik.android.app.service.net.http.callback;

import com.jalrevik.android.app.service.net.http.JalrevikHttpServiceException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.nio.protocol.NHttpResponseTrigger;
import org.apache.http.protocol.HttpContext;

/**
 * Processes a callback request posted to a registered callback context.
 */
public interface CallbackRequestProcessor {

	/**
	 * The body arrives already read as UTF-8, and the implementation submits the response through
	 * the trigger, since the handler does not on success.
	 */
	public void handleCallbackRequest(HttpRequest request,String body,HttpResponse response,NHttpResponseTrigger trigger,HttpContext httpContext) throws JalrevikHttpServiceException;
}
