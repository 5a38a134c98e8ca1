/*
 * Common contract for table adapters: fetch all rows, then close.
 */
package com.android.BuergerBus.dbAdapter;

import android.database.Cursor;

public interface ElementDbAdapter {
	abstract void close();
	abstract Cursor fetchAll(); 
}
