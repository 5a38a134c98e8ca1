package com.android.BuergerBus;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.BuergerBus.dbAdapter.BusStopDbAdapter;
import com.android.BuergerBus.dbAdapter.DataElement;
import com.android.BuergerBus.dbAdapter.RouteDbAdapter;
import com.android.BuergerBus.dbAdapter.StopDbAdapter;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Maps the routes CSV. A route name line ("===" in columns 0 and 4) is followed by the stop lines
 * of that route, each holding a stop name and up to four times.
 */
public class RouteFileOperations implements FileOperations {

	public static final String FILE_NAME = "buerger_bus_routen.csv";
	private static final String TAG = "RouteFileOperations";

	private static RouteFileOperations instance = null;

	/**
	 * Singleton Pattern
	 */
	private RouteFileOperations() {
	}

	/**
	 * Get instance of RouteFileOperations
	 * 
	 * @return the single instance
	 */
	public static RouteFileOperations getInstance() {
		if (instance == null) {
			instance = new RouteFileOperations();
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
	 * Read all bus stop elements form the route file to a list.
	 * 
	 * @return a list, containing all elements of the route file, cannot be
	 *         null!
	 */
	public static List<DataElement> readRouteElements() {

		// Keeps file order, so stop elements stay right after the route name line they follow.
		List<DataElement> routeElements = new ArrayList<DataElement>();

		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			// The file is read only when the card root is writable; otherwise the empty list is
			// returned.
			if (root.canWrite()) {
				File csvfile = new File(root, FILE_NAME);
				FileReader csvreader = new FileReader(csvfile);
				BufferedReader in = new BufferedReader(csvreader);
				try {

				String line;
				while ((line = in.readLine()) != null) {
					Log.d(TAG, "parsing line: " + line);

					// Besides the defined ";", "," is also accepted as
					// delimiter.
					String[] elements = StringUtil.split(line,
							new char[] { ';', ',' });

					Log.d(TAG, elements.length + "");

					if (elements.length > 0) {
						// Could be route element or route start/end element
						if (isRouteNameElement(elements)) {
							RouteNameElement rne = new RouteNameElement(elements);
							routeElements.add(rne);
						} else {
							RouteElement rel = new RouteElement(elements);
							routeElements.add(rel);
						}
					} else {
						// check if this is an valid route element. Should not
						// happen.
						Log.e(TAG,
								"Line could not be parsed, needs to have at least stop name and weekdays");
					}
				}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not read file " + e.getMessage());
		}

		return routeElements;
	}

	/**
	 * Return true if there are at least 5 elements and the first and fifth
	 * element is "===".
	 * 
	 * @param elements
	 * @return true if the first and fifth element is "===", else false
	 */
	private static boolean isRouteNameElement(String[] elements) {
		// check if this is an route name element.
		return elements.length > 4 && "===".equals(elements[0]) && "===".equals(elements[4]);
	}

	public String getFileName() {
		return FILE_NAME;
	}

	/**
	 * Write elements from a list of RouteElements.
	 */
	public void writeElements(List<DataElement> bgEntrys, Context ctx) {
		// All three adapters are closed before the file is written, since writeElementsReal needs
		// no database access.
		RouteDbAdapter routeAdapter = new RouteDbAdapter(ctx);
		routeAdapter.open();

		BusStopDbAdapter busStopHelper = new BusStopDbAdapter(ctx);
		busStopHelper.open();

		StopDbAdapter stopHelper = new StopDbAdapter(ctx);
		stopHelper.open();

		// First to to some restructuring: We save the times for each
		// stop
		// and create a RouteElement, which shares the same stop name
		// but
		// has only four time values which are written to the
		// routes
		// file
		ArrayList<DataElement> routesAndStops = new ArrayList<DataElement>();

		// For all elements
		for (DataElement de : bgEntrys) {
			// Every element must be a RouteElement; only its id is used.
			int routeId = ((RouteElement) de).getId();

			// create dataelement for route name and weekdays
			routesAndStops.add(createRouteNameWithWeekdays(routeAdapter,
					routeId, ctx));

			// Column 4 of each row goes to fetchBusStop, and columns 1 and 2 form the time.
			Cursor cur = stopHelper.fetchStopsWithRouteOrdered(routeId);
			cur.moveToFirst();
			// stores all times for the respective stops
			LinkedHashMap<String, ArrayList<SimpleTime>> stops = new LinkedHashMap<String, ArrayList<SimpleTime>>();
			// for all stops with the route, generate empty list, add
			// times
			while (!cur.isAfterLast()) {
				Cursor busStopCur = busStopHelper.fetchBusStop(cur.getInt(4));
				String busStopName = busStopCur.getString(1);
				busStopCur.close();
				// Rows with the same bus stop name merge into one list, in cursor order.
				ArrayList<SimpleTime> times = stops.get(busStopName);
				if (times == null) {
					times = new ArrayList<SimpleTime>();
					stops.put(busStopName, times);
				}
				times.add(new SimpleTime(cur.getInt(1), cur.getInt(2)));
				cur.moveToNext();
			}
			cur.close();

			// Expand time elements to 4*n and split them to
			// separate
			// element with 4 values
			for (String stopName : stops.keySet()) {
				// Keys keep their first insertion order, so a route's stop lines follow the route
				// order, always after its name line. Each stop's times are padded to a
				// multiple of four: 6 times get 2 empty ones, giving 8, which is two lines for the
				// same stop name.
				int remainder = stops.get(stopName).size() % 4;
				if (remainder != 0) {
					for (int i = 0; i < 4 - remainder; i++) {
						// expand to 4*n
						stops.get(stopName).add(new SimpleTime(""));
					}
				}
				// add elements with at most the given stopname, but
				// only 4 values
				for (int i = 0; i < stops.get(stopName).size(); i += 4) {
					// i + 3 is always in range because the size is now a multiple of four.
					routesAndStops
							.add(new RouteElement(stopName, stops.get(stopName)
									.get(i), stops.get(stopName).get(i + 1),
									stops.get(stopName).get(i + 2), stops.get(
											stopName).get(i + 3)));
				}
			}
		}
		stopHelper.close();
		busStopHelper.close();
		routeAdapter.close();

		// Then do real writing
		writeElementsReal(routesAndStops);
	}

	private DataElement createRouteNameWithWeekdays(RouteDbAdapter routeAdapter, int routeId, Context ctx) {
		Cursor routeCursor = routeAdapter.fetchRoute(routeId);
		
		// Columns 2 to 8 hold the weekday flags, appended as digits 0 to 6
		String weekdays = "";
		// Example: flags set in columns 2, 4 and 8 give "026"; no flag set gives an empty string.
		for (int i = 2; i <= 8; i++) {
			if (routeCursor.getInt(i) > 0) {
				weekdays += i - 2;
			}
		}

		RouteNameElement rne = new RouteNameElement();
		rne.setName(routeCursor.getString(1));
		rne.setWeekdays(weekdays);

		routeCursor.close();
		
		return rne;
	}

	/**
	 * Write elements from list of RouteElements to the csv file.
	 * 
	 * @param bgEntrys
	 */
	public void writeElementsReal(List<DataElement> bgEntrys) {
		try {
			File root = new File(ExternalSDCard.getRemovableSDCardPath());
			// When the card root is not writable, nothing is written and nothing is logged.
			if (root.canWrite()) {
				File csvfile = new File(root, FILE_NAME);
				// false truncates, so the file is rebuilt entirely from bgEntrys, which may hold
				// any DataElement type.
				FileWriter csvwriter = new FileWriter(csvfile, false);
				BufferedWriter out = new BufferedWriter(csvwriter);
				try {
				for (DataElement de : bgEntrys) {
					out.write(de.getWriteString());
				}
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not write file " + e.getMessage());
		}
	}

	/**
	 * Create an RouteElement from a database cursor
	 */
	public DataElement fromCursor(Cursor cur) {
		// The element starts with four empty times; writeElements collects the real times from the
		// stop tables.
		DataElement de = new RouteElement(cur.getInt(0), // Column 0 of route
															// id
				cur.getString(1)); // Column 1 of route name
		return de;
	}
}
