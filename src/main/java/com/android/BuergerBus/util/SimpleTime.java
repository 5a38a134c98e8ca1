package com.android.BuergerBus.util;

import java.text.DecimalFormat;

/**
 * Encapsulates hours and minutes and seconds.
 */
public class SimpleTime {
	private int hours;
	private int minutes;
	private int seconds;
	
	/**
	 * This flag is set whenever a time input string could not be parsed
	 * (e.g. in the constructor).
	 */
	private boolean isEmpty = false;
	
	/**
	 * Pads each field to at least two digits, e.g. 7 becomes "07"; values above 99 keep all their
	 * digits.
	 */
	private DecimalFormat timeFormat = new DecimalFormat("00");
	
	/**
	 * Creates a SimpleTime from integer hours, minutes and seconds.
	 * @param h
	 * @param m
	 * @param s
	 */
	public SimpleTime(int h, int m, int s) {
		hours = h;
		minutes = m;
		seconds = s;
	}
	
	/**
	 * Creates a SimpleTime from integer hours and minutes, automatically setting
	 * seconds to 0.
	 * @param h
	 * @param m
	 */
	public SimpleTime(int h, int m) {
		hours = h;
		minutes = m;
		seconds = 0;
	}
	
	/**
	 * Splits the input String at ':' and reads either hours and minutes or
	 * hours, minutes and seconds from it.
	 * If the input has neither two nor three parts, the isEmpty flag will be set.
	 * @param timeString
	 */
	public SimpleTime(String timeString) {
		// try to get hours and minutes out of it
		String[] timeElements = timeString.split(":");
		// split drops trailing empty parts, so "12:30:" counts as two parts. A part that is not a
		// number makes parseInt throw NumberFormatException, which is not caught here; isEmpty
		// covers only a wrong part count.
		if (timeElements.length == 2) {
			hours = Integer.parseInt(timeElements[0]);
			minutes = Integer.parseInt(timeElements[1]);
			seconds = 0;
		} else if (timeElements.length == 3) { // get seconds
			hours = Integer.parseInt(timeElements[0]);
			minutes = Integer.parseInt(timeElements[1]);
			seconds = Integer.parseInt(timeElements[2]);
		} else {
			// Hours, minutes and seconds keep their default of 0.
			isEmpty = true;
		}
	}
	
	/**
	 * Creates a String from this SimpleTime in the format HH:MM.
	 * @return
	 */
	public String getHHMM() {
		// An empty time gives "". getHHMMSS does not check the flag and gives "00:00:00".
		return isEmpty ? "" : timeFormat.format(hours) + ":" + timeFormat.format(minutes);
	}
	
	/**
	 * Creates a String from this SimpleTime in the format HH:MM:SS
	 * @return
	 */
	public String getHHMMSS() {
		return timeFormat.format(hours) + ":" + timeFormat.format(minutes) + ":" +
				timeFormat.format(seconds);
	}
	

	public boolean isEmpty() {
		return isEmpty;
	}

	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}

	public int getHours() {
		return hours;
	}

	public void setHours(int hours) {
		this.hours = hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}
	
	public int getSeconds() {
		return seconds;
	}
	
	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}
}
