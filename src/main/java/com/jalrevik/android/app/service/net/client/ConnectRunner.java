package com.jalrevik.android.app.service.net.client;

import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.JalrevikNetworkServiceException;
import com.jalrevik.android.app.service.net.client.rest.JalrevikRestClient;
import com.jalrevik.control.api.common.type.AnnounceResponse;
import com.jalrevik.control.api.common.type.ChannelMetadata;
import com.jalrevik.control.api.common.type.Channels;
import com.jalrevik.control.api.common.type.ChannelsResponse;
import com.jalrevik.control.api.common.type.CurrentShift;
import com.jalrevik.control.api.common.type.ShiftingResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Connects to the Jalrevik API in a new worker thread: sends a hello, gets the current shifts and
 * channels, and passes them to the BaseNetworkClientImpl. Retries until it succeeds or is stopped.
 * </p>
 * @hide
 */
public final class ConnectRunner
{
	/**
	 * The number of millis to sleep before retrying to connect
	 */
	private static final int RETRY_MILLIS = 10000;
	
	/**
	 * Reference to the BaseNetworkClientImpl implementation.
	 */
	private BaseNetworkClientImpl baseNetworkClientImpl;
	
	/**
	 * The REST client to use to communicate with the Jalrevik API
	 */
	private JalrevikRestClient resRestClient;
	
	/**
	 * The worker thread.
	 */
	private Thread workerThread;
	
	/**
	 * running flag. This flag is a volatile as it could be changed from multiple threads.
	 */
	private volatile boolean isRunning;
	
	/**
	 * Constructor
	 * 
	 * @param baseNetworkClientImpl
	 * @param restClient
	 */
	ConnectRunner(BaseNetworkClientImpl baseNetworkClientImpl,
					   JalrevikRestClient restClient)
	{
		this.baseNetworkClientImpl = baseNetworkClientImpl;
		this.resRestClient = restClient;
		Log.i("Jalrevik-NetService", "ConnectRunner.constructor - baseNetworkClientImpl: " + baseNetworkClientImpl + ", restClient: " + restClient);
	}
	
	/**
	 * Start this ConnectRunner.
	 */
	synchronized void start()
	{
		// Synchronized with stop(); while a worker is running, repeated calls create no second
		// thread.
		if(!this.isRunning)
		{
			this.workerThread = new Thread(new ConnectThread());
			// Daemon, so a retrying worker never keeps the process alive.
			this.workerThread.setDaemon(true);
			// Set before the thread starts so its first loop test sees true.
			this.isRunning = true;
			this.workerThread.start();
			Log.i("Jalrevik-NetService", "ConnectRunner.start - starting thread...");
		}
	}
	
	/**
	 * Stop this ConnectRunner.
	 */
	synchronized void stop()
	{
		if(this.isRunning)
		{
			// Clear the flag before interrupting: the worker swallows the InterruptedException
			// from its retry sleep and leaves only because the loop condition then reads false.
			this.isRunning = false;
			this.workerThread.interrupt();
			Log.i("Jalrevik-NetService", "ConnectRunner.stop - stopping thread...");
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
		sb.append("baseNetworkClientImpl=").append(this.baseNetworkClientImpl);
		sb.append(",isRunning=").append(this.isRunning);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Sends the hello request.
	 * 
	 * @return the announce response.
	 * @throws JalrevikNetworkServiceException if an error occurred executing the hello request
	 * with the Jalrevik API.
	 */
	private AnnounceResponse sendHello() throws JalrevikNetworkServiceException
	{
		Log.d("Jalrevik-NetService", "ConnectRunner.sendHello - sending hello...");
		AnnounceResponse announceResponse = null;
		try
		{
			// Any exception from the REST client, checked or not, is wrapped so the run loop sees
			// one exception type.
			announceResponse = this.resRestClient.hello();
		}
		catch(Exception e)
		{
			throw new JalrevikNetworkServiceException("An error occurred executing the hello REST request", e);
		}
		Log.d("Jalrevik-NetService", "ConnectRunner.sendHello - received lease details from announce response: " + (announceResponse != null ? DebugUtils.announceResponseAsString(announceResponse) : "null"));
		return announceResponse;
	}
	
	/**
	 * Gets the current shifts that are occurring for the user.
	 * @return the list of current shifts for the user.
	 * @throws JalrevikNetworkServiceException if an error occurred getting the list of shifts.
	 */
	private List<CurrentShift> getCurrentShifts() throws JalrevikNetworkServiceException
	{
		Log.d("Jalrevik-NetService", "ConnectRunner.getCurrentShifts - getting current shifts...");
		ShiftingResponse shiftingResponse = null;
		try
		{
			shiftingResponse = this.resRestClient.getCurrentShifts();
		}
		catch(Exception e)
		{
			throw new JalrevikNetworkServiceException("An error occurred executing the get current shifts REST request", e);
		}
		// A missing shifting block or shifts array yields an empty list, never null.
		List<CurrentShift> currentShifts = new ArrayList<CurrentShift>();
		if(shiftingResponse.getShifting() != null)
		{
			CurrentShift[] _currentShifts = shiftingResponse.getShifting().getCurrentShifts();
			if(_currentShifts != null)
			{
				// Arrays.asList gives a fixed-size list backed by the response array; the caller
				// can't add or remove shifts.
				currentShifts = Arrays.asList(_currentShifts);
			}
		}
		Log.d("Jalrevik-NetService", "ConnectRunner.getCurrentShifts - currentShifts: " + currentShifts);
		return currentShifts;
	}
	
	/**
	 * Gets the current selected channels for the user
	 * @return the list of current channels for the user.
	 * @throws JalrevikNetworkServiceException if an error occurred getting the list of channels.
	 */
	private List<ChannelMetadata> getCurrentChannels() throws JalrevikNetworkServiceException
	{
		Log.d("Jalrevik-NetService", "ConnectRunner.getCurrentChannels - getting current channels...");
		ChannelsResponse channelsResponse = null;
		try
		{
			channelsResponse = this.resRestClient.getUserChannels();
		}
		catch(Exception e)
		{
			throw new JalrevikNetworkServiceException("An error occurred executing the get current channels REST request", e);
		}
		List<ChannelMetadata> currentChannels = new ArrayList<ChannelMetadata>();
		Channels channels = channelsResponse.getChannels();
		if(channels != null)
		{
			ChannelMetadata[] _currentChannels = channels.getChannelMetaData();
			if(_currentChannels != null)
			{
				for (ChannelMetadata channelMetadata : _currentChannels)
				{
					// Only channels flagged selected are passed on; a null channels block or array
					// yields an empty list.
					if(channelMetadata.isSelected())
					{
						currentChannels.add(channelMetadata);
					}
				}
			}
		}
		Log.d("Jalrevik-NetService", "ConnectRunner.getCurrentChannels - currentChannels: " + currentChannels);
		return currentChannels;
	}
	
	/**
	 * Return true while running and the calling thread is the current worker thread.
	 */
	private synchronized boolean isActive()
	{
		return this.isRunning && this.workerThread == Thread.currentThread();
	}
	
	/**
	 * Clear the running flag only if the calling thread is the current worker thread.
	 */
	private synchronized void finish()
	{
		if(this.workerThread == Thread.currentThread())
		{
			this.isRunning = false;
		}
	}
	
	/**
	 * The connect runnable implementation class
	 */
	private class ConnectThread implements Runnable
	{
		@Override
		public void run()
		{
			Log.d("Jalrevik-NetService", "ConnectRunner.ConnectThread.run - before main loop");
			
			// first, need to execute a hello to the Jalrevik API to get the lease details along with the initial
			// channels and initial shifting state. Loop and will retry if an error occurs.
			while(ConnectRunner.this.isActive())
			{
				String callbackURL = null;
				long callbackSecs = -1;
				try
				{
					// Each step re-checks the flag so a stop() between requests skips the
					// remaining requests and never delivers a partial result to
					// callbackPostConnect.
					if(ConnectRunner.this.isActive())
					{
						// need to send a hello request to get the lease and current state
						AnnounceResponse announceResponse = ConnectRunner.this.sendHello();
						callbackURL = announceResponse.getCallbackURL();
						callbackSecs = announceResponse.getFrequency();
					}
					List<CurrentShift> currentShifts = null;
					if(ConnectRunner.this.isActive())
					{
						// need to get the current shifts for the user
						currentShifts = ConnectRunner.this.getCurrentShifts();
					}
					List<ChannelMetadata> currentChannels = null;
					if(ConnectRunner.this.isActive())
					{
						// need to get the current channels for the user
						currentChannels = ConnectRunner.this.getCurrentChannels();
					}
					if(ConnectRunner.this.isActive())
					{
						// tell the base network client impl that we connected to the Jalrevik API.
						ConnectRunner.this.baseNetworkClientImpl.callbackPostConnect(callbackURL, callbackSecs, currentShifts, currentChannels);
					}
					// jump out of the loop, we don't need to keep trying
					ConnectRunner.this.finish();
				}
				catch(Exception e)
				{
					Log.e("Jalrevik-NetService", "ConnectRunner.ConnectThread.run - an error occurred in the main connect loop", e);
					try
					{
						Log.d("Jalrevik-NetService", "ConnectRunner.ConnectThread.run - sleeping for millis: " + RETRY_MILLIS);
						Thread.sleep(RETRY_MILLIS);
					}
					catch(InterruptedException ie)
					{
						// noop
					}
				}
			}
			Log.d("Jalrevik-NetService", "ConnectRunner.ConnectThread.run - after main loop");
		}
	}
}
