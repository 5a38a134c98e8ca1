/*
 * Reads and writes the CSV that maps bus stop names to zone names on the removable SD card. The
 * single instance, built on the first getInstance call, opens a zone adapter and a bus stop
 * adapter that fromCursor uses to turn two numeric ids from a cursor row into names. The static
 * reader keeps lines with exactly ELEMENT_COUNT semicolon-separated parts; the writer overwrites
 * the file with each element's write string. Both skip work when the card root is not writable and
 * log I/O errors instead of throwing them.
 */
package com.android.BuergerBus.fileOperations;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.BuergerBus.db.DataElement;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.ZoneDbAdapter;
import com.android.BuergerBus.fileOperations.elements.BusStopZoneElement;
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
 * Writes and reads the element file for the stop-zone combinations
 *
 */
public class BusStopZoneFileOperations implements FileOperations {

	private static final String TAG = "ZoneBusStopFileOps";
	
	private ZoneDbAdapter zoneDbAdapter;
	private BusStopDbAdapter busStopDbAdapter;
	
	private static BusStopZoneFileOperations instance;
    public static final String FILE_NAME = "buerger_bus_zone_haltestelle.csv";
	
	/**
	 * Both adapters are opened here and stay open as long as the instance exists; nothing in this
	 * class closes them.
	 */
	private BusStopZoneFileOperations(Context ctx) {
		zoneDbAdapter = new ZoneDbAdapter(ctx);
		zoneDbAdapter.open();
		busStopDbAdapter = new BusStopDbAdapter(ctx);
		busStopDbAdapter.open();
	}
	
	/**
	 * The context is used only on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static BusStopZoneFileOperations getInstance(Context ctx) {
		if (instance == null) {
			instance = new BusStopZoneFileOperations(ctx);
		}
		return instance;
	}
	
	@Override
	public String getFileName() {
		return FILE_NAME;
	}

	@Override
	public boolean checkFileExists() {
		File file = new File(ExternalSDCard.getRemovableSDCardPath() + "/" + FILE_NAME);
		return file.exists() && file.canRead();
	}

	/**
	 * Reads the elements on the file and returns them as a list
	 * @return list with elements from the file
	 */
	public static List<BusStopZoneElement> readElements(){
		// Create a List that holds the elements, as this is simple to use
		// A map would also be conceivable, as names and bus stops could be
		// checked easier
		ArrayList<BusStopZoneElement> busStopZoneElements = new ArrayList<BusStopZoneElement>();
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
    				// Only ';' is passed as the separator here, whereas the bus stop file also
    				// accepts ','.
    				String[] elements = StringUtil.split(line, new char[]{';'});
    				// Lines whose part count differs from BusStopZoneElement.ELEMENT_COUNT are
    				// logged and dropped; kept lines pass parts 0 and 1 to the element as stop
    				// name and zone name.
    				if (elements.length == BusStopZoneElement.ELEMENT_COUNT) {
    					BusStopZoneElement busStopZoneElement = new BusStopZoneElement(elements[0], elements[1]);
    					busStopZoneElements.add(busStopZoneElement);
    				} else {
    					Log.w(TAG, "Whole Line could not be parsd. Did not have 2 elements. Line: '" + line + "'.");
    				}
    			}
    			} finally {
    				in.close();
    			}
    		}
    	} catch (IOException e) {
    		Log.e(TAG, "Could not read file " + e.getMessage());
    	}
    	return busStopZoneElements;
	}
	
	@Override
	public void writeElements(List<DataElement> elements, Context ctx) {
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			boolean canWrite = root.canWrite();
			if (canWrite) {
				File csvfile = new File(root, FILE_NAME);
				// Passing false overwrites the previous file rather than appending to it.
				FileWriter csvwriter = new FileWriter(csvfile, false);
				BufferedWriter out = new BufferedWriter(csvwriter);
				try {
				for (DataElement de : elements) {
					// The cast requires every element to be a BusStopZoneElement; any other type
					// throws an uncaught ClassCastException.
					BusStopZoneElement bsze = (BusStopZoneElement) de;
					out.write(bsze.getWriteString());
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
		// Column 0 holds a bus stop id and column 1 a zone id, each turned into a name through the
		// adapters opened in the constructor, so the file stores names rather than ids.
		return new BusStopZoneElement(busStopDbAdapter.getName(cur.getInt(0)), zoneDbAdapter.getName(cur.getInt(1)));
	}

}
