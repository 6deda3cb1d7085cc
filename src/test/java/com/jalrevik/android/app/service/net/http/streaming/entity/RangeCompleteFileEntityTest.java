/*
 * Writes a file of 100000 patterned bytes and builds a RangeCompleteFileEntity for 60000 bytes
 * starting at offset 1000. It then drives the entity's produceContent into a length-delimited
 * encoder over an in-memory channel until the encoder reports completion. The bytes sent must
 * equal exactly that slice of the file.
 */
package com.jalrevik.android.app.service.net.http.streaming.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.nio.codecs.LengthDelimitedEncoder;
import org.apache.http.impl.nio.reactor.SessionOutputBufferImpl;
import org.apache.http.nio.ContentEncoder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A range of a file is sent as exactly the bytes of that range, and the encoder is completed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RangeCompleteFileEntityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void rangeRequestGivesTheBytesOfTheRange() throws Exception {
		// (byte)(i * 7) makes neighbouring bytes differ, so an offset error shows; byte 1000 holds
		// 7000 mod 256 = 88.
		byte[] content = new byte[100000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 7);
		}
		File file = folder.newFile("media.mp3");
		Files.write(file.toPath(), content);

		// as the server answers "Range: bytes=1000-60999": 206 with 60000 bytes from byte 1000
		RangeCompleteFileEntity entity = new RangeCompleteFileEntity(1, file, "audio/mpeg", 1000, 60000);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		WritableByteChannel channel = Channels.newChannel(sent);
		// The encoder is limited to the entity's content length, 60000 here, and counts as
		// complete only once exactly that many bytes are written.
		ContentEncoder encoder = new LengthDelimitedEncoder(channel, new SessionOutputBufferImpl(1024, 256),
				new HttpTransportMetricsImpl(), entity.getContentLength());
		// produceContent may write only part of the range per call, so it is called until
		// completion. The cap of 1000 calls ends the loop for a stalled entity, which then fails
		// the assertion below.
		for (int i = 0; i < 1000 && !encoder.isCompleted(); i++) {
			entity.produceContent(encoder, null);
		}

		assertTrue(encoder.isCompleted());
		assertArrayEquals(Arrays.copyOfRange(content, 1000, 61000), sent.toByteArray());
	}
}
