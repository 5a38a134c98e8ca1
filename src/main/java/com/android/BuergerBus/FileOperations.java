/*
 * Contract for a CSV-backed record type: checking and naming its file, overwriting it, and
 * rebuilding one element from a cursor row.
 */
package com.android.BuergerBus;

import android.content.Context;
import android.database.Cursor;

import com.android.BuergerBus.dbAdapter.DataElement;

import java.util.List;

public interface FileOperations {

	public abstract boolean checkFileExists();

	public abstract String getFileName();

	public abstract void writeElements(List<DataElement> list, Context context);

	public abstract DataElement fromCursor(Cursor cur);

}
