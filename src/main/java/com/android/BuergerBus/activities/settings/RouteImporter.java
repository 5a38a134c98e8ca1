/*
 * Fills the database with routes and their timed stops from a route file, then links routes to
 * prices from a route-price file. importRoutesCsv opens five database adapters and can first clear
 * routes, stops and route-price links. It then walks the route elements in order. A
 * RouteNameElement selects or creates the current route, and each later element adds one stop row
 * for each non-empty time it holds. For every stop, the key "<route>;<stop>;<HHMM>" is looked up
 * in two maps that give the audio file name and the on-demand value. Bus stop names that are not
 * found are gathered and shown in an AlertDialog, so the Context passed in must be able to host a
 * dialog.
 */
package com.android.BuergerBus.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.android.BuergerBus.db.DataElement;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.PriceDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.RoutePriceDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.fileOperations.AudioFileOperations;
import com.android.BuergerBus.fileOperations.OnDemandFileOperations;
import com.android.BuergerBus.fileOperations.RouteFileOperations;
import com.android.BuergerBus.fileOperations.RoutePriceFileOperations;
import com.android.BuergerBus.fileOperations.elements.RouteElement;
import com.android.BuergerBus.fileOperations.elements.RouteNameElement;
import com.android.BuergerBus.fileOperations.elements.RoutePriceElement;
import com.android.BuergerBus.util.SimpleTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Importiert BuergerBus-Routen und Preise. */
public class RouteImporter
{
	private static final String TAG = "RouteImporter";

	private final Context context;

	/**
	 * Chooses whether routes, stops and route-price links are wiped before the import; bus stops
	 * and prices stay in place either way.
	 */
	public enum Delete
	{
		DELETE_BEFORE_IMPORT,
		DO_NOT_DELETE_BEFORE_IMPORT,
	}

	public RouteImporter(Context context) {
		this.context = context;
	}

	/**
	 * Importiert Routen mit ihren Haltestellen aus einer CSV-Datei
	 * @return Anzahl importierter Routen
	 */
	public int importRoutesCsv(Delete delete) {
		// Only routes created by this import are counted, so a name that already exists adds stops
		// but does not raise the returned count; importCounterStops counts every stop row written.
		int importCounterRoutes = 0;
		int importCounterStops = 0;
		// Stays -1 until a route name element has been handled, so stop elements that come before
		// the first route name are skipped.
		long currentRouteRowId = -1;
		// Holds the route name used to build the audio and on-demand lookup keys for the stops
		// that follow.
		String currentRouteName = "";

		ArrayList<String> missingBusStops = new ArrayList<String>();

		// Audiodatei-Liste:
		// <Route>;<Haltestelle>;<HHMM> --> Audiodatei
		Map<String, String> audioFiles;

		// Bedarfshalte-Liste:
		// <Route>;<Haltestelle>;<HHMM> --> Bedarfshalt-Wert
		Map<String, String> onDemandStops;

		// Die Datenbankadapter
		RouteDbAdapter routeDbAdapter = new RouteDbAdapter(context).open();
		StopDbAdapter stopDbAdapter = new StopDbAdapter(context).open();
		BusStopDbAdapter busStopDbAdapter = new BusStopDbAdapter(context).open();
		RoutePriceDbAdapter routePriceDbAdapter = new RoutePriceDbAdapter(context).open();
		PriceDbAdapter priceDbAdapter = new PriceDbAdapter(context).open();

		// Deletion runs before any file is read, so with DELETE_BEFORE_IMPORT the old routes are
		// gone even if the files yield nothing.
		if(delete == Delete.DELETE_BEFORE_IMPORT) {
			Log.d(TAG, "Benutzer will Daten ersetzen, lösche alle Routen.");
			routeDbAdapter.deleteAllRoutes();
			stopDbAdapter.deleteAllStops();
			routePriceDbAdapter.deleteAll();
		}

		List<DataElement> routeElements = RouteFileOperations.readRouteElements();
		audioFiles = AudioFileOperations.readAudioFiles();
		onDemandStops = OnDemandFileOperations.readOnDemandStops();

		for(DataElement dataElement : routeElements)
		{
			if(dataElement instanceof RouteNameElement)
			{
				RouteNameElement rne = (RouteNameElement) dataElement;
				Log.d(TAG, "Neue Route startet: " + rne.getName());
				// A return of -1 means no route with this name exists yet.
				currentRouteRowId = routeDbAdapter.getRowIdByName(rne.getName());

				Log.d(TAG, "currentRouteRowId = " + currentRouteRowId);

				// The seven day flags are passed as indexes 0 to 6; the counter and the name are
				// updated only when createRoute returns a positive row id.
				if(currentRouteRowId == -1) {
					// Route ist neu --> anlegen
					if((currentRouteRowId = routeDbAdapter.createRoute(rne.getName(),
							rne.isDayActive(0), rne.isDayActive(1), rne.isDayActive(2), rne.isDayActive(3),
							rne.isDayActive(4), rne.isDayActive(5), rne.isDayActive(6)
					)) > 0) {
						importCounterRoutes++;
						Log.d(TAG, "Neue Route erzeugt: " + rne.getName());
						currentRouteName = rne.getName();
					}
				}
				else {
					// An existing route keeps its stored day flags, and the new stops are added to
					// any stops it already has unless they were deleted before the import.
					currentRouteName = routeDbAdapter.getRouteName(currentRouteRowId);
					// Route ist nicht neu --> existierende verwenden
				}
			}
			else if(currentRouteRowId != -1)
			{
				// Any element that is not a route name is treated as a stop element of the current
				// route.
				RouteElement routeElement = (RouteElement) dataElement;
				String busStopName = routeElement.getName();
				Log.d(TAG, "Neuer Halt zur aktuellen Route hinzugefügt: " + busStopName);
				long busStopRowId = busStopDbAdapter.getRowIdByName(busStopName);

				if(busStopRowId != -1)
				{
					ArrayList<SimpleTime> times = routeElement.getTimes();

					// Each non-empty time becomes its own stop row, so a stop element with the
					// times 07:15, an empty time and 09:15 writes two rows.
					for(SimpleTime t : times)
					{
						if(!t.isEmpty())
						{
							String audioFile = extractAudioFileName(audioFiles, currentRouteName, busStopName, t);
							int onDemandStop = isOnDemandStop(onDemandStops, currentRouteName, busStopName, t);

							stopDbAdapter.createStop(t.getHours(), t.getMinutes(),
									currentRouteRowId, busStopRowId, audioFile, onDemandStop
							);

							importCounterStops++;
						}
					}
				}
				else {
					Log.e(TAG, "Haltestelle existiert nicht: " + busStopName);
					// A name is added once for each element that uses it, so the dialog can list
					// the same stop more than once.
					missingBusStops.add(busStopName);
				}
			}
		}

		// The dialog only reports the problem; the import of the stops that were found and of the
		// prices still goes on.
		if(missingBusStops.size() > 0) {
			// Haltestellen waren fehlerhaft, User muss informiert werden
			AlertDialog.Builder alertBusStopMissing = new AlertDialog.Builder(context);
			alertBusStopMissing.setTitle("Import-Fehler");
			alertBusStopMissing.setMessage("In Routen verwendete Haltestellen existieren nicht: \n"
					+ missingBusStops.toString() + "\n Importierte Routen sind ggf. unvollständig!");
			alertBusStopMissing.setPositiveButton("OK", null);
			alertBusStopMissing.show();
		}

		// Runs after the route loop so that routes created here can be resolved by name, and
		// before the adapters it borrows are closed.
		importRoutePricesCsv(routeDbAdapter, routePriceDbAdapter, priceDbAdapter);


		// Datenbankadapter freigeben
		priceDbAdapter.close();
		routePriceDbAdapter.close();
		routeDbAdapter.close();
		stopDbAdapter.close();
		busStopDbAdapter.close();
		
		Log.i(TAG, importCounterRoutes + " Routen mit " + importCounterStops + " Halten hinzugefügt.");
		return importCounterRoutes;
	}
	
	/**
	 * Importiert die Routenpreise.
	 * Voraussetzung: Routen und Tarifzonenpreise sind bereits importiert!
	 */
	public static void importRoutePricesCsv(RouteDbAdapter routeDbAdapter, RoutePriceDbAdapter routePriceDbAdapter, PriceDbAdapter priceDbAdapter) {
		// Pairs whose route or price name cannot be resolved are logged and skipped, with no count
		// or error returned; each resolved pair creates one link row.
		List<DataElement> routePrices = RoutePriceFileOperations.readRoutePriceElements();
		for(DataElement de : routePrices) {
			RoutePriceElement rpe = (RoutePriceElement) de;
			int routeRowId = routeDbAdapter.getRowIdByName(rpe.getRouteName());
			int priceRowId = priceDbAdapter.getRowIdByName(rpe.getPriceName());
			if(routeRowId == -1 || priceRowId == -1) {
				Log.e(TAG, "Route oder Preis existiert nicht: " + rpe.getRouteName() + ";" + rpe.getPriceName());
				continue;
			}
			routePriceDbAdapter.createRoutePrice(routeRowId, priceRowId);
		}
	}

	/**
	 * Sucht in onDemandStops eine Zeile, deren Strings mit den Attributen übereinstimmen
	 * @param onDemandStops     Bedarfshalte-Einträge
	 * @param routeName
	 * @param busStopName
	 * @param t Zusammen die Strings identifizieren die Haltestelle.
	 * @return  Der zugehörige Bedarfshalt-Wert oder 0.
	 */
	private int isOnDemandStop(Map<String, String> onDemandStops, String routeName, String busStopName, SimpleTime t) {
		// For example, route "A", stop "Markt" and time 0715 give the key "A;Markt;0715".
		String onDemandStop = onDemandStops.get(routeName + ";" + busStopName + ";" + t.getHHMM());
		if(onDemandStop == null) {
			Log.d(TAG, String.format("Kein Bedarfshalt-Eintrag gefunden für: %s;%s;%s",
					routeName, busStopName, t.getHHMM()));
			return 0;
		}

		// A value that is not a number gives 0, the same as a missing entry.
		try {
			return Integer.parseInt(onDemandStop);
		}
		catch(NumberFormatException nfe) {
			Log.d(TAG, String.format("Konnte Bedarfshaltestelle nicht parsen: %s", nfe));
		}

		return 0;
	}

	/**
	 * Sucht in audioFiles eine Zeile, deren Strings mit den Attributen übereinstimmen
	 * @param audioFiles    Audioansage-Einträge
	 * @param routeName
	 * @param busStopName
	 * @param t Zusammen die Strings identifizieren die Haltestelle.
	 * @return  Der zugehörige Audiodateiname oder "".
	 */
	private String extractAudioFileName(Map<String, String> audioFiles, String routeName, String busStopName, SimpleTime t)
	{
		// A missing entry yields "", so the stop is stored with an empty audio name instead of
		// null.
		String audioFile = audioFiles.get(routeName + ";" + busStopName + ";" + t.getHHMM());
		if(audioFile == null) {
			return "";
		}

		return audioFile;
	}
}
