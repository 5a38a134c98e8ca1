/*
 * Holds one bus stop's assignment to a zone and turns it into a semicolon-separated line whose
 * field order matches BUSSTOP_INDEX and ZONE_INDEX.
 */
package com.android.BuergerBus.fileOperations.elements;

import com.android.BuergerBus.db.DataElement;

public class BusStopZoneElement implements DataElement {

	/** Anzahl an Elementen. */
	public static final int ELEMENT_COUNT = 2;
	
	/** Index des Haltestellennamens. */
	public static final int BUSSTOP_INDEX = 0;
	
	/** Index des Zonennamens. */
	public static final int ZONE_INDEX = 1;
	
	
	private String busStopName;
	private String zone;
	
	
	public BusStopZoneElement(String busStopName, String zone) {
		this.busStopName = busStopName;
		this.zone = zone;
	}

	/**
	 * Neither name is escaped, so a semicolon inside either value would add a field when the line
	 * is read back by index.
	 */
	@Override
	public String getWriteString() {
		return busStopName + ";" + zone + "\n";
	}


	public String getBusStopName() {
		return busStopName;
	}


	public String getZone() {
		return zone;
	}
	
}
