package com.android.BuergerBus.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.android.BuergerBus.db.entity.Tariff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Database access helper for the tariff table. Offers the basic operations
 * to list, look up and create tariffs.
 */
public class TariffDbAdapter implements ElementDbAdapter {

    public static final String KEY_NAME = "name";
    public static final String KEY_ROWID = "_id";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public static final String DATABASE_TABLE = "tariff";

    private static final String DATABASE_NAME = "data";
    private static final int DATABASE_VERSION = 40;

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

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

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public TariffDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public long getRowIdByName(String name) {
        // The name is bound as a parameter. String.valueOf turns a null name into the text "null",
        // but getOrCreateTariff rejects null before calling this.
        Cursor c = mDb.query(true, DATABASE_TABLE, new String[]{KEY_ROWID}, KEY_NAME
                + "=?", new String[]{String.valueOf(name)}, null, null, null, null);

        if (c == null) {
            return -1;
        }

        if (c.isAfterLast()) {
            c.close();
            return -1;
        }

        c.moveToFirst();

        long result = c.getLong(0);

        c.close();

        return result;
    }

    public long getOrCreateTariff(String name) {

        // A null or empty name (what getName gives for -1) yields -1 and creates no row.
        if (name == null || name.isEmpty()) {
            return -1;
        }

        long result;

        result = getRowIdByName(name);

        // Creates a row only after the lookup failed. createTariff itself returns -1 if the insert
        // fails, so -1 can still come back from here.
        if (result == -1) {
            result = createTariff(name);
        }

        return result;
    }

    public String getName(long rowId) {

        // -1, the failure value of the methods above, is answered without a query.
        if (rowId == -1) {
            return "";
        }

        Cursor c = mDb.query(true, DATABASE_TABLE, new String[]{KEY_NAME}, KEY_ROWID + "=" + rowId, null, null, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return "";
        }

        String result = c.getString(0);

        c.close();

        return result;
    }


    /**
     * Return a Cursor over the list of all tariffs in the database
     *
     * @return Cursor over all tariffs
     */
    @Override
    public Cursor fetchAll() {
        // Returned unpositioned; the caller must close it. The column order fixes the indices that
        // cursorToList reads.
        return mDb.query(DATABASE_TABLE,
                new String[]{KEY_ROWID, KEY_NAME},
                null, null, null, null, null);
    }

    public List<Tariff> fetchAllAsList() {
        Cursor cursor = fetchAll();
        if (cursor == null) {
            return Collections.emptyList();
        }

        List<Tariff> result = cursorToList(cursor);
        cursor.close();
        return result;
    }

    @NonNull
    private List<Tariff> cursorToList(Cursor c) {
        // Needed because fetchAll does not position the cursor. On an empty result the loop never
        // runs.
        c.moveToFirst();
        List<Tariff> result = new ArrayList<Tariff>();

        while (!c.isAfterLast()) {
            Tariff tariff = new Tariff(c.getLong(0), c.getString(1));
            result.add(tariff);
            c.moveToNext();
        }

        // Closes the passed cursor, so it must not be read afterwards. fetchAllAsList closes it a
        // second time.
        c.close();
        return result;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     * initialisation call)
     * @throws android.database.SQLException if the database could be neither opened or created
     */
    public TariffDbAdapter open() throws SQLException {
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
        mDb.delete(DATABASE_TABLE, "", null);
    }

    /**
     * Create a new tariff with the given name. If the tariff is successfully
     * created return the new rowId for that tariff, otherwise return
     * a -1 to indicate failure.
     *
     * @param name name of the tariff
     * @return rowId or -1 if failed
     */
    public long createTariff(String name) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }
}
