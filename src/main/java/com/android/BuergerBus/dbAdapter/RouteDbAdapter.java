package com.android.BuergerBus.dbAdapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;

/**
 * Adapter over the "route" table in the shared "data" database. Each route has a name and one
 * availability column per weekday. open() must be called before any other method.
 */
public class RouteDbAdapter implements ElementDbAdapter {


	public static final String KEY_NAME = "name";
	public static final String KEY_WEEKDAY_MO = "weekdaymo";
	public static final String KEY_WEEKDAY_TU = "weekdaytu";
	public static final String KEY_WEEKDAY_WE = "weekdaywe";
	public static final String KEY_WEEKDAY_TH = "weekdayth";
	public static final String KEY_WEEKDAY_FR = "weekdayfr";
	public static final String KEY_WEEKDAY_SA = "weekdaysa";
	public static final String KEY_WEEKDAY_SU = "weekdaysu";

	public static final String KEY_ROWID = "_id";

	private static final String TAG = "RouteDbAdapter";

	private static final String DATABASE_NAME = "data";
	public static final String DATABASE_TABLE = "route";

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
	public RouteDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the route database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 *
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public RouteDbAdapter open() throws SQLException {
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

	/**
	 * Create a new route with the name and weekdays
	 * provided. If the route is successfully created return the
	 * new rowId for that route, otherwise return a -1 to indicate failure.
	 *
	 * @param name
	 *            The name of the route
	 * @param onMo ... onSu
	 *            Whether or not this route will be available on the respective day of the week
	 * @return rowId or -1 if failed
	 */
	public long createRoute(String name, boolean onMo, boolean onTu, boolean onWe, boolean onTh, boolean onFr, boolean onSa, boolean onSu) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);

		// Android binds boolean values as 1 or 0. fetchAllRoutesForToday() depends on this when it
		// filters with "=1".
		initialValues.put(KEY_WEEKDAY_MO, onMo);
		initialValues.put(KEY_WEEKDAY_TU, onTu);
		initialValues.put(KEY_WEEKDAY_WE, onWe);
		initialValues.put(KEY_WEEKDAY_TH, onTh);
		initialValues.put(KEY_WEEKDAY_FR, onFr);

		initialValues.put(KEY_WEEKDAY_SA, onSa);
		initialValues.put(KEY_WEEKDAY_SU, onSu);

		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete a route with the given rowId
	 *
	 * @param rowId
	 *            id of route to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteRoute(long rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all routes in the database
	 *
	 * @return Cursor over all routes, ordered by name
	 */
	@Override
	public Cursor fetchAll() {
		// Routes are sorted by name, ignoring case.
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME,
				KEY_WEEKDAY_MO, KEY_WEEKDAY_TU, KEY_WEEKDAY_WE,
				KEY_WEEKDAY_TH, KEY_WEEKDAY_FR, KEY_WEEKDAY_SA, KEY_WEEKDAY_SU}, null, null, null, null, KEY_NAME + " COLLATE NOCASE");
	}

	/**
	 * Returns all routes which are valid for this day. It's determined from the phone clock.
	 * @return Cursor over all routes available today
	 */
	public Cursor fetchAllRoutesForToday() {

		String selection = "";

		Calendar today = Calendar.getInstance(); // Gets the current date and time
		// Calendar numbers its days from SUNDAY = 1 to SATURDAY = 7 in the default time zone. The
		// switch below follows that numbering.
		int day = today.get(Calendar.DAY_OF_WEEK);
		
		// All seven values of DAY_OF_WEEK are handled, so selection always names a weekday column.
		switch(day) {
		case 1: // Sunday
			selection = RouteDbAdapter.KEY_WEEKDAY_SU;
			break;
		case 2: // Monday
			selection = RouteDbAdapter.KEY_WEEKDAY_MO;
			break;
		case 3: // Tuesday
			selection = RouteDbAdapter.KEY_WEEKDAY_TU;
			break;
		case 4: // Wednesday
			selection = RouteDbAdapter.KEY_WEEKDAY_WE;
			break;
		case 5: // Thursday
			selection = RouteDbAdapter.KEY_WEEKDAY_TH;
			break;
		case 6: // Friday
			selection = RouteDbAdapter.KEY_WEEKDAY_FR;
			break;
		case 7: // Saturday
			selection = RouteDbAdapter.KEY_WEEKDAY_SA;
			break;
		}

		// Routes are ordered by ascending name, ignoring case.
		Cursor curs = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME,
				KEY_WEEKDAY_MO, KEY_WEEKDAY_TU, KEY_WEEKDAY_WE,
				KEY_WEEKDAY_TH, KEY_WEEKDAY_FR, KEY_WEEKDAY_SA, KEY_WEEKDAY_SU}, selection + "=1", null, null, null, KEY_NAME + " COLLATE NOCASE", null);

		return curs;
	}

	/**
	 * Return a Cursor over the list of all routes, but moved to the position where the argument is found.
	 *
	 * @return Cursor over all routes; positioned at the given "search"-id. If none found, it is
	 * positioned after the last route.
	 */
	public Cursor fetchAllRoutesPositionedAt(long rowId) throws SQLException {
		// No sort order is given. The scan below walks the result linearly, so the cursor's final
		// position depends on the order SQLite returns.
		Cursor routeCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, KEY_WEEKDAY_MO,
				KEY_WEEKDAY_TU, KEY_WEEKDAY_WE, KEY_WEEKDAY_TH, KEY_WEEKDAY_FR, KEY_WEEKDAY_SA, KEY_WEEKDAY_SU },
				null, null, null, null, null);

		boolean idFound = false;
		routeCursor.moveToFirst();

		while(!routeCursor.isAfterLast()) {
			int rId = routeCursor.getInt(0);
			if(rId == rowId) {
				idFound = true;
				break;
			}
			routeCursor.moveToNext();
		}

		// When the id is absent, the cursor is left after the last row and is still returned.
		if(!idFound) {
			Log.e(TAG, "Could not find rowId: " + rowId + " while searching all routes in 'fetchAllRoutesPositionedAt'");
		}

		return routeCursor;
	}

	/**
	 * Return a Cursor positioned at the route that matches the given rowId
	 *
	 * @param rowId
	 *            id of route to retrieve
	 * @return Cursor positioned to matching route, if found
	 * @throws SQLException
	 *             if route could not be found/retrieved
	 */
	public Cursor fetchRoute(long rowId) throws SQLException {

		Cursor mCursor =

		mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, KEY_WEEKDAY_MO,
				KEY_WEEKDAY_TU, KEY_WEEKDAY_WE, KEY_WEEKDAY_TH, KEY_WEEKDAY_FR, KEY_WEEKDAY_SA, KEY_WEEKDAY_SU }, KEY_ROWID + "="
                + rowId, null, null, null, null, null);
		// If no route matches, the cursor is empty, and callers must check it before reading.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}


	/**
	 * Update the route using the details provided. The route to be updated is
	 * specified using the rowId, and it is altered to use the values passed in.
	 *
	 * @param rowId
	 *            id of route to update
	 * @param name
	 *            value to set name to
	 * @param onMo ... onSu
	 *            whether the route is available on the respective day of the week
	 * @return true if the route was successfully updated, false otherwise
	 */
	public boolean updateRoute(long rowId, String name, boolean onMo, boolean onTu, boolean onWe, boolean onTh, boolean onFr, boolean onSa, boolean onSu) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_WEEKDAY_MO, onMo);
		args.put(KEY_WEEKDAY_TU, onTu);
		args.put(KEY_WEEKDAY_WE, onWe);
		args.put(KEY_WEEKDAY_TH, onTh);
		args.put(KEY_WEEKDAY_FR, onFr);
		args.put(KEY_WEEKDAY_SA, onSa);
		args.put(KEY_WEEKDAY_SU, onSu);

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}


	/**
	 * Returns the rowId of the route with the given name.
	 * @return the rowId, or -1 if no route has this name
	 */
	public int getRowIdByName(String name) {
		// The name is bound as a parameter, so quotes in it need no escaping. String.valueOf turns
		// a null name into the text "null".
		Cursor curs = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID }, KEY_NAME + "=?",
				new String[] { String.valueOf(name) }, null, null, null, null);

		int rowId = -1;

		// On a fresh cursor, isAfterLast() is false only when rows exist. With several routes of
		// the same name, the first row returned supplies the id.
		if(curs != null && !curs.isAfterLast()) {

			curs.moveToFirst();
			rowId = curs.getInt(0);
		}
		if(curs != null) {
			curs.close();
		}
		return rowId;
	}

	public void deleteAllRoutes() {
		// An empty where clause deletes every row of the route table.
		mDb.delete(DATABASE_TABLE, "", null);
	}


}
