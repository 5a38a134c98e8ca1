package com.android.BuergerBus.db.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.BuergerBus.db.enums.TicketType;

public class DbAdapter 
{
	private static final String TAG = "DbAdapter";
	private DatabaseHelper mDBHelper;
	/**
	 * Stays null until open() assigns the writable handle.
	 */
	private SQLiteDatabase mDb;
	
	public static final String DATABASE_NAME = "data";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file, and raising it runs
	 * onUpgrade. Each schema change therefore needs a matching create string and a new upgrade
	 * branch. DriverDbAdapter repeats this value, and the two must stay equal.
	 */
	public static final int DATABASE_VERSION = 40;

	private static final String DATABASE_CREATE_TABLE_DRIVER =
    		"create table driver (_id integer primary key autoincrement, firstname TEXT,lastname TEXT not null,sex INTEGER not null,pin TEXT not null);";
	
	 /**
	  * The ticket_type default comes from TicketType.SINGLE.name(), the same expression the
	  * version 29 upgrade uses, so new and upgraded tables share one default. Because pos is
	  * unique, inserting a second price with an existing pos fails.
	  */
	 private static final String DATABASE_CREATE_TABLE_PRICE = new StringBuilder()
	 		.append("create table price")
	 		.append(" (_id integer primary key autoincrement")
	 		.append(", name TEXT not null")
	 		.append(",value FLOAT not null")
	 		.append(",pos INTEGER unique not null")
	 		.append(", print INTEGER DEFAULT 0")
	 		.append(", color INTEGER DEFAULT 4281941049")
	 		.append(", count_in_stats INTEGER DEFAULT 0")
	 		.append(", open_cash_drawer INTEGER DEFAULT 0")
	 		.append(", print_storno INTEGER DEFAULT 0")
	 		.append(", zone_distance INTEGER NOT NULL")
	 		.append(", tariff INTEGER NOT NULL")
	 		.append(", checkout_instantly INTEGER NOT NULL DEFAULT 0")
	 		.append(", ticket_type TEXT NOT NULL DEFAULT ").append(TicketType.SINGLE.name())
	 		.append(");").toString();
	private static final String DATABASE_CREATE_TABLE_ROUTE =
		"create table route (_id integer primary key autoincrement, name TEXT not null,weekdaymo BOOLEAN not null,weekdaytu BOOLEAN not null,weekdaywe BOOLEAN not null,weekdayth BOOLEAN not null,weekdayfr BOOLEAN not null,weekdaysa BOOLEAN not null,weekdaysu BOOLEAN not null);";
	private static final String DATABASE_CREATE_TABLE_BUSSTOP=
		"create table busstop (_id integer primary key autoincrement, name TEXT not null,latitude FLOAT not null,longitude FLOAT not null,mandatory INTEGER DEFAULT 0);";
	/**
	 * The columns from audiofile to notes are the ones the upgrades for 17, 30 and 40 add. Their
	 * NOT NULL defaults let ALTER TABLE fill rows that already exist.
	 */
	private static final String DATABASE_CREATE_TABLE_STOP =
		"create table stop (_id integer primary key autoincrement, hour INTEGER not null,minute INTEGER not null,connectedroute INTEGER not null,connectedbusstop INTEGER not null,audiofile TEXT NOT NULL DEFAULT '',on_demand INTEGER NOT NULL DEFAULT 0,passenger_name TEXT NOT NULL DEFAULT '',passenger_count INTEGER NOT NULL DEFAULT 0,notes TEXT NOT NULL DEFAULT '');";
	private static final String DATABASE_CREATE_TABLE_PASSWORD =
		"create table password (_id integer primary key autoincrement, literalpassword TEXT not null);";
	private static final String DATABASE_CREATE_TABLE_OPTIONS =
		"create table options (_id integer primary key autoincrement, name TEXT not null,int_value INTEGER,str_value TEXT);";
	private static final String DATABASE_CREATE_TABLE_ROUTE_PRICE =
		"create table route_price (route_id INTEGER not null,price_id INTEGER not null);";
	private static final String DATABASE_CREATE_TABLE_BUSSTOP_ZONE = "create table busstop_zone (busstop INTEGER NOT NULL,zone INTEGER NOT NULL);";
	public static final String DATABASE_CREATE_TABLE_ZONE_MATRIX ="create table zonematrix (_id integer primary key autoincrement, zone1 INTEGER NOT NULL,zone2 INTEGER NOT NULL,distance INTEGER NOT NULL,prio INTEGER NOT NULL,tariff INTEGER NOT NULL);";
	private static final String DATABASE_CREATE_TABLE_ZONE = "create table zone (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL);";
	private static final String DATABASE_CREATE_TABLE_TARIFF = "create table tariff (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL);";
	/**
	 * SQLite fills inserted_at with CURRENT_TIMESTAMP, in UTC, when a row is inserted without it.
	 */
	private static final String DATABASE_CREATE_TABLE_TMP_ON_DEMAND_STOP = new StringBuilder().append("create table tmp_on_demand_stop")
			.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT")
			.append(",stop_id INTEGER NOT NULL")
			.append(",booked_on_tablet INTEGER DEFAULT 0")
			.append(",inserted_at DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL")
			.append(");")
		.toString();
	private static final String DATABASE_CREATE_TABLE_ROUTE_ON_DEMAND_STOP =
		"create table route_on_demand_stop (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_name TEXT NOT NULL,on_demand_stop_name TEXT NOT NULL);";

	
	private final Context mContext;

    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
    	DatabaseHelper(Context context) 
    	{
    		super(context, DATABASE_NAME, null, DATABASE_VERSION);
    	}

		/**
		 * Runs only for a new database, and onUpgrade is then skipped, so these statements alone
		 * must produce the full version 40 schema. No table references another, so their order
		 * does not matter. Any failing execSQL throws an SQLException.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			Log.d(TAG,"Creating DB now!");
			Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_DRIVER);
			Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_PRICE);
			Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_ROUTE);
			Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_BUSSTOP);
			Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_STOP);
			Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_PASSWORD);
			Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_OPTIONS);
			Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_ROUTE_PRICE);
			Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_BUSSTOP_ZONE);
			Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_ZONE_MATRIX);
			Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_ZONE);
			Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_TARIFF);
			Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_TMP_ON_DEMAND_STOP);
			Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_ROUTE_ON_DEMAND_STOP);
			db.execSQL(DATABASE_CREATE_TABLE_DRIVER);
			db.execSQL(DATABASE_CREATE_TABLE_PRICE);
			db.execSQL(DATABASE_CREATE_TABLE_ROUTE);
			db.execSQL(DATABASE_CREATE_TABLE_BUSSTOP);
			db.execSQL(DATABASE_CREATE_TABLE_STOP);
			db.execSQL(DATABASE_CREATE_TABLE_PASSWORD);
			db.execSQL(DATABASE_CREATE_TABLE_OPTIONS);
			db.execSQL(DATABASE_CREATE_TABLE_ROUTE_PRICE);
			db.execSQL(DATABASE_CREATE_TABLE_BUSSTOP_ZONE);
			db.execSQL(DATABASE_CREATE_TABLE_ZONE_MATRIX);
			db.execSQL(DATABASE_CREATE_TABLE_ZONE);
			db.execSQL(DATABASE_CREATE_TABLE_TARIFF);
			db.execSQL(DATABASE_CREATE_TABLE_TMP_ON_DEMAND_STOP);
			db.execSQL(DATABASE_CREATE_TABLE_ROUTE_ON_DEMAND_STOP);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Branches are cumulative: a database at version 25 runs the branches for 26, 28, 29,
			// 30, 31, 32 and 40 in that order. No branch handles 19, 27 or 33 to 39.
			if(oldVersion<14)
			{
				Log.d(TAG,"Upgrading database from version " + oldVersion + " to "+ newVersion );
				Log.d(TAG,"Renaming colum KEY_VALUE to KEY_INTVALUE");
				Log.d(TAG,"Adding column KEY_STRVALUE");
				// The table is dropped rather than altered, so every stored option is lost and the
				// table comes back empty with int_value and str_value.
				db.execSQL("DROP TABLE IF EXISTS options");			
				db.execSQL(DATABASE_CREATE_TABLE_OPTIONS);
			}
			if(oldVersion<15)
			{
				Log.d(TAG,"Upgrading database from version " + oldVersion + " to "+ newVersion);
				db.execSQL("ALTER TABLE price ADD COLUMN print INTEGER DEFAULT 0");
			}
			if(oldVersion<16)
			{
				// Existing rows need a default for a NOT NULL column, so every older driver
				// receives this fixed pin string.
				db.execSQL("ALTER TABLE driver ADD COLUMN pin TEXT NOT NULL DEFAULT '$s0$a0101$+ZNah6pOCLC58E5fGaeNmQ==$QjOx96GtwxFvV32Vry/nssviUGKyNKfs/PRLSjkwhNs='");
				db.execSQL("ALTER TABLE busstop ADD COLUMN mandatory INTEGER DEFAULT 0 ");
			}
			if(oldVersion<17)
			{
				db.execSQL("ALTER TABLE stop ADD COLUMN audiofile TEXT NOT NULL DEFAULT ''");
			}
			if(oldVersion<18)
			{
				db.execSQL("ALTER TABLE price ADD COLUMN color INTEGER DEFAULT 4281941049");
			}
			if(oldVersion<20)
			{
				// The version 22 branch checks for route_price again before creating it, because
				// create table throws when the table already exists.
				db.execSQL(DATABASE_CREATE_TABLE_ROUTE_PRICE);
			}
			if (oldVersion < 21) {
				db.execSQL("ALTER TABLE price ADD COLUMN count_in_stats INTEGER DEFAULT 1");
			}
			if(oldVersion<22)
			{
				db.execSQL("ALTER TABLE price ADD COLUMN open_cash_drawer INTEGER DEFAULT 0");
				// isTablePresent returns false when the table has no column rows, so the create
				// runs only then and cannot throw for an existing table.
				if(!isTablePresent(db, "route_price"))
				{
					db.execSQL(DATABASE_CREATE_TABLE_ROUTE_PRICE);
				}
				// SQLite rejects adding a column that already exists, so this checks first. When
				// the column is missing, the str_value of the option_serial row is cleared before
				// the column is added with default 1.
				if(!isFieldPresent(db, "price", "count_in_stats"))
				{
					db.execSQL("UPDATE options SET str_value='' WHERE name='option_serial'");
					db.execSQL("ALTER TABLE price ADD COLUMN count_in_stats INTEGER DEFAULT 1");
				}
			}
			if(oldVersion<23)
			{
				db.execSQL("ALTER TABLE price ADD COLUMN print_storno INTEGER DEFAULT 0");
			}
			if(oldVersion<24)
			{
				Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_BUSSTOP_ZONE);
				Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_ZONE_MATRIX);
				Log.d(TAG,"Executing SQL: " + DATABASE_CREATE_TABLE_ZONE);
				db.execSQL(DATABASE_CREATE_TABLE_BUSSTOP_ZONE);
				db.execSQL(DATABASE_CREATE_TABLE_ZONE_MATRIX);
				db.execSQL(DATABASE_CREATE_TABLE_ZONE);
			}
			if(oldVersion<25)
			{
				db.execSQL("ALTER TABLE price ADD COLUMN zone_distance INTEGER NOT NULL DEFAULT 1");
			}
			if(oldVersion<26)
			{
				db.execSQL("ALTER TABLE price ADD COLUMN tariff INTEGER NOT NULL DEFAULT -1");
				db.execSQL(DATABASE_CREATE_TABLE_TARIFF);
			}
			if (oldVersion < 28) {
				db.execSQL("ALTER TABLE price ADD COLUMN checkout_instantly INTEGER NOT NULL DEFAULT 0");
			}
			if (oldVersion < 29) {
				db.execSQL("ALTER TABLE price ADD COLUMN ticket_type TEXT NOT NULL DEFAULT " + TicketType.SINGLE.name());
			}
			if (oldVersion < 30) {
				db.execSQL("ALTER TABLE stop ADD COLUMN on_demand INTEGER NOT NULL DEFAULT 0");
			}
			if (oldVersion < 31) {
				db.execSQL(DATABASE_CREATE_TABLE_TMP_ON_DEMAND_STOP);
			}
			if (oldVersion < 32) {
				// The table is dropped and recreated so it gets the current layout, and any rows
				// it held are discarded.
				db.execSQL("DROP TABLE tmp_on_demand_stop");
				db.execSQL(DATABASE_CREATE_TABLE_TMP_ON_DEMAND_STOP);
			}
			if (oldVersion < 40) {
				// The booking details of on-demand stops and the route's on-demand bus stops.
				db.execSQL("ALTER TABLE stop ADD COLUMN passenger_name TEXT NOT NULL DEFAULT ''");
				db.execSQL("ALTER TABLE stop ADD COLUMN passenger_count INTEGER NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE stop ADD COLUMN notes TEXT NOT NULL DEFAULT ''");
				db.execSQL(DATABASE_CREATE_TABLE_ROUTE_ON_DEMAND_STOP);
			}
		}
    }
    public DbAdapter(Context ctx) 
    {
        mContext = ctx;
        mDBHelper = new DatabaseHelper(mContext);
    }
    
    /**
     * getWritableDatabase creates or upgrades the file through DatabaseHelper before it returns,
     * and it throws SQLException if the file cannot be opened. Returning this allows new
     * DbAdapter(ctx).open() in one expression.
     */
    public DbAdapter open() throws SQLException 
    {
        mDb = mDBHelper.getWritableDatabase();
        return this;
    }
    
    /**
     * Must follow open(), because mDb is assigned only there. The helper is closed first, then the
     * handle.
     */
    public void close() 
    {
        mDBHelper.close();
        mDb.close();
    }

	private static boolean isFieldPresent(SQLiteDatabase db, String table,
			String field) {
		final Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")",
				null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (cursor.getString(1).equals(field)) {
				cursor.close();
				return true;
			}
			cursor.moveToNext();
		}
		cursor.close();
		return false;
	}

	/**
	 * Any column row means the table exists. If route_price is missing, moveToFirst leaves the
	 * cursor after the last row, and the method returns false.
	 */
	private static boolean isTablePresent(SQLiteDatabase db, String table) {
		final Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")",
				null);
		cursor.moveToFirst();
    	boolean ret=!cursor.isAfterLast();
		cursor.close();
		return ret;
	}
}
