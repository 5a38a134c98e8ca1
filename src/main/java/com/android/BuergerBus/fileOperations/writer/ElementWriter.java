package com.android.BuergerBus.fileOperations.writer;

import java.io.File;
import java.io.IOException;

/**
 * Called once per output path by AllOutputPathsElementWriter; may throw IOException.
 */
public interface ElementWriter {
    /**
     * writes the export file.
     *
     * @param dataExportFile export file
     * @throws IOException exception for file IO
     */
    void execute(File dataExportFile) throws IOException;
}
