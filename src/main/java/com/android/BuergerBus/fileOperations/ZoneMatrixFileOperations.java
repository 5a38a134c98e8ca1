/*
 * Reads and writes the zone matrix CSV on the removable SD card. Each line has
 * ZoneMatrixElement.ELEMENT_COUNT fields: two zone names, two integers and a tariff name. Reading
 * skips lines with a wrong field count or a non-numeric third or fourth field. Writing overwrites
 * the file with each element's write string. fromCursor turns a database row of zone and tariff
 * ids into names. It does this through adapters that the single instance opens once in its
 * constructor, using the Context of the first getInstance call.
 */
package com.android.BuergerBus.fileOperations;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.BuergerBus.db.DataElement;
import com.android.BuergerBus.db.adapter.TariffDbAdapter;
import com.android.BuergerBus.db.adapter.ZoneDbAdapter;
import com.android.BuergerBus.fileOperations.elements.ZoneMatrixElement;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ZoneMatrixFileOperations implements FileOperations {

    public static final String FILE_NAME = "buerger_bus_zonenmatrix.csv";
    private static final String TAG = "ZoneMatrixFileOps";

    private ZoneDbAdapter zoneDbAdapter;
    private TariffDbAdapter tariffDbAdapter;

    private static ZoneMatrixFileOperations instance;

    private ZoneMatrixFileOperations(Context ctx) {
        this.zoneDbAdapter = new ZoneDbAdapter(ctx);
        this.zoneDbAdapter.open();
        this.tariffDbAdapter = new TariffDbAdapter(ctx);
        this.tariffDbAdapter.open();
    }

    public static ZoneMatrixFileOperations getInstance(Context ctx) {
        if (instance == null) {
            instance = new ZoneMatrixFileOperations(ctx);
        }
        return instance;
    }

    @Override
    public String getFileName() {
        return FILE_NAME;
    }

    @Override
    public boolean checkFileExists() {
        File file = new File(ExternalSDCard.getRemovableSDCardPath() + "/" + FILE_NAME);
        return file.exists() && file.canRead();
    }

    /**
     * Returns ZoneMatrixElement objects directly rather than DataElement. The list is empty when
     * the card root is not writable. If an IOException occurs, the lines parsed before it are
     * kept.
     */
    public static List<ZoneMatrixElement> readElements() {
        ArrayList<ZoneMatrixElement> zoneMatrixElements = new ArrayList<>();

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
                    if (elements.length == ZoneMatrixElement.ELEMENT_COUNT) {
                        try {
                            // Fields 2 and 3 must be integers. A value such as "x" throws
                            // NumberFormatException, which drops only this line, and reading
                            // continues with the next one.
                            ZoneMatrixElement zoneMatrixElement = new ZoneMatrixElement(elements[0], elements[1], Integer.parseInt(elements[2]), Integer.parseInt(elements[3]), elements[4]);
                            zoneMatrixElements.add(zoneMatrixElement);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Line could not be parsed: " + line + " because of NumberFormatException");
                            e.printStackTrace();
                        }
                    } else {
                        // A line with any other field count is logged as a warning and skipped.
                        Log.w(TAG, "Whole Line could not be parsd. Did not have 2 elements. Line: '" + line + "'.");
                    }
                }
                } finally {
                    in.close();
                }
            }

        } catch (IOException e) {
            Log.e(TAG, "Could not read file " + e.getMessage());
        }

        return zoneMatrixElements;
    }

    @Override
    public void writeElements(List<DataElement> elements, Context ctx) {
        try {
            File root = new File(ExternalSDCard.getRemovableSDCardPath());
            if (root.canWrite()) {
                File csvfile = new File(root, FILE_NAME);
                FileWriter csvwriter = new FileWriter(csvfile, false);
                BufferedWriter out = new BufferedWriter(csvwriter);
                try {
                for (DataElement de : elements) {
                    ZoneMatrixElement zme = ((ZoneMatrixElement) de);
                    out.write(zme.getWriteString());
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
        // Columns 1 and 2 are zone ids turned into names, columns 3 and 4 are copied as integers,
        // and column 5 is a tariff id turned into a name. Column 0 is not read.
        return new ZoneMatrixElement(zoneDbAdapter.getName(cur.getInt(1)), zoneDbAdapter.getName(cur.getInt(2)), cur.getInt(3), cur.getInt(4), tariffDbAdapter.getName(cur.getInt(5)));
    }

}
