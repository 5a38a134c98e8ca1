/*
 * Tracks on-demand stop bookings in a shared table, one row per stop id, with a count of tablet
 * bookings; a count of 0 marks a row from create, which the code treats as a server booking.
 * bookOnTablet and cancelOnTablet read the row through get, change its count and write it back
 * with update, or delete it. cleanup drops server rows and tablet rows from earlier days.
 * StopDbAdapter's on-demand query joins this table, so any row here makes its on-demand stop show
 * up. open must run first, since it sets mDb.
 */
package com.android.BuergerBus.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.BuergerBus.db.entity.OnDemandStop;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TmpOnDemandStopDbAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_STOP_ID = "stop_id";
    public static final String KEY_TIMES_BOOKED_ON_TABLET = "booked_on_tablet";
    public static final String KEY_INSERTED_AT = "inserted_at";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_NAME = "data";
    public static final String DATABASE_TABLE = "tmp_on_demand_stop";
    private static final int DATABASE_VERSION = 40;

    private final Context mCtx;

    /**
     * Its onCreate and onUpgrade do nothing, so it only opens the shared "data" database at
     * version 40 and creates no table.
     */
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

    public TmpOnDemandStopDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public TmpOnDemandStopDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
        mDb.close();
    }

    /**
     * The cursor starts on the first row and holds only the id and stop id columns.
     */
    private Cursor fetchAll() {
        Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID,
                KEY_STOP_ID }, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public void cleanup() {
        deleteBookedOnTabletYesterday();
        deleteBookedOnServer();
    }

    public void deleteBookedOnTabletYesterday() {
        // inserted_at is compared as text with today's date in the default time zone, so a value
        // from an earlier day sorts before it and is deleted, while rows from today stay.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String nowAsString = sdf.format(new Date());
        mDb.delete(DATABASE_TABLE,
                KEY_TIMES_BOOKED_ON_TABLET + " > 0 AND " + KEY_INSERTED_AT + " < '" + nowAsString + "'", null);
    }

    private void deleteBookedOnServer() {
        // Count 0 marks the rows made by create.
        mDb.delete(DATABASE_TABLE, KEY_TIMES_BOOKED_ON_TABLET + " = 0", null);
    }

    public long create(long stopRowId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_STOP_ID, stopRowId);
        // A count of 0 makes bookOnTablet refuse this stop and lets the next cleanup delete the
        // row.
        initialValues.put(KEY_TIMES_BOOKED_ON_TABLET, 0);
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Returns the new row id on a first booking, the existing row id after a repeat booking, and
     * -1 when the stop's row has count 0.
     */
    public long bookOnTablet(long stopRowId) {

        OnDemandStop stop = get(stopRowId);
        if (stop == null) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_STOP_ID, stopRowId);
            initialValues.put(KEY_TIMES_BOOKED_ON_TABLET, 1);
            return mDb.insert(DATABASE_TABLE, null, initialValues);
        } else {
            // If this stop is already existing, it is more likley booked from the server...
            if (stop.getTimesBookedOnTablet() == 0) {
                // -1 is also what insert returns on failure, so a caller cannot tell the two cases
                // apart.
                return -1;
            } else {
                stop.bookOnTabletAgain();
                update(stop);
                return stop.getId();
            }
        }
    }

    public void cancelOnTablet(long stopRowId) {

        OnDemandStop stop = get(stopRowId);

        if (stop == null) {
            // If this stop is not existing, it is more likley booked from the server and thus this can be ignored
            return;
        }

        if (stop.getTimesBookedOnTablet() == 0) {
            // If this stop is not booked on tablet, it is more likley booked from the server and thus this can be ignored
            return;
        }

        // stornoOnTablet gives the remaining count; at 0 the row is deleted, so the stop drops out
        // of the on-demand query again.
        int timesBookedOnTablet = stop.stornoOnTablet();

        if (timesBookedOnTablet == 0) {
            delete(stop);
        } else {
            update(stop);
        }
   }

    private boolean delete(OnDemandStop stop) {
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + stop.getId(), null) > 0;
    }

    private boolean update(OnDemandStop stop) {
        ContentValues args = new ContentValues();
        args.put(KEY_TIMES_BOOKED_ON_TABLET, stop.getTimesBookedOnTablet());
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + stop.getId(), null) > 0;
    }

    public boolean exists(long stopRowId) {
        return get(stopRowId) != null;
    }

    /**
     * Matches on the stop id, not the row id, and returns the first matching row, or null when
     * there is none.
     */
    private OnDemandStop get(long stopRowId) {
        Cursor c =
                mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_STOP_ID, KEY_TIMES_BOOKED_ON_TABLET}, KEY_STOP_ID + "=" + stopRowId, null, null, null, null, null);
        c.moveToFirst();

        if (c.isAfterLast()) {
            c.close();
            return null;
        }

        OnDemandStop result = new OnDemandStop(c.getLong(0), c.getLong(1), c.getInt(2));
        c.close();
        return result;
    }
}
