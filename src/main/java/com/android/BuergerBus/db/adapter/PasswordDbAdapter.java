/*
 * Keeps password strings in the password table and lets callers add, read, change and delete them
 * by row id. open() must run before any other method, since every query goes through the mDb
 * handle it sets, and close() shuts that handle and its helper. hasPassword tells whether any row
 * exists at all. fetchPassword and fetchAllPasswords return open cursors that the caller must
 * close.
 */
package com.android.BuergerBus.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PasswordDbAdapter {

    public static final String KEY_PASSWORD = "literalpassword";
    public static final String KEY_ROWID = "_id";

    private static final String TAG = "PasswordDbAdapter";

    public final static String DATABASE_TABLE = "password";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;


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

    public PasswordDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public PasswordDbAdapter open() throws SQLException {
        Log.d(TAG, "open() called.");
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    /**
     * Needs open() to have run, since mDbHelper is used to reopen a closed database when openDb is
     * set. The result is true when sqlite_master lists a table with the given name.
     */
    public boolean isTableExists(String tableName, boolean openDb) {
        // With openDb false the current mDb is queried as it is; with true a missing or closed
        // handle is replaced first.
        if(openDb) {
            if(mDb == null || !mDb.isOpen()) {
                Log.v(TAG, "Trying to create DB wit getReadableDatabase()");
                mDb = mDbHelper.getReadableDatabase();
            }
        }
        Cursor cursor = mDb.rawQuery("select * from sqlite_master where type = 'table' and name = ?", new String[] {tableName});
        if (cursor != null) {
            Log.v(TAG, "Cursor is not NULL.");
            // The count is taken before close, because a closed cursor can no longer be read.
            int count = cursor.getCount();
            cursor.close();
            if(count > 0) {
                Log.v(TAG, "cursor has elements");
                return true;
            }
            else {
                return false;
            }
        }
        else {
            Log.v(TAG, "Cursor is NULL");
            return false;
        }
    }

    public void close() {
        Log.d(TAG, "close() called.");
        mDbHelper.close();
        mDb.close();
    }

    /**
     * Returns the new row id, or -1 if the insert fails; nothing limits the table to a single
     * password row.
     */
    public long createPassword(String newPassword) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_PASSWORD, newPassword);

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * True when a row with that id was removed.
     */
    public boolean deletePassword(long rowId) {
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * _id is column 0 and the password column 1; the cursor starts before the first row and the
     * caller closes it.
     */
    public Cursor fetchAllPasswords() {
        return mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID,
                KEY_PASSWORD}, null, null, null, null, null);

    }

    /**
     * The cursor is already on its first row, so callers can read it at once; the caller must
     * close it.
     */
    public Cursor fetchPassword(long rowId) throws SQLException {

        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[]{KEY_ROWID,
                                KEY_PASSWORD}, KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    /**
     * isAfterLast is true for a cursor with no rows even before any move, so one or more stored
     * rows give true here.
     */
    public boolean hasPassword() {
        Cursor passwords = this.fetchAllPasswords();

        boolean has = !passwords.isAfterLast();
        passwords.close();
        return has;
    }
    /**
     * Replaces the password text of one row and keeps its id; false when no row has that id.
     */
    public boolean updatePassword(long rowId, String literalPassword) {
        ContentValues args = new ContentValues();
        args.put(KEY_PASSWORD, literalPassword);

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

}
