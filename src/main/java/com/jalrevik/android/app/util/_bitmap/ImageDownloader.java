/*
 * Loads thumbnail images into ImageView widgets using a per-instance, size-bounded cache of
 * soft-referenced bitmaps, plus a table of default bitmaps copied in at construction. _download
 * shows the default when inFling is set and a cached bitmap on a hit. Otherwise it attaches a
 * DownloadedDrawable that shows the default and points to a BitmapDownloaderTask.
 * cancelPotentialDownload follows that link to skip a duplicate fetch or to cancel one for another
 * URL. A finished task caches its bitmap and sets it only if the view still belongs to that task,
 * and every cache read and write locks the map.
 */
package com.jalrevik.android.app.util._bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.jalrevik.android.app.ui.impl.UPnPObjectArrayAdapter;
import com.jalrevik.android.app.util.ImageUtils;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class ImageDownloader {
   private static final String TAG = "Jalrevik-App";
   private static final int CACHE_CAPACITY = 30;
   
   // loaded objects is sorted in a linked hash map
   private final HashMap<String, SoftReference<Bitmap> > bitmapCache =
        new LinkedHashMap<String, SoftReference<Bitmap> >(15, 0.75f, true) {
      
      private static final long serialVersionUID = 1L;
      
      // Access-ordered LRU, bounded to CACHE_CAPACITY entries
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap> > eldest) {
         return size() > CACHE_CAPACITY;
      }
   };
   
   // default bitmaps while loading real images is initialized in the constructor of this class
   private Map<String, Bitmap> defaultsMap = new HashMap<String, Bitmap>();
   
   /**
    * Keys are stored in their toString form so getBitmapFromCache can find a default by the same
    * string lookup it uses for URLs.
    */
   public ImageDownloader(Map<UPnPObjectArrayAdapter.DefaultImages, Bitmap> _defaultsMap) {
      Iterator<Map.Entry<UPnPObjectArrayAdapter.DefaultImages, Bitmap> > it = _defaultsMap.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<UPnPObjectArrayAdapter.DefaultImages, Bitmap> entry = it.next();
         defaultsMap.put(entry.getKey().toString(), entry.getValue());
      }
   }
   
   public void _download(String url, ImageView imageView, UPnPObjectArrayAdapter.DefaultImages defaultImage, boolean inFling) {
      // When inFling is set, only the default is shown: there is no URL lookup, no cancellation of
      // the view's existing task and no download.
      if (inFling) {
         Log.d(TAG, "ImageDownloader.download - currently in fling, ignore: " + url);
         imageView.setImageBitmap(getBitmapFromCache(defaultImage.toString()));    
      } else {
         Bitmap bitmap = getBitmapFromCache(url);
         
         if (bitmap != null) {
            Log.d(TAG, "ImageDownloader.download - using cached bitmap: " + url);
            // Cancels a task on this view for a different URL so that fetch does not go on for an
            // image the view no longer wants.
            cancelPotentialDownload(url, imageView);
            imageView.setImageBitmap(bitmap);
         } else if (cancelPotentialDownload(url, imageView)) {
            Log.d(TAG, "ImageDownloader.download - submit download task: " + url);
            BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
            // Looking up the enum's string finds the default through defaultsMap, or gives null if
            // no default was supplied for it.
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task, getBitmapFromCache(defaultImage.toString()));
            imageView.setImageDrawable(downloadedDrawable);
   
            try {
               task.execute(url);
            } catch (RejectedExecutionException ree) {
               Log.w(TAG, "ImageDownloader.download - unable to execute task due to RejectedExecutionException: "
                        + ree.getMessage() + " for url: " + url);
            }
         } else {
            Log.d(TAG, "ImageDownloader.download - download already started, ignoring: " + url);
         }
      } 
   }
   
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
      // Returns false only when the view's task is already fetching this URL. Any other task is
      // cancelled with interruption, and true is returned, as it is when the view has no task.
      boolean shouldDownload = true;      
      BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

      if (bitmapDownloaderTask != null) {
         String bitmapUrl = bitmapDownloaderTask.url;
         if (bitmapUrl != null && bitmapUrl.equals(url)) {
            Log.d(TAG, "ImageDownloader.cancelPotentialDownload - unable to cancel download: " + url);
            shouldDownload = false;
         } else {
            Log.d(TAG, "ImageDownloader.cancelPotentialDownload - cancelling download: " + url);
            bitmapDownloaderTask.cancel(true);
         }
      } else {
         Log.d(TAG, "ImageDownloader.cancelPotentialDownload - download not scheduled, ignore: " + url);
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

      public BitmapDownloaderTask(ImageView imageView) {
         imageViewReference = new WeakReference<ImageView>(imageView);
      }

      @Override
      // background thread
      protected Bitmap doInBackground(String... params) {
         url = params[0];
         
         return downloadBitmap(url);
      }

      @Override
      // UI thread
      protected void onPostExecute(Bitmap bitmap) {
         ImageView imageView = imageViewReference.get();

         // Throw away bitmap if task has been cancelled
         if (isCancelled()) {
            Log.d(TAG, "ImageDownloader.BitmapDownloaderTask.onPostExecute - download is cancelled, url: " + url);
            bitmap = null;
         }
         
         if (bitmap != null) {
            addBitmapToCache(url, bitmap);

            // The view may since have been given a newer task for another URL. Comparing its
            // drawable's task with this one keeps a stale image off the view, though the bitmap is
            // still cached above.
            if (imageViewReference != null && imageView != null
                     && getBitmapDownloaderTask(imageView) == this) {
               imageView.setImageBitmap(bitmap);
            }
         } else {
            Log.d(TAG, "ImageDownloader.BitmapDownloaderTask.onPostExecute - bitmap is null");            
         }         
      }
   }

   /*
    * Synchronous call
    */
   protected Bitmap downloadBitmap(String url) {
      Bitmap bmp = null;
      try {
         if (url != null) {
            URL imgUrl = new URL(url);
            
            // Every download here uses thumbnail scaling. A malformed URL or failed fetch is
            // logged and yields null.
            bmp = ImageUtils.getScaledThumbnailBitmap(imgUrl);
         }
      } catch (Exception ex) {
         Log.e(TAG, "ImageDownloader.downloadBitmap: unable to fetch bitmap: " + ex.getMessage(), ex);
         bmp = null;
      }

      return bmp;
   }
   
   void addBitmapToCache(String url, Bitmap bitmap) {
      
      // Null bitmaps are never stored, so a cache entry only ever starts out pointing at a real
      // bitmap.
      if (bitmap != null) {
         synchronized (bitmapCache) {
            bitmapCache.put(url, new SoftReference<Bitmap>(bitmap));
         }
      }
   }
   
   /**
    * Looks in the cache first. On a miss or a cleared reference it falls back to defaultsMap under
    * the same key, so a URL that is neither cached nor a default key gives null. A hit also
    * refreshes the entry's LRU position.
    */
   Bitmap getBitmapFromCache(String url) {      
      synchronized (bitmapCache) {
         // try the bitmap cached first
         SoftReference<Bitmap> ref = bitmapCache.get(url);
         Bitmap bitmap = null;
         if (ref != null) {
            bitmap = ref.get();
            if (bitmap != null) {
               return bitmap;
            } 
         } 

         // no loaded bitmap for this url, return default bitmap
         bitmap = defaultsMap.get(url);
         return bitmap;
      }   
   }
}
