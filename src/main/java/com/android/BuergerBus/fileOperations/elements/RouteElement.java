/*
 * Holds a named route with a list of four SimpleTime departure slots and writes it as the name
 * followed by one field per slot. Each constructor starts a fresh list and fills it to four
 * entries, padding with empty times where none are given. The id is kept only in memory and is not
 * part of the write string.
 */
package com.android.BuergerBus.fileOperations.elements;

import com.android.BuergerBus.db.DataElement;
import com.android.BuergerBus.util.SimpleTime;

import java.util.ArrayList;

public class RouteElement implements DataElement {
	
	/** Anzahl an Elementen. */
	public static final int ELEMENT_COUNT = 5;
	
	/** Index des Namens. */
	public static final int NAME_INDEX = 0;
	
	
	private int id;
	private String name;
	private ArrayList<SimpleTime> times;
	
	
	public RouteElement(int id, String name) {
		times = new ArrayList<SimpleTime>(4);
		
		this.id = id;
		this.name = name;
		
		for(int i = 0; i < 4; i++) {
			times.add(new SimpleTime(""));
		}
	}
	
	/**
	 * id is left at its default 0 here.
	 */
	public RouteElement(String name, SimpleTime time1, SimpleTime time2,
			SimpleTime time3, SimpleTime time4) {
		this.name = name;
		times = new ArrayList<SimpleTime>(4);
		
		times.add(time1);
		times.add(time2);
		times.add(time3);
		times.add(time4);
	}
	
	/**
	 * str[0] is the name and each further entry a time; padding runs from str.length up to
	 * ELEMENT_COUNT, so length 3 gives two parsed and two empty times. An input longer than
	 * ELEMENT_COUNT yields more than four times.
	 */
	public RouteElement(String[] str) {
		times = new ArrayList<SimpleTime>(4);
		
		if(str.length > 0) {
			name = str[0];
			
			for(int i = 1; i < str.length; i++) {
				times.add(new SimpleTime(str[i]));
			}
			
			// Fehlende Zeiten mit leeren Einträgen auffüllen
			for(int i = str.length; i < ELEMENT_COUNT; i++) {
				times.add(new SimpleTime(""));
			}
		} else {
			name = "";
			
			for(int i = 0; i < 4; i++) {
				times.add(new SimpleTime(""));
			}
		}
	}

	@Override
	public String getWriteString() {
		// Each time is followed by ";", and the substring then drops the final one before the
		// newline.
		String times_str = name + ";";
		for(SimpleTime e : times) {
			times_str += e.getHHMM() + ";";
		}
		
		return times_str.substring(0, times_str.length()-1) + "\n";
	}
	
	private String escapeInput(String str) {
		return str.replace("\n", "").replace("\r", "").replace(";", "");
	}

	public int getId() {
		return id;
	}
	
	public void setId(int newId) {
		id = newId;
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
