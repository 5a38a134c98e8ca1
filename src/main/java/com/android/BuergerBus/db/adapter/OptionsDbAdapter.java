/*
 * Stores app settings as rows of the options table, one per option name, with an int column for
 * numbers and flags and a string column for text. A caller builds the adapter with a Context,
 * calls open() before any read or write, and calls close() when done. Every query runs on the mDb
 * handle that open() sets. Reads assume the row already exists, so an option is first added with
 * createOption and later changed with updateOption, which only rewrites rows that are already
 * there. getPrinter and isAskPrintStatistics combine several stored options into a single answer
 * used for printing.
 */
package com.android.BuergerBus.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.BuergerBus.TicketPrinter.printer.MPopPrinter;
import com.android.BuergerBus.TicketPrinter.printer.MiniPrinter;
import com.android.BuergerBus.TicketPrinter.printer.Printer;
import com.android.BuergerBus.TicketPrinter.printer.PrinterType;

public class OptionsDbAdapter {


    /**
     * Each constant is the value saved in the name column of one row. Changing a string means rows
     * saved under the old string are no longer found.
     */
    public static final String OPTION_ASK_MILEAGE = "option_ask_mileage";
    public static final String OPTION_ASK_REFUEL_COST = "ask_refuel_cost";
    public static final String OPTION_USE_TICKET_PRINTER = "use_ticket_printer";
    public static final String OPTION_PRINT_LOGO = "print_logo";
    public static final String OPTION_PRINT_ADVERT = "print_advert";
    public static final String OPTION_PRINT_10X_TICKETS = "print_10x_tickets";
    public static final String OPTION_ASK_PRINT_STATISTICS = "option_ask_print_statistics";
    public static final String OPTION_TEXT_LAST_LINE = "text_last_line";
    public static final String OPTION_FONT_SIZE_DRIVER_NAME = "text_size_driver_name";
    public static final String OPTION_FONT_SIZE_BUTTON = "text_size_cash_button";
    public static final String OPTION_BUS_NUMBER = "option_bus_number";
    public static final String OPTION_BUS_TYPE = "option_bus_type";
    public static final String OPTION_SERIAL = "option_serial";
    public static final String OPTION_COMPANY_NAME = "option_company_name";
    public static final String OPTION_STATISTICS_UPLOAD = "option_statistics_upload";
    public static final String OPTION_ASK_PIN = "ask_pin";
    public static final String OPTION_EXT_SDCARD_PATH = "path_ext_sdcard";
    public static final String OPTION_SERVER_URL = "option_server_url";
    public static final String OPTION_IMPORT_ZONE_MATRIX_BOTH_DIRECTIONS = "option_import_zone_matrix_both_directions";
    public static final String OPTION_STATISTICS_UPLOAD_LAST_DATETIME = "option_statistics_upload_last_datetime";
    public static final String OPTION_STATISTICS_UPLOAD_PERIOD = "option_statistics_upload_period";
    public static final String OPTION_PRINTER_TYPE = "option_printer_type";
    public static final String OPTION_PRINTER_DEVICE_NAME = "option_printer_device_name";
    public static final String OPTION_SELECTED_CASH_REGISTER = "option_selected_cash_register";

    public static final String OPTION_API_KEY = "option_api_key";
    public static final String OPTION_ON_DEMAND_STOPS_USE_SERVER = "option_on_demand_stops_use_server";
    public static final String OPTION_SELECT_BUS_STOP_FILTER = "option_select_bus_stop_filter";
    public static final String OPTION_ALL_ON_DEMAND_STOPS_MANDATORY_IN_ROUTE_OVERVIEW = "option_all_on_demand_stops_mandatory_in_route_overview";
    public static final String OPTION_SHOW_ALL_ON_DEMAND_STOPS_IN_ROUTE_OVERVIEW = "option_show_all_on_demand_stops_in_route_overview";
    public static final String OPTION_ON_DEMAND_STOPS_SHOW_ONLY_ROUTE = "option_on_demand_stops_show_only_route";
    public static final String OPTION_ROUTE_OVERVIEW_DISPLAY_SIZE = "route_overview_display_size";


    /**
     * int_value holds numbers, and booleans as 0 or 1; str_value holds text; name is the lookup
     * key for every read and update.
     */
    public final static String KEY_INTVALUE = "int_value";
    public final static String KEY_STRVALUE = "str_value";
    public final static String KEY_NAME = "name";
    public final static String KEY_ROWID = "_id";


    public final static String DATABASE_TABLE = "options";

    /**
     * Both stay null until open() runs, so every other method needs open() first; close() shuts
     * both.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;


    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Every adapter in this package opens the same "data" file at version 40. The version
            // must stay equal across them: SQLiteOpenHelper calls onUpgrade for a higher number
            // and throws by default for a lower one. Both callbacks here are empty, so the options
            // table must already exist in the file.
            super(context, "data", null, DbAdapter.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    /**
     * Only keeps the context; no database work happens until open().
     */
    public OptionsDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public OptionsDbAdapter open() throws SQLException {
        Log.d(TAG, "open() called.");
        mDbHelper = new DatabaseHelper(mCtx);
        // getWritableDatabase opens or creates the file and can throw if it cannot be opened for
        // writing, which is why open() declares SQLException.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        Log.d(TAG, "close() called.");
        mDbHelper.close();
        mDb.close();
    }
    /**
     * Any nonzero value counts as true, so a stored 2 reads as true just as 1 does; the same
     * existing-row precondition as getIntOption applies.
     */
    public boolean getBooleanOption(String name) {
        return getIntOption(name) != 0;
    }

    /**
     * Index of the value column in the three-column projections of getIntOption and
     * getStringOption: _id is 0, name is 1, the value is 2.
     */
    public final static int COL_INDEX_OPTION_VALUE = 2;

    /**
     * The name must already have a row: the value is read right after moveToFirst with no check
     * for an empty result, so options that may be absent are checked with hasOption first. With
     * several rows of one name, the first row returned is used.
     */
    public int getIntOption(String name) {
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[]{KEY_ROWID, KEY_NAME,
                                KEY_INTVALUE}, KEY_NAME + "=?", new String[]{String.valueOf(name)},
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        int result = mCursor.getInt(COL_INDEX_OPTION_VALUE);
        mCursor.close();

        return result;
    }
    /**
     * Same lookup and precondition as getIntOption, but returns str_value from column 2 of its own
     * projection.
     */
    public String getStringOption(String name) {
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[]{KEY_ROWID, KEY_NAME,
                                KEY_STRVALUE}, KEY_NAME + "=?", new String[]{String.valueOf(name)},
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        String result = mCursor.getString(COL_INDEX_OPTION_VALUE);
        mCursor.close();

        return result;
    }
    /**
     * On an empty result moveToFirst leaves the cursor after the last row, so isAfterLast is true
     * exactly when no row has this name.
     */
    public boolean hasOption(String name) {
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[]{KEY_ROWID, KEY_NAME}, KEY_NAME + "=?",
                        new String[]{String.valueOf(name)},
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        boolean result =  !mCursor.isAfterLast();
        mCursor.close();

        return result;

    }



    /**
     * Writes the flag as 1 or 0. update only changes rows that exist, so for a name without a row
     * nothing is stored and false comes back; createOption adds the row.
     */
    public boolean updateOption(String name, boolean value) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_INTVALUE, value ? 1 : 0);

        return mDb.update(DATABASE_TABLE, args, KEY_NAME + "=?", new String[]{String.valueOf(name)}) > 0;
    }

    /**
     * Same rule as the boolean overload: only existing rows change, and the result is true when at
     * least one row was updated.
     */
    public boolean updateOption(String name, int value) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_INTVALUE, value);

        return mDb.update(DATABASE_TABLE, args, KEY_NAME + "=?", new String[]{String.valueOf(name)}) > 0;
    }

    /**
     * Writes only str_value; int_value of the row keeps its old content.
     */
    public boolean updateOption(String name, String value) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_STRVALUE, value);

        return mDb.update(DATABASE_TABLE, args, KEY_NAME + "=?", new String[]{String.valueOf(name)}) > 0;
    }
    /**
     * Inserts a row with name and int_value and returns its row id, or -1 when the insert fails.
     * No check for an existing name is made, so a second call adds a second row of that name.
     */
    public long createOption(String name, int value) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_INTVALUE, value);
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }
    public long createOption(String name, String value) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_STRVALUE, value);
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }


    public boolean isOpen() {
        return mDb.isOpen();
    }


    /**
     * Integer division by 18: a width of 720 gives 40, a width of 1080 gives 60.
     */
    public static int getDefaultDriverNameFontSize(int screenWidth) {
        return screenWidth / 18;
    }

    /**
     * Same formula as the driver name size, so both defaults are always equal for one width.
     */
    public static int getDefaultButtonFontSize(int screenWidth) {
        return screenWidth / 18;
    }

    /**
     * True only when the ticket printer is in use and the statistics question is enabled; && skips
     * the second lookup when the first flag is false.
     */
    public boolean isAskPrintStatistics() {

        boolean printStats =  OptionsDbAdapter.this.getBooleanOption(OptionsDbAdapter.OPTION_USE_TICKET_PRINTER);
        printStats = printStats && OptionsDbAdapter.this.getBooleanOption(OptionsDbAdapter.OPTION_ASK_PRINT_STATISTICS);

        return printStats;
    }

    private static final String TAG = "OptionsDbAdapter";


    /**
     * The stored type string must match a PrinterType constant name exactly, since Enum.valueOf
     * throws otherwise. STAR_MPOP gets an MPopPrinter bound to the stored device name; every other
     * type gets a MiniPrinter built from the type alone.
     */
    public Printer getPrinter() {
        PrinterType printerType = PrinterType.valueOf(getStringOption(OPTION_PRINTER_TYPE));
        String printerDeviceName = getStringOption(OPTION_PRINTER_DEVICE_NAME);
        switch(printerType) {
            case STAR_MPOP:
                return new MPopPrinter(printerType, printerDeviceName);
            default:
                return new MiniPrinter(printerType);
        }
    }

}
