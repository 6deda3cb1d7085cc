/*
 * Reads a remote URI's bytes on a background thread and throws them away, in effect prefetching
 * the stream. It first sends a small ranged GET as a probe, and only if that answers 200 or 206
 * does it issue a full GET. The body of that GET is read until end of stream, the time limit or
 * cancellation. The callback gets onStartReadingBytes before the network work and
 * onStopReadingBytes after it, unless the task was cancelled. Errors are only logged when the task
 * is not cancelled, and the finally block always aborts any open request and shuts the client
 * down.
 */
package com.jalrevik.android.app.common.player.buffer;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalrevik.android.app.common.util.HttpUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.http.streaming.JalrevikStreamingException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

public final class FillRemoteCacheTask extends AsyncTask<Void, Void, Void> {
	
	private static final String TAG = "Jalrevik-Common";
	private static final int READ_BUFFER_SIZE = 65536; // 64KB
	/**
	 * Shared by every instance, so each task gets a distinct increasing id; the first task created
	 * in the process gets "0".
	 */
	private static AtomicLong ID = new AtomicLong();
	
	private Context context;
	private FillRemoteCacheCallback fillRemoteCacheCallback;
	private int maxReadTimeMillis;
	private String uri;
	private String id;
	
	/**
	 * Create a new fill remote cache task to 'prefetch' the specified uri.
	 */
	public FillRemoteCacheTask(Context context, final FillRemoteCacheCallback fillRemoteCacheCallback, int maxReadTimeMillis, Uri uri) {
		this.context = context;
		this.fillRemoteCacheCallback = fillRemoteCacheCallback; 
		this.maxReadTimeMillis = maxReadTimeMillis;
		// Calling toString here means a null uri throws at construction rather than later in the
		// background.
		this.uri = uri.toString();
		id = ""+ID.getAndIncrement();
		Log.i(TAG, "FillRemoteCacheTask.doInBackground ["+id+"] - maxReadTimeMillis: " + maxReadTimeMillis + ", uri: " + uri);
	}
	
	/**
	 * @return The unique id of this task.
	 */
	public String getId(){
		return id;
	}
	
	/**
	 * True as soon as cancel has been requested, even while doInBackground is still unwinding.
	 * Callers use this to decide whether a cancel is still needed.
	 */
	public final boolean isFinished(){
		return getStatus() == Status.FINISHED || isCancelled();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// onPreExecute runs on the UI thread before doInBackground starts, so the start callback
		// always comes before any network activity.
		fillRemoteCacheCallback.onStartReadingBytes();
	}
	
	/*
	 * Read the contents of the URL.
	 */
	@Override
	protected Void doInBackground(final Void... params) {
		HttpClient httpClient = null;
		HttpGet getPartialContentRequest = null;
		HttpGet fillCacheRequest = null;
		HttpResponse partialContentResponse = null;
		try {
			httpClient = HttpUtils.getDefaultSingleConnectionHttpClient(context, true, 10000, 10000, READ_BUFFER_SIZE);
			// Send an initial partial content request and check the response is OK or PARTIAL_CONTENT
			getPartialContentRequest = new HttpGet(this.uri);
			// The probe only checks that the server answers; any status other than 200 or 206
			// throws to the outer catch, which logs it.
			HttpUtils.setByteRangeRequestHeader(getPartialContentRequest, -1L, 1024L);
			partialContentResponse = httpClient.execute(getPartialContentRequest);
			// Check for cancellation
			if(!isCancelled()){
				final int statusCode = partialContentResponse.getStatusLine().getStatusCode();
				if (statusCode == 200 || statusCode == 206){
					// Abort the partial content request
					getPartialContentRequest.abort();
					getPartialContentRequest = null;
					partialContentResponse = null;
					// Set up another request to fill the cache and execute
					fillCacheRequest = new HttpGet(this.uri);
					HttpResponse fillCacheResponse = httpClient.execute(fillCacheRequest);
					// Check for cancellation
					if(!isCancelled()){
						final int fillCacheStatusCode = fillCacheResponse.getStatusLine().getStatusCode();
						if (fillCacheStatusCode == 200 || fillCacheStatusCode == 206){
							// Read bytes
							InputStream inputStream = null;
							try {
								inputStream = fillCacheResponse.getEntity().getContent();
							} catch (Exception e) {
								throw new JalrevikStreamingException("An error occured getting the input stream to the response bytes", e);
							}
							// Read and discard the bytes until end of stream, timeout or cancellation
							byte[] readBuffer = new byte[READ_BUFFER_SIZE];
							int bytesRead = 0;
							int totalBytesRead = 0;
							BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
							final long startTimeMillis = System.currentTimeMillis();
							final long endTimeMillis = startTimeMillis + maxReadTimeMillis;
							try {
								// The read runs before the time and cancel checks, so one more
								// buffer may be read after the deadline; with maxReadTimeMillis
								// 5000 the loop stops about 5 seconds in, even if data remains.
								while ((bytesRead = bufferedInputStream.read(readBuffer)) != -1 && System.currentTimeMillis() < endTimeMillis && !isCancelled()) {
									totalBytesRead += bytesRead;
								}
								// Abort the fill cache request
								fillCacheRequest.abort();
								Log.i(TAG, "FillRemoteCacheTask.doInBackground ["+id+"] - total bytes read: " + totalBytesRead + ", for uri: "+uri);
							} catch (Exception e) {
								// A cancel with interruption can make the read throw, so such
								// failures are not logged.
								if(!isCancelled()){
									Log.e(TAG, "FillRemoteCacheTask.doInBackground ["+id+"] - an error occurred reading the local bytes: " + e.getMessage());
								}
							} finally {
								if(bufferedInputStream != null){
									try{
										bufferedInputStream.close();
									} catch (IOException e){
										// Carry on regardless...
									}
								}
								if(inputStream != null){
									try{
										inputStream.close();
									} catch (IOException e){
										// Carry on regardless...
									}
								}
							}
						} else {
							throw new Exception("The response status code was not OK or PARTIAL_CONTENT, statusCode: "+fillCacheStatusCode);
						}
					}
				} else {
					throw new Exception("The response status code was not OK or PARTIAL_CONTENT, statusCode: "+statusCode);
				}
			}
		} catch (Exception e) {
			if(!isCancelled()){
				Log.e(TAG, "FillRemoteCacheTask.doInBackground ["+id+"] - an error occurred handling the request to fill the remote cache: " + e.getMessage());
			}
		} finally {
			// Either request can still be open here if an exception came before its own abort.
			if(getPartialContentRequest != null){
				getPartialContentRequest.abort();
			}
			if(fillCacheRequest != null){
				fillCacheRequest.abort();
			}
			if(httpClient != null){
				// Free all resources
				httpClient.getConnectionManager().shutdown();
			}
			Log.d(TAG, "FillRemoteCacheTask.doInBackground ["+id+"] - finished");
		}
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPostExecute(final Void param){
		super.onPostExecute(param);
		// AsyncTask normally calls onCancelled instead of this after a cancel; the check also
		// keeps the stop callback from running for a cancelled task.
		if(!isCancelled()){
			fillRemoteCacheCallback.onStopReadingBytes();
		}
	}

}
