/*
 * Holds one refuelling entry: date, fuel use per 100 km, litres, mileage, cost, bus number and bus
 * type. It writes them as an eight-field semicolon line in index order. The date pattern itself
 * contains a semicolon, so one Date yields the two fields DATE_INDEX and TIME_INDEX. The formatted
 * getters use the same formatters as the write string, so the shown numbers match the stored ones.
 */
package com.android.BuergerBus.fileOperations.elements;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RefuelingStopElement {
	
	/** Anzahl an Elementen */
	public static final int ELEMENT_COUNT = 8;
	
	/** Index der Datums */
	public static final int DATE_INDEX = 0;
	
	/** Index der Uhrzeit */
	public static final int TIME_INDEX = 1;
	
	/** Index des Verbrauchs auf 100 KM */
	public static final int LITER_PER_HUNDRED_KM_INDEX = 2;
	
	/** Index der Literzahl */
	public static final int VOLUME_INDEX = 3;
	
	/** Index des Kilometerstandes */
	public static final int MILEAGE_INDEX = 4;
	
	/** Index des Verbrauchspreises */
	public static final int COST_INDEX = 5;
	
	/** Index der Busnummer */
	public static final int BUS_NUM_INDEX = 6;
	
	/** Index des Bustypes */
	public static final int BUS_TYPE_INDEX = 7;
	
	/** Datumsformat */
	public static final String DATE_FORMAT = "dd.MM.yyyy;HH:mm:ss";
	
	
	/**
	 * Locale.US symbols force a dot as decimal separator regardless of device locale; "#0.00"
	 * keeps two decimals and at least one integer digit, e.g. 0.5 gives "0.50" and 7.456 gives
	 * "7.46".
	 */
	private DecimalFormat costFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
	private DecimalFormat volumeFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
	/**
	 * Formats with the default time zone and locale of the device; an instance per element avoids
	 * sharing one SimpleDateFormat between objects.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
	
	private Date date;
	private double liter_per_hundred_km;
	private double volume;
	private long mileage;
	private double cost;
	private int busNr;
	private int busType;
	
	
	public RefuelingStopElement(Date date, double liter_per_hundred_km, double volume,
			long mileage, double cost, int busNr, int busType) {
		
		this.date = date;
		this.liter_per_hundred_km = liter_per_hundred_km;
		this.volume = volume;
		this.mileage = mileage;
		this.cost = cost;
		this.busNr = busNr;
		this.busType = busType;
	}
	
	/**
	 * Litres per 100 km go through volumeFormat as well, so both fuel values get two decimals;
	 * mileage, bus number and bus type are written as plain integers. busType is written too.
	 */
	public String getWriteString() {
		return dateFormat.format(date) + ";" + volumeFormat.format(liter_per_hundred_km) + ";"
				+ volumeFormat.format(volume) + ";" + mileage + ";" + costFormat.format(cost) + ";"
				+ busNr + ";" + busType + "\n";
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
	
	private String escapeInput(String str) {
		return str.replace("\n", "").replace("\r", "").replace(";", "");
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
	
	public int getBusType() {
		return busType;
	}
}
