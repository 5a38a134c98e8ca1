/*
 * Appends RefuelingStopElement records to a semicolon-separated file and reads them back into
 * element objects. Writing goes through AllOutputPathsElementWriter with a callback that appends
 * one element's write string to the file in whatever directory it is given. Reading looks only at
 * the removable card root. Each line read must have seven or eight fields, and the first two are
 * joined again to form the date and time.
 */
package com.android.BuergerBus.fileOperations;

import android.annotation.SuppressLint;
import android.util.Log;

import com.android.BuergerBus.fileOperations.elements.RefuelingStopElement;
import com.android.BuergerBus.fileOperations.writer.AllOutputPathsElementWriter;
import com.android.BuergerBus.fileOperations.writer.ElementWriter;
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
	private static final String TAG = "RefuelingStopFileOps";

	public static final String FILE_NAME = "buerger_bus_tankstopps.csv";

    public static boolean checkFileExists() {
        File file = new File(ExternalSDCard.getRemovableSDCardPath() + "/" + FILE_NAME);
        return file.exists() && file.canRead();
    }

    public static void writeRefuelingStop(final RefuelingStopElement refuelingStopElement) {
        AllOutputPathsElementWriter.write(new ElementWriter() {
            @Override
            public void execute(File outputPath) throws IOException {
                doWriteRefuelingStop(refuelingStopElement, outputPath);
            }
        });
    }

	private static void doWriteRefuelingStop(RefuelingStopElement refuelingStopElement, File outputPath) throws IOException {
        // An unwritable directory is only logged, so the caller gets no exception in that case.
        if (outputPath.canWrite()){
            File csvfile = new File(outputPath, FILE_NAME);
            // Append mode true keeps every earlier record; unlike the price and on-demand exports,
            // nothing is overwritten.
            FileWriter csvwriter = new FileWriter(csvfile, true);
            BufferedWriter out = new BufferedWriter(csvwriter);
            try {
            out.write(refuelingStopElement.getWriteString());
            } finally {
            	out.close();
            }
        } else {
            Log.e(TAG, "No Permission to write to root: " + outputPath);
        }
	}

	@SuppressLint("SimpleDateFormat")
	public static ArrayList<RefuelingStopElement> readRefuelingStopElements() {
		ArrayList<RefuelingStopElement> refuelingStopElements = new ArrayList<RefuelingStopElement>();
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			if (root.canWrite()){
				File csvfile = new File(root, FILE_NAME);
				FileReader csvreader = new FileReader(csvfile);
				BufferedReader in = new BufferedReader(csvreader);
				try {
				String line;
				while ((line = in.readLine()) != null) {
					Log.d(TAG, "parsing line: " + line);
					// String.split drops trailing empty fields, so a line whose eighth field is
					// empty counts as seven fields and keeps busType 0.
					String[] elements = line.split(";");
					if (elements.length == 8 || elements.length == 7) {
						// Fields 0 and 1 are joined again with ';' so that one pattern parses
						// dd.MM.yyyy and HH:mm:ss together; a mismatch throws ParseException and
						// skips the line.
						String dateString = elements[0] + ";" + elements[1];
						Log.v(TAG, "read Date: '" + dateString + "'");
						Date elementDate;
						// A new formatter is built for each line, so no instance is shared; the
						// lint suppression covers its default-locale constructor.
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss"); 
						try {
							elementDate = dateFormat.parse(dateString);
							int busType = 0;
							// Seven-field lines keep busType 0.
							if (elements.length == 8) {
								busType = Integer.parseInt(elements[7]);
							}
							// Fields 2, 3 and 5 are doubles, 4 is a long and 6 an int; any bad
							// number drops just this line.
							RefuelingStopElement refuelingStopElement = new RefuelingStopElement(elementDate, Double.parseDouble(elements[2]), 
									Double.parseDouble(elements[3]), Long.parseLong(elements[4]), Double.parseDouble(elements[5]),
									Integer.parseInt(elements[6]), busType);
							refuelingStopElements.add(refuelingStopElement);
						} catch (ParseException e) {
			                Log.e(TAG, "Could not parse date "+ e.getMessage());
						} catch (NumberFormatException e) {
							Log.e(TAG, "Could not parse number " + e.getMessage());
						}					
					} else {
						Log.w(TAG, "Whole Line could not be parsd. Did not have 7 elements. Line: '" + line + "'.");
					}
				}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			// An IOException, including a missing file, ends reading, and the records parsed so
			// far are returned.
			Log.e(TAG, "Could not write file "+ e.getMessage());
		} 
		return refuelingStopElements;
	}
	
}
