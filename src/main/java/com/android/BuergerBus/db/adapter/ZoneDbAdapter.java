/*
 * Reads and writes rows of the zone table, each an _id and a name, through the SQLiteDatabase that
 * open() gets from the private helper; open() must run before any other method, since every query,
 * insert and delete goes through mDb. Lookups by name return -1 when no row matches, and
 * getOrCreateZone builds on that to insert only missing names. fetchAll supplies the cursor that
 * cursorToList turns into Zone objects.
 */
package com.android.BuergerBus.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.android.BuergerBus.db.entity.Zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZoneDbAdapter implements ElementDbAdapter {

    public static final String KEY_ROWID    = "_id";
    public static final String KEY_NAME     = "name";

    public static final String DATABASE_TABLE = "zone";

    private final Context mCtx;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public ZoneDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }


    /**
     * Returns the _id of the first row whose name equals the argument, or -1 for a null cursor or
     * no match; the name is bound as a query argument, and String.valueOf turns a null name into
     * the text "null".
     */
    public long getRowIdByName(String name) {
        Cursor cursor = mDb.query(
                true,                                               // distinct (remove duplicates)
                DATABASE_TABLE,                                     // table
                new String[] {KEY_ROWID},                           // requested columns
                KEY_NAME+"=?",                                      // where
                new String[] {String.valueOf(name)},                // where args
                null,                                               // group by clause
                null,                                               // having clause
                null,                                               // order by
                null);                                              // limit
        if(cursor == null) {
            return -1;
        }
        if(cursor.isAfterLast()) {
            cursor.close();
            return -1;
        }

        cursor.moveToFirst();
        long rowid = cursor.getLong(0);
        cursor.close();

        return rowid;
    }


    /**
     * A name with no row, such as "A", is inserted and its new row id is returned; if that insert
     * fails, the -1 from insert is returned unchanged.
     */
    public long getOrCreateZone(String name) {
        long id = getRowIdByName(name);
        if(id == -1) {
            id = createZone(name);
        }
        return id;
    }


    @Override
    public Cursor fetchAll() {
        return mDb.query(
                DATABASE_TABLE,
                new String[] {KEY_ROWID, KEY_NAME},
                null,
                null,
                null,
                null,
                null);
    }


    /**
     * A null cursor yields an immutable empty list, so callers must not add to the result in that
     * case.
     */
    public List<Zone> fetchAllAsList() {
        Cursor cursor = this.fetchAll();
        if(cursor == null) {
            return Collections.emptyList();
        }

        List<Zone> result = cursorToList(cursor);
        cursor.close();

        return result;
    }


    /**
     * prereq: c is not null
     */
    @NonNull
    private List<Zone> cursorToList(Cursor c) {
        c.moveToFirst();
        List<Zone> zones = new ArrayList<>();
        while(!c.isAfterLast()) {
            // Column 0 is _id and column 1 is name, in the projection order fetchAll requests.
            zones.add(new Zone(c.getLong(0), c.getString(1)));
            c.moveToNext();
        }
        c.close();
        return zones;
    }


    public ZoneDbAdapter open() throws SQLException
    {
        // Each call builds a fresh helper, and the method returns this, so a caller can write new
        // ZoneDbAdapter(ctx).open().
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
        // SQLiteDatabase.delete adds no WHERE for an empty clause, so every zone row is removed.
        mDb.delete(DATABASE_TABLE, "", null);
    }


    /**
     * Creates a zone using the given information
     * 
     * @param name the information to populate the row with
     * @return rowId or -1 if failed
     */
    public long createZone(String name) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }


    /**
     * Returns the name of a zone, given its ID.
     *
     * @param rowId ID of the zone entry
     * @return the name of the specified zone
     */
    public String getName(long rowId) {
        // Returns the name of the first row with this _id; when no row exists, the fixed text
        // "unknown zone name" is returned rather than null.
        Cursor cursor =
                mDb.query(true, DATABASE_TABLE, new String[] {KEY_NAME}, KEY_ROWID + "='" + rowId
                        + "'", null, null, null, null, null);
        if (cursor == null) {
            return "unknown zone name";
        }
        if (cursor.isAfterLast()) {
            cursor.close();
            return "unknown zone name";
        }

        cursor.moveToFirst();
        String name = cursor.getString(0);
        cursor.close();
        return name;
    }


    /**
     * Uses database file "data" at version 40, the same as ZoneMatrixDbAdapter's helper. Both
     * callbacks are empty, so this helper neither creates nor migrates the zone table.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Opens the database file named "data" with the shared DbAdapter.DATABASE_VERSION.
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
