/*
 * Meets the StreamingRequestWorker contract by forwarding each call, arguments unchanged, to the
 * instance returned by TestContentHandler.getInstance(). The worker declares no fields, so
 * validity, type, length and response writing are all decided by TestContentHandler. getInstance()
 * is called afresh in every method.
 */
package com.jalrevik.android.app.service.net.http.streaming.direct;

import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.service.net.http.JalrevikHttpServiceException;
import com.jalrevik.android.app.service.net.http.streaming.StreamingRequestWorker;
import com.jalrevik.android.app.service.net.http.streaming.direct.content.TestContentHandler;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.nio.protocol.NHttpResponseTrigger;
import org.apache.http.protocol.HttpContext;

public final class DirectStreamingRequestWorker extends StreamingRequestWorker {
    
    public DirectStreamingRequestWorker(CoreManager coreManager, HttpClient httpClient, String requestUri, String method, HttpRequest request, HttpResponse response,
            NHttpResponseTrigger trigger, HttpContext context) {
        
        // The request objects go only to the superclass; the overrides below work from their own
        // parameters.
        super(coreManager, httpClient, requestUri, method, request, response, trigger, context);
        
    }

    /* (non-Javadoc)
     * @see com.jalrevik.android.app.service.net.http.streaming.StreamingRequestWorker#isValidUri(java.lang.String)
     */
    @Override
    public boolean isValidUri(String requestUri) throws JalrevikHttpServiceException {
        
        // Unlike the Android worker, this sets no per-instance state, so the getters below do not
        // read fields filled by this call.
        return TestContentHandler.getInstance().isValidUri(requestUri);
        
    }

    @Override
    public String getMimeType(String requestUri) throws JalrevikHttpServiceException {
        
        return TestContentHandler.getInstance().getMimeType(requestUri);
        
    }

    @Override
    public long getContentLength(String requestUri) throws JalrevikHttpServiceException {
        
        return TestContentHandler.getInstance().getContentLength(requestUri);
    
    }

    @Override
    public void processFullRequest(String requestUri, HttpResponse httpResponse, NHttpResponseTrigger trigger) throws JalrevikHttpServiceException {

        // Nothing here sets a status or headers or submits the response; the response and trigger
        // are handed on to TestContentHandler.
        TestContentHandler.getInstance().processFullRequest(requestUri, httpResponse, trigger);
        
    }

    @Override
    public void processRangeRequest(String requestUri, long startByte, long finishByte, long contentLength, HttpResponse response, NHttpResponseTrigger trigger)
            throws JalrevikHttpServiceException {

        // The caller's bounds and total are passed on as given, with no check in this class.
        TestContentHandler.getInstance().processRangeRequest(requestUri, startByte, finishByte, contentLength, response, trigger);
        
    }
    
}
