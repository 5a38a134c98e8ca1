/*
 * Exports every stop to a semicolon-separated file on the removable card and reads such a file
 * back into a lookup map. writeOnDemandStops turns each stop's route and bus stop ids into names
 * through the given adapters and writes one four-field line per stop, replacing the old file.
 * readOnDemandStops reads the same file name and keys each four-field line by its first three
 * fields, so a caller can look up the fourth field for a route, stop and time. Both touch the file
 * only when the card root reports it is writable; otherwise nothing is written and the map comes
 * back empty.
 */
package com.android.BuergerBus.fileOperations;

import android.util.Log;

import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.entity.Stop;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.IntBoolUtil;
import com.android.BuergerBus.util.SimpleTime;
import com.android.BuergerBus.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnDemandFileOperations {
    private static final String TAG = "OnDemandFileOperations";

    public static final String ON_DEMAND_STOPS = "buerger_bus_bedarfshalte.csv";

    public void writeOnDemandStops(StopDbAdapter stopHelper, BusStopDbAdapter busStopHelper, RouteDbAdapter routeHelper) {
        try {
            File root = new File(ExternalSDCard.getRemovableSDCardPath());
            if (root.canWrite()) {
                File csvfile = new File(root, ON_DEMAND_STOPS);
                // Append flag false truncates any earlier export, so the file holds only the
                // current stop list.
                FileWriter csvwriter = new FileWriter(csvfile, false);
                BufferedWriter out = new BufferedWriter(csvwriter);
                try {
                List<Stop> stops = stopHelper.fetchAllAsList();
                for (Stop stop : stops) {
                    String busStopName = busStopHelper.getName(stop.getBusStopId());
                    String routeName = routeHelper.getRouteName(stop.getRouteId());
                    SimpleTime time = new SimpleTime(stop.getHour(), stop.getMinute());
                    // Field order is route;stop;time;flag, the same order readOnDemandStops joins
                    // into its key; the flag is isOnDemand converted by IntBoolUtil.
                    out.write(routeName + ";" + busStopName + ";" + time.getHHMM() + ";" + IntBoolUtil.boolToInt(stop.isOnDemand()) + "\n");
                }
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            // Failures are only logged; lines written before the error stay in the file.
            Log.e(TAG, "Could not write file " + e.getMessage());
        }
    }

    public static Map<String, String> readOnDemandStops() {
        Map<String, String> onDemandElements = new HashMap<String, String>();
        try {
            File root = new File(ExternalSDCard.getRemovableSDCardPath());
            // Reading is gated on the root being writable, not readable; if that check fails the
            // empty map is returned.
            if (root.canWrite()) {
                File csvfile = new File(root, ON_DEMAND_STOPS);
                FileReader csvreader = new FileReader(csvfile);
                BufferedReader in = new BufferedReader(csvreader);
                try {
                String line;
                while ((line = in.readLine()) != null) {
                    Log.d(TAG, "parsing line: " + line);
                    String[] elements = StringUtil.split(line, new char[]{';'});
                    Log.d(TAG, "" + elements.length);
                    // Any line that does not split into exactly four fields is logged and skipped.
                    if (elements.length != 4) {
                        Log.e(TAG, "Line could not be parsed, needs to have at least stop name and weekdays");
                        continue;
                    } else {
                        // A line a;b;c;1 becomes key "a;b;c" with value "1"; a later line with the
                        // same first three fields replaces the earlier value.
                        onDemandElements.put(elements[0] + ";" + elements[1] + ";" + elements[2], elements[3]);
                    }

                }
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read file " + e.getMessage());
        } catch (NumberFormatException e) {
            Log.e(TAG, "Could not parse number " + e.getMessage());
        }
        // After an IOException the entries parsed before it are still returned.
        return onDemandElements;
    }
}
