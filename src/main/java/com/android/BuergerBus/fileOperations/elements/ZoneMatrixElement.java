/*
 * Holds one zone-to-zone entry with distance, priority and tariff name and writes it as a
 * five-field semicolon line. The field order matches ZONE1_NAME_INDEX through TARIFF_INDEX, and
 * ELEMENT_COUNT counts those fields. Values are stored as given, with no stripping of semicolons
 * or line breaks. A separator inside a name would therefore shift the later fields when the line
 * is split by index.
 */
package com.android.BuergerBus.fileOperations.elements;

import com.android.BuergerBus.db.DataElement;

public class ZoneMatrixElement implements DataElement {
	
	/** Anzahl an Elementen. */
	public static final int ELEMENT_COUNT = 5;
	
	/** Index des Namens der ersten Zone. */
	public static final int ZONE1_NAME_INDEX = 0;
	
	/** Index des Namens der zweiten Zone. */
	public static final int ZONE2_NAME_INDEX = 1;
	
	/** Index der Distanz. */
	public static final int DISTANCE_INDEX = 2;
	
	/** Index der Priorität. */
	public static final int PRIO_INDEX = 3;
	
	/** Index des Tarifnamens. */
	public static final int TARIFF_INDEX = 4;

	
	private String zone1Name;
	private String zone2Name;
	private int distance;
	private int priority;
	private String tariffName;

	
	public ZoneMatrixElement(String zone1Name, String zone2Name, int distance, int priority,
            String tariffName) {
		this.zone1Name = zone1Name;
		this.zone2Name = zone2Name;
		this.distance = distance;
		this.priority = priority;
		this.tariffName = tariffName;
	}

	@Override
	public String getWriteString() {
		return zone1Name + ";" + zone2Name + ";" + distance + ";" + priority + ";" + tariffName + "\n";
	}
	
	public String getZone1Name() {
		return zone1Name;
	}

	public String getZone2Name() {
		return zone2Name;
	}

	public int getDistance() {
		return distance;
	}

	public int getPriority() {
		return priority;
	}

	public String getTariffName() {
		return tariffName;
	}
	
}
