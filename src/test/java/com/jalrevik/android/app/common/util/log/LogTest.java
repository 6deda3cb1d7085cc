/*
 * Attaches the app's LoggingHandler, writes lines through Log, and reads them back from gzip
 * copies of the log file made with copyTo. The handler writes from a queue, so each copy first
 * waits until the queue size that toString reports reaches zero. After the first handler is shut
 * down, a line is logged while no handler is attached. A second handler then gets a line of its
 * own, and that handler's file must hold only the second line.
 */
package com.jalrevik.android.app.common.util.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Log lines reach the attached logging handler (and so the log file) until the handler is shut down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogTest {

	/**
	 * Kept in a field so tearDown can shut the handler down even when an assertion fails partway
	 * through.
	 */
	private LoggingHandler handler;

	@After
	public void tearDown() {
		if (handler != null) {
			handler.shutdown();
		}
	}

	@Test
	public void logLinesReachTheLoggingHandlerUntilShutdown() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application context = RuntimeEnvironment.getApplication();
		handler = LoggingHandler.getInstance(context);

		Log.w("Test-Tag", "first line for the file");
		File copy = copyWhenWritten(context, "copy1.gz");
		String text = readGzip(copy);
		assertTrue(text, text.contains("W/Test-Tag"));
		assertTrue(text, text.contains("first line for the file"));

		handler.shutdown();
		// Cleared before the next getInstance so that, if that call throws, tearDown does not shut
		// down the already closed handler a second time.
		handler = null;
		Log.e("Test-Tag", "line after shutdown");
		handler = LoggingHandler.getInstance(context);
		Log.i("Test-Tag", "line of the new handler");
		String newText = readGzip(copyWhenWritten(context, "copy2.gz"));
		assertFalse(newText, newText.contains("line after shutdown"));
		assertTrue(newText, newText.contains("line of the new handler"));
	}

	/**
	 * The file logger writes from its own queue; copyTo drops entries still queued, so wait until the queue is empty.
	 */
	private File copyWhenWritten(Application context, String name) throws Exception {
		// Polls at most 100 times at 50 ms each, about five seconds; if the queue never empties,
		// the copy is still taken and the assertions report what is missing.
		for (int i = 0; i < 100 && !handler.toString().contains("logEntryQueue.size()=0"); i++) {
			Thread.sleep(50);
		}
		File copy = new File(context.getCacheDir(), name);
		handler.copyTo(copy);
		return copy;
	}

	private static String readGzip(File file) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
			in.transferTo(out);
		}
		return out.toString("UTF-8");
	}
}
