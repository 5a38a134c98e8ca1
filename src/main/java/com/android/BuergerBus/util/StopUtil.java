/*
 * Finds positions in a ListCursor of stop entries, either by nearest scheduled time or by stop id.
 * Both searches walk the cursor forward from wherever the caller left it and leave it moved. The
 * starting position therefore matters, and the cursor does not go back to it.
 */
package com.android.BuergerBus.util;

import com.android.BuergerBus.db.dataStructure.ListCursor;
import com.android.BuergerBus.db.entity.Stop;
import com.android.BuergerBus.db.entity.StopBusStop;

import java.util.Date;

public class StopUtil {
    // tries to find the stop which is close to current time
    public static int findClosestStop(ListCursor<StopBusStop> stopBusStops, Date now) {
        // Times are compared as minutes since midnight, with no wrap-around: at 23:50 a stop at
        // 00:05 is 1425 minutes away, not 15.
        int now_time_in_min = now.getHours() * 60 + now.getMinutes();
        int closest_stop_pos = stopBusStops.getPosition();
        // The row under the cursor is read before the loop and seeds the best match. The strict <
        // below keeps the earliest of equally close stops.
        long closest_diff = Math.abs(now_time_in_min - (stopBusStops.get().getStop().getHour()*60+stopBusStops.get().getStop().getMinute()));

        while (!stopBusStops.isAfterLast()) {
            Stop stop = stopBusStops.get().getStop();
            int stop_time_in_min = stop.getHour() * 60 + stop.getMinute();
            long diff = Math.abs(now_time_in_min - stop_time_in_min);

            if (diff < closest_diff) {
                closest_diff = diff;
                closest_stop_pos = stopBusStops.getPosition();
            }
            stopBusStops.moveToNext();
        }
        return closest_stop_pos;
    }

    private static boolean stopIsInFuture(Stop stop) {
        Date now = new Date();
        return stop.getHour() > now.getHours() || (stop.getHour() == now.getHours() && stop.getMinute() > now.getMinutes());
    }

    public static int findCurrentStop(ListCursor<StopBusStop> stopBusStops, long currentStopId) {
        // moveToNext runs before the first check, so the row at the starting position is not
        // examined. If no id matches, the cursor ends past the last row and -1 is returned.
        while (stopBusStops.moveToNext()) {
            StopBusStop stopBusStop = stopBusStops.get();
            if (stopBusStop.getStop().getId() == currentStopId) {
                return stopBusStops.getPosition();
            }
        }
        return -1;
    }
}
