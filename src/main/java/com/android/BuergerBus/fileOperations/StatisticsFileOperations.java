/*
 * Gives access to statistics CSV files under the external storage path, not the removable card. It
 * can load a whole file as text, delete a file, and list which of six known file names are
 * present. A static trial flag, set through setTrial, makes loading return an empty string and
 * makes deleting do nothing. Listing ignores the flag.
 */
package com.android.BuergerBus.fileOperations;

import android.util.Log;

import com.android.BuergerBus.util.ExternalSDCard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StatisticsFileOperations {

    private static final String TAG = "StatisticsFileOprtns";
    private static boolean trial = false;

    public static void setTrial(boolean trialMode) {
        trial = trialMode;
    }

    /**
     * Appends "\n" after every line, so a non-empty result ends with a newline. In trial mode, or
     * when the file is missing or cannot be read, the result is "", the same as for an empty file.
     */
    public static String loadCsvContent(String filename) {
        if (trial) {
            return "";
        }

        try {
            File file = new File(ExternalSDCard.getExternalStoragePath() + "/" + filename);
            BufferedReader in = new BufferedReader(new FileReader(file));
            try {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
            return sb.toString();
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "loadCsvContent: File not found: " + filename);
        } catch (IOException e) {
            Log.e(TAG, "loadCsvContent: Error readung file: " + filename);
        }

        return "";
    }

    public static void deleteCsv(String filename) {
        if (trial) {
            return;
        }

        File file = new File(ExternalSDCard.getExternalStoragePath() + "/" + filename);
        // The result of delete is ignored, so a missing file passes silently.
        file.delete();
    }

    /**
     * Checks only that each file exists, and returns the names in the fixed order of the array
     * below.
     */
    public static List<String> getExistingFiles() {
        String[] allFilenames = new String[]{
                "buerger_bus_statistiken.csv",
                "buerger_bus_ausstieg.csv",
                "buerger_bus_ein_ausstieg.csv",
                "buerger_bus_protokoll.csv",
                "buerger_bus_kilometerstand.csv",
                "buerger_bus_tankstopps.csv"
        };
        List<String> existingFilenames = new ArrayList<>();
        for (String filename : allFilenames) {
            File file = new File(ExternalSDCard.getExternalStoragePath() + "/" + filename);
            if (file.exists()) {
                existingFilenames.add(filename);
            }
        }
        return existingFilenames;
    }
}
