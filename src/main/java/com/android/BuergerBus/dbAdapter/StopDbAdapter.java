package com.android.BuergerBus.dbAdapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Adapter over the "stop" table in the shared "data" database. A stop links a route and a busstop
 * to a departure hour and minute, plus an optional audio file path. open() must be called before
 * any other method.
 */
public class StopDbAdapter {


	public static final String KEY_HOUR = "hour";
	public static final String KEY_MINUTE = "minute";
	public static final String KEY_ROUTE= "connectedroute";
	public static final String KEY_BUSSTOP = "connectedbusstop";
	public static final String KEY_AUDIO_FILE = "audiofile";
	public static final String KEY_ROWID = "_id";

	public static final String TAG = "StopDbAdapter";

	private static final String DATABASE_NAME = "data";
	public static final String DATABASE_TABLE = "stop";
	
	/**
	 * Joins each stop with its busstop and orders the result by hour, then minute. Because of
	 * SELECT *, the stop columns come first, so column 0 is the stop's _id. The route id is bound
	 * to the single ? parameter.
	 */
	private static final String STOPS_JOINED_BUSSTOPS = "SELECT * FROM " + 
			StopDbAdapter.DATABASE_TABLE + " a INNER JOIN busstop" + 
			" b ON a." + KEY_BUSSTOP + "=b._id" +
			" WHERE a." + KEY_ROUTE + "=?" +
			" ORDER BY a." + KEY_HOUR + ", " + KEY_MINUTE;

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
	public StopDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the stop database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 *
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public StopDbAdapter open() throws SQLException {
		Log.d(TAG, "open() called.");
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		Log.d(TAG, "close() called.");
		mDbHelper.close();
		mDb.close();
	}

	/**
	 * Tells whether the connection to the database is still open
	 * @return true if open, else false
	 */
	public boolean isOpen() {
		// mDb is assigned only by open(), so open() must have been called before this.
		return mDb.isOpen();
	}

	/**
	 * Create a new stop using the hour, minute, route and busstop
	 * provided. If the stop is successfully created return the
	 * new rowId for that stop, otherwise return a -1 to indicate failure.
	 *
	 * @param hour
	 *            departure hour of this stop
	 * @param minute
	 *            departure minute of this stop
	 * @param route
	 *            id of connected route
	 * @param busstop
	 *            id of connected busstop
	 * @return rowId or -1 if failed
	 */
	@Deprecated
	public long createStop(int hour, int minute, long route, long busstop) {
		// This overload stores an empty audio file path.
		return createStop(hour, minute, route, busstop, "");
	}

	/**
	 * Create a new stop using the hour, minute, route, busstop and audio file path
	 * provided. If the stop is successfully created return the
	 * new rowId for that stop, otherwise return a -1 to indicate failure.
	 *
	 * @param hour
	 *            departure hour of this stop
	 * @param minute
	 *            departure minute of this stop
	 * @param route
	 *            id of connected route
	 * @param busstop
	 *            id of connected busstop
	 * @param audioFile
	 *            the path to the audio file of this stop
	 * @return rowId or -1 if failed
	 */
	public long createStop(int hour, int minute, long route, long busstop, String audioFile) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_HOUR, hour);
		initialValues.put(KEY_MINUTE, minute);
		initialValues.put(KEY_ROUTE, route);
		initialValues.put(KEY_BUSSTOP, busstop);
		initialValues.put(KEY_AUDIO_FILE, audioFile);

		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete a stop with the given rowId
	 *
	 * @param rowId
	 *            id of stop to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteStop(long rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all stops in the database
	 *
	 * @return Cursor over all stops
	 */
	public Cursor fetchAllStops() {
		// The audio file column is not part of this projection.
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_HOUR, KEY_MINUTE, KEY_ROUTE, KEY_BUSSTOP  }, null, null, null, null, null);
	}

	/**
	 * Returns all stops for a given route, joined with their busstops and ordered by time. 
	 * @param route The route for which all stops should be returned
	 * @return A {@link Cursor} including the stop and busstop columns
	 * @throws SQLException
	 */
	public Cursor fetchStopsWithRouteOrdered(long route) throws SQLException {
		
		// The route id is passed as a string argument for the ? in the join query. An empty result
		// leaves nothing to read after moveToFirst().
		Cursor mCursor = mDb.rawQuery(STOPS_JOINED_BUSSTOPS, new String[] {String.valueOf(route)});

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}

	/**
	 * Returns all stops for a given route and moves the pointer to the given stop. 
	 * @param route The route for which all stops should be returned
	 * @param idStop The stop the cursor should be moved to
	 * @return A {@link Cursor} including the stop and busstop columns, or null if the stop was not found
	 * @throws SQLException
	 */
	public Cursor fetchStopsWithRouteOrderedAndMovedTo(long route, long idStop) throws SQLException {
		Cursor stopsCursor = fetchStopsWithRouteOrdered(route);
		
		stopsCursor.moveToFirst();
		boolean stopFound = false;
		while(!stopsCursor.isAfterLast()) {
			// Column 0 is the stop's _id because the stop table's columns lead the joined row.
			if(stopsCursor.getLong(0) == idStop) { // Column 0 --> KEY_ROWID
				stopFound = true;
				break;
			}
				
			stopsCursor.moveToNext();
		}
		
		// A cursor whose stop is missing is closed and replaced by null, so callers must check for
		// null. When the stop is found, the cursor stays positioned on it.
		if(!stopFound) {
			stopsCursor.close();
			stopsCursor = null;
		}
		
		return stopsCursor;
	}
	
	/**
	 * Returns all stops at the busstop with the given ID.
	 * @param busStopId the ID of the busstop where all departures should be selected
	 * @return A {@link Cursor} including busstop, hour, minute and route
	 * @throws SQLException
	 */
	public Cursor fetchStopsWithBusStop(long busStopId) throws SQLException {
		
		// The result is unordered and does not include the audio file column.
		Cursor mCursor =
		mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_HOUR, KEY_MINUTE, KEY_ROUTE, KEY_BUSSTOP}, KEY_BUSSTOP + "=" + busStopId, null,
						null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Return a Cursor positioned at the stop that matches the given rowId
	 * @param rowId
	 *            id of stop to retrieve
	 * @return Cursor positioned to matching stop, if found
	 * @throws SQLException
	 *             if stop could not be found/retrieved
	 */
	public Cursor fetchStop(long rowId) throws SQLException {

		Cursor mCursor =

		mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_HOUR, KEY_MINUTE, KEY_ROUTE, KEY_BUSSTOP }, KEY_ROWID + "="
				+ rowId, null, null, null, null, null);
		// If no stop matches, the cursor is empty, and callers must check it before reading.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Update the stop using the details provided. The stop to be updated is
	 * specified using the rowId, and it is altered to use the values passed in.
	 * @param rowId
	 *            id of stop to update
	 * @param hour
	 *            hour of departure time to update
	 * @param minute
	 *            minute value to set departure time to
	 * @param route
	 *            id of the route which will be connected to this departure time
	 * @param busstop
	 *            id of the busstop / place where the departure will occur.
	 * @param audioFile
	 *            the path to the audio file of this stop
	 * @return true if the stop was successfully updated, false otherwise
	 */
	public boolean updateStop(long rowId, int hour, int minute, int route, int busstop, String audioFile) {
		ContentValues args = new ContentValues();
		args.put(StopDbAdapter.KEY_HOUR, hour);
		args.put(StopDbAdapter.KEY_MINUTE, minute);
		args.put(StopDbAdapter.KEY_ROUTE, route);
		args.put(StopDbAdapter.KEY_BUSSTOP, busstop);
		args.put(StopDbAdapter.KEY_AUDIO_FILE, audioFile);

		// Every column, including the audio path, is overwritten with the values given.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public void deleteAllStops() {
		// An empty where clause deletes every row of the stop table.
		mDb.delete(DATABASE_TABLE, "", null);
	}

}
