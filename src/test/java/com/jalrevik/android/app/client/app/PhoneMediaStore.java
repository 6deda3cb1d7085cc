/*
 * Serves a small, fixed media library to code under test as the phone's MediaStore. On creation it
 * writes tiny WAV, PNG and MP4 files under external storage and records each one as a row in an
 * in-memory SQLite database. The views over that database are what query() reads, through a route
 * table that maps each matched URI code to a table or view name. Each written file's path and
 * duration are also kept, so that open() can answer ShadowMediaPlayer. open() identifies a data
 * source by comparing its bytes with those files. Players registered through install() are tracked
 * for playing() and for video size callbacks.
 */
package com.jalrevik.android.app.client.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's MediaStore, which Robolectric has no provider for: a content provider for the "media" authority over
 * a small SQLite database of a few tiny generated files on the phone's external storage (three music tracks, three
 * photos in two albums with thumbnails, two videos). It answers the external volume's audio media, albums, artists,
 * genres and genre members, images and videos (with thumbnails), and single rows by id, with the caller's
 * projection, selection and sort order. {@link #install()} also lets the phone's MediaPlayer (Robolectric's
 * ShadowMediaPlayer) open these files, from their path or over HTTP, with each one's duration.
 */
public final class PhoneMediaStore extends ContentProvider {

    /**
     * Each code equals its route's position in the static block plus one, so reordering the routes
     * there changes which code a URI gets.
     */
    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ARTISTS = 4, GENRES = 5, MEMBERS = 6, IMAGES = 7,
            IMAGES_ID = 8, IMAGE_THUMBS = 9, VIDEO = 10, VIDEO_ID = 11, VIDEO_THUMBS = 12;
    /**
     * Starts with NO_MATCH, so a URI outside these routes matches as NO_MATCH and query returns
     * null.
     */
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Twelve routes fill slots 1 to 12, and slot 0 stays unused.
     */
    private static final String[] TABLES = new String[13];

    static {
        // Pairs of path pattern and table or view name, in the order of the codes above; for
        // example, the sixth pair gives MEMBERS the audio view, which query narrows by genre_id.
        String[][] routes = {{"audio/media", "audio"}, {"audio/media/#", "audio"}, {"audio/albums", "albums"},
                {"audio/artists", "artists"}, {"audio/genres", "genres"}, {"audio/genres/#/members", "audio"},
                {"images/media", "images"}, {"images/media/#", "images"}, {"images/thumbnails", "image_thumbs"},
                {"video/media", "video"}, {"video/media/#", "video"}, {"video/thumbnails", "video_thumbs"}};
        for (int i = 0; i < routes.length; i++) {
            URIS.addURI(MediaStore.AUTHORITY, "external/" + routes[i][0], i + 1);
            TABLES[i + 1] = routes[i][1];
        }
    }

    /** The files on the phone by path, with their duration in ms (0 for photos). */
    private final Map<String, Integer> durations = new LinkedHashMap<String, Integer>();
    /** The media players made on the phone, to tell them the size of the videos they open. */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
    private SQLiteDatabase db;
    private File storage;

    /**
     * Registers the phone's MediaStore for the "media" authority, writes its files, and lets the phone's media
     * player open them; the phone's external storage has 2 GB free.
     */
    public static PhoneMediaStore install() {
        // Must run before the provider is set up, so that code reading free space on external
        // storage sees these stats.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        PhoneMediaStore store = Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        // ShadowMediaPlayer asks open() for the duration of every data source a player is given.
        ShadowMediaPlayer.setMediaInfoProvider(store::open);
        // Records every player created from now on, which is the only way sizeVideo and playing()
        // find them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> store.players.add(player));
        return store;
    }

    @Override
    public boolean onCreate() {
        storage = Environment.getExternalStorageDirectory();
        // A null path gives an in-memory database, so each install starts from the same rows.
        db = SQLiteDatabase.create(null);
        // Columns declared without a type keep the strings row() stores; audio, image and video
        // rows share this one table and differ by media_type.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, " + MediaColumns.DATA + ", "
                + MediaColumns.DISPLAY_NAME + ", " + MediaColumns.TITLE + ", " + MediaColumns.MIME_TYPE + ", "
                + MediaColumns.SIZE + " INTEGER, " + MediaColumns.DURATION + " INTEGER, " + Audio.Media.ARTIST + ", "
                + Audio.Media.ARTIST_ID + " INTEGER, " + Audio.Media.ARTIST_KEY + ", " + Audio.Media.ALBUM + ", "
                + Audio.Media.ALBUM_ID + " INTEGER, " + Audio.Media.ALBUM_KEY + ", album_art, "
                + Audio.Media.TRACK + " INTEGER, " + Audio.Media.YEAR + " INTEGER, " + Audio.Media.IS_MUSIC
                + " INTEGER, genre_id INTEGER, " + Images.Media.BUCKET_ID + ", " + Images.Media.BUCKET_DISPLAY_NAME
                + ", " + Images.Media.DATE_TAKEN + " INTEGER, " + Images.Media.DESCRIPTION + ")");
        // query reads the audio, images and video routes from these views rather than from files.
        db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
        db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        // MAX picks the cover of an album's tracks when one has it; First Light gets two songs and
        // its cover, Dark Side one song and a null cover.
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, album_key, MAX(album_art) AS "
                + Audio.Albums.ALBUM_ART + ", COUNT(*) AS " + Audio.Albums.NUMBER_OF_SONGS + " FROM audio GROUP BY album_id");
        // Ann counts two tracks on one album, and Bob and Co one track on one album.
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, COUNT(*) AS "
                + Audio.Artists.NUMBER_OF_TRACKS + ", COUNT(DISTINCT album_id) AS " + Audio.Artists.NUMBER_OF_ALBUMS
                + " FROM audio GROUP BY artist_id");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, " + Audio.Genres.NAME + ")");
        db.execSQL("CREATE TABLE image_thumbs (_id INTEGER PRIMARY KEY, " + Images.Thumbnails.IMAGE_ID + " INTEGER, "
                + Images.Thumbnails.DATA + ")");
        db.execSQL("CREATE TABLE video_thumbs (_id INTEGER PRIMARY KEY, " + Video.Thumbnails.VIDEO_ID + " INTEGER, "
                + Video.Thumbnails.DATA + ")");
        try {
            // These ids are the genre numbers the audio rows below carry in genre_id.
            db.execSQL("INSERT INTO genres VALUES (1, 'Jazz'), (2, 'Rock')");
            // One cover file is written, and both First Light tracks store its path.
            String cover = image("Music/.art/first-light.png", 48, 48, Color.ORANGE);
            audio(1, "Morning", "Ann", 1, "First Light", 1, 1, cover, 2000);
            audio(2, "Noon", "Ann", 1, "First Light", 2, 1, cover, 3000);
            audio(3, "Night", "Bob and Co", 2, "Dark Side", 1, 2, null, 2000);
            photo(4, "Beach", "Holiday", Color.BLUE);
            photo(5, "Cat", "Camera", Color.GRAY);
            photo(6, "Dog", "Camera", Color.GREEN);
            video(7, "Clip", 3000);
            video(8, "Waves", 4000);
        } catch (IOException e) {
            // onCreate cannot throw a checked exception, so a failed file write stops setup here.
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** A track; each artist here has one album, under the artist's number. */
    private void audio(long id, String title, String artist, long artistId, String album, int track, int genre,
            String cover, int millis) throws IOException {
        // The file length follows the duration: 2000 ms gives 4000 samples plus a 44-byte header,
        // 4044 bytes.
        File file = write("Music/" + title + ".wav", wav(millis));
        // The trailing arguments are column and value pairs; the album id reuses the artist id.
        row(id, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, file, title, "audio/x-wav", millis,
                Audio.Media.ARTIST, artist, Audio.Media.ARTIST_ID, artistId, Audio.Media.ARTIST_KEY, artist.toLowerCase(),
                Audio.Media.ALBUM, album, Audio.Media.ALBUM_ID, artistId, Audio.Media.ALBUM_KEY, album.toLowerCase(),
                "album_art", cover, Audio.Media.TRACK, track, Audio.Media.YEAR, 2020, Audio.Media.IS_MUSIC, 1,
                "genre_id", genre);
    }

    private void photo(long id, String title, String bucket, Color colour) throws IOException {
        // image() returns an absolute path, which is wrapped back into a File so row() can read
        // its name and length.
        File file = new File(image("DCIM/" + bucket + "/" + title + ".png", 64, 48, colour));
        // The bucket id is the string hash of the bucket name, so Cat and Dog share one Camera
        // bucket; adding the id to the date gives each photo a distinct time.
        row(id, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, file, title, "image/png", 0,
                Images.Media.BUCKET_ID, String.valueOf(bucket.hashCode()), Images.Media.BUCKET_DISPLAY_NAME, bucket,
                Images.Media.DATE_TAKEN, 1600000000000L + id);
        ContentValues thumb = new ContentValues();
        thumb.put(Images.Thumbnails.IMAGE_ID, id);
        // A 16x12 thumbnail in the same colour, linked to its photo by IMAGE_ID.
        thumb.put(Images.Thumbnails.DATA, image("DCIM/.thumbnails/" + id + ".png", 16, 12, colour));
        db.insert("image_thumbs", null, thumb);
    }

    private void video(long id, String title, int millis) throws IOException {
        // The payload contains the title, so each video's bytes differ and open() can tell them
        // apart.
        File file = write("Movies/" + title + ".mp4", mp4(title));
        row(id, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, file, title, "video/mp4", millis,
                Video.Media.ALBUM, "Movies", Video.Media.ARTIST, "Ann", Video.Media.BUCKET_ID, "Movies".hashCode(),
                Video.Media.BUCKET_DISPLAY_NAME, "Movies", Video.Media.DATE_TAKEN, 1600000000000L + id,
                Video.Media.DESCRIPTION, "A clip of " + title.toLowerCase());
        ContentValues thumb = new ContentValues();
        thumb.put(Video.Thumbnails.VIDEO_ID, id);
        thumb.put(Video.Thumbnails.DATA, image("Movies/.thumbnails/" + id + ".png", 16, 12, Color.RED));
        db.insert("video_thumbs", null, thumb);
    }

    /**
     * Values are stored as strings, except null, which stays null; columns must hold an even
     * number of items, or reading columns[i + 1] throws.
     */
    private void row(long id, int type, File file, String title, String mimeType, int millis, Object... columns) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("media_type", type);
        values.put(MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaColumns.TITLE, title);
        values.put(MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaColumns.SIZE, file.length());
        values.put(MediaColumns.DURATION, millis);
        for (int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], columns[i + 1] == null ? null : String.valueOf(columns[i + 1]));
        }
        db.insert("files", null, values);
        // Photos are recorded with duration 0, so open() also recognises them.
        durations.put(file.getAbsolutePath(), millis);
    }

    private File write(String path, byte[] bytes) throws IOException {
        File file = new File(storage, path);
        // Creates the parent folders as needed; Files.write replaces an existing file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private String image(String path, int width, int height, Color colour) throws IOException {
        // A solid single-colour PNG, written as a file, whose absolute path is returned.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(colour);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return write(path, png.toByteArray()).getAbsolutePath();
    }

    /** A mono 8-bit PCM WAV file of a 440 Hz tone at 2000 samples a second. */
    private static byte[] wav(int millis) {
        // At 2000 samples a second, each millisecond is two one-byte samples.
        int samples = millis * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the total length minus 8; the format chunk declares PCM, one channel,
        // 2000 Hz, a byte rate of 2000, one-byte blocks and 8 bits.
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(2000).putInt(2000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            // 8-bit PCM is unsigned around 128, and an amplitude of 100 keeps every sample between
            // 28 and 228.
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 2000.0)));
        }
        return wav.array();
    }

    /** An MP4 file's outline: its ftyp box and a small mdat box. */
    private static byte[] mp4(String title) {
        // "frames of Clip" is 14 bytes, so its payload is 1400 bytes.
        byte[] data = ("frames of " + title).repeat(100).getBytes();
        ByteBuffer mp4 = ByteBuffer.allocate(24 + 8 + data.length);
        // 24 bytes: size, "ftyp", major brand, minor version 0x200, then two compatible brands.
        mp4.putInt(24).put("ftypisom".getBytes()).putInt(0x200).put("isommp41".getBytes());
        mp4.putInt(8 + data.length).put("mdat".getBytes()).put(data);
        return mp4.array();
    }

    /** What the phone's media player finds when it opens a data source: a file here, or the bytes of a URL. */
    private ShadowMediaPlayer.MediaInfo open(DataSource source) {
        // The DataSource's private dataSource field holds the string it was built from, either a
        // path or a URL.
        String location = ReflectionHelpers.getField(source, "dataSource");
        try {
            byte[] bytes;
            if (location.startsWith("http://")) {
                try (InputStream in = new URL(location).openStream()) {
                    bytes = in.readAllBytes();
                }
            } else {
                bytes = Files.readAllBytes(new File(location.replaceFirst("^file://", "")).toPath());
            }
            // The first stored file with equal bytes wins, so a URL serving a phone file's exact
            // bytes gets that file's duration.
            for (Map.Entry<String, Integer> file : durations.entrySet()) {
                if (Arrays.equals(bytes, Files.readAllBytes(new File(file.getKey()).toPath()))) {
                    if (file.getKey().endsWith(".mp4")) {
                        // Delayed on the main looper, so the size arrives only after the test
                        // advances the looper by 100 ms.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> sizeVideo(source), 100);
                    }
                    // The duration in ms, then a preparation delay of 100 ms.
                    return new ShadowMediaPlayer.MediaInfo(file.getValue(), 100);
                }
            }
        } catch (IOException e) {
            // not a medium of this phone
        }
        // Unreadable sources and bytes that match no file both end here.
        return null;
    }

    /** Tells the media players that opened the video its size (64x48), as the phone's decoder does once it knows it. */
    private void sizeVideo(DataSource source) {
        for (MediaPlayer player : players) {
            // MediaPlayer keeps its listener in a private field, so it is read by reflection;
            // players without a listener are skipped.
            MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
            // Only players whose data source equals the one opened are told the size.
            if (source.equals(Shadow.<ShadowMediaPlayer>extract(player).getDataSource()) && listener != null) {
                listener.onVideoSizeChanged(player, 64, 48);
            }
        }
    }

    /** What a media player of the phone is playing now (a file or URL, as it was opened), or null. */
    public String playing() {
        // Players are checked in creation order, and the first one really playing wins.
        for (MediaPlayer player : players) {
            ShadowMediaPlayer shadow = Shadow.extract(player);
            if (shadow.isReallyPlaying()) {
                return ReflectionHelpers.getField(shadow.getDataSource(), "dataSource");
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = URIS.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }
        List<String> args = new ArrayList<String>();
        String where = selection;
        // For single rows and genre members, the id from the URI is bound to the first
        // placeholder, ahead of the caller's arguments, and the caller's selection is
        // parenthesised so an OR in it cannot widen the match.
        if (match == AUDIO_ID || match == IMAGES_ID || match == VIDEO_ID || match == MEMBERS) {
            String key = match == MEMBERS ? "genre_id" : "_id";
            args.add(match == MEMBERS ? uri.getPathSegments().get(3) : uri.getLastPathSegment());
            where = key + " = ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        // An empty selection becomes null, so all rows of the table or view are returned.
        return db.query(TABLES[match], projection, where == null || where.isEmpty() ? null : where,
                args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        int match = URIS.match(uri);
        // Only single-row URIs have a type: images/media/5 gives image/png, and an unknown id or
        // any other URI gives null.
        Cursor row = match == AUDIO_ID || match == IMAGES_ID || match == VIDEO_ID
                ? query(uri, new String[] {MediaColumns.MIME_TYPE}, null, null, null) : null;
        try {
            return row != null && row.moveToFirst() ? row.getString(0) : null;
        } finally {
            if (row != null) {
                row.close();
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The rows are fixed by onCreate, so every write operation fails.
        throw new UnsupportedOperationException("the phone's media store is read-only here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the phone's media store is read-only here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the phone's media store is read-only here");
    }
}
