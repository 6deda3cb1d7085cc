package com.jalrevik.android.app.common.util.log;

import android.content.Context;

import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.FileUtils;

import java.io.File;

/**
 * Main logging handler class (application singleton).
 */
public final class LoggingHandler {

	// private constants
	private static final String ROOT_LOGS_DIR = "jalrevik-qca" + File.separator + "logs";

	// log fields
	private File logFile;
	
	// etc
	private FileLogger fileLogger;
	
	// application context
	private Context context;
	
	// singleton
	private static volatile LoggingHandler inst;

	/**
	 *	Private constructor, use getInstance() static method to access.
	 * @param context the context
	 * 
	 * @throws Exception the exception
	 */
	private LoggingHandler(Context context) throws Exception {
		this.context = context;
		// The file must exist as a path before FileLogger gets it. If this throws, getInstance
		// leaves inst null.
		this.createLogFile();
		this.fileLogger = new FileLogger(this.logFile);
		this.fileLogger.start();
		// attach to Log
		Log.setLoggingHandler(this);
	}

	/**
	 * Call this before application end (ie on the onTerminate() call), this effectively stops the file logger, via the instance stop() method.
	 */
	public void shutdown() {
		// Detach first so no new entries reach a logger that is stopping.
		Log.resetLoggingHandler();
		if (fileLogger != null) {
			fileLogger.stop();
		}
		// The next getInstance builds a new handler, which deletes this run's log and starts a new
		// file.
		inst = null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "[logFile=" + logFile + ",fileLogger=" + fileLogger + "]";
	}

	/**
	 * Static method to obtain singular instance.
	 * 
	 * @param context the context
	 * @return the instance
	 * @throws Exception the exception
	 */
	public static LoggingHandler getInstance(Context context) throws Exception {
		if (inst == null) {
			synchronized(LoggingHandler.class) {
				// Checked again under the lock so racing callers create only one handler and clear
				// the log directory only once.
				if (inst == null) {
					inst = new LoggingHandler(context);
				}
			}
		}
		
		return inst;
	}
	
	public void println(int priority, String tag, String msg) {
		this.println(priority, tag, msg, null);
	}

	public void println(int priority, String tag, String msg, Throwable t) {
		if (fileLogger != null) {
			fileLogger.println(priority, tag, msg, t);
		}
	}

	/**
	 * Copies the currently working and active log to a file.
	 *
	 * @param copyLogFile File the file to copy to
	 * @throws Exception the exception
	 */
	public void copyTo(File copyLogFile) throws Exception {
		// stop the file logger so the log file is flushed and closed
		if (fileLogger != null) {
			// stop drops queued entries and closes the gzip stream, so the copy is a complete gzip
			// file.
			fileLogger.stop();
		}
		// copy the log
		try {
			FileUtils.copyFile(logFile, copyLogFile);
		} finally {
			// restart the file logger, appending to the same log file
			if (fileLogger != null) {
				// Reopens the same file in append mode, so later entries go into a new gzip member.
				fileLogger.start();
			}
		}
		// Priority -1 and a null tag are written as "null/null".
		this.println(-1, null, "*** COPIED LOG AND RESTARTING FILE LOGGER ***"); // log the restart to the log file
	}

	/**
	 * Creates the log file to write.  This is a private internal method called in the constructor.
	 * 
	 * @throws Exception the exception
	 */
	private void createLogFile() throws Exception {
		// get dir name
		File rootLogDir = AndroidUtils.createExternalStorageDirectory(context, ROOT_LOGS_DIR);
		
		// delete old files in log dir
		FileUtils.deleteDirContents(rootLogDir);
		
		// create new log file per instance run
		long timestamp = System.currentTimeMillis();
		// One file per handler, e.g. "jalrevik-log-1700000000000.txt.gzip".
		this.logFile = new File(rootLogDir, "jalrevik-log-" + timestamp  + ".txt.gzip");
		android.util.Log.d("Jalrevik-Common", "LoggingHandler.createLogFile - logFile: " + this.logFile);
	}
}
