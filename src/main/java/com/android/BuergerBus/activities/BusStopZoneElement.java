/*
 * Value pair of a bus stop name and its zone, written by getWriteString as one
 * semicolon-separated, newline-ended line.
 */
package com.android.BuergerBus.activities;

import com.android.BuergerBus.db.DataElement;

/**
 * DataElement holding a bus stop name and its zone.
 **/
public class BusStopZoneElement implements DataElement {
	
		private String busStopName;
		private String zone;
		
		/**
		 * Field positions within that line: name at 0, zone at 1, two fields in total.
		 */
		public static final int ELEMENT_COUNT = 2;
		public static final int BUSSTOP_INDEX = 0;
		public static final int ZONE_INDEX = 1;
	
		public BusStopZoneElement(String busStopName, String zone){
			this.busStopName = busStopName;
			this.zone = zone;
		}
		
		@Override
		public String getWriteString() {
			// Null not checked!
			return busStopName + ";" + zone + "\n";
		}
		
		public String getBusStopName(){
			return busStopName;
		}
		
		public String getZone(){
			return zone;
		}
}
