/*
 * Handles an HTTP callback that reports a device as discovered or lost, and passes media servers
 * and media renderers on to a MediaDeviceEventListener. handleCallbackRequest checks the
 * DEVICE_STATUS header, parses the XML body into a Device, then hands off to deviceDiscovered or
 * deviceLost. Those two methods route by a prefix match on the device type. The response is always
 * answered with status 200 in a finally block, even when validation or parsing throws.
 */
package com.jalrevik.android.app.service.net.client.rest.master;

import com.jalrevik.android.app.common.net.MediaDeviceEventListener;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.http.JalrevikHttpServiceException;
import com.jalrevik.android.app.service.net.http.callback.CallbackRequestProcessor;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.nio.protocol.NHttpResponseTrigger;
import org.apache.http.protocol.HttpContext;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.util.XMLUtil;

public final class DeviceCallbackRequestProcessor
implements CallbackRequestProcessor {
	
	
	/**
	 * The header name and its only two accepted values; any other value, or a missing or empty
	 * header, makes handleCallbackRequest throw before the body is parsed.
	 */
	private static final String DEVICE_STATUS_HEADER = "DEVICE_STATUS";
	private static final String DEVICE_DISCOVERED_VALUE = "DEVICE_DISCOVERED";
	private static final String DEVICE_LOST_VALUE = "DEVICE_LOST";
	
	
	/**
	 * Both fields are set once by the constructor: the listener receives every routed event, and
	 * the UUID marks the one media server whose events are skipped.
	 */
	private MediaDeviceEventListener internalMediaDeviceEventListener;
	private String androidMediaSourceUUID;
	
	
	/**
	 * Package-private, so only code in this package can create the processor.
	 */
	DeviceCallbackRequestProcessor(final MediaDeviceEventListener internalMediaDeviceEventListener,
								   final String androidMediaSourceUUID) {
		
		this.internalMediaDeviceEventListener = internalMediaDeviceEventListener;
		this.androidMediaSourceUUID = androidMediaSourceUUID;
		
	}
	

	/**
	 * The header is checked before the body is parsed, so a bad status never costs an XML parse;
	 * each failure throws JalrevikHttpServiceException, yet the caller still gets a 200 response.
	 */
	@Override
	public void handleCallbackRequest(final HttpRequest request,
									  final String requestBody,
									  final HttpResponse response,
									  final NHttpResponseTrigger responseTrigger,
									  final HttpContext context)
	throws JalrevikHttpServiceException {
		
		try {
		
			Header deviceStatusHeader = request.getFirstHeader(DEVICE_STATUS_HEADER);
			
			if (deviceStatusHeader == null) {
				
				throw new JalrevikHttpServiceException("The device callback request has no device status header: "
													  + DEVICE_STATUS_HEADER);
				
			}
			
			
			String deviceStatus = deviceStatusHeader.getValue();
			
			
			if ((deviceStatus == null) || (deviceStatus.length() == 0)) {
				
				throw new JalrevikHttpServiceException("The device callback request has a device status header but it is null or blank");
				
			}
			
			
			// Example: a header value of "DEVICE_FOUND" passes the two earlier checks but fails
			// here, so the exception is thrown and the finally block still sends 200.
			if (!deviceStatus.equals(DEVICE_DISCOVERED_VALUE) && !deviceStatus.equals(DEVICE_LOST_VALUE)) {
				
				throw new JalrevikHttpServiceException("The device callback request has an invalid device status header: "
													  + deviceStatus);				
				
			}
			
			
			Device device = null;
			
			
			// A parse failure is rethrown as JalrevikHttpServiceException with the cause kept, so
			// the handler's declared exception type holds.
			try {
			
				device = XMLUtil.toObject(requestBody, Device.class);

			}
			catch (Exception e) {
				
				throw new JalrevikHttpServiceException("An error occurred converting the device callback request body to a device", e);
				
			}
			
			
			// Guards against a parser that returns null instead of throwing, so later
			// getDeviceType calls cannot hit a null device.
			if (device == null) {
				
				throw new JalrevikHttpServiceException("Converting the device callback request body to a device returned null");
				
			}
			
			
			Log.i("Jalrevik-NetService", "DeviceCallbackRequestProcessor.handleCallbackRequest"
									 + " - deviceStatus: "
									 + deviceStatus
									 + ", device: "
									 + DebugUtils.deviceAsString(device)
									 + ", device.getDeviceType(): "
									 + device.getDeviceType());
			
			
			// The check above guarantees one of these two branches runs.
			if (deviceStatus.equals(DEVICE_DISCOVERED_VALUE)) {
			
				deviceDiscovered(device);

			}
			else if (deviceStatus.equals(DEVICE_LOST_VALUE)) {
			
				deviceLost(device);
				
			}
			
		}
		finally {
			
			// Runs on success and on failure; when an exception was thrown, the response is
			// submitted first and the exception then propagates to the caller.
			response.setStatusCode(200);
			
			responseTrigger.submitResponse(response);
			
		}
	 
	}
	
	
	// *************************************************************************
	// **                           INTERNAL METHODS                          **
	// *************************************************************************
	
	
	private void deviceDiscovered(final Device device) {
		
		
		String deviceType = device.getDeviceType();
		
		
		if (deviceType != null) {

			// A prefix match, so any type string that begins with the constant counts; media
			// servers are tested before renderers, and anything else is only logged.
			if (deviceType.startsWith(Device.MEDIA_SERVER)) {

				// A discovery whose UUID equals the constructor's androidMediaSourceUUID is logged
				// and dropped, so the listener never hears of that source.
				if (device.getUUID().equals(androidMediaSourceUUID)) {
					
					Log.w("Jalrevik-NetService", "DeviceCallbackRequestProcessor.deviceDiscovered"
											 + " - ignoring discovery of embedded Android media source: "
											 + DebugUtils.deviceAsString(device));

				}
				else {

					Log.i("Jalrevik-NetService", "DeviceCallbackRequestProcessor.deviceDiscovered"
											 + " - media server, device: "
											 + DebugUtils.deviceAsString(device));
							
					// The device is marked remote before the listener is called, so the listener
					// always receives it with that flag already set.
					DeviceUtils.setDeviceRemote(device);
							
					internalMediaDeviceEventListener.onMediaSourceDiscovered(device);

				}

			}
			else if (deviceType.startsWith(Device.MEDIA_RENDERER)) {

				Log.i("Jalrevik-NetService", "DeviceCallbackRequestProcessor.deviceDiscovered"
										 + " - media renderer, device: "
										 + DebugUtils.deviceAsString(device));
						
				DeviceUtils.setDeviceRemote(device);
						
				internalMediaDeviceEventListener.onMediaPlayerDiscovered(device);

			}
			else {

				Log.d("Jalrevik-NetService", "DeviceCallbackRequestProcessor.deviceDiscovered"
										 + " - ignoring device: "
										 + DebugUtils.deviceAsString(device));

			}
			
		}
		else {
			
			Log.w("Jalrevik-NetService", "DeviceCallbackRequestProcessor.deviceDiscovered"
									 + " - missing device type, device: "
									 + DebugUtils.deviceAsString(device));
			
		}
		
	}
	
	
	/**
	 * Same routing and skip rule as deviceDiscovered, but it calls the listener's lost callbacks
	 * instead.
	 */
	private void deviceLost(final Device device) {
		
		
		String deviceType = device.getDeviceType();
		
		
		if (deviceType != null) {

			if (deviceType.startsWith(Device.MEDIA_SERVER)) {

				if (device.getUUID().equals(androidMediaSourceUUID)) {
					
					Log.w("Jalrevik-NetService", "DeviceCallbackRequestProcessor.deviceLost"
											 + " - ignoring losing of embedded Android media source: "
											 + DebugUtils.deviceAsString(device));

				}
				else {

					Log.i("Jalrevik-NetService", "DeviceCallbackRequestProcessor.deviceLost"
											 + " - media server, device: "
											 + DebugUtils.deviceAsString(device));
							
					DeviceUtils.setDeviceRemote(device);
							
					internalMediaDeviceEventListener.onMediaSourceLost(device);

				}

			}
			else if (deviceType.startsWith(Device.MEDIA_RENDERER)) {

				Log.i("Jalrevik-NetService", "DeviceCallbackRequestProcessor.deviceLost"
										 + " - media renderer, device: "
										 + DebugUtils.deviceAsString(device));
						
				DeviceUtils.setDeviceRemote(device);
						
				internalMediaDeviceEventListener.onMediaPlayerLost(device);

			}
			else {

				Log.d("Jalrevik-NetService", "DeviceCallbackRequestProcessor.deviceLost"
										 + " - ignoring device: "
										 + DebugUtils.deviceAsString(device));

			}
			
		}
		else {
			
			Log.w("Jalrevik-NetService", "DeviceCallbackRequestProcessor.deviceLost"
									 + " - missing device type, device: "
									 + DebugUtils.deviceAsString(device));
			
		}
		
	}

}
