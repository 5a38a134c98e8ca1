/*
 * Reads and writes ticket price entries as semicolon-separated lines in a file on the removable
 * card, and builds the same entries from database rows. readPriceElements accepts lines of three
 * to twelve fields, parsing them by position and filling every slot past the end of a line with a
 * fixed default, so shorter lines still load. writeElements replaces the file with each element's
 * own write string, and fromCursor maps a row's columns 1 to 12 onto the same constructor, turning
 * a tariff id into its name. The context passed to the constructor is used only by fromCursor.
 */
package com.android.BuergerBus.fileOperations;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.BuergerBus.db.DataElement;
import com.android.BuergerBus.db.adapter.TariffDbAdapter;
import com.android.BuergerBus.db.enums.TicketType;
import com.android.BuergerBus.fileOperations.elements.PriceElement;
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

public class PriceFileOperations implements FileOperations {
	private static final String TAG = "PriceFileOperations";

	public static final String FILE_NAME = "buerger_bus_preise.csv";
	
    private Context context;

    public PriceFileOperations(Context context) {
        this.context = context;
    }

    @Override
    public boolean checkFileExists() {
        // Tests the exact path card root + "/" + file name and requires it to be readable, whereas
        // readPriceElements only checks that the root is writable.
        File file = new File(ExternalSDCard.getRemovableSDCardPath()
                + "/" + FILE_NAME);
        return file.exists() && file.canRead();
    }
    
	public static List<PriceElement> readPriceElements() {
		List<PriceElement> priceElements = new ArrayList<PriceElement>();
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			// If the root is not writable, no file is opened and an empty list is returned.
			if (root.canWrite()){
				File csvfile = new File(root, FILE_NAME);
				FileReader csvreader = new FileReader(csvfile);
				BufferedReader in = new BufferedReader(csvreader);
				try {
				String line;
				while ((line = in.readLine()) != null) {
					Log.d(TAG, "parsing line: " + line);
					// Positions in every branch: 0 text, 1 float, 2 and 3 int, 4 a hex value after
					// one leading character, 5 to 8 int, 9 text, 10 int, 11 a TicketType constant
					// name; each branch parses as many of these as the line has.
					String[] elements = StringUtil.split(line, new char[]{';'});
					if (elements.length == 3) {
						try {
							// Three fields: the remaining arguments take the defaults 0,
							// 0xff393c39, 0, 0, 0, 1, null, 0 and SINGLE, and each longer branch
							// below replaces one more of them from the left.
							PriceElement priceElement = new PriceElement(elements[0], Float.parseFloat(elements[1]), Integer.parseInt(elements[2]), 0, 0xff393c39, 0,0,0,1,null,0, TicketType.SINGLE);
							priceElements.add(priceElement);	
						} catch (NumberFormatException e) {
							Log.e(TAG, "Line could not be parsed: "+line+" because of NumberFormatException");
							e.printStackTrace();
						}
					} else if(elements.length == 4){
						try {
							PriceElement priceElement = new PriceElement(elements[0], Float.parseFloat(elements[1]), Integer.parseInt(elements[2]), Integer.parseInt(elements[3]), 0xff393c39, 0,0,0,1,null,0, TicketType.SINGLE);
							priceElements.add(priceElement);
						} catch (NumberFormatException e) {
							Log.e(TAG, "Line could not be parsed: "+line+" because of NumberFormatException");
							e.printStackTrace();
						}
					} else if (elements.length == 5) {
						try{
							String colorCode = elements[4];
							// The first character is dropped, the rest is parsed in base 16 and
							// 0x01000000 is subtracted: for #393C39 that is 0x00393C39 -
							// 0x01000000, which as a 32-bit int is 0xFF393C39, the same as the
							// default. A parsed value above 0x7FFFFFFF, such as eight digits
							// starting with 8 or higher, throws NumberFormatException and the line
							// is skipped.
							PriceElement priceElement = new PriceElement(elements[0], Float.parseFloat(elements[1]), Integer.parseInt(elements[2]), Integer.parseInt(elements[3]), Integer.parseInt(colorCode.substring(1, colorCode.length()), 16) - 0x01000000, 0,0,0,1,null,0, TicketType.SINGLE);
							priceElements.add(priceElement);
						} catch (NumberFormatException e) {
							Log.e(TAG, "Line could not be parsed: "+line+" because of NumberFormatException");
							e.printStackTrace();
						}
					} else if(elements.length == 6) {
						try {
							String colorCode = elements[4];
							// From six fields on, field 5 and each further field up to 8 are
							// parsed as ints into the next default slot.
							PriceElement priceElement = new PriceElement(elements[0], Float.parseFloat(elements[1]), Integer.parseInt(elements[2]), Integer.parseInt(elements[3]), Integer.parseInt(colorCode.substring(1, colorCode.length()), 16) - 0x01000000, Integer.parseInt(elements[5]),0,0,1,null,0, TicketType.SINGLE);
							priceElements.add(priceElement);
						} catch (NumberFormatException e) {
							Log.e(TAG, "Line could not be parsed: "+line+" because of NumberFormatException");
							e.printStackTrace();
						}
					} else if(elements.length == 7) {
						try {
							String colorCode = elements[4];
							PriceElement priceElement = new PriceElement(elements[0], Float.parseFloat(elements[1]), Integer.parseInt(elements[2]), Integer.parseInt(elements[3]), Integer.parseInt(colorCode.substring(1, colorCode.length()), 16) - 0x01000000, Integer.parseInt(elements[5]), Integer.parseInt(elements[6]),0,1,null,0 , TicketType.SINGLE);
							priceElements.add(priceElement);
						} catch (NumberFormatException e) {
							Log.e(TAG, "Line could not be parsed: "+line+" because of NumberFormatException");
							e.printStackTrace();
						}
					} else if (elements.length == 8) {
						try {
							String colorCode = elements[4];
							PriceElement priceElement = new PriceElement(elements[0], Float.parseFloat(elements[1]), Integer.parseInt(elements[2]), Integer.parseInt(elements[3]), Integer.parseInt(colorCode.substring(1, colorCode.length()), 16) - 0x01000000, Integer.parseInt(elements[5]), Integer.parseInt(elements[6]), Integer.parseInt(elements[7]), 1, null, 0, TicketType.SINGLE);
							priceElements.add(priceElement);
						} catch (NumberFormatException e) {
							Log.e(TAG, "Line could not be parsed: "+line+" because of NumberFormatException");
							e.printStackTrace();
						}
					} else if (elements.length == 9) {
						try {
							String colorCode = elements[4];
							PriceElement priceElement = new PriceElement(elements[0], Float.parseFloat(elements[1]), Integer.parseInt(elements[2]), Integer.parseInt(elements[3]), Integer.parseInt(colorCode.substring(1, colorCode.length()), 16) - 0x01000000, Integer.parseInt(elements[5]), Integer.parseInt(elements[6]), Integer.parseInt(elements[7]), Integer.parseInt(elements[8]), null, 0, TicketType.SINGLE);
							priceElements.add(priceElement);
						} catch (NumberFormatException e) {
							Log.e(TAG, "Line could not be parsed: "+line+" because of NumberFormatException");
							e.printStackTrace();
						}
					} else if (elements.length == 10) {
						try {
							String colorCode = elements[4];
							// Field 9 is passed on as text without any parsing.
							PriceElement priceElement = new PriceElement(elements[0], Float.parseFloat(elements[1]), Integer.parseInt(elements[2]), Integer.parseInt(elements[3]), Integer.parseInt(colorCode.substring(1, colorCode.length()), 16) - 0x01000000, Integer.parseInt(elements[5]), Integer.parseInt(elements[6]), Integer.parseInt(elements[7]), Integer.parseInt(elements[8]), elements[9], 0, TicketType.SINGLE);
							priceElements.add(priceElement);
						} catch (NumberFormatException e) {
							Log.e(TAG, "Line could not be parsed: "+line+" because of NumberFormatException");
							e.printStackTrace();
						}
					}  else if (elements.length == 11) {
						try {
							String colorCode = elements[4];
							PriceElement priceElement = new PriceElement(elements[0], Float.parseFloat(elements[1]), Integer.parseInt(elements[2]), Integer.parseInt(elements[3]), Integer.parseInt(colorCode.substring(1, colorCode.length()), 16) - 0x01000000, Integer.parseInt(elements[5]), Integer.parseInt(elements[6]), Integer.parseInt(elements[7]), Integer.parseInt(elements[8]), elements[9], Integer.parseInt(elements[10]), TicketType.SINGLE);
							priceElements.add(priceElement);
						} catch (NumberFormatException e) {
							Log.e(TAG, "Line could not be parsed: "+line+" because of NumberFormatException");
							e.printStackTrace();
						}
					}  else if (elements.length == 12) {
						try {
							String colorCode = elements[4];
							// TicketType.valueOf needs the exact constant name and throws
							// IllegalArgumentException otherwise; catching
							// IllegalArgumentException here also covers NumberFormatException, its
							// subclass.
							PriceElement priceElement = new PriceElement(elements[0], Float.parseFloat(elements[1]), Integer.parseInt(elements[2]), Integer.parseInt(elements[3]), Integer.parseInt(colorCode.substring(1, colorCode.length()), 16) - 0x01000000, Integer.parseInt(elements[5]), Integer.parseInt(elements[6]), Integer.parseInt(elements[7]), Integer.parseInt(elements[8]), elements[9], Integer.parseInt(elements[10]), TicketType.valueOf(elements[11]));
							priceElements.add(priceElement);
						} catch (IllegalArgumentException e) {
							Log.e(TAG, "Line could not be parsed: "+line+" because of IllegalArgumentException");
							e.printStackTrace();
						}
					} else {
						// Lines with fewer than three or more than twelve fields are logged and
						// ignored.
						Log.w(TAG, "Whole Line could not be parsd. Did not have 3 elements. Line: '" + line + "'.");
					}
				}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			// An IOException, including a missing file, ends reading, and the entries parsed so
			// far are returned.
			Log.e(TAG, "Could not read file "+ e.getMessage());
		}
		return priceElements;
	}
    
	@Override
	public void writeElements(List<DataElement> elements, Context context) {
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			if (root.canWrite()){
				File csvfile = new File(root, FILE_NAME);
				FileWriter csvwriter = new FileWriter(csvfile, false);
				BufferedWriter out = new BufferedWriter(csvwriter);
				try {
				for (DataElement de : elements) {
					PriceElement pe = (PriceElement) de;
					out.write(pe.getWriteString());
				}
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not write file "+ e.getMessage());
		}
	}

	@Override
	public DataElement fromCursor(Cursor cur) {
		// A TariffDbAdapter is opened and closed on every call, so converting many rows opens one
		// per row.
		TariffDbAdapter tariffDbAdapter = new TariffDbAdapter(context);
		tariffDbAdapter.open();
		// Column 0 is not read; column k fills the slot of file field k-1. Column 5 is read as a
		// plain int, not the hex text the file uses. Column 10 is a tariff id replaced by its
		// name, and column 12 must hold a TicketType constant name.
		PriceElement priceElement = new PriceElement(cur.getString(1), cur.getFloat(2), cur.getInt(3), cur.getInt(4), cur.getInt(5), cur.getInt(6), cur.getInt(7), cur.getInt(8), cur.getInt(9), tariffDbAdapter.getName(cur.getLong(10)), cur.getInt(11), TicketType.valueOf(cur.getString(12)));
		tariffDbAdapter.close();
		return priceElement;
	}

	@Override
	public String getFileName() {
		return FILE_NAME;
	}

}
