package com.android.BuergerBus.dbAdapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Access to the busstop table. open() must be called before any other method, since mDb is only
 * set there.
 */
public class BusStopDbAdapter implements ElementDbAdapter{
    public static final String KEY_NAME = "name";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_MANDATORY = "mandatory";
    public static final String KEY_ROWID = "_id";

    public static final String TAG = "BusStopDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    
    public static final String DATABASE_TABLE = "busstop";
    private final Context mCtx;
    

    public BusStopDbAdapter(Context ctx) {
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
    public BusStopDbAdapter open() throws SQLException {
        Log.d(TAG, "open() called.");
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    
    @Override
	public void close() {
        Log.d(TAG, "close() called.");
        mDbHelper.close();
        mDb.close();
    }
    
    // The schema is created and upgraded by DbAdapter.
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	
        /**
         * Uses DbAdapter's file name and version so all adapters share one database. Because
         * onCreate and onUpgrade are empty here, the tables must already have been created or
         * upgraded through DbAdapter.
         */
        DatabaseHelper(Context context) {
            super(context, DbAdapter.DATABASE_NAME, null, DbAdapter.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	
        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			
		}
    }

    /**
     * Create a new bus stop using the values provided. If the bus stop is
     * successfully created return the new rowId for it, otherwise return
     * a -1 to indicate failure.
     * 
     * @param name the name of the bus stop
     * @return rowId or -1 if failed
     */
    public long createBusStop(String name, float latitude, float longitude, boolean mandatory) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_LATITUDE, latitude);
        initialValues.put(KEY_LONGITUDE, longitude);
        initialValues.put(KEY_MANDATORY, mandatory);

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Delete the bus stop with the given rowId
     * 
     * @param rowId id of bus stop to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteBusStop(long rowId) {

        // rowId is a long, so concatenating it yields a plain numeric comparison. True only if at
        // least one row was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over the list of all bus stops in the database
     * 
     * @return Cursor over all bus stops
     */
    @Override
	public Cursor fetchAll() {

        // Sorted by name, ignoring case; fetchPositionOfBusStopInAllBusStops relies on this order.
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME,
                KEY_LATITUDE, KEY_LONGITUDE,KEY_MANDATORY}, null, null, null, null, KEY_NAME + " COLLATE NOCASE");
    }
    
    /**
     * Return the position of the given bus stop in the list of all bus stops
     * 
     * @return position of the bus stop, or the number of bus stops if not found
     */
    @SuppressWarnings("unused")
	public int fetchPositionOfBusStopInAllBusStops(long rowId) {
        // Counts rows in fetchAll order until _id (column 0) matches. Example: stops "alpha"(5),
        // "Beta"(2), "gamma"(9): rowId 2 gives 1, rowId 7 gives 3.
        Cursor busStopCursor =  fetchAll();
        busStopCursor.moveToFirst();
        int busStopPos = 0;
        while(!busStopCursor.isAfterLast() && busStopCursor.getInt(0)!=rowId) {
        	busStopPos++;
        	busStopCursor.moveToNext();
        }
        return busStopPos;
    }

    /**
     * Return a Cursor positioned at the bus stop that matches the given rowId
     * 
     * @param rowId id of bus stop to retrieve
     * @return Cursor positioned to matching bus stop, if found
     * @throws SQLException if bus stop could not be found/retrieved
     */
    public Cursor fetchBusStop(long rowId) throws SQLException {

        Cursor mCursor =

        mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME,
                KEY_LATITUDE, KEY_LONGITUDE,KEY_MANDATORY}, KEY_ROWID + "=" + rowId, null,
                null, null, null, null);
        if (mCursor != null) {
            // With no matching row the cursor ends after the last row, and any get call on it
            // throws.
            mCursor.moveToFirst();
        }

        return mCursor;

    }

    /**
     * Update the bus stop using the details provided. The bus stop to be
     * updated is specified using the rowId, and it is altered to use the
     * values passed in
     * 
     * @param rowId id of bus stop to update
     * @param name value to set the bus stop name to
     * @return true if the bus stop was successfully updated, false otherwise
     */
    public boolean updateBusStop(long rowId, String name, float latitude, float longitude, boolean mandatory) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_LATITUDE, latitude);
        args.put(KEY_LONGITUDE, longitude);
        // Stored as 1 or 0 in the INTEGER column; isStopMandatory treats any nonzero value as
        // true.
        args.put(KEY_MANDATORY, mandatory ? 1 : 0);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Delete each bus stop in th DB
     *
     */
    public void deleteAllBusStops() {
    	// An empty where clause matches every row.
    	mDb.delete(DATABASE_TABLE, "",null);
    }
    
    public int getRowIdByName(String name) {
    	Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID}, 
    					KEY_NAME + "=?", new String[] {String.valueOf(name)}, null, null, null, null);
    	// An empty cursor counts as after-last, so an unknown name returns -1. The match is exact
    	// and case-sensitive; with duplicate names the first returned row wins.
    	if(cursor != null && !cursor.isAfterLast()) {
    		cursor.moveToFirst();
    		return cursor.getInt(0);
    	}
    	return -1;
    }
    
	public boolean isOpen() {
		return  mDb.isOpen();
	}
    
    public boolean isStopMandatory(int busStopId) {
    	
    	Cursor cur=fetchBusStop(busStopId);
    	
    	// Column 4 is mandatory in fetchBusStop's projection. The stop must exist, or reading the
    	// cursor throws.
    	boolean mandatory=(cur.getInt(4)!=0);
    	
    	cur.close();
    	
		return mandatory;
    	
    }

}
