package com.android.BuergerBus.dbAdapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Adapter over the "price" table in the shared "data" database. Rows carry a pos column, and
 * deletePrice() keeps those positions contiguous by shifting later rows down. open() must be
 * called before any other method.
 */
public class PriceDbAdapter implements ElementDbAdapter {

	/**
	 * The print flag is stored as an integer column holding one of these two values.
	 */
	public static final int OPTION_PRINT = 1;
	public static final int OPTION_NO_PRINT = 0;

	public static final String KEY_NAME = "name";
	public static final String KEY_VALUE = "value";
	public static final String KEY_POS = "pos";
	public static final String KEY_PRINT = "print";
	public static final String KEY_ROWID = "_id";

	private static final String TAG = "PriceDbAdapter";

	private static final String DATABASE_NAME = "data";
	public static final String DATABASE_TABLE = "price";

	private static final int DATABASE_VERSION = 17;

	private final Context mCtx;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)  {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)  {
			
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 *
	 * @param ctx the Context within which to work
	 */
	public PriceDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the price database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 *
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public PriceDbAdapter open() throws SQLException {
		Log.d(TAG, "open() called.");
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public boolean isTableExists(String tableName, boolean openDb) {
		if(openDb) {
			if(mDb == null || !mDb.isOpen()) {
				Log.v(TAG, "Trying to create DB wit getReadableDatabase()");
				mDb = mDbHelper.getReadableDatabase();
			}
		}

		Cursor cursor = mDb.rawQuery("select * from sqlite_master where type='table' and name=?",
				new String[] { tableName });
		if (cursor != null) {
			Log.v(TAG, "Cursor is not NULL.");
			int count = cursor.getCount();
			cursor.close();
			if (count > 0) {
				Log.v(TAG, "cursor has elements");
				return true;
			}
		} else {
			Log.v(TAG, "Cursor is NULL");
		}
		return false;
	}

	@Override
	public void close() {
		Log.d(TAG, "close() called.");
		mDbHelper.close();
		mDb.close();
	}



	/**
	 * Create a new price using the name, value and pos
	 * provided. If the price is successfully created return the
	 * new rowId for it, otherwise return a -1 to indicate failure.
	 *
	 * @param name
	 *            the name of the price
	 * @param value
	 *            the value of the price
	 * @param pos
	 *            the position of the price in the order
	 * @return rowId or -1 if failed
	 */
	public long createPrice(String name, float value, int pos) {
		// Prices created through this overload are never marked for printing.
		return createPrice(name, value, pos, false);
	}
	
	/**
	 * Create a new price using the name, value, pos and printToTicket provided. If the price is 
	 * successfully created return the new rowId for it, otherwise return a -1 to 
	 * indicate failure.
	 *
	 * @param name
	 *            the name of the price
	 * @param value
	 *            the value of the price
	 * @param pos
	 *            the position of the price in the order
	 * @param printToTicket
	 *            whether the print option is set for this price
	 * @return rowId or -1 if failed
	 */
	public long createPrice(String name, float value, int pos, boolean printToTicket) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_VALUE, value);
		initialValues.put(KEY_POS, pos);
		initialValues.put(KEY_PRINT, printToTicket ? OPTION_PRINT : OPTION_NO_PRINT);

		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete a price with the given rowId
	 *
	 * @param rowId
	 *            id of price to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deletePrice(long rowId) {
		
		// The deleted row's position is read before the delete so that the rows after it can be
		// shifted. If no row has this rowId, the cursor is empty and getInt() throws.
		Cursor priceCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_POS, }, 
									KEY_ROWID + "=" + rowId, null, null, null, null);
		int curPos;
		try {
			priceCursor.moveToFirst();
			curPos = priceCursor.getInt(1); // Column 1 --> KEY_POS
		} finally {
			priceCursor.close();
		}

		// Also readjust the position of all entries placed after the deleted one
		boolean result = mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
		
		// Rows after the gap are visited in ascending pos order and each moves down by one.
		// Example: deleting pos 2 from positions 0..4 turns 3 and 4 into 2 and 3.
		Cursor cursor = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_POS},
				KEY_POS + ">" + curPos, null, null, null, KEY_POS);
		
		// Update all rows
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			int curRowId = cursor.getInt(0);
			int pos = cursor.getInt(1);
			ContentValues args = new ContentValues();
			// Row id is written back unchanged
			args.put(KEY_ROWID, curRowId);
			args.put(KEY_POS, pos - 1);
			Log.d(TAG, "Fixing row " + curRowId + " with pos " + pos);

			mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + curRowId, null);
			cursor.moveToNext();
		}
		cursor.close();
		
		// Only the delete decides the result; the number of shifted rows is not reported.
		return result;
	}

	/**
	 * Return a Cursor over the list of all prices in the database
	 *
	 * @return Cursor over all prices
	 */
	@Override
	public Cursor fetchAll() {
		// The column order is _id, name, value, pos, print, and callers reading by index depend on
		// it. No sort order is applied.
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME,
				KEY_VALUE, KEY_POS, KEY_PRINT }, null, null, null, null, null);
	}

	/**
	 * Return a Cursor positioned at the price that matches the given rowId
	 *
	 * @param rowId
	 *            id of price to retrieve
	 * @return Cursor positioned to matching price, if found
	 * @throws SQLException
	 *             if price could not be found/retrieved
	 */
	public Cursor fetchPrice(long rowId) throws SQLException {

		// DISTINCT combined with grouping by pos yields at most one row per position.
		Cursor mCursor =

		mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
                KEY_NAME, KEY_VALUE, KEY_POS, KEY_PRINT }, KEY_ROWID + "="
                + rowId, null, KEY_POS, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Rows that share this position collapse into a single row because of the grouping by pos. The
	 * cursor is left at the first row, or is empty if there is no match.
	 */
	public Cursor fetchPriceWithPosition(int pos) throws SQLException {

		Cursor mCursor =

		mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
                KEY_NAME, KEY_VALUE, KEY_POS, KEY_PRINT }, KEY_POS + "="
                + pos, null, KEY_POS, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Update the price using the details provided. The price to be updated is
	 * specified using the rowId, and it is altered to use the values passed in.
	 *
	 * @param rowId
	 *            id of price to update
	 * @param name
	 *            value to set name to
	 * @param value
	 *            value to set value to
	 * @param pos
	 *            value to set pos to
	 * @param print
	 *            value to set print to
	 * @return true if the price was successfully updated, false otherwise
	 */
	public boolean updatePrice(long rowId, String name, float value, int pos, int print) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_VALUE, value);
		args.put(KEY_POS, pos);
		// print is stored as given, so pass OPTION_PRINT or OPTION_NO_PRINT to stay consistent
		// with createPrice().
		args.put(KEY_PRINT, print);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public int getPriceCount() {
		Cursor cursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME,
				KEY_VALUE, KEY_POS }, null, null, null, null, null);
		// Counts every price row.
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public void deleteAllDrivers() {
		// An empty where clause deletes every row of the price table.
		mDb.delete(DATABASE_TABLE, "", null);
	}
}
