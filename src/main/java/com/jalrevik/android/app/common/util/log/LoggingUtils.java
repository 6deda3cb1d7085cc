package com.jalrevik.android.app.common.util.log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.net.JalrevikNetworkManager;
import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.ConfigUtils;
import com.jalrevik.android.app.common.util.FileUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility methods for logging sending.
 */
public final class LoggingUtils {

	// private constants
	private static final String MASTER_LOG_FILENAME = "master-log.txt.gzip";
	private static final String JALREVIK_APP_LOG_FILENAME = "jalrevik-app-log.txt.gzip";
	private static final String ROOT_EXPORT_DIR = "jalrevik-qca" + File.separator + "export";

	// date formatters
	private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSS");

	/**
	 * Instantiates a new logging utils.
	 */
	private LoggingUtils() {
		// nothing to do here
	}

	/**
	 * Sends the application logs.
	 *
	 * @param context the context
	 */
	public static void sendLogs(final Context context) {
		// Network fetch, file copy and zipping block, so they run off the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// get dir name
					File rootExportDir = AndroidUtils.createExternalStorageDirectory(context, ROOT_EXPORT_DIR);
					
					// delete old files in export dir
					FileUtils.deleteDirContents(rootExportDir);
					
					// create a subdirectory for this export
					long timestamp = System.currentTimeMillis();
					// The same timestamp names this folder and the zip, and appears in the email
					// body.
					File logsDir = AndroidUtils.createExternalStorageDirectory(context, ROOT_EXPORT_DIR + File.separator + "jalrevik-logs-" + timestamp);
					
					// master log
					File masterLogFile = new File(logsDir, MASTER_LOG_FILENAME);
					try {
						// May leave no file when the network client is down or returns no bytes,
						// so existence is checked next.
						createMasterLogFile(context, masterLogFile); // this method obtains the master log zip via the network manager
						if (masterLogFile == null || !masterLogFile.exists()) {
							Log.w("Jalrevik-Common", "LoggingUtils.sendLogs - masterLogFile doesn't exist, masterLogFile: " + masterLogFile);
						}
						else {
							Log.d("Jalrevik-Common", "LoggingUtils.sendLogs - masterLogFile.length(): " + masterLogFile.length());
						}
					}
					catch (Exception e) {
						Log.e("Jalrevik-Common", "An error occurred processing the zipped master log", e);
					}
					
					// copy the Jalrevik log file
					File jalrevikAppLogFile = new File(logsDir, JALREVIK_APP_LOG_FILENAME);
					try {
						// Assumes the application context is a CoreManager. Failures here are
						// caught below and only skip the app log.
						LoggingHandler loggingHandler = ((CoreManager)context.getApplicationContext()).getLoggingHandler();
						if (loggingHandler != null) {
							// copyTo pauses the app logger, so entries queued at this moment are
							// lost.
							loggingHandler.copyTo(jalrevikAppLogFile);
						}
						if (!jalrevikAppLogFile.exists()) {
							Log.w("Jalrevik-Common", "LoggingUtils.sendLogs - jalrevikAppLogFile doesn't exist, jalrevikAppLogFile: " + jalrevikAppLogFile);
						}
						else {
							Log.d("Jalrevik-Common", "LoggingUtils.sendLogs - jalrevikAppLogFile.length(): " + jalrevikAppLogFile.length());
						}
					}
					catch (Exception e) {
						Log.e("Jalrevik-Common", "An error occurred copying the Jalrevik app log", e);
					}
					
					// check some logs were actually assembled
					if (!jalrevikAppLogFile.exists() && (masterLogFile == null || !masterLogFile.exists())) {
						Log.w("Jalrevik-Common", "LoggingUtils.sendLogs - nothing to send, aborting");
						ToastUtils.showToastShort(3, context, context.getString(R.string.support_no_logs_to_send_text));
					}
					else {
						sendEmail(context, timestamp, rootExportDir, logsDir);
					}
				}
				catch (Exception e) {
					Log.e("Jalrevik-Common", "An error occurred trying to process and send the logs", e);
				}
			}
		}).start();
	}

	/**
	 * Send email attached the required log files.
	 * 
	 * @param context the context
	 * @param timestamp long
	 * @param rootExportDir the root export directory
	 * @param logsDir the logs directory
	 * @throws Exception the exception
	 */
	private static void sendEmail(Context context, long timestamp, File rootExportDir, File logsDir) throws Exception {
		Log.i("Jalrevik-Common", "LoggingUtils.sendEmail - rootExportDir: " + rootExportDir + ", logsDir: " + logsDir);
		
		// create intent
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	
		// This MIME type limits the chooser to email-capable apps.
		emailIntent.setType("message/rfc822");
		
		String supportEmailTo = ConfigUtils.getSupportEmailTo(context, "support@mail.example");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {supportEmailTo});
		Log.i("Jalrevik-Common", "LoggingUtils.sendEmail - supportEmailTo: " + supportEmailTo);
		
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Jalrevik app logs");

		StringBuilder buffy = new StringBuilder();
		
		// add additional comments section
		buffy.append(context.getString(R.string.support_additional_comments_text) + "\n\n\n\n\n\n");
		
		// add technical details header
		buffy.append(context.getString(R.string.technical_information_text) + "\n");

		// add timestamp
		buffy.append("Timestamp: " + formatter.format(new Date(timestamp)) + "\n");
		
		// version and device info
		buffy.append("Version info: " + AndroidUtils.getVersionInfo(context) + "\n");
		buffy.append("Device info: " + AndroidUtils.getDeviceInfo(context) + "\n");
		
		// Account details are added only once credentials are validated.
		if (PreferencesUtils.isCredentialsValidated(context)) {
			// user name
			buffy.append("User name: " + PreferencesUtils.getUserName(context) + "\n");

			// email address
			buffy.append("Email address: " + PreferencesUtils.getEmailAddress(context) + "\n");

			// place name
			buffy.append("Place name: " + PreferencesUtils.getPlaceName(context) + "\n");

			// domain id
			buffy.append("Domain id: " + PreferencesUtils.getDomainId(context) + "\n");
		}
		else {
			// credentials not validated yet
			buffy.append("User not registered/logged in" + "\n");
		}

		String message = buffy.toString();
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		
		// The zip lives in the parent export folder, so zipping logsDir never includes the zip
		// itself.
		File zipFile = new File(rootExportDir, "jalrevik-logs-" + timestamp + ".zip");
		FileUtils.zipDir(logsDir, zipFile);
		
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(zipFile));
	
		context.startActivity(emailIntent);
	}

	/**
	 * Obtains the master log zip bytes via the network manager and writes them to the given file.
	 * 
	 * @param context the context
	 * @param masterLogFile File the file to write to
	 * @throws Exception the exception
	 */
	private static void createMasterLogFile(Context context, File masterLogFile) throws Exception {
		Log.i("Jalrevik-Common", "LoggingUtils.createMasterLogFile - masterLogFile: " + masterLogFile);
		
		// get the bytes via the network client
		JalrevikNetworkManager jalrevikNetworkManager = ((CoreManager)context.getApplicationContext()).getNetworkManager();
		// Without a running network client no master log file is created.
		if (jalrevikNetworkManager.isNetworkClientRunning()) {
			byte[] zipFileBytes = jalrevikNetworkManager.getMasterLogsZip();
			// write bytes to disk file - if bytes to write
			if (zipFileBytes != null && zipFileBytes.length > 0) {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(masterLogFile));
				try {
					bos.write(zipFileBytes);
				}
				finally {
					// Closing in finally releases the file handle even when the write fails.
					bos.close();
				}
			}
			else {
				Log.w("Jalrevik-Common", "LoggingUtils.createMasterLogFile - no bytes returned - nothing to write (in standalone mode?), aborting");
			}
		}
		else {
			Log.w("Jalrevik-Common", "LoggingUtils.createMasterLogFile - network client not running, aborting");
		}
	}
}
