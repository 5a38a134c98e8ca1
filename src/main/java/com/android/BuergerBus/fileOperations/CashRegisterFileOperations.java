/*
 * Appends bus-operation events as semicolon-separated rows to four CSV files, and reads back one
 * driver's cash rows for the current day. When the static trial flag is set, each public write
 * method returns at once. Otherwise it wraps its row builder in an ElementWriter, whose execute
 * receives an output directory from AllOutputPathsElementWriter. The do-methods open the matching
 * file in append mode, build one newline-terminated row, and close the writer in a finally block.
 * Route start/stop rows and cash rows share the statistics file, which the reader parses by field
 * count.
 */
package com.android.BuergerBus.fileOperations;

import android.util.Log;

import com.android.BuergerBus.fileOperations.elements.CashRegisterElement;
import com.android.BuergerBus.fileOperations.writer.AllOutputPathsElementWriter;
import com.android.BuergerBus.fileOperations.writer.ElementWriter;
import com.android.BuergerBus.util.ExternalSDCard;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CashRegisterFileOperations {

	private static final String TAG = "CashRegisterFileOprtns";

	/**
	 * The statistics file receives both the eight-column route start/stop rows and the nine- or
	 * ten-column cash rows; the protocol file receives both arrival and departure rows.
	 */
	public static final String STAT_FILE_NAME = "buerger_bus_statistiken.csv";
	public static final String PROTOCOL_FILE_NAME = "buerger_bus_protokoll.csv";
	public static final String AMOUNT_FILE_NAME = "buerger_bus_ausstieg.csv";
	public static final String AMOUNT_IN_OUT_FILE_NAME = "buerger_bus_ein_ausstieg.csv";

	/**
	 * Static and shared by all callers: while true, every write method below returns without
	 * touching any file, and the reader returns an empty list.
	 */
	private static boolean trial = false;

	public static void setTrial(boolean trial) {
		CashRegisterFileOperations.trial = trial;
	}

	public static void writeRouteStarted(final String route, final Date date,
			final String driverName, final int busNr) {
		writeRouteStartedStopped(route, date, driverName, busNr,
				"Route gestartet");
	}

	public static void writeRouteStopped(final String route, final Date date,
			final String driverName, final int busNr) {
		writeRouteStartedStopped(route, date, driverName, busNr,
				"Route beendet");
	}

	/**
	 * Both route events produce the same row shape and differ only in the description text that
	 * becomes the first column.
	 */
	private static void writeRouteStartedStopped(final String route,
			final Date date, final String driverName, final int busNr,
			final String description) {
		if (trial)
			return;
		AllOutputPathsElementWriter.write(new ElementWriter() {

			@Override
			public void execute(File outputPath) throws IOException {
				doWriteRouteStartedStopped(route, date, driverName, busNr,
						description, outputPath);
			}
		});
	}

	private static void doWriteRouteStartedStopped(final String route,
			final Date date, final String driverName, final int busNr,
			final String description, File outputPath) throws IOException {
		// An unwritable directory is logged and skipped; no exception reaches the caller.
		if (outputPath.canWrite()) {
			File csvfile = new File(outputPath, STAT_FILE_NAME);
			// Append mode keeps earlier rows, and the file is created if it is absent.
			FileWriter csvwriter = new FileWriter(csvfile, true);

			BufferedWriter out = new BufferedWriter(csvwriter);
			try {

			// The pattern contains a semicolon, so date and time become two separate columns. A
			// new formatter is made per call, so no SimpleDateFormat instance is shared between
			// threads.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"dd.MM.yyyy;HH:mm:ss");
			// Row layout: description with the driver in brackets; route; date; time; three empty
			// columns; bus number, eight columns in all. Newlines, carriage returns and semicolons
			// are removed from the route so it cannot break the row or add columns; for example, a
			// route "A;B" is written as "AB".
			String writeString = description + " (Fahrer: " + driverName
					+ ");"
					+ route.replace("\n", "").replace("\r", "")
							.replace(";", "") + ";" + dateFormat.format(date)
					+ ";;;;" + busNr + "\n";

			out.write(writeString);
			// our elements will be separate by ';'.
			} finally {
				// Closing the BufferedWriter flushes the row and closes the underlying FileWriter,
				// even when write throws.
				out.close();
			}
		} else {
			Log.e(TAG, "No Permission to write to root: " + outputPath);
		}
	}

	public static void writeAmountGotOut(final long amount,
                                         final String busStopName, final Date date,
                                         final String driverName, final int busNr) {
		if (trial)
			return;
		AllOutputPathsElementWriter.write(new ElementWriter() {

			@Override
			public void execute(File outputPath) throws IOException {
				doWriteAmountGotOut(amount, busStopName, date, driverName,busNr,
						outputPath);
			}
		});
	}

	/**
	 * Row: stop name; amount; date; time; driver name; bus number, written to the exit-count file.
	 */
	private static void doWriteAmountGotOut(final long amount,
                                            final String busStopName, final Date date,
                                            final String driverName, final int busNr, File outputPath)
            throws IOException {
		if (outputPath.canWrite()) {
			File csvfile = new File(outputPath, AMOUNT_FILE_NAME);
			FileWriter csvwriter = new FileWriter(csvfile, true);

			BufferedWriter out = new BufferedWriter(csvwriter);
			try {

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"dd.MM.yyyy;HH:mm:ss");

			// Stop and driver names are stripped of line breaks and semicolons so that the
			// six-column layout holds.
			String cleanedBusStopName = busStopName.replace("\n", "")
					.replace("\r", "").replace(";", "");
			String cleanedDriverName = driverName
					.replace("\n", "").replace("\r", "").replace(";", "");
			String writeString = cleanedBusStopName + ";" + amount + ";"
					+ dateFormat.format(date) + ";" + cleanedDriverName + ";" +busNr+"\n";

			out.write(writeString);
			// our elements will be separate by ';'.
			} finally {
				out.close();
			}
		} else {
			Log.e(TAG, "No Permission to write to root: " + outputPath);
		}
	}

	public static void writeArrivedAtStop(final String busStopName,
                                          final Date date, final int busNr) {
		if (trial)
			return;
		AllOutputPathsElementWriter.write(new ElementWriter() {

			@Override
			public void execute(File outputPath) throws IOException {
				doWriteArrivedAtStop(busStopName, date, busNr, outputPath);
			}
		});
	}

	private static void doWriteArrivedAtStop(final String busStopName,
                                             final Date date, final int busNr, File outputPath) throws IOException {
		if (outputPath.canWrite()) {
			File csvfile = new File(outputPath, PROTOCOL_FILE_NAME);
			FileWriter csvwriter = new FileWriter(csvfile, true);

			BufferedWriter out = new BufferedWriter(csvwriter);
			try {

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"dd.MM.yyyy;HH:mm:ss");
			// The empty column after the time sits where departure rows carry the scheduled time,
			// so the bus number stays in the same column for both kinds of protocol row.
			String writeString = "angekommen"
					+ ";"
					+ busStopName
							.replace("\n", "").replace("\r", "").replace(";", "") + ";"
					+ dateFormat.format(date) + ";;"+busNr+"\n";

			out.write(writeString);
			// our elements will be separate by ';'.
			} finally {
				out.close();
			}
		} else {
			Log.e(TAG, "No Permission to write to root: " + outputPath);
		}
	}

	public static void writeDepartedAtStop(final String busStopName,
                                           final Date date_departed, final String time_scheduled,
                                           final int busNr) {
		if (trial)
			return;
		AllOutputPathsElementWriter.write(new ElementWriter() {

			@Override
			public void execute(File outputPath) throws IOException {
				doWriteDepartedAtStop(busStopName, date_departed, time_scheduled,
						busNr, outputPath);
			}
		});
	}

	private static void doWriteDepartedAtStop(final String busStopName,
                                              final Date date_departed, final String time_scheduled,
                                              final int busNr, File outputPath) throws IOException {
		if (outputPath.canWrite()) {
			File csvfile = new File(outputPath, PROTOCOL_FILE_NAME);
			FileWriter csvwriter = new FileWriter(csvfile, true);

			BufferedWriter out = new BufferedWriter(csvwriter);
			try {

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"dd.MM.yyyy;HH:mm:ss");
			// Row: "abgefahren"; stop; actual departure date; time; scheduled time exactly as
			// passed in; bus number.
			String writeString = "abgefahren"
					+ ";"
					+ busStopName
							.replace("\n", "").replace("\r", "").replace(";", "") + ";"
					+ dateFormat.format(date_departed) + ";" + time_scheduled+";"+busNr+"\n";

			out.write(writeString);
			// our elements will be separate by ';'.
			} finally {
				out.close();
			}
		} else {
			Log.e(TAG, "No Permission to write to root: " + outputPath);
		}
	}

	public static void writeCashRegisterElements(
			final List<CashRegisterElement> cashRegisterElements, final int busNr) {
		if (trial)
			return;
		AllOutputPathsElementWriter.write(new ElementWriter() {

			@Override
			public void execute(File outputPath) throws IOException {
				doWriteCashRegisterElements(cashRegisterElements, busNr,
						outputPath);
			}
		});
	}

	/**
	 * Writes every element in the list to the statistics file in list order, one row each, through
	 * a single open writer. Unlike the other do-methods, it returns silently on an unwritable
	 * directory without logging.
	 */
	private static void doWriteCashRegisterElements(
			List<CashRegisterElement> cashRegisterElements, final int busNr,
			File outputPath) throws IOException {
		if (!outputPath.canWrite())
			return;

		// ----------- first write down our cash movements ---------
		File csvfile = new File(outputPath, STAT_FILE_NAME);
		FileWriter csvwriter = new FileWriter(csvfile, true);

		BufferedWriter out = new BufferedWriter(csvwriter);
		try {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss");
		for (CashRegisterElement cashRegisterElement : cashRegisterElements) {
			// The flag is stored as 1 or 0, and the reader treats only the value 1 as true.
			int countInStats = cashRegisterElement.isCountInStats() ? 1 : 0;
			Log.v(TAG,
					"new Date: '"
							+ sdf.format(cashRegisterElement.getOperationDate())
							+ "'");
			// "#.##" keeps at most two fraction digits and uses the default locale's decimal
			// separator, so 2.5 may come out as "2,5"; the reader turns commas back into dots.
			DecimalFormat df = new DecimalFormat("#.##");
			// Ten columns: driver; start stop; date; time; operation name; value; scheduled time;
			// bus number; count flag; end stop. String.split drops trailing empty strings, so an
			// empty end stop yields nine fields when read back.
			String writeString = cashRegisterElement.getDriver() + ";"
					+ cashRegisterElement.getStartBusStopName()
					+ ";"
					+ sdf.format(cashRegisterElement.getOperationDate())
					+ ";"
					+ cashRegisterElement.getOperationName()
					+ ";"
					+ df.format(cashRegisterElement.getOperationValue())
					+ ";"
					+ cashRegisterElement.getSchedTime()
					+ ";"
					+ busNr
					+ ";"
					+ countInStats + ";"+cashRegisterElement.getEndBusStopName() + "\n";
			out.write(writeString);
			// our elements will be separate by ';'.
		}

		} finally {
			out.close();
		}
	}

	//AmountInOut

	public static void writeAmountGotInOut(final int amount,
                                           final String busStopName, final Date date,
                                           final String driverName, final String einAusStieg, final int busNr) {
		if (trial)
			return;
		AllOutputPathsElementWriter.write(new ElementWriter() {

			@Override
			public void execute(File outputPath) throws IOException {
				doWriteAmountGotInOut(amount, busStopName, date, driverName, einAusStieg, busNr,
						outputPath);
			}
		});
	}

	/**
	 * Row: the in/out marker as passed; stop name; amount; date; time; driver name; bus number,
	 * written to the in/out file.
	 */
	private static void doWriteAmountGotInOut(final int amount,
                                              final String busStopName, final Date date,
                                              final String driverName, final String einAusStieg, final int busNr, File outputPath)
            throws IOException {
		if (outputPath.canWrite()) {
			File csvfile = new File(outputPath, AMOUNT_IN_OUT_FILE_NAME);
			FileWriter csvwriter = new FileWriter(csvfile, true);

			BufferedWriter out = new BufferedWriter(csvwriter);
			try {

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"dd.MM.yyyy;HH:mm:ss");

			String cleanedBusStopName = busStopName.replace("\n", "")
					.replace("\r", "").replace(";", "");
			String cleanedDriverName = driverName
					.replace("\n", "").replace("\r", "").replace(";", "");
			String writeString = einAusStieg + ";" + cleanedBusStopName + ";" + amount + ";"
					+ dateFormat.format(date) + ";"
					 + cleanedDriverName + ";" +busNr+"\n";

			out.write(writeString);
			// our elements will be separate by ';'.
			} finally {
				out.close();
			}
		} else {
			Log.e(TAG, "No Permission to write to root: " + outputPath);
		}
	}

	/**
	 * Returns the rows of the statistics file on the removable card whose first column equals the
	 * driver and whose date column equals today's date. A missing or unopenable file raises an
	 * IOException, which is logged and leaves the list empty. An unwritable card root also yields
	 * an empty list.
	 */
	public static ArrayList<CashRegisterElement> readTodaysCashRegisterElementsWithDriver(
			String driver) {
		if (trial)
			return new ArrayList<CashRegisterElement>();

		ArrayList<CashRegisterElement> cashRegisterElements = new ArrayList<CashRegisterElement>();

		String line;
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			if (root.canWrite()) {
				File csvfile = new File(root, STAT_FILE_NAME);
				FileReader csvreader = new FileReader(csvfile);
				BufferedReader in = new BufferedReader(csvreader);
				try {

				while ((line = in.readLine()) != null) {
					String[] elements = line.split(";");
					// Eight-field rows carry no count flag and use the constructor without it.
					// Route start/stop rows also split into eight fields, but their first column
					// holds the description text rather than a bare driver name.
					if (elements.length == 8) {
						String dateString = elements[2];
						SimpleDateFormat sdf = new SimpleDateFormat(
								"dd.MM.yyyy");
						// Today's date uses the same dd.MM.yyyy form the writers put in column 2,
						// so rows from any other day fail the string comparison.
						String todayString = sdf.format(new Date());
						String valueString = elements[5];
						// Turns a comma decimal separator back into a dot, e.g. "2,5" to "2.5",
						// because Float.valueOf only accepts a dot.
						valueString = valueString.replace(",", ".");
						if (elements[0].compareTo(driver) == 0
								&& todayString.compareTo(dateString) == 0) {
							// Maps the row as driver, null, operation name (4), value (5), start
							// stop (1), scheduled time (6); time, bus number and end stop are not
							// read.
							CashRegisterElement newCashRegisterElement = new CashRegisterElement(
									elements[0], null, elements[4],
									Float.valueOf(valueString), elements[1],
									elements[6]);
							cashRegisterElements.add(newCashRegisterElement);
						}
					} else if (elements.length != 9 && elements.length != 10) {
						Log.w(TAG,
								"Whole Line could not be parsd. Did not have 8/9 elements. Line: '"
										+ line + "'.");
					} else {
						String dateString = elements[2];
						SimpleDateFormat sdf = new SimpleDateFormat(
								"dd.MM.yyyy");
						String todayString = sdf.format(new Date());
						String valueString = elements[5];
						valueString = valueString.replace(",", ".");

						boolean countInStats;
						// Column 8 holds the 1/0 count flag written by
						// doWriteCashRegisterElements.
						if (Integer.valueOf(elements[8]).intValue() == 1) {
							countInStats = true;
						} else {
							countInStats = false;
						}
						if (elements[0].compareTo(driver) == 0
								&& todayString.compareTo(dateString) == 0) {
							CashRegisterElement newCashRegisterElement = new CashRegisterElement(
									elements[0], null, elements[4],
									Float.valueOf(valueString), elements[1],
									elements[6], countInStats);
							cashRegisterElements.add(newCashRegisterElement);
						}
					}
				}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not write file " + e.getMessage());
		}

		return cashRegisterElements;
	}
}
