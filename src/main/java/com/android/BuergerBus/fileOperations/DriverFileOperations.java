/*
 * Reads and rewrites the driver list CSV on the removable SD card, and builds driver elements from
 * database cursor rows. A single lazily created instance serves the FileOperations methods, while
 * readDriverElements is static. Reading accepts lines of three or four fields; writing replaces
 * the whole file with each element's write string.
 */
package com.android.BuergerBus.fileOperations;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.BuergerBus.db.DataElement;
import com.android.BuergerBus.fileOperations.elements.DriverElement;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DriverFileOperations implements FileOperations {

	private static final String TAG = "DriverFileOperations";
	
	public static final String FILE_NAME = "buerger_bus_fahrer.csv";
	
	private static DriverFileOperations instance = null;
	
	private DriverFileOperations() {}
	
	public static DriverFileOperations getInstance() {
		if (instance == null) {
			instance = new DriverFileOperations();
		}
		return instance;
	}
	
	@Override
	public boolean checkFileExists() {
		// Only the removable card path is checked, and the file must both exist and be readable.
		File file = new File(ExternalSDCard.getRemovableSDCardPath() + "/" + FILE_NAME);
		if (file.exists() && file.canRead()) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * Lines with three fields get an empty string as the fourth constructor argument; lines with
     * four pass the fourth field. Other lines are logged and skipped. If the card root is not
     * writable, or the file cannot be opened, the returned list is empty.
     */
    public static ArrayList<DriverElement> readDriverElements() {
		ArrayList<DriverElement> driverElements = new ArrayList<DriverElement>();
		String line;
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			if (root.canWrite()) {
				File csvfile = new File(root, FILE_NAME);
				FileReader csvreader = new FileReader(csvfile);
				BufferedReader in = new BufferedReader(csvreader);
				try {

				while ((line = in.readLine()) != null) {
					Log.d(TAG, "parsing line: " + line);
					// Both ';' and ',' are passed as separators.
					String[] elements = StringUtil.split(line, new char[]{';', ','});
					if (elements.length == 3) {
						DriverElement driverElement = new DriverElement(
								elements[0], elements[1], elements[2], "");
						Log.d(TAG, " " + driverElement.getFirstname() + " " + driverElement.getName() + 
								" " + driverElement.getSex() + " " + driverElement.getWriteString());
						driverElements.add(driverElement);
					} else if (elements.length == 4) {
						DriverElement driverElement = new DriverElement(
								elements[0], elements[1], elements[2], elements[3]);
						Log.d(TAG, " " + driverElement.getFirstname() + " " + driverElement.getName() + 
								" " + driverElement.getSex() + " " + driverElement.getPin() + " " + driverElement.getWriteString());
						driverElements.add(driverElement);
					} else {
						Log.w(TAG,
								"Whole Line could not be parsd. Did not have 3 or 4 elements. Line: '"
										+ line + "'.");
					}
				}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not read file " + e.getMessage());
		}
		return driverElements;
	}

	@Override
	public String getFileName() {
		return FILE_NAME;
	}

	@Override
	public void writeElements(List<DataElement> elements, Context ctx) {
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());

			if (root.canWrite()) {
				File csvfile = new File(root, FILE_NAME);
				// Append is false, so the file is truncated and replaced by the given elements in
				// list order.
				FileWriter csvwriter = new FileWriter(csvfile, false);

				BufferedWriter out = new BufferedWriter(csvwriter);
				try {
				for (DataElement de : elements) {
					// The cast requires every element to be a DriverElement; any other type throws
					// ClassCastException.
					DriverElement driver = (DriverElement)de;
					String writeString = driver.getWriteString();
					out.write(writeString);
				}
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not write file " + e.getMessage());
		}		
	}

	@Override
	public DataElement fromCursor(Cursor cur) {
		// Reads columns 2, 1, 3 (as an int) and 4 of the current row, so the cursor must already
		// be positioned on a row.
		return new DriverElement(cur.getString(2), cur.getString(1), cur.getInt(3), cur.getString(4));
	}

}
