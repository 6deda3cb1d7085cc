/*
 * Delivers one player event as UTF-8 XML in the request body to a subscriber's callback URL, as a
 * Callable task; setDoOutput makes the connection send a POST. A reply other than 200, and any
 * exception, unsubscribes that subscriber through the handler, passing its username, password,
 * player UUID, service IDs and callback URL, so one failed delivery ends the subscription. The
 * stream and the connection are released whatever the outcome.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.PlayerEvent;
import com.jalrevik.control.api.common.util.LogUtil;
import com.jalrevik.control.api.common.util.XMLUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.PlayerSubscriptionHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

public class HttpPlayerEventNotifier implements Callable<Void>{
	
	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	private static final String CONTENT_TYPE_HEADER_VALUE = "text/xml; charset=utf-8";
	/**
	 * The caller waits 5 seconds and then cancels the task, which can't interrupt a socket, so
	 * the connection itself gives up as well.
	 */
	private static final int TIMEOUT_MILLIS = 5000;

	private PlayerSubscriptionHandler handler;
	private PlayerEvent playerEvent;
	/**
	 * Holds the credentials, player UUID, service IDs and callback URL that identify the
	 * subscription to remove on failure.
	 */
	private PlayerSubscriptionInfo listener;
	private MediaServiceUtil resourceHandler;

	public HttpPlayerEventNotifier(PlayerSubscriptionHandler handler, PlayerEvent playerEvent, PlayerSubscriptionInfo listener, MediaServiceUtil resourceHandler) {
		this.handler = handler;
		this.playerEvent = playerEvent;
		this.listener = listener;
		this.resourceHandler = resourceHandler;
	}
		
	@Override
	public Void call() {		
		LogUtil.logDebug(resourceHandler.getLog(), "Posting " + playerEvent + " to " + listener.getCallbackUrl());
		
		HttpURLConnection conn = null;
		OutputStream out = null;
		try {
			// The callback URL must open an HttpURLConnection, or the cast fails and the catch
			// unsubscribes.
			conn = (HttpURLConnection) listener.getCallbackUrl().openConnection();
			conn.setAllowUserInteraction(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			// Redirects are not followed, so a 3xx reply counts as a failure and unsubscribes.
			conn.setInstanceFollowRedirects(false);
			
			//set content type
			conn.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_HEADER_VALUE);
			
			//write player event body
			out = conn.getOutputStream();
			// The event is serialized to XML and encoded as UTF-8, matching the charset in the
			// content type header.
			byte[] deviceAsBytes = XMLUtil.toXML(playerEvent).getBytes("UTF-8");
			out.write(deviceAsBytes, 0, deviceAsBytes.length);
			
			out.flush();
			
			//get the response code
			int responseCode = conn.getResponseCode();
			LogUtil.logDebug(resourceHandler.getLog(), "Got response code "+ responseCode + " from " + listener.getCallbackUrl());
			//check response code
			if(responseCode != 200) {
				LogUtil.logWarn(resourceHandler.getLog(), "Got response code "
						+ responseCode + " from " + listener.getCallbackUrl() + ". As this is not a 200 response the playerEvent listener will be removed.");
				handler.unsubscribeToPlayerEvents(listener.getUsername(), listener.getPassword(), listener.getPlayerUUID(), listener.getServiceIds(), listener.getCallbackUrl().toExternalForm());
			}
		} catch(Exception e) {
			LogUtil.logWarn(resourceHandler.getLog(), "Error posting playerEvent to " + listener.getCallbackUrl()
					+ ". Removing playerEvent listener", e);
			
			handler.unsubscribeToPlayerEvents(listener.getUsername(), listener.getPassword(), listener.getPlayerUUID(), listener.getServiceIds(), listener.getCallbackUrl().toExternalForm());
		} finally {
			// A close failure is ignored so that the disconnect still happens.
			if(out != null) {
				try {
                    out.close();
                } catch(IOException ignore) {}
			}
			if(conn != null) {
				conn.disconnect();
			}
		}
		// The result carries nothing; delivery outcomes go only to the log and the handler.
		return null;
	}
}
