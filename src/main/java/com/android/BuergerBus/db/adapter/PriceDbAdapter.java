/*
 * Manages ticket prices in the price table. Each row holds a name, an amount, a display position,
 * print, color, statistics, cash drawer and print_storno values, a zone distance, a tariff value,
 * an instant checkout flag and a ticket type name. open() sets the mDb handle that every other
 * method uses. Rows come back either as raw cursors or as Price objects built by cursorToList and
 * cursorToPrice, which read columns by index, turn 0/1 ints into booleans and turn the type string
 * into a TicketType. The pos column orders the prices: nextPos returns one past the highest pos,
 * and deletePrice closes the gap a removed row leaves.
 */
package com.android.BuergerBus.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.BuergerBus.db.entity.Price;
import com.android.BuergerBus.db.enums.TicketType;
import com.android.BuergerBus.util.IntBoolUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PriceDbAdapter implements ElementDbAdapter {
    public final static String KEY_ROWID = "_id";
    public final static String KEY_NAME = "name";
    public final static String KEY_VALUE = "value";
    public final static String KEY_POS = "pos";
    public final static String KEY_PRINT = "print";

    public final static String KEY_OPEN_CASH_DRAWER = "open_cash_drawer";
    public final static String KEY_COUNT_IN_STATS = "count_in_stats";
    public final static String KEY_ZONE_DISTANCE = "zone_distance";
    public final static String KEY_TARIFF = "tariff";
    public final static String KEY_COLOR = "color";
    public final static String KEY_PRINT_STORNO = "print_storno";

    //Ticketart
    public final static String KEY_TICKET_TYPE = "ticket_type";
    public final static String KEY_CHECKOUT_INSTANTLY = "checkout_instantly";

    // Option, ob Preis gedruckt werden sollte ...
    public final static int OPTION_NO_PRINT = 0;
    public final static int OPTION_PRINT = 1;

    private static final String TAG = "PriceDbAdapter";
    public final static String DATABASE_TABLE = "price";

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

    public PriceDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Needs open() first, since mDb is null until then.
     */
    public boolean isOpen() {
        return mDb.isOpen();
    }

    public PriceDbAdapter open() throws SQLException {
        Log.d(TAG, "open() called.");
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    /**
     * Same sqlite_master lookup as in PasswordDbAdapter; open() must have run so mDbHelper exists
     * when a closed handle has to be reopened. The cursor is closed in both branches after its
     * count is read.
     */
    public boolean isTableExists(String tableName, boolean openDb) {
        if(openDb) {
            if(mDb == null || !mDb.isOpen()) {
                Log.v(TAG, "Trying to create DB wit getReadableDatabase()");
                mDb = mDbHelper.getReadableDatabase();
            }
        }
        Cursor cursor = mDb.rawQuery("select * from sqlite_master where type = 'table' and name = ?", new String[] {tableName});
        if (cursor != null) {
            Log.v(TAG, "Cursor is not NULL.");
            if(cursor.getCount() > 0) {
                Log.v(TAG, "cursor has elements");
                cursor.close();
                return true;
            }
            else {
                cursor.close();
                return false;
            }
        }
        else {
            Log.v(TAG, "Cursor is NULL");
            return false;
        }
    }
    @Override
    public void close() {
        Log.d(TAG, "close() called.");
        mDbHelper.close();
        mDb.close();
    }
    /**
     * Inserts one price with every column set and returns the new row id, or -1 on failure. value
     * comes in as a float and is read back with getDouble, so 2.3f comes back as
     * 2.299999952316284.
     */
    public long createPrice(String name, float value, int pos, int print, int color,
                            int countInStats, int openCashDrawer, int printStorno,
                            int zoneDistance, long tariff, int checkoutInstantly, String ticketType) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_VALUE, value);
        initialValues.put(KEY_POS, pos);
        initialValues.put(KEY_PRINT, print);
        initialValues.put(KEY_COLOR, color);
        initialValues.put(KEY_COUNT_IN_STATS, countInStats);
        initialValues.put(KEY_OPEN_CASH_DRAWER, openCashDrawer);
        initialValues.put(KEY_PRINT_STORNO, printStorno);
        initialValues.put(KEY_ZONE_DISTANCE, zoneDistance);
        initialValues.put(KEY_TARIFF, tariff);
        initialValues.put(KEY_CHECKOUT_INSTANTLY, checkoutInstantly);
        initialValues.put(KEY_TICKET_TYPE, ticketType);

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * rowId must exist: its pos is read before the delete, and an empty first cursor fails on that
     * read before anything is removed. Every price with a higher pos then moves down one slot;
     * deleting pos 3 out of 1 to 5 turns 4 into 3 and 5 into 4.
     */
    public boolean deletePrice(long rowId) {

        Cursor c = mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID,
                KEY_POS}, KEY_ROWID + "=" + rowId, null, null, null, null);
        c.moveToFirst();
        int curPos = c.getInt(1);
        c.close();

        boolean result = mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;

        // Positionen anpassen
        c = mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID,
                KEY_POS}, KEY_POS + ">" + curPos, null, null, null, KEY_POS);
        c.moveToFirst();
        // Rows are visited in ascending pos and each is updated by its own _id, so in the example
        // 4 moves to the freed slot 3 before 5 moves to 4.
        while (!c.isAfterLast()) {
            int curRowId = c.getInt(0);
            int pos = c.getInt(1);
            ContentValues args = new ContentValues();
            // _id is written back with its own value, so only pos changes.
            args.put(KEY_ROWID, curRowId);
            args.put(KEY_POS, pos - 1);
            Log.d(TAG, "Fixing row " + curRowId + " with pos " + pos);
            mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + curRowId, null);
            c.moveToNext();
        }
        c.close();
        return result;
    }

    /**
     * This column order fixes the indices that cursorToList and cursorToPrice read: 0 _id, 1 name,
     * 2 value, 3 pos, 4 print, 5 color, 6 count_in_stats, 7 open_cash_drawer, 8 print_storno, 9
     * zone_distance, 10 tariff, 11 checkout_instantly, 12 ticket_type.
     */
    @Override
    public Cursor fetchAll() {
        return mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID,
                KEY_NAME, KEY_VALUE, KEY_POS, KEY_PRINT, KEY_COLOR
                , KEY_COUNT_IN_STATS
                , KEY_OPEN_CASH_DRAWER
                , KEY_PRINT_STORNO
                , KEY_ZONE_DISTANCE
                , KEY_TARIFF
                , KEY_CHECKOUT_INSTANTLY
                , KEY_TICKET_TYPE}, null, null, null, null, null);
    }

    /**
     * Same projection as fetchAll, sorted by pos for display order; the caller closes the cursor.
     */
    public Cursor fetchAllOrderedByPos() {
        return mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID,
                KEY_NAME, KEY_VALUE, KEY_POS, KEY_PRINT, KEY_COLOR
                , KEY_COUNT_IN_STATS
                , KEY_OPEN_CASH_DRAWER
                , KEY_PRINT_STORNO
                , KEY_ZONE_DISTANCE
                , KEY_TARIFF
                , KEY_CHECKOUT_INSTANTLY
                , KEY_TICKET_TYPE}, null, null, null, null, KEY_POS + " ASC");
    }

    /**
     * Empty list when the query gives no cursor; otherwise each row becomes one Price, in the
     * order the query returns them.
     */
    public List<Price> fetchAllAsList() {
        Cursor c = this.fetchAll();
        if (c == null) {
            return Collections.emptyList();
        } else {
            List<Price> prices = this.cursorToList(c);
            c.close();
            return prices;
        }
    }

    /**
     * Starts from the first row wherever the cursor stands and closes the cursor at the end, so it
     * cannot be reused. A ticket_type string that names no TicketType constant makes valueOf
     * throw.
     */
    @NonNull
    private List<Price> cursorToList(Cursor c) {
        c.moveToFirst();
        List<Price> prices = new ArrayList<>();

        while (!c.isAfterLast()) {
            prices.add(new Price(c.getLong(0), c.getString(1), c.getDouble(2), c.getInt(3), c.getInt(4), c.getInt(5),
                    IntBoolUtil.intToBool(c.getInt(6)), IntBoolUtil.intToBool(c.getInt(7)), IntBoolUtil.intToBool(c.getInt(8)),
                    c.getInt(9), c.getLong(10), IntBoolUtil.intToBool(c.getInt(11)),
                    TicketType.valueOf(c.getString(12))));
            c.moveToNext();
        }
        c.close();
        return prices;
    }

    /**
     * Null for a null or empty cursor; otherwise only the first row becomes a Price. Any non-null
     * cursor is closed before returning.
     */
    private Price cursorToPrice(Cursor c) {
        if (c == null) {
            return null;
        }
        c.moveToFirst();
        if (c.isAfterLast()) {
            c.close();
            return null;
        } else {
            Price price = new Price(c.getLong(0), c.getString(1), c.getDouble(2), c.getInt(3), c.getInt(4), c.getInt(5),
                    IntBoolUtil.intToBool(c.getInt(6)), IntBoolUtil.intToBool(c.getInt(7)), IntBoolUtil.intToBool(c.getInt(8)),
                    c.getInt(9), c.getLong(10), IntBoolUtil.intToBool(c.getInt(11)),
                    TicketType.valueOf(c.getString(12)));
            c.close();
            return price;
        }
    }

    /**
     * Joins prices to route_price on price_id, with the route id bound as a parameter. SELECT *
     * puts the price columns before the route_price columns, and cursorToList reads indices 0 to
     * 12, so the price table's own column order must match the fetchAll projection.
     */
    public Cursor fetchByRouteId(long routeId) {
        String sql = String.format("SELECT * FROM %s AS p INNER JOIN %s AS rp ON p._id=rp.price_id WHERE rp.route_id=?",
                DATABASE_TABLE, "route_price");

        return mDb.rawQuery(sql, new String[]{String.valueOf(routeId)});
    }

    /**
     * Prices linked to the given route; an empty list when none are.
     */
    public List<Price> fetchByRouteIdAsList(long routeId) {
        Cursor c = this.fetchByRouteId(routeId);
        if (c == null) {
            return Collections.emptyList();
        } else {
            List<Price> prices = this.cursorToList(c);
            c.close();
            return prices;
        }
    }

    /**
     * The id filter leaves at most one row, even with grouping by pos. The result is null when no
     * price has that id.
     */
    public Price fetchPrice(long rowId) throws SQLException {

        Cursor mCursor =

                mDb.query(true, DATABASE_TABLE, new String[]{KEY_ROWID,
                                KEY_NAME, KEY_VALUE, KEY_POS, KEY_PRINT, KEY_COLOR
                                , KEY_COUNT_IN_STATS
                                , KEY_OPEN_CASH_DRAWER
                                , KEY_PRINT_STORNO
                                , KEY_ZONE_DISTANCE
                                , KEY_TARIFF
                                , KEY_CHECKOUT_INSTANTLY
                                , KEY_TICKET_TYPE}, KEY_ROWID + "=" + rowId, null,
                        KEY_POS, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return this.cursorToPrice(mCursor);
    }

    /**
     * Grouping by pos under a pos filter leaves a single row, so duplicates collapse to one Price;
     * null when no price has this pos.
     */
    public Price fetchPriceWithPosition(int pos) throws SQLException {
        Cursor c = mDb.query(true, DATABASE_TABLE, new String[]{KEY_ROWID,
                        KEY_NAME, KEY_VALUE, KEY_POS, KEY_PRINT, KEY_COLOR
                        , KEY_COUNT_IN_STATS
                        , KEY_OPEN_CASH_DRAWER
                        , KEY_PRINT_STORNO
                        , KEY_ZONE_DISTANCE
                        , KEY_TARIFF
                        , KEY_CHECKOUT_INSTANTLY
                        , KEY_TICKET_TYPE}, KEY_POS + "=" + pos, null,
                KEY_POS, null, null, null);
        return this.cursorToPrice(c);
    }

    /**
     * Rewrites every column of one row, pos included. A new pos set here does not shift other rows
     * as deletePrice does. False when no row has rowId.
     */
    public boolean updatePrice(
            long rowId, String name, float value, int pos, int print, int color
            , int countInStats
            , int openCashDrawer
            , int printStorno
            , int zoneDistance
            , long tariff
            , int checkoutInstantly
            , String ticketType) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_VALUE, value);
        args.put(KEY_POS, pos);
        args.put(KEY_PRINT, print);
        args.put(KEY_COLOR, color);
        args.put(KEY_COUNT_IN_STATS, countInStats);
        args.put(KEY_OPEN_CASH_DRAWER, openCashDrawer);
        args.put(KEY_PRINT_STORNO, printStorno);
        args.put(KEY_ZONE_DISTANCE, zoneDistance);
        args.put(KEY_TARIFF, tariff);
        args.put(KEY_CHECKOUT_INSTANTLY, checkoutInstantly);
        args.put(KEY_TICKET_TYPE, ticketType);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Stays -1 when no price has this name, because an empty result reports isAfterLast at once
     * and no row is read. When several rows match, the first one's id is returned.
     */
    public int getRowIdByName(String name) {
        int id = -1;
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[]{KEY_ROWID}, KEY_NAME + "=?",
                        new String[]{String.valueOf(name)},
                        null, null, null, null);
        if (mCursor != null && !mCursor.isAfterLast()) {
            mCursor.moveToFirst();
            id = mCursor.getInt(0);
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return id;
    }

    public void deleteAll() {
        // An empty where clause removes every row of the price table.
        mDb.delete(DATABASE_TABLE, "", null);
    }

    /**
     * Returns N/A instead of null when no price has this id, and logs the id.
     */
    public String getPriceName(long index) {
        Price price = this.fetchPrice(index);

        String returnPrice = "N/A";
        if (price == null) {
            Log.d(TAG, "Price mit id " + index + " ist null.");
        } else {
            returnPrice = price.getName();
        }
        return returnPrice;
    }


    /**
     * One past the highest pos: with pos 1 to 4 in use it returns 5. On an empty table MAX gives
     * NULL, which getInt reads as 0, so the first price gets pos 1.
     */
    public int nextPos() {
        Cursor c = mDb.rawQuery("SELECT MAX(pos) FROM price", null);
        c.moveToFirst();
        int currentMaxPos = c.getInt(0);
        c.close();
        return currentMaxPos + 1;
    }

    /**
     * Row count of the whole table; the chosen columns do not change the count.
     */
    public int getPriceCount() {
        Cursor mCursor =
                mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_NAME,
                        KEY_VALUE, KEY_POS}, null, null,
                        null, null, null);

        int count = mCursor.getCount();
        mCursor.close();
        return count;
    }


}
