package com.jalrevik.android.app.media.stream;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.rpc.upnp.Device;
import com.jalrevik.android.rpc.upnp.cdir.Container;
import com.jalrevik.android.rpc.upnp.cdir.DIDLObject;
import com.jalrevik.android.rpc.upnp.cdir.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton worker that browses queued containers on a low-priority thread and appends their items
 * to the shared MediaItemStream.
 */
public final class MediaItemFetcher implements Runnable {
	/**
	 * Once the stream holds more than this many items, the worker sleeps 5 seconds after each
	 * pass.
	 */
	private static final int MIN_QUEUED_MEDIA_ITEMS = 30;
	
	private static volatile MediaItemFetcher inst;
	
	private JalrevikServiceManager jalrevikServiceManager;
	
	private MediaItemStream mediaItemStream;
	
	private Device sourceDevice;
	/**
	 * When true, each browsed item takes the image URL of the container it came from.
	 */
	private boolean isSourceShifted;
	
	private ArrayList<Container> upnpContainersToBrowse;
	private Thread workerThread;
	private volatile boolean isRunning, isPaused;
	
	private MediaItemFetcherListener mediaItemFetcherListener;
	private boolean isFirstMediaItemAvailableEventSent;
	
	private MediaItemFetcher(JalrevikServiceManager jalrevikServiceManager, 
			MediaItemStream mediaItemQueue) {
		this.jalrevikServiceManager = jalrevikServiceManager;
		this.mediaItemStream = mediaItemQueue;
		this.upnpContainersToBrowse = new ArrayList<Container>();
	}
	
	public void setMediaItemFetcherListener(MediaItemFetcherListener listener) {
		Log.d("Jalrevik-App", 
				"MediaItemFetcher.setMediaItemFetcherListener - listener: " + listener);
		this.mediaItemFetcherListener = listener;
	}
	
	public void resetMediaItemFetcherListener() {
		this.mediaItemFetcherListener = null;
	}
	
	/**
	 * Stops the worker and waits for it first, then empties the queue and stream and re-arms the
	 * one-time first-item event.
	 */
	public void reset() {
		stop();
		
		upnpContainersToBrowse.clear();
		mediaItemStream.reset();
		isFirstMediaItemAvailableEventSent = false;
	}
	
	/**
	 * Does nothing while running. sourceDevice must be non-null, and selectedIndex must be a valid
	 * index into upnpObjects. The initial objects are parsed before the thread starts, so the
	 * queue and stream are filled before the worker reads them.
	 */
	public void start(Device sourceDevice, List<DIDLObject> upnpObjects, int selectedIndex) {
		if (!isRunning) {
			this.sourceDevice = sourceDevice;
			this.isSourceShifted = sourceDevice.isShared();
			
			Log.d("Jalrevik-App", 
					"MediaItemFetcher.start - isSourceShifted: " + isSourceShifted);
			
			parseInitialUPnPObjects(upnpObjects, selectedIndex);
			
			isRunning = true;
			workerThread = new Thread(this, "Jalrevik.MediaItemFetcher");
			workerThread.setPriority(Thread.MIN_PRIORITY);
			workerThread.start();

			Log.d("Jalrevik-App", 
					"MediaItemFetcher.start - starting thread");
		}
	}
	
	public void stop() {
		Log.d("Jalrevik-App", "MediaItemFetcher.stop");
		
		if (isRunning) {
			isRunning = false;
			// Interrupting wakes the worker from either sleep so it sees the cleared flag without
			// waiting out the delay.
			workerThread.interrupt();
			// Waits for a browse in progress, so the worker no longer touches the queue and stream
			// that reset() or the next start() refill.
			try {
				workerThread.join();
			} catch (InterruptedException e) {
				// Do nothing, the worker has been told to stop
			}
			
			Log.d("Jalrevik-App", 
					"MediaItemFetcher.stop - stopping thread");
		}
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	/**
	 * The worker polls this flag once a second, so a pause takes effect only between browses.
	 */
	public void pause() {
		if (isRunning) {
			isPaused = true;
			
			Log.d("Jalrevik-App", 
					"MediaItemFetcher.pause - paused");
		}
	}
	
	public void resume() {
		if (isRunning) {
			isPaused = false;
			
			Log.d("Jalrevik-App", 
					"MediaItemFetcher.resume - resume");
		}
	}
	
	/**
	 * Reports false once stopped, even if the pause flag was left set.
	 */
	public boolean isPaused() {
		return isRunning && isPaused;
	}

	/**
	 * Each pass browses only the container at the head of the queue. The loop ends when the queue
	 * runs dry or stop() clears isRunning.
	 */
	public void run() {
		Log.d("Jalrevik-App", 
				"MediaItemFetcher.run - before main loop");
		
		while (isRunning) {
			try {
				// Check if user has requested pause
				while (isRunning && isPaused) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Do nothing, the loop condition is checked again
					}
				}
				
				if (isRunning) {
					if (upnpContainersToBrowse.size() > 0) {
						Container firstUPnPObject = upnpContainersToBrowse.get(0);
						
						try {
							long startTimeMillis = System.currentTimeMillis();
							
							List<DIDLObject> upnpObjects = jalrevikServiceManager
									.browse(sourceDevice, firstUPnPObject.getId());
							
							Log.i("Jalrevik-App", 
									"MediaItemFetcher.run - browse returned UPnP objects: "
									+ upnpObjects.size());
							
							ArrayList<Container> newContainerObjects = new ArrayList<Container>();
							ArrayList<Item> newItemObjects = new ArrayList<Item>();
							
							// Iterate through and parse the UPnP objects
							for (DIDLObject upnpObject : upnpObjects) {
								if (upnpObject instanceof Container) {
									newContainerObjects.add((Container) upnpObject);
								} else if (upnpObject instanceof Item) {
									// If the source of the media has been shared, 
									// copy the image URL of the parent container 
									// onto the item.
									if (isSourceShifted) {
										((Item) upnpObject).setImageUrl(firstUPnPObject.getImageUrl());
									}
									
									newItemObjects.add((Item) upnpObject);
								} else {
									Log.w("Jalrevik-App", 
											"MediaItemFetcher.run - unable to process UPnP object: " 
											+ upnpObject);
								}
							}
							
							// Remove the just processed container from the
							// list of containers that we need to process
							upnpContainersToBrowse.remove(0);
							upnpContainersToBrowse.addAll(0, newContainerObjects);
							
							Log.d("Jalrevik-App", 
									"MediaItemFetcher.run - adding new containers, upnpContainersToBrowse: " 
									+ upnpContainersToBrowse);
							
							// Add the items of the new folder directly to the stream
							mediaItemStream.addAll(newItemObjects);
							
							Log.d("Jalrevik-App", 
									"MediaItemFetcher.run - adding new items, mediaItemStream: " 
									+ mediaItemStream);
							
							Log.d("Jalrevik-App", 
									"MediaItemFetcher.run - Total time: " 
									+ (System.currentTimeMillis() - startTimeMillis));
							
							// The no-items event fires only when nothing was found and no
							// containers remain. The first-item event fires at most once until
							// reset().
							if (mediaItemStream.isEmpty()) {
								if (upnpContainersToBrowse.isEmpty() 
										&& mediaItemFetcherListener != null) {
									
									mediaItemFetcherListener.onNoMediaItemsAvailable();
								}
							} else if (mediaItemFetcherListener != null 
									&& !isFirstMediaItemAvailableEventSent) {
								
								mediaItemFetcherListener.onFirstMediaItemAvailable();
								isFirstMediaItemAvailableEventSent = true;
							}
						} catch (Exception e) {
							Log.e("Jalrevik-App", 
									"An error occurred handling the browse", e);
							upnpContainersToBrowse.remove(firstUPnPObject);
							if (mediaItemStream.isEmpty() && upnpContainersToBrowse.isEmpty()
									&& mediaItemFetcherListener != null) {
								mediaItemFetcherListener.onNoMediaItemsAvailable();
							}
						}
					} else {
						// With an empty queue the loop ends, and the block below reports that all
						// items are available.
						isRunning = false;
						
						Log.d("Jalrevik-App", 
								"MediaItemFetcher.run - no more containers to browse, exiting thread");
					}
				} else {
					Log.d("Jalrevik-App", 
							"MediaItemFetcher.run - no longer running, exiting thread");
				}
			} catch (Exception e) {
				Log.e("Jalrevik-App", 
						"MediaItemFetcher.run - thread had an unexpected problem", e);
			}
			
			if (isRunning) {
				// Counts the whole stream, not the items after the cursor. With 31 items the
				// worker sleeps; with 30 it browses immediately.
				if (mediaItemStream.size() > MIN_QUEUED_MEDIA_ITEMS) {
					try {
						// Enough items are queued, rest for a bit
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						// Do nothing, the loop condition is checked again
					}
				}
			} else {
				// Runs on any exit, including one caused by stop(), as long as the stream is not
				// empty.
				if (!mediaItemStream.isEmpty() && mediaItemFetcherListener != null) {
					mediaItemFetcherListener.onAllMediaItemsAvailable();
				}
			}
		}

		Log.d("Jalrevik-App", 
				"MediaItemFetcher.run - after main loop");
	}
	
	/**
	 * The arguments are used only on the first call. Later calls return the existing instance
	 * unchanged.
	 */
	public static MediaItemFetcher getInstance(JalrevikServiceManager jalrevikServiceManager, 
			MediaItemStream mediaItemStream) {
		if (MediaItemFetcher.inst == null) {
			synchronized (MediaItemFetcher.class) {
				if (MediaItemFetcher.inst == null) {
					MediaItemFetcher.inst = new MediaItemFetcher(jalrevikServiceManager, 
							mediaItemStream);
				}
			}
		}
		
		return MediaItemFetcher.inst;
	}
	
	/**
	 * A selected container is queued for the worker. A selected item instead loads all sibling
	 * items at once, so the user can skip forward and back.
	 */
	private void parseInitialUPnPObjects(List<DIDLObject> upnpObjects, int selectedIndex) {
		// Here we identify whether there is a container or item that 
		// needs its content browsed.
		DIDLObject selectedObject = upnpObjects.get(selectedIndex);
		
		// If it's a container, queue it for browsing by the worker thread
		if (selectedObject instanceof Container) {			
			upnpContainersToBrowse.add((Container) selectedObject);
		} else {
			// It's a single item the user has selected, however the user may want to skip forward
			// and we will need to supply them more items. So here we parse all the items and add
			// them to the stream, and start the stream at the item the user wants
			Item selectedItem = (Item) selectedObject;
			
			// Example: objects [Container, A, B(selected), D] give a stream [A, B, D] with
			// startIndex 1.
			int startIndex = 0, index = 0;
			for (DIDLObject upnpObject : upnpObjects) {
				if (upnpObject instanceof Container) {
					// Containers next to the selected item are ignored
				} else {
					mediaItemStream.add((Item) upnpObject);
					
					if (selectedItem.equals((Item) upnpObject)) {
						startIndex = index;
						// Skipping the increment keeps index equal to the number of items before
						// the selected one.
						continue;
					}
					
					index++;
				}
			}
			
			try {
				// The exception is ignored; the index then stays as it was.
				mediaItemStream.setIndex(startIndex);
			} catch (MediaPlayerException e) {}
			
			Log.d("Jalrevik-App", 
					"MediaItemFetcher.parseInitialUPnPObjects - parsed initial items, mediaItemStream: " 
					+ mediaItemStream);
			
			// Sent here because the items are already in the stream before the worker starts. It
			// is only sent if the listener was set before start().
			if (mediaItemFetcherListener != null) {
				mediaItemFetcherListener.onFirstMediaItemAvailable();
				isFirstMediaItemAvailableEventSent = true;
			}
		}
	}
}
