package com.android.BuergerBus.fileOperations.elements;

import com.android.BuergerBus.db.DataElement;
import com.android.BuergerBus.db.enums.TicketType;

/**
 * One ticket price entry. Its flags are stored as ints and written as numbers.
 */
public class PriceElement implements DataElement {
	
	/** Anzahl an Elementen. */
	public static final int ELEMENT_COUNT = 12;
	
	/** Index des Namens. */
	public static final int NAME_INDEX = 0;
	
	/** Index des Preises. */
	public static final int VALUE_INDEX = 1;
	
	/** Index der Position. */
	public static final int POS_INDEX = 2;
	
	/** Index des Ausdruckflags. */
	public static final int PRINT_INDEX = 3;
	
	/** Index der Farbe. */
	public static final int COLOR_INDEX = 4;
	
	/** Index des Flags, ob Platz gezählt werden soll. */
	public static final int COUNT_IN_STATS_INDEX = 5;

	/** Index des Schubladenflags. */
	public static final int OPEN_CASH_DRAWER_INDEX = 6;
	
	/** Index des Stornierungsflags. */
	public static final int PRINT_STORNO_INDEX = 7;
	
	/** Index der Zonendistanz. */
	public static final int ZONE_DISTANCE_INDEX = 8;
	
	/** Index des Tarifnamens. */
	public static final int TARIFF_INDEX = 9;
	
	/** Index der sofortigen Zahlung. */
	public static final int CHECKOUT_INSTANTLY_INDEX = 10;
	
	/** Index des Tickettyps */
	public static final int TICKET_TYPE_INDEX = 11;
	
	
	private String name;
	private float value;
	private int pos;
	private int print;
	private int color;
	private int countInStats;
	private int printStorno;
	private int openCashDrawer;
	private int zoneDistance;
	private String tariffName;
	private int checkoutInstantly;
	private TicketType ticketType;
	
	
	public PriceElement(String name, float value, int pos, int print, int color, int countInStats,
                        int openCashDrawer, int printStorno, int zoneDistance, String tariffName,
	        			int checkoutInstantly, TicketType ticketType) {	
		// openCashDrawer comes before printStorno in the parameter list, matching indices 6 and 7.
		// Only the name is escaped.
		this.printStorno = printStorno;
		this.zoneDistance = zoneDistance;
		this.openCashDrawer = openCashDrawer;
		this.tariffName = tariffName;
		this.name = escapeInput(name);
		this.value = value;
		this.pos = pos;
		this.print = print;
		this.color = color;
		this.countInStats = countInStats;
		this.checkoutInstantly = checkoutInstantly;
		this.ticketType = ticketType;
	}

	@Override
	public String getWriteString() {
		// Fields follow the index constants 0 to 11. Color drops its alpha byte and is written in
		// hex without leading zeros, so 0xFF00FF00 becomes "#ff00". The value uses Float.toString,
		// so 2.5f becomes "2.5". ticketType is written through its toString.
		return name + ";" + value + ";" + pos + ";" + print + ";#" + Integer.toHexString(color & 0xFFFFFF)
				+ ";" + countInStats + ";" + openCashDrawer + ";" + printStorno + ";" + zoneDistance + ";"
				+ tariffName + ";" + checkoutInstantly + ";" + ticketType + "\n";
	}
	
	private String escapeInput(String str) {
		return str.replace("\n", "").replace("\r", "").replace(";", "");
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the value
	 */
	public float getValue() {
		return value;
	}

	/**
	 * @return the pos
	 */
	public int getPos() {
		return pos;
	}

	/**
	 * @return the print
	 */
	public int getPrint() {
		return print;
	}

	/**
	 * @return the color
	 */
	public int getColor() {
		return color;
	}

	/**
	 * @return the countInStats
	 */
	public int getCountInStats() {
		return countInStats;
	}

	/**
	 * @return the openCashDrawer
	 */
	public int getOpenCashDrawer() {
		return openCashDrawer;
	}


	public int getPrintStorno() {
		return printStorno;
	}


	public int getZoneDistance() {
		return zoneDistance;
	}


	public String getTariffName() {
		return tariffName;
	}


	public int getCheckoutInstantly() {
		return checkoutInstantly;
	}


	public TicketType getTicketType() {
		return ticketType;
	}

}
