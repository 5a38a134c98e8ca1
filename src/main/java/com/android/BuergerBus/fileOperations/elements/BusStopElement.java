package com.android.BuergerBus.fileOperations.elements;

import com.android.BuergerBus.db.DataElement;

/**
 * One bus stop of the bus stop file: name, position and mandatory flag.
 */
public class BusStopElement implements DataElement {

	private String name;
	private float latitude;
	private float longitude;
	private int mandatory;


	public BusStopElement(String name, float latitude, float longitude, int mandatory) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.mandatory = mandatory;
	}

	@Override
	public String getWriteString() {
		// Writes "name;latitude;longitude;mandatory", the four-field form the reader takes.
		return name + ";" + latitude + ";" + longitude + ";" + mandatory + "\n";
	}


	public String getName() {
		return name;
	}


	public float getLatitude() {
		return latitude;
	}


	public float getLongitude() {
		return longitude;
	}


	public int getMandatory() {
		return mandatory;
	}

}
