package com.android.BuergerBus.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.BuergerBus.db.entity.Route;
import com.android.BuergerBus.util.IntBoolUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Data access for the "route" table. Call open() before any other method; close() and isOpen()
 * dereference fields that only open() sets.
 */
public class RouteDbAdapter implements ElementDbAdapter {
    public static final String KEY_NAME = "name";

    public static final String KEY_ROWID = "_id";
    public static final String KEY_WEEKDAY_MO = "weekdaymo";
    public static final String KEY_WEEKDAY_TU = "weekdaytu";
    public static final String KEY_WEEKDAY_WE = "weekdaywe";
    public static final String KEY_WEEKDAY_TH = "weekdayth";
    public static final String KEY_WEEKDAY_FR = "weekdayfr";
    public static final String KEY_WEEKDAY_SA = "weekdaysa";
    public static final String KEY_WEEKDAY_SU = "weekdaysu";




    private static final String TAG = "RouteDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public static final String DATABASE_TABLE = "route";
    private final Context mCtx;



    /**
     * Holds the context only; no database is touched until open().
     */
    public RouteDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }


    public boolean isOpen(){
        return this.mDb.isOpen();
    }


    /**
     * Open a database.
     *
     * @return this RouteDbAdapter instance
     * @throws SQLException if the database could be neither opened nor created
     */
    public RouteDbAdapter open() throws SQLException {
        Log.d(TAG, "open() called.");
        // Each call builds a new helper, so calling open() twice without close() leaves the first
        // helper and database unclosed.
        this.mDbHelper = new DatabaseHelper(this.mCtx);
        this.mDb = this.mDbHelper.getWritableDatabase();

        return this;
    }

    /**
     * Close a database and release resources.
     */
    @Override
    public void close() {
        Log.d(TAG, "close() called.");
        this.mDbHelper.close();
        this.mDb.close();
    }



    /**
     * Create a new route using the name and weekdays provided. If the insertion is
     * successful, return the new row id, otherwise return -1 to indicate failure.
     *
     * @param name the name of the route
     * @return rowId or -1 if failed
     */
    public long createRoute(String name, boolean mo,
                            boolean tu, boolean we,
                            boolean th, boolean fr,
                            boolean sa, boolean su) {

        // initialize a set of key-values
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);

        // SQLite stores these booleans as 1 or 0. fetchAllRoutesForToday filters on "=1" and
        // cursorToRoute converts them back, so both depend on this encoding.
        initialValues.put(KEY_WEEKDAY_MO, mo);
        initialValues.put(KEY_WEEKDAY_TU, tu);
        initialValues.put(KEY_WEEKDAY_WE, we);
        initialValues.put(KEY_WEEKDAY_TH, th);
        initialValues.put(KEY_WEEKDAY_FR, fr);
        initialValues.put(KEY_WEEKDAY_SA, sa);
        initialValues.put(KEY_WEEKDAY_SU, su);

        return this.mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Delete the route with the given rowId.
     *
     * @param rowId the database identifier
     * @return true if deleted, false otherwise
     */
    public boolean deleteRoute(long rowId) {

        // rowId is a long, so concatenating it into the clause cannot inject text. Rows in
        // route_price that point to this route are not removed here.
        return this.mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }







    /**
     * Return a Cursor over the list of all routes in the database
     *
     * @return Cursor over all routes
     */
    @Override
    public Cursor fetchAll() {

        // NOCASE folds only ASCII letters, so "bahnhof" sorts next to "Bahnhof", but umlauts still
        // compare by code point.
        return this.mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_NAME,
                        KEY_WEEKDAY_MO, KEY_WEEKDAY_TU, KEY_WEEKDAY_WE, KEY_WEEKDAY_TH,
                        KEY_WEEKDAY_FR, KEY_WEEKDAY_SA, KEY_WEEKDAY_SU},
                null, null, null, null, KEY_NAME + " COLLATE NOCASE");
    }


    public List<Route> fetchAllAsList() {
        List<Route> routes = new ArrayList<>();

        Cursor cFetchAllRoutes = this.fetchAll();
        // On an empty table moveToFirst fails and isAfterLast is true, so the result is an empty
        // list. The cursor is closed before returning.
        cFetchAllRoutes.moveToFirst();
        while (!cFetchAllRoutes.isAfterLast()) {
            Route r = cursorToRoute(cFetchAllRoutes);
            routes.add(r);
            cFetchAllRoutes.moveToNext();
        }
        cFetchAllRoutes.close();
        return routes;
    }



    /**
     * Return all routes that are served on this day of the week
     * @return cursor containing all routes that are served today
     */
    public Cursor fetchAllRoutesForToday(){
        String todayAsKey = "";
        // DAY_OF_WEEK uses the device's default time zone, so "today" means local time. It is
        // always 1 to 7, so one case always sets the key.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        switch (today) {
            case Calendar.MONDAY: todayAsKey = KEY_WEEKDAY_MO;
                break;
            case Calendar.TUESDAY: todayAsKey = KEY_WEEKDAY_TU;
                break;
            case Calendar.WEDNESDAY: todayAsKey = KEY_WEEKDAY_WE;
                break;
            case Calendar.THURSDAY: todayAsKey = KEY_WEEKDAY_TH;
                break;
            case Calendar.FRIDAY: todayAsKey = KEY_WEEKDAY_FR;
                break;
            case Calendar.SATURDAY: todayAsKey = KEY_WEEKDAY_SA;
                break;
            case Calendar.SUNDAY: todayAsKey = KEY_WEEKDAY_SU;
                break;
        }


        // The filter matches the 1 written for true; a row with 0 in today's column is excluded.
        // The caller owns and must close the returned cursor.
        Cursor mCursor = this.mDb.query(true, DATABASE_TABLE, new String[]{KEY_ROWID, KEY_NAME,
                        KEY_WEEKDAY_MO, KEY_WEEKDAY_TU, KEY_WEEKDAY_WE, KEY_WEEKDAY_TH,
                        KEY_WEEKDAY_FR, KEY_WEEKDAY_SA, KEY_WEEKDAY_SU},
                todayAsKey + "=" + 1, null, null, null, KEY_NAME + " COLLATE NOCASE", null);

        return mCursor;
    }


    /**
     * Return a cursor over all routes, positioned at the route with the given rowId
     *
     * @param rowId Id of the route
     * @return cursor over all routes, positioned at the given route if it was found
     * @throws SQLException if the query fails
     */
    public Cursor fetchAllRoutesPositionedAt(long rowId) throws SQLException {
        // No ORDER BY is given here, so the row order is whatever SQLite returns. The position
        // only makes sense within this cursor.
        Cursor mCursor =
                this.mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_NAME,
                                KEY_WEEKDAY_MO, KEY_WEEKDAY_TU, KEY_WEEKDAY_WE, KEY_WEEKDAY_TH,
                                KEY_WEEKDAY_FR, KEY_WEEKDAY_SA, KEY_WEEKDAY_SU},
                        null, null, null, null, null);


        // move the cursor forward until it reaches the route with the given rowId
        boolean found = false;
        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            if (mCursor.getInt(0) == rowId) {
                found = true;
                break;
            }
            mCursor.moveToNext();
        }

        // If the id is absent, the cursor is left after the last row and is still returned.
        // Callers must check isAfterLast before reading.
        if (!found) {
            Log.e(TAG, "Could not find rowId: " + rowId
                    + " while searching all routes in 'fetchAllRoutesPositionedAt'");
        }



        return mCursor;
    }


    public Cursor fetchRoute(long rowId) throws SQLException {

        // This query has no ORDER BY, unlike fetchAll. For an unknown id the cursor is empty, and
        // moveToFirst leaves it after the last row.
        Cursor mCursor =
                this.mDb.query(true, DATABASE_TABLE, new String[]{KEY_ROWID, KEY_NAME,
                                KEY_WEEKDAY_MO, KEY_WEEKDAY_TU, KEY_WEEKDAY_WE, KEY_WEEKDAY_TH,
                                KEY_WEEKDAY_FR, KEY_WEEKDAY_SA, KEY_WEEKDAY_SU},
                        KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Update the route using the details provided. The route to be updated is
     * specified using the rowId, and it is altered to use the name and weekday values passed in
     *
     * @param rowId id of route to update
     * @param name value to set route name to
     * @return true if the route was successfully updated, false otherwise
     */
    public boolean updateRoute(long rowId, String name,
                               boolean mo,
                               boolean tu,
                               boolean we,
                               boolean th,
                               boolean fr,
                               boolean sa,
                               boolean su) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_WEEKDAY_MO, mo);
        args.put(KEY_WEEKDAY_TU, tu);
        args.put(KEY_WEEKDAY_WE, we);
        args.put(KEY_WEEKDAY_TH, th);
        args.put(KEY_WEEKDAY_FR, fr);
        args.put(KEY_WEEKDAY_SA, sa);
        args.put(KEY_WEEKDAY_SU, su);

        return this.mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }


    public int getRowIdByName(String name){
        Cursor mCursor = this.mDb.query(true, DATABASE_TABLE, new String[]{KEY_ROWID}
                , KEY_NAME + "=?", new String[]{name}, null, null, null, null);

        if (mCursor == null) return -1;
        // A fresh cursor sits at position -1, where isAfterLast is true only if it has no rows.
        // This is therefore an emptiness check. If several rows share the name, the first one
        // returned wins.
        if (mCursor.isAfterLast()) {
            mCursor.close();
            return -1;
        }
        mCursor.moveToFirst();
        int rowId = mCursor.getInt(0);
        mCursor.close();
        return rowId;
    }



    public void deleteAllRoutes(){
        mDb.delete(DATABASE_TABLE, "", null);
    }

    public String getRouteName(long routeId) {
        // Requires an existing id. For an unknown id the cursor is empty and getString fails.
        Cursor cursor = fetchRoute(routeId);
        String routeName = cursor.getString(1);
        cursor.close();

        return routeName;
    }


    public Route getRouteByName(String name) {
        Cursor cursor = this.mDb.query(true, DATABASE_TABLE, new String[]{KEY_ROWID
                        , KEY_NAME, KEY_WEEKDAY_MO, KEY_WEEKDAY_TU
                        , KEY_WEEKDAY_WE, KEY_WEEKDAY_TH, KEY_WEEKDAY_FR
                        , KEY_WEEKDAY_SA, KEY_WEEKDAY_SU}
                , KEY_NAME + "=?", new String[]{name}, null, null, null, null);

        if (cursor == null) return null;

        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        Route route = cursorToRoute(cursor);
        cursor.close();
        return route;
    }

    @NonNull
    private Route cursorToRoute(Cursor cursor) {
        Route route = new Route(cursor.getInt(0), cursor.getString(1),
                IntBoolUtil.intToBool(cursor.getInt(2)),
                IntBoolUtil.intToBool(cursor.getInt(3)),
                IntBoolUtil.intToBool(cursor.getInt(4)),
                IntBoolUtil.intToBool(cursor.getInt(5)),
                IntBoolUtil.intToBool(cursor.getInt(6)),
                IntBoolUtil.intToBool(cursor.getInt(7)),
                IntBoolUtil.intToBool(cursor.getInt(8)));
        return route;
    }





    /**
     * Both hooks are empty, so nothing is created or migrated here; the "route" table must already
     * exist in "data". Keep the name and version equal to RoutePriceDbAdapter's helper. A higher
     * number runs the empty onUpgrade, and a lower one makes SQLiteOpenHelper's default
     * onDowngrade throw.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final int DATABASE_VERSION = 40;
        private static final String DATABASE_NAME = "data";


        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }
}
