package com.jalrevik.android.app.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The URLs the phone's media are published and played under (/android/TYPE/HASH/NAME on the app's HTTP server) and
 * their way back to the file: a name without a known extension gets ".jpg" for the players and loses it again; a URL
 * the app never made finds no file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaFileUrlsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aFileUrlLeadsBackToItsFileAndAnUnknownOneToNone() throws Exception {
        File dir = Files.createTempDirectory("Music dir").toFile();
        File song = new File(dir, "Song one.wav");
        File photo = new File(dir, "IMG_0001");
        Files.write(song.toPath(), new byte[] {1});
        Files.write(photo.toPath(), new byte[] {2});

        String songUrl = MediaUtils.generateMediaUrlFromMediaFile(context, "127.1.0.1", 3470, MediaUtils.MEDIA_TYPE_MUSIC,
                song.getPath());
        assertTrue(songUrl, songUrl.matches("http://127\\.1\\.0\\.1:3470/android/music/-?\\d+/Song%20one\\.wav"));
        assertEquals(song, MediaUtils.generateMediaFileFromMediaUrl(context, songUrl));

        String photoUrl = MediaUtils.generateMediaUrlFromMediaFile(context, "127.1.0.1", 3470, MediaUtils.MEDIA_TYPE_PHOTO,
                photo.getPath());
        assertTrue(photoUrl, photoUrl.endsWith("/IMG_0001.jpg"));
        assertEquals(photo, MediaUtils.generateMediaFileFromMediaUrl(context, photoUrl));

        assertNull(MediaUtils.generateMediaFileFromMediaUrl(context, "http://127.1.0.1:3470/android/music/42/Song%20one.wav"));
    }
}
