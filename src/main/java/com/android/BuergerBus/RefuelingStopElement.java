package com.android.BuergerBus;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One refueling stop. getWriteString produces the seven columns whose positions the *_INDEX
 * constants give when reading back.
 */
public class RefuelingStopElement {

	public static final int ELEMENT_COUNT = 7;

	public static final int DATE_INDEX = 0;
	public static final int TIME_INDEX = 1;
	public static final int LITER_PER_HUNDRED_KM_INDEX = 2;
	public static final int VOLUME_INDEX = 3;
	public static final int MILEAGE_INDEX = 4;
	public static final int COST_INDEX = 5;	
	public static final int BUS_NUM_INDEX = 6;

	/**
	 * The ';' inside splits the time stamp into two CSV columns, DATE_INDEX and TIME_INDEX. The
	 * reader rejoins them before parsing.
	 */
	public static final String DATE_FORMAT = "dd.MM.yyyy;HH:mm:ss";

	/**
	 * Locale.US fixes '.' as the decimal separator in any device locale, so Double.parseDouble can
	 * read the values back. For example, 61.9 is written as "61.90".
	 */
	DecimalFormat costFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
	DecimalFormat volumeFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
	SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

	// The time stamp of this refueling stop.
	private Date date;
	// The fuel consumption of this refueling stop.
	private double liter_per_hundred_km;
	// The fuel volume refueled.
	private double volume;
	// The mileage of this refueling stop.
	private long mileage;
	// The cost of the refueling.
	private double cost;
	// The number of the refueled bus.
	private int busNr;

	/**
	 * Constructor: Create a new RefuelingStopElement from the given values.
	 */
	public RefuelingStopElement(Date date, double liter_per_hundred_km, double volume, long mileage, double cost, int busNr) {
		this.date = date;
		this.liter_per_hundred_km = liter_per_hundred_km;
		this.volume = volume;
		this.mileage = mileage;
		this.cost = cost;
		this.busNr = busNr;
	}

	/**
	 * Returns a string that makes up an entry in the data file.
	 * 
	 * @return the csv line of this element
	 */
	public String getWriteString() {
		// Column order must match the *_INDEX constants:
		// date;time;l/100km;volume;mileage;cost;busNr. Consumption uses the volume format, so 8.5
		// becomes "8.50".
		String out = "" + dateFormat.format(date) + ";" + volumeFormat.format(liter_per_hundred_km) + ";" + volumeFormat.format(volume) + ";" + mileage + ";" + costFormat.format(cost) + ";" + busNr + "\n";
		return out;
	}

	public String getFormattedVolume() {
		return volumeFormat.format(volume);
	}

	public String getFormattedLiterPerHundredKm() {
		return volumeFormat.format(liter_per_hundred_km);
	}
	
	public String getFormattedCost() {
		return costFormat.format(cost);
	}

	/**
	 * Remove all occurrences of line brakes and ';' in the given input string.
	 * 
	 * @param in
	 * @return the input without line breaks and ';'
	 */
	private String escapeInput(String in) {
		return in.replace("\n", "").replace("\r", "").replace(";", "");
	}

	public double getLiterPerHundredKm() {
		return liter_per_hundred_km;
	}

	public void setLiterPerHundredKm(double liter_per_hundred_km) {
		this.liter_per_hundred_km = liter_per_hundred_km;
	}

	public double getVolume() {
		return volume;
	}

	public void setVolume(double volume) {
		this.volume = volume;
	}
	
	public long getMileage() {
		return mileage;
	}

	public void setMileage(long mileage) {
		this.mileage = mileage;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
