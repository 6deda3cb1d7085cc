package com.jalrevik.android.app.service.net.cache;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.db.DatabaseException;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.FileUtils;
import com.jalrevik.android.app.common.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache manager which provides access to the cache
 */
public final class CacheManager
{
	
	/*** Fields ***/
	private static volatile CacheManager inst;
	/**
	 * Relative to the external storage root. Each data file sits directly in this directory, named
	 * by its record key.
	 */
	private static final String MEDIA_CACHE_DIR = "jalrevik-qca" + File.separator + "media-cache";
	
	/** The db manager is asked of it at each use: the app's exit shuts the db manager of that start down. */
	private CoreManager coreManager;
	
	private File cacheDir;
	/**
	 * Holds records created or loaded since start-up so that repeated lookups return the same
	 * instance. Nothing here removes entries.
	 */
	private Map<String, MediaRecord> mediaRecordCacheMap;
	
	
	/*** Methods ***/

	
	/**
	 * Get the appropriate media record for specified key, if a media record
	 * currently exists in the cache, reference to the existing media record
	 * is returned otherwise a null reference is returned
	 * 
	 * @param recordKey Unique identifier for the media record
	 * 
	 * @return Media record which corresponds to the specified key
	 * @throws CacheException If there is a problem with the cache
	 */
	public synchronized MediaRecord getMediaRecord(String recordKey) throws CacheException {
		
		// The map is checked first. A miss goes to the database, and a record found there is
		// synced, saved and cached.
		MediaRecord mediaRecord = mediaRecordCacheMap.get(recordKey);
		
		if(mediaRecord == null) {
			
			// load may delete a dangling record or file and return null. Null is not cached, so
			// the next call for the key goes to the database again.
			mediaRecord = load(recordKey);
			
			if(mediaRecord != null) {
				
				// Runs before save so whatever the data manager settles during the sync is what
				// gets written.
				mediaRecord.forceSyncAndMerge();
				save(mediaRecord);
				
				mediaRecordCacheMap.put(recordKey, mediaRecord);
			}
		}
		else {
			Log.d("Jalrevik-MediaCache", "CacheManager.getMediaRecord - retrieved media record from cache map, mediaRecord: " + mediaRecord);
		}
		
		return mediaRecord;
	}
	
	/**
	 * Create a media record with the specified details, this also
	 * triggers the creation of a new cache data file
	 * 
	 * @param recordKey Unique identifier for the media record
	 * @param mediaSourceJalrevikDomain The jalrevik domain of the media source
	 * @param mediaSourceHost The host name or address of the media record
	 * @param mediaSourcePort The port number of the media source
	 * @param mediaPath The URI path of the media source
	 * @param mimeType The mime type of the media
	 * @param byteLength The length of the media in bytes
	 * 
	 * @return Created media record
	 * @throws CacheException If there is a problem with the cache
	 */
	public synchronized MediaRecord createMediaRecord(
		String recordKey,
		String mediaSourceJalrevikDomain, 
		String mediaSourceHost,
		int mediaSourcePort,
		String mediaPath,
		String mimeType, 
		long byteLength
		) throws CacheException {
		
		// ensure that there is sufficient storage space to cache this file
		long freeStorageSpaceBytes = getFreeStorageSpaceBytes();
		// A failed space lookup returns -1, so every request fails here, even byteLength 0. The
		// extra byte written at the end offset is not counted.
		if(byteLength > freeStorageSpaceBytes) {
			
			throw new CacheException("Insufficient free storage space to cache the file" 
				+ ", byte length (MB): " + convertBytesToMegaBytes(byteLength) 
				+ ", free bytes (MB): " + convertBytesToMegaBytes(freeStorageSpaceBytes) 
				);
		}
		Log.d("Jalrevik-MediaCache", "CacheManager.createMediaRecord - specified byte length (MB): " + convertBytesToMegaBytes(byteLength) + ", free bytes (MB): " + convertBytesToMegaBytes(freeStorageSpaceBytes));	
		
		// the data file must not exist yet, touch it so it exists
		final File dataFile = getMediaDataFile(recordKey);
		// An existing file means the key is already in use or left over, so creation fails instead
		// of reusing it.
		if(!dataFile.exists()) {
			
			// use random access file because other methods use it and we want
			// to ensure there is supposedly only one file object referencing
			// the data file
			try {
				// Opening in "rw" creates an empty file; it is closed at once, and sizing happens
				// later.
				new RandomAccessFile(dataFile, "rw").close();
			}
			catch(IOException e) {
				throw new CacheException("Unable to touch the media data file: " + dataFile, e);
			}
		}
		else {
			throw new CacheException("Attempting to create a media data file when it already exists: " + dataFile);
		}
		
		// size the data file in a separate thread
		new Thread(new Runnable() {
			
			@Override
			public void run() {

				try {
					
					Log.i("Jalrevik-MediaCache", "CacheManager.createMediaRecord - creating media data file, byteLength (MB): " + convertBytesToMegaBytes(byteLength) + ",...");
					RandomAccessFile raf = new RandomAccessFile(dataFile, "rw");
					
					// size the file by writing a byte at the end offset
					try {
						raf.seek(byteLength);
						raf.write(0);
					}
					finally {
						raf.close();
					}
					
					Log.i("Jalrevik-MediaCache", "CacheManager.createMediaRecord - creating media data file...done");
				}
				catch(IOException e) {
					Log.e("Jalrevik-MediaCache", "CacheManager.createMediaRecord - unable to size the media data file: " + dataFile, e);
				}
			}
		}).start();
		
		// instantiate our brand new Media Record
		MediaRecord mediaRecord = new MediaRecord(true, recordKey, mediaSourceJalrevikDomain, mediaSourceHost, mediaSourcePort, mediaPath, mimeType, byteLength);
		Log.d("Jalrevik-MediaCache", "CacheManager.createMediaRecord - created the media record: " + mediaRecord);
		
		// Saved before it goes into the map. If save throws, the map is unchanged but the data
		// file stays on disk; a later load deletes it as dangling.
		save(mediaRecord);
		mediaRecordCacheMap.put(recordKey, mediaRecord);

		return mediaRecord;
	}
	
	/**
	 * Save the state of the specified media record
	 * 
	 * @param mediaRecord The media record to save
	 * @throws CacheException If there is a problem with the cache
	 */
	public synchronized void save(MediaRecord mediaRecord) throws CacheException {
		
		// insert or update?
		if(mediaRecord.isNew()) {
			
			try {
				coreManager.getDBManager().insertMediaRecord(mediaRecord);
				
				// we've successfully inserted the record to the database so
				// toggle its flag which determines if its new or not so that
				// any further writes to the database will be an update
				mediaRecord.setNew(false);
			}
			catch(DatabaseException e) {
				throw new CacheException("An error occurred inserting the new media record", e);
			}
		}
		else {
			
			try {
				coreManager.getDBManager().updateMediaRecord(mediaRecord);
			}
			catch(DatabaseException e) {
				throw new CacheException("An error occurred updating the media record", e);
			}
		}
	}
	
	/**
	 * Get the cache data file associated with the specified file key
	 * 
	 * @param recordKey Key which identifies the cache data file
	 * 
	 * @return Cache data file associated with the specified file key
	 */
	public synchronized File getMediaDataFile(String recordKey) {
		
		// The key is used as the file name as-is; the file may not exist yet.
		return new File(cacheDir, recordKey);
	}
	
	/**
	 * Get the singleton cache manager instance
	 * 
	 * @return Singleton cache manager instance
	 */
	public static CacheManager getInstance() throws CacheException {
		
		// Never creates the instance. getInstance(Context) must have succeeded first.
		if(inst == null) {
			throw new CacheException("Either the cache manager is not or can not be started");
		}
		
		return inst;
	}
	
	/**
	 * Get the singleton cache manager instance, if the cache manager
	 * has not yet been started it is started using the specified context
	 * 
	 * @param context The context of the calling application, used to obtain
	 * 				  the application's context and to create the cache directory
	 * 
	 * @return Singleton cache manager instance
	 */
	public static CacheManager getInstance(Context context) throws CacheException {
		
		// If the constructor throws, inst stays null and the next call tries again.
		if(inst == null) {
			
			synchronized(CacheManager.class) {
				
				if(inst == null) {
					inst = new CacheManager(context);
				}
			}
		}
		
		return inst;
	}
	
	/**
	 * Privately initialise the cache manager
	 * 
	 * @param context The context of the calling application
	 * @throws CacheException if external storage is not mounted
	 */
	private CacheManager(Context context) throws CacheException {
		
		Log.i("Jalrevik-MediaCache", "CacheManager.constructor");

		// check if external storage is mounted, and hence available, before
		// using it for the cache
		if(!AndroidUtils.isExternalStorageMounted()) {
			throw new CacheException("External storage is not mounted - media cache is unavailable");			
		}
		
		// create the cache root directory on external storage
		cacheDir = AndroidUtils.createExternalStorageDirectory(context, MEDIA_CACHE_DIR);
		
		// get a handle to the db manager
		try {
			coreManager = (CoreManager)context.getApplicationContext();
			coreManager.getDBManager();
		} 
		catch (DatabaseException e) {
			throw new CacheException("An error occurred getting a handle to the db manager", e);
		}
		
		// verify cache integrity
		if(!verifyCacheIntegrity(true)) {
			throw new CacheException("Cache integrity check failed");
		}
		
		Log.i("Jalrevik-MediaCache", "CacheManager.constructor - external storage, total free bytes (MB): " 
				+ convertBytesToMegaBytes(getFreeStorageSpaceBytes()));
		// experiment to measure the time to create and size a file
		{
			try {
				long startTimeMillis = System.currentTimeMillis();

				// use random access file because other methods use it and we want
				// to ensure there is supposedly only one file object referencing
				// the data file
				final File dataFile = getMediaDataFile("test");
				RandomAccessFile raf = new RandomAccessFile(dataFile, "rw");
				try {
					raf.seek(1024 * 1024);
					raf.write(0);
				}
				finally {
					raf.close();
				}

				long totalTimeMillis = System.currentTimeMillis() - startTimeMillis;
				if(totalTimeMillis < 10) {
					Log.i("Jalrevik-MediaCache", "CacheManager.constructor - total time to create and size 1 MB test file (secs): " + totalTimeMillis / 1000f);
				}
				else { 
					Log.w("Jalrevik-MediaCache", "CacheManager.constructor - total time to create and size 1 MB test file (secs): " + totalTimeMillis / 1000f);
				}

				dataFile.delete();
			}
			catch(Exception e) {
				Log.w("Jalrevik-MediaCache", "CacheManager.constructor - an error occurred creating and sizing the 1 MB test file", e);
			}
		}
		
		// concurrently accessible typed map to hold the media records associated
		// with their cache keys
		mediaRecordCacheMap = Collections.synchronizedMap(new HashMap<String, MediaRecord>());
	}
	
	/**
	 * Convert the specified bytes to the corresponding mega-bytes
	 * 
	 * @param bytes Bytes to convert to corresponding mega-bytes
	 * 
	 * @return Corresponding mega-bytes
	 */
	private float convertBytesToMegaBytes(long bytes) {
		// For example, 5,242,880 bytes gives 5.0, and -1 gives about -0.00000095.
		return bytes / (1024f * 1024f);
	}
	
	/**
	 * Load the media record associated with the specified key, deletes any dangling
	 * associated files, i.e. a data file without a record and a record without 
	 * a data file
	 * 
	 * @param recordKey Unique identifier for the media record
	 * 
	 * @return Media record associated with the specified key
	 * @throws CacheException If there is a problem with the cache
	 */
	private MediaRecord load(String recordKey) throws CacheException {
		
		MediaRecord mediaRecord;
		try {
			
			mediaRecord = coreManager.getDBManager().getMediaRecord(recordKey);
		}
		catch(DatabaseException e) {
			throw new CacheException("An error occurred getting the media record from the db", e);
		}
		
		// When the record and file both exist, or neither does, nothing is deleted.
		boolean isMediaRecordExist = mediaRecord != null ? true : false;
		
		File dataFile = new File(cacheDir, recordKey);
		boolean isDataFileExist = dataFile.exists();
		
		// if there is a media record without a data file, delete the record and
		// make it appear as though it doesn't exist
		if(isMediaRecordExist && !isDataFileExist) {
			
			Log.w("Jalrevik-MediaCache", "CacheManager.verifyCachedFiles - media record exists but data file doesn't, deleting media record");
			
			try {
				coreManager.getDBManager().deleteMediaRecord(mediaRecord);
				mediaRecord = null;
			}
			catch(DatabaseException e) {
				throw new CacheException("An error occurred deleting the media record", e);
			}
		}
		
		// if there is a data file without a media record, delete the dangling
		// data file
		if(!isMediaRecordExist && isDataFileExist) {
			
			Log.w("Jalrevik-MediaCache", "CacheManager.verifyCachedFiles - data file exists but media record doesn't, deleting data file");	
			
			if(!dataFile.delete()) {
				throw new CacheException("Unable to delete the data file");
			}
		}
		
		return mediaRecord;
	}

	/**
	 * Verify the integrity of the cache
	 * 
	 * @param isMediaCachePurgeOnStartup Whether the cache should be purged prior to verification
	 * 
	 * @return Whether the cache is ok or not
	 * @throws CacheException If there is an issue purging or verifying the cache
	 */
	private boolean verifyCacheIntegrity(boolean isMediaCachePurgeOnStartup) throws CacheException
	{
		Log.i("Jalrevik-MediaCache", "CacheManager.verifyDirStructure - verifying cache integrity...");
		
		if(isMediaCachePurgeOnStartup) {
			purgeCache();
			Log.i("Jalrevik-MediaCache", "CacheManager.verifyCacheIntegrity - purged cache on startup: deleted records and files");
		}

		verifyDirStructure();
		
		// Always true; failures surface only as exceptions.
		return true;
	}
	
	/**
	 * Purge the cache: delete all items
	 * 
	 * @throws CacheException If there is an issue purging the cache
	 */
	private void purgeCache() throws CacheException 
	{
		Log.i("Jalrevik-MediaCache", "CacheManager.purge - purging cache...");

		// delete all records, if this fails we won't delete the files because
		// the records need to be purged for everything to be in a correct state
		// and deleting just the files would cause corruption in the cache
		// because of dangling records
		try {
			// Records go before files; if this throws, the files are left untouched.
			coreManager.getDBManager().deleteAllMediaRecords();
		} 
		catch (DatabaseException e) {
			throw new CacheException("An error occurred deleting all media records");
		}

		// delete all files
		if(cacheDir.exists()) { 

			try {
				// Removes only the contents; the directory itself stays.
				FileUtils.deleteDirContents(cacheDir);
			}
			catch(IOException e) {
				throw new CacheException("Unable to purge the cache", e);
			}
		}
	}

	/**
	 * Verify file structure of the cache, basic integrity checks
	 * 
	 * @return Whether the directory structure was created or not
	 * @throws CacheException If there is an issue with verifying the file structure
	 */
	private boolean verifyDirStructure() throws CacheException 
	{
		Log.i("Jalrevik-MediaCache", "CacheManager.verifyDirStructure - verifying dir structure...");

		boolean isNewCache = false;

		// check cache dir
		if (!cacheDir.exists()) {

			Log.i("Jalrevik-MediaCache", "CacheManager.verifyDirStructure - creating cache dir: " + cacheDir);
			// mkdir creates only the last level, so the parent must already exist.
			if (!cacheDir.mkdir()) {
				throw new CacheException("Unable to create the cache's root directory");
			}
			else {
				isNewCache = true;
			}
		}

		return isNewCache;
	}
	
	/**
	 * Get available free storage space in bytes
	 * 
	 * @return The amount of available free storage space in bytes
	 */
	private long getFreeStorageSpaceBytes() {
		
		// Stays -1 when the lookup throws.
		long totalFreeStorageSpaceBytes = -1;
		
		try {
			
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// The casts come before the multiply to avoid int overflow. For example, 4096 ×
			// 1,000,000 = 4,096,000,000, which exceeds the int range.
			totalFreeStorageSpaceBytes = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		}
		catch(Exception e) {
			Log.e("Jalrevik-MediaCache", "CacheManager.getFreeStorageSpaceBytes - an error occurred trying to determine the amount of free storage space", e);
		}
		
		return totalFreeStorageSpaceBytes;
	}
}
