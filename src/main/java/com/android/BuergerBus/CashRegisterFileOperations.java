/*
 * Appends trip records (route starts, amounts per stop, arrivals and departures, and cash register
 * entries) to three CSV files on the removable SD card, and reads cash register entries back from
 * the statistics file. Every writer opens its file in append mode, writes its line or lines and
 * closes it, so nothing stays open between calls. The static trial flag is shared by all methods:
 * while it is true every write does nothing and both readers return an empty list. Route starts
 * and cash register entries share the statistics file, and the readers tell them apart by field
 * count.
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
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class CashRegisterFileOperations {

	/**
	 * Defaults to false, so records are written until setTrial(true) is called.
	 */
	private static boolean trial = false;

	public static void setTrial(boolean trial) {
		CashRegisterFileOperations.trial = trial;
	}

	private static final String TAG = "CashRegisterFileOperations";
	private static final String STAT_FILE_NAME = "buerger_bus_statistiken.csv";
	private static final String AMOUNT_FILE_NAME = "buerger_bus_ausstieg.csv";
	private static final String PROTOCOL_FILE_NAME = "buerger_bus_protokoll.csv";


	public static void writeRouteStarted(String name, Date date, String driver, int busNr) {
		if (!trial) {
			try {
				File root = new File(ExternalSDCard.getRemovableSDCardPath());
				if (root.canWrite()){
					File csvfile =new File(root, STAT_FILE_NAME);
					FileWriter csvwriter = new FileWriter(csvfile, true);
					BufferedWriter out = new BufferedWriter(csvwriter);

					// The pattern itself contains a semicolon, so date and time become two
					// columns; this route-start line therefore has five fields: label, route name,
					// date, time, bus number.
					SimpleDateFormat df2 = new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss");
					// Line breaks and semicolons are stripped from the name so the record stays on
					// one line with a fixed column count.
					String writeString = "Route gestartet (Fahrer: " + driver + ");"
							+ name.replace("\n", "").replace("\r", "").replace(";", "")
							+ ";" + df2.format(date) + ";" + busNr + "\n";
					out.write(writeString);

					out.close();
				} else {
					Log.e(TAG, "No Permission to write to root: " + root);
				}
			} catch (IOException e) {
				Log.e(TAG, "Could not write file " + e.getMessage());
			}
		}
	}


	/**
	 * Writes to the amount file as stop name, amount, date, time, driver, bus number; both text
	 * fields are stripped of separators first.
	 */
	public static void writeAmountGotOut(int amount, String bus_stop_name, Date operation_date, String driver, int busNr) {
		if (!trial) {
			try {
				File root = new File(ExternalSDCard.getRemovableSDCardPath());
				if (root.canWrite()) {
					File csvfile = new File(root, AMOUNT_FILE_NAME);
					FileWriter csvwriter = new FileWriter(csvfile, true);
					BufferedWriter out = new BufferedWriter(csvwriter);

					SimpleDateFormat df2 = new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss");
					bus_stop_name = bus_stop_name.replace("\n", "").replace("\r", "").replace(";", "");
					driver = driver.replace("\n", "").replace("\r", "").replace(";", "");

					String writeString = bus_stop_name + ";" + amount + ";" + df2.format(operation_date) + ";" + driver + ";" + busNr + "\n";
					out.write(writeString);

					out.close();
				} else {
					Log.e(TAG, "No Permission to write to root: " + root);
				}
			} catch (IOException e) {
				Log.e(TAG, "Could not write file " + e.getMessage());
			}
		}
	}

	/**
	 * Arrival and departure lines share the protocol file and differ in their first column; an
	 * arrival line has five fields: marker, stop name, date, time, bus number.
	 */
	public static void writeArrivedAtStop(String name, Date date, int busNr) {
		if (!trial) {
			try {
				File root = new File(ExternalSDCard.getRemovableSDCardPath());
				if (root.canWrite()){
					File csvfile =new File(root, PROTOCOL_FILE_NAME);
					FileWriter csvwriter = new FileWriter(csvfile, true);
					BufferedWriter out = new BufferedWriter(csvwriter);

					SimpleDateFormat df2 = new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss");
					String writeString = "angekommen;"
							+ name.replace("\n", "").replace("\r", "").replace(";", "")
							+ ";" + df2.format(date) + ";" + busNr + "\n";
					out.write(writeString);

					out.close();
				} else {
					Log.e(TAG, "No Permission to write to root: " + root);
				}
			} catch (IOException e) {
				Log.e(TAG, "Could not write file " + e.getMessage());
			}
		}
	}

	/**
	 * A departure line has six fields, with the scheduled time inserted after date and time
	 * exactly as passed in.
	 */
	public static void writeDepartedAtStop(String name, Date date_departed, String time_scheduled, int busNr) {
		if (!trial) {
			try {
				File root = new File(ExternalSDCard.getRemovableSDCardPath());
				if (root.canWrite()){
					File csvfile =new File(root, PROTOCOL_FILE_NAME);
					FileWriter csvwriter = new FileWriter(csvfile, true);
					BufferedWriter out = new BufferedWriter(csvwriter);

					SimpleDateFormat df2 = new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss");
					String writeString = "abgefahren;"
							+ name.replace("\n", "").replace("\r", "").replace(";", "")
							+ ";" + df2.format(date_departed) + ";"+ time_scheduled + ";" + busNr + "\n";
					out.write(writeString);

					out.close();
				} else {
					Log.e(TAG, "No Permission to write to root: " + root);
				}
			} catch (IOException e) {
				Log.e(TAG, "Could not write file " + e.getMessage());
			}
		}
	}

	/**
	 * Writes one eight-field line per element in the column order readCashRegisterElements
	 * expects: driver, stop name, date, time, operation name, value, scheduled time, bus number.
	 * When the root is not writable nothing is written or logged.
	 */
	public static void writeCashRegisterElements(ArrayList<CashRegisterElement> cash_register_elements, int busNr) {
		if (!trial) {
			try {
				File root = new File(ExternalSDCard.getRemovableSDCardPath());
				if (root.canWrite()){
					File csvfile =new File(root, STAT_FILE_NAME);
					FileWriter csvwriter = new FileWriter(csvfile, true);
					BufferedWriter out = new BufferedWriter(csvwriter);

					SimpleDateFormat df2 = new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss");
					Iterator<CashRegisterElement> it = cash_register_elements.iterator();
					while (it.hasNext()) {
						CashRegisterElement newCashRegisterElement  = it.next();
						Log.v(TAG, "new Date: '" + df2.format(newCashRegisterElement.getOperationDate()) + "'");
						// The pattern drops trailing zeros and uses the default locale's decimal
						// separator: 2.50 becomes 2.5, or 2,5 under a decimal-comma locale; the
						// readers turn the comma back into a dot.
						DecimalFormat euroFormat = new DecimalFormat("#.##");
						String writeString = newCashRegisterElement.getDriver() + ";" + newCashRegisterElement.getBusStopName() + ";" +
								df2.format(newCashRegisterElement.getOperationDate()) + ";" +
								newCashRegisterElement.getOperationName() + ";" +
								euroFormat.format(newCashRegisterElement.getOperationValue()) + ";" +
								newCashRegisterElement.getSchedTime() + ";" +
								busNr +  "\n";
						out.write(writeString);
					}
					out.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "Could not write file " + e.getMessage());
			}
		}
	}

	/**
	 * Returns every eight-field line of the statistics file as an element; route-start lines have
	 * five fields, so the length check skips them with a warning.
	 */
	public static ArrayList<CashRegisterElement> readCashRegisterElements() {	
		ArrayList<CashRegisterElement> cashRegisterElements;
		if (trial){
			cashRegisterElements = new ArrayList<CashRegisterElement>();
		}else{
			cashRegisterElements = new ArrayList<CashRegisterElement>();
			try {
				File root = new File(ExternalSDCard.getRemovableSDCardPath());
				if (root.canWrite()){
					File csvfile =new File(root, STAT_FILE_NAME);
					FileReader csvreader = new FileReader(csvfile);
					BufferedReader in = new BufferedReader(csvreader);
					try {
					String line = "";
					while ((line = in.readLine()) != null) {

						String[] elements = line.split(";");
						if (elements.length == 8){
							// Date and time were written as two columns by the same pattern, so
							// they are rejoined with a semicolon before parsing.
							String dateString = elements[2] + ";" + elements[3];
							Log.v(TAG, "read Date: '" + dateString + "'");
							SimpleDateFormat df2 = new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss");
							try {
								Date elementDate = df2.parse(dateString);
								// Columns 0, 4, 1 and 6 are passed as strings along with the
								// parsed date and value; column 7, the bus number, is not kept. A
								// value that still fails Float.valueOf after the comma swap throws
								// NumberFormatException, which this method does not catch.
								CashRegisterElement newCashRegisterElement  = new CashRegisterElement(elements[0], 
										elementDate, 
										elements[4], 
										Float.valueOf(elements[5].replace(",", ".")), 
										elements[1], 
										elements[6]);
								cashRegisterElements.add(newCashRegisterElement);
							} catch (ParseException e) {
								Log.e(TAG, "Could not parse date " + e.getMessage());
							}
						}
						else{
							Log.w(TAG, "Whole Line could not be parsd. Did not have 8 elements. Line: '" + line + "'.");
						}
					}
					} finally {
						in.close();
					}
				}
			} catch(IOException e){
				Log.e(TAG, "Could not write file " + e.getMessage());
			}
		}
		return cashRegisterElements;
	}


	/**
	 * Keeps only lines whose first column equals the driver exactly and whose date column equals
	 * today's date; the time column is ignored and each element gets a null date.
	 */
	public static ArrayList<CashRegisterElement> readTodaysCashRegisterElementsWithDriver(String driver) {	
		ArrayList<CashRegisterElement> cashRegisterElements;
		if (trial){
			cashRegisterElements = new ArrayList<CashRegisterElement>();
		}else{
			cashRegisterElements = new ArrayList<CashRegisterElement>();
			try {
				File root = new File(ExternalSDCard.getRemovableSDCardPath());
				if (root.canWrite()){
					File csvfile =new File(root, STAT_FILE_NAME);
					FileReader csvreader = new FileReader(csvfile);
					BufferedReader in = new BufferedReader(csvreader);
					String line = "";
					while ((line = in.readLine()) != null) {

						String[] elements = line.split(";");
						if (elements.length == 8){
							String dateString = elements[2];
							SimpleDateFormat df2 = new SimpleDateFormat("dd.MM.yyyy");
							// Formatted with the day part of the writer's pattern, so a plain
							// string comparison matches the date column without parsing.
							String todayString = df2.format(new Date());
							String valueString = elements[5].replace(",", ".");
							if ((elements[0].compareTo(driver) == 0) && (todayString.compareTo(dateString) == 0)){
								CashRegisterElement newCashRegisterElement  = new CashRegisterElement(elements[0], 
										null, 
										elements[4], 
										new Float(valueString), 
										elements[1], 
										elements[6]);
								cashRegisterElements.add(newCashRegisterElement);
							}

						}
						else{
							Log.w(TAG, "Whole Line could not be parsd. Did not have 8 elements. Line: '" + line + "'.");
						}
					}
					in.close();
				}
			} catch(IOException e){
				Log.e(TAG, "Could not write file " + e.getMessage());
			}
		}
		return cashRegisterElements;
	}
}
