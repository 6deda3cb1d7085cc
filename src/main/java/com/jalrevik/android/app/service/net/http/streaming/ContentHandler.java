/*
 * Lists the per-content operations StreamingRequestWorker relies on: it checks the URI first,
 * reads type and length for HEAD and range replies, then hands GET bodies to one process method.
 */
package com.jalrevik.android.app.service.net.http.streaming;

import com.jalrevik.android.app.service.net.http.JalrevikHttpServiceException;
import org.apache.http.HttpResponse;
import org.apache.http.nio.protocol.NHttpResponseTrigger;

public interface ContentHandler {

	public boolean isValidUri(String requestUri) throws JalrevikHttpServiceException;
	
	public String getMimeType(String uri) throws JalrevikHttpServiceException;
	
	public long getContentLength(String uri) throws JalrevikHttpServiceException;
	
	public void processFullRequest(String requestUri,HttpResponse response,NHttpResponseTrigger trigger) throws JalrevikHttpServiceException;
	
	/**
	 * Start and finish bytes arrive absolute and inclusive, already checked to lie within
	 * totalContentLength.
	 */
	public void processRangeRequest(String requestUri,long requestStartByte,long requestFinishByte,long totalContentLength,HttpResponse response,NHttpResponseTrigger trigger) throws JalrevikHttpServiceException;
}
