package com.android.BuergerBus.viewbinder;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * View-Binder for populating the StopPlanTable
 */
public class StopViewBinder implements SimpleCursorAdapter.ViewBinder {

	/** The TAG used for Logger-messages */
	private static final String TAG = "StopViewBinder";
	
	/**
	 * Map the Fields 
	 */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		DecimalFormat df = new DecimalFormat("00");
		
		// Case 0 falls through to default, so the line column is shown as a plain string.
		switch(columnIndex){
		    case 0: // Line, nothing to do here
		    default:
			// All other fields use the standard way of showing Strings
			((TextView) view).setText(cursor.getString(columnIndex));
			break;
		    // Hours and minutes are read as ints and padded to two digits, so 7 shows as "07".
		    case 1: // Hours
			((TextView) view).setText(df.format(cursor.getInt(columnIndex)));
			break;
		    case 2: // Minutes
			((TextView) view).setText(df.format(cursor.getInt(columnIndex)));
			break;
		}
		
		// Returning true for every column means the adapter's own binding is never used.
		return true;
	}
}
