/*
 * Posts one device as UTF-8 XML to a registered listener URL, as a Callable task, with a header
 * telling whether the device was discovered or lost. Any reply other than 200, and any exception,
 * unregisters the listener through the handler using its stored credentials and URL, so one failed
 * delivery drops it. The output stream and the connection are released in every case.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.util.LogUtil;
import com.jalrevik.control.api.common.util.XMLUtil;
import com.jalrevik.control.api.media.service.DeviceListenerHandler;
import com.jalrevik.control.api.media.service.MediaServiceUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

public class HttpDeviceNotifier implements Callable<Void>{
	
	/**
	 * Request header name; its value is DEVICE_LOST or DEVICE_DISCOVERED, chosen by isDeviceLost.
	 */
	private static final String DEVICE_STATUS = "DEVICE_STATUS";
	private static final String DEVICE_DISCOVERED = "DEVICE_DISCOVERED";
	private static final String DEVICE_LOST = "DEVICE_LOST";	
	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	private static final String CONTENT_TYPE_HEADER_VALUE = "text/xml; charset=utf-8";
	/**
	 * The caller waits 5 seconds and then cancels the task, which can't interrupt a socket, so
	 * the connection itself gives up as well.
	 */
	private static final int TIMEOUT_MILLIS = 5000;

	private DeviceListenerHandler handler;
	private Device device;
	private DeviceListenerInfo listener;
	private MediaServiceUtil resourceHandler;
	/**
	 * Picks only the status header value; the XML body is built the same way either way.
	 */
	private boolean isDeviceLost;

	public HttpDeviceNotifier(DeviceListenerHandler handler, Device device, DeviceListenerInfo listener, MediaServiceUtil resourceHandler, boolean isDeviceLost) {
		this.handler = handler;
		this.device = device;
		this.listener = listener;
		this.resourceHandler = resourceHandler;
		this.isDeviceLost = isDeviceLost;
	}
		
	@Override
	public Void call() {		
		LogUtil.logDebug(resourceHandler.getLog(), "Posting " + device + " to " + listener.getUrl());
		
		HttpURLConnection conn = null;
		OutputStream out = null;
		try {
			// The listener URL must open an HttpURLConnection, or the cast fails and the catch
			// removes the listener.
			conn = (HttpURLConnection) listener.getUrl().openConnection();
			conn.setAllowUserInteraction(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			// With redirects off, a 3xx reply is seen as is and, not being 200, removes the
			// listener.
			conn.setInstanceFollowRedirects(false);

			//set device discover status
			conn.setRequestProperty(DEVICE_STATUS, isDeviceLost ? DEVICE_LOST : DEVICE_DISCOVERED);
			//set content type
			conn.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_HEADER_VALUE);
			
			//write device body
			out = conn.getOutputStream();
			byte[] deviceAsBytes = XMLUtil.toXML(device).getBytes("UTF-8");
			out.write(deviceAsBytes, 0, deviceAsBytes.length);
			
			out.flush();
			
			//get the response code
			int responseCode = conn.getResponseCode();
			LogUtil.logDebug(resourceHandler.getLog(), "Got response code "+ responseCode + " from " + listener.getUrl());
			//check response code
			if(responseCode != 200) {
				LogUtil.logWarn(resourceHandler.getLog(), "Got response code "
						+ responseCode + " from " + listener.getUrl() + ". As this is not a 200 response the device listener will be removed.");
				// Removal is keyed by the URL in external form together with the listener's stored
				// username and password.
				handler.removeDeviceListener(listener.getUsername(), listener.getPassword(), listener.getUrl().toExternalForm());
			}
		} catch(Exception e) {
			LogUtil.logWarn(resourceHandler.getLog(), "Error posting device to " + listener.getUrl()
					+ ". Removing device listener", e);
			
			handler.removeDeviceListener(listener.getUsername(), listener.getPassword(), listener.getUrl().toExternalForm());
			
		} finally {
			// A close failure is ignored so the disconnect below still runs.
			if(out != null) {
				try {
                    out.close();
                } catch(IOException ignore) {}
			}
			if(conn != null) {
				conn.disconnect();
			}
		}
		// The result carries nothing; outcomes go only to the log and the handler.
		return null;
	}
}
