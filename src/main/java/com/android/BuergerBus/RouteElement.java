package com.android.BuergerBus;

import com.android.BuergerBus.dbAdapter.DataElement;

import java.util.ArrayList;

/**
 * This is only a helper class for reading and writing the routes csv file.
 */
public class RouteElement implements DataElement {
	/**
	 * Number of columns of a route element.
	 */
	public static final int ELEMENT_COUNT = 4 + 1; // 1 column for stop name
	/**
	 * Zero-based column, where stop name is in.
	 */
	public static final int NAME_INDEX = 0;
	/**
	 * Time elements
	 */
	private ArrayList<SimpleTime> times;
	/**
	 * Name of the Stop
	 */
	private String name;

	private int id;

	public RouteElement(int id, String name) {
		// Element for a database row: the id comes from the caller, and four empty times are
		// filled in later.
		times = new ArrayList<SimpleTime>(4);
		this.id = id;
		this.name = name;
		for (int i = 0; i < 4; i++) {
			times.add(new SimpleTime(""));
		}
	}
	
	/**
	 * This constructor leaves id at 0. It builds the lines written to the file.
	 */
	public RouteElement(String name, SimpleTime t1, SimpleTime t2, SimpleTime t3, SimpleTime t4) {
		this.name = name;
		times = new ArrayList<SimpleTime>(4);
		times.add(t1);
		times.add(t2);
		times.add(t3);
		times.add(t4);
	}

	/**
	 * Parse a Route line from the routes csv file.
	 * 
	 * @param elements
	 */
	public RouteElement(String[] elements) {
		times = new ArrayList<SimpleTime>(4);
		// Pads to four times when fewer are given, e.g. a 3-column line gives two parsed times
		// plus two empty ones. Columns beyond the fifth are all kept, so times can then exceed
		// four.
		if (elements.length > 0) {
			name = elements[0];
			for (int i = 1; i < elements.length; i++) {
				times.add(new SimpleTime(elements[i]));
			}
			for (int i = elements.length; i < ELEMENT_COUNT; i++) {
				times.add(new SimpleTime(""));
			}
		} else {
			name = "";
			for (int i = 0; i < 4; i++) {
				times.add(new SimpleTime(""));
			}
		}
	}

	/**
	 * Generate Line for the routes csv file.
	 */
	public String getWriteString() {
		String s = name + ";";
		for (SimpleTime dat : times) {
			s += dat.getHHMM() + ";";
		}
		// Drops the last ';', so four times give five fields: name;t1;t2;t3;t4.
		s = s.substring(0, s.length() - 1);
		s += "\n";
		return s;
	}

	private String escapeInput(String in) {
		return in.replace("\n", "").replace("\r", "").replace(";", "");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public ArrayList<SimpleTime> getTimes() {
		return times;
	}

	public void setTimes(ArrayList<SimpleTime> times) {
		this.times = times;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
