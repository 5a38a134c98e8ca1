package com.android.BuergerBus;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.BuergerBus.dbAdapter.DataElement;
import com.android.BuergerBus.util.ExternalSDCard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Builds the mileage CSV from separate appends. Only writeStartMileage writes a line break, so the
 * end and refueling columns written afterwards land on the same row.
 */
public class MileageFileOperations implements FileOperations {

	public static final String FILE_NAME = "buerger_bus_kilometerstand.csv";
	private static final String TAG = "MileageFileOperations";

	private static MileageFileOperations instance = null;

	/**
	 * Singleton Pattern
	 */
	private MileageFileOperations() {
	}

	/**
	 * Get instance of MileageFileOperations
	 * 
	 * @return the single instance
	 */
	public static MileageFileOperations getInstance() {
		// Created on the first call; later calls return the same object.
		if (instance == null) {
			instance = new MileageFileOperations();
		}
		return instance;
	}

	/**
	 * Check if file exists.
	 * 
	 * @return true if file exists and can be read
	 */
	public boolean checkFileExists() {
		File file = new File(
				ExternalSDCard.getRemovableSDCardPath() + "/" + FILE_NAME);

		// False when the card root holds no such file or the file cannot be read.
		return file.exists() && file.canRead();
	}

	/**
	 * Return file name.
	 * 
	 */
	public String getFileName() {
		return FILE_NAME;
	}

	/**
	 * Write start mileage.
	 * 
	 * @param busNr
	 * @param driverName
	 * @param routeType
	 * @param startMileage
	 */
	public void writeStartMileage(int busNr, String driverName, String routeType, long startMileage) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
		Date now = new Date();
		// The leading line break starts a new row, and the trailing ';' leaves it open for the
		// next append. Columns are date, bus number, driver, route type, start time and start
		// mileage.
		String out = "\n" + sdfDate.format(now) + ";" + busNr + ";" + driverName + ";" + routeType + ";" + sdfTime.format(now) + ";" + startMileage + ";";

		appendStringToFile(out);
	}	
	
	/**
	 * Write end mileage.
	 * 
	 * @param endMileage
	 */		
	public void writeEndMileage(long endMileage) {
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
		Date now = new Date();
		String out = sdfTime.format(now) + ";" + endMileage + ";";
		
		appendStringToFile(out);
	}
	
	/**
	 * Write refueling stop.
	 * 
	 * @param endMileage
	 * @param volume
	 * @param cost
	 */		
	public void writeFirnalizeWithRefuelingStop(long endMileage, double volume, double cost) {
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
		Date now = new Date();
		// There is no trailing ';' here, so the row ends with the cost column.
		String out = sdfTime.format(now) + ";" + endMileage + ";" + volume + ";" + cost;
		
		appendStringToFile(out);
	}
	
	/**
	 * Write empty refeuling stop columns.
	 */		
	public void writeFinalizeWithoudRefuelingStop() {
		// Writes only separators, leaving the refueling columns of the row empty.
		String out = ";;;";
		
		appendStringToFile(out);
	}	
	
	/**
	 * Append the given input string to the mileage file.
	 * 
	 * @param out
	 */
	private void appendStringToFile(String out) {
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			// When the card root is not writable, nothing is written and nothing is logged.
			if (root.canWrite()) {
				File csvfile = new File(root, FILE_NAME);
				// Append mode keeps all earlier rows.
				FileWriter csvwriter = new FileWriter(csvfile, true);
				BufferedWriter out2 = new BufferedWriter(csvwriter);
				out2.write(out);
				out2.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not write file " + e.getMessage());
		}
	}

	/**
	 * Overwrite the mileage file with the given bus stop elements.
	 */
	public void writeElements(List<DataElement> bgEntrys, Context ctx) {
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			if (root.canWrite()) {
				File csvfile = new File(root, FILE_NAME);
				// false truncates the file, so the given list replaces all content. Every element
				// must be a BusStopElement, or the cast throws ClassCastException.
				FileWriter csvwriter = new FileWriter(csvfile, false);
				BufferedWriter out = new BufferedWriter(csvwriter);

				for (DataElement de : bgEntrys) {
					BusStopElement busStop = (BusStopElement) de;
					out.write(busStop.getWriteString());
				}
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not write file " + e.getMessage());
		}
	}

	/**
	 * Stub
	 */
	public DataElement fromCursor(Cursor cur) {
		return null;
	}
}
