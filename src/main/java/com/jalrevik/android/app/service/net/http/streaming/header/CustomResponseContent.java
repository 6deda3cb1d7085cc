package com.jalrevik.android.app.service.net.http.streaming.header;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.ResponseContent;

import java.io.IOException;

/**
 * The server's content headers (Content-Length, Transfer-Encoding, Content-Type) taken from the response entity, as
 * {@link ResponseContent} sets them, except for a response without entity that already gives its Content-Length:
 * a HEAD answer describes the resource's length and keeps it (ResponseContent would refuse it or set 0).
 */
public class CustomResponseContent implements HttpResponseInterceptor {

    private final ResponseContent responseContent = new ResponseContent(true);

    @Override
    public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
        if (response.getEntity() == null && response.containsHeader(HTTP.CONTENT_LEN)) {
            return;
        }
        responseContent.process(response, context);
    }
}
