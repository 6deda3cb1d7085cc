package com.jalrevik.android.app.service.net.client;

import android.content.Context;

import com.jalrevik.android.app.common.util.ConfigUtils;
import com.jalrevik.android.app.common.util.HttpUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.JalrevikNetworkServiceException;
import com.jalrevik.android.app.service.net.client.rest.JalrevikRestClient;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * <p>
 * Refreshes the lease with the Jalrevik API in a worker thread. The first refresh is sent after half
 * the callback interval, later ones after the full callback interval; a failed refresh is retried
 * after 30 seconds.
 * </p>
 * @hide
 */
public final class RefreshLeaseRunner
{
	/**
	 * The number of secs to wait before retrying a refresh
	 */
	private static final int RETRY_SECS = 30;
	
	/**
	 * The android context this RefreshLeaseRunner was constructed in.
	 */
	private Context context;
	
	/**
	 * The REST client to use to communicate with the Jalrevik API
	 */
	private JalrevikRestClient resRestClient;
	
	/**
	 * The worker thread.
	 */
	private volatile Thread workerThread;
	
	/**
	 * running flag. This flag is a volatile as it could be changed from multiple threads.
	 */
	private volatile boolean isRunning;
	
	/**
	 * The callback interval in millis between lease refreshes
	 */
	private long callbackMillis;
	
	/**
	 * The vars required to build callback HTTPHosts and HTTPPaths.
	 */
	private String callbackHost;
	private int callbackPort;
	private String callbackPath;
	private HashMap<String, String> callbackParams;
	
	/**
	 * True if this JalrevikMasterDevice is running in standalone configuration. Only then is https used
	 * for the refresh, if https is enabled.
	 */
	private boolean isStandalone;
	
	/**
	 * Simple date format
	 */
	private SimpleDateFormat formatter;

	/**
	 * Constructor
	 * 
	 * @param restClient
	 * @param callbackURL
	 * @throws JalrevikNetworkServiceException 
	 */
	RefreshLeaseRunner(Context context, JalrevikRestClient restClient, String callbackURL, long callbackSecs, boolean isStandalone) throws JalrevikNetworkServiceException
	{
		Log.i("Jalrevik-NetService", "RefreshLeaseRunner.constructor - restClient: " + restClient + ", callbackURL: " + callbackURL + ", callbackSecs: " + callbackSecs + ", isStandalone: " + isStandalone);
		
		this.context = context;
		this.resRestClient = restClient;
		
		// callbackSecs is a long, so the product is computed in long; e.g. 300 secs gives 300000
		// millis.
		this.callbackMillis = 1000 * callbackSecs;
		this.isStandalone = isStandalone;
		
		// A callback URL that can't be parsed fails the constructor, so no runner is built without
		// a host, port and path.
		try
		{
			this.callbackHost = HttpUtils.getHostFromUri(callbackURL);
			this.callbackPort = HttpUtils.getPortFromUri(callbackURL);
			this.callbackPath = HttpUtils.getPathFromUri(callbackURL);
			this.callbackParams = HttpUtils.getQueryParamsFromUri(callbackURL);
			Log.i("Jalrevik-NetService", "RefreshLeaseRunner.constructor - from callbackURL: " + callbackURL + ", -> callbackHost: " + this.callbackHost + ", callbackPort: " + this.callbackPort + ", callbackPath: " + this.callbackPath + ", callbackParams: " + this.callbackParams);
		}
		catch(Exception e)
		{
			throw new JalrevikNetworkServiceException("An error occurred parsing the callback url to get the callback host, port and path: " + callbackURL, e);
		}
		// Used only for the next-refresh time in the worker's log lines.
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSS");
	}
	
	/**
	 * Start this RefreshLeaseRunner.
	 */
	synchronized void start()
	{
		if(!this.isRunning)
		{
			this.workerThread = new Thread(new RefreshLeaseThread());
			this.workerThread.setDaemon(true);
			// Set before the thread starts so its first loop test sees true.
			this.isRunning = true;
			this.workerThread.start();
			Log.i("Jalrevik-NetService", "RefreshLeaseRunner.start - starting thread...");
		}
	}
	
	/**
	 * Stop this RefreshLeaseRunner.
	 */
	synchronized void stop()
	{
		if(this.isRunning)
		{
			// Flag cleared before the interrupt so the woken worker sees it false and leaves the
			// loop.
			this.isRunning = false;
			this.workerThread.interrupt();
			Log.i("Jalrevik-NetService", "RefreshLeaseRunner.stop - stopping thread...");
		}
	}

	/**
	 * Return true is this runnable is currently running.
	 * 
	 * @return true is this runnable is currently running.
	 */
	boolean isRunning()
	{
		return this.isRunning;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("callbackMillis=").append(this.callbackMillis);
		sb.append(",callbackHost=").append(this.callbackHost);
		sb.append(",callbackPort=").append(this.callbackPort);
		sb.append(",callbackPath=").append(this.callbackPath);
		sb.append(", callbackParams=").append(this.callbackParams);
		sb.append(",isRunning=").append(this.isRunning);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * The refresh lease runnable implementation class
	 */
	private class RefreshLeaseThread implements Runnable
	{
		public void run()
		{
			// create the HttpClient that will be used for all refresh requests. uses persistent http 
			// connections. when the thread stops the HttpClient must be shutdown if created.
			HttpClient httpClient = null;
			try
			{
				// One client with a single persistent connection is reused for every refresh; if
				// it can't be created the thread ends without sending any refresh.
				httpClient = HttpUtils.getDefaultSingleConnectionHttpClient(RefreshLeaseRunner.this.context, true, 30000, 30000, 16*1024);
			}
			catch(Exception e)
			{
				Log.e("Jalrevik-NetService", "RefreshLeaseRunner.RefreshLeaseThread.run - an error occurred creating the HttpClient", e);
				return;
			}
			
			boolean isHttpsEnabled = ConfigUtils.isHttpsEnabled(RefreshLeaseRunner.this.context, true);
			HttpHost httpHost = null;
			// https only when enabled and standalone, otherwise plain http; the host and port come
			// from the callback URL either way.
			if(isHttpsEnabled && isStandalone)
			{
				httpHost = new HttpHost(RefreshLeaseRunner.this.callbackHost, RefreshLeaseRunner.this.callbackPort, "https");
			}
			else
			{
				httpHost = new HttpHost(RefreshLeaseRunner.this.callbackHost, RefreshLeaseRunner.this.callbackPort, "http");
			}
			
			// The first refresh waits half the interval, e.g. 150000 millis for a 300 sec
			// callback; later refreshes wait the full interval.
			long sleepMillis = RefreshLeaseRunner.this.callbackMillis / 2;
			
			try
			{
				while(RefreshLeaseRunner.this.isRunning && RefreshLeaseRunner.this.workerThread == Thread.currentThread())
				{
					try
					{
						try
						{
							Log.i("Jalrevik-NetService", "RefreshLeaseRunner.RefreshLeaseThread.run - sleeping, next refresh at: " + formatter.format(new Date(System.currentTimeMillis() + sleepMillis)));
							Thread.sleep(sleepMillis);
						}
						catch(InterruptedException ie)
						{
						}
						// An interrupt from stop() ends the sleep early; this check then skips the
						// refresh so no request is sent after stopping.
						if(RefreshLeaseRunner.this.isRunning && RefreshLeaseRunner.this.workerThread == Thread.currentThread())
						{
							try
							{
								Log.i("Jalrevik-NetService", "RefreshLeaseRunner.RefreshLeaseThread.run - calling refresh to refresh shift/channel leases...");
								RefreshLeaseRunner.this.resRestClient.refresh(httpClient, httpHost, callbackPath, callbackParams);
								sleepMillis = RefreshLeaseRunner.this.callbackMillis;
								Log.i("Jalrevik-NetService", "RefreshLeaseRunner.RefreshLeaseThread.run - calling refresh done");
							}
							catch(Exception e)
							{
								// A failed refresh is retried after 30 secs instead of the full
								// interval, and sleepMillis stays at 30 secs until a refresh
								// succeeds.
								sleepMillis = 1000 * RETRY_SECS;
								Log.e("Jalrevik-NetService", "RefreshLeaseRunner.RefreshLeaseThread.run - an error occurred trying to refresh the lease, try again in 30 secs", e);
							}
						}
					}
					catch(Exception e)
					{
						Log.e("Jalrevik-NetService", "RefreshLeaseRunner.RefreshLeaseThread.run - an error occurred in the main refresh thread loop", e);
					}
				}
				Log.d("Jalrevik-NetService", "RefreshLeaseRunner.RefreshLeaseThread.run - after main loop");
			}
			finally
			{
				// Runs on every exit from the loop, releasing the persistent connection once the
				// thread stops.
				if(httpClient != null)
				{
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
	}
}
