package com.android.BuergerBus.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.BuergerBus.db.entity.ZoneInfo;
import com.android.BuergerBus.db.entity.ZoneMatrixEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for the "zonematrix" table. Each row links two zone ids with a distance, a priority and
 * a tariff id.
 */
public class ZoneMatrixDbAdapter implements ElementDbAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_ZONE1 = "zone1";
    public static final String KEY_ZONE2 = "zone2";
    public static final String KEY_DISTANCE = "distance";
    public static final String KEY_PRIO = "prio";
    public static final String KEY_TARIFF = "tariff";
    private static final String TAG = "ZoneMatrixDbAdapter";
    public static final String DATABASE_TABLE = "zonematrix";

    private final Context mCtx;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public ZoneMatrixDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }


    @Override
    public Cursor fetchAll() {
        // cursorToList reads columns by position, so this column order must stay as it is.
        return mDb.query(
                DATABASE_TABLE,
                new String[] {KEY_ROWID, KEY_ZONE1, KEY_ZONE2, KEY_DISTANCE, KEY_PRIO, KEY_TARIFF},
                null,
                null,
                null,
                null,
                null);
    }


    /**
     * Returns all entries in the database as a list.
     *
     * @return all zone matrix entries, might be empty.
     */
    public List<ZoneMatrixEntry> fetchAllAsList() {
        Cursor cursor =  fetchAll();
        if(cursor == null) {
            return Collections.emptyList();
        }

        List<ZoneMatrixEntry> zoneMatrix = cursorToList(cursor);
        cursor.close();

        return zoneMatrix;
    }


    /**
     * prereq: cursor is not null, and contains all entries.
     */
    @NonNull
    private List<ZoneMatrixEntry> cursorToList(Cursor c) {
        c.moveToFirst();
        List<ZoneMatrixEntry> zoneMatrix = new ArrayList<>();
        while(!c.isAfterLast()) {
            // Indices 0 to 5 are _id, zone1, zone2, distance, prio and tariff, in fetchAll's
            // order.
            zoneMatrix.add(new ZoneMatrixEntry(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getLong(5)));
            c.moveToNext();
        }
        c.close();
        return zoneMatrix;
    }


    /**
     * Returns the distance and tariff information for the given start and stop zone.
     *
     * @param zone1rowId row id of the start zone
     * @param zone2rowId row id of the stop zone
     * @return ZoneInfo Object containing tariff and distance. Return value might be ZoneInfo.ignore() or ZoneInfo.empty() if no information could be found.
     */
    public ZoneInfo fetchZoneInfo(long zone1rowId, long zone2rowId) {
        // Wraps both ids in one-element lists so the list overload does the lookup.
        List<Long> zone1ids = new ArrayList<>(1);
        zone1ids.add(zone1rowId);
        List<Long> zone2ids = new ArrayList<>(1);
        zone2ids.add(zone2rowId);
        return fetchZoneInfo(zone1ids, zone2ids);
    }

    /**
     * Returns the distance and tariff information for the given start and stop zone.
     * lists must not be empty
     *
     * @param zone1rowIds a list of row id of possible start zone
     * @param zone2rowIds a list of row id of possible stop zone
     * @return ZoneInfo Object containing tariff and distance. Return value might be ZoneInfo.ignore() or ZoneInfo.empty() if no information could be found.
     */
    public ZoneInfo fetchZoneInfo(List<Long> zone1rowIds, List<Long> zone2rowIds) {
        // Ids are joined into IN lists. Rows are sorted by prio ascending, so the lowest prio wins
        // when several pairs match. For example, with zone1 in (3,4), zone2 in (7), and matching
        // rows of prio 2 and 1, the prio 1 row is used.
        Cursor cursor =
                mDb.query(true, DATABASE_TABLE, new String[] {KEY_DISTANCE, KEY_TARIFF}, KEY_ZONE1
                        + " IN (" + listToString(zone1rowIds) + ") AND " + KEY_ZONE2 + " IN (" +  listToString(zone2rowIds) + ")", null, null, null,
                        KEY_PRIO + " ASC", null);
        if (cursor == null) {
            Log.d(TAG, "Cursor NULL, gebe ZoneInfo.ignore() zurück.");
            return ZoneInfo.ignore();
        }
        cursor.moveToFirst();

        // If no pair matches, the result is ZoneInfo.empty(). This differs from ZoneInfo.ignore(),
        // which is returned only when the query gives no cursor.
        if (cursor.isAfterLast()) {
            Log.d(TAG, "DB liefert keinen Eintrag, gebe Zonendistanz 1 zurück (ZoneInfo.empty()).");
            cursor.close();
            return ZoneInfo.empty();
        }

        // Only the first row (the lowest prio) is used. Distance and tariff are read as int even
        // though they are stored from longs.
        ZoneInfo zoneInfo = new ZoneInfo(cursor.getInt(0), cursor.getInt(1));
        cursor.close();
        return zoneInfo;
    }

    /**
     * Converts a list into its comma separated string representation.
     *
     * @return The string representation of the list. Will be an empty string for empty lists.
     */
    private <T> String listToString(List<T> list) {
        // Without this check, substring(0, -1) on "" would throw.
        if(list.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for(T o: list) {
            builder.append(o.toString());
            builder.append(",");
        }
        String result = builder.toString();
        // Drops the trailing comma. For example, [3, 7, 12] becomes "3,7,12".
        return result.substring(0, result.length() - 1);
    }


    public ZoneMatrixDbAdapter open() throws SQLException
    {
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
        // An empty where clause deletes every row.
        mDb.delete(DATABASE_TABLE, "", null);
    }


    /**
     * Creates a zone matrix entry using the given information
     * 
     * @param zone1 first zone
     * @param zone2 second zone
     * @param distance distance between first and second zone
     * @param prio priority
     * @param tariff tariff used for a drive from first to second zone
     * @return rowId or -1 if failed
     */
    public long createZoneMatrixEntry(long zone1, long zone2, long distance, long prio,
            long tariff) {
        // Does not check for an existing row with the same zone pair, so a second insert adds
        // another row. fetchZoneInfo then picks between them by prio.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ZONE1, zone1);
        initialValues.put(KEY_ZONE2, zone2);
        initialValues.put(KEY_DISTANCE, distance);
        initialValues.put(KEY_PRIO, prio);
        initialValues.put(KEY_TARIFF, tariff);
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }


    /**
     * Updates distance, priority and tariff information for a given zone pair with the given
     * data.
     *
     * @param zone1 first zone
     * @param zone2 second zone
     * @param distance distance between the two zones
     * @param prio priority
     * @param tariff tariff to apply for a drive between the two zones
     * @return true if the entry was successfully updated, false otherwise
     */
    public boolean updateZoneMatrixEntry(long zone1, long zone2, long distance, long prio,
            long tariff) {
        ContentValues args = new ContentValues();
        args.put(KEY_DISTANCE, distance);
        args.put(KEY_PRIO, prio);
        args.put(KEY_TARIFF, tariff);
        // Matches the pair in the given order, so (A, B) never updates a (B, A) row. Every row
        // with that pair is updated, and the method returns false if none matched.
        String where = KEY_ZONE1 + "=" + zone1 + " AND " + KEY_ZONE2 + "=" + zone2;
        return mDb.update(DATABASE_TABLE, args, where, null) > 0;
    }


    /**
     * Uses database file "data" at version 40, like ZoneDbAdapter's helper. Both callbacks are
     * empty.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "data", null, DbAdapter.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
