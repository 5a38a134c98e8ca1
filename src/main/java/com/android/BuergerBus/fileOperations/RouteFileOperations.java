/*
 * Reads and writes the route timetable CSV on the removable SD card. Reading turns each
 * semicolon-separated line into either a route-name element or a stop-times element, and keeps the
 * file order so that a name line comes before the stop lines of its route. Writing takes route
 * elements and uses only their ids. It first calls the audio and on-demand helpers with freshly
 * opened database adapters. It then builds, for each route, a name line with weekday digits
 * followed by stop lines of four times each, and finally overwrites the CSV in one pass through
 * writeElementsReal.
 */
package com.android.BuergerBus.fileOperations;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.BuergerBus.db.DataElement;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.fileOperations.elements.RouteElement;
import com.android.BuergerBus.fileOperations.elements.RouteNameElement;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.SimpleTime;
import com.android.BuergerBus.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RouteFileOperations implements FileOperations {

    public static final String FILE_NAME = "buerger_bus_routen.csv";
    private static final String TAG = "RouteFileOperations";

    private final AudioFileOperations audioFileOperations = new AudioFileOperations();
    private final OnDemandFileOperations onDemandFileOperations = new OnDemandFileOperations();

    /**
     * Shared instance, created on the first getInstance call and returned unchanged afterwards.
     */
    private static RouteFileOperations instance = null;

    public static RouteFileOperations getInstance() {
        if (instance == null) {
            instance = new RouteFileOperations();
        }
        return instance;
    }

    @Override
    public boolean checkFileExists() {
        // The file counts as present only if it both exists and is readable at the removable card
        // path.
        File file = new File(ExternalSDCard.getRemovableSDCardPath() + "/" + FILE_NAME);
        return file.exists() && file.canRead();
    }

    /**
     * Returns elements in file order. If the card root is not writable, the list is empty. If an
     * IOException occurs, the elements parsed before the error are kept and the error is only
     * logged.
     */
    public static List<DataElement> readRouteElements() {
        List<DataElement> routeElements = new ArrayList<>();

        try {
            File root = new File(ExternalSDCard.getRemovableSDCardPath());
            if (root.canWrite()) {
                File csvfile = new File(root, FILE_NAME);
                FileReader csvreader = new FileReader(csvfile);
                BufferedReader in = new BufferedReader(csvreader);
                try {
                String line;
                while ((line = in.readLine()) != null) {
                    Log.d(TAG, "parsing line: " + line);
                    String[] elements = StringUtil.split(line, new char[]{';'});
                    Log.d(TAG, "" + elements.length);
                    if (elements.length <= 0) {
                        Log.e(TAG, "Line could not be parsed, needs to have at least stop name and weekdays");
                    } else {
                        //true if this is the line with the route name
                        if (isRouteNameElement(elements)) {
                            RouteNameElement rne = new RouteNameElement(elements);
                            routeElements.add(rne);
                        } else {
                            RouteElement rel = new RouteElement(elements);
                            routeElements.add(rel);
                        }
                    }
                }
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read file " + e.getMessage());
        }

        return routeElements;
    }

    /**
     * A route-name line carries the same marker, either "===" or "///", in both its first and
     * fifth field; a mixed pair such as "===" with "///" is not a name line.
     */
    private static boolean isRouteNameElement(String[] elements) {
        return "===".equals(elements[0]) && "===".equals(elements[4])
            || "///".equals(elements[0]) && "///".equals(elements[4]);
    }

    @Override
    public String getFileName() {
        return FILE_NAME;
    }

    @Override
    public void writeElements(List<DataElement> elements, Context ctx) {
        RouteDbAdapter routeAdapter = new RouteDbAdapter(ctx);
        routeAdapter.open();
        BusStopDbAdapter busStopHelper = new BusStopDbAdapter(ctx);
        busStopHelper.open();
        StopDbAdapter stopHelper = new StopDbAdapter(ctx);
        stopHelper.open();

        //Zuerst Audio- und On-Demand-Dateien schreiben
        audioFileOperations.writeAudioFilesForAllStops(stopHelper, busStopHelper, routeAdapter);
        onDemandFileOperations.writeOnDemandStops(stopHelper, busStopHelper, routeAdapter);

        //dann je Route
        ArrayList<DataElement> routesAndStops = new ArrayList<>();
        for (DataElement de : elements) {
            RouteElement re = ((RouteElement) de);
            int routeId = re.getId();
            // The name line is added before the stop lines so the file shows each route's name
            // ahead of its times, as readRouteElements expects.
            routesAndStops.add(createRouteNameWithWeekdays(routeAdapter,routeId,ctx));
            Cursor cur = stopHelper.fetchStopsWithRouteOrdered(routeId);
            cur.moveToFirst();
            // The map keeps stop names in first-seen order from the ordered cursor. It also groups
            // repeated visits to the same stop name under one key, so their times end up on that
            // stop's lines.
            LinkedHashMap<String, ArrayList<SimpleTime>> stops = new LinkedHashMap<>();
            while (!cur.isAfterLast()) {
                // Column 4 of the stop row is the bus stop id; columns 1 and 2 become the
                // SimpleTime below.
                int busStopId = cur.getInt(4);
                Cursor busStopCur = busStopHelper.fetchBusStopCursor(busStopId);
                // Column 1 of the bus stop row is the name used as the map key.
                String busStopName = busStopCur.getString(1);
                busStopCur.close();

                ArrayList<SimpleTime> times = stops.get(busStopName);
                if (times == null) {
                    times = new ArrayList<>();
                    stops.put(busStopName, times);
                }

                times.add(new SimpleTime(cur.getInt(1), cur.getInt(2)));

                cur.moveToNext();
            }
            cur.close();

            //If the times per line are not multiples of 4 fill the rest with empty times
            for (String stopName : stops.keySet()) {
                // Pads each stop's list up to a multiple of four. Example: with 6 times, the
                // remainder is 2, so 2 empty times are added, giving 8 times and two lines of
                // four.
                int remainder = stops.get(stopName).size() % 4;

                if (remainder != 0) {
                    for (int i = 0; i < 4 - remainder; i++) {
                        stops.get(stopName).add((new SimpleTime("")));
                    }
                }

                // After padding, the size is a multiple of four, so index i + 3 always stays
                // inside the list.
                for (int i = 0; i < stops.get(stopName).size(); i += 4) {
                    routesAndStops.add(new RouteElement(stopName, stops.get(stopName).get(i), stops.get(stopName).get(i + 1), stops.get(stopName).get(i + 2), stops.get(stopName).get(i + 3)));
                }
            }

        }
        stopHelper.close();
        busStopHelper.close();
        routeAdapter.close();
        writeElementsReal(routesAndStops);
    }

    /**
     * Columns 2 to 8 of the route row are seven day flags. Each flag above zero appends its offset
     * 0 to 6 to the string. Example: flags set in columns 2, 4 and 8 give "026". Column 1 supplies
     * the route name.
     */
    private DataElement createRouteNameWithWeekdays(RouteDbAdapter routeAdapter, int routeId, Context ctx) {
        Cursor routeCursor = routeAdapter.fetchRoute(routeId);
        String weekdays = "";
        for (int i = 2; i <= 8; i++) {
            if (routeCursor.getInt(i) > 0) {
                weekdays += (i - 2);
            }
        }
        RouteNameElement rne = new RouteNameElement();
        rne.setName(routeCursor.getString(1));
        rne.setWeekdays(weekdays);
        routeCursor.close();
        return rne;
    }

    /**
     * Overwrites the file, because append is false, and writes nothing if the card root is not
     * writable. Each element's write string is written as it is, with no separator added here.
     */
    public void writeElementsReal(List<DataElement> elements) {
        try {
            File root = new File(ExternalSDCard.getRemovableSDCardPath());
            if (root.canWrite()) {
                File csvfile = new File(root, FILE_NAME);
                FileWriter csvwriter = new FileWriter(csvfile, false);
                BufferedWriter out = new BufferedWriter(csvwriter);
                try {
                for (DataElement de : elements) {
                    out.write(de.getWriteString());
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
        // Column 0 becomes the id that writeElements later reads, and column 1 becomes the name.
        return new RouteElement(cur.getInt(0), cur.getString(1));
    }

}
