/*
 * Declares one method that returns a string for writing an element.
 */
package com.android.BuergerBus.dbAdapter;

public interface DataElement {
	public String getWriteString();
}
