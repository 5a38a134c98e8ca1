/*
 * Stores named settings as rows of the options table, each row with an integer column and a string
 * column. A caller opens the adapter and creates each row once with createOption. It then changes
 * the row with updateOption and reads it with getIntOption, getBooleanOption or getStringOption
 * before calling close. Reads and updates find the row by name, so the name string acts as the
 * key. The table itself comes from DbAdapter; this helper shares the file name and version but
 * creates nothing.
 */
package com.android.BuergerBus.dbAdapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class OptionsDbAdapter {
    public static final String KEY_NAME = "name";
    public static final String KEY_INTVALUE = "int_value";
    public static final String KEY_STRVALUE = "str_value";
    public static final String KEY_ROWID = "_id";

    private static final String TAG = "OptionsDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * These strings are the stored row names; changing one leaves existing rows under the old name
     * unread.
     */
    public static final String OPTION_ASK_MILEAGE = "option_ask_mileage";
    public static final String OPTION_ASK_REFUEL_COST = "ask_refuel_cost";
    public static final String OPTION_ASK_PIN = "ask_pin";
    public static final String OPTION_BUS_NUMBER = "option_bus_number";
    public static final String OPTION_COMPANY_NAME = "option_company_name";
    public static final String OPTION_SERIAL = "option_serial";
    public static final String OPTION_FONT_SIZE_BUTTON = "text_size_cash_button";
    public static final String OPTION_FONT_SIZE_DRIVER_NAME = "text_size_driver_name";
    public static final String OPTION_TEXT_LAST_LINE = "text_last_line";
    public static final String OPTION_PRINT_ADVERT="print_advert";
    public static final String OPTION_PRINT_10X_TICKETS = "print_10x_tickets";
	public static final String OPTION_USE_TICKET_PRINTER = "use_ticket_printer";
	public static final String OPTION_EXT_SDCARD_PATH = "path_ext_sdcard";
	public static final String OPTION_ROUTE_OVERVIEW_DISPLAY_SIZE = "route_overview_display_size";
	
    /**
     * Index 2 because the read queries project _id, then name, then the value column.
     */
    public static final int COL_INDEX_OPTION_VALUE = 2;
    
    public static final String DATABASE_TABLE = "options";
    private final Context mCtx;

    
    

    public OptionsDbAdapter(Context ctx) {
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
    public OptionsDbAdapter open() throws SQLException {
        Log.d(TAG, "open() called.");
        // A new helper is made on each open; close releases it together with the database.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        Log.d(TAG, "close() called.");
        mDbHelper.close();
        mDb.close();
    }

    // The schema is created and upgraded by DbAdapter.
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DbAdapter.DATABASE_NAME, null, DbAdapter.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	 
        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
    }

    public boolean getBooleanOption(String option) {
    	// Any nonzero stored integer counts as true, e.g. 2 gives true and 0 gives false.
    	int value=getIntOption(option);
    	boolean ret;
    	ret=(value==0 ? false:true);
    	return ret;
    }
    
    public int getIntOption(String option) {
    	// Precondition: a row with this name must exist, for example checked with hasOption,
    	// because moveToFirst on an empty result leaves no row to read.
    	Cursor cur = 
    		mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,KEY_NAME,KEY_INTVALUE}, 
    				KEY_NAME + "=?", new String[] {String.valueOf(option)}, null, null, null, null);
    	if( cur != null) {
    		cur.moveToFirst();
    	}
    	return cur.getInt(COL_INDEX_OPTION_VALUE);
    }
    
    public String getStringOption(String option) {
    	// Same lookup as getIntOption, but it projects str_value into index 2. A row made by the
    	// integer createOption has no string value put.
    	Cursor cur = 
    		mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,KEY_NAME,KEY_STRVALUE}, 
    				KEY_NAME + "=?", new String[] {String.valueOf(option)}, null, null, null, null);
    	if( cur != null) {
    		cur.moveToFirst();
    	}
    	return cur.getString(COL_INDEX_OPTION_VALUE);
    }

    /**
     * 
     * @param name name of the option
     * @return true if an entry for the option exists
     */
    public boolean hasOption(String name) {
    	Cursor cur = 
    		mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,KEY_NAME},
    				KEY_NAME + "=?", new String[] {String.valueOf(name)}, null, null, null, null);
    	boolean ret=false;
    	if( cur != null) {
    		// moveToFirst on an empty result leaves the cursor after the last row, so isAfterLast
    		// tells whether any row matched.
    		cur.moveToFirst();
    		if(!cur.isAfterLast())
    			ret=true;
    	}
		return ret;
    }
    
    public boolean updateOption(String option, boolean value) {
    	// Only rows that already exist are changed. With no matching row nothing is inserted and
    	// the result is false, so createOption must come first. true is stored as 1 and false as 0
    	// in int_value.
    	ContentValues args = new ContentValues();
    	args.put(KEY_NAME, option);
    	args.put(KEY_INTVALUE, value?1:0);
        return mDb.update(DATABASE_TABLE, args, KEY_NAME + "=?", 
        		new String[] {String.valueOf(option)}) > 0;
    }
    
    public boolean updateOption(String option, int value) {
    	ContentValues args = new ContentValues();
    	args.put(KEY_NAME, option);
    	// Writes only int_value; str_value of the same row keeps its old content.
    	args.put(KEY_INTVALUE, value);
        return mDb.update(DATABASE_TABLE, args, KEY_NAME + "=?", 
        		new String[] {String.valueOf(option)}) > 0;
    }
    
    
    public boolean updateOption(String option, String value) {
    	ContentValues args = new ContentValues();
    	args.put(KEY_NAME, option);
    	// Writes only str_value; int_value keeps its old content.
    	args.put(KEY_STRVALUE, value);
        return mDb.update(DATABASE_TABLE, args, KEY_NAME + "=?", 
        		new String[] {String.valueOf(option)}) > 0;
    }
    
    public long createOption(String optionName, int value) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, optionName);
        initialValues.put(KEY_INTVALUE, value);
        // No check for an existing name is made here, and name is not unique in the table, so a
        // second call adds a second row with the same name.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }
    
    public long createOption(String optionName, String value) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, optionName);
        initialValues.put(KEY_STRVALUE, value);
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }
    
    public boolean isOpen() {
		return  mDb.isOpen();
	}
}
