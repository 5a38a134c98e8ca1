/*
 * Loads and saves the driver list as a CSV file on the removable SD card and builds driver records
 * from database cursor rows. Each parsed line goes through the DriverElement constructor, so names
 * lose their separators and PINs end up scrypt-hashed. writeElements writes those hashed PINs
 * back, and the prefix check in setPin keeps them from being hashed again on the next read.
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

public class DriverFileOperations implements FileOperations{

	private static final String TAG = "DriverFileOperations";
	public static final String FILE_NAME = "buerger_bus_fahrer.csv";
	private static DriverFileOperations instance = null;
	private DriverFileOperations(){};
	
   	/**
   	 * Lazily creates the single shared instance on first call.
   	 */
   	public static DriverFileOperations getInstance() {
   		if (instance == null) {
   			instance = new DriverFileOperations();
   		}
   		return instance;
   	}
   	
	public boolean checkFileExists(){
			File file = new File(ExternalSDCard.getRemovableSDCardPath() + "/" + DriverFileOperations.FILE_NAME);
			if(file.exists() && file.canRead()){
				return true;
			}else{
				return false;
			}
	}

	/**
	 * Returns an empty list when the card root is not writable or the file cannot be opened;
	 * malformed lines are logged and skipped.
	 */
	public static ArrayList<DriverElement> readDriverElements() {
		ArrayList<DriverElement> driverElements = new ArrayList<DriverElement>();
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			if (root.canWrite()){
				File csvfile =new File(root, FILE_NAME);
				FileReader csvreader = new FileReader(csvfile);
				BufferedReader in = new BufferedReader(csvreader);
				String line = "";
				while ((line = in.readLine()) != null) {
					// the raw line may hold a plain PIN, so it is not logged
					Log.d(TAG, "parsing line");
					String[] elements = StringUtil.split(line, new char[]{';', ','});
					// A three-field line has no PIN column, so the empty string makes setPin hash
					// the default "0000".
					if (elements.length == 3){
						DriverElement driverElement = new DriverElement(elements[0], elements[1], elements[2], "");
						Log.d(TAG, " " + driverElement.getFirstname() + " " + driverElement.getName() + " " + driverElement.getSex());
						driverElements.add(driverElement);
					}
					else if (elements.length == 4){
						DriverElement driverElement = new DriverElement(elements[0], elements[1], elements[2], elements[3]);
						Log.d(TAG, " " + driverElement.getFirstname() + " " + driverElement.getName() + " " + driverElement.getSex());
						driverElements.add(driverElement);
					}
					else{
						Log.w(TAG, "Whole Line could not be parsd. Did not have 3 or 4 elements. Line: '" + line + "'.");
					}
				}
				in.close();
			}	
		} catch(IOException e){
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
			if (root.canWrite()){
				File csvfile =new File(root, FILE_NAME);
				FileWriter csvwriter = new FileWriter(csvfile, false);
				BufferedWriter out = new BufferedWriter(csvwriter);
				Iterator<DataElement> it = elements.iterator();
				while (it.hasNext()) {
					DriverElement driver = (DriverElement) it.next();
					out.write(driver.getWriteString());
				}
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not write file " + e.getMessage());
		}
	}

	@Override
	public DataElement fromCursor(Cursor cur) {
		// Cursor column 2 is passed as name and column 1 as first name, and the sex arrives as an
		// integer, so no text mapping is applied.
		return new DriverElement(cur.getString(2), cur.getString(1), cur.getInt(3), cur.getString(4));
	}
	
}
