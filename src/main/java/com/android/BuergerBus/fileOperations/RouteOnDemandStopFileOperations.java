/*
 * Moves route/on-demand-stop pairs between the semicolon-separated file on the removable SD card
 * and the database. The constructor opens both database adapters, and getInstance keeps the first
 * instance it builds for all later calls, so contexts passed later are not used. Reading is static
 * and returns RouteOnDemandStopElement rows plus readable messages for the import dialog. Writing
 * hands the elements to SafeFileWriter, and fromCursor turns a row with the route name in column 0
 * and the stop name in column 1 into an element.
 */
package com.android.BuergerBus.fileOperations;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.BuergerBus.db.DataElement;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.RouteOnDemandStopDbAdapter;
import com.android.BuergerBus.fileOperations.elements.RouteOnDemandStopElement;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Read/write operations for the buerger_bus_bedarfshaltestellen_route.csv file */
public class RouteOnDemandStopFileOperations implements FileOperations {

    private static final String TAG = "RouteOnDemandStopsFO";
    private RouteDbAdapter routeDbAdapter;
    private RouteOnDemandStopDbAdapter routeOnDemandStopDbAdapter;
    private static RouteOnDemandStopFileOperations instance = null;

    // Route;Bedarfshaltestelle
    public static final String FILE_NAME = "buerger_bus_bedarfshaltestellen_route.csv";

    public RouteOnDemandStopFileOperations(Context ctx) {
        routeDbAdapter = new RouteDbAdapter(ctx);
        routeDbAdapter.open();
        routeOnDemandStopDbAdapter = new RouteOnDemandStopDbAdapter(ctx);
        routeOnDemandStopDbAdapter.open();
    }

    public static RouteOnDemandStopFileOperations getInstance(Context ctx) {
        if (instance == null) {
            instance = new RouteOnDemandStopFileOperations(ctx);
        }
        return instance;
    }

    @Override
    public String getFileName() {
        return FILE_NAME;
    }

    /** Liest alle Zeilen; fehlerhafte Zeilen werden uebersprungen */
    public static List<RouteOnDemandStopElement> readRouteOnDemandStopsElements() {
        // The throwaway list discards the parse messages, so callers of this overload only see the
        // rows that parsed.
        return readRouteOnDemandStopsElements(new ArrayList<String>());
    }

    /**
     * Liest alle Zeilen; fehlerhafte Zeilen werden uebersprungen und mit
     * Meldung in parseErrors gesammelt (fuer den Import-Meldungstext).
     */
    public static List<RouteOnDemandStopElement> readRouteOnDemandStopsElements(List<String> parseErrors) {

        List <RouteOnDemandStopElement> dataElements = new ArrayList<>();
        try {
            File root = new File(ExternalSDCard.getRemovableSDCardPath());
            // Reading is attempted only when the SD card root is writable; otherwise an empty list
            // is returned and no message is added to parseErrors.
            if (root.canWrite()){
                File csvfile = new File(root, FILE_NAME);
                FileReader csvreader = new FileReader(csvfile);
                BufferedReader in = new BufferedReader(csvreader);
                try {
                String line;
                int lineNumber = 0;
                while ((line = in.readLine()) != null) {
                    lineNumber++;
                    if (line.trim().isEmpty()) {
                        // leere Zeile, z.B. am Dateiende
                        continue;
                    }
                    Log.d(TAG,"parsing line: "+line);
                    String[] elements = StringUtil.split(line, new char[]{';'});
                    Log.d(TAG,""+elements.length);
                    // A line whose field count differs from ELEMENT_COUNT is reported and skipped,
                    // and reading goes on with the next line.
                    if (elements.length != RouteOnDemandStopElement.ELEMENT_COUNT) {
                        parseErrors.add("Zeile " + lineNumber + ": konnte nicht gelesen werden: \"" + line + "\"");
                        continue;
                    }
                    dataElements.add(new RouteOnDemandStopElement(elements[0], elements[1]));
                }
                } finally {
                    // The finally block closes the reader even when readLine throws, and the
                    // exception still reaches the catch below.
                    in.close();
                }
            } else {
                return Collections.emptyList();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read file " + e.getMessage());
            // A missing file or a read error produces a message, and the rows parsed before the
            // error are still returned.
            parseErrors.add("Datei konnte nicht gelesen werden: " + e.getMessage());
        }

        return dataElements;

    }

    @Override
    public void writeElements(List<DataElement> elements, Context ctx) {
        try {
            File root = new File(ExternalSDCard.getRemovableSDCardPath());
            if (root.canWrite()){
                // An unwritable root is skipped silently and write failures are only logged, so
                // callers get no signal that the file was not written.
                SafeFileWriter.write(new File(root, FILE_NAME), elements);
            }
        } catch(IOException e) {
            Log.e(TAG, "Could not write file " + e.getMessage());
        }
    }

    @Override
    public DataElement fromCursor(Cursor cur) {
        String routeName = cur.getString(0);
        String onDemandStopName = cur.getString(1);
        Log.d(TAG, "routeName:" + routeName + " onDemandStopName:" + onDemandStopName);

        return new RouteOnDemandStopElement(routeName, onDemandStopName);
    }

    @Override
    public boolean checkFileExists() {
        // This only checks that the file exists and is readable, while reading also requires the
        // root directory to be writable.
        File file = new File(ExternalSDCard.getRemovableSDCardPath() + "/" + FILE_NAME);
        return file.exists() && file.canRead();
    }
}
