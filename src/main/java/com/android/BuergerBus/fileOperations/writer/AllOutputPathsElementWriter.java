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
        // The first IOException ends the loop, so paths after the failing one are not written; the
        // error is only logged.
        try {
            for (String path : ExternalSDCard.getOutputPaths()) {
                File dataExportFile = new File(path);
                writer.execute(dataExportFile);
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not write file " + e.getMessage());
        }
    }
}
