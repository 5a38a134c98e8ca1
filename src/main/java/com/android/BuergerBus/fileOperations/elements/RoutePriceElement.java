/*
 * Links a route name to a price name and writes the pair as a two-field semicolon line.
 * ROUTE_ID_INDEX and PRICE_ID_INDEX give the field positions. Although named as IDs, they hold
 * these name strings.
 */
package com.android.BuergerBus.fileOperations.elements;

import com.android.BuergerBus.db.DataElement;

public class RoutePriceElement implements DataElement {
	
	/** Anzahl an Elementen. */
	public static final int ELEMENT_COUNT = 2;
	
	/** Index des Routennamens. */
	public static final int ROUTE_ID_INDEX = 0;
	
	/** Index des Preiseintrages. */
	public static final int PRICE_ID_INDEX = 1;
	
	
	private String routeName;
	private String priceName;
	
	
	public RoutePriceElement(String routeName, String priceName) {
		super();
		this.routeName = routeName;
		this.priceName = priceName;
	}

	@Override
	public String getWriteString() {
		return routeName + ";" + priceName + "\n";
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public String getPriceName() {
		return priceName;
	}

	public void setPriceName(String priceName) {
		this.priceName = priceName;
	}
	
}
