/*
 * Handles an HTTP callback whose XML body describes a player event and forwards it to a
 * PlayerEventListener. The body is parsed into a PlayerEvent. Events with a null state are logged
 * and dropped. A finally block always answers with status 200, whether the event was forwarded,
 * dropped or rejected with an exception.
 */
package com.jalrevik.android.app.service.net.client.rest.master;

import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.http.JalrevikHttpServiceException;
import com.jalrevik.android.app.service.net.http.callback.CallbackRequestProcessor;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.nio.protocol.NHttpResponseTrigger;
import org.apache.http.protocol.HttpContext;
import com.jalrevik.control.api.common.type.PlayerEvent;
import com.jalrevik.control.api.common.util.XMLUtil;
import com.jalrevik.control.api.media.service.impl.upnp.PlayerEventListener;

public final class PlayerEventCallbackRequestProcessor
implements CallbackRequestProcessor {
	
	
	/**
	 * Set once by the package-private constructor; it receives every event that has a state.
	 */
	private PlayerEventListener internalPlayerEventListener;
	
	
	PlayerEventCallbackRequestProcessor(final PlayerEventListener internalPlayerEventListener) {
		
		this.internalPlayerEventListener = internalPlayerEventListener;
		
	}
	

	@Override
	public void handleCallbackRequest(final HttpRequest request,
									  final String requestBody,
									  final HttpResponse response,
									  final NHttpResponseTrigger responseTrigger,
									  final HttpContext context)
	throws JalrevikHttpServiceException {
		
		try {
			
			PlayerEvent playerEvent = null;
			
			
			// Parse failures are rethrown as JalrevikHttpServiceException with the cause kept,
			// which matches the method's declared exception.
			try {

				playerEvent = XMLUtil.toObject(requestBody, PlayerEvent.class);

			}
			catch (Exception e) {
				
				throw new JalrevikHttpServiceException("An error occurred converting the player event callback request body to a player event", e);

			}
			
			
			if (playerEvent == null) {
				
				throw new JalrevikHttpServiceException("Converting the player event callback request body to a player event returned null");
				
			}
			
			
			String playerUUID = playerEvent.getPlayerUUID();
			String state = playerEvent.getState();
			String serviceId = playerEvent.getServiceId();
			
			
			// Only null is filtered, so an empty state string is still forwarded; the early return
			// still reaches the finally block, so the sender gets 200.
			if (state == null) {
				
				Log.w("Jalrevik-NetService", "PlayerEventCallbackRequestProcessor.handleCallbackRequest"
										 + " - player event has no state, ignoring"
										 + " - state: "
										 + state
										 + ", serviceId: "
										 + serviceId
										 + ", mediaPlayerUUID: "
										 + playerUUID);
				
				return;
				
			}
			
			
			Log.i("Jalrevik-NetService", "PlayerEventCallbackRequestProcessor.handleCallbackRequest"
				                     + " - state: "
				                     + state
				                     + ", serviceId: "
				                     + serviceId
				                     + ", mediaPlayerUUID: "
				                     + playerUUID);
			
			
			internalPlayerEventListener.notifyPlayerEvent(playerEvent);
			
		}
		finally {
			
			// Sent on every path, including after an exception, which then propagates once the
			// response has been submitted.
			response.setStatusCode(200);
			
			responseTrigger.submitResponse(response);
			
		}
	 
	}

}
