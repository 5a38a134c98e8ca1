package com.android.BuergerBus;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.BuergerBus.dbAdapter.DataElement;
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

/**
 * Reads and writes the price CSV. Each line holds three ';'-separated fields: a text field, a
 * float and an integer.
 */
public class PriceFileOperations implements FileOperations {

	public static final String FILE_NAME = "buerger_bus_preise.csv";
	private static final String TAG = "PriceFileOperations";

	private static PriceFileOperations instance = null;

	/**
	 * Singleton Pattern
	 */
	private PriceFileOperations() {
	}

	/**
	 * Get instance of PriceFileOperations
	 * 
	 * @return the single instance
	 */
	public static PriceFileOperations getInstance() {
		if (instance == null) {
			instance = new PriceFileOperations();
		}
		return instance;
	}

	/**
	 * Check if file exists.
	 * 
	 * @return true if file exists and can be read
	 */
	public boolean checkFileExists() {
		File file = new File(
				ExternalSDCard.getRemovableSDCardPath() + "/" + FILE_NAME);

		return file.exists() && file.canRead();
	}

	/**
	 * Return file name.
	 * 
	 */
	public String getFileName() {
		return FILE_NAME;
	}

	/**
	 * Read all price elements form the price file to a list.
	 * 
	 * @return a list, containing all elements of the price file, cannot be null!
	 */
	public static List<PriceElement> readPriceElements() {

		List<PriceElement> priceElements = new ArrayList<PriceElement>();

		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			// The file is read only when the card root is writable; otherwise the returned list
			// stays empty.
			if (root.canWrite()) {
				File csvfile = new File(root, FILE_NAME);
				// A missing file throws FileNotFoundException, which is an IOException, so it is
				// logged and the empty list is returned.
				FileReader csvreader = new FileReader(csvfile);
				BufferedReader in = new BufferedReader(csvreader);

				String line;
				while ((line = in.readLine()) != null) {
					Log.d(TAG, "parsing line: " + line);
					String[] elements = StringUtil.split(line, new char[] { ';' });
					// Lines with any other field count are skipped with a warning.
					if (elements.length == 3) {
						try {
							// A non-numeric field, such as a header line, skips only this line;
							// the lines before and after still load.
							PriceElement priceElement = new PriceElement(elements[0], Float.parseFloat(elements[1]), Integer.parseInt(elements[2]));
							priceElements.add(priceElement);
						} catch (NumberFormatException e) {
							Log.e(TAG, "Line could not be parsed: " + line + " because of NumberFormatException");
							e.printStackTrace();
						}
					} else {
						Log.w(TAG, "Whole Line could not be parsd. Did not have 3 elements. Line: '" + line + "'.");
					}
				}
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not read file " + e.getMessage());
		}

		// Never null; elements keep file order.
		return priceElements;
	}

	/**
	 * Write all price elements from the database to the price file.
	 */
	public void writeElements(List<DataElement> bgEntrys, Context ctx) {
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			if (root.canWrite()) {
				File csvfile = new File(root, FILE_NAME);
				// Truncates the file first, so only the given elements remain. Each must be a
				// PriceElement, or the cast throws ClassCastException.
				FileWriter csvwriter = new FileWriter(csvfile, false);
				BufferedWriter out = new BufferedWriter(csvwriter);

				for (DataElement de : bgEntrys) {
					PriceElement pe = (PriceElement) de;
					out.write(pe.getWriteString());
				}
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not write file " + e.getMessage());
		}
	}

	/**
	 * Create a PriceElement from the database cursor.
	 */
	public DataElement fromCursor(Cursor cur) {
		// Column 0 is not read; columns 1 to 3 map in order to the constructor arguments.
		PriceElement priceElement = new PriceElement(cur.getString(1), cur.getFloat(2), cur.getInt(3));
		return priceElement;
	}
}
