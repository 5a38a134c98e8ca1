/*
 * Writes crash diagnostics to a text file on the removable SD card: a dump of the system log
 * followed by an appended stack trace.
 */
package com.android.BuergerBus;

import android.util.Log;

import com.android.BuergerBus.util.ExternalSDCard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogFileOperations {
	private static final String TAG = "LogFileOperations";
	private static final String LOG_FILE_NAME = "buerger_bus_crash_log.txt";
	
	public static void writeLog(String stacktrace) {
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			if (root.canWrite()){
				
				// exec starts logcat with -d, which dumps the current buffer to the file and
				// exits; exec does not wait for that process, so its output and the append below
				// run concurrently.
				Runtime.getRuntime().exec("logcat -d -f " + ExternalSDCard.getRemovableSDCardPath() + "/" + LOG_FILE_NAME);
				File file = new File(root, LOG_FILE_NAME);
				FileWriter writer = new FileWriter(file,true);
				BufferedWriter out = new BufferedWriter(writer);
				out.write("------- Stack Trace: \n");
				out.write(stacktrace);
				out.close();
				writer.close();
			} else {
				Log.e(TAG, "No Permission to write to root: " + root);
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not write file " + e.getMessage());
		}
	}
	
	public static void writeLog() {
		writeLog("");
	}
}
