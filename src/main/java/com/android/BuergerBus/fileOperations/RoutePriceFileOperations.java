/*
 * Reads and writes the CSV that pairs route names with price names on the removable SD card.
 * Reading keeps only lines whose field count equals RoutePriceElement.ELEMENT_COUNT, and uses
 * their first two fields as the route name and price name. Writing overwrites the file with each
 * RoutePriceElement's write string. fromCursor turns a database row of route and price ids into
 * those names. It does this through two adapters that the single instance opens once in its
 * constructor and keeps open for its whole lifetime.
 */
package com.android.BuergerBus.fileOperations;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.BuergerBus.db.DataElement;
import com.android.BuergerBus.db.adapter.PriceDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.fileOperations.elements.RoutePriceElement;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoutePriceFileOperations implements FileOperations {

    public static final String FILE_NAME = "buerger_bus_routen_preise.csv";

    private static final String TAG = "RoutePriceFO";

    private static RoutePriceFileOperations instance = null;

    private RouteDbAdapter routeDbAdapter;
    private PriceDbAdapter priceDbAdapter;

    /**
     * Both adapters are opened here and are not closed anywhere in this class, so fromCursor can
     * use them at any time.
     */
    private RoutePriceFileOperations(Context ctx) {
        this.routeDbAdapter = new RouteDbAdapter(ctx);
        routeDbAdapter.open();
        this.priceDbAdapter = new PriceDbAdapter(ctx);
        priceDbAdapter.open();
    }

    /**
     * Only the Context given on the first call is used to build the adapters; contexts passed
     * later are ignored.
     */
    public static RoutePriceFileOperations getInstance(Context ctx) {
        if (instance == null) {
            instance = new RoutePriceFileOperations(ctx);
        }
        return instance;
    }

    @Override
    public boolean checkFileExists() {
        // Returns false without looking at the card.
        return false;
    }

    @Override
    public String getFileName() {
        return FILE_NAME;
    }

    @NonNull
    public static List<DataElement> readRoutePriceElements() {
        List<DataElement> dataElements = new ArrayList<>();

        try {
            File root = new File(ExternalSDCard.getRemovableSDCardPath());
            if (!root.canWrite()) {
                return Collections.emptyList();
            }
            File csvfile = new File(root, FILE_NAME);
            FileReader csvreader = new FileReader(csvfile);
            BufferedReader in = new BufferedReader(csvreader);
            try {
            String line;
            while ((line = in.readLine()) != null) {
                Log.d(TAG, "parsing line: " + line);
                String[] elements = StringUtil.split(line, new char[]{';'});
                Log.d(TAG, "" + elements.length);
                // Any line with a different field count, including one with more fields, is logged
                // and skipped.
                if (elements.length != RoutePriceElement.ELEMENT_COUNT) {
                    Log.e(TAG, "Line could not be parsed, needs to have at least stop name and weekdays");
                } else {
                    dataElements.add(new RoutePriceElement(elements[0], elements[1]));
                }
            }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read file " + e.getMessage());
        }

        return dataElements;
    }

    @Override
    public void writeElements(List<DataElement> elements, Context ctx) {
        try {
            File root = new File(ExternalSDCard.getRemovableSDCardPath());
            if (root.canWrite()) {
                File csvfile = new File(root, FILE_NAME);
                FileWriter csvwriter = new FileWriter(csvfile, false);
                BufferedWriter out = new BufferedWriter(csvwriter);
                try {
                for (DataElement de : elements) {
                    RoutePriceElement rpe = ((RoutePriceElement) de);
                    out.write(rpe.getWriteString());
                }
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not write file " + e.getMessage());
        }
    }

    @Override
    public DataElement fromCursor(Cursor cur) {
        long routeId = cur.getLong(0);
        long priceId = cur.getLong(1);
        Log.d(TAG, "routeId:" + routeId + " priceId:" + priceId);

        // An id of -1 in either column skips both lookups and yields an element with two empty
        // names.
        if (routeId == -1 || priceId == -1) {
            return new RoutePriceElement("", "");
        }

        return new RoutePriceElement(routeDbAdapter.getRouteName(routeId), priceDbAdapter.getPriceName(priceId));
    }
}
