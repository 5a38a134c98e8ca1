/*
 * Gives row access to the route_on_demand_stop table, which pairs a route name with the name of an
 * on-demand stop. Call open() before any query and close() afterwards, since every method uses the
 * mDb handle that open() sets. createRouteOnDemandStops replaces a route's whole set of stops,
 * while the fetch methods read stop names either for one route or across all routes.
 */
package com.android.BuergerBus.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RouteOnDemandStopDbAdapter implements ElementDbAdapter{

    private static final String TAG = "RouteOdsDbAdapter";

    public static final String KEY_ROUTE_NAME = "route_name";
    public static final String KEY_STOP_NAME = "on_demand_stop_name";

    public static final String
            DATABASE_TABLE = "route_on_demand_stop";

    private final Context mCtx;

    private SQLiteDatabase mDb;
    private SQLiteOpenHelper  mDbHelper;

    public RouteOnDemandStopDbAdapter(Context context){
        this.mCtx = context;
    }

    public RouteOnDemandStopDbAdapter open() throws SQLException {
        Log.d(TAG, "open() called.");
        // The empty onCreate and onUpgrade mean this helper never creates or migrates tables; it
        // only opens the 'data' database at DbAdapter.DATABASE_VERSION, so the table must already
        // exist.
        mDbHelper = new SQLiteOpenHelper(mCtx, "data", null, DbAdapter.DATABASE_VERSION) {

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        mDb = mDbHelper.getWritableDatabase();

        return this;
    }

    @Override
    public Cursor fetchAll() {
        // The column order in this projection fixes the indices that callers read: 0 is the route
        // name and 1 is the stop name.
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROUTE_NAME, KEY_STOP_NAME}, null, null, null, null, null);
    }

    @Override
    public void close() {
        Log.d(TAG, "close() called.");
        mDbHelper.close();
        mDb.close();
    }

    public List<String> fetchAllBusStopNames() {

        // Returns stop names across all routes, so a stop on two routes appears twice. On an empty
        // table moveToFirst leaves the cursor after the last row, and the loop adds nothing.
        Cursor cursor = fetchAll();
        if (cursor == null) {
            return Collections.emptyList();
        }
        cursor.moveToFirst();
        List<String> busStopNames = new ArrayList<String>();
        while (!cursor.isAfterLast()) {
            // FIXME if we make KEY_STOP_NAME parametric (in the constructor), we won't be able to use index 1
            //       anymore
            busStopNames.add(cursor.getString(1));
            cursor.moveToNext();
        }
        cursor.close();
        return busStopNames;
    }

    public List<String> fetchAllNamesFromRoute(String routeName) {
        // Unlike fetchOnDemandStopNames, this query is not distinct, so a pair stored twice yields
        // its stop name twice.
        Cursor cursor = mDb.query(DATABASE_TABLE, new String[]{KEY_STOP_NAME}, KEY_ROUTE_NAME + "=?", new String[]{routeName}, null, null, null);
        List<String> stopNames = new ArrayList<String>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            stopNames.add(cursor.getString(cursor.getColumnIndex(KEY_STOP_NAME)));
            cursor.moveToNext();
        }
        cursor.close();
        return stopNames;
    }

    public void createRouteOnDemandStops(String routeName, List<String> stopNames) {

        // Clearing first turns the call into a replacement: if route A holds X and Y, passing [Y,
        // Z] leaves exactly Y and Z, and an empty list removes all of A's stops.
        mDb.delete(DATABASE_TABLE, KEY_ROUTE_NAME + "=?", new String[]{routeName});

        for (String stopName: stopNames) {
            createRouteOnDemandStop(routeName, stopName);
        }
    }

    public long createRouteOnDemandStop(String routeName, String stopName) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ROUTE_NAME, routeName);
        initialValues.put(KEY_STOP_NAME, stopName);

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    public List<String> fetchOnDemandStopNames(String routeName) throws SQLException {
        // The distinct flag collapses repeated route/stop pairs, and index 1 in the loop is the
        // stop name because of the column order here.
        Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROUTE_NAME,
                        KEY_STOP_NAME}, KEY_ROUTE_NAME + "=?", new String[]{routeName}, null, null, null,
                null);
        if (cursor == null) {
            return Collections.emptyList();
        } else {
            cursor.moveToFirst();
            List<String> stopNames = new LinkedList<String>();
            while(!cursor.isAfterLast()) {
                stopNames.add(cursor.getString(1));
                cursor.moveToNext();
            }
            cursor.close();
            return stopNames;
        }
    }

    public void deleteAll() {
        // With an empty where clause, the delete applies to every row of the table.
        mDb.delete(DATABASE_TABLE, "", null);
    }

}
