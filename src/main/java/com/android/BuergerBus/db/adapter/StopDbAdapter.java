package com.android.BuergerBus.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.BuergerBus.db.dataStructure.ListCursor;
import com.android.BuergerBus.db.entity.BusStop;
import com.android.BuergerBus.db.entity.Stop;
import com.android.BuergerBus.db.entity.StopBusStop;
import com.android.BuergerBus.util.IntBoolUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Database access helper for the stop table. Offers the basic CRUD operations
 * and several queries joining stops with their bus stops.
 */
public class StopDbAdapter {

    public static final String DATABASE_TABLE = "stop";

    public static final String KEY_ROWID = "_id";
    public static final String KEY_HOUR = "hour";
    public static final String KEY_MINUTE = "minute";
    public static final String KEY_ROUTE = "connectedroute";
    public static final String KEY_BUSSTOP = "connectedbusstop";
    public static final String KEY_AUDIO_FILE = "audiofile";
    public static final String KEY_ON_DEMAND = "on_demand";
    public static final String KEY_PASSENGER_NAME = "passenger_name";
    public static final String KEY_PASSENGER_COUNT = "passenger_count";
    public static final String KEY_NOTES = "notes";

    public static final String TAG = "StopDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Columns of the joins below: the stop's first seven columns (indices 0 to 6), the bus stop's
     * id, name, latitude, longitude and mandatory (7 to 11), then the stop's booking columns (12 to
     * 14). The readers take these indices, so the projection is spelled out rather than SELECT *.
     * Only the stop's id is named _id, so a list over these rows has the stop ids as item ids.
     */
    private static String joinColumns(String stop, String busStop) {
        return stop + "." + KEY_ROWID + ", " + stop + "." + KEY_HOUR + ", " + stop + "." + KEY_MINUTE + ", "
                + stop + "." + KEY_ROUTE + ", " + stop + "." + KEY_BUSSTOP + ", " + stop + "." + KEY_AUDIO_FILE + ", "
                + stop + "." + KEY_ON_DEMAND + ", " + busStop + "._id AS busstop_id, " + busStop + ".name, "
                + busStop + ".latitude, " + busStop + ".longitude, " + busStop + ".mandatory, "
                + stop + "." + KEY_PASSENGER_NAME + ", " + stop + "." + KEY_PASSENGER_COUNT + ", " + stop + "." + KEY_NOTES;
    }

    /**
     * Stops of one route joined to their bus stops, sorted by bus stop name.
     */
    private static final String STOPS_JOINED_BUSSTOPS_ORDER_NAME =
            "SELECT " + joinColumns("a", "b") + " FROM " + DATABASE_TABLE + " a " +
                    "INNER JOIN busstop b " +
                    "ON a."+KEY_BUSSTOP+"=b._id" +
                    " WHERE a."+KEY_ROUTE+"=? ORDER BY b.name";
    /**
     * The LEFT JOIN keeps stops that have no tmp_on_demand_stop row. A stop with several matching
     * rows appears once per row.
     */
    private static final String STOPS_JOINED_BUSSTOPS =
            "SELECT " + joinColumns("stop", "busstop") + " FROM "+DATABASE_TABLE+" stop " +
                    "INNER JOIN busstop busstop " +
                    "ON stop."+KEY_BUSSTOP+"=busstop._id" +
                    " LEFT JOIN "+TmpOnDemandStopDbAdapter.DATABASE_TABLE+" tmpOnDemand " +
                    "ON stop."+KEY_ROWID+"=tmpOnDemand."+TmpOnDemandStopDbAdapter.KEY_STOP_ID +
                    " WHERE stop."+KEY_ROUTE+"=? ORDER BY stop."+KEY_HOUR+", "+KEY_MINUTE;
    /**
     * Keeps regular stops (on_demand = 0) and only those on-demand stops that have at least one
     * tmp_on_demand_stop row, whatever its booked_on_tablet count.
     */
    private static final String STOPS_JOINED_BUSSTOPS_ON_DEMAND =
            "SELECT " + joinColumns("stop", "busstop") + " FROM "+DATABASE_TABLE+" stop " +
                    "INNER JOIN busstop busstop " +
                    "ON stop."+KEY_BUSSTOP+"=busstop._id" +
                    " LEFT JOIN "+TmpOnDemandStopDbAdapter.DATABASE_TABLE+" tmpOnDemand " +
                    "ON stop."+KEY_ROWID+"=tmpOnDemand."+TmpOnDemandStopDbAdapter.KEY_STOP_ID +
                    " WHERE stop."+KEY_ROUTE+"=? AND (stop."+KEY_ON_DEMAND+"=0 OR tmpOnDemand."+TmpOnDemandStopDbAdapter.KEY_ROWID+" is not null)" +
                    " ORDER BY stop."+KEY_HOUR+", "+KEY_MINUTE;
    /**
     * The unqualified name column is matched against the joined bus stop. All four parameters are
     * bound as strings, hour and minute included.
     */
    private static final String STOPS_JOINED_BUSSTOPS_BY_BUSSTOP_NAME =
            "SELECT " + joinColumns("stop", "busstop") + " FROM "+DATABASE_TABLE+" stop " +
                    "INNER JOIN busstop busstop " +
                    "ON stop."+KEY_BUSSTOP+"=busstop._id" +
                    " WHERE stop."+KEY_ROUTE+"=? AND name=? AND stop." + KEY_HOUR + "=? AND stop." + KEY_MINUTE + "=?";

    private static final String DATABASE_NAME = "data";
    /**
     * All three adapters open the same "data" file through their own helpers, so this version must
     * stay equal in each of them. A helper with a lower version than the file would trigger a
     * downgrade, which SQLiteOpenHelper rejects by default.
     */
    private static final int DATABASE_VERSION = 40;

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates nothing. The stop, busstop and tmp_on_demand_stop tables must already exist in
         * the file for any query here to work.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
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
     * Open the database. If it cannot be opened, try to create a new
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
        // Must run before any other method, since mDb is null until then. Throws SQLException when
        // the file cannot be opened for writing.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        Log.d(TAG, "close() called.");
        mDbHelper.close();
        mDb.close();
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    /**
     * Create a new stop. If the stop is successfully created return the new
     * rowId for that stop, otherwise return a -1 to indicate failure.
     * 
     * @return rowId or -1 if failed
     */
    public long createStop(int timeHour, int timeMinute, long connectedroute,
                         long connectedbusstop, String audiofile, int onDemand) {
        // No booking: the columns' defaults.
        return createStop(timeHour, timeMinute, connectedroute, connectedbusstop, audiofile, onDemand, "", 0, "");
    }

    /**
     * Create a new stop with the booking of an on-demand stop: passenger name, passenger count and
     * notes. Returns the new rowId, or -1 if failed.
     */
    public long createStop(int timeHour, int timeMinute, long connectedroute, long connectedbusstop,
                           String audiofile, int onDemand, String passengerName, int passengerCount, String notes) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_HOUR, timeHour);
        initialValues.put(KEY_MINUTE, timeMinute);
        initialValues.put(KEY_ROUTE, connectedroute);
        initialValues.put(KEY_BUSSTOP, connectedbusstop);
        initialValues.put(KEY_AUDIO_FILE, audiofile);
        initialValues.put(KEY_ON_DEMAND, onDemand);
        initialValues.put(KEY_PASSENGER_NAME, passengerName);
        initialValues.put(KEY_PASSENGER_COUNT, passengerCount);
        initialValues.put(KEY_NOTES, notes);
        // Returns -1 when SQLite rejects the row. onDemand is stored as an int and read back
        // through IntBoolUtil.intToBool.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Whether the route has a stop at exactly this time.
     */
    public boolean stopExistsInRoute(long routeId, int hour, int minute) {
        return DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE, KEY_ROUTE + "=? AND " + KEY_HOUR + "=? AND "
                + KEY_MINUTE + "=?", new String[] {String.valueOf(routeId), String.valueOf(hour),
                String.valueOf(minute)}) > 0;
    }

    /**
     * The route's latest stop strictly before hour:minute, or null if there is none.
     */
    public Stop fetchPreviousStop(long routeId, int hour, int minute) {
        return fetchNeighbourStop(routeId, hour, minute, "<", " DESC");
    }

    /**
     * The route's earliest stop strictly after hour:minute, or null if there is none.
     */
    public Stop fetchNextStop(long routeId, int hour, int minute) {
        return fetchNeighbourStop(routeId, hour, minute, ">", " ASC");
    }

    private Stop fetchNeighbourStop(long routeId, int hour, int minute, String comparison, String order) {
        // Hour and minute are compared column by column, so the bound strings take the columns'
        // integer affinity.
        Cursor cursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_HOUR, KEY_MINUTE, KEY_ROUTE,
                        KEY_BUSSTOP, KEY_AUDIO_FILE, KEY_ON_DEMAND },
                KEY_ROUTE + "=? AND (" + KEY_HOUR + comparison + "? OR (" + KEY_HOUR + "=? AND " + KEY_MINUTE
                        + comparison + "?))",
                new String[] {String.valueOf(routeId), String.valueOf(hour), String.valueOf(hour),
                        String.valueOf(minute)},
                null, null, KEY_HOUR + order + ", " + KEY_MINUTE + order, "1");
        List<Stop> stops = cursorToList(cursor);
        cursor.close();
        return stops.isEmpty() ? null : stops.get(0);
    }

    /**
     * Delete the stop with the given rowId
     * 
     * @param rowId id of stop to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteStop(long rowId) {
        // rowId is a long, so concatenating it keeps the clause well-formed. Returns false when no
        // row had that id.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over the list of all stops in the database
     * 
     * @return Cursor over all stops
     */
    private Cursor fetchAll() {
        // The column order here fixes the indices 0 to 6 that cursorToList reads.
        Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID,
                KEY_HOUR, KEY_MINUTE, KEY_ROUTE, KEY_BUSSTOP, KEY_AUDIO_FILE, KEY_ON_DEMAND }, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public List<Stop> fetchAllAsList() {
        Cursor cursor = fetchAll();
        if (cursor == null) {
            return Collections.emptyList();
        }

        List<Stop> result = cursorToList(cursor);
        cursor.close();
        return result;
    }

    public List<Stop> fetchAllStopsByBustop(long busstopId) {
        // SELECT * relies on the table's own column order matching the indices used in
        // cursorToList.
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_BUSSTOP + "=?", new String[]{String.valueOf(busstopId)});
        if (cursor == null) {
            return Collections.emptyList();
        }

        List<Stop> result = cursorToList(cursor);
        cursor.close();
        return result;
    }

    public List<Stop> fetchAllStopsByBustopAndRoute(long busstopId, long routeId) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_BUSSTOP + "=? AND " + KEY_ROUTE+"=?", new String[]{String.valueOf(busstopId), String.valueOf(routeId)});
        if (cursor == null) {
            return Collections.emptyList();
        }

        List<Stop> result = cursorToList(cursor);
        cursor.close();
        return result;
    }

    private List<Stop> cursorToList(Cursor cursor) {
        // Positions the cursor itself, so an empty result is after last at once and yields an
        // empty list.
        cursor.moveToFirst();
        List<Stop> result = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            Stop stop = new Stop(cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getLong(3),
                    cursor.getLong(4),
                    cursor.getString(5),
                    IntBoolUtil.intToBool(cursor.getInt(6)));
            result.add(stop);
            cursor.moveToNext();
        }
        return result;
    }

    /**
     * Return a Cursor over the stops of the given route joined with their bus stops,
     * ordered by time, leaving out on-demand stops that are not booked
     *
     * @return Cursor over the stops of the route
     */
    public Cursor fetchStopsWithRouteOrderedOnDemand(long routeRowId) throws SQLException {
        // The caller owns the returned cursor and must close it. It is already on the first row,
        // or after last when the route has no matching stops.
        Cursor cursor = mDb.rawQuery(STOPS_JOINED_BUSSTOPS_ON_DEMAND,
                new String[] {String.valueOf(routeRowId)});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Return a Cursor over the stops of the given route joined with their bus stops,
     * ordered by time
     * 
     * @return Cursor over the stops of the route
     */
    public Cursor fetchStopsWithRouteOrdered(long routeRowId) throws SQLException {
        // Same ownership and positioning as the on-demand variant, but every stop of the route is
        // kept.
        Cursor cursor = mDb.rawQuery(STOPS_JOINED_BUSSTOPS,
                new String[] {String.valueOf(routeRowId)});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Matches on route, bus stop name and exact time. When several rows match,
     * fetchStopWithBusstopName uses only the first.
     */
    public Cursor fetchStopWithBusstop(long routeRowId, String busstop, int hour, int minute) {
        Cursor cursor = mDb.rawQuery(STOPS_JOINED_BUSSTOPS_BY_BUSSTOP_NAME,
                new String[] {String.valueOf(routeRowId), busstop, String.valueOf(hour), String.valueOf(minute)});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    
    public Cursor fetchStopsWithRouteOrderedByName(long routeRowId) throws SQLException {
        Cursor cursor = mDb.rawQuery(STOPS_JOINED_BUSSTOPS_ORDER_NAME,
                new String[] {String.valueOf(routeRowId)});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    
    public StopBusStop fetchStopWithBusstopName(long routeRowId, String busstop, int hour, int minute) {
        Cursor c = fetchStopWithBusstop(routeRowId, busstop, hour, minute);
        // Returns null when no stop of the route matches that name and time.
        if (c.isAfterLast()) {
            c.close();
            return null;
        }
        // Indices 7 to 11 are the bus stop columns that follow the seven stop columns (joinColumns).
        StopBusStop result = new StopBusStop(new Stop(c.getInt(0), c.getInt(1), c.getInt(2), c.getLong(3), c.getLong(4), c.getString(5), IntBoolUtil.intToBool(c.getInt(6)), c.getString(12), c.getInt(13), c.getString(14)),
                new BusStop(c.getLong(7), c.getString(8), c.getDouble(9), c.getDouble(10), IntBoolUtil.intToBool(c.getInt(11))));
        c.close();
        return result;
    }

    public List<StopBusStop> fetchStopsWithRouteOrderedAsListOnDemand(long routeRowId) throws SQLException {
        Cursor c = fetchStopsWithRouteOrderedOnDemand(routeRowId);
        List<StopBusStop> result = new ArrayList<StopBusStop>();
        // The loop ends once the cursor passes the last row, so an empty route gives an empty
        // list.
        while (!c.isAfterLast()) {
            StopBusStop stop = new StopBusStop(new Stop(c.getInt(0), c.getInt(1), c.getInt(2), c.getLong(3), c.getLong(4), c.getString(5), IntBoolUtil.intToBool(c.getInt(6)), c.getString(12), c.getInt(13), c.getString(14)),
                    new BusStop(c.getLong(7), c.getString(8), c.getDouble(9), c.getDouble(10), IntBoolUtil.intToBool(c.getInt(11))));
            result.add(stop);
            c.moveToNext();
        }
        c.close();
        return result;
    }

    public List<StopBusStop> fetchStopsWithRouteOrderedAsList(long routeRowId) throws SQLException {
        Cursor c = fetchStopsWithRouteOrdered(routeRowId);
        List<StopBusStop> result = new ArrayList<StopBusStop>();
        while (!c.isAfterLast()) {
            StopBusStop stop = new StopBusStop(new Stop(c.getInt(0), c.getInt(1), c.getInt(2), c.getLong(3), c.getLong(4), c.getString(5), IntBoolUtil.intToBool(c.getInt(6)), c.getString(12), c.getInt(13), c.getString(14)),
                    new BusStop(c.getLong(7), c.getString(8), c.getDouble(9), c.getDouble(10), IntBoolUtil.intToBool(c.getInt(11))));
            result.add(stop);
            c.moveToNext();
        }
        c.close();
        return result;
    }

    public List<StopBusStop> fetchStopsWithRouteOrderedByNameAsList(long routeRowId) throws SQLException {
        Cursor c = fetchStopsWithRouteOrderedByName(routeRowId);
        List<StopBusStop> result = new ArrayList<StopBusStop>();
        while (!c.isAfterLast()) {
            StopBusStop stop = new StopBusStop(new Stop(c.getInt(0), c.getInt(1), c.getInt(2), c.getLong(3), c.getLong(4), c.getString(5), IntBoolUtil.intToBool(c.getInt(6)), c.getString(12), c.getInt(13), c.getString(14)),
                    new BusStop(c.getLong(7), c.getString(8), c.getDouble(9), c.getDouble(10), IntBoolUtil.intToBool(c.getInt(11))));
            result.add(stop);
            c.moveToNext();
        }
        c.close();
        return result;
    }

    
    /**
     * Return a Cursor over all stops of the given route
     * 
     * @param routeRowId id of the route
     * @return Cursor over the stops of the route
     * @throws SQLException if the stops could not be retrieved
     */
    public Cursor fetchStopsWithRoute(long routeRowId) throws SQLException {

        // routeRowId is a long, so concatenating it keeps the clause well-formed. The caller must
        // close the cursor.
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
                        						KEY_HOUR, KEY_MINUTE, KEY_ROUTE, KEY_BUSSTOP, KEY_AUDIO_FILE, KEY_ON_DEMAND }, KEY_ROUTE
                        + "=" + routeRowId, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public List<Stop> fetchStopsWithRouteAsList(long routeRowId) {
        Cursor c = fetchStopsWithRoute(routeRowId);
        List<Stop> result = new ArrayList<Stop>();
        while (!c.isAfterLast()) {
            Stop stop = new Stop(c.getInt(0), c.getInt(1), c.getInt(2), c.getLong(3), c.getLong(4), c.getString(5), IntBoolUtil.intToBool(c.getInt(6)));
            result.add(stop);
            c.moveToNext();
        }
        c.close();
        return result;
    }
    
    /**
     * Return a ListCursor that is placed at the stop that is given by stopRowId.
     * If stopRowId is -1, an empty cursor is returned.
     * 
     * @param routeRowId id of the route
     * @param stopRowId  id of the stop that is used to position cursor
     * @return Cursor positioned to matching stop, if found
     * @throws SQLException if the stops could not be retrieved
     */    
    public ListCursor<StopBusStop> fetchStopsWithRouteOrderedAndMovedToAsList(long routeRowId, long stopRowId) throws SQLException {

        // -1 stands for no current stop. The empty cursor is returned without querying the route.
        if (stopRowId == -1) {
            return new ListCursor<StopBusStop>(Collections.<StopBusStop>emptyList());
        }
        
        // Linear scan in time order. If stopRowId is not on this route, the returned cursor ends
        // after the last element rather than on a stop.
        ListCursor<StopBusStop> cursor = new ListCursor<StopBusStop>(fetchStopsWithRouteOrderedAsList(routeRowId));

        while (!cursor.isAfterLast()) {

            StopBusStop aktStop = cursor.get();

            if (aktStop.getStop().getId() == stopRowId) {
                break;
            } 

            cursor.moveToNext();
        }
                
        return cursor;
    }

    public ListCursor<StopBusStop> fetchStopsWithRouteOrderedAndMovedToAsListOnDemand(long routeRowId, long stopRowId) throws SQLException {

        if (stopRowId == -1) {
            return new ListCursor<StopBusStop>(Collections.<StopBusStop>emptyList());
        }

        // Same scan over the filtered list. An on-demand stop with no tmp_on_demand_stop row is
        // absent here, so the cursor then ends after last even though the stop exists.
        ListCursor<StopBusStop> cursor = new ListCursor<StopBusStop>(fetchStopsWithRouteOrderedAsListOnDemand(routeRowId));

        while (!cursor.isAfterLast()) {

            StopBusStop aktStop = cursor.get();

            if (aktStop.getStop().getId() == stopRowId) {
                break;
            }

            cursor.moveToNext();
        }

        return cursor;
    }

    public Cursor fetchStopsWithBusStop(long busStopRowId) throws SQLException {
        
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
                        							KEY_HOUR, KEY_MINUTE, KEY_ROUTE, KEY_BUSSTOP, KEY_AUDIO_FILE, KEY_ON_DEMAND }, KEY_BUSSTOP
                        + "=" + busStopRowId, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Return a Cursor positioned at the stop that matches the given rowId
     * 
     * @param rowId id of stop to retrieve
     * @return Cursor positioned to matching stop, if found
     * @throws SQLException if the stop could not be retrieved
     */
    public Cursor fetchStopCursor(long rowId) throws SQLException {

        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
                        KEY_HOUR, KEY_MINUTE, KEY_ROUTE, KEY_BUSSTOP, KEY_AUDIO_FILE, KEY_ON_DEMAND }, KEY_ROWID + "=" + rowId,
                        null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    public Stop fetchStop(long rowId) throws SQLException {
        Cursor c = fetchStopCursor(rowId);
        // Returns null when no stop has that id.
        if (c.isAfterLast()) {
            c.close();
            return null;
        }

        Stop result = new Stop(c.getInt(0),
                               c.getInt(1),
                               c.getInt(2),
                               c.getLong(3),
                               c.getLong(4),
                               c.getString(5),
                               IntBoolUtil.intToBool(c.getInt(6)));

        c.close();

        return result;
    }

    /**
     * Update the stop using the details provided. The stop to be updated is
     * specified using the rowId.
     * 
     * @param rowId id of stop to update
     * @return true if the stop was successfully updated, false otherwise
     */
    public boolean updateStop(long rowId, int timeHour, int timeMinute,
            int connectedroute, long connectedbusstop, String audiofile, int onDemand) {

        ContentValues args = new ContentValues();
        args.put(KEY_HOUR, timeHour);
        args.put(KEY_MINUTE, timeMinute);
        args.put(KEY_ROUTE, connectedroute);
        args.put(KEY_BUSSTOP, connectedbusstop);
        args.put(KEY_AUDIO_FILE, audiofile);
        args.put(KEY_ON_DEMAND, onDemand);

        // Every column is overwritten, including audiofile and on_demand. Returns false when rowId
        // matched no row.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public void deleteAllStops() {
        mDb.delete(DATABASE_TABLE, "", null);
    }
}
