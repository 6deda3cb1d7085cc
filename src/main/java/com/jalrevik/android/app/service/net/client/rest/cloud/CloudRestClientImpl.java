package com.jalrevik.android.app.service.net.client.rest.cloud;

import android.content.Context;

import com.jalrevik.android.app.service.net.client.rest.BaseRestClientImpl;
import com.jalrevik.android.app.service.net.upnp.JalrevikUPnPClient;

/**
 * REST client implementation for the cloud.
 * 
 */
public final class CloudRestClientImpl extends BaseRestClientImpl {

	/**
	 * Constructs a cloud REST client implementation.
	 * <br/><br/>
	 * @param context the application context
	 * @param cloudHost the cloud host name or IP address
	 * @param cloudPort the cloud port number
	 * @param upnpClient the {@link JalrevikUPnPClient} instance
	 * @throws Exception if the REST client cannot be created
	 */
	public CloudRestClientImpl(final Context context,
							   final String cloudHost,
							   final int cloudPort,
							   final JalrevikUPnPClient upnpClient)
			throws Exception {
		// Host, port and UPnP client pass through unchanged; the final argument is always true for
		// every cloud client built here.
		super(context, cloudHost, cloudPort, upnpClient, true);
	}

}
