package com.jalrevik.android.app.service.net.http.streaming;

import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.HttpUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.http.JalrevikHttpServiceException;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.nio.protocol.NHttpResponseTrigger;
import org.apache.http.protocol.HttpContext;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Validates the URI, resets the self destruct and then answers either the full resource or a byte
 * range. Each path submits one response itself or hands the response and trigger to
 * processFullRequest or processRangeRequest.
 */
public abstract class StreamingRequestWorker implements Runnable,ContentHandler {

	/**
	 * Static, so every worker of every subclass gets a distinct id for tagging its log lines.
	 */
	private static AtomicInteger ID = new AtomicInteger(0);

	protected String simpleClassName = this.getClass().getSimpleName();
	protected int id = ID.getAndIncrement();
	protected CoreManager coreManager;
	protected HttpClient httpClient;
	protected String requestUri;
	protected String method;
	protected HttpRequest request;
	protected HttpResponse response;
	protected NHttpResponseTrigger trigger;
	protected HttpContext httpContext;

	public StreamingRequestWorker(CoreManager coreManager,HttpClient httpClient,String requestUri,String method,HttpRequest request,HttpResponse response,NHttpResponseTrigger trigger,HttpContext httpContext) {
		this.coreManager = coreManager;
		this.httpClient = httpClient;
		this.requestUri = requestUri;
		this.method = method;
		this.request = request;
		this.response = response;
		this.trigger = trigger;
		this.httpContext = httpContext;
	}

	public void run() {
		//
		// we bail early here if the request uri is not valid
		//
		try {
			// An unknown URI answers 404 before any other work is done.
			if (!isValidUri(requestUri)) {
				Log.w("Jalrevik-Streaming","StreamingRequestWorker.run [" + simpleClassName + "][" + id + "][" + Thread.currentThread() + "] - invalid, no content matching request uri: " + requestUri);
				response.setStatusCode(404);
				trigger.submitResponse(response);
				return;
			}
		} catch (JalrevikHttpServiceException e) {
			Log.w("Jalrevik-Streaming","StreamingRequestWorker.run [" + simpleClassName + "][" + id + "][" + Thread.currentThread() + "] - an error ocurred validating the request uri: " + requestUri,e);
			response.setStatusCode(500);
			trigger.submitResponse(response);
			return;
		}
		//
		// reset the self destruct as a streaming request was made, only after the URI has been validated
		//
		coreManager.resetSelfDestruct("Jalrevik Http Streaming Service");
		// Whether a byte range was requested decides between the full path and the range path.
		boolean isByteRangeSpecified = HttpUtils.hasRequestByteRange(request);
		if (isByteRangeSpecified) {
			try {
				parseRangeRequest();
			} catch (Exception e) {
				Log.w("Jalrevik-Streaming","StreamingRequestWorker.run [" + simpleClassName + "][" + id + "][" + Thread.currentThread() + "] - an error ocurred parsing the range request for request uri: " + requestUri,e);
				response.setStatusCode(500);
				trigger.submitResponse(response);
			}
		} else {
			try {
				parseFullRequest();
			} catch (Exception e) {
				Log.w("Jalrevik-Streaming","StreamingRequestWorker.run [" + simpleClassName + "][" + id + "][" + Thread.currentThread() + "] - an error ocurred parsing the full request for request uri: " + requestUri,e);
				response.setStatusCode(500);
				trigger.submitResponse(response);
			}
		}
	}

	protected void parseFullRequest() throws JalrevikHttpServiceException {
		//
		// a HEAD request only needs the headers, so return a 200 OK response with the resource details
		//
		if (method.equals("HEAD")) {
			Log.i("Jalrevik-Streaming","StreamingRequestWorker.run.parseFullRequest [" + simpleClassName + "][" + id + "][" + Thread.currentThread() + "] - request is a HEAD request, so returning response now: " + response);
			response.setStatusCode(200);
			// set the response mime type
			String mimeType;
			try {
				mimeType = getMimeType(requestUri);
			} catch (JalrevikHttpServiceException e) {
				Log.w("Jalrevik-Streaming","StreamingRequestWorker.run.parseFullRequest [" + simpleClassName + "][" + id + "][" + Thread.currentThread() + "] - an error ocurred getting the mime type for request uri: " + requestUri,e);
				response.setStatusCode(500);
				trigger.submitResponse(response);
				return;
			}
			if (mimeType != null) {
				HttpUtils.setContentTypeResponseHeader(response,mimeType);
			}
			HttpUtils.setAcceptByteRangeResponseHeader(response);
			// An exception from getContentLength is not caught here; run() answers it with 500.
			HttpUtils.setContentLengthResponseHeader(response,getContentLength(requestUri));
			HttpUtils.setCacheControlResponseHeaders(response);
			if (mimeType != null) {
				HttpUtils.setDLNAResponseHeaders(response,mimeType);
			}
			Log.d("Jalrevik-Streaming","StreamingRequestWorker.run.parseFullRequest [" + simpleClassName + "][" + id + "][" + Thread.currentThread() + "] - raw response:\n" + DebugUtils.httpResponseAsString(response));
			// we can now submit the response, and because this is a HEAD request, we don't have to push the body of the asset
			trigger.submitResponse(response);
			return;
		}
		//
		// hand the full request over to the content handler
		//
		try {
			// processFullRequest takes over submitting the response. Any exception it throws is
			// answered with 500.
			processFullRequest(requestUri,response,trigger);
		} catch (Exception e) {
			Log.w("Jalrevik-Streaming","StreamingRequestWorker.run.parseFullRequest [" + simpleClassName + "][" + id + "][" + Thread.currentThread() + "] - an error ocurred processing the full request for request uri: " + requestUri,e);
			response.setStatusCode(500);
			trigger.submitResponse(response);
		}
	}

	protected void parseRangeRequest() throws JalrevikHttpServiceException {
		//
		// we start of by getting the start and finish bytes that the request is specifying, and we also need to 
		// get the total resource size, so we can determine how to reply to the client to give them the content
		// they asked for
		//
		long rawRequestStartByte;
		long rawRequestFinishByte;
		try {
			// A value of -1 marks the missing side of an open range.
			rawRequestStartByte = HttpUtils.getRequestStartByteRange(request);
			rawRequestFinishByte = HttpUtils.getRequestFinishByteRange(request);
		} catch (HttpException e) {
			Log.w("Jalrevik-Streaming","StreamingRequestWorker.run.parseRangeRequest [" + simpleClassName + "][" + id + "][" + Thread.currentThread() + "] - the specified byte range is invalid or has bad syntax",e);
			// A malformed Range header answers 400, not 500.
			response.setStatusCode(400);
			trigger.submitResponse(response);
			return;
		}
		long totalContentLength;
		try {
			totalContentLength = getContentLength(requestUri);
		} catch (JalrevikHttpServiceException e) {
			Log.w("Jalrevik-Streaming","StreamingRequestWorker.run.parseRangeRequest [" + simpleClassName + "][" + id + "][" + Thread.currentThread() + "] - an error ocurred getting the total content length for request uri: " + requestUri,e);
			response.setStatusCode(500);
			trigger.submitResponse(response);
			return;
		}
		//
		// a missing start or finish byte (-1) marks one of the open range forms, so convert them to absolute
		// start and finish byte values based on the total content length
		//
		long requestStartByte;
		long requestFinishByte;
		// Suffix form: with a total of 1000 bytes, "-100" gives start 900 and finish 999.
		if (rawRequestStartByte == -1) {
			// -100 is the "give me the last 100 bytes" request form
			requestStartByte = totalContentLength - rawRequestFinishByte;
			requestFinishByte = totalContentLength - 1;
		} else if (rawRequestFinishByte == -1) {
			// 100- is the "give me the bytes from byte 100 to the end" request form
			requestStartByte = rawRequestStartByte;
			requestFinishByte = totalContentLength - 1;
		} else {
			// this is the normal "x-y" range request form
			requestStartByte = rawRequestStartByte;
			requestFinishByte = Math.min(rawRequestFinishByte,totalContentLength - 1);
		}
		//
		// sanity check the resulting byte range against the total content length
		//
		if (!(requestStartByte >= 0 && requestFinishByte >= 0 && requestFinishByte < totalContentLength && requestStartByte <= requestFinishByte)) {
			Log.w("Jalrevik-Streaming","StreamingRequestWorker.run.parseRangeRequest [" + simpleClassName + "][" + id + "][" + Thread.currentThread() + "] - byte range failed sanity check, returning Bad Request (400): "
					+ requestStartByte + "-" + requestFinishByte + "/" + totalContentLength);
			response.setStatusCode(400);
			trigger.submitResponse(response);
			return;
		}
		//
		// a HEAD request only needs the headers, so return a 206 Partial Content response with the range details
		//
		if (method.equals("HEAD")) {
			Log.i("Jalrevik-Streaming","StreamingRequestWorker.run.parseRangeRequest [" + simpleClassName + "][" + id + "][" + Thread.currentThread() + "] - request is a HEAD request, so returning response now: " + response);
			// 206 together with Content-Range describes the range exactly as a GET for it would.
			response.setStatusCode(206);
			// set the response mime type
			String mimeType;
			try {
				mimeType = getMimeType(requestUri);
			} catch (JalrevikHttpServiceException e) {
				Log.w("Jalrevik-Streaming","StreamingRequestWorker.run.parseRangeRequest [" + simpleClassName + "][" + id + "][" + Thread.currentThread() + "] - an error ocurred getting the mime type for request uri: " + requestUri,e);
				response.setStatusCode(500);
				trigger.submitResponse(response);
				return;
			}
			if (mimeType != null) {
				HttpUtils.setContentTypeResponseHeader(response,mimeType);
			}
			HttpUtils.setAcceptByteRangeResponseHeader(response);
			HttpUtils.setByteRangeResponseHeader(response,requestStartByte,requestFinishByte,totalContentLength);
			HttpUtils.setContentLengthResponseHeader(response,requestFinishByte - requestStartByte + 1);
			HttpUtils.setCacheControlResponseHeaders(response);
			if (mimeType != null) {
				HttpUtils.setDLNAResponseHeaders(response,mimeType);
			}
			Log.d("Jalrevik-Streaming","StreamingRequestWorker.run.parseRangeRequest [" + simpleClassName + "][" + id + "][" + Thread.currentThread() + "] - raw response:\n" + DebugUtils.httpResponseAsString(response));
			// we can now submit the response, and because this is a HEAD request, we don't have to push the body of the asset
			trigger.submitResponse(response);
			return;
		}
		//
		// hand the range request over to the content handler
		//
		try {
			// processRangeRequest takes over submitting the response. Both bounds are inclusive.
			processRangeRequest(requestUri,requestStartByte,requestFinishByte,totalContentLength,response,trigger);
		} catch (Exception e) {
			Log.w("Jalrevik-Streaming","StreamingRequestWorker.run.parseRangeRequest [" + simpleClassName + "][" + id + "][" + Thread.currentThread() + "] - an error ocurred processing the range request for request uri: " + requestUri,e);
			response.setStatusCode(500);
			trigger.submitResponse(response);
		}
	}
}
