package com.android.BuergerBus.dbAdapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database access helper for the drivers. Defines the basic CRUD operations
 * and returns Cursors over the stored drivers.
 */
public class DriverDbAdapter implements ElementDbAdapter{

    public static final String KEY_FIRSTNAME = "firstname";
    public static final String KEY_LASTNAME = "lastname";
    public static final String KEY_SEX = "sex";
    public static final String KEY_PIN = "pin";
    public static final String KEY_ROWID = "_id";

    private static final String TAG = "DriverDbAdapter";
   
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Database creation sql statement
     */
    private static final String DATABASE_CREATE =
        "create table driver (_id integer primary key autoincrement, firstname text," +
        " lastname text not null, sex integer not null, pin text not null);";

    public static final String DATABASE_TABLE = "driver";
    private final Context mCtx;

    // The schema is created and upgraded by DbAdapter.
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Same file name and version as DbAdapter. Since onCreate and onUpgrade do nothing here,
         * DbAdapter must have created or upgraded the database before this adapter is used.
         */
        DatabaseHelper(Context context) {
            super(context, DbAdapter.DATABASE_NAME, null, DbAdapter.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
		}
		
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public DriverDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException
     *             if the database could be neither opened or created
     */
    public DriverDbAdapter open() throws SQLException {
        Log.d(TAG, "open() called.");
    	mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    
    /**
     * Requires open() to have run first, because mDbHelper is only created there. With openDb set,
     * read access is requested only when no open database is held.
     */
    public boolean isTableExists(String tableName, boolean openDb) {
        if(openDb) {
            if(mDb == null || !mDb.isOpen()) {
               Log.v(TAG, "Trying to create DB wit getReadableDatabase()");
               mDb = mDbHelper.getReadableDatabase();
            }
         }
        
        Cursor cursor = mDb.rawQuery("select * from sqlite_master", null);
        if(cursor != null) {
        	 Log.v(TAG, "Cursor is not NULL.");
        	if( cursor.getCount()>0) { 
        		Log.v(TAG, "cursor has elements");
        		return true;
        	}else {
        		return false;
        	}
        }
        Log.v(TAG, "Cursor is NULL");
        return false;
     }

    @Override
	public void close() {
        Log.d(TAG, "close() called.");
        mDbHelper.close();
        mDb.close();
    }

    /**
     * Create a new driver using the values provided. If the driver is
     * successfully created return the new rowId for it, otherwise return
     * a -1 to indicate failure.
     * 
     * @return rowId or -1 if failed
     */
    public long createDriver(String firstname, String lastname, int sex, String pin) {
        // firstname may be null, but lastname and pin are NOT NULL in the schema. A null in either
        // makes the insert fail and return -1.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_FIRSTNAME, firstname);
        initialValues.put(KEY_LASTNAME, lastname);
        initialValues.put(KEY_SEX, sex);
        initialValues.put(KEY_PIN, pin);
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Delete the driver with the given rowId
     * 
     * @param rowId id of driver to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteDriver(long rowId) {

        // True only if a row was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over the list of all drivers in the database
     * 
     * @return Cursor over all drivers
     */
    @Override
	public Cursor fetchAll() {

        // Sorted by last name, then first name. COLLATE NOCASE binds only to the first-name key,
        // so last names compare case-sensitively; for example, "Zahn" sorts before "abel".
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_FIRSTNAME, KEY_LASTNAME,
                KEY_SEX, KEY_PIN}, null, null, null, null,KEY_LASTNAME + "," + KEY_FIRSTNAME + " COLLATE NOCASE");
    }

    /**
     * Return a Cursor positioned at the driver that matches the given rowId
     * 
     * @param rowId id of driver to retrieve
     * @return Cursor positioned to matching driver, if found
     * @throws SQLException if driver could not be found/retrieved
     */
    public Cursor fetchDriver(long rowId) throws SQLException {

        Cursor mCursor =

        mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_FIRSTNAME, KEY_LASTNAME,
                   KEY_SEX, KEY_PIN}, KEY_ROWID + "=" + rowId, null,
                null, null, null, null);
        if (mCursor != null) {
            // Without a matching row the cursor is after the last row, and reading from it throws.
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Update the driver using the details provided. The driver to be updated
     * is specified using the rowId, and it is altered to use the values
     * passed in
     * 
     * @param rowId id of driver to update
     * @return true if the driver was successfully updated, false otherwise
     */
    public boolean updateDriver(long rowId, String firstname, String lastname, int sex, String pin) {
        ContentValues args = new ContentValues();
        args.put(KEY_FIRSTNAME, firstname);
        args.put(KEY_LASTNAME, lastname);
        args.put(KEY_SEX, sex);
        args.put(KEY_PIN, pin);
        // Every column is overwritten, so callers must pass all values, including an unchanged
        // pin.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Delete each Driver in th DB
     *
     */
    public void deleteAllDrivers() {
    	// The empty where clause removes every driver.
    	mDb.delete(DATABASE_TABLE, "",null);
    }
    
    
	/**
	 * mDb is only set by open(), so this must not be called before it.
	 */
	public boolean isOpen() {
		return  mDb.isOpen();
	}

}
