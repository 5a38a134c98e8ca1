/*
 * Exports every stop to a semicolon-separated CSV on the removable SD card and reads such a file
 * back into a lookup map. Writing resolves each stop's route name and bus stop name through the
 * passed database adapters and formats its time with SimpleTime; reading keys each audio file name
 * by the first three columns joined with semicolons. Both methods do nothing unless the card root
 * is writable, and both log I/O failures instead of throwing them.
 */
package com.android.BuergerBus.fileOperations;

import android.util.Log;

import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.entity.Stop;
import com.android.BuergerBus.util.ExternalSDCard;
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

public class AudioFileOperations {

    private static final String TAG = "AudioFileOperations";

    /**
     * Computed once when the class loads, from the card path returned at that moment.
     */
    public static final String AUDIO_FILE_DIR = ExternalSDCard.getRemovableSDCardPath() + "/audio/";
    public static final String AUDIO_STOPS = "buerger_bus_audio.csv";

    public void writeAudioFilesForAllStops(StopDbAdapter stopHelper, BusStopDbAdapter busStopHelper, RouteDbAdapter routeHelper) {
        try {
            File root = new File(ExternalSDCard.getRemovableSDCardPath());
            // When the root is not writable the method returns silently without creating the file.
            boolean canWrite = root.canWrite();
            if (canWrite) {
                File csvfile = new File(root, AUDIO_STOPS);
                // Passing false overwrites, so each export replaces the whole previous file.
                FileWriter csvwriter = new FileWriter(csvfile, false);
                BufferedWriter out = new BufferedWriter(csvwriter);
                try {
                List<Stop> stops = stopHelper.fetchAllAsList();

                for (Stop s : stops) {
                    String busStopName = busStopHelper.getName(s.getBusStopId());
                    String routeName = routeHelper.getRouteName(s.getRouteId());
                    SimpleTime st = new SimpleTime(s.getHour(), s.getMinute());
                    out.write(routeName + ";" + busStopName + ";" + st.getHHMM() + ";" + s.getAudioFile() + "\n");
                }
                } finally {
                    // Closing in finally flushes and releases the file even when an adapter lookup
                    // throws partway through the stops.
                    out.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not write file " + e.getMessage());
        }
    }

    public static Map<String, String> readAudioFiles() {
        Map<String, String> audioElements = new HashMap<String, String>();
        try {
            File root = new File(ExternalSDCard.getRemovableSDCardPath());
            // Reading is gated on the root being writable too, so a read-only card yields an empty
            // map.
            boolean canWrite = root.canWrite();
            if (canWrite) {
                File csvfile = new File(root, AUDIO_STOPS);
                FileReader csvreader = new FileReader(csvfile);
                BufferedReader in = new BufferedReader(csvreader);
                try {
                String line;
                while ((line = in.readLine()) != null) {
                    Log.d(TAG, "parsing line: " + line);
                    // Both ';' and ',' are passed as separators; only lines that split into
                    // exactly four parts are kept.
                    String[] elements = StringUtil.split(line, new char[]{';', ','});
                    Log.d(TAG, "" + elements.length);
                    if (elements.length != 4) {
                        Log.e(TAG, "Line could not be parsed, needs to have at least stop name and weekdays");
                        continue;
                    }
                    // Rebuilds the key from the route, stop and time columns the export writes
                    // first, e.g. a line A;B;C;x.mp3 maps key A;B;C to x.mp3. A later line with
                    // the same key replaces the earlier value.
                    audioElements.put(elements[0] + ";" + elements[1] + ";" + elements[2], elements[3]);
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
        return audioElements;
    }
}
