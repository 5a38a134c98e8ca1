/*
 * Owns the schema of the shared database file "data": its helper creates all seven tables on a
 * fresh install and migrates older files step by step when opened. The other adapters in this
 * package open the same file name and version with helpers that create and migrate nothing. So
 * DbAdapter.open must run before any of them touches a new or older file, or the file would be
 * stamped with the current version without tables or migrations. Calls go constructor, open, then
 * close.
 */
package com.android.BuergerBus.dbAdapter;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

	/**
	 * Legt die Datenbank mit allen Tabellen an und aktualisiert sie bei
	 * einem Versionswechsel.
	 */

public class DbAdapter {
	
    public static final String DATABASE_NAME = "data";
    
	private static final String TAG = "DbAdapter";
	
	/**
	 * Raising this number makes open run onUpgrade on existing files. Each raise needs a matching
	 * oldVersion block there and the same change in the create statements below, so fresh and
	 * upgraded files end with one schema.
	 */
	public static final int DATABASE_VERSION = 17;
	private static final String DATABASE_CREATE_TABLE_PRICE = "create table price (_id integer primary key autoincrement, " +
	"name TEXT not null,value FLOAT not null,pos INTEGER unique not null, print INTEGER DEFAULT 0);";
	private static final String DATABASE_CREATE_TABLE_DRIVER = "create table driver (_id integer primary key autoincrement, " +
	"firstname TEXT,lastname TEXT not null,sex INTEGER not null,pin TEXT not null);";
	private static final String DATABASE_CREATE_TABLE_ROUTE = "create table route (_id integer primary key autoincrement, " +
	"name TEXT not null,weekdaymo BOOLEAN not null,weekdaytu BOOLEAN not null,weekdaywe BOOLEAN not null,weekdayth BOOLEAN not null," +
	"weekdayfr BOOLEAN not null,weekdaysa BOOLEAN not null,weekdaysu BOOLEAN not null);";
	private static final String DATABASE_CREATE_TABLE_BUSSTOP="create table busstop (_id integer primary key autoincrement, " +
	"name TEXT not null,latitude FLOAT not null,longitude FLOAT not null,mandatory INTEGER DEFAULT 0);";
	/**
	 * audiofile defaults to an empty string, so inserts that omit it still satisfy NOT NULL.
	 */
	private static final String DATABASE_CREATE_TABLE_STOP="create table stop (_id integer primary key autoincrement, " +
	"hour INTEGER not null,minute INTEGER not null,connectedroute INTEGER not null,connectedbusstop INTEGER not null,audiofile TEXT NOT NULL DEFAULT '');";
	private static final String DATABASE_CREATE_TABLE_PASSWORD="create table password (_id integer primary key autoincrement, " +
	"literalpassword TEXT not null);";
	private static final String DATABASE_CREATE_TABLE_OPTIONS = "create table options (_id integer primary key autoincrement, " +
	"name TEXT not null,int_value INTEGER,str_value TEXT);";
	private final Context mContext;
    private DatabaseHelper mDBHelper;
    private SQLiteDatabase mDb;
    private boolean mIsAfterUpgrade=false;
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the file does not exist yet; it creates every table at the current
			// schema, so onUpgrade is not run for a fresh install.
			Log.d(TAG, "Creating dbs now!");
			
			Log.d(TAG, "Executing SQL: " + DATABASE_CREATE_TABLE_DRIVER);
			Log.d(TAG, "Executing SQL: " + DATABASE_CREATE_TABLE_PRICE);
			Log.d(TAG, "Executing SQL: " + DATABASE_CREATE_TABLE_ROUTE);
			Log.d(TAG, "Executing SQL: " + DATABASE_CREATE_TABLE_BUSSTOP);
			Log.d(TAG, "Executing SQL: " + DATABASE_CREATE_TABLE_STOP);
			Log.d(TAG, "Executing SQL: " + DATABASE_CREATE_TABLE_PASSWORD);
			Log.d(TAG, "Executing SQL: " + DATABASE_CREATE_TABLE_OPTIONS);
			db.execSQL(DATABASE_CREATE_TABLE_DRIVER);
			db.execSQL(DATABASE_CREATE_TABLE_PRICE);
			db.execSQL(DATABASE_CREATE_TABLE_ROUTE);
			db.execSQL(DATABASE_CREATE_TABLE_BUSSTOP);
			db.execSQL(DATABASE_CREATE_TABLE_STOP);
			db.execSQL(DATABASE_CREATE_TABLE_PASSWORD);
			db.execSQL(DATABASE_CREATE_TABLE_OPTIONS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
           
            // The blocks are cumulative, not exclusive: from version 13 all four run in order,
            // while from version 15 only the 16 and 17 blocks run.
            if (oldVersion < 14) {
                Log.d(TAG, "Upgrading database from version " + oldVersion
                      + " to " + newVersion);
                Log.d(TAG, "Renaming colum KEY_VALUE to KEY_INTVALUE");
                Log.d(TAG, "Adding column KEY_STRVALUE");
                // The options table is dropped and recreated rather than altered, so every stored
                // option row is lost when upgrading from below 14.
                db.execSQL("DROP TABLE IF EXISTS options");
                db.execSQL(DATABASE_CREATE_TABLE_OPTIONS);
             
            }
            
            if (oldVersion < 15) {
                Log.d(TAG, "Upgrading database from version " + oldVersion
                        + " to " + newVersion);
                db.execSQL("ALTER TABLE price ADD COLUMN print INTEGER DEFAULT 0");
             
            }
            
            if (oldVersion < 16) {
            	// A NOT NULL column added to an existing table needs a default, so existing driver
            	// rows get the given pin string.
            	db.execSQL("ALTER TABLE driver ADD COLUMN pin TEXT NOT NULL DEFAULT "+
            			"'$s0$a0101$+ZNah6pOCLC58E5fGaeNmQ==$QjOx96GtwxFvV32Vry/nssviUGKyNKfs/PRLSjkwhNs='");
            	db.execSQL("ALTER TABLE busstop ADD COLUMN mandatory INTEGER DEFAULT 0 ");
            }
            
            if (oldVersion < 17) {
               db.execSQL("ALTER TABLE stop ADD COLUMN audiofile TEXT NOT NULL DEFAULT ''");
            }
            
		}
		
	}
	/**
	 * Konstruktor - nimmt den Kontext übergeben, um in der Lage sein, die
	 * Programmdatei zum Öffnen und Verwalten der Datenbank zu verwenden.
	 * 
	 * @param ctx
	 *            der mit diesem zu bindende Kontext
	 */
	public DbAdapter(Context ctx) {
		this.mContext = ctx;
		// The helper is built here, but the file is only opened in open().
		mDBHelper = new DatabaseHelper(mContext);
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
    public DbAdapter open() throws SQLException {
        // The first getWritableDatabase call creates or upgrades the file, running onCreate or
        // onUpgrade.
        mDb = mDBHelper.getWritableDatabase();
        return this;
    }
	
    public void close() {
    	mDBHelper.close();
        mDb.close();
    }
	

}
