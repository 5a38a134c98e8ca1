/*
 * Keeps the links between routes and prices in the route_price table, one row per route and price
 * pair. Call open() before any other method: it builds an inline helper whose create and upgrade
 * hooks do nothing and keeps one writable handle that every query, insert and delete uses. close()
 * releases it. createRoutePrices replaces a route's whole set of prices, and fetchPriceIds reads
 * the price ids of one route back.
 */
package com.android.BuergerBus.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RoutePriceDbAdapter implements ElementDbAdapter {
    public static final String KEY_ROUTE_ID = "route_id";
    public static final String KEY_PRICE_ID = "price_id";

    public static final String DATABASE_TABLE = "route_price";

    private static final String TAG = "RoutePriceDbAdapter";

    private final Context mCtx;
    private SQLiteDatabase mDb;
    /**
     * Both stay null until open() runs, so calling any other method first throws a
     * NullPointerException.
     */
    private SQLiteOpenHelper mDbHelper;


    public RoutePriceDbAdapter(Context context) {
        this.mCtx = context;
    }


    public RoutePriceDbAdapter open() throws SQLException {
        Log.d(TAG, "open() called.");
        // Must match RouteDbAdapter's helper: same file "data" and version 40. A mismatch triggers
        // the upgrade or downgrade path on the shared file.
        this.mDbHelper = new SQLiteOpenHelper(this.mCtx, "data", null, DbAdapter.DATABASE_VERSION) {

            // Nothing is created here, so on a new database file this adapter adds no route_price
            // table.
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            }
        };
        this.mDb = this.mDbHelper.getWritableDatabase();

        return this;
    }


    @Override
    public Cursor fetchAll() {
        // Returns a cursor over all route-price-pairs
        return this.mDb.query(DATABASE_TABLE, new String[]{RoutePriceDbAdapter.KEY_ROUTE_ID,
                        RoutePriceDbAdapter.KEY_PRICE_ID},
                null, null, null, null, null);
    }


    @Override
    public void close() {
        Log.d(TAG, "close() called.");
        this.mDbHelper.close();
        this.mDb.close();
    }

    public void createRoutePrices(int route_id, List<Long> price_ids) {
        // Remove the existing prices of the route before inserting the given ones,
        // so an empty list leaves the route without prices
        mDb.delete(DATABASE_TABLE, KEY_ROUTE_ID + "=" + route_id, null);

        // Each list entry becomes its own row; a list like [5, 5] for route 3 inserts the pair (3,
        // 5) twice.
        for (long price_id : price_ids) {
            createRoutePrice(route_id, price_id);
        }
    }

    public long createRoutePrice(int route_id, long price_id) {
        // initialize a set of key-values
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_ROUTE_ID, route_id);
        initialValues.put(KEY_PRICE_ID, price_id);


        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return this.mDb.insert(DATABASE_TABLE, null, initialValues);
    }


    public List<Long> fetchPriceIds(long route_rowId) throws SQLException {
        // The distinct flag folds duplicate pairs, so [5, 5] stored for one route reads back as
        // [5]; with no matching rows the loop never runs and the list is empty.
        Cursor mCursor =
                this.mDb.query(true, DATABASE_TABLE, new String[]{RoutePriceDbAdapter.KEY_ROUTE_ID,
                                RoutePriceDbAdapter.KEY_PRICE_ID},
                        RoutePriceDbAdapter.KEY_ROUTE_ID + "=" + route_rowId, null,
                        null, null, null, null);
        if (mCursor == null) {
            return Collections.emptyList();
        }


        mCursor.moveToFirst();

        List<Long> priceIds = new LinkedList<>();
        while (!mCursor.isAfterLast()) {
            // Index 1 is price_id, the second column in the projection above.
            priceIds.add(mCursor.getLong(1));
            mCursor.moveToNext();
        }

        mCursor.close();

        return priceIds;
    }


    public void deleteAll() {
        // An empty where clause has no filter, so every route's prices are removed.
        mDb.delete(DATABASE_TABLE, "", null);
    }
}
