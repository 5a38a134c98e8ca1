/*
 * Appends a crash stack trace to a text log file and dumps the system log into the same file name
 * on the removable card. writeLog hands doWriteLog to AllOutputPathsElementWriter, then calls it
 * once more directly for the removable card path.
 */
package com.android.BuergerBus.fileOperations;

import android.util.Log;

import com.android.BuergerBus.fileOperations.writer.AllOutputPathsElementWriter;
import com.android.BuergerBus.fileOperations.writer.ElementWriter;
import com.android.BuergerBus.util.ExternalSDCard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogFileOperations {
	
	private static final String LOG_FILE_NAME = "buerger_bus_crash_log.txt";

	private static final String TAG = "LogFileOperations";

	public static void writeLog(final String stacktrace) {
		AllOutputPathsElementWriter.write(new ElementWriter() {

			@Override
			public void execute(File outputPath) throws IOException {
				doWriteLog(stacktrace, outputPath);
			}
		});
		
		try {
			doWriteLog(stacktrace, new File(ExternalSDCard.getRemovableSDCardPath()));
		} catch (IOException e) {
			Log.e(TAG, "Could not write file " + e.getMessage());
		}
	}

	private static void doWriteLog(final String stacktrace, 
			File outputPath)
			throws IOException {
		if (outputPath.canWrite()) {
			// The logcat dump always targets the removable card path, whatever outputPath is. exec
			// starts a separate process and does not wait for it.
			Runtime.getRuntime().exec("logcat -d -f " + 
					ExternalSDCard.getRemovableSDCardPath() + "/" + LOG_FILE_NAME);

			File file = new File(outputPath,
					LOG_FILE_NAME);
			FileWriter writer = new FileWriter(file, true);

			BufferedWriter out = new BufferedWriter(writer);
			try {

			// A header line separates traces when several are appended to the same file.
			out.write("------- Stack Trace: \n");
			out.write(stacktrace);
			} finally {
				out.close();
			}
			writer.close();
		} else {
			Log.e(TAG, "No Permission to write to root: "
					+ outputPath);
		}
	}

	/**
	 * Writes the header with an empty trace, which still triggers the logcat dump.
	 */
	public static void writeLog() {
		writeLog("");
	}
}
