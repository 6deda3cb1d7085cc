/*
 * Loads images into ImageView widgets in the background, using a disk cache on external storage
 * and a small in-memory cache of thumbnail bitmaps. displayImage shows a default bitmap at once,
 * tags the view with the requested URL and queues a job. One low-priority daemon thread, started
 * by start(), takes jobs from the front of the shared list. For each job it reads the file from
 * disk, or downloads it first, decodes it at the requested size and posts it to the UI thread. The
 * view tag is checked on both threads, so a reused view never shows an older image. getInstance
 * keeps one instance in a static field until shutdown clears it.
 */
package com.jalrevik.android.app.common.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.widget.ImageView;

import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.ImageUtils;
import com.jalrevik.android.app.common.util.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ImageCache
{

	/**
	 * Timeouts in milliseconds for the URLConnection in downloadImage; a stalled server can hold
	 * the single loader thread for up to 10000 ms in each phase.
	 */
	private static final int MAX_CONNECT_TIMEOUT_MILLIS = 10000;

	private static final int MAX_READ_TIMEOUT_MILLIS = 10000;

	/**
	 * Chooses how getBitmap decodes a cached file: NATURAL at full size, SCALED against the screen
	 * size, THUMBNAIL through the thumbnail scaler; only THUMBNAIL results are kept in memory.
	 */
	public enum SIZE
	{
		NATURAL, SCALED, THUMBNAIL
	};

	/**
	 * Relative path the constructor creates on external storage; every remote image is stored flat
	 * in it, so purge can delete them by listing this one directory.
	 */
	private static final String IMAGE_CACHE_DIR = "jalrevik-qca" + File.separator + "image-cache";

	/**
	 * With 30, storing a 31st URL drops whichever entry was least recently read or written.
	 */
	private static final int THUMBNAIL_IN_MEMORY_CACHE_CAPACITY = 30;

	/**
	 * Access-ordered map that evicts the least recently used thumbnail once the
	 * capacity is exceeded.
	 */
	private static final HashMap<String, SoftReference<Bitmap>> thumbnailInMemoryCache = new LinkedHashMap<String, SoftReference<Bitmap>>(
			15, 0.75f, true)
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest)
		{
			return this.size() > THUMBNAIL_IN_MEMORY_CACHE_CAPACITY;
		}
	};

	private Context context;

	/**
	 * Written by start/stop and read by the loader loop without a lock; volatile lets the loop see
	 * stop() promptly.
	 */
	private volatile boolean isRunning;

	private File cacheDir;

	/**
	 * Its downloadList is the monitor for every queue change and for the loader's wait/notify.
	 */
	private ImageDownloadQueue imageDownloadQueue;

	private ImageLoaderThread imageLoaderThread;

	/**
	 * Read once in the constructor; SCALED decoding scales against it.
	 */
	private Point screenSize;

	private List<ImageCacheEventsListener> listeners;

	/**
	 * Mirrors listeners.size(), updated under the listeners lock, and lets BitmapDisplayer skip
	 * iteration for zero or one listener.
	 */
	private int listenersCount;

	private static volatile ImageCache inst;

	/**
	 * Throws IllegalStateException when external storage is unmounted, so getInstance propagates
	 * it and stores no instance.
	 */
	private ImageCache(Context context)
	{
		this.context = context;

		if (!AndroidUtils.isExternalStorageMounted())
		{
			throw new IllegalStateException("External storage is not mounted - image cache is unavailable");
		}

		this.cacheDir = AndroidUtils.createExternalStorageDirectory(context, IMAGE_CACHE_DIR);
		this.imageDownloadQueue = new ImageDownloadQueue();
		this.screenSize = AndroidUtils.getScreenSize(context);

		this.listeners = Collections.synchronizedList(new ArrayList<ImageCacheEventsListener>());
		this.listenersCount = 0;

		Log.i("Jalrevik-ImageCache", "ImageCache.constructor - screenSize: " + this.screenSize);
	}

	/**
	 * Duplicates are allowed, so a listener added twice is notified twice per displayed image;
	 * remove drops one occurrence.
	 */
	public void addImageCacheEventListener(ImageCacheEventsListener listener)
	{
		synchronized (this.listeners)
		{
			this.listeners.add(listener);
			this.listenersCount = this.listeners.size();
		}
	}

	public void removeImageCacheEventListener(ImageCacheEventsListener listener)
	{
		synchronized (this.listeners)
		{
			this.listeners.remove(listener);
			this.listenersCount = this.listeners.size();
		}
	}

	/**
	 * Normal-priority form: the job is appended to the end of the queue.
	 */
	public void displayImage(String id, Bitmap defaultBitmap, ImageView imageView, String url, SIZE size)
	{
		this.displayImage(id, defaultBitmap, imageView, url, size, false);
	}

	/**
	 * Takes the first case that applies: null url shows the default bitmap; a URL that names an
	 * Android resource is decoded at once; a live cached thumbnail is shown; otherwise a job is
	 * queued. imageView must be non-null, because clearQueue calls setTag on it first.
	 */
	public void displayImage(String id, Bitmap defaultBitmap, ImageView imageView, String url, SIZE size,
			boolean isHighPriority)
	{
		/*
		 * Scrapping here any un-started downloads for this view.
		 */
		this.clearQueue(imageView);

		// The tag was just cleared by clearQueue, so any job already running for this view will
		// not display its result.
		if (url == null)
		{
			Log.w("Jalrevik-ImageCache", "ImageCache.displayImage - no image url specified for id: " + id);

			if (defaultBitmap != null && imageView != null)
			{
				imageView.setImageBitmap(defaultBitmap);
			}
		}
		else
		{
			int resId = AndroidUtils.getAndroidResourceId(url);
			// -1 means the URL is not a resource reference; resource images skip both caches and
			// the queue.
			if (resId != -1)
			{
				imageView.setImageBitmap(BitmapFactory.decodeResource(this.context.getResources(), resId));
			}
			else
			{
				if (defaultBitmap != null && imageView != null)
				{
					imageView.setImageBitmap(defaultBitmap);
				}

				// The tag is the token the loader and BitmapDisplayer compare against the job URL;
				// a later call for another URL overwrites it, so the older result is dropped.
				imageView.setTag(url);

				switch (size)
				{
					case THUMBNAIL:
						Bitmap bitmap = null;
						SoftReference<Bitmap> ref;
						// Locked because the loader thread puts into the same map, and with access
						// order even get reorders entries.
						synchronized (thumbnailInMemoryCache)
						{
							ref = thumbnailInMemoryCache.get(url);
						}
						// A SoftReference the garbage collector has cleared gives a non-null ref
						// but a null bitmap, so the request is queued like a miss.
						if (ref != null)
						{
							bitmap = ref.get();
						}

						if (bitmap != null)
						{
							imageView.setImageBitmap(bitmap);
						}
						else
						{
							imageView.setImageBitmap(defaultBitmap);

							this.addToDownloadQueue(id, imageView, url, size, isHighPriority);
						}
						break;
					case SCALED:
					case NATURAL:
						// SCALED and NATURAL bitmaps are never held in memory, so every call goes
						// through the loader thread, though the file on disk is reused.
						imageView.setImageBitmap(defaultBitmap);
						this.addToDownloadQueue(id, imageView, url, size, isHighPriority);
						break;
				}
			}
		}
	}

	public boolean isRunning()
	{
		return this.isRunning;
	}

	/**
	 * After stop, a fresh thread is created; the old one exits once it sees isRunning false after
	 * its current job.
	 */
	public void start()
	{
		if (!this.isRunning)
		{
			this.imageLoaderThread = new ImageLoaderThread();
			this.imageLoaderThread.setPriority(Thread.MIN_PRIORITY);
			this.imageLoaderThread.setDaemon(true);
			// Set before the thread starts, since its loop ends at once while isRunning is false.
			this.isRunning = true;
			this.imageLoaderThread.start();

			Log.i("Jalrevik-ImageCache", "ImageCache.start - starting thread...");
		}
	}

	public void stop()
	{
		if (this.isRunning)
		{
			this.isRunning = false;
			// Interrupt wakes the loader if it is blocked in wait; the InterruptedException is
			// swallowed and the loop re-checks isRunning.
			this.imageLoaderThread.interrupt();

			Log.i("Jalrevik-ImageCache", "ImageCache.stop - stopping thread...");
		}
	}

	/**
	 * Removes only jobs the loader has not taken yet; a job already running is filtered out later
	 * because the tag is cleared here.
	 */
	public void clearQueue(ImageView imageView)
	{
		synchronized (this.imageDownloadQueue.downloadList)
		{
			this.imageDownloadQueue.clean(imageView);
			imageView.setTag(null);
		}
	}

	/**
	 * The memory cache is cleared at once; files are deleted on a separate thread from a snapshot
	 * of the listing, so files written after it stay. Images read from absolute local paths are
	 * not in cacheDir and are untouched.
	 */
	public void purge()
	{
		Log.i("Jalrevik-ImageCache", "ImageCache.purge");

		synchronized (thumbnailInMemoryCache)
		{
			thumbnailInMemoryCache.clear();
		}

		// clean up fs
		final File[] files = this.cacheDir.listFiles();

		if (files != null)
		{
			if (files.length > 0)
			{
				// do it in another thread, don't break the UI
				new Thread(new Runnable()
				{
					public void run()
					{
						Log.i("Jalrevik-ImageCache", "ImageCache.purge.Thread - purging total files: "
								+ files.length);

						for (File file : files)
						{
							file.delete();
						}
					}
				}).start();
			}
		}
		else
		{
			Log
					.w("Jalrevik-ImageCache",
							"ImageCache.purge - unable to purge cache, not valid dir: "
									+ this.cacheDir);
		}
	}

	/**
	 * Drops every pending job but leaves view tags set, so a job the loader is already handling
	 * can still display.
	 */
	public void removePending()
	{
		synchronized (this.imageDownloadQueue.downloadList)
		{
			this.imageDownloadQueue.empty();
		}
	}

	/**
	 * Only clears the static reference; the loader thread keeps running until stop() is called,
	 * and the next getInstance builds a new instance.
	 */
	public void shutdown()
	{
		inst = null;
	}

	/**
	 * Creates the instance under the class lock; once one exists, the context passed on later
	 * calls is ignored.
	 */
	public static ImageCache getInstance(Context context) throws Exception
	{
		if (inst == null)
		{
			synchronized (ImageCache.class)
			{
				if (inst == null)
				{
					inst = new ImageCache(context);
				}
			}
		}

		return inst;
	}

	/**
	 * A high-priority job goes to index 0, so the most recent one runs next; notifyAll wakes the
	 * loader if it waits on an empty list.
	 */
	private void addToDownloadQueue(String id, ImageView imageView, String url, SIZE size, boolean isHighPriority)
	{
		ImageDownloadJob imageDownloadJob = new ImageDownloadJob(id, url, imageView, size);

		synchronized (this.imageDownloadQueue.downloadList)
		{
			if (isHighPriority)
			{
				this.imageDownloadQueue.downloadList.add(0, imageDownloadJob);
			}
			else
			{
				this.imageDownloadQueue.downloadList.add(imageDownloadJob);
			}

			this.imageDownloadQueue.downloadList.notifyAll();
		}
	}

	/**
	 * Returns null when the file is missing or when THUMBNAIL or SCALED decoding throws; the
	 * loader treats null as a miss and downloads. NATURAL decoding does not catch here.
	 */
	private Bitmap getBitmap(String url, SIZE size) throws Exception
	{
		File file = this.generateCacheFile(url);

		Bitmap bitmap = null;
		if (file.exists())
		{
			switch (size)
			{
				case THUMBNAIL:
					try
					{
						bitmap = ImageUtils.getScaledThumbnailBitmapFromFile(file.toString());
					}
					catch (Exception e)
					{
						// could of been a bitmap that isn't able to be
						// decoded (e.g. .ico)
						Log.w("Jalrevik-ImageCache",
								"ImageCache.getBitmap - An error occurred scaling the bitmap: " + e.getMessage());
					}
					break;
				case SCALED:
					try
					{
						bitmap = ImageUtils.getScaledBitmapFromFile(file.toString(), this.screenSize);
					}
					catch (Exception e)
					{
						// could of been a bitmap that isn't able to be
						// decoded (e.g. .ico)
						Log.w("Jalrevik-ImageCache",
								"ImageCache.getBitmap - An error occurred scaling the bitmap: " + e.getMessage());
					}
					break;
				case NATURAL:
					bitmap = BitmapFactory.decodeFile(file.toString());
					break;
			}
		}

		return bitmap;
	}

	/**
	 * URLs starting with "/" are read in place as local files; any other URL maps to a file in
	 * cacheDir named by the decimal String hashCode of the URL, which can be negative.
	 */
	private File generateCacheFile(String url)
	{
		File file;

		// check for local file
		if (url.startsWith("/"))
		{
			file = new File(url);
		}
		else
		    // it's something remote, so cache it
		{
			String fileId = String.valueOf(url.hashCode());
			file = new File(this.cacheDir, fileId);
		}

		return file;
	}

	/**
	 * Writes straight into the cache file; if the copy fails, the finally block closes and deletes
	 * the partial file, so getBitmap never decodes a truncated image.
	 */
	private void downloadImage(String url) throws IOException

	{
		File file = this.generateCacheFile(url);

		URL imageURL = new URL(url);
		URLConnection conn = imageURL.openConnection();
		conn.setConnectTimeout(MAX_CONNECT_TIMEOUT_MILLIS);
		conn.setReadTimeout(MAX_READ_TIMEOUT_MILLIS);
		InputStream is = conn.getInputStream();
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(file);
			ImageCacheUtils.copyStream(is, os);
			os.close();
			// Clearing os marks success, so the finally block neither closes it twice nor deletes
			// the finished file.
			os = null;
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
				}
				file.delete();
			}
			is.close();
		}
	}

	private class ImageLoaderThread extends Thread
	{
		@Override
		public void run()
		{
			// Each pass waits while the list is empty, takes index 0, tries the disk, downloads
			// and re-reads on a miss, caches thumbnails, then hands off to the UI. Size checks
			// made outside the lock are repeated inside it.
			while (isRunning)
			{
				if (imageDownloadQueue.downloadList.size() == 0)
				{
					synchronized (imageDownloadQueue.downloadList)
					{
						try
						{
							if (imageDownloadQueue.downloadList.size() == 0)
							{
								// Woken by notifyAll in addToDownloadQueue or by the interrupt
								// from stop.
								imageDownloadQueue.downloadList.wait();
							}
						}
						catch (InterruptedException e)
						{
						}
					}
				}

				// Re-checking isRunning after waking lets stop() end the loop without taking
				// another job.
				if (isRunning && imageDownloadQueue.downloadList.size() > 0)
				{

					ImageDownloadJob imageDownloadJob = null;

					synchronized (imageDownloadQueue.downloadList)
					{
						if (imageDownloadQueue.downloadList.size() > 0)
						{
							imageDownloadJob = imageDownloadQueue.downloadList.remove(0);
						}
					}

					if (imageDownloadJob != null)
					{
						try
						{
							Bitmap bitmap = null;

							try
							{
								bitmap = getBitmap(imageDownloadJob.url, imageDownloadJob.size);
							}
							catch (Exception e)
							{
								// just continue onto attempting to download
								// from
								// url
								Log.w("Jalrevik-ImageCache", "ImageCache.ImageLoaderThread.run ["
										+ Thread.currentThread()
										+ "] - an error occurred getting the bitmap, imageDownloadJob: "
										+ imageDownloadJob, e);
							}

							// Null means absent or undecodable; the download overwrites the file
							// and the second read decodes the new bytes. If the download fails,
							// the second read usually yields null and nothing is shown.
							if (bitmap == null)
							{
								try
								{
									downloadImage(imageDownloadJob.url);
								}
								catch (Exception e)
								{
									Log.w("Jalrevik-ImageCache", "ImageCache.ImageLoaderThread.run ["
											+ Thread.currentThread()
											+ "] - an error occurred downloading the bitmap from the url, imageDownloadJob: "
											+ imageDownloadJob, e);
								}

								try
								{
									bitmap = getBitmap(imageDownloadJob.url, imageDownloadJob.size);
								}
								catch (Exception e)
								{
									Log.w("Jalrevik-ImageCache", "ImageCache.ImageLoaderThread.run ["
											+ Thread.currentThread()
											+ "] - an error occurred getting the bitmap, imageDownloadJob: "
											+ imageDownloadJob, e);
								}
							}

							if (bitmap != null)
							{
								if (imageDownloadJob.size == SIZE.THUMBNAIL)
								{
									// Only thumbnails are cached, keyed by URL and held softly so
									// the VM may reclaim them under memory pressure.
									SoftReference<Bitmap> ref = new SoftReference<Bitmap>(bitmap);
									synchronized (thumbnailInMemoryCache)
									{
										thumbnailInMemoryCache.put(imageDownloadJob.url, ref);
									}
								}

								// Now it's up to the UI to display the image,
								// and if it's not any more valid, then chuck it
								String urlToDisplay = (String) imageDownloadJob.imageView.getTag();
								// This check on the loader thread avoids posting work for views
								// that moved on; BitmapDisplayer checks again on the UI thread
								// because the tag may change in between.
								if (urlToDisplay != null && urlToDisplay.equals(imageDownloadJob.url))
								{
									BitmapDisplayer bitmapDisplayer = new BitmapDisplayer(bitmap,
											imageDownloadJob.imageView, imageDownloadJob.url);
									// The view's context is cast to Activity to reach
									// runOnUiThread.
									Activity activity = (Activity) imageDownloadJob.imageView.getContext();
									activity.runOnUiThread(bitmapDisplayer);
								}
							}
						}
						catch (Exception e)
						{
							Log.e("Jalrevik-ImageCache", "ImageCache.ImageLoaderThread.run ["
									+ Thread.currentThread()
									+ "] - an error occurred handling the image download job, imageDownloadJob: "
									+ imageDownloadJob, e);
						}
					}
				}
			}
		}
	}

	/**
	 * ImageCache.ImageDownloadJob
	 * 
	 * 
	 */
	private class ImageDownloadJob
	{
		private String id;

		private String url;

		private ImageView imageView;

		private SIZE size;

		private ImageDownloadJob(String id, String url, ImageView imageView, SIZE size)
		{
			this.id = id;
			this.url = url;
			this.imageView = imageView;
			this.size = size;
		}

		@Override
		public String toString()
		{
			return "[id=" + this.id + ",url=" + this.url + ",imageView=" + this.imageView + ",size=" + this.size + "]";
		}
	}

	/**
	 * ImageCache.ImageDownloadQueue
	 * 
	 * 
	 */
	private class ImageDownloadQueue
	{
		private List<ImageDownloadJob> downloadList;

		private ImageDownloadQueue()
		{
			this.downloadList = new ArrayList<ImageDownloadJob>();
		}

		private void clean(ImageView image)
		{
			// Compares views by identity and advances j only when nothing was removed, so adjacent
			// matches are not skipped; callers hold the list lock.
			for (int j = 0; j < this.downloadList.size();)
			{
				if (this.downloadList.get(j).imageView == image)
				{
					this.downloadList.remove(j);
				}
				else
				{
					++j;
				}
			}
		}

		private void empty()
		{
			this.downloadList.clear();
		}

		@Override
		public String toString()
		{
			return "[size=" + this.downloadList.size() + "]";
		}
	}

	/**
	 * Sets a loaded bitmap on its ImageView, on the UI thread, if the view
	 * still expects that URL.
	 */
	private class BitmapDisplayer implements Runnable
	{
		private Bitmap bitmap;

		private ImageView imageView;

		private String url;

		private BitmapDisplayer(Bitmap bitmap, ImageView imageView, String url)
		{
			this.bitmap = bitmap;
			this.imageView = imageView;
			this.url = url;
		}

		public void run()
		{
			// A null tag means clearQueue ran after the job was posted; a different tag means the
			// view now wants another URL.
			if (this.bitmap != null && this.imageView != null)
			{
				String imageViewURL = (String) this.imageView.getTag();
				if (imageViewURL == null)
				{
					Log.w("Jalrevik-ImageCache", "ImageCache.BitmapDisplayer.run [" + Thread.currentThread()
							+ "] - ImageView's tag URL is null, do nothing");
				}
				else if (!this.url.equals(imageViewURL))
				{
					Log.w("Jalrevik-ImageCache", "ImageCache.BitmapDisplayer.run [" + Thread.currentThread()
							+ "] - URL to display != ImageView's tag URL, do nothing");
				}
				else
				{
					this.imageView.setImageBitmap(this.bitmap);

					// Listeners are called on the UI thread while holding the list lock, so add or
					// remove from other threads waits until they return.
					synchronized (listeners)
					{
						if (listenersCount > 0)
						{
							if (listenersCount == 1)
							{
								listeners.get(0).onImageDisplayed(this.url);
							}
							else
							{
								for (ImageCacheEventsListener listener : listeners)
								{
									listener.onImageDisplayed(this.url);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * An event is fired whenever a new image is displayed. Only one instance of
	 * the ImageCache, so most probably only one subscriber.
	 * 
	 * 
	 */
	public interface ImageCacheEventsListener
	{
		public void onImageDisplayed(String url);
	}

	/**
	 * ImageCache.ImageCacheUtils
	 * 
	 * 
	 */
	private static class ImageCacheUtils
	{
		private static final int BUFFER_SIZE = 1024;

		/**
		 * Copies until read returns -1; a read of zero bytes writes nothing and loops again.
		 */
		private static void copyStream(InputStream is, OutputStream os) throws IOException
		{
			final byte[] bytes = new byte[BUFFER_SIZE];
			while (true)
			{
				final int count = is.read(bytes, 0, BUFFER_SIZE);
				if (count == -1)
				{
					break;
				}
				os.write(bytes, 0, count);
			}
		}
	}
}
