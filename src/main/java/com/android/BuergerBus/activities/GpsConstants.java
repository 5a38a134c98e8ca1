package com.android.BuergerBus.activities;

public class GpsConstants {
	static public final float MIN_ACCURACY = 30; // Minimum accuracy needed 
	
	static public final float BUS_ARRIVE_DISTANCE = 40; // Distance to a stop at which the bus counts as arrived
	/**
	 * Larger than BUS_ARRIVE_DISTANCE, which leaves a gap of 10 between the arrive and drive-away
	 * thresholds.
	 */
	static public final float BUS_DRIVE_AWAY_DISTANCE = 50; // Distance to a stop at which the bus counts as driven away
}
