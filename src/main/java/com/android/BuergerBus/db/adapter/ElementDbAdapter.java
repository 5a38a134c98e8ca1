/*
 * Declares the close and fetch-all contract that DriverDbAdapter implements.
 */
package com.android.BuergerBus.db.adapter;

import android.database.Cursor;

public interface ElementDbAdapter 
{
	public abstract void close();

	public abstract Cursor fetchAll();
}
