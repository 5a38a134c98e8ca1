/*
 * Loads and saves the bus stop list as a CSV file in the root of the removable SD card, and builds
 * bus stop records from database cursor rows. The shared instance serves the FileOperations
 * contract, while the static reader can be called without it. Both directions use the same file
 * name, so what writeElements produces is what readBusStopElements parses.
 */
package com.android.BuergerBus;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.BuergerBus.dbAdapter.DataElement;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BusStopFileOperations implements FileOperations{

	private static final String TAG = "BusStopFileOperations";

	public static final String FILE_NAME = "buerger_bus_haltestellen.csv";
	private static BusStopFileOperations instance = null;
	private BusStopFileOperations(){};

   	/**
   	 * Lazily creates the single shared instance on the first call and returns that same object
   	 * afterwards.
   	 */
   	public static BusStopFileOperations getInstance() {
   		if (instance == null) {
   			instance = new BusStopFileOperations();
   		}
   		return instance;
   	}
   	
	/**
	 * True only when the file exists and is readable; the reader below tests whether the card root
	 * is writable instead, so the two checks can disagree.
	 */
	public boolean checkFileExists(){
			File file = new File(ExternalSDCard.getRemovableSDCardPath() + "/" + BusStopFileOperations.FILE_NAME);
			if(file.exists() && file.canRead()){
				return true;
			}else{
				return false;
			}
	}

	/**
	 * Returns an empty list when the card root is not writable or the file cannot be opened; lines
	 * without three or four parsable fields are logged and skipped.
	 */
	public static List<BusStopElement> readBusStopElements() {
		ArrayList<BusStopElement> BusStopElements = new ArrayList<BusStopElement>();
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			if (root.canWrite()){
				File csvfile =new File(root, FILE_NAME);
				FileReader csvreader = new FileReader(csvfile);
				BufferedReader in = new BufferedReader(csvreader);
				try {
				String line = "";
				while ((line = in.readLine()) != null) {
					Log.d(TAG, "parsing line: " +line);
					// Either a semicolon or a comma ends a field, so a stop name containing either
					// would shift the columns.
					String[] elements = StringUtil.split(line, new char[]{';', ','});
					// A three-field line gets 0 as the last constructor argument; the two length
					// checks are independent, so this line also reaches the four-field warning
					// below, and vice versa.
					if (elements.length == 3){
						try{
							BusStopElement busStopElement = new BusStopElement(elements[0], Float.parseFloat(elements[1]), Float.parseFloat(elements[2]), 0);
							BusStopElements.add(busStopElement);
						}catch(NumberFormatException ne){
							Log.e(TAG, "Could not parse line: " + line + " because floats could not be parsed. Ignoring.");
						}
					}
					else{
						Log.w(TAG, "Whole Line could not be parsd. Did not have 3 elements. Line: '" + line + "'.");
					}
					if (elements.length == 4){
						try{
							BusStopElement busStopElement = new BusStopElement(elements[0], Float.parseFloat(elements[1]), Float.parseFloat(elements[2]), Integer.parseInt(elements[3]));
							BusStopElements.add(busStopElement);
						}catch(NumberFormatException ne){
							Log.e(TAG, "Could not parse line: " + line + " because floats could not be parsed. Ignoring.");
						}
					}
					else{
						Log.w(TAG, "Whole Line could not be parsd. Did not have 4 elements. Line: '" + line + "'.");
					}
				}
				} finally {
					in.close();
				}
			}	
		} catch(IOException e){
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
			if (root.canWrite()){
				File csvfile =new File(root, FILE_NAME);
				FileWriter csvwriter = new FileWriter(csvfile, false);
				BufferedWriter out = new BufferedWriter(csvwriter);
				Iterator<DataElement> it = elements.iterator();
				while (it.hasNext()) {
					BusStopElement busStop = (BusStopElement) it.next();
					out.write(busStop.getWriteString());
				}
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not write file " + e.getMessage());
		}
	}

	@Override
	public DataElement fromCursor(Cursor cur) {
		// Reads cursor columns 1 to 4 in the same constructor order the CSV reader uses; column 0
		// is not read.
		return new BusStopElement(cur.getString(1), cur.getFloat(2), cur.getFloat(3), cur.getInt(4));
	}
}
