/*
 * Loads images into ImageViews in the background, using an in-memory cache for thumbnails and a
 * directory of downloaded files for every size. displayImage shows the default bitmap, answers
 * thumbnails from memory when it can, and otherwise queues a job on a shared list. A single loader
 * thread, created by start(), takes jobs from the front of that list. It decodes the cached file,
 * downloading it first when it is missing or cannot be decoded, then hands the bitmap to the UI
 * thread. Each view's tag holds the URL it currently wants, and both the loader and the displayer
 * compare against it so a stale result is never shown.
 */
package com.jalrevik.android.app.core.bitmap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.jalrevik.android.app.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImageCache {
	
	/**
	 * Holds one file per downloaded URL; the constructor picks external storage when it is mounted
	 * and the app cache directory otherwise.
	 */
	private File cacheDir;
	/**
	 * Volatile because the loader thread reads it without a lock on every loop pass; setting it
	 * false makes that loop exit.
	 */
	private volatile boolean isRunning;
	private ImageLoaderThread imageLoaderThread;
	private ImageDownloadQueue imageDownloadQueue;
	
	/**
	 * Static, so every instance shares it. All access locks on the map itself, because an
	 * access-ordered LinkedHashMap changes its order even on get.
	 */
	private static final HashMap<String, SoftReference<Bitmap>> thumbnailCache;  
	
	/**
	 * Maximum number of thumbnail entries; half of it, 15, is also the map's initial capacity.
	 */
	private static final int CACHE_CAPACITY = 30;
	private static final int MAX_CONNECT_TIMEOUT_MILLIS = 10000;
	private static final int MAX_READ_TIMEOUT_MILLIS = 10000;
	
	/**
	 * Volatile so the double-checked locking in getInstance never returns a partly built object.
	 */
	private static volatile ImageCache inst;
	
	public static enum SIZE {
		NATURAL,
		REGULAR,
		THUMBNAIL;
	}
	
	/**
	 * In-memory LRU cache of thumbnail bitmaps, keyed by URL
	 */
	static {
		// Access order is on, so each get moves its entry to the end and the eldest entry is the
		// least recently used. When a put brings the size to 31, removeEldestEntry drops one entry
		// and 30 remain. Values are soft references, so the garbage collector may also clear a
		// bitmap and leave an entry whose get() returns null.
		thumbnailCache = new LinkedHashMap<String, SoftReference<Bitmap>>(CACHE_CAPACITY / 2, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(
					Map.Entry<String, SoftReference<Bitmap>> eldest) {
				return size() > CACHE_CAPACITY;
			}
		};
	}
	
	/**
	 * The result of mkdirs is not checked; a directory that cannot be created shows up later as
	 * failed writes or a failed listFiles in purge.
	 */
	private ImageCache(Context context) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), "jalrevik/image-cache");
		} else {
			cacheDir = context.getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		this.imageDownloadQueue = new ImageDownloadQueue();
	}
	
	public void displayImage(String id, Bitmap defaultImage, ImageView imageView, String url, SIZE size) {
		this.displayImage(id, defaultImage, imageView, url, size, false);
	}
	
	public void displayImage(String id, Bitmap defaultImage, ImageView imageView, String url, SIZE size, boolean isHighPriority) {
		
		// Runs first so jobs still queued for this view, for example a recycled list row, are
		// dropped and its old tag cannot match a late result.
		this.clearQueue(imageView);
		
		if (defaultImage != null && imageView != null) {
			imageView.setImageBitmap(defaultImage);
		}
		
		if (url == null) {
			Log.w("Jalrevik-App", "ImageCache.displayImage - no image url specified for id: " + id);
		} else {
			
			// This tag is the value the loader thread and BitmapDisplayer compare with the job URL
			// before showing anything.
			imageView.setTag(url);
			
			switch (size) {
			
				case THUMBNAIL:
					
					Bitmap bitmap = null;
					SoftReference<Bitmap> cache;
					synchronized (thumbnailCache) {
						cache = thumbnailCache.get(url);
					}
					// A cleared soft reference gives a null bitmap and is handled like a cache
					// miss.
					if (cache != null) {
						bitmap = cache.get();
					}
					
					if (bitmap != null) {
						
						Log.d("Jalrevik-App", "ImageCache.displayImage - image is in thumbnail cache for id: " + id + ", url: " + url);
						imageView.setImageBitmap(bitmap);
						
					} else {
						
						Log.d("Jalrevik-App", "ImageLoader.displayImage - image is NOT in thumbnail cache for id: " + id + ", url: " + url);
						imageView.setImageBitmap(defaultImage);
						this.addToDownloadQueue(id, imageView, url, size, isHighPriority);
					}
					
					break;
					
				// These sizes never use the memory cache; each call queues a job, and the disk
				// cache is checked later on the loader thread.
				case REGULAR:
				case NATURAL:
					
					imageView.setImageBitmap(defaultImage);
					this.addToDownloadQueue(id, imageView, url, size, isHighPriority);
					
					break;
			}
		}
	}
	
	public boolean isRunning() {
		return this.isRunning;
	}
	
	/**
	 * A new thread is created on every start after a stop. It is a daemon, so it does not keep the
	 * process alive, and it runs at the lowest priority.
	 */
	public void start() {
		if (!this.isRunning) {
			this.imageLoaderThread = new ImageLoaderThread();
			this.imageLoaderThread.setPriority(Thread.MIN_PRIORITY);
			this.imageLoaderThread.setDaemon(true);
			this.imageLoaderThread.start();
			this.isRunning = true;
			Log.i("Jalrevik-App", "ImageCache.start - starting thread...");
		}
	}
	
	public void stop() {
		if (this.isRunning) {
			// The flag is cleared before the interrupt so that the thread, once woken from wait,
			// sees false and leaves its loop. A job already in progress still runs to its end.
			this.isRunning = false;
			this.imageLoaderThread.interrupt();
			Log.i("Jalrevik-App", "ImageCache.stop - stopping thread...");
		}
	}
	
	public void clearQueue(ImageView imageView) {
		// Holds the list lock because the loader thread removes jobs from the same list at the
		// same time.
		synchronized (this.imageDownloadQueue.downloadList) {
			this.imageDownloadQueue.clean(imageView);
			imageView.setTag(null);
		}
	}
	
	public void purge() {
		synchronized (thumbnailCache) {
			thumbnailCache.clear();
		}
		// listFiles returns null when cacheDir is not a directory or cannot be read. Only the
		// files listed here are deleted, so files written later survive.
		final File[] files = cacheDir.listFiles();
		if (files == null) {
			Log.w("Jalrevik-App", "ImageCache.purge - unable to purge cache, not valid dir: " + cacheDir);
		} else {
			if (files.length > 0) {
				Log.d("Jalrevik-App", "ImageCache.purge - spawning thread to purge cache...");
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Log.d("Jalrevik-App", "ImageCache.purge.Thread - purging total files: " + files.length);
						for (File f : files) {
							f.delete();
						}
						Log.d("Jalrevik-App", "ImageCache.purge.Thread - purging done");
					}
				}).start();
			} else {
				Log.d("Jalrevik-App", "ImageCache.purge - no cached files to purge");
			}

		}
	}
	
	public void removePending() {
		synchronized (this.imageDownloadQueue.downloadList) {
			this.imageDownloadQueue.empty();
		}
	}
	
	/**
	 * The context is used only by the first call that creates the instance; later calls ignore it.
	 */
	public static ImageCache getInstance(Context context) {
		if (inst == null) {
			synchronized (ImageCache.class) { //thread safe
				if (inst == null) {
					inst = new ImageCache(context);
				}
			}
		}
		return inst;
	}
	
	private void addToDownloadQueue(String id, ImageView imageView, String url, SIZE size, boolean isHighPriority) {
		ImageDownloadJob imageDownloadJob = new ImageDownloadJob(id, url, imageView, size);
		synchronized (this.imageDownloadQueue.downloadList) {
			if (isHighPriority) {
				// The loader always removes index 0, so a high-priority job inserted at the front
				// is taken next.
				this.imageDownloadQueue.downloadList.add(0, imageDownloadJob);
			} else {
				this.imageDownloadQueue.downloadList.add(imageDownloadJob);
			}
			Log.d("Jalrevik-App", "ImageCache.addToDownloadQueue - imageDownloadQueue: " + this.imageDownloadQueue);
			// Wakes the loader thread while the lock is still held, so it cannot miss a job added
			// between its size check and its wait.
			this.imageDownloadQueue.downloadList.notifyAll(); //alert the "ImageLoaderThread" thread waiting on the downloadList object
		}
	}
	
	/**
	 * Returns null when the file is missing or decoding fails. THUMBNAIL and REGULAR decoding
	 * errors are logged here, while NATURAL uses BitmapFactory.decodeFile, which returns null for
	 * undecodable data.
	 */
	private Bitmap getBitmap(final String url, SIZE size) throws Exception {
		File f = this.generateCacheFile(url);
		Bitmap b = null;
		if (f.exists()) {
			switch (size) {
			
				case THUMBNAIL:
					try {
						b = ImageUtils.getScaledThumbnailBitmapFromFile(f.toString());
					}
					catch (Exception e) {
						Log.w("Jalrevik-App", "ImageCache.getBitmap - An error occurred scaling the bitmap: " + e.getMessage());
					}
					break;
			
				case REGULAR:
					try {
						b = ImageUtils.getScaledBitmapFromFile(f.toString());
					}
					catch (Exception e) {
						Log.w("Jalrevik-App", "ImageCache.getBitmap - An error occurred scaling the bitmap: " + e.getMessage());
					}
					break;
					
				case NATURAL:
					b = BitmapFactory.decodeFile(f.toString());
					break;
			}
		}
		Log.d("Jalrevik-App", "ImageCache.getBitmap - url: " + url + ", size: " + size + ", returning bitmap: " + b);
		return b;
	}
	
	private File generateCacheFile(String url) {
		// The name is the decimal hashCode of the URL and may be negative, such as "-1234". Two
		// URLs with the same hash share one file.
		String imgName = String.valueOf(url.hashCode());
		return new File(this.cacheDir, imgName);
	}
	
	/**
	 * Opening the connection or input stream can throw before any file exists. After that, a
	 * failure deletes the partial file so getBitmap never decodes truncated data.
	 */
	private void downloadImage(String url) throws IOException {
		File f = generateCacheFile(url);
		URL imageUrl = new URL(url);
		URLConnection urlConnection = imageUrl.openConnection();
		urlConnection.setConnectTimeout(MAX_CONNECT_TIMEOUT_MILLIS);
		urlConnection.setReadTimeout(MAX_READ_TIMEOUT_MILLIS);		
		InputStream is = urlConnection.getInputStream();
		OutputStream os = null;
		boolean complete = false;
		try {
			os = new FileOutputStream(f);
			ImageCacheUtils.copyStream(is, os);
			// The output is closed inside the try and then set to null, so a close error counts as
			// a failure and the finally block does not close it twice.
			os.close();
			os = null;
			complete = true;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.w("Jalrevik-App", "ImageCache.downloadImage - error closing input: " + e.getMessage());
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Log.w("Jalrevik-App", "ImageCache.downloadImage - error closing output: " + e.getMessage());
				}
			}
			if (!complete) {
				f.delete();
			}
		}
		Log.d("Jalrevik-App", "ImageCache.downloadImage - downloaded url: " + url);
	}
    
    private static class ImageCacheUtils {
		
		private static final int BUFFER_SIZE = 1024;
		
		/**
		 * Copies up to 1024 bytes per pass until read returns -1; it neither flushes nor closes
		 * either stream.
		 */
		private static void copyStream(InputStream is, OutputStream os) throws IOException {
			final byte[] bytes = new byte[BUFFER_SIZE];
			for (;;) {
				int count = is.read(bytes, 0, BUFFER_SIZE);
				if (count == -1) {
					break;
				}
				os.write(bytes, 0, count);
			}
		}
	}
    
    /**
     * Runs on the UI thread. It checks the tag again because the view may have been given another
     * URL between posting and running.
     */
    private class BitmapDisplayer implements Runnable {
    	
    	private Bitmap bitmap;
    	private ImageView imageView;
    	private String url;
    	
    	private BitmapDisplayer(Bitmap bitmap, ImageView imageView, String url) {
    		this.bitmap = bitmap;
    		this.imageView = imageView;
    		this.url = url;
    	}
    	
    	@Override
		public void run() {
			if (bitmap != null && imageView != null) {
				String imageViewURL = (String) imageView.getTag();
				if (imageViewURL == null) {
					Log.w("Jalrevik-App", 
							"ImageCache.BitmapDisplayer.run [" + Thread.currentThread() + "] - ImageView's tag URL is null, do nothing");
				} else if (!url.equals(imageViewURL)) {
					Log.w("Jalrevik-App",
							"ImageCache.BitmapDisplayer.run [" + Thread.currentThread() + "] - URL to display != ImageView's tag URL, do nothing");
				} else {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
    }
    
    private class ImageLoaderThread extends Thread {
    	
		@Override
		public void run() {
			
			Log.i("Jalrevik-App", "ImageCache.ImageLoaderThread.run [" + Thread.currentThread() + "] - starting thread...");
			
			while (isRunning) {
				
				// This unlocked size check is repeated under the lock before waiting. The job is
				// taken only after checking again under the lock.
				if (imageDownloadQueue.downloadList.size() == 0) {
					synchronized (imageDownloadQueue.downloadList) {
						try {
							Log.d("Jalrevik-App", "ImageCache.ImageLoaderThread.run [" + Thread.currentThread() + "] - wait...");
							if (imageDownloadQueue.downloadList.size() == 0) {
								// Returns when addToDownloadQueue calls notifyAll or when stop
								// interrupts the thread.
								imageDownloadQueue.downloadList.wait();
							}
							Log.d("Jalrevik-App", "ImageCache.ImageLoaderThread.run [" + Thread.currentThread() + "] - wait...finish");
						}
						catch (InterruptedException e) {
							// The interrupt is swallowed; the loop ends only because isRunning has
							// become false.
							Log.d("Jalrevik-App", "ImageCache.ImageLoaderThread.run [" + Thread.currentThread() + "] - wait interuppted: " + e.getMessage());
						}
					}
				}
				
				// isRunning is checked again so a stop during the wait exits without taking a job.
				if (isRunning && imageDownloadQueue.downloadList.size() > 0) {
					
					ImageDownloadJob imageDownloadJob = null;
					
					synchronized (imageDownloadQueue.downloadList) {
						if (imageDownloadQueue.downloadList.size() > 0) {
							imageDownloadJob = imageDownloadQueue.downloadList.remove(0);
							Log.d("Jalrevik-App", 
									"ImageCache.ImageLoaderThread.run [" + Thread.currentThread() + "] - imageDownloadQueue state: " + imageDownloadQueue);
						}
					}
					
					if (imageDownloadJob != null) {
						
						Log.d("Jalrevik-App", 
								"ImageCache.ImageLoaderThread.run [" + Thread.currentThread() + "] - handling imageDownloadJob: " + imageDownloadJob);
						
						Bitmap bitmap = null;
						
						// This outer catch logs any other exception from one job, so a single bad
						// image does not end the loader thread.
						try {
							
							try {
								bitmap = getBitmap(imageDownloadJob.url, imageDownloadJob.size);
								if (bitmap != null) {
									Log.d("Jalrevik-App", 
											"ImageCache.ImageLoaderThread.run [" + Thread.currentThread() + "] - retrieved bitmap from disk cache (no download needed), imageDownloadJob: " + imageDownloadJob);
								}
							} catch (Exception e) {
								Log.w("Jalrevik-App", 
										"ImageCache.ImageLoaderThread.run [" + Thread.currentThread() + "] - an error occurred getting the bitmap, imageDownloadJob: " + imageDownloadJob, e);
							}
							
							
							// A null here means the file was absent or undecodable, so the file is
							// downloaded again and decoded once more.
							if (bitmap == null) {
								
								try {
									downloadImage(imageDownloadJob.url);
								} catch (Exception e) {
									Log.w("Jalrevik-App", 
											"ImageCache.ImageLoaderThread.run [" + Thread.currentThread() + "] - an error occurred downloading the bitmap from the url, imageDownloadJob: " + imageDownloadJob, e);
								}
								
								try {
									bitmap = getBitmap(imageDownloadJob.url, imageDownloadJob.size);
									if (bitmap != null) {
										Log.d("Jalrevik-App", 
												"ImageCache.ImageLoaderThread.run [" + Thread.currentThread() + "] - retrieved bitmap from cache after download, imageDownloadJob: " + imageDownloadJob);
									}
								} catch (Exception e) {
									Log.w("Jalrevik-App", 
											"ImageCache.ImageLoaderThread.run [" + Thread.currentThread() + "] - an error occurred getting the bitmap, imageDownloadJob: " + imageDownloadJob, e);
								}
							}
							
							if (bitmap != null) {
								
								// Only thumbnails go into memory, keyed by URL, which is the same
								// key displayImage looks up.
								if (imageDownloadJob.size == SIZE.THUMBNAIL) {
									SoftReference<Bitmap> ref = new SoftReference<Bitmap>(bitmap);
									synchronized (thumbnailCache) {
										thumbnailCache.put(imageDownloadJob.url, ref);
									}
								}
								
								// Skips posting when the view was cleared or has moved on to
								// another URL.
								String currentTag = (String) imageDownloadJob.imageView.getTag();
								if (currentTag != null && currentTag.equals(imageDownloadJob.url)) {
									BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bitmap, imageDownloadJob.imageView, imageDownloadJob.url);
									// The view's context must be an Activity; any other context
									// throws ClassCastException, which the outer catch logs.
									Activity a = (Activity) imageDownloadJob.imageView.getContext();
									a.runOnUiThread(bmpDisplayer);
								}
								
							} else {
								Log.d("Jalrevik-App", 
										"ImageCache.ImageLoaderThread.run [" + Thread.currentThread() + "] - unable to process image download job, aborting - imageDownloadJob: " + imageDownloadJob);
							}
				
						} catch (Exception e) {
							Log.e("Jalrevik-App", 
									"ImageCache.ImageLoaderThread.run [" + Thread.currentThread() + "] - An error occurred handling the image download job, imageDownloadJob: " + imageDownloadJob, e);
						}
					}
				}
			}
		}
	}
    
    /**
     * The list is also the monitor for every queue operation. clean and empty take no lock
     * themselves, so callers must hold the list lock.
     */
    private class ImageDownloadQueue {
		
		private List<ImageDownloadJob> downloadList;
		
		private ImageDownloadQueue() {
			this.downloadList = new ArrayList<ImageDownloadJob>();
		}
		
		/**
		 * Views are matched by identity, and j advances only when nothing is removed, because a
		 * removal shifts later jobs left. For example, with [A(v), B(v), C(w)], clean(v) removes
		 * A, then B, keeps C, and stops at j=1.
		 */
		private void clean(ImageView i) {
			for(int j = 0; j < this.downloadList.size();) {
				if(this.downloadList.get(j).imageView == i) {
					this.downloadList.remove(j);
				} else {
					++j;
				}
			}
		}
		
		private void empty() {
			this.downloadList.clear();
		}
		
		@Override
		public String toString() {
			return "[size=" + this.downloadList.size() + "]";
		}
	}
    
    /**
     * The id is used only in toString for log output.
     */
    private class ImageDownloadJob {
		
    	private String id;
		private String url;
		private ImageView imageView;
		private SIZE size;
		
		private ImageDownloadJob(String id, String url, ImageView imageView, SIZE size) {
			this.id = id;
			this.url = url;
			this.imageView = imageView;
			this.size = size;
		}
		
		@Override
		public String toString() {
			return "[id=" + this.id + ",url=" + this.url + ",imageView=" + this.imageView + ",size=" + this.size + "]";
		}
	}
}
