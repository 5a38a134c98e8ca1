package com.android.BuergerBus.fileOperations.writer;

import android.util.Log;

import com.android.BuergerBus.util.ExternalSDCard;

import java.io.File;
import java.io.IOException;

public class AllOutputPathsElementWriter {
    private static String TAG = AllOutputPathsElementWriter.class.getName();

    /**
     * Executes element and writes changes back to file.
     *
     * @param writer writer
     */
    public static void write(ElementWriter writer) {
        // An IOException on one path is only logged; the other paths are still written.
        for (String path : ExternalSDCard.getOutputPaths()) {
            try {
                File dataExportFile = new File(path);
                writer.execute(dataExportFile);
            } catch (IOException e) {
                Log.e(TAG, "Could not write file " + e.getMessage());
            }
        }
    }
}
