package com.android.BuergerBus.fileOperations.elements;

import java.util.Date;

/**
 * One sold ticket. A cancellation shows in two places, the cancelled flag and STORNO_PREFIX on the
 * name, and the constructor keeps the two in step.
 */
public class CashRegisterElement {
	
	public static final String STORNO_PREFIX = "STORNO ";
	
	private String driver;
	private Date operationDate;
	private String operationName;
	private double operationValue;
	private String startBusStopName;
	private String endBusStopName;
	private String schedTime;
	private boolean cancelled = false;
	private boolean countInStats = true;
	private int priceID;
	private int pricePos;
	private String endBusStopTime;
	private long startStopId;
	private long endStopId;


	/**
	 * Fahrkarten-Objekt.
	 * @param newDriver Fahrername
	 * @param newOperationDate Datum
	 * @param newOperationName Fahrkartenname
	 * @param newOperationValue Fahrkartenpreis
	 * @param newBusStopName Starthaltestelle
	 * @param schedTime Ausgewählte Zeit
	 * @param countInStats Soll die Fahrkarte in den Statistiken berücksichtigt werden?
	 * @param priceID Preis-ID
	 */
	public CashRegisterElement(String newDriver, Date newOperationDate, String newOperationName,
            double newOperationValue, String newBusStopName, String schedTime, boolean countInStats, int priceID,
			String endBusStopName, String endBusStopTime, long startStopId, long endStopId) {
		// End stop name and time are stored as given. Only the four fields below pass through
		// escapeInput.
		this.endBusStopName = endBusStopName;
		this.endBusStopTime = endBusStopTime;
		// escapeInput removes line breaks and semicolons and calls replace, so driver, ticket
		// name, start stop and scheduled time must not be null.
		this.driver = escapeInput(newDriver);
		this.operationName = escapeInput(newOperationName);
		this.operationValue = newOperationValue;
		this.operationDate = newOperationDate;			
		this.startBusStopName = escapeInput(newBusStopName);
		this.schedTime = escapeInput(schedTime);
		this.countInStats = countInStats;
		this.priceID = priceID;
		this.startStopId = startStopId;
		this.endStopId = endStopId;

		// Runs after the fields are set. A name that already starts with "STORNO " marks the
		// ticket cancelled, so getOperationValue then returns 0.
		if(this.getOperationName().startsWith(STORNO_PREFIX)) {
			this.setCancelled(true);
		}
	}

	public CashRegisterElement(String newDriver, Date newOperationDate, String newOperationName,
			double newOperationValue, String newBusStopName, String schedTime) {
		// Defaults are: counted in statistics, priceID -1, no end stop. Every shorter constructor
		// ends in the full one.
		this(newDriver, newOperationDate, newOperationName, newOperationValue, newBusStopName, schedTime,
				true, -1, "");
	}
	
	/**
	 * Fahrkarten-Objekt.
	 * @param newDriver Fahrername
	 * @param newOperationDate Datum
	 * @param newOperationName Fahrkartenname
	 * @param newOperationValue Fahrkartenpreis
	 * @param newBusStopName Starthaltestelle
	 * @param schedTime Ausgewählte Zeit
	 * @param countInStats Soll die Fahrkarte in den Statistiken berücksichtigt werden?
	 */
	public CashRegisterElement(String newDriver, Date newOperationDate, String newOperationName,
			double newOperationValue, String newBusStopName, String schedTime, boolean countInStats) {
		this(newDriver, newOperationDate, newOperationName, newOperationValue, newBusStopName, schedTime,
				countInStats, -1, "");
	}
	
	/**
	 * Fahrkarten-Objekt
	 * @param newDriver Fahrername
	 * @param newOperationDate Datum
	 * @param newOperationName Fahrkartenname
	 * @param newOperationValue Fahrkartenpreis
	 * @param newBusStopName	Starthaltestelle
	 * @param schedTime Ausgewählte Zeit
	 * @param countInStats Soll die Fahrkarte in den Statistiken berücksichtigt werden?
	 * @param priceID Preis-ID
	 */
	public CashRegisterElement(String newDriver, Date newOperationDate, String newOperationName,
			double newOperationValue, String newBusStopName, String schedTime, boolean countInStats, int priceID) {
		this(newDriver, newOperationDate, newOperationName, newOperationValue, newBusStopName, schedTime,
				countInStats, priceID, "");
	}

	/**
	 * Fahrkarten-Objekt
	 * @param newDriver Fahrername
	 * @param newOperationDate Datum
	 * @param newOperationName Fahrkartenname
	 * @param newOperationValue Fahrkartenpreis
	 * @param newBusStopName	Starthaltestelle
	 * @param schedTime Ausgewählte Zeit
	 * @param countInStats Soll die Fahrkarte in den Statistiken berücksichtigt werden?
	 * @param priceID Preis-ID
	 * @param endBusStopName Ziel der Fahrkarte
	 */
	public CashRegisterElement(String newDriver, Date newOperationDate, String newOperationName,
			double newOperationValue, String newBusStopName, String schedTime, boolean countInStats, int priceID, String endBusStopName) {
		// Without these values, the end stop time is "" and both stop ids are -1.
		this(newDriver, newOperationDate, newOperationName, newOperationValue, newBusStopName, schedTime, countInStats, priceID, endBusStopName, "", -1, -1);
	}

	private String escapeInput(String str) {
		return str.replace("\n", "").replace("\r", "").replace(";", "");
	}

	@Override
	public String toString() {
		// Uses the raw fields, so a cancelled ticket prints its original price here, not 0.
		return operationName + " " + operationValue;
	}

	/**
	 * Liefert den Namen des Fahrers, der die Fahrkarte verkauft hat.
	 * @return Fahrername
	 */
	public String getDriver() {
		return driver;
	}
	
	/**
	 * Setzt den Namen des Fahrers
	 * @param driver Fahrername
	 */
	public void setDriver(String driver) {
		this.driver = driver;
	}
	
	/**
	 * Liefert das Datum, an dem die Fahrkarte erworben wurde.
	 * @return Datum
	 */
	public Date getOperationDate() {
		return operationDate;
	}

	/**
	 * The booking time in epoch milliseconds (the operation date).
	 */
	public long getBookedAt() {
		return operationDate.getTime();
	}
	
	/**
	 * Setzt das Operationsdatum.
	 * @param operationDate Datum
	 */
	public void setOperationDate(Date operationDate) {
		this.operationDate = operationDate;
	}
	
	/**
	 * Liefert den Namen der Fahrkarte.
	 * @return Fahrkartenname
	 */
	public String getOperationName() {
		// Adds the prefix at most once. A cancelled "Einzel" reads "STORNO Einzel", while "STORNO
		// Einzel" is returned unchanged.
		if(cancelled && !operationName.startsWith(STORNO_PREFIX))
			return STORNO_PREFIX + operationName;
		
		return operationName;
	}
	
	/**
	 * Setzt den Fahrkartennamen
	 * @param operationName Fahrkartenname
	 */
	public void setOperationName(String operationName) {
		// Stored as given, without the escaping the constructor applies.
		this.operationName = operationName;
	}
	
	/**
	 * Liefert den Preis, für den die Fahrkarte verkauft wurde.
	 * @return Fahrkarten-Preis
	 */
	public double getOperationValue() {
		// The stored price is kept, so clearing the flag restores it.
		if(cancelled)
			return 0;
		
		return operationValue;
	}
	
	/**
	 * Setzt den Preis, für den die Fahrkarte verkauft wurde.
	 * @param operationValue Fahrkarten-Preis
	 */
	public void setOperationValue(double operationValue) {
		this.operationValue = operationValue;
	}

	/**
	 * Liefert den Namen der Haltestelle, an der die Fahrkarte verkauft wurde.
	 * @return Haltestellenname
	 */
	public String getStartBusStopName() {
		return startBusStopName;
	}

	/**
	 * Setzt den Namen der Haltestelle.
	 * @param newBusStopName Haltestellenname
	 */
	public void setStartBusStopName(String newBusStopName) {
		this.startBusStopName = newBusStopName;
	}

	/**
	 * Liefert die <b>fest eingestellte</b> Zeit, die dem Fahrer vorgegeben
	 * ist.
	 * @return Voreingestellte Zeit
	 */
	public String getSchedTime() {
		return schedTime;
	}

	/**
	 * Setzt die voreingestellte Zeit
	 * @param schedTime Zeit
	 */
	public void setSchedTime(String schedTime) {
		this.schedTime = schedTime;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Clearing the flag does not strip a prefix already stored in the name. Such a ticket keeps
	 * its "STORNO " name but reports its full price.
	 */
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isCountInStats() {
		return countInStats;
	}

	public void setCountInStats(boolean countInStats) {
		this.countInStats = countInStats;
	}


	public int getPriceID() {
		return priceID;
	}

	public void setPriceID(int priceID) {
		this.priceID = priceID;
	}

	public String getEndBusStopName() {
		return endBusStopName;
	}

	public int getPricePos() {
		return pricePos;
	}

	/**
	 * No constructor sets this, so it stays 0 until this setter is called.
	 */
	public void setPricePos(int pricePos) {
		this.pricePos = pricePos;
	}

	public long getStartStopId() {
		return startStopId;
	}

	public long getEndStopId() {
		return endStopId;
	}

	public String getEndBusStopTime() {
		return endBusStopTime;
	}
}
