package com.jalrevik.android.app.service.net.cache;

import com.jalrevik.android.app.service.net.cache.data.MediaDataChunk;
import com.jalrevik.android.app.service.net.cache.data.MediaDataManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Represents a media record within the cache
 */
public final class MediaRecord
{
	
	/*** Fields ***/

	// whether the media record is new or an existing media record which has
	// just been loaded
	private boolean isNew;
	
	private String recordKey;
	private String mediaSourceJalrevikDomain;
	private String mediaSourceHost;
	private int mediaSourcePort;
	private String mediaPath;
	private String mimeType;
	private long byteLength;
	
	/**
	 * toString treats -1 as undefined.
	 */
	private long lastAccessedDate;
	
	// data manager which deals with tracking what areas of the original
	// media file have been cached as part of the media record
	private MediaDataManager mediaDataManager;	
	
	
	// reference to the instance of the cache manager in use
	private CacheManager cacheManager;

	
	/*** Methods ***/
	
	/**
	 * Whether the media record is flagged as a new record or not, new
	 * records within the database get inserted while existing records
	 * get updated whenever the media record's changed state is saved
	 * to the database
	 * 
	 * @return Whether the media record is flagged as a new record or not
	 */
	public boolean isNew() {
		return isNew;
	}
	
	/**
	 * Set the new state of the media record. When the media record is
	 * saved by the cache manager, if the isNew parameter is true, 
	 * the record is inserted into the database and if it is false, the
	 * record is updated in the database.
	 * 
	 * @param isNew Whether the media record is flagged as a new record or not
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}	
	
	/**
	 * Get the unique identifier for the media record
	 * 
	 * @return Unique identifier for the media record
	 */
	public String getRecordKey() {
		return recordKey;
	}
	
	/**
	 * Get the jalrevik domain of the media source
	 * 
	 * @return Jalrevik domain of the media source
	 */
	public String getMediaSourceJalrevikDomain() {
		return mediaSourceJalrevikDomain;
	}
	
	/**
	 * Get the host name or IP address of the media source
	 * 
	 * @return Host name or IP address of the media source
	 */
	public String getMediaSourceHost() {
		return mediaSourceHost;
	}
	
	/**
	 * Get the port number of the media source
	 * 
	 * @return Port number of the media source
	 */
	public int getMediaSourcePort() {
		return mediaSourcePort;
	}
	
	/**
	 * Get the path of the media source
	 * 
	 * @return Path of the media source
	 */
	public String getMediaPath() {
		return mediaPath;
	}
	
	/**
	 * Get the mime type of the media
	 * 
	 * @return Mime type of the media
	 */
	public String getMimeType() {
		return mimeType;
	}
	
	/**
	 * Get the length of the media in bytes
	 * 
	 * @return Length of the media in bytes
	 */
	public long getByteLength() {
		return byteLength;
	}
	
	/**
	 * Get the data needed to manage the data cached 
	 * for the media data manager
	 * 
	 * @return Data manager for the media data
	 */
	public MediaDataManager getMediaDataManager() {
		return mediaDataManager;
	}
	
	/**
	 * Get the last accessed date of the media record
	 * 
	 * @return Last accessed date of the media record
	 */
	public long getLastAccessedDate() {
		return lastAccessedDate;
	}
	
	/**
	 * Determines whether the media data for this record has been
	 * completely cached
	 * 
	 * @return Whether the media data for this record has been completely
	 * 		   cached, i.e. always will be from this point onwards
	 */
	public boolean isFullyCached() {
		// Delegates; throws if the record was built with a null data manager.
		return mediaDataManager.isFullyCached();
	}
	
	/**
	 * Get an array of the chunks of data in which this media record has
	 * been cached
	 * 
	 * @return Array of chunks of data which have been cached for this
	 * 		   media record
	 */
	public MediaDataChunk[] getMediaDataChunks() {
		return mediaDataManager.getMediaDataChunks();
	}
	
	/**
	 * Determine whether the specified request range as an interval is 
	 * completely cached, i.e. will be regardless of how much more of 
	 * this media record is cached.
	 * 
	 * @param requestStartByte The start byte of the request range
	 * @param requestFinishByte The finish byte of the request range
	 * 
	 * @return Whether the specified request range is fully cached or not
	 */
	public boolean isRequestRangeCached(long requestStartByte, long requestFinishByte) {
		return mediaDataManager.isRequestRangeCached(requestStartByte, requestFinishByte);
	}
	
	/**
	 * Get the minimum array of the chunks of data in which this media 
	 * record has been cached needed to satisfy the specified request range
	 * 
	 * @param requestStartByte The start byte of the request range
	 * @param requestFinishByte The finish byte of the request range
	 * 
	 * @return Minimum array of chunks of data which have been cached for this
	 * 		   media record needed to satisfy the request range
	 */
	public MediaDataChunk[] getMediaDataChunksToSatisfyRequestRange(long requestStartByte, long requestFinishByte) {
		return mediaDataManager.getMediaDataChunksToSatisfyRequestRange(requestStartByte, requestFinishByte);
	}
	
	/**
	 * Force the sync and merge of the media data cached within this media record
	 * 
	 */
	public void forceSyncAndMerge() {
		// The call is made only for its effect; the returned flag is dropped.
		mediaDataManager.isFullyCached();
	}
	
	/**
	 * Get the cache data file associated with this media record's key
	 * 
	 * @return Cache data file associated with this media record's key
	 */
	public File getFile() throws CacheException {
		
		File mediaFile = cacheManager.getMediaDataFile(recordKey);
		// Only existence is checked. The file may still be shorter than byteLength while the
		// sizing thread runs.
		if(!mediaFile.exists()) {
			throw new CacheException("No matching media file for the absolute path: " + mediaFile.getAbsolutePath());
		}
		
		return mediaFile;
	}
	
	/**
	 * Get the read-only file channel for the media data associated with 
	 * this media record's key
	 * 
	 * @return Read-only file channel for the cache data file associated with 
	 * 		   this media record's key
	 */
	public FileChannel getReadFileChannel() throws CacheException
	{
		// "r" throws when the file is missing, which surfaces here as CacheException.
		return getFileChannel("r");
	}	
	
	/**
	 * Get the read/write file channel for the media data associated with 
	 * this media record's key
	 * 
	 * @return Read/write file channel for the cache data file associated with 
	 * 		   this media record's key
	 */
	public FileChannel getReadWriteFileChannel() throws CacheException
	{
		// "rw" creates an empty file when none exists instead of throwing.
		return getFileChannel("rw");
	}	
	
	/**
	 * Determine whether this media record is semantically equal to the 
	 * specified object
	 * 
	 * @param obj The other object to compare to this media record
	 * 
	 * @return Whether this media record is semantically equal to the specified object
	 */
	@Override
	public boolean equals(Object obj) {
		
		boolean isSemanticallyEqual = true;
		
		if(this != obj) {
				
			if(obj == null || obj.getClass() != getClass()) { 
				isSemanticallyEqual = false;
			}
			else {

				MediaRecord mediaRecord = (MediaRecord)obj;
				// Only domain, host, port and path are compared; key, mime type, length and isNew
				// are ignored. Host and path must be non-null. The domain may be null on either
				// record, and two null domains are equal.
				if((mediaSourceJalrevikDomain == null ? mediaRecord.mediaSourceJalrevikDomain != null : !mediaSourceJalrevikDomain.equals(mediaRecord.mediaSourceJalrevikDomain))
				|| (!mediaSourceHost.equals(mediaRecord.mediaSourceHost))
				|| (mediaSourcePort != mediaRecord.mediaSourcePort)
				|| (!mediaPath.equals(mediaRecord.mediaPath))) {

					isSemanticallyEqual = false;
				}
			}
		}
		
		return isSemanticallyEqual;
	}

	/**
	 * Get a hash code for the media record
	 * 
	 * @return Hash code for the media record
	 */
	@Override
	public int hashCode() {
		
		// Sums the same fields equals compares. A null domain adds 0, and the constant adds 629
		// (17 × 37). For example, port 80 adds 80.
		int hashCode = 0;

		if(mediaSourceJalrevikDomain != null) {
			hashCode += mediaSourceJalrevikDomain.hashCode();
		}

		hashCode += 17 * 37;

		hashCode += mediaSourceHost.hashCode();

		hashCode += mediaSourcePort;

		hashCode += mediaPath.hashCode();
		
		return hashCode;
	}

	/**
	 * Get a string representation of the media record
	 * 
	 * @return String representation of the media record
	 */
	@Override
	public String toString() {
		
		return "[isNew=" + isNew 
		+ ",recordKey=" + recordKey 
		+ (mediaSourceJalrevikDomain != null ? (",mediaSourceJalrevikDomain=" + mediaSourceJalrevikDomain + ",") : "") 
		+ ",mediaSourceHost=" + mediaSourceHost 
		+ ",mediaSourcePort=" + mediaSourcePort 
		+ ",mediaPath=" + mediaPath 
		+ ",mimeType=" + mimeType
		+ ",byteLength=" + byteLength
		+ ",lastAccessedDate=" + (lastAccessedDate == -1L ? "NOT_DEFINED" : lastAccessedDate)
		+ ",mediaDataManager=" + mediaDataManager
		+ "]";
	}		
	
	/**
	 * Package-private so only the cache package can rebind the manager.
	 */
	void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	/**
	 * Constructor used for instantiating a media record, a new media data 
	 * manager required for tracking the cached media data is created by 
	 * this constructor
	 * 
	 * @param isNew Whether the media record is being instantiated as
	 * 				a media record which doesn't exist yet
	 * @param recordKey Unique identifier for the media record
	 * @param mediaSourceJalrevikDomain Jalrevik domain of the media source
	 * @param mediaSourceHost Host name or IP address of the media source
	 * @param mediaSourcePort Port number of the media source
	 * @param mediaPath Path of the media source
	 * @param mimeType Mime type of the media
	 * @param byteLength Length of the media in bytes
	 * 
	 * @throws CacheException If the cache manager is not started
	 */
	public MediaRecord
	(
		boolean isNew,
		String recordKey,
		String mediaSourceJalrevikDomain, 
		String mediaSourceHost, 
		int mediaSourcePort, 
		String mediaPath, 
		String mimeType, 
		long byteLength
	)
	throws CacheException
	{
		// A fresh data manager sized to byteLength starts with no cached chunks.
		this
		(
			isNew, 
			recordKey, 
			mediaSourceJalrevikDomain, 
			mediaSourceHost,
			mediaSourcePort, 
			mediaPath, 
			mimeType, 
			byteLength, 
			new MediaDataManager(byteLength)
		);
	}
	
	/**
	 * Constructor used for instantiating a media record with the 
	 * specified media data manager
	 * 
	 * @param isNew Whether the media record is being instantiated as
	 * 				a media record which doesn't exist yet
	 * @param recordKey Unique identifier for the media record
	 * @param mediaSourceJalrevikDomain Jalrevik domain of the media source
	 * @param mediaSourceHost Host name or IP address of the media source
	 * @param mediaSourcePort Port number of the media source
	 * @param mediaPath Path of the media source
	 * @param mimeType Mime type of the media
	 * @param byteLength Length of the media in bytes
	 * @param mediaDataManager Data manager tracking the cached media data
	 * @throws CacheException If the cache manager is not started
	 */
	public MediaRecord
	(
		boolean isNew,
		String recordKey,
		String mediaSourceJalrevikDomain, 
		String mediaSourceHost, 
		int mediaSourcePort, 
		String mediaPath, 
		String mimeType, 
		long byteLength, 
		
		MediaDataManager mediaDataManager
	)
	throws CacheException
	{
		this.isNew = isNew;
		
		this.recordKey = recordKey;
		
		this.mediaSourceJalrevikDomain = mediaSourceJalrevikDomain;
		this.mediaSourceHost = mediaSourceHost;
		this.mediaSourcePort = mediaSourcePort;
		this.mediaPath = mediaPath;
		this.mimeType = mimeType;
		this.byteLength = byteLength;
		
		this.mediaDataManager = mediaDataManager;
		
		// Throws CacheException when the manager has not started, after the fields have already
		// been assigned.
		cacheManager = CacheManager.getInstance();
	}
	
	/**
	 * Get the file channel for the specified access mode for the media data associated with 
	 * this media record's key
	 * 
	 * @param accessMode Access mode for the file channel, either read-only or read/write
	 *        i.e. "r" or "rw"
	 * 
	 * @return File channel for the cache data file associated with 
	 * 		   this media record's key
	 */
	private FileChannel getFileChannel(String accessMode) throws CacheException
	{
		File mediaFile = cacheManager.getMediaDataFile(recordKey);
		
		RandomAccessFile randomAccessMediaFile;
		try {
			// The mode must be "r" or "rw". Any failure to open surfaces as CacheException, with
			// the cause dropped.
			randomAccessMediaFile = new RandomAccessFile(mediaFile, accessMode);
		}
		catch(FileNotFoundException e) {
			throw new CacheException("No matching media file for the absolute path: " + mediaFile.getAbsolutePath());
		}
		
		// The caller owns the channel and must close it; nothing here keeps the RandomAccessFile
		// to close it separately.
		return randomAccessMediaFile.getChannel();
	}
}
