package com.android.BuergerBus.fileOperations;

import android.content.Context;
import android.database.Cursor;

import com.android.BuergerBus.db.DataElement;

import java.util.List;

/**
 * Binds one CSV file to DataElement rows: existence check, file name, bulk write and cursor
 * conversion.
 */
public interface FileOperations {

	public boolean checkFileExists();

	/**
	 * Return the file name without path.
	 * @return the filename of the corresponding csv file.
	 */
	public String getFileName();
	
	public void writeElements(List<DataElement> elements, Context ctx);

	/**
	 * Create a DataElement from a cursor.
	 * @param cur cursor to read from
	 * @return a DataElement based on the row the cursor is pointing to
	 */
	public DataElement fromCursor(Cursor cur);
	
}
