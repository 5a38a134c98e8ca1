package com.android.BuergerBus.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Simple driver database access helper class. Defines the basic CRUD operations
 * for drivers.
 */
public class DriverDbAdapter implements ElementDbAdapter
{
	/**
	 * CRUD access to the driver table in the shared "data" database. The schema itself is owned by
	 * DbAdapter.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_FIRSTNAME = "firstname";
	public static final String KEY_LASTNAME = "lastname";
	public static final String KEY_SEX = "sex";
	public static final String KEY_PIN = "pin";

    
	private static final String TAG = "DriverDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
	private static final String DATABASE_CREATE =
    		"create table driver (_id integer primary key autoincrement, firstname text, lastname text not null, sex integer not null, pin text not null);";


    private static final String DATABASE_NAME = "data";
    private static final int DATABASE_VERSION = 40;
    public static final String DATABASE_TABLE = "driver";

    private final Context mCtx;

    /**
     * This helper neither creates nor migrates. If it opens the file first at a newer version, the
     * version is stamped without DbAdapter's tables or migrations, so DbAdapter must open the file
     * before this class does.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Schema is created by DbAdapter.
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Schema is upgraded by DbAdapter.
        }
    }
    
    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public DriverDbAdapter(Context ctx)
    {
        this.mCtx = ctx;
    }
    
    /**
     * Open the driver database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DriverDbAdapter open() throws SQLException
    {
    	Log.d(TAG,"open() called.");
        // Each open() builds a new helper; isTableExists and close rely on it, so open() must be
        // called before either.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    /**
     * With openDb set, a read-only handle is opened when none is open. Returns true when
     * sqlite_master lists a table with the given name.
     */
    public boolean isTableExists(String table_name, boolean openDb) 
    {
        if (openDb) 
        {
            if (mDb == null || !mDb.isOpen()) 
            {
            	Log.v(TAG,"Trying to create DB wit getReadableDatabase()");
                mDb = mDbHelper.getReadableDatabase();
            }
        }
        Cursor cursor = mDb.rawQuery("select * from sqlite_master where type = 'table' and name = ?", new String[] {table_name});
        if(cursor!=null)
        {
        	Log.v(TAG,"Cursor is not NULL.");
        	if(cursor.getCount()>0)
        	{
                Log.v(TAG,"cursor has elements");
        		cursor.close();
        		return true;
        	}
        	cursor.close();
        }
        else
        {
        	Log.v(TAG,"Cursor is NULL");
        }
        return false;
    }    

    @Override
    public void close()
    {
    	Log.d(TAG,"close() called.");
        mDbHelper.close();
        mDb.close();
    }
    
    /**
     * Create a new driver using the details provided. If the driver is
     * successfully created return the new rowId for that driver, otherwise return
     * a -1 to indicate failure.
     * 
     * @param firstname the first name of the driver
     * @param lastname the last name of the driver
     * @return rowId or -1 if failed
     */
	public long createDriver(String firstname, String lastname, int sex, String pin)
	{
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
    public boolean deleteDriver(long rowId)
    {
    	// rowId is a long, so only a number can end up in the where clause.
    	return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over the list of all driver in the database
     * 
     * @return Cursor over all driver
     */
    @Override
	public Cursor fetchAll()
	{
    	// COLLATE NOCASE binds only to firstname, so lastname is ordered case-sensitively.
    	return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID,
                KEY_FIRSTNAME, KEY_LASTNAME, KEY_SEX, KEY_PIN}, null, null, null, null,
                KEY_LASTNAME + "," + KEY_FIRSTNAME + " COLLATE NOCASE");
    }

    /**
     * Return a Cursor positioned at the driver that matches the given rowId
     * 
     * @param rowId id of driver to retrieve
     * @return Cursor positioned to matching driver, if found
     */
    public Cursor fetchDriver(long rowId) throws SQLException
    {
        // _id is the primary key, so the cursor holds at most one row. For an unknown id it stays
        // empty, and reading from it throws.
        Cursor mCursor =
                	mDb.query(true,
                		DATABASE_TABLE,
                		new String[] {KEY_ROWID,KEY_FIRSTNAME, KEY_LASTNAME, KEY_SEX, KEY_PIN},
                		KEY_ROWID + "=" + rowId,
                		null,
                		null,
                		null,
                		null,
                		null);
        if (mCursor != null)
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Update the driver using the details provided. The driver to be updated is
     * specified using the rowId, and it is altered to use the values passed in
     * 
     * @param rowId id of driver to update
     * @return true if the driver was successfully updated, false otherwise
     */
    public boolean updateDriver(long rowId, String firstname, String lastname, int sex, String pin)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_FIRSTNAME, firstname);
        args.put(KEY_LASTNAME, lastname);
    	args.put(KEY_SEX, sex);
    	args.put(KEY_PIN, pin);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public void deleteAllDrivers()
    {
    	// An empty where clause deletes every row.
    	mDb.delete(DATABASE_TABLE, "", null);
    }
    
    public boolean isOpen()
    {
    	return mDb.isOpen();
    }
    
    /**
     * Returns firstname and lastname joined by one space. driverId must exist, or getString throws
     * on the empty cursor.
     */
    public String getFullName(long driverId)
    {
    	Cursor currentDriver=fetchDriver(driverId);
    	String name=currentDriver.getString(1) + " " + currentDriver.getString(2);
    	currentDriver.close();
    	return name;
    }
}
