/*
 * Reads and writes whole text files through buffered character streams, logging I/O errors instead
 * of throwing them. naiveCopyFile chains the two: it checks that the source is readable, loads it
 * into one string with readFile, then passes that string to writeFile.
 */
package com.android.BuergerBus.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {
    private static final String TAG = "FileUtil";

    public static String readFile(String filePath) {
        String content = "";
        try {

            File file = new File(filePath);

            try (BufferedReader br = new BufferedReader(new FileReader(file))) {    //Creation of BufferedReader object
                StringBuilder sb = new StringBuilder();
                String line;
                // Every line, the last one included, gets a "\n", so "\r\n" endings become "\n"
                // and a file without a final newline gains one.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }

                content = sb.toString();
            }
        } catch (IOException e) {
            Log.e("FileUtil", "File not found: " + filePath);
        }
        // After an IOException this is still the empty string, the same result as for an empty
        // file.
        return content;
    }

    public static boolean writeFile(String filePath, String fileContent) {
        try {
            File file = new File(filePath);

            // createNewFile returns false when the file already exists, so an existing target is
            // never overwritten and the call returns false.
            if (file.createNewFile() && file.canWrite()) {
                FileWriter fileWriter = new FileWriter(file, false);
                try (BufferedWriter writer = new BufferedWriter(fileWriter)) {
                    writer.write(fileContent);
                }
            } else {
                return false;
            }

        } catch (IOException e) {
            Log.e("FileUtil", "File not found: " + filePath);
            return false;
        }
        return true;
    }

    /**
     * Naively copies a file from fromFile to toFile
     *
     * @param fromFile
     * @param toFile
     */
    public static boolean naiveCopyFile(String fromFile, String toFile) {
        if (!new File(fromFile).canRead()) {
            return false;
        }
        // The whole source is held in memory as text, and a read failure after the canRead check
        // passes an empty string on to writeFile.
        return writeFile(toFile,readFile(fromFile));
    }
}
