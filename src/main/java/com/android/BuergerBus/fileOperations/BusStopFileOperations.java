/*
 * Reads and writes the bus stop CSV on the removable SD card, with one lazily created shared
 * instance serving the FileOperations calls. The static reader turns each line into a
 * BusStopElement made of a name, two floats and an int; the writer overwrites the file with each
 * element's write string; fromCursor builds an element from database columns 1 to 4. All file
 * access is skipped when the card root is not writable, and I/O errors are logged, not thrown.
 */
package com.android.BuergerBus.fileOperations;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.BuergerBus.db.DataElement;
import com.android.BuergerBus.fileOperations.elements.BusStopElement;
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

/**
 * Implements reading and writing functionality from stops to the file system
 */
public class BusStopFileOperations implements FileOperations {
	
	private static final String TAG = "BusStopFileOperations";
	private static BusStopFileOperations instance = null;
    public static final String FILE_NAME = "buerger_bus_haltestellen.csv";

	private BusStopFileOperations() {}
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static BusStopFileOperations getInstance() {
		if (instance == null) {
			instance = new BusStopFileOperations();
		}
		return instance;
	}

	@Override
	public boolean checkFileExists() {
		// Requires the file to exist and be readable; this check does not look at whether the root
		// is writable, which the reader does require.
		File file = new File(ExternalSDCard.getRemovableSDCardPath() + "/" + FILE_NAME);
		return file.exists() && file.canRead();
	}

	/**
	 * Returns a list that holds all the busstops on the file
	 * @return a list that holds all the busstops on the file
	 */
	public static List<BusStopElement> readBusStopElements(){
		// Create a List that holds the elements, as this is simple to use
		// A map would also be conceivable, as names and bus stops could be
		// checked easier
		ArrayList<BusStopElement> BusStopElements = new ArrayList<BusStopElement>();
		// try to read from file
    	try {  
    		File root = new File(ExternalSDCard.getRemovableSDCardPath());
    		boolean canWrite = root.canWrite();
    		if (canWrite) {
    			File csvfile = new File(root, FILE_NAME);
    			FileReader csvreader = new FileReader(csvfile);
    			BufferedReader in = new BufferedReader(csvreader);
    			try {
    			String line;
    			while((line = in.readLine()) != null) {
    				Log.d(TAG, "parsing line: " + line);
    				String[] elements = StringUtil.split(line, new char[]{';', ','});
                    // A three-part line is stored with 0 as its final int.
                    if (elements.length == 3) {
                        try {
                            BusStopElement busStopElement =  new BusStopElement(elements[0], Float.parseFloat(elements[1]), Float.parseFloat(elements[2]), 0);
                            BusStopElements.add(busStopElement);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Could not parse line: " + line + " because floats could not be parsed. Ignoring.");
                        }
                    } else {
    					Log.w(TAG, "Whole Line could not be parsd. Did not have 3 elements. Line: '" + line + "'.");
    				}
                    // Both length checks run on every line: a three-part line is added by the
                    // first check and then logs the four-part warning, a four-part line logs the
                    // three-part warning before being added, and any other length logs both
                    // warnings and adds nothing.
                    if (elements.length == 4) {
                        try {
                            // The fourth part is parsed as an int; if any of the three numbers
                            // fails to parse, the line is dropped.
                            BusStopElement busStopElement =  new BusStopElement(elements[0], Float.parseFloat(elements[1]), Float.parseFloat(elements[2]), Integer.parseInt(elements[3]));
                            BusStopElements.add(busStopElement);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Could not parse line: " + line + " because floats could not be parsed. Ignoring.");
                        }
                    } else {
                        Log.w(TAG, "Whole Line could not be parsd. Did not have 4 elements. Line: '" + line + "'.");
                    }
				}
    			} finally {
    				in.close();
    			}
    		}
    	} catch (IOException e) {
    		Log.e(TAG, "Could not read file " + e.getMessage());
    	}
    	return BusStopElements;
	}

	@Override
	public String getFileName() {
		return FILE_NAME;
	}

	@Override
	public void writeElements(List<DataElement> elements, Context ctx) {
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			boolean canWrite = root.canWrite();
			if (canWrite) {
				File csvfile = new File(root, FILE_NAME);
				// Passing false overwrites the file, so it ends up holding exactly the passed
				// elements.
				FileWriter csvwriter = new FileWriter(csvfile, false);
				BufferedWriter out = new BufferedWriter(csvwriter);
				try {
				for (DataElement de : elements) {
					// The cast requires every element to be a BusStopElement; any other
					// DataElement throws a ClassCastException, which is not caught here.
					BusStopElement busStop = (BusStopElement) de;
					out.write(busStop.getWriteString());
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
		// Column 0 is skipped; columns 1 to 4 supply the name, two floats and the int in the same
		// order as the file columns.
		return new BusStopElement(cur.getString(1), cur.getFloat(2), cur.getFloat(3), cur.getInt(4));
	}
}
