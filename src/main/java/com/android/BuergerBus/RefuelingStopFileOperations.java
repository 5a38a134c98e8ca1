/*
 * Stores refueling stops as semicolon-separated lines in a CSV file on the removable SD card, and
 * reads them all back. Single and batch writes both append the line built by
 * RefuelingStopElement.getWriteString. Reading splits each line into seven fields and rebuilds an
 * element from them. The class holds no state, and each call resolves the card path again. Errors
 * are logged, never thrown, so callers cannot tell whether a write or read succeeded.
 */
package com.android.BuergerBus;

import android.util.Log;

import com.android.BuergerBus.util.ExternalSDCard;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RefuelingStopFileOperations {

	private static final String FILE_NAME = "buerger_bus_tankstopps.csv";
	private static final String TAG = "RefuelingStopFileOperations";

	/**
	 * Check if file exists.
	 * 
	 * @return true if file exists and can be read
	 */
	public static boolean checkFileExists() {
		File file = new File(
				ExternalSDCard.getRemovableSDCardPath() + "/" + FILE_NAME);

		return file.exists() && file.canRead();
	}

	/**
	 * Write refueling stop element to file.
	 * 
	 * @param refuelingStopElement
	 */
	public static void writeRefuelingStop(RefuelingStopElement refuelingStopElement) { 
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());

			if (root.canWrite()) {
				File csvfile = new File(root, FILE_NAME);
				// Passing true opens the file in append mode, so each call adds one line after the
				// existing stops; getWriteString ends with a newline, which keeps entries on
				// separate lines.
				FileWriter csvwriter = new FileWriter(csvfile, true);
				BufferedWriter out = new BufferedWriter(csvwriter);
				out.write(refuelingStopElement.getWriteString());
				out.close();
			} else {
				// Without write permission the element is dropped, and this log entry is the only
				// trace of it.
				Log.e(TAG, "No Permission to write to root: " + root);
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not write file " + e.getMessage());
		}
	}
	
	/**
	 * Append all given refueling stop elements to file.
	 * 
	 * @param refuelingStopElements
	 */
	public static void writeRefuelingStops(ArrayList<RefuelingStopElement> refuelingStopElements) { 
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());

			if (root.canWrite()) {
				File csvfile = new File(root, FILE_NAME);
				// This also appends, so writing back a list obtained from
				// readRefuelingStopElements adds a second copy of every stored line rather than
				// replacing them.
				FileWriter csvwriter = new FileWriter(csvfile, true);
				BufferedWriter out = new BufferedWriter(csvwriter);
				
				for (RefuelingStopElement refuelingStopElement : refuelingStopElements) {
					out.write(refuelingStopElement.getWriteString());
				}
				
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not write file " + e.getMessage());
		}
	}	

	/**
	 * Read all refueling stop elements from the refueling stop file to a list.
	 * 
	 * @return a list, containing all elements of the refueling stop file, cannot be null!
	 */
	public static ArrayList<RefuelingStopElement> readRefuelingStopElements() {

		// This list is returned on every path, so it is empty when the file is unavailable and
		// holds the lines parsed so far if reading fails midway.
		ArrayList<RefuelingStopElement> refuelingStopElements = new ArrayList<RefuelingStopElement>();

		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			if (root.canWrite()) {
				File csvfile = new File(root, FILE_NAME);
				FileReader csvreader = new FileReader(csvfile);
				BufferedReader in = new BufferedReader(csvreader);
				try {

				String line;
				while ((line = in.readLine()) != null) {
					Log.d(TAG, "parsing line: " + line);
					// String.split drops trailing empty strings, so a line whose last field is
					// empty yields fewer than ELEMENT_COUNT parts and is skipped as malformed.
					String[] elements = line.split(";");
					if (elements.length == RefuelingStopElement.ELEMENT_COUNT) {

						// DATE_FORMAT itself contains ";", so the date and time land in separate
						// fields and must be rejoined before parsing; this is why indices 2 to 6
						// hold the numeric values.
						String dateString = elements[0] + ";" + elements[1];
						Log.v(TAG, "read Date: '" + dateString + "'");

						SimpleDateFormat sdf = new SimpleDateFormat(
								RefuelingStopElement.DATE_FORMAT);
						try {

							Date elementDate = sdf.parse(dateString);
							RefuelingStopElement refuelingStopElement = new RefuelingStopElement(
									elementDate, 
									Double.parseDouble(elements[RefuelingStopElement.LITER_PER_HUNDRED_KM_INDEX]),
									Double.parseDouble(elements[RefuelingStopElement.VOLUME_INDEX]), 
									Long.parseLong(elements[RefuelingStopElement.MILEAGE_INDEX]),
									Double.parseDouble(elements[RefuelingStopElement.COST_INDEX]),
									Integer.parseInt(elements[RefuelingStopElement.BUS_NUM_INDEX]));

							refuelingStopElements.add(refuelingStopElement);
						} catch (ParseException e) {
							Log.e(TAG, "Could not parse date " + e.getMessage());
						} catch (NumberFormatException e) {
							// A number that cannot be parsed skips only this line.
							Log.e(TAG, "Could not parse number " + e.getMessage());
						}

					} else {
						Log.w(TAG, "Whole Line could not be parsd. Did not have " + RefuelingStopElement.ELEMENT_COUNT + " elements. Line: '" + line + "'.");
					}
				}
				} finally {
					// Closing in finally releases the reader even when readLine throws.
					in.close();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not write file " + e.getMessage());
		}
		return refuelingStopElements;
	}
}
