/*
 * Keeps the app's media cache entries, media source/player pairs, play events and device discovery
 * events in one SQLite database, reached through a single shared DBManager. getInstance opens the
 * database once through DatabaseHelper, which creates all five tables on first use and rebuilds
 * only play_events when the version rises; every other method then works on the same db handle
 * until shutdown closes it and clears the instance. A media record is stored as one media_records
 * row plus ordered media_data_chunks rows under the same record_key, written and removed together
 * inside transactions and read back into a MediaRecord with its MediaDataManager. Play and device
 * discovery events are read back with SQLite's rowid, which their delete methods use to remove
 * exactly one row. Failures reach callers as DatabaseException with the underlying cause attached.
 */
package com.jalrevik.android.app.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrevik.android.app.client.common.MediaSourcePlayerPair;
import com.jalrevik.android.app.common.event.DeviceDiscoveryEvent;
import com.jalrevik.android.app.common.event.PlayEvent;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.cache.MediaRecord;
import com.jalrevik.android.app.service.net.cache.data.MediaDataChunk;
import com.jalrevik.android.app.service.net.cache.data.MediaDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This is the database layer for the Jalrevik QCA app.
 * The database is used to persist data, such as media record details.
 *
 */
public final class DBManager
{
	// Database fields
	private static final String DATABASE_NAME = "jalrevik-qca.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
	 * rebuilds only play_events; the other four tables keep their existing schema and rows.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String MEDIA_RECORDS_TABLE = "media_records";
	/**
	 * The same column name is used in media_records and media_data_chunks, and it is what ties
	 * chunk rows to their record.
	 */
	private static final String RECORD_KEY = "record_key";
	private static final String MEDIA_SOURCE_JALREVIK_DOMAIN_KEY = "media_source_jalrevik_domain";
	private static final String MEDIA_SOURCE_HOST_KEY = "media_source_host";
	private static final String MEDIA_SOURCE_PORT_KEY = "media_source_port";
	private static final String MEDIA_PATH_KEY = "media_path";
	private static final String MIME_TYPE_KEY = "mime_type";
	private static final String BYTE_LENGTH_KEY = "byte_length";
	private static final String TIMESTAMP_CREATED_KEY = "timestamp_created";
	/**
	 * Chunk rows are keyed by (record_key, pos), pos being the chunk's index in the order
	 * insertMediaDataChunks wrote it.
	 */
	private static final String MEDIA_DATA_CHUNKS_TABLE = "media_data_chunks";
	private static final String POS_KEY = "pos";
	private static final String START_BYTE_KEY = "start_byte";
	private static final String FINISH_BYTE_KEY = "finish_byte";
	private static final String BYTE_POS_KEY = "byte_pos";
	private static final String MEDIA_SOURCE_PLAYER_PAIRS_TABLE = "media_source_players_pair";
	private static final String CONNECTION_ID_KEY = "conn_id";
	private static final String ACCESS_POINT_ID_KEY = "access_point_id";
	private static final String MEDIA_SOURCE_NAME_KEY = "media_source_name";
	/**
	 * MEDIA_SOURCE_UUID_KEY and MEDIA_PLAYER_UUID_KEY name columns in both the pairs table and
	 * play_events, so a rename affects both schemas.
	 */
	private static final String MEDIA_SOURCE_UUID_KEY = "media_source_uuid";
	private static final String MEDIA_PLAYER_NAME_KEY = "media_player_name";
	private static final String MEDIA_PLAYER_UUID_KEY = "media_player_uuid";
	private static final String PLAY_EVENTS_TABLE = "play_events";
	/**
	 * JALREVIK_DOMAIN_KEY and TIMESTAMP_KEY are shared by play_events and device_discovery_events.
	 */
	private static final String JALREVIK_DOMAIN_KEY = "jalrevik_domain";
	private static final String UNIQUE_DEVICE_ID_KEY = "unique_device_id";
	private static final String CUSTOMER_KEY = "customer";
	private static final String MEDIA_SOURCE_DOMAIN_KEY = "media_source_domain";
	private static final String MEDIA_SOURCE_FRIENDLY_NAME_KEY = "media_source_friendly_name";
	private static final String MEDIA_SOURCE_MANUFACTURER_KEY = "media_source_manufacturer";
	private static final String MEDIA_SOURCE_MODEL_NAME_KEY = "media_source_model_name";
	private static final String MEDIA_TARGET_DOMAIN_KEY = "media_target_domain";
	private static final String MEDIA_PLAYER_FRIENDLY_NAME_KEY = "media_player_friendly_name";
	private static final String MEDIA_PLAYER_MANUFACTURER_KEY = "media_player_manufacturer";
	private static final String MEDIA_PLAYER_MODEL_NAME_KEY = "media_player_model_name";
	private static final String ITEM_XML_KEY = "item_xml";
	private static final String TIMESTAMP_KEY = "timestamp";
	private static final String DEVICE_DISCOVERY_EVENTS_TABLE = "device_discovery_events";
	private static final String FRIENDLY_NAME_KEY = "friendly_name";
	private static final String SERIAL_NUMBER_KEY = "serial_number";
	private static final String MANUFACTURER_KEY = "manufacturer";
	private static final String MODEL_NAME_KEY = "model_name";
	private static final String MODEL_NUMBER_KEY = "model_number";
	private static final String MODEL_DESCRIPTION_KEY = "model_description";

	// Singleton object
	private static volatile DBManager inst;

	// Database reference
	private SQLiteDatabase db;



	/**
	 * Nested class that opens and closes the database - creating and upgrading
	 * the database as necessary.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper
	{

		/**
		 * Passes a null cursor factory, so SQLite's default cursors are used, together with the
		 * fixed name and version, so each helper opens the same database file.
		 */
		DatabaseHelper(final Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}


		/**
		 * This method is automatically called when no database exists.
		 * 
		 * @param {@link SQLiteDatabase} database The database.
		 */
		@Override
		public void onCreate(final SQLiteDatabase database)
		{
			// Runs only when the database has no schema yet, so all five tables are created
			// together at the current version; existing installs get only what onUpgrade creates.
			Log.i("Jalrevik-DB", "DBManager.DatabaseHelper.onCreate - creating tables...");
			createMediaRecordsTable(database);
			createMediaDataChunksTable(database);
			createMediaSourcePlayerPairsTable(database);
			createPlayEventsTable(database);
			createDeviceDiscoveryEventsTable(database);
		}


		/**
		 * This method is automatically called when the database version
		 * increases.
		 * 
		 * @param {@link SQLiteDatabase} database The database.
		 * @param oldVersion The old database version.
		 * @param newVersion The new database version.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion)
		{
			// The version numbers are only logged: any increase drops play_events, losing its
			// stored rows, and recreates it from the current definition, while the other four
			// tables and their data stay as they are.
			Log.w("Jalrevik-DB", "DBManager.DatabaseHelperCreated.onUpgrade - upgrading database from version " + oldVersion + " to " + newVersion + "...");
			Log.w("Jalrevik-DB", "DBManager.DatabaseHelperCreated.onUpgrade - dropping table: " + PLAY_EVENTS_TABLE);
			database.execSQL("DROP TABLE IF EXISTS " + PLAY_EVENTS_TABLE);
			Log.w("Jalrevik-DB", "DBManager.DatabaseHelperCreated.onUpgrade - creating table: " + PLAY_EVENTS_TABLE);
			createPlayEventsTable(database);
		}


		private void createMediaRecordsTable(final SQLiteDatabase database)
		{
			// record_key is the primary key, so a second insert with the same key fails and
			// SQLiteDatabase.insert returns -1; media_source_jalrevik_domain is the only column
			// here that accepts null.
			final String sqlCreate =
				"create table " + MEDIA_RECORDS_TABLE
					+ " ("
					+ RECORD_KEY + " text primary key, "
					+ MEDIA_SOURCE_JALREVIK_DOMAIN_KEY + " text, "
					+ MEDIA_SOURCE_HOST_KEY + " text not null, "
					+ MEDIA_SOURCE_PORT_KEY + " integer not null, "
					+ MEDIA_PATH_KEY + " text not null, "
					+ MIME_TYPE_KEY + " text not null, "
					+ BYTE_LENGTH_KEY + " integer not null, "
					+ TIMESTAMP_CREATED_KEY + " integer not null"
					+ ")";
			Log.i("Jalrevik-DB", "DBManager.DatabaseHelper.createMediaRecordsTable - created table: " + MEDIA_RECORDS_TABLE);
			database.execSQL(sqlCreate);
		}


		private void createMediaDataChunksTable(final SQLiteDatabase database)
		{
			// The composite key lets one record own many chunks while rejecting two chunks at the
			// same position; no link to media_records is declared, so the delete methods remove
			// chunk rows explicitly.
			final String sqlCreate =
				"create table " + MEDIA_DATA_CHUNKS_TABLE
					+ " ("
					+ RECORD_KEY + " text not null, "
					+ POS_KEY + " integer not null, "
					+ START_BYTE_KEY + " integer not null, "
					+ FINISH_BYTE_KEY + " integer not null, "
					+ BYTE_POS_KEY + " integer not null, "
					+ "primary key (" + RECORD_KEY + "," + POS_KEY + ")"
					+ ")";
			database.execSQL(sqlCreate);
			Log.i("Jalrevik-DB", "DBManager.DatabaseHelper.createMediaDataChunksTable - created table: " + MEDIA_DATA_CHUNKS_TABLE);
		}


		private void createMediaSourcePlayerPairsTable(final SQLiteDatabase database)
		{
			// All six columns accept null; access_point_id is null for pairs saved without an
			// access point, and the lookup and update methods match that case with "is null".
			final String sqlCreate =
				"create table " + MEDIA_SOURCE_PLAYER_PAIRS_TABLE
					+ " ("
					+ CONNECTION_ID_KEY + " text primary_key, "
					+ ACCESS_POINT_ID_KEY + " text, "
					+ MEDIA_SOURCE_NAME_KEY + " text, "
					+ MEDIA_SOURCE_UUID_KEY + " text, "
					+ MEDIA_PLAYER_NAME_KEY + " text, "
					+ MEDIA_PLAYER_UUID_KEY + " text"
					+ ")";
			database.execSQL(sqlCreate);
			Log.i("Jalrevik-DB", "DBManager.DatabaseHelper.createMediaSourcePlayerPairsTable - created table: " + MEDIA_SOURCE_PLAYER_PAIRS_TABLE);
		}


		private void createPlayEventsTable(final SQLiteDatabase database)
		{
			// Only the friendly name, manufacturer and model name columns for source and player
			// accept null, so a PlayEvent missing any other value makes insertPlayEvent fail. No
			// key is declared, so rows are addressed through SQLite's implicit rowid.
			final String sqlCreate =
				"create table " + PLAY_EVENTS_TABLE
					+ " ("
					+ JALREVIK_DOMAIN_KEY + " text not null, "
					+ UNIQUE_DEVICE_ID_KEY + " text not null, "
					+ CUSTOMER_KEY + " text not null, "
					+ MEDIA_SOURCE_DOMAIN_KEY + " text not null, "
					+ MEDIA_SOURCE_UUID_KEY + " text not null, "
					+ MEDIA_SOURCE_FRIENDLY_NAME_KEY + " text, "
					+ MEDIA_SOURCE_MANUFACTURER_KEY + " text, "
					+ MEDIA_SOURCE_MODEL_NAME_KEY + " text, "
					+ MEDIA_TARGET_DOMAIN_KEY + " text not null, "
					+ MEDIA_PLAYER_UUID_KEY + " text not null, "
					+ MEDIA_PLAYER_FRIENDLY_NAME_KEY + " text, "
					+ MEDIA_PLAYER_MANUFACTURER_KEY + " text, "
					+ MEDIA_PLAYER_MODEL_NAME_KEY + " text, "
					+ ITEM_XML_KEY + " text not null, "
					+ TIMESTAMP_KEY + " integer not null"
					+ ")";
			database.execSQL(sqlCreate);
			Log.i("Jalrevik-DB", "DBManager.DatabaseHelper.createPlayEventsTable - created table: " + PLAY_EVENTS_TABLE);
		}


		/**
		 * Like play_events, this table declares no key of its own, so its rows are read and
		 * deleted through the implicit rowid.
		 */
		private void createDeviceDiscoveryEventsTable(final SQLiteDatabase database)
		{
			// jalrevik_domain, friendly_name and timestamp are required. A device discovery event
			// missing any of them is rejected by insert.
			final String sqlCreate =
				"create table " + DEVICE_DISCOVERY_EVENTS_TABLE
					+ " ("
					+ JALREVIK_DOMAIN_KEY + " text not null, "
					+ FRIENDLY_NAME_KEY + " text not null, "
					+ SERIAL_NUMBER_KEY + " text, "
					+ MANUFACTURER_KEY + " text, "
					+ MODEL_NAME_KEY + " text, "
					+ MODEL_NUMBER_KEY + " text, "
					+ MODEL_DESCRIPTION_KEY + " text, "
					+ TIMESTAMP_KEY + " integer not null"
					+ ")";
			database.execSQL(sqlCreate);
			Log.i("Jalrevik-DB", "DBManager.DatabaseHelper.createDeviceDiscoveryEventsTable - created table: " + DEVICE_DISCOVERY_EVENTS_TABLE);
		}
	}



	/**
	 * Private so that instances come only from getInstance. getWritableDatabase creates the file
	 * or runs the upgrade through DatabaseHelper before returning, so every table exists once
	 * construction succeeds.
	 */
	private DBManager(final Context context) throws DatabaseException
	{
		super();

		try
		{
			// Open/create the database and create the tables, etc. if they
			// don't already exist
			if (this.db == null || !this.db.isOpen())
			{
				final DatabaseHelper dbHelper = new DatabaseHelper(context);
				this.db = dbHelper.getWritableDatabase();
			}
		}
		catch (final SQLException e)
		{
			// When opening fails the constructor throws, the assignment in getInstance never
			// happens, inst stays null, and the next getInstance call tries to open the database
			// again.
			throw new DatabaseException("An error opening the database", e);
		}
	}


	/**
	 * Retrieve the singleton instance.
	 * 
	 * @param {@link Context} context The Context.
	 * @return {@link DBManager} inst The singleton instance.
	 */
	public static DBManager getInstance(final Context context) throws DatabaseException
	{
		// Double-checked locking: the unsynchronised check keeps the common path free of locking,
		// and the second check inside the lock stops two threads that both saw null from building
		// two instances. inst is volatile so a thread reading it outside the lock sees a fully
		// constructed object.
		if (DBManager.inst == null)
		{
			synchronized (DBManager.class)
			{
				if (DBManager.inst == null)
				{
					// Only the context passed on the first successful call is used to open the
					// database; contexts passed on later calls are ignored until shutdown clears
					// inst.
					inst = new DBManager(context);
				}
			}
		}
		return inst;
	}


	/**
	 * Shutdown the DBManager singleton.
	 */
	public void shutdown()
	{
		// The isOpen check makes a second shutdown call harmless. This instance is not reopened
		// afterwards; the next getInstance call builds a new DBManager with a fresh handle.
		if (this.db != null && this.db.isOpen())
		{
			this.db.close();
		}
		DBManager.inst = null;
	}


	/**
	 * Get the {@link MediaRecord} for the specified record key. Upon returning,
	 * the cursors used internally are closed.
	 * 
	 * @param recordKey The key for the media record
	 * @return {@link MediaRecord} mediaRecord The {@link MediaRecord}
	 * @throws DatabaseException
	 */
	@SuppressWarnings("resource")
	public MediaRecord getMediaRecord(final String recordKey) throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.getMediaRecord - recordKey: " + recordKey);

		Cursor mediaRecordsCursor = null;
		Cursor mediaDataChunksCursor = null;
		MediaRecord mediaRecord = null;
		try
		{
			// Only the columns needed to rebuild the MediaRecord are selected; timestamp_created
			// is left out.
			mediaRecordsCursor = this.db.query(
				MEDIA_RECORDS_TABLE,
				new String[] {MEDIA_SOURCE_JALREVIK_DOMAIN_KEY, MEDIA_SOURCE_HOST_KEY, MEDIA_SOURCE_PORT_KEY, MEDIA_PATH_KEY, MIME_TYPE_KEY, BYTE_LENGTH_KEY},
				RECORD_KEY + "=?",
				new String[] {recordKey},
				null,
				null,
				null);
			// record_key is the primary key, so at most one row matches; with no row mediaRecord
			// stays null, and null is what the caller gets back.
			final boolean hasResults = mediaRecordsCursor.moveToFirst();
			if (hasResults)
			{
				final String mediaSourceJalrevikDomain = mediaRecordsCursor.getString(mediaRecordsCursor.getColumnIndex(MEDIA_SOURCE_JALREVIK_DOMAIN_KEY));
				final String mediaSourceHost = mediaRecordsCursor.getString(mediaRecordsCursor.getColumnIndex(MEDIA_SOURCE_HOST_KEY));
				final int mediaSourcePort = mediaRecordsCursor.getInt(mediaRecordsCursor.getColumnIndex(MEDIA_SOURCE_PORT_KEY));
				final String mediaPath = mediaRecordsCursor.getString(mediaRecordsCursor.getColumnIndex(MEDIA_PATH_KEY));
				final String mimeType = mediaRecordsCursor.getString(mediaRecordsCursor.getColumnIndex(MIME_TYPE_KEY));
				final long byteLength = mediaRecordsCursor.getLong(mediaRecordsCursor.getColumnIndex(BYTE_LENGTH_KEY));

				// Ordering by pos reads chunks in the order insertMediaDataChunks numbered them,
				// 0, 1, 2 and so on.
				mediaDataChunksCursor = this.db.query(
					MEDIA_DATA_CHUNKS_TABLE,
					new String[] {START_BYTE_KEY, FINISH_BYTE_KEY, BYTE_POS_KEY},
					RECORD_KEY + "=?",
					new String[] {recordKey},
					null,
					null,
					POS_KEY);

				// Note that as the media data chunks is optional, the
				// mediaDataManager may be null
				MediaDataManager mediaDataManger = null;
				// A record stored without any chunk rows still loads, through the MediaRecord
				// constructor that takes no MediaDataManager.
				final boolean chunksFound =  mediaDataChunksCursor.moveToFirst();
				if (chunksFound)
				{
					// The set is a TreeSet, so its final order comes from MediaDataChunk's own
					// ordering rather than from pos, and a chunk comparing equal to one already
					// added is not added again. The synchronized wrapper serialises access to the
					// set that MediaDataManager receives.
					final SortedSet<MediaDataChunk> mediaDataChunksSet = Collections.synchronizedSortedSet(new TreeSet<MediaDataChunk>());
					while (!mediaDataChunksCursor.isAfterLast())
					{
						final long startByte = mediaDataChunksCursor.getLong(mediaDataChunksCursor.getColumnIndex(START_BYTE_KEY));
						final long finishByte = mediaDataChunksCursor.getLong(mediaDataChunksCursor.getColumnIndex(FINISH_BYTE_KEY));
						final long bytePos = mediaDataChunksCursor.getLong(mediaDataChunksCursor.getColumnIndex(BYTE_POS_KEY));
						final MediaDataChunk mediaDataChunk = new MediaDataChunk(startByte, finishByte, bytePos);
						Log.i("Jalrevik-DB", "DBManager.getMediaRecord - re-created mediaDataChunk: " + mediaDataChunk);
						// The set is logged in full after every add, so a record with many chunks
						// writes one growing log line per chunk.
						mediaDataChunksSet.add(mediaDataChunk);
						Log.i("Jalrevik-DB", "DBManager.getMediaRecord - mediaDataChunksSet: " + mediaDataChunksSet);
						mediaDataChunksCursor.moveToNext();
					}
					mediaDataManger = new MediaDataManager(byteLength, mediaDataChunksSet);
					Log.i("Jalrevik-DB", "DBManager.getMediaRecord - mediaDataManger: " + mediaDataManger);
					mediaRecord = new MediaRecord(
						false,
						recordKey,
						mediaSourceJalrevikDomain,
						mediaSourceHost,
						mediaSourcePort,
						mediaPath,
						mimeType,
						byteLength,
						mediaDataManger);
					Log.i("Jalrevik-DB", "DBManager.getMediaRecord - re-created mediaRecord: " + mediaRecord);
				}
				else
				{
					Log.i("Jalrevik-DB", "DBManager.getMediaRecord - no media data chunks for recordKey: " + recordKey);
					mediaRecord =
						new MediaRecord(false, recordKey, mediaSourceJalrevikDomain, mediaSourceHost, mediaSourcePort, mediaPath, mimeType, byteLength);
					Log.i("Jalrevik-DB", "DBManager.getMediaRecord - re-created mediaRecord: " + mediaRecord);
				}
			}
			else
			{
				Log.i("Jalrevik-DB", "DBManager.getMediaRecord - no media record matching recordKey: " + recordKey);
			}
		}
		catch (final Exception e)
		{
			// Any failure while reading, including a column missing from a cursor, is reported as
			// DatabaseException naming the key; the finally block still closes whichever cursors
			// were opened.
			throw new DatabaseException("An error occurred getting the media record for record key: " + recordKey, e);
		}
		finally
		{
			// The chunks cursor is only opened when the record row exists, so it can still be null
			// here.
			if (mediaDataChunksCursor != null)
			{
				mediaDataChunksCursor.close();
			}

			if (mediaRecordsCursor != null)
			{
				mediaRecordsCursor.close();
			}
		}

		return mediaRecord;
	}


	/**
	 * Insert the {@link MediaRecord} together with its media data chunks.
	 * 
	 * @param mediaRecord The {@link MediaRecord} to insert
	 * @throws DatabaseException
	 */
	public void insertMediaRecord(final MediaRecord mediaRecord) throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.insertMediaRecord - mediaRecord: " + mediaRecord);

		final String recordKey = mediaRecord.getRecordKey();
		try
		{
			// The record row and its chunk rows commit together: insertMediaDataChunks opens a
			// nested transaction that joins this one, and if it throws, setTransactionSuccessful
			// below is skipped, so endTransaction rolls back the record row as well.
			this.db.beginTransaction();

			// First of all, insert the media record
			final ContentValues insertValues = new ContentValues();
			insertValues.put(RECORD_KEY, recordKey);
			insertValues.put(MEDIA_SOURCE_JALREVIK_DOMAIN_KEY, mediaRecord.getMediaSourceJalrevikDomain());
			insertValues.put(MEDIA_SOURCE_HOST_KEY, mediaRecord.getMediaSourceHost());
			insertValues.put(MEDIA_SOURCE_PORT_KEY, mediaRecord.getMediaSourcePort());
			insertValues.put(MEDIA_PATH_KEY, mediaRecord.getMediaPath());
			insertValues.put(MIME_TYPE_KEY, mediaRecord.getMimeType());
			insertValues.put(BYTE_LENGTH_KEY, mediaRecord.getByteLength());
			// timestamp_created is the insert time in milliseconds since the epoch, taken from the
			// clock rather than from the MediaRecord.
			insertValues.put(TIMESTAMP_CREATED_KEY, System.currentTimeMillis());
			final long mediaRecordId = this.db.insert(MEDIA_RECORDS_TABLE, null, insertValues);
			// insert returns -1 on a constraint failure, such as a duplicate record_key or null in
			// a not null column; throwing here skips setTransactionSuccessful, so nothing from
			// this call is committed.
			if (mediaRecordId != -1)
			{
				Log.i("Jalrevik-DB", "DBManager.insertMediaRecord - inserted media record, mediaRecordId: " + mediaRecordId);
			}
			else
			{
				throw new DatabaseException("An error occurred inserting the media record (mediaRecordId == -1)");
			}

			// Now insert the media data chunks if there are any
			this.insertMediaDataChunks(mediaRecord);

			this.db.setTransactionSuccessful();
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred inserting the media record for record key: " + recordKey, e);
		}
		finally
		{
			try
			{
				// A failure while ending the transaction is only logged, so it cannot replace an
				// exception already thrown from the catch block above.
				this.db.endTransaction();
			}
			catch (final Exception e)
			{
				Log.e("Jalrevik-DB", "An error occurred ending the transaction", e);
			}
		}
	}


	/**
	 * Writes one media_data_chunks row per chunk, numbering them 0, 1, 2 and so on in the order
	 * getMediaDataChunks returns them. Existing rows are not removed, so calling it twice for one
	 * key without deleteMediaDataChunks in between fails on the (record_key, pos) key at pos 0 and
	 * rolls back. A record whose getMediaDataManager returns null fails at the getMediaDataChunks
	 * call and is reported as DatabaseException; an empty chunk array inserts nothing and commits.
	 */
	public void insertMediaDataChunks(final MediaRecord mediaRecord) throws DatabaseException
	{
		final String recordKey = mediaRecord.getRecordKey();
		Log.i("Jalrevik-DB", "DBManager.insertMediaDataChunks - insert media data chunks for recordKey: " + recordKey);

		try
		{
			// Called from insertMediaRecord or updateMediaRecord this transaction is nested in the
			// caller's and only commits with it; called on its own it commits by itself.
			this.db.beginTransaction();

			// One ContentValues is reused for every chunk; clear() at the top of each pass stops
			// values from the previous chunk carrying over.
			final ContentValues insertValues = new ContentValues();
			int pos = 0;
			final MediaDataManager mediaDataManager = mediaRecord.getMediaDataManager();
			final MediaDataChunk[] mediaDataChunksSet = mediaDataManager.getMediaDataChunks();
			for (final MediaDataChunk mediaDataChunk : mediaDataChunksSet)
			{
				Log.i("Jalrevik-DB", "DBManager.insertMediaDataChunks - mediaDataChunk: " + mediaDataChunk);

				insertValues.clear();
				insertValues.put(RECORD_KEY, recordKey);
				// pos++ stores the current value before incrementing, so three chunks become the
				// rows (key, 0), (key, 1) and (key, 2).
				insertValues.put(POS_KEY, pos++);
				insertValues.put(START_BYTE_KEY, mediaDataChunk.getStartByte());
				insertValues.put(FINISH_BYTE_KEY, mediaDataChunk.getFinishByte());
				insertValues.put(BYTE_POS_KEY, mediaDataChunk.getBytePos());
				final long mediaDataChunkId = this.db.insert(MEDIA_DATA_CHUNKS_TABLE, null, insertValues);
				if (mediaDataChunkId != -1)
				{
					Log.i("Jalrevik-DB", "DBManager.insertMediaDataChunks - inserted media data chunk, mediaDataChunkId: " + mediaDataChunkId);
				}
				else
				{
					// One failed chunk ends the loop, and the chunks already inserted in this
					// transaction are rolled back with it; when nested, the caller's transaction
					// is marked failed too.
					throw new DatabaseException("An error occurred inserting the media data chunk record (mediaDataChunkId == -1)");
				}
			}

			this.db.setTransactionSuccessful();
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred inserting the media record for record key: " + recordKey, e);
		}
		finally
		{
			try
			{
				this.db.endTransaction();
			}
			catch (final Exception e)
			{
				Log.e("Jalrevik-DB", "An error occurred ending the transaction", e);
			}
		}
	}


	/**
	 * Delete all media records.
	 * 
	 * @throws DatabaseException
	 */
	public void deleteAllMediaRecords() throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.deleteAllMediaRecords");

		try
		{
			// Both tables are cleared in one transaction, so on failure neither loses rows. A null
			// where clause deletes every row, and each delete returns the number of rows removed,
			// which is logged.
			this.db.beginTransaction();

			// First of all, delete the media records
			final int mediaRecordsRowsDeleted = this.db.delete(MEDIA_RECORDS_TABLE, null, null);
			Log.i("Jalrevik-DB", "DBManager.deleteMediaRecord - deleted media records, rowsDeleted: " + mediaRecordsRowsDeleted);

			// Now delete all the media data chunks
			final int mediaDataChunksRowsDeleted = this.db.delete(MEDIA_DATA_CHUNKS_TABLE, null, null);
			Log.i("Jalrevik-DB", "DBManager.deleteMediaRecord - deleted media data chunk records, rowsDeleted: " + mediaDataChunksRowsDeleted);

			this.db.setTransactionSuccessful();
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred deleting all media records", e);
		}
		finally
		{
			try
			{
				this.db.endTransaction();
			}
			catch (final Exception e)
			{
				Log.e("Jalrevik-DB", "An error occurred ending the transaction", e);
			}
		}
	}


	/**
	 * Delete the {@link MediaRecord}.
	 * 
	 * @param mediaRecord The {@link MediaRecord} to delete.
	 * @throws DatabaseException
	 */
	public void deleteMediaRecord(final MediaRecord mediaRecord) throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.deleteMediaRecord - mediaRecord: " + mediaRecord);

		final String recordKey = mediaRecord.getRecordKey();
		try
		{
			// Deleting zero rows is not an error, so a key with no stored record still completes
			// and commits. The nested deleteMediaDataChunks call joins this transaction, so the
			// record row and its chunks go together.
			this.db.beginTransaction();

			// First of all, delete the media record
			final int mediaRecordRowsDeleted = this.db.delete(MEDIA_RECORDS_TABLE, RECORD_KEY + "=?", new String[] {recordKey});
			Log.i("Jalrevik-DB", "DBManager.deleteMediaRecord - deleted media record, rowsDeleted: " + mediaRecordRowsDeleted);

			// Now delete the media data chunks for the record
			this.deleteMediaDataChunks(mediaRecord);

			this.db.setTransactionSuccessful();
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred deleting the media record for record key: " + recordKey, e);
		}
		finally
		{
			try
			{
				this.db.endTransaction();
			}
			catch (final Exception e)
			{
				Log.e("Jalrevik-DB", "An error occurred ending the transaction", e);
			}
		}
	}


	/**
	 * Removes every chunk row for the record's key and leaves its media_records row in place; a
	 * key with no chunks deletes nothing and still commits.
	 */
	public void deleteMediaDataChunks(final MediaRecord mediaRecord) throws DatabaseException
	{
		final String recordKey = mediaRecord.getRecordKey();
		Log.i("Jalrevik-DB", "DBManager.deleteMediaDataChunks - deleting media data chunks for recordKey: " + recordKey);

		try
		{
			this.db.beginTransaction();

			// The key is bound as a selection argument rather than concatenated into the where
			// clause.
			final int rowsDeleted = this.db.delete(MEDIA_DATA_CHUNKS_TABLE, RECORD_KEY + "=?", new String[] {recordKey});
			Log.i("Jalrevik-DB", "DBManager.deleteMediaDataChunks - deleted media data chunks, rowsDeleted: " + rowsDeleted);

			this.db.setTransactionSuccessful();
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred deleting the media data chunks for record key: " + recordKey, e);
		}
		finally
		{
			try
			{
				this.db.endTransaction();
			}
			catch (final Exception e)
			{
				Log.e("Jalrevik-DB", "An error occurred ending the transaction", e);
			}
		}
	}


	/**
	 * Replaces the stored chunks with the record's current ones; the media_records row,
	 * byte_length included, keeps the values written at insert. The delete runs first because the
	 * new rows reuse the same (record_key, pos) keys 0, 1, ... as the old ones. Both calls join
	 * this transaction, so if the insert fails the deleted chunks come back on rollback.
	 */
	public void updateMediaRecord(final MediaRecord mediaRecord) throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.updateMediaRecord - mediaRecord: " + mediaRecord);

		final String recordKey = mediaRecord.getRecordKey();
		try
		{
			this.db.beginTransaction();

			// Delete the old media data chunks
			this.deleteMediaDataChunks(mediaRecord);

			// Now insert the new media data chunks
			this.insertMediaDataChunks(mediaRecord);

			this.db.setTransactionSuccessful();
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred updating the media record for record key: " + recordKey, e);
		}
		finally
		{
			try
			{
				this.db.endTransaction();
			}
			catch (final Exception e)
			{
				Log.e("Jalrevik-DB", "An error occurred ending the transaction", e);
			}
		}
	}


	/**
	 * Get the {@link MediaSourcePlayerPair} for the specified connection ID.
	 * Upon returning, the cursor is closed.
	 * 
	 * @param connId The connection ID
	 * @param accessPointId The (optional) access point ID
	 * @return {@link MediaSourcePlayerPair} mediaSourcePlayerPair The
	 *         {@link MediaSourcePlayerPair}
	 * @throws DatabaseException
	 */
	@SuppressWarnings("resource")
	public MediaSourcePlayerPair getMediaSourcePlayerPair(final String connId, final String accessPointId)
		throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.getMediaSourcePlayerPair - connId: " + connId + ", accessPointId: " + accessPointId);

		Cursor mediaSourcePlayerPairCursor = null;
		MediaSourcePlayerPair mediaSourcePlayerPair = null;
		try
		{
			final String columns[] =
				new String[] {MEDIA_SOURCE_NAME_KEY, MEDIA_SOURCE_UUID_KEY, MEDIA_PLAYER_NAME_KEY, MEDIA_PLAYER_UUID_KEY};
			// In SQL a comparison with null using = never matches, so the null case uses "is null"
			// to find pairs stored without an access point, and only the non-null case binds
			// accessPointId.
			if (accessPointId == null)
			{
				mediaSourcePlayerPairCursor = this.db.query(
					MEDIA_SOURCE_PLAYER_PAIRS_TABLE,
					columns,
					CONNECTION_ID_KEY + "=?" + " and " + ACCESS_POINT_ID_KEY + " is null",
					new String[] {connId},
					null,
					null,
					null);
			}
			else
			{
				mediaSourcePlayerPairCursor = this.db.query(
					MEDIA_SOURCE_PLAYER_PAIRS_TABLE,
					columns,
					CONNECTION_ID_KEY + "=?" + " and " + ACCESS_POINT_ID_KEY + "=?",
					new String[] {connId, accessPointId},
					null,
					null,
					null);
			}

			// Only the first matching row is read; when none matches the method returns null.
			final boolean hasResults = mediaSourcePlayerPairCursor.moveToFirst();
			if (hasResults)
			{
				final String mediaSourceName = mediaSourcePlayerPairCursor.getString(mediaSourcePlayerPairCursor.getColumnIndex(MEDIA_SOURCE_NAME_KEY));
				final String mediaSourceUUID = mediaSourcePlayerPairCursor.getString(mediaSourcePlayerPairCursor.getColumnIndex(MEDIA_SOURCE_UUID_KEY));
				final String mediaPlayerName = mediaSourcePlayerPairCursor.getString(mediaSourcePlayerPairCursor.getColumnIndex(MEDIA_PLAYER_NAME_KEY));
				final String mediaPlayerUUID = mediaSourcePlayerPairCursor.getString(mediaSourcePlayerPairCursor.getColumnIndex(MEDIA_PLAYER_UUID_KEY));
				// connId and accessPointId come from the arguments rather than the row; they equal
				// the stored values because the query matched on them.
				mediaSourcePlayerPair = new MediaSourcePlayerPair(connId, accessPointId, mediaSourceName, mediaSourceUUID, mediaPlayerName, mediaPlayerUUID);
				Log.i("Jalrevik-DB", "DBManager.getMediaSourcePlayerPair - re-created mediaSourcePlayerPair: " + mediaSourcePlayerPair);
			}
			else
			{
				Log.i("Jalrevik-DB", "DBManager.getMediaSourcePlayerPair - no media source player pair matching connId: " + connId + ", accessPointId: " + accessPointId);
			}
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred getting the media source player pair for connId: " + connId + ", accessPointId: " + accessPointId, e);
		}
		finally
		{
			if (mediaSourcePlayerPairCursor != null)
			{
				mediaSourcePlayerPairCursor.close();
			}
		}

		return mediaSourcePlayerPair;
	}


	/**
	 * Insert the {@link MediaSourcePlayerPair} for the specified Media
	 * Source/Player pair.
	 * 
	 * @param mediaSourcePlayerPair The {@link MediaSourcePlayerPair} to insert
	 * @throws DatabaseException
	 */
	public void insertMediaSourcePlayerPair(final MediaSourcePlayerPair mediaSourcePlayerPair)
		throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.insertMediaSourcePlayerPair - mediaSourcePlayerPair: " + mediaSourcePlayerPair);

		final String connId = mediaSourcePlayerPair.getConnectionID();
		final String accessPointId = mediaSourcePlayerPair.getAccessPointID();
		try
		{
			this.db.beginTransaction();

			// Insert the media source player pair record
			final ContentValues insertValues = new ContentValues();
			insertValues.put(CONNECTION_ID_KEY, connId);
			// A null access point ID is stored as SQL null, which getMediaSourcePlayerPair and
			// updateMediaSourcePlayerPair match with "is null".
			insertValues.put(ACCESS_POINT_ID_KEY, accessPointId);
			insertValues.put(MEDIA_SOURCE_NAME_KEY, mediaSourcePlayerPair.getMediaSourceName());
			insertValues.put(MEDIA_SOURCE_UUID_KEY, mediaSourcePlayerPair.getMediaSourceUUID());
			insertValues.put(MEDIA_PLAYER_NAME_KEY, mediaSourcePlayerPair.getMediaPlayerName());
			insertValues.put(MEDIA_PLAYER_UUID_KEY, mediaSourcePlayerPair.getMediaPlayerUUID());
			final long mediaSourcePlayerPairRecordId =
				this.db.insert(MEDIA_SOURCE_PLAYER_PAIRS_TABLE, null, insertValues);
			// -1 from insert throws before setTransactionSuccessful, so the transaction rolls back
			// and no row is left behind.
			if (mediaSourcePlayerPairRecordId != -1)
			{
				Log.i("Jalrevik-DB", "DBManager.insertMediaSourcePlayerPair - inserted media source player pair record, mediaSourcePlayerPairRecordId: " + mediaSourcePlayerPairRecordId);
			}
			else
			{
				throw new DatabaseException("An error occurred inserting the media source player pair record (mediaSourcePlayerPairRecordId == -1)");
			}

			this.db.setTransactionSuccessful();
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred inserting the media source player pair record for connId: " + connId + ", accessPointId: " + accessPointId, e);
		}
		finally
		{
			try
			{
				this.db.endTransaction();
			}
			catch (final Exception e)
			{
				Log.e("Jalrevik-DB", "An error occurred ending the transaction", e);
			}
		}
	}


	/**
	 * Update the {@link MediaSourcePlayerPair} for the specified connection
	 * ID.
	 * 
	 * @param mediaSourcePlayerPair The {@link MediaSourcePlayerPair} to update
	 * @throws DatabaseException
	 */
	public void updateMediaSourcePlayerPair(final MediaSourcePlayerPair mediaSourcePlayerPair)
		throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.updateMediaSourcePlayerPair - mediaSourcePlayerPair: " + mediaSourcePlayerPair);

		final String connId = mediaSourcePlayerPair.getConnectionID();
		final String accessPointId = mediaSourcePlayerPair.getAccessPointID();
		try
		{
			this.db.beginTransaction();

			// Only the name and UUID columns are set; the connection and access point IDs select
			// the rows and are not changed.
			final ContentValues updateValues = new ContentValues();
			updateValues.put(MEDIA_SOURCE_NAME_KEY, mediaSourcePlayerPair.getMediaSourceName());
			updateValues.put(MEDIA_SOURCE_UUID_KEY, mediaSourcePlayerPair.getMediaSourceUUID());
			updateValues.put(MEDIA_PLAYER_NAME_KEY, mediaSourcePlayerPair.getMediaPlayerName());
			updateValues.put(MEDIA_PLAYER_UUID_KEY, mediaSourcePlayerPair.getMediaPlayerUUID());
			int mediaSourcePlayerPairRowsUpdated = 0;
			// Same null split as in getMediaSourcePlayerPair, so a pair stored without an access
			// point is still found and updated.
			if (accessPointId == null)
			{
				mediaSourcePlayerPairRowsUpdated =
					this.db.update(
						MEDIA_SOURCE_PLAYER_PAIRS_TABLE,
						updateValues,
						CONNECTION_ID_KEY + "=?" + " and " + ACCESS_POINT_ID_KEY + " is null",
						new String[] {connId});
			}
			else
			{
				mediaSourcePlayerPairRowsUpdated =
					this.db.update(
						MEDIA_SOURCE_PLAYER_PAIRS_TABLE,
						updateValues,
						CONNECTION_ID_KEY + "=?" + " and " + ACCESS_POINT_ID_KEY + "=?",
						new String[] {connId, accessPointId});
			}

			// Zero rows updated means no pair matched the IDs; this is raised as an error instead
			// of inserting, so the pair must already exist from insertMediaSourcePlayerPair. Every
			// matching row is updated, so a count above one also commits.
			if (mediaSourcePlayerPairRowsUpdated != 0)
			{
				Log.i("Jalrevik-DB", "DBManager.updateMediaSourcePlayerPair - updated media source player pair record, mediaSourcePlayerPairRowsUpdated: " + mediaSourcePlayerPairRowsUpdated);
			}
			else
			{
				throw new DatabaseException("An error occurred updating the media source player pair record (mediaSourcePlayerPairRowsUpdated == 0)");
			}

			this.db.setTransactionSuccessful();
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred updating the media source player pair record for connId: " + connId + ", accessPointId: " + accessPointId, e);
		}
		finally
		{
			try
			{
				this.db.endTransaction();
			}
			catch (final Exception e)
			{
				Log.e("Jalrevik-DB", "An error occurred ending the transaction", e);
			}
		}
	}


	/**
	 * Get the number of play events.
	 * 
	 * @return int rowCount The number of play event records.
	 * @throws DatabaseException
	 */
	@SuppressWarnings("resource")
	public int getPlayEventsCount() throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.getPlayEventsCount");

		Cursor playEventsCursor = null;
		int rowCount = 0;
		try
		{
			final String columns[] =
				new String[] {
					"rowid",
					JALREVIK_DOMAIN_KEY,
					UNIQUE_DEVICE_ID_KEY,
					CUSTOMER_KEY,
					MEDIA_SOURCE_DOMAIN_KEY,
					MEDIA_SOURCE_UUID_KEY,
					MEDIA_SOURCE_FRIENDLY_NAME_KEY,
					MEDIA_SOURCE_MANUFACTURER_KEY,
					MEDIA_SOURCE_MODEL_NAME_KEY,
					MEDIA_TARGET_DOMAIN_KEY,
					MEDIA_PLAYER_UUID_KEY,
					MEDIA_PLAYER_FRIENDLY_NAME_KEY,
					MEDIA_PLAYER_MANUFACTURER_KEY,
					MEDIA_PLAYER_MODEL_NAME_KEY,
					ITEM_XML_KEY,
					TIMESTAMP_KEY};
			// The count is getCount on a cursor over every row of the table, so it reflects the
			// table at query time; an empty table gives 0.
			playEventsCursor =
				this.db.query(PLAY_EVENTS_TABLE, columns, null, null, null, null, null);
			rowCount = playEventsCursor.getCount();
			Log.i("Jalrevik-DB", "DBManager.getPlayEventsCount - row count: " + rowCount);
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred getting the play events count", e);
		}
		finally
		{
			if (playEventsCursor != null)
			{
				playEventsCursor.close();
			}
		}

		return rowCount;
	}


	/**
	 * Get the play events.
	 * 
	 * @param maxRows Maximum number of rows to be retrieved, pass -1 for all
	 *            records
	 * @return {@link List<PlayEvent>} playEvents The play events.
	 * @throws DatabaseException
	 */
	@SuppressWarnings("resource")
	public List<PlayEvent> getPlayEvents(int maxRows) throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.getPlayEvents - maxRows: " + maxRows);

		Cursor playEventsCursor = null;
		List<PlayEvent> playEvents = null;
		try
		{
			playEvents = new ArrayList<PlayEvent>();

			// rowid is selected explicitly because the table declares no key; each PlayEvent
			// carries it so deletePlayEvent can remove exactly that row.
			final String columns[] =
				new String[] {
					"rowid",
					JALREVIK_DOMAIN_KEY,
					UNIQUE_DEVICE_ID_KEY,
					CUSTOMER_KEY,
					MEDIA_SOURCE_DOMAIN_KEY,
					MEDIA_SOURCE_UUID_KEY,
					MEDIA_SOURCE_FRIENDLY_NAME_KEY,
					MEDIA_SOURCE_MANUFACTURER_KEY,
					MEDIA_SOURCE_MODEL_NAME_KEY,
					MEDIA_TARGET_DOMAIN_KEY,
					MEDIA_PLAYER_UUID_KEY,
					MEDIA_PLAYER_FRIENDLY_NAME_KEY,
					MEDIA_PLAYER_MANUFACTURER_KEY,
					MEDIA_PLAYER_MODEL_NAME_KEY,
					ITEM_XML_KEY,
					TIMESTAMP_KEY};
			// Every row is fetched with no ordering requested, so rows come in SQLite's scan order
			// and the limit is applied while reading rather than in the query.
			playEventsCursor =
				this.db.query(PLAY_EVENTS_TABLE, columns, null, null, null, null, null);
			boolean hasNext = playEventsCursor.moveToFirst();
			// -1 becomes Integer.MAX_VALUE, meaning no limit; 0 or any other negative value skips
			// the loop and returns an empty list. With maxRows 2 and five stored rows, two events
			// are built and the rest are left unread.
			if (maxRows == -1)
			{
				maxRows = Integer.MAX_VALUE;
			}
			while (hasNext && maxRows > 0)
			{
				final long rowId = playEventsCursor.getLong(playEventsCursor.getColumnIndex("rowid"));
				final String jalrevikDomain = playEventsCursor.getString(playEventsCursor.getColumnIndex(JALREVIK_DOMAIN_KEY));
				final String uniqueDeviceId = playEventsCursor.getString(playEventsCursor.getColumnIndex(UNIQUE_DEVICE_ID_KEY));
				final String customer = playEventsCursor.getString(playEventsCursor.getColumnIndex(CUSTOMER_KEY));
				final String mediaSourceDomain = playEventsCursor.getString(playEventsCursor.getColumnIndex(MEDIA_SOURCE_DOMAIN_KEY));
				final String mediaSourceUUID = playEventsCursor.getString(playEventsCursor.getColumnIndex(MEDIA_SOURCE_UUID_KEY));
				final String mediaSourceFriendlyName = playEventsCursor.getString(playEventsCursor.getColumnIndex(MEDIA_SOURCE_FRIENDLY_NAME_KEY));
				final String mediaSourceManufacturer = playEventsCursor.getString(playEventsCursor.getColumnIndex(MEDIA_SOURCE_MANUFACTURER_KEY));
				final String mediaSourceModelName = playEventsCursor.getString(playEventsCursor.getColumnIndex(MEDIA_SOURCE_MODEL_NAME_KEY));
				final String mediaTargetDomain = playEventsCursor.getString(playEventsCursor.getColumnIndex(MEDIA_TARGET_DOMAIN_KEY));
				final String mediaPlayerUUID = playEventsCursor.getString(playEventsCursor.getColumnIndex(MEDIA_PLAYER_UUID_KEY));
				final String mediaPlayerFriendlyName = playEventsCursor.getString(playEventsCursor.getColumnIndex(MEDIA_PLAYER_FRIENDLY_NAME_KEY));
				final String mediaPlayerManufacturer = playEventsCursor.getString(playEventsCursor.getColumnIndex(MEDIA_PLAYER_MANUFACTURER_KEY));
				final String mediaPlayerModelName = playEventsCursor.getString(playEventsCursor.getColumnIndex(MEDIA_PLAYER_MODEL_NAME_KEY));
				final String itemXML = playEventsCursor.getString(playEventsCursor.getColumnIndex(ITEM_XML_KEY));
				final long timestamp = playEventsCursor.getLong(playEventsCursor.getColumnIndex(TIMESTAMP_KEY));
				playEvents.add(new PlayEvent(
					rowId,
					jalrevikDomain,
					uniqueDeviceId,
					customer,
					mediaSourceDomain,
					mediaSourceUUID,
					mediaSourceFriendlyName,
					mediaSourceManufacturer,
					mediaSourceModelName,
					mediaTargetDomain,
					mediaPlayerUUID,
					mediaPlayerFriendlyName,
					mediaPlayerManufacturer,
					mediaPlayerModelName,
					itemXML,
					timestamp));
				// moveToNext returns false past the last row, which ends the loop before the limit
				// runs out; with three rows and maxRows -1 the loop stops after three events.
				hasNext = playEventsCursor.moveToNext();
				maxRows--;
			}
			Log.i("Jalrevik-DB", "DBManager.getPlayEvents - retrieved play events: " + playEvents);
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred getting the play events", e);
		}
		finally
		{
			if (playEventsCursor != null)
			{
				playEventsCursor.close();
			}
		}

		return playEvents;
	}


	/**
	 * Insert a new play event record.
	 * 
	 * @param playEvent The {@link PlayEvent} to insert
	 * @throws DatabaseException
	 */
	public void insertPlayEvent(final PlayEvent playEvent) throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.insertPlayEvent - playEvent: " + playEvent);

		try
		{
			// Runs in its own transaction, so a failed insert leaves the table as it was.
			this.db.beginTransaction();

			// Insert the play event record
			final ContentValues insertValues = new ContentValues();
			insertValues.put(JALREVIK_DOMAIN_KEY, playEvent.getJalrevikDomain());
			insertValues.put(UNIQUE_DEVICE_ID_KEY, playEvent.getUniqueDeviceId());
			insertValues.put(CUSTOMER_KEY, playEvent.getCustomer());
			insertValues.put(MEDIA_SOURCE_DOMAIN_KEY, playEvent.getMediaSourceDomain());
			insertValues.put(MEDIA_SOURCE_UUID_KEY, playEvent.getMediaSourceUUID());
			insertValues.put(MEDIA_SOURCE_FRIENDLY_NAME_KEY, playEvent.getMediaSourceFriendlyName());
			insertValues.put(MEDIA_SOURCE_MANUFACTURER_KEY, playEvent.getMediaSourceManufacturer());
			insertValues.put(MEDIA_SOURCE_MODEL_NAME_KEY, playEvent.getMediaSourceModelName());
			insertValues.put(MEDIA_TARGET_DOMAIN_KEY, playEvent.getMediaTargetDomain());
			insertValues.put(MEDIA_PLAYER_UUID_KEY, playEvent.getMediaPlayerUUID());
			insertValues.put(MEDIA_PLAYER_FRIENDLY_NAME_KEY, playEvent.getMediaPlayerFriendlyName());
			insertValues.put(MEDIA_PLAYER_MANUFACTURER_KEY, playEvent.getMediaPlayerManufacturer());
			insertValues.put(MEDIA_PLAYER_MODEL_NAME_KEY, playEvent.getMediaPlayerModelName());
			insertValues.put(ITEM_XML_KEY, playEvent.getItemXML());
			// The timestamp comes from the PlayEvent itself, unlike timestamp_created in
			// insertMediaRecord, which is taken at insert time.
			insertValues.put(TIMESTAMP_KEY, playEvent.getTimestamp());
			// insert returns -1 when a not null column such as customer or item_xml gets null, or
			// any other constraint fails; that is thrown as DatabaseException and rolled back.
			final long playEventId = this.db.insert(PLAY_EVENTS_TABLE, null, insertValues);
			if (playEventId != -1)
			{
				Log.i("Jalrevik-DB", "DBManager.insertPlayEvent - inserted play event, playEventId: " + playEventId);
			}
			else
			{
				throw new DatabaseException("An error occurred inserting the play event (playEventId == -1)");
			}

			this.db.setTransactionSuccessful();
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred inserting the play event: " + playEvent, e);
		}
		finally
		{
			try
			{
				this.db.endTransaction();
			}
			catch (final Exception e)
			{
				Log.e("Jalrevik-DB", "An error occurred ending the transaction", e);
			}
		}
	}


	/**
	 * Delete the play event record.
	 * 
	 * @param playEvent The {@link PlayEvent} to delete.
	 * @throws DatabaseException
	 */
	public void deletePlayEvent(final PlayEvent playEvent) throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.deletePlayEvent - playEvent: " + playEvent);

		final long rowId = playEvent.getRowId();
		try
		{
			// The rowid is a long concatenated into the where clause, so no selection arguments
			// are needed; a rowid that no longer exists deletes zero rows and still commits.
			this.db.beginTransaction();

			// Delete the play event record
			final int rowsDeleted = this.db.delete(PLAY_EVENTS_TABLE, "rowid=" + rowId, null);
			Log.i("Jalrevik-DB", "DBManager.deletePlayEvent - deleted play event, rowsDeleted: " + rowsDeleted);

			this.db.setTransactionSuccessful();
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred deleting the play event, row id: " + rowId, e);
		}
		finally
		{
			try
			{
				this.db.endTransaction();
			}
			catch (final Exception e)
			{
				Log.e("Jalrevik-DB", "An error occurred ending the transaction", e);
			}
		}
	}


	/**
	 * Get the number of device discovery events.
	 * 
	 * @return int rowCount The number of device discovery event records.
	 * @throws DatabaseException
	 */
	@SuppressWarnings("resource")
	public int getDeviceDiscoveryEventsCount() throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.getDeviceDiscoveryEventsCount");

		Cursor deviceDiscoveryEventsCursor = null;
		int rowCount = 0;
		try
		{
			final String columns[] =
				new String[] {
					"rowid",
					JALREVIK_DOMAIN_KEY,
					FRIENDLY_NAME_KEY,
					SERIAL_NUMBER_KEY,
					MANUFACTURER_KEY,
					MODEL_NAME_KEY,
					MODEL_NUMBER_KEY,
					MODEL_DESCRIPTION_KEY,
					TIMESTAMP_KEY};
			// Same approach as getPlayEventsCount: getCount on a cursor over all rows, 0 for an
			// empty table.
			deviceDiscoveryEventsCursor =
				this.db.query(DEVICE_DISCOVERY_EVENTS_TABLE, columns, null, null, null, null, null);
			rowCount = deviceDiscoveryEventsCursor.getCount();
			Log.i("Jalrevik-DB", "DBManager.getDeviceDiscoveryEventsCount - row count: " + rowCount);
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred getting the device discovery events count", e);
		}
		finally
		{
			if (deviceDiscoveryEventsCursor != null)
			{
				deviceDiscoveryEventsCursor.close();
			}
		}

		return rowCount;
	}


	/**
	 * Get the device discovery events.
	 * 
	 * @param maxRows Maximum number of rows to be retrieved, pass -1 for all
	 *            records
	 * @return {@link List<DeviceDiscoveryEvent>} deviceDiscoveryEvents The
	 *         device discovery events.
	 * @throws DatabaseException
	 */
	@SuppressWarnings("resource")
	public List<DeviceDiscoveryEvent> getDeviceDiscoveryEvents(int maxRows) throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.getDeviceDiscoveryEvents - maxRows: " + maxRows);

		Cursor deviceDiscoveryEventsCursor = null;
		List<DeviceDiscoveryEvent> deviceDiscoveryEvents = null;
		try
		{
			deviceDiscoveryEvents = new ArrayList<DeviceDiscoveryEvent>();

			// rowid is selected explicitly because the table declares no key; each
			// DeviceDiscoveryEvent carries it for deleteDeviceDiscoveryEvent.
			final String columns[] =
				new String[] {
					"rowid",
					JALREVIK_DOMAIN_KEY,
					FRIENDLY_NAME_KEY,
					SERIAL_NUMBER_KEY,
					MANUFACTURER_KEY,
					MODEL_NAME_KEY,
					MODEL_NUMBER_KEY,
					MODEL_DESCRIPTION_KEY,
					TIMESTAMP_KEY};
			// Every row is fetched with no ordering requested; the limit is applied while reading
			// the cursor.
			deviceDiscoveryEventsCursor =
				this.db.query(DEVICE_DISCOVERY_EVENTS_TABLE, columns, null, null, null, null, null);
			boolean hasNext = deviceDiscoveryEventsCursor.moveToFirst();
			// Same limit rule as getPlayEvents: -1 means no limit, and 0 or another negative value
			// returns an empty list; for example maxRows 3 over ten rows builds three events.
			if (maxRows == -1)
			{
				maxRows = Integer.MAX_VALUE;
			}
			while (hasNext && maxRows > 0)
			{
				final long rowId = deviceDiscoveryEventsCursor.getLong(deviceDiscoveryEventsCursor.getColumnIndex("rowid"));
				final String jalrevikDomain = deviceDiscoveryEventsCursor.getString(deviceDiscoveryEventsCursor.getColumnIndex(JALREVIK_DOMAIN_KEY));
				final String friendlyName = deviceDiscoveryEventsCursor.getString(deviceDiscoveryEventsCursor.getColumnIndex(FRIENDLY_NAME_KEY));
				final String serialNumber = deviceDiscoveryEventsCursor.getString(deviceDiscoveryEventsCursor.getColumnIndex(SERIAL_NUMBER_KEY));
				final String manufacturer = deviceDiscoveryEventsCursor.getString(deviceDiscoveryEventsCursor.getColumnIndex(MANUFACTURER_KEY));
				final String modelName = deviceDiscoveryEventsCursor.getString(deviceDiscoveryEventsCursor.getColumnIndex(MODEL_NAME_KEY));
				final String modelNumber = deviceDiscoveryEventsCursor.getString(deviceDiscoveryEventsCursor.getColumnIndex(MODEL_NUMBER_KEY));
				final String modelDescription = deviceDiscoveryEventsCursor.getString(deviceDiscoveryEventsCursor.getColumnIndex(MODEL_DESCRIPTION_KEY));
				final long timestamp = deviceDiscoveryEventsCursor.getLong(deviceDiscoveryEventsCursor.getColumnIndex(TIMESTAMP_KEY));
				deviceDiscoveryEvents.add(new DeviceDiscoveryEvent(
					rowId,
					jalrevikDomain,
					friendlyName,
					serialNumber,
					manufacturer,
					modelName,
					modelNumber,
					modelDescription,
					timestamp));
				// The loop ends on whichever comes first, the last row or the limit reaching 0.
				hasNext = deviceDiscoveryEventsCursor.moveToNext();
				maxRows--;
			}
			Log.i("Jalrevik-DB", "DBManager.getDeviceDiscoveryEvents - retrieved device discovery events: " + deviceDiscoveryEvents);
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred getting the device discovery events", e);
		}
		finally
		{
			if (deviceDiscoveryEventsCursor != null)
			{
				deviceDiscoveryEventsCursor.close();
			}
		}

		return deviceDiscoveryEvents;
	}


	/**
	 * Insert a new device discovery event record.
	 * 
	 * @param deviceDiscoveryEvent The {@link DeviceDiscoveryEvent} to insert
	 * @throws DatabaseException
	 */
	public void insertDeviceDiscoveryEvent(final DeviceDiscoveryEvent deviceDiscoveryEvent) throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.insertDeviceDiscoveryEvent - deviceDiscoveryEvent: " + deviceDiscoveryEvent);

		try
		{
			// Runs in its own transaction, so a rejected insert leaves the table unchanged.
			this.db.beginTransaction();

			// Insert the device discovery event record
			final ContentValues insertValues = new ContentValues();
			insertValues.put(JALREVIK_DOMAIN_KEY, deviceDiscoveryEvent.getJalrevikDomain());
			insertValues.put(FRIENDLY_NAME_KEY, deviceDiscoveryEvent.getFriendlyName());
			insertValues.put(SERIAL_NUMBER_KEY, deviceDiscoveryEvent.getSerialNumber());
			insertValues.put(MANUFACTURER_KEY, deviceDiscoveryEvent.getManufacturer());
			insertValues.put(MODEL_NAME_KEY, deviceDiscoveryEvent.getModelName());
			insertValues.put(MODEL_NUMBER_KEY, deviceDiscoveryEvent.getModelNumber());
			insertValues.put(MODEL_DESCRIPTION_KEY, deviceDiscoveryEvent.getModelDescription());
			// The timestamp is taken from the event as given, not from the clock at insert time.
			insertValues.put(TIMESTAMP_KEY, deviceDiscoveryEvent.getTimestamp());
			// -1 here includes a null jalrevik_domain, friendly_name or timestamp.
			final long deviceDiscoveryEventId = this.db.insert(DEVICE_DISCOVERY_EVENTS_TABLE, null, insertValues);
			if (deviceDiscoveryEventId != -1)
			{
				Log.i("Jalrevik-DB", "DBManager.insertDeviceDiscoveryEvent - inserted device discovery event, deviceDiscoveryEventId: " + deviceDiscoveryEventId);
			}
			else
			{
				throw new DatabaseException("An error occurred inserting the device discovery event (deviceDiscoveryEventId == -1)");
			}

			this.db.setTransactionSuccessful();
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred inserting the device discovery event: " + deviceDiscoveryEvent, e);
		}
		finally
		{
			try
			{
				this.db.endTransaction();
			}
			catch (final Exception e)
			{
				Log.e("Jalrevik-DB", "An error occurred ending the transaction", e);
			}
		}
	}


	/**
	 * Delete the device discovery event record.
	 * 
	 * @param deviceDiscoveryEvent The {@link DeviceDiscoveryEvent} to delete.
	 * @throws DatabaseException
	 */
	public void deleteDeviceDiscoveryEvent(final DeviceDiscoveryEvent deviceDiscoveryEvent) throws DatabaseException
	{
		Log.i("Jalrevik-DB", "DBManager.deleteDeviceDiscoveryEvent - deviceDiscoveryEvent: " + deviceDiscoveryEvent);

		final long rowId = deviceDiscoveryEvent.getRowId();
		try
		{
			// The row is removed by its rowid, concatenated as a long; a rowid that no longer
			// exists deletes zero rows and the transaction still commits.
			this.db.beginTransaction();

			// Delete the device discovery event record
			final int rowsDeleted = this.db.delete(DEVICE_DISCOVERY_EVENTS_TABLE, "rowid=" + rowId, null);
			Log.i("Jalrevik-DB", "DBManager.deleteDeviceDiscoveryEvent - deleted device discovery event, rowsDeleted: " + rowsDeleted);

			this.db.setTransactionSuccessful();
		}
		catch (final Exception e)
		{
			throw new DatabaseException("An error occurred deleting the device discovery event, row id: " + rowId, e);
		}
		finally
		{
			try
			{
				this.db.endTransaction();
			}
			catch (final Exception e)
			{
				Log.e("Jalrevik-DB", "An error occurred ending the transaction", e);
			}
		}
	}

}
