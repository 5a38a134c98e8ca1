/*
 * Records each trip's mileage as one CSV row built by several appends: start, then end, then
 * exactly one of the two finalize calls. Each piece goes through AllOutputPathsElementWriter to
 * the mileage file in each directory passed to execute. writeElements, by contrast, replaces the
 * file on the removable card.
 */
package com.android.BuergerBus.fileOperations;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.BuergerBus.db.DataElement;
import com.android.BuergerBus.fileOperations.elements.BusStopElement;
import com.android.BuergerBus.fileOperations.writer.AllOutputPathsElementWriter;
import com.android.BuergerBus.fileOperations.writer.ElementWriter;
import com.android.BuergerBus.util.ExternalSDCard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MileageFileOperations implements FileOperations {

	private static final String TAG = "MileageFileOperations";

	private static MileageFileOperations instance = null;

	public static final String FILE_NAME = "buerger_bus_kilometerstand.csv";

	private MileageFileOperations() {
	}

	public static MileageFileOperations getInstance() {
		if (instance == null) {
			instance = new MileageFileOperations();
		}
		return instance;
	}

	@Override
	public boolean checkFileExists() {
		File file = new File(ExternalSDCard.getRemovableSDCardPath() + "/" + FILE_NAME);
		if (file.exists() && file.canRead()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getFileName() {
		return FILE_NAME;
	}

	public void writeStartMileage(int busNr, String driverName, String routeType, long startMileage) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
		Date now = new Date();
		// The leading newline ends the previous trip's row, so the current row stays open without
		// a terminator until the next start. Columns: date; bus number; driver; route type; start
		// time; start mileage, with a trailing separator for the next piece.
		String startString = "\n" + sdfDate.format(now) + ";" + busNr + ";" + driverName + ";" + routeType + ";"
				+ sdfTime.format(now) + ";" + startMileage + ";";
		appendStringToFile(startString);
	}
	
	public void writeEndMileage(long endMileage) {
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
		Date now = new Date();
		// Must follow writeStartMileage; appends the end time and end mileage to the same open
		// row.
		String endString = sdfTime.format(now) + ";" + endMileage+";";
		appendStringToFile(endString);
	}
	
	public void writeFinalizeWithRefuelingStop(long refuelMileage, double refuelLiters, double refuelCosts, int busType) { 
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
		Date now = new Date();
		// Doubles are written with Double.toString, so the separator is always a dot; for example,
		// 45.5 litres gives "45.5". The bus type closes the row's columns.
		String refuelString = sdfTime.format(now) + ";" + refuelMileage + ";" + refuelLiters + ";" + refuelCosts + ";" + busType;
		appendStringToFile(refuelString);
	}
	
	public void writeFinalizeWithoutRefuelingStop(int busType) {
		// The four empty columns take the place of refuel time, mileage, litres and costs, keeping
		// the bus type aligned. For example, start 1000, end 1050 and type 2 produce
		// "...;1000;time;1050;;;;;2".
		appendStringToFile(";;;;"+busType);
	}

	private void appendStringToFile(String text) {
		AllOutputPathsElementWriter.write( new ElementWriter() {
			@Override
			public void execute(File outputPath) throws IOException {
				doAppendStringToFile(text, outputPath);
			}
		});
	}

	private void doAppendStringToFile(String text, File outputPath) throws IOException {
		// An unwritable directory is skipped without logging.
		if (outputPath.canWrite()) {
			File csvfile = new File(outputPath, FILE_NAME);
			FileWriter csvwriter = new FileWriter(csvfile, true);
			BufferedWriter out = new BufferedWriter(csvwriter);
			try {
			out.write(text);
			} finally {
				out.close();
			}
		}
	}
	@Override
	public void writeElements(List<DataElement> elements, Context ctx) {
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());

			if (root.canWrite()) {
				File csvfile = new File(root, FILE_NAME);
				// Truncates the mileage file and writes each element's string in list order. Every
				// element must be a BusStopElement, or the cast throws.
				FileWriter csvwriter = new FileWriter(csvfile, false);

				BufferedWriter out = new BufferedWriter(csvwriter);
				try {
				for (DataElement de : elements) {
					BusStopElement busStop = (BusStopElement) de;
					String writeString = busStop.getWriteString();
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
		return null;
	}
}
