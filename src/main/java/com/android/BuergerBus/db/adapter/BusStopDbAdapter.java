package com.android.BuergerBus.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.BuergerBus.db.entity.BusStop;
import com.android.BuergerBus.util.IntBoolUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Simple bus stop database access helper class. Defines the basic CRUD operations
 * for bus stops, and gives the ability to list all bus stops
 * as well as retrieve or modify a specific bus stop.
 */
public class BusStopDbAdapter implements ElementDbAdapter {
    public static final String KEY_NAME       = "name";
    public static final String KEY_LATITUDE   = "latitude";
    public static final String KEY_LONGITUDE  = "longitude";
    public static final String KEY_ROWID      = "_id";
    public static final String KEY_MANDATORY  = "mandatory";

    public static final String TAG = "BusStopDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_NAME = "data";
    public static final String DATABASE_TABLE = "busstop";
    /**
     * Other helpers on the same "data" file use this version too, and they must stay in step.
     * Opening fails when the stored version is higher than the requested one.
     */
    private static final int DATABASE_VERSION = 40;

    /**
     * Keeps only bus stops that no row in "stop" references through connectedbusstop. cursorToList
     * reads columns by position, so the busstop table's own columns must come first, in the order
     * id, name, latitude, longitude, mandatory.
     */
    private static final String BUSSTOPS_JOINED_STOPS_NO_ROUTE = "SELECT * FROM " + DATABASE_TABLE
        + " bs " + "LEFT JOIN stop s " + "ON s.connectedbusstop" + "=" + "bs." + KEY_ROWID
        + " WHERE s._id is null";

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Both hooks are empty, so this helper never creates or migrates tables. It only opens the
         * existing file.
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
    public BusStopDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the bus stop database.
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could not be opened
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

    /**
     * Create a new bus stop using the name and mandatory provided. If the bus stop is
     * successfully created return the new rowId for that stop, otherwise return
     * a -1 to indicate failure.
     * 
     * @param busStopName the name of the bus stop
     * @return rowId or -1 if failed
     */
    public long createBusStop(String busStopName, float latitude, float longitude,
            boolean mandatory) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, busStopName);
        initialValues.put(KEY_LATITUDE, latitude);
        initialValues.put(KEY_LONGITUDE, longitude);
        // The boolean is stored as 1/0, which intToBool turns back when reading.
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
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over the list of all bus stops in the database
     * 
     * @return Cursor over all bus stops
     */
    @Override
    public Cursor fetchAll() {
        return mDb.query(DATABASE_TABLE, new String[] {
                KEY_ROWID, KEY_NAME, KEY_LATITUDE, KEY_LONGITUDE, KEY_MANDATORY },
                null, null, null, null, KEY_NAME + " COLLATE NOCASE");
    }

    /**
     * Bus stops whose name is one of the given names, column 0 being the id. The names are bound
     * as parameters.
     */
    public Cursor fetchWithNames(List<String> names) {
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME},
                KEY_NAME + " IN (" + placeholders(names.size()) + ")", names.toArray(new String[0]),
                null, null, null);
    }

    /**
     * Bus stops whose name is one of the given names, as id, name, latitude, longitude, sorted by
     * name ignoring case. The cursor is on its first row.
     */
    public Cursor fetchWithNamesOrdered(List<String> names) {
        Cursor cursor = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_LATITUDE, KEY_LONGITUDE},
                KEY_NAME + " IN (" + placeholders(names.size()) + ")", names.toArray(new String[0]),
                null, null, KEY_NAME + " COLLATE NOCASE");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /**
     * Sorted by name, ignoring case. Returns an empty list rather than null when the query gives
     * no cursor.
     */
    public List<BusStop> fetchAllBusStops() {
        Cursor cursor = fetchAll();
        if (cursor == null) {
            return Collections.emptyList();
        }
        List<BusStop> busStops = cursorToList(cursor);
        cursor.close();
        return busStops;
    }
    
    public List<BusStop> fetchAllBusStopsNotAssigned() {
        Cursor cursor = fetchBusStopsWithNoRoute();
        if (cursor == null) {
            return Collections.emptyList();
        }
        List<BusStop> busStops = cursorToList(cursor);
        cursor.close();
        return busStops;
    }
    
    /**
     * Fetch bus stops from table busstop which don't have a route.
     * 
     * @return Cursor with bus stops which have no route.
     * @throws SQLException
     */
    private Cursor fetchBusStopsWithNoRoute()  throws SQLException {
        Cursor cursor = mDb.rawQuery(BUSSTOPS_JOINED_STOPS_NO_ROUTE, new String[0]);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Column indices match the projection order in fetchAll and fetchBusStopCursor. The cursor is
     * rewound here, so callers may pass it at any position.
     */
    private List<BusStop> cursorToList(Cursor cursor) {
        int idCol = 0;
        int nameCol = 1;
        int latCol = 2;
        int lngCol = 3;
        int mandatoryCol = 4;
        cursor.moveToFirst();
        List<BusStop> busStops = new ArrayList<BusStop>();
        while (!cursor.isAfterLast()) {
            busStops.add(new BusStop(cursor.getLong(idCol), cursor.getString(nameCol), cursor
                    .getDouble(latCol), cursor.getDouble(lngCol), IntBoolUtil.intToBool(cursor.getInt(mandatoryCol))));
            cursor.moveToNext();
        }
        return busStops;
    }

    /**
     * The position follows fetchAll's case-insensitive name order, so it lines up with lists built
     * from fetchAll. If the id is not found, the result equals the number of bus stops.
     */
    public int fetchPositionOfBusStopInAllBusStops(long busStopId) {
        Cursor busStopCursor = fetchAll();
        busStopCursor.moveToFirst();
        int busStopPos = 0;
        while (!busStopCursor.isAfterLast() && busStopCursor.getInt(0) != busStopId) {
            ++busStopPos;
            busStopCursor.moveToNext();
        }
        busStopCursor.close();
        return busStopPos;
    }

    /**
     * Return a Cursor positioned at the bus stop that matches the given rowId
     * 
     * @param rowId id of bus stop to retrieve
     * @return Cursor positioned to matching bus stop, if found
     * @throws SQLException if bus stop could not be found/retrieved
     */
    public Cursor fetchBusStopCursor(long rowId) throws SQLException {
        // The cursor is already moved to the first row, so callers can read from it directly.
        Cursor cursor =
                mDb.query(true, DATABASE_TABLE, new String[] {
                        KEY_ROWID, KEY_NAME, KEY_LATITUDE, KEY_LONGITUDE, KEY_MANDATORY },
                        KEY_ROWID + "=" + rowId, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public BusStop fetchBusStop(long rowId) {
        Cursor c = fetchBusStopCursor(rowId);
        int idCol = 0;
        int nameCol = 1;
        int latCol = 2;
        int lngCol = 3;
        int mandatoryCol = 4;
        c.moveToFirst();
        BusStop busStop = new BusStop(c.getLong(idCol), c.getString(nameCol), c.getDouble(latCol),
                c.getDouble(lngCol), IntBoolUtil.intToBool(c.getInt(mandatoryCol)));
        c.close();
        return busStop;
    }

    /**
     * Update the bus stop using the details provided. The stop to be updated is
     * specified using the rowId, and it is altered to use the stopName and
     * mandatory values passed in
     * 
     * @param rowId id of bus stop to update
     * @param busStopName value to set bus stop name to
     * @param latitude value to set the latitude to
     * @param longitude value to set the longitude to
     * @param isMandatory boolean value for the mandatory status of the bus stop
     * @return true if the bus stop was successfully updated, false otherwise
     */
    public boolean updateBusStop(long rowId, String busStopName, float latitude, float longitude,
            boolean isMandatory) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, busStopName);
        args.put(KEY_LATITUDE, latitude);
        args.put(KEY_LONGITUDE, longitude);
        // Written explicitly as 1/0, matching what isStopMandatory and intToBool expect.
        args.put(KEY_MANDATORY, isMandatory ? 1 : 0);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public void deleteAllBusStops() {
        mDb.delete(DATABASE_TABLE, "", null);

    }

    /**
     * An exact match on the name, bound as a parameter. Returns -1 when no stop has this name; if
     * several share it, the id of the first row returned.
     */
    public long getRowIdByName(String name) {
        Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID}, KEY_NAME + "=?",
                new String[] {name}, null, null, null, null);
        if (cursor == null) {
            return -1L;
        }
        // A fresh cursor reports after-last only when it has no rows, so this catches an empty
        // result.
        if (cursor.isAfterLast()) {
            cursor.close();
            return -1L;
        }
        cursor.moveToFirst();
        long rowId = cursor.getLong(0);
        cursor.close();
        return rowId;
    }

    /**
     * The position uses fetchAll's name order. Returns -1 when the table is empty.
     */
    public long getRowIdByPos(int pos) {
        Cursor cursor = fetchAll();
        if (cursor == null) {
            return -1L;
        }
        if (cursor.isAfterLast()) {
            cursor.close();
            return -1L;
        }
        cursor.moveToPosition(pos);
        int busStopRowId = cursor.getInt(0);
        cursor.close();
        return busStopRowId;
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    /**
     * Column 4 is KEY_MANDATORY in the fetchBusStopCursor projection; any non-zero value counts as
     * mandatory.
     */
    public boolean isStopMandatory(long rowId) {
        final int busStopIsMandatoryCol = 4;
        Cursor cur = fetchBusStopCursor(rowId);
        boolean isMandatory = (cur.getInt(busStopIsMandatoryCol) != 0);
        cur.close();
        return isMandatory;
    }

    /**
     * Get name of bus stop for specified rowId.
     */
    public String getName(long rowId) {
        Log.d(TAG, "Getting name for rowId=" + rowId);
        // -1 is the "not found" value from getRowIdByName and getRowIdByPos, so a placeholder name
        // is returned instead of querying.
        if (rowId == -1) {
            Log.e(TAG, "Can not get name for bus stop with rowId=-1");
            return "Unknown Bus Stop";
        }
        Cursor cur = fetchBusStopCursor(rowId);
        final int nameCol = 1;
        String busStopName = cur.getString(nameCol);
        cur.close();
        return busStopName;
    }

}
