/*
 * Binds remote images to ImageView widgets through one shared, size-bounded memory cache of
 * soft-referenced bitmaps, fetching misses on an AsyncTask. _getBitmapForView either shows a
 * cached bitmap or installs a DownloadedDrawable, which shows a fill-in bitmap and points back to
 * the BitmapDownloaderTask fetching the image. cancelPotentialDownload follows that link to skip a
 * second fetch for the same URL and to cancel a fetch for a different one. A finished task stores
 * its bitmap through addBitmapToCache and sets it on the view if the view is still reachable.
 */
package com.jalrevik.android.app.util._bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.jalrevik.android.app.util.ImageUtils;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * Singleton image cache
 */
public class ImageCache {
   private static final String TAG = "Jalrevik-App";   
   private static final int CACHE_CAPACITY = 30;
   static ImageCache instance = new ImageCache();
   
   /**
    * With access order true, every get moves its entry to the tail, so removeEldestEntry drops the
    * least recently used entry once a put raises the size to 31. Values are soft references, so
    * the collector may clear a bitmap while its key stays, and a lookup then yields null.
    */
   private static final HashMap<String, SoftReference<Bitmap> > bitmapCache =
           new LinkedHashMap<String, SoftReference<Bitmap> >(15, 0.75F, true) {
      
      private static final long serialVersionUID = 1L;
      
      // Access-ordered LRU, bounded to CACHE_CAPACITY entries
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap> > eldest) {
         return size() > CACHE_CAPACITY;
      }
   };
   
   public static ImageCache getCache() {
      return instance;
   }
   
   public static enum Size {
      SIZE_REGULAR,
      SIZE_THUMBNAIL,      
   };
   
   /**
    * Shows the cached bitmap for url in boxView, or shows defaultBitmap
    * and starts downloading the image.
    */
   public void _getBitmapForView(ImageView boxView, Bitmap defaultBitmap,
         String url, Size size) {
      Bitmap bmp = null;
      
      // A soft reference that has been cleared is treated exactly like a miss.
      synchronized(bitmapCache) {
         SoftReference<Bitmap> ref = bitmapCache.get(url);
         if (ref != null) {
            bmp = ref.get();
         }
         
         if (bmp != null) {
            // Even on a hit, a task still attached to this view for another URL is cancelled, so
            // that fetch does not keep running for an image the view no longer wants.
            cancelPotentialDownload(url, boxView);
            
            if (boxView != null) {
               boxView.setImageBitmap(bmp);
            }
         }
      }

      // A miss downloads only if the view has no task for this URL. The task's url field is set
      // only once doInBackground runs, so a task that has not started yet counts as different and
      // is cancelled and replaced. With a null view nothing is fetched.
      if (bmp == null && cancelPotentialDownload(url, boxView)) {
         if (boxView != null) {
            BitmapDownloaderTask bdt = new BitmapDownloaderTask(boxView, size);
            DownloadedDrawable downloadedDrawable =
                  new DownloadedDrawable(bdt, defaultBitmap);   
            boxView.setImageDrawable(downloadedDrawable);
            try {
               bdt.execute(url);
            } catch (RejectedExecutionException rx) {
               Log.w(TAG, "ImageCache - unable to start image fetch task: " + rx.getMessage());
            }
         }
      }   
   }

   /**
    * Lets getBitmapDownloaderTask reach the running task from the view's drawable; the reference
    * is weak, so the drawable alone does not keep the task reachable.
    */
   static class DownloadedDrawable extends BitmapDrawable {
      private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

      public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask, Bitmap fillinBitmap) {
         super(fillinBitmap);
         bitmapDownloaderTaskReference =
             new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
      }

      public BitmapDownloaderTask getBitmapDownloaderTask() {
         return bitmapDownloaderTaskReference.get();
      }
   }

   /*
    * Check if image is already downloading
    */
   private static boolean cancelPotentialDownload(String url, ImageView imageView) {
      // Returns false only when the view's task is fetching the same URL. A task for another URL
      // is cancelled with interruption, and true is returned, as it is when the view has no task.
      boolean shouldDownload = true;
      BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

      if (bitmapDownloaderTask != null) {
         String bitmapUrl = bitmapDownloaderTask.url;
         if (bitmapUrl != null && bitmapUrl.equals(url)) {
            shouldDownload = false;
         } else {
            bitmapDownloaderTask.cancel(true);
         }
      }
      
      return shouldDownload;
   }

   private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
      if (imageView != null) {
         Drawable drawable = imageView.getDrawable();
         if (drawable instanceof DownloadedDrawable) {
            DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
            return downloadedDrawable.getBitmapDownloaderTask();
         }
      }
      
      return null;
   }

   
   /**
    * The actual AsyncTask that will asynchronously download the image.
    */
   protected class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
      private String url;
      private final WeakReference<ImageView> imageViewReference;
      private Size size;

      public BitmapDownloaderTask(ImageView imageView, Size size) {
         imageViewReference = new WeakReference<ImageView>(imageView);
         this.size = size;
      }

      @Override
      // Actual download method, run in the task thread
      protected Bitmap doInBackground(String... params) {
         // Recording the URL here is what lets cancelPotentialDownload and onPostExecute tell
         // which image this task fetches.
         url = params[0];
         return downloadBitmap(url);
      }

      @Override
      // Once the image is downloaded, associates it to the imageView
      protected void onPostExecute(Bitmap bitmap) {
         ImageView imageView = imageViewReference.get();
         // A null bitmap means the fetch failed, so neither the cache nor the view changes and the
         // fill-in bitmap stays.
         if (bitmap != null) {
            addBitmapToCache(url, bitmap);

            if (imageViewReference != null && imageView != null) {
               imageView.setImageBitmap(bitmap);
            }
         }
      }

      protected Bitmap downloadBitmap(String url) {
         Bitmap bmp = null;
         try {
            if (url != null) {
               URL imgUrl = new URL(url);
               // SIZE_THUMBNAIL picks thumbnail scaling, and any other value, including null,
               // picks regular scaling. Any exception, such as a malformed URL, is logged and
               // yields null.
               if (size == Size.SIZE_THUMBNAIL) {
                  bmp = ImageUtils.getScaledThumbnailBitmap(imgUrl);
               } else {
                  bmp = ImageUtils.getScaledBitmap(imgUrl);
               }
            }
         } catch (Exception ex) {
            Log.w(TAG, "ImageCache - unable to fetch image", ex);
         }

         return bmp;
      }
   }
   
   /**
    * Replaces any earlier entry for the URL and may evict the least recently used one.
    */
   void addBitmapToCache(String url, Bitmap bmp) {
      synchronized (bitmapCache) {
         SoftReference<Bitmap> ref = new SoftReference<Bitmap>(bmp);
         bitmapCache.put(url, ref);
      }
   }
   
}
