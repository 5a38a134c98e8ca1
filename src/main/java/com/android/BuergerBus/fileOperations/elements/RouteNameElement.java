package com.android.BuergerBus.fileOperations.elements;

import com.android.BuergerBus.db.DataElement;

/**
 * The header line of a route in the route file: "===;name;weekdays;;===", where weekdays holds one
 * digit per day the route runs on, 0 for Monday to 6 for Sunday.
 */
public class RouteNameElement implements DataElement {

	/** Marker in the first and last field of a header line. */
	public static final String MARKER = "===";

	/** Index des Namens. */
	public static final int NAME_INDEX = 1;

	/** Index der Wochentage. */
	public static final int WEEKDAYS_INDEX = 2;


	private String name = "";
	private String weekdays = "";


	public RouteNameElement() {
	}

	public RouteNameElement(String[] str) {
		if (str.length > NAME_INDEX) {
			name = str[NAME_INDEX];
		}
		if (str.length > WEEKDAYS_INDEX) {
			weekdays = str[WEEKDAYS_INDEX];
		}
	}

	@Override
	public String getWriteString() {
		return MARKER + ";" + name + ";" + weekdays + ";;" + MARKER + "\n";
	}

	public boolean isDayActive(int day) {
		return weekdays.indexOf((char) ('0' + day)) >= 0;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setWeekdays(String weekdays) {
		this.weekdays = weekdays;
	}

}
