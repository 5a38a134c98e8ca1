/*
 * Reads and writes the busstop_zone table, which pairs bus stop row ids with zone row ids, in the
 * database named data. open must be called before any query or write, since mDb stays null until
 * then, and close releases the helper and the database afterwards. The helper's onCreate and
 * onUpgrade are empty, so this adapter never creates or migrates the table itself. Duplicate pairs
 * are not rejected on insert; exists lets a caller check a pair first.
 */
package com.android.BuergerBus.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple bus stop to zone assignment database access helper class. Defines the basic CRUD
 * operations for bus stop to zone assignments, and gives the ability to list all bus stop
 * to zone assignments.
 */
public class BusStopZoneDbAdapter implements ElementDbAdapter {
    public static final String KEY_BUSSTOP      = "busstop";
    public static final String KEY_ZONE         = "zone";

    public static final String DATABASE_TABLE = "busstop_zone";
    private static final int DATABASE_VERSION = 40;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Uses the same name and version 40 as BusStopDbAdapter's helper; a different version
            // would make SQLiteOpenHelper run an upgrade or downgrade when the database is opened.
            super(context, "data", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public BusStopZoneDbAdapter(Context context) {
        this.mCtx = context;
    }

    @Override
    public Cursor fetchAll() {
        return mDb.query(DATABASE_TABLE, new String[] {KEY_BUSSTOP, KEY_ZONE}, null, null, null,
                null, null);
    }

    public List<Long> fetchZoneIds(long busStopRowId) {
        List<Long> zoneIds = new ArrayList<Long>();
        final int zoneIndex = 0;
        // The query is distinct, so a zone assigned twice to the same stop appears once, and a
        // stop with no zones gives an empty list.
        Cursor cursor =
                mDb.query(true, DATABASE_TABLE, new String[] {KEY_ZONE}, KEY_BUSSTOP + "="
                        + busStopRowId, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            zoneIds.add(cursor.getLong(zoneIndex));
            cursor.moveToNext();
        }
        cursor.close();
        return zoneIds;
    }

    public BusStopZoneDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    @Override
    public void close() {
        mDbHelper.close();
        mDb.close();
    }

    public void deleteAll() {
        // An empty where clause makes SQLiteDatabase.delete remove every row of the table.
        mDb.delete(DATABASE_TABLE, "", null);
    }

    public long createBusStopZone(long busStopId, long zoneId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BUSSTOP, busStopId);
        initialValues.put(KEY_ZONE, zoneId);
        // Returns the new row id, or -1 if the insert fails.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    public void deleteBusStopZone(long busStopId, long zoneId) {
        mDb.delete(DATABASE_TABLE, KEY_BUSSTOP + "=? AND " + KEY_ZONE + "=?",
                new String[] {String.valueOf(busStopId), String.valueOf(zoneId)});
    }

    public boolean exists(long busStopId, long zoneId) {
        // Both ids are bound as string arguments, and the pair exists if at least one row comes
        // back.
        Cursor cursor =
                mDb.query(true, DATABASE_TABLE, new String[] {KEY_ZONE}, KEY_BUSSTOP + "=? AND " + KEY_ZONE + "=?",
                        new String[] {String.valueOf(busStopId), String.valueOf(zoneId)}, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }
}
