package com.jalrevik.android.app.common.util.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

/**
 * A file logger that writes to file, using a blocking queue and a separate writer thread (to avoid
 * blocking client code).
 */
public final class FileLogger {

	// log fields
	private File logFile;

	// etc
	private Thread workerThread;
	private volatile boolean isRunning;
	private BlockingQueue<LogEntry> logEntryQueue;
	private volatile CountDownLatch latch;

	// private constants
	private static final int MAX_QUEUE_SIZE = 30;
	/**
	 * Shutdown marker that the worker recognises by message text, so a client message with exactly
	 * this text is never written to the file either.
	 */
	private static final String SHUTDOWN_QUEUE_MSG = "***SHUTDOWN_QUEUE_NOW***";

	// date formatters
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd HH:mm:ss:SSSS");

	/**
	 * Instantiates a new file logger.
	 * 
	 * @param logFile File the file to write to
	 */
	FileLogger(File logFile) {
		this.logFile = logFile;
		// Fixed capacity of 30 entries. Once it is full, println drops new entries instead of
		// waiting.
		this.logEntryQueue = new ArrayBlockingQueue<LogEntry>(MAX_QUEUE_SIZE);
		android.util.Log.i("Jalrevik-Common", "FileLogger.constructor - logFile: " + logFile + ", MAX_QUEUE_SIZE: " + MAX_QUEUE_SIZE);
	}

	/**
	 * Starts the logging thread.
	 */
	synchronized void start() {
		if (!isRunning) {
			// set the state before the thread starts, so the thread sees it running and the latch exists
			this.isRunning = true;
			this.latch = new CountDownLatch(1);
			this.workerThread = new Thread(new WriteToFileThread());
			// Daemon, so a logger that is still running does not keep the process alive.
			this.workerThread.setDaemon(true);
			this.workerThread.start();
			android.util.Log.i("Jalrevik-Common", "FileLogger.start - starting thread...");
		}
	}

	/**
	 * Stops the logging thread, dropping any queued entries, and waits for the thread to finish.
	 */
	synchronized void stop() {
		if (isRunning) {
			this.isRunning = false; // this must be done so that file writer thread does exit, otherwise it will block on the take indefinitely
			LogEntry shutdownLogEntry = new LogEntry(-1, null, SHUTDOWN_QUEUE_MSG, null);
			// Pending entries are discarded. println shares this monitor, so nothing can refill
			// the queue here, and the put below always finds space.
			this.logEntryQueue.clear();
			try {
				this.logEntryQueue.put(shutdownLogEntry);
			}
			catch (InterruptedException e) {
				// don't print anything to log, we know of this condition, and it should never affect the end user
			}
			// The marker or this interrupt ends a pending take. The loop then sees isRunning false
			// and exits.
			this.workerThread.interrupt();
			try {
				// Returns only after the worker's finally block has closed the stream, so the file
				// is complete when stop returns.
				this.latch.await();
			}
			catch (InterruptedException e) {
				// don't print anything to log, we know of this condition, and it should never affect the end user
			}
			this.latch = null;
			android.util.Log.i("Jalrevik-Common", "FileLogger.stop - stopped thread");
		}
	}

	/**
	 * Returns true if this instance is running.
	 *
	 * @return boolean true if this instance is running
	 */
	boolean isRunning() {
		return this.isRunning;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "[logFile=" + this.logFile + ",logEntryQueue.size()=" + logEntryQueue.size() + ",MAX_QUEUE_SIZE=" + MAX_QUEUE_SIZE + ",isRunning=" + this.isRunning + "]";
	}

	/**
	 * Prints the message to the log file.
	 *
	 * @param priority int priority
	 * @param tag String tag
	 * @param msg String msg
	 * @param t the t Throwable
	 */
	synchronized void println(int priority, String tag, String msg, Throwable t) {
		// Unlike put, offer never blocks the caller.
		LogEntry logEntry = new LogEntry(priority, tag, msg, t);
		// note - offer does not block, the file is written on the worker thread
		// so logging will be processed off the main callstack
		// if the queue is full because the file is too slow writing, then the log entry simply does not go through
		if (!this.logEntryQueue.offer(logEntry)) {
			android.util.Log.w("Jalrevik-Common", "FileLogger.println - no space on log entry queue to add log entry, status: "  + this);
		}
	}

	/**
	 * Each cause's trace is printed after the top-level trace. A cause equal to its own cause ends
	 * the walk.
	 */
	private String getStackTraceAsString(Throwable t) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		t.printStackTrace(printWriter);
		
		Throwable cause = t.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			if (!cause.equals(cause.getCause())) {
				cause = cause.getCause();
			}
			else {
				cause = null;
			}
		}
		
		return result.toString();
	}

	/**
	 * Nested class for log entries on the blocking queue.
	 *
	 */
	private class LogEntry {

		// data fields
		private int priority;
		private String tag;
		private String msg;
		private Throwable t;

		// private constructor, only instantiated in outer class
		private LogEntry(int priority, String tag, String msg, Throwable t) {
			this.priority = priority;
			this.tag = tag;
			this.msg = msg;
			this.t = t;
		}
	}

	private class WriteToFileThread implements Runnable {

		public void run() {
			GZIPOutputStream os = null;
			try {
				// always catch any inner loop exceptions to prevent those exiting (and stopping) thread
				Exception ex = null;
				try {
					android.util.Log.d("Jalrevik-Common", "FileLogger.WriteToFileThread.run - before main loop");
					// Append mode. Each start after a stop adds a new gzip member to the same
					// file.
					os = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(logFile, true)));
				}
				catch (Exception e) {
					android.util.Log.e("Jalrevik-Common", "An error occurred creating the log writer", e);
					// The finally block still clears isRunning and counts down the latch, so stop
					// does not hang.
					return;
				}
				// main loop
				while (isRunning) {
					try {
						LogEntry logEntry = null;
						logEntry = logEntryQueue.take();
						if (logEntry != null && os != null) {
							if (!logEntry.msg.equals(SHUTDOWN_QUEUE_MSG)) {
								StringBuffer buffy = new StringBuffer();
								Formatter formatter = new Formatter(buffy);
								// Milliseconds are padded to four digits, e.g. 42 ms gives "03-14
								// 09:05:07:0042".
								String dateStr = dateFormatter.format(new Date());
								// log entry
								String priorityStr = null;
								// Any other priority, such as -1 from copyTo, leaves priorityStr
								// null, which is written as "null".
								switch (logEntry.priority) {
									case android.util.Log.VERBOSE:
										priorityStr = "V";
										break;
									case android.util.Log.DEBUG:
										priorityStr = "D";
										break;
									case android.util.Log.INFO:
										priorityStr = "I";
										break;
									case android.util.Log.WARN:
										priorityStr = "W";
										break;
									case android.util.Log.ERROR:
										priorityStr = "E";
										break;
									case android.util.Log.ASSERT:
										priorityStr = "A";
										break;
								}
								// println
								formatter.format("%1$s: %2$s/%3$-20s: %4$s\n", dateStr, priorityStr, logEntry.tag, logEntry.msg);
								os.write(buffy.toString().getBytes());
								// stack trace, if necessary
								if (logEntry.t != null) {
									String stackTrace = getStackTraceAsString(logEntry.t);
									os.write(stackTrace.getBytes());
								}
								os.flush();
							}
						}
					}
					catch (Exception e) {
						try {
							android.util.Log.e("Jalrevik-Common", "An error occurred processing a log entry", e);
						}
						catch (Exception e2) {
							ex = e2;
							// Reached only when logcat itself throws; the loop stops and the
							// thread ends.
							break;
						}
					}
				}
				if (ex != null) {
					// this exception is something to do with LogCat, so log to main screen
					android.util.Log.e("Jalrevik-Common", "An error occurred creating the log writer", ex);
				}
				else {
					android.util.Log.d("Jalrevik-Common", "FileLogger.WriteToFileThread.run - after main loop");
				}
			}
			finally {
				if (os != null) {
					try {
						os.flush();
					}
					catch (IOException e) {
						// nothing to do here, can't recover
					}
					try {
						os.close();
					}
					catch (IOException e) {
						// nothing to do here, can't recover
					}
				}
				// when stop() method is being called from FileLogger, this finally block will make sure to reset isRunning flag and counts down the latch in the stop() method
				isRunning = false;
				if (latch != null) {
					latch.countDown();
				}
			}
		}
	}
}
