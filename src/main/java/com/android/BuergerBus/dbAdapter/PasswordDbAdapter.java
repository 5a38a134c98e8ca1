package com.android.BuergerBus.dbAdapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Adapter over the "password" table in the shared database file "data". Call open() before any
 * other method, because every query goes through mDb and mDbHelper, which only open() assigns.
 */
public class PasswordDbAdapter {

	public static final String KEY_PASSWORD = "literalpassword";
	public static final String KEY_ROWID = "_id";

	private static final String TAG = "PasswordDbAdapter";

	private static final String DATABASE_NAME = "data";
	public static final String DATABASE_TABLE = "password";

	/**
	 * Every adapter uses the same database name and version, so all of them open the same file.
	 * Its onCreate and onUpgrade do nothing, so this helper never creates or alters a table.
	 */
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
	public PasswordDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the password database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 *
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public PasswordDbAdapter open() throws SQLException {
		Log.d(TAG, "open() called.");
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Returns true when sqlite_master has at least one row, that is, when the database holds any
	 * schema object at all. With openDb set, a missing or closed handle is reopened through
	 * mDbHelper, so open() must have run first. Without it, mDb must already be open.
	 */
	public boolean isTableExists(String tableName, boolean openDb) {
		if(openDb) {
			if(mDb == null || !mDb.isOpen()) {
				Log.v(TAG, "Trying to create DB wit getReadableDatabase()");
				mDb = mDbHelper.getReadableDatabase();
			}
		}

		Cursor cursor = mDb.rawQuery("select * from sqlite_master", null);
		if (cursor != null) {
			Log.v(TAG, "Cursor is not NULL.");
			if (cursor.getCount() > 0) {
				Log.v(TAG, "cursor has elements");
				return true;
			}
		} else {
			Log.v(TAG, "Cursor is NULL");
		}
		return false;
	}

	public void close() {
		Log.d(TAG, "close() called.");
		// Closes the helper first and then the handle that open() or isTableExists() obtained from
		// it.
		mDbHelper.close();
		mDb.close();
	}



	/**
	 * Create a new password entry using the password provided. If the entry is
	 * successfully created return the new rowId for it, otherwise return a -1
	 * to indicate failure.
	 *
	 * @param password
	 *            the value of the password
	 * @return rowId or -1 if failed
	 */
	public long createPassword(String password) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PASSWORD, password);
		// SQLiteDatabase.insert returns -1 when the row cannot be written, and callers rely on
		// that value for failure.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete a password with the given rowId
	 *
	 * @param rowId
	 *            id of password to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deletePassword(long rowId) {
		// rowId is a long, so the string it is concatenated into is always a plain numeric
		// comparison.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all passwords in the database
	 *
	 * @return Cursor over all passwords
	 */
	public Cursor fetchAllPasswords() {
		// No sort order is given, so rows come back in whatever order SQLite chooses.
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_PASSWORD,
				}, null, null, null, null, null);
	}


	/**
	 * Return a Cursor positioned at the password that matches the given rowId
	 *
	 * @param rowId
	 *            id of password to retrieve
	 * @return Cursor positioned to matching password, if found
	 * @throws SQLException
	 *             if password could not be found/retrieved
	 */
	public Cursor fetchPassword(long rowId) throws SQLException {

		Cursor mCursor =

				mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,KEY_PASSWORD
				}, KEY_ROWID + "=" + rowId, null,
						null, null, null, null);
		// If no row matches, the cursor is empty and moveToFirst() leaves nothing to read. Callers
		// must check the count before reading columns.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Checks whether a (literal) password is stored in the DB.
	 * @return true if at least one password is stored, false otherwise
	 */
	public boolean hasPassword() {
		Cursor c = fetchAllPasswords();
		// A fresh cursor sits before the first row, so isAfterLast() is true only for an empty
		// result. The value here is therefore true when at least one password row exists.
		boolean empty = !c.isAfterLast();
		return empty;
	}

	/**
	 * Update the password using the details provided. The password to be updated is
	 * specified using the rowId, and it is altered to use the value passed in.
	 *
	 * @param rowId
	 *            id of password to update
	 * @param password
	 *            value to set the password to
	 * @return true if the password was successfully updated, false otherwise
	 */
	public boolean updatePassword(long rowId, String password) {
		ContentValues args = new ContentValues();
		args.put(KEY_PASSWORD, password);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
