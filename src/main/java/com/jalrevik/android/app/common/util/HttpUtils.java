/*
 * Static helpers for a component that proxies or serves media over HTTP. They read and write
 * byte-range, length, type, cache and DLNA headers on Apache HttpCore requests and responses,
 * percent-encode and decode URL paths and query strings, and build a single-connection HttpClient
 * whose HTTPS scheme can trust a keystore bundled as a raw resource. The public range getters
 * delegate to two private parsers, which report an absent bound as -1 and throw HttpException for
 * any malformed header. The class holds no mutable state.
 */
package com.jalrevik.android.app.common.util;

import android.content.Context;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.util.log.Log;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpUtils {

	/* HTTP headers */
	public static final String CONNECTION_HEADER = "Connection";
	public static final String SERVER_HEADER = "Server";
	public static final String CACHE_CONTROL_HEADER = "Cache-Control";
	public static final String CONTENT_TYPE_HEADER = "Content-Type";
	public static final String CONTENT_LENGTH_HEADER = "Content-Length";
	public static final String DATE_HEADER = "Date";
	public static final String ACCEPT_RANGES_HEADER = "Accept-Ranges";
	public static final String RANGE_HEADER = "Range";
	public static final String CONTENT_RANGE_HEADER = "Content-Range";
	public static final String PRAGMA_HEADER = "Pragma";

	public static final String HOST = "host";
	public static final String PORT = "port";
	
	public static final String CONTEXT_PROXY = "/proxy";
	public static final String CONTEXT_CALLBACK = "/callback";
	public static final String CONTEXT_CALLBACK_DEVICE = CONTEXT_CALLBACK + "/device";
	public static final String CONTEXT_CALLBACK_PLAYER_EVENT = CONTEXT_CALLBACK + "/player";
	public static final String CONTEXT_ANDROID = "/android";
	public static final String CONTEXT_DIRECT = "/direct";
	
	/**
	 * Password handed to KeyStore.load when getJalrevikSSLSocketFactory reads the bundled BKS
	 * store.
	 */
	private static final char[] JALREVIK_STORE_PASSWORD = { 'p' , 'l' , 'a' , 'c' , 'e'
		, 'h' , 'o' , 'l' , 'd' , 'e' , 'r' };
	
	private HttpUtils() {
	}
	
	/**
	 * Only checks presence; parseRequestByteRange calls this first and throws if it is false.
	 */
	public static boolean hasRequestByteRange(final HttpRequest request) {
		return request.containsHeader(HttpUtils.RANGE_HEADER);
	}

	/**
	 * Yields -1 when the range has no start, as in a suffix range "bytes=-500".
	 */
	public static long getRequestStartByteRange(final HttpRequest request) throws HttpException {
		return parseRequestByteRange(request, true);
	}

	/**
	 * Yields -1 for an open-ended range such as "bytes=500-".
	 */
	public static long getRequestFinishByteRange(final HttpRequest request) throws HttpException {
		return parseRequestByteRange(request, false);
	}

	/**
	 * A value of -1 leaves that side empty, mirroring the parser: (500, -1) gives "bytes=500-" and
	 * (-1, 500) gives "bytes=-500". setHeader replaces any Range header already present.
	 */
	public static void setByteRangeRequestHeader(final HttpRequest request,
			final long requestStartByte, final long requestFinishByte) {
		request.setHeader(HttpUtils.RANGE_HEADER,
			"bytes=" + (requestStartByte == -1 ? "" : requestStartByte) + "-"
				+ (requestFinishByte == -1 ? "" : requestFinishByte));
	}
	
	public static void removeByteRangeRequestHeader(HttpRequest request) {
		request.removeHeaders(HttpUtils.RANGE_HEADER);
	}

	/**
	 * Only checks presence; parseResponseByteRange calls this first and throws if it is false.
	 */
	public static boolean hasResponseByteRange(final HttpResponse response) {
		return response.containsHeader(HttpUtils.CONTENT_RANGE_HEADER);
	}

	public static long getResponseStartByteRange(final HttpResponse response) throws HttpException {
		return parseResponseByteRange(response, true);
	}

	public static long getResponseFinishByteRange(final HttpResponse response)
			throws HttpException {
		return parseResponseByteRange(response, false);
	}

	/**
	 * Throws HttpException when the header is missing, has no value, or is not a parseable long,
	 * so callers never receive a default length.
	 */
	public static long getResponseContentLength(final HttpResponse response)
			throws HttpException {
		final Header contentLengthHeader = response
				.getFirstHeader(HttpUtils.CONTENT_LENGTH_HEADER);
		if (contentLengthHeader == null) {
			throw new HttpException("Content-Length header not specified in request");
		}

		final String contentLengthValue = contentLengthHeader.getValue();
		if (contentLengthValue == null) {
			throw new HttpException("Content-Length header specified but has no value");
		}

		try {
			return Long.parseLong(contentLengthValue);
		} catch (final NumberFormatException nfe) {
			throw new HttpException("Specified content length is not a valid integer: "
					+ contentLengthValue);
		}
	}

	public static void setContentLengthResponseHeader(final HttpResponse response,
			final long contentLength) {
		response.setHeader(HttpUtils.CONTENT_LENGTH_HEADER, contentLength + "");
	}

	public static String getResponseContentType(final HttpResponse response) throws HttpException {
		final Header contentTypeHeader = response
			.getFirstHeader(HttpUtils.CONTENT_TYPE_HEADER);
		if (contentTypeHeader == null) {
			throw new HttpException("Content-Type header not specified in response");
		}

		final String contentTypeValue = contentTypeHeader.getValue();
		if (contentTypeValue == null) {
			throw new HttpException("Content-Type header specified but has no value");
		}

		return contentTypeValue;
	}

	public static void setContentTypeResponseHeader(final HttpResponse response,
			final String mimeType) {
		response.setHeader(HttpUtils.CONTENT_TYPE_HEADER, mimeType);
	}

	public static void setAcceptByteRangeResponseHeader(final HttpResponse response) {
		response.setHeader(HttpUtils.ACCEPT_RANGES_HEADER, "bytes");
	}

	/**
	 * Writes the form that parseResponseByteRange reads back, e.g. (0, 499, 1234) gives "bytes
	 * 0-499/1234".
	 */
	public static void setByteRangeResponseHeader(final HttpResponse response,
			final long responseStartByte, final long responseFinishByte,
			final long contentLength) {
		response.setHeader(HttpUtils.CONTENT_RANGE_HEADER, "bytes " + responseStartByte
			+ "-" + responseFinishByte + "/" + contentLength);
	}
	
	public static void setCacheControlResponseHeaders(final HttpResponse response) {
		response.setHeader(PRAGMA_HEADER, "no-cache");
		response.setHeader(CACHE_CONTROL_HEADER, "no-cache, no-store");
	}
	
	/**
	 * Each DLNA header is set only when DLNAUtils returns non-null for the MIME type. Headers for
	 * null results are neither set nor removed.
	 */
	public static void setDLNAResponseHeaders(final HttpResponse response,
			final String mimeType) {
		
		// Add transferMode.dlna.org response header, if applicable
		final String dlnaTransferModeStr = DLNAUtils.getTransferMode(mimeType);
		if (dlnaTransferModeStr != null) {
			response.setHeader("transferMode.dlna.org",
				dlnaTransferModeStr);
		}
		
		// Add contentFeatures.dlna.org response header, if applicable
		final String dlnaContentFeaturesStr = DLNAUtils.getContentFeatures(mimeType);
		if (dlnaContentFeaturesStr != null) {
			response.setHeader("contentFeatures.dlna.org",
				dlnaContentFeaturesStr);
		}
		
		// Add realTimeInfo.dlna.org response header, if applicable
		final String dlnaRealTimeInfoStr = DLNAUtils.getRealTimeInfo(mimeType);
		if (dlnaRealTimeInfoStr != null) {
			response.setHeader("realTimeInfo.dlna.org",
				dlnaRealTimeInfoStr);
		}
	}
	
	public static String encodePath(String path) throws URISyntaxException {
		URI uri = new URI("http", "localhost", path, null);
		String uriStr = uri.toASCIIString();
		path = uriStr.replace("http://localhost", "");
		return path;
	}

	/**
	 * Keys are appended raw, while values are form-encoded as UTF-8, so spaces become '+'. A null
	 * value gives "key=". Parameter order follows the map's iteration order, so pass a
	 * LinkedHashMap for a stable order. Example: "/p" with {id: "a b"} gives "/p?id=a+b". An empty
	 * map leaves the query off.
	 */
	public static String encodePathAndQuery(String path, final HashMap<String, String> queryParams)
			throws UnsupportedEncodingException, URISyntaxException {
		path = encodePath(path);
		if (!queryParams.isEmpty()) {
			final StringBuilder buffy = new StringBuilder();
			final Iterator<Map.Entry<String, String>> iterator = queryParams.entrySet().iterator();
			while (iterator.hasNext()) {
				final Map.Entry<String, String> entry = iterator.next();
				final String key = entry.getKey();
				final String value = entry.getValue();
				buffy.append(key + "=" + (value != null ? URLEncoder.encode(value, "UTF-8") : ""));
				if (iterator.hasNext()) {
					buffy.append("&");
				}
			}
			final String queryStr = buffy.toString();
			path = path + "?" + queryStr;
		}
		return path;
	}
	
	/**
	 * Inverse of encodePath: prefixing the dummy base makes the string a full URI, and getPath
	 * returns it with percent-escapes decoded, e.g. "/a%20b" becomes "/a b".
	 */
	public static String decodePath(final String path) throws URISyntaxException {
		final URI uri = new URI("http://localhost" + path);
		return uri.getPath();
	}
	
	public static String decodePathFromUrl(final String url) throws URISyntaxException {
		final URI uri = new URI(url);
		return uri.getPath();
	}
	
	public static String getHostFromUri(final String url) throws URISyntaxException {
		final URI uri = new URI(url);
		return uri.getHost();
	}
	
	/**
	 * Returns -1 when the URL carries no explicit port.
	 */
	public static int getPortFromUri(final String url) throws URISyntaxException {
		final URI uri = new URI(url);
		return uri.getPort();
	}
	
	public static String getPathFromUri(final String url) throws URISyntaxException {
		final URI uri = new URI(url);
		return uri.getPath();
	}
	
	/**
	 * Reads the decoded query and fills a LinkedHashMap so that parameters keep their URL order. A
	 * repeated key keeps its last value. A URL with no query gives an empty map, not null.
	 */
	public static HashMap<String, String> getQueryParamsFromUri(final String url) throws URISyntaxException {
		final HashMap<String, String> keyvalues = new LinkedHashMap<String, String>();
		
		final URI uri = new URI(url);
		final String queryString = uri.getQuery();
		if (queryString == null || queryString.length() == 0) {
			return keyvalues;
		}
		
		final String[] queryCompArr = queryString.split("&");
		String[] keyValuePair = null;
		for (final String queryComp : queryCompArr) {
			// The limit of 2 keeps any further '=' in the value, e.g. "a=b=c" maps a to "b=c". A
			// bare "a" maps to "".
			keyValuePair = queryComp.split("=", 2);
			
			if (keyValuePair.length == 2) {
				keyvalues.put(keyValuePair[0], keyValuePair[1]);
			} else if (keyValuePair.length == 1) {
				keyvalues.put(keyValuePair[0], "");
			} else {
				Log.w("Jalrevik-Common",
					"HttpUtils.getQueryParamsFromUri - ignoring query string param key/value pair: " + queryComp);
			}
		}		
		
		return keyvalues;
	}
	
	/**
	 * Returns a client backed by SingleClientConnManager, so it serves one connection at a time.
	 * Both timeouts are in milliseconds. Expect: 100-continue is disabled, so request bodies are
	 * sent without waiting for an interim response. Nagle's algorithm is disabled through TCP
	 * no-delay.
	 */
	public static HttpClient getDefaultSingleConnectionHttpClient(final Context context,
		final boolean useJalrevikSSLSocketFactory, final int connectionTimout,
		final int soTimeout, final int bufferSize) throws Exception {
		
		final HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, "Jalrevik Android/1.5");
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setHttpElementCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setSocketBufferSize(params, bufferSize);
        HttpConnectionParams.setConnectionTimeout(params, connectionTimout);
        HttpConnectionParams.setSoTimeout(params, soTimeout);
        HttpConnectionParams.setTcpNoDelay(params, true);

        final SSLSocketFactory socketFactory;
        // The bundled keystore is used only when the caller asks for it and ConfigUtils also
        // enables it. In every other case HTTPS uses the platform default factory.
        if (useJalrevikSSLSocketFactory && ConfigUtils.isJalrevikSSLSocketFactory(context, true)) {
        	socketFactory = getJalrevikSSLSocketFactory(context);
        	socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } else {
        	socketFactory = SSLSocketFactory.getSocketFactory();
        }
        
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", 80,
        	PlainSocketFactory.getSocketFactory()));
        schemeRegistry.register(new Scheme("https", 443, socketFactory));

        // Binding the registry here fixes ports 80 and 443 as the defaults for their schemes.
        final SingleClientConnManager mgr = new SingleClientConnManager(schemeRegistry);
        return new DefaultHttpClient(mgr, params);
	}
	
	/**
	 * Any failure while opening, loading or building the store is wrapped in a generic Exception,
	 * so callers cannot tell the causes apart by type.
	 */
	public static SSLSocketFactory getJalrevikSSLSocketFactory(
		final Context context) throws Exception {

		Log.d("Jalrevik-Common",
			"HttpUtils.getJalrevikSSLSocketFactory - creating Jalrevik SSL socket factory...");
		
		SSLSocketFactory jalrevikSSLSocketFactory;
		try {
			final KeyStore jalrevikKeyStore = KeyStore.getInstance("BKS");
			
			// The stream is closed in finally so that it is released even when load throws.
			final InputStream is = context.getResources().openRawResource(R.raw.jalrevik_store_146);
			try {
				jalrevikKeyStore.load(is, JALREVIK_STORE_PASSWORD);
			} finally {
				is.close();
			}
			
			// This constructor uses the loaded store as its trust store for server certificates.
			jalrevikSSLSocketFactory = new SSLSocketFactory(jalrevikKeyStore);
		} catch (Exception e) {
			throw new Exception("An error occurred creating the Jalrevik SSL socket factory", e);
		}
		
		Log.d("Jalrevik-Common",
			"HttpUtils.getJalrevikSSLSocketFactory - Jalrevik SSL socket factory: "
				+ jalrevikSSLSocketFactory);
		
		return jalrevikSSLSocketFactory;
	}
		
	/**
	 * Shared by both request range getters. It parses "bytes=start-finish" fully and returns only
	 * the side selected by isReturnStart. A missing side yields -1, so "bytes=500-" gives start
	 * 500 and finish -1.
	 */
	private static long parseRequestByteRange(final HttpRequest request,
			final boolean isReturnStart) throws HttpException {

		if (!hasRequestByteRange(request)) {
			throw new HttpException("Request does not contain 'Range' header");
		}

		final Header rangeHeader = request.getFirstHeader(HttpUtils.RANGE_HEADER);
		if (rangeHeader == null) {
			throw new HttpException("Range header not specified in request");
		}

		final String rangeValue = rangeHeader.getValue();
		if (rangeValue == null) {
			throw new HttpException("Range header specified but has no value");
		}

		try {
			// When there is no '=', rangeComponents has one element and the read of index 1
			// throws. The generic catch below rewraps that as HttpException.
			final String[] rangeComponents = rangeValue.split("=", 2);

			final String responseFormat = rangeComponents[0];
			if (!responseFormat.equalsIgnoreCase("bytes")) {
				throw new HttpException("Specified range not in bytes: " + responseFormat);
			}

			final String[] byteRangeComponents = rangeComponents[1].split("-", 2);
			if (byteRangeComponents.length == 0) {
				throw new HttpException("Specified range not in expected format: "
						+ rangeComponents[1]);
			}

			long requestStartByte = -1;
			final String requestStartByteStr = byteRangeComponents[0].trim();
			if (requestStartByteStr.length() > 0) {
				try {
					requestStartByte = Long.parseLong(requestStartByteStr);
				} catch (final NumberFormatException nfe) {
					throw new HttpException("Specified 'from' range is not a valid integer: "
							+ requestStartByteStr);
				}
			}

			long requestFinishByte = -1;
			// A range with no '-' leaves the finish at -1.
			if (byteRangeComponents.length == 2) {
				final String requestFinishByteStr = byteRangeComponents[1].trim();
				if (requestFinishByteStr.length() > 0) {
					try {
						requestFinishByte = Long.parseLong(requestFinishByteStr);
					} catch (final NumberFormatException nfe) {
						throw new HttpException(
								"Specified 'to' range is not a valid integer: "
										+ requestFinishByteStr);
					}
				}
			}
			
			return isReturnStart ? requestStartByte : requestFinishByte;
		} catch (final HttpException he) {
			throw he;
		} catch (final Exception e) {
			throw new HttpException("An error occurred parsing the request byte range: " + rangeValue, e);
		}
	}

	/**
	 * Shared by both response range getters. It parses "bytes start-finish/total", ignores the
	 * total, and returns the selected side, e.g. "bytes 0-499/1234" gives 0 or 499.
	 */
	private static long parseResponseByteRange(final HttpResponse response,
			final boolean isReturnStart) throws HttpException {

		if (!hasResponseByteRange(response)) {
			throw new HttpException("Response does not contain 'Content-Range' header");
		}

		final Header rangeHeader = response.getFirstHeader(HttpUtils.CONTENT_RANGE_HEADER);
		if (rangeHeader == null) {
			throw new HttpException("Content-Range header not specified in response");
		}

		final String rangeValue = rangeHeader.getValue();
		if (rangeValue == null) {
			throw new HttpException("Content-Range header specified but has no value");
		}

		try {
			
			// Split into unit and the byte range with total length
			final String[] contentRangeComponents = rangeValue.split(" ", 2);
			
			// Get specified units from response
			final String units = contentRangeComponents[0];
			if (!units.equalsIgnoreCase("bytes")) {
				throw new HttpException("Specified range not in bytes: " + units);
			}
			
			// Get subrange of the total range we are being sent
			final String[] subRangeComponents = contentRangeComponents[1].split("/", 2);
			final String subRangeComponent = subRangeComponents[0].trim();
			if (subRangeComponent.equals("*")) {
				return -1;
			}
			
			final String[] byteRangeComponents = subRangeComponent.split("-", 2);
			
			long responseStartByte = -1;
			final String responseStartByteStr = byteRangeComponents[0].trim();
			if (responseStartByteStr.length() > 0) {
				try {
					responseStartByte = Long.parseLong(responseStartByteStr);
				} catch (final NumberFormatException nfe) {
					throw new HttpException("Specified 'start' subrange is not a valid integer: "
							+ responseStartByteStr);
				}
			}

			long responseFinishByte = -1;
			// When the subrange has no '-', index 1 is out of bounds. The generic catch turns that
			// into HttpException.
			final String responseFinishByteStr = byteRangeComponents[1].trim();
			if (responseFinishByteStr.length() > 0) {
				try {
					responseFinishByte = Long.parseLong(responseFinishByteStr);
				} catch (final NumberFormatException nfe) {
					throw new HttpException("Specified 'finish' subrange is not a valid integer: "
							+ responseFinishByteStr);
				}
			}
			
			return isReturnStart ? responseStartByte : responseFinishByte;
		} catch (final HttpException he) {
			throw he;
		} catch (final Exception e) {
			throw new HttpException("An error occurred parsing the response byte range: " + rangeValue, e);
		}
	}

}
