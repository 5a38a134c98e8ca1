/*
 * Shows a screen listing bus stops for a route and returns the chosen bus stop, and optionally one
 * concrete stop at it, to the caller through result extras whose keys are prefixed with START or
 * END. onCreate reads the launch extras, opens the four database adapters, fills allBusStops and
 * builds the list. The filter spinner and the search bar then replace the list contents. In END
 * mode a button starts another instance in START mode so the start bus stop can be changed, and
 * its result is kept in the start fields. The adapters are closed in onStop and on back, and
 * reopened in onRestart.
 */
package com.android.BuergerBus.activities.cashRegister;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.dataStructure.ListCursor;
import com.android.BuergerBus.db.entity.BusStop;
import com.android.BuergerBus.db.entity.Stop;
import com.android.BuergerBus.db.entity.StopBusStop;
import com.android.BuergerBus.listAdapter.BusStopListAdapter;
import com.android.BuergerBus.util.StopUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectBusStopActivity extends Activity {
	
	public static final String SELECT_TYPE = "select_type";
	
	/**
	 * Lets onActivityResult tell the nested start-selection result apart from other results.
	 */
	private final int START_BUSTOP_ACTIVITY_REQUEST_CODE = 1338;
	private BusStopDbAdapter busStopDbAdapter;
	private StopDbAdapter stopDbAdapter;
	private OptionsDbAdapter optionsDbAdapter;
	private RouteDbAdapter routeDbAdapter;
	private SelectType selectType;
	
	/**
	 * These ids default to -1 when the launch intent lacks them; -1 is what the rest of the class
	 * tests for "not given".
	 */
	private long routeId;
	private long currentStopId;
	private long startBusStopId;
	private long startStopId;
	
	/**
	 * The current unfiltered list; the search bar filters from it and restores it when the search
	 * text is emptied.
	 */
	private List<BusStop> allBusStops;
	private ListView listView;
	
	private Button startBusStopButton;
	private TextView searchBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_start_bus_stop);
		// Arguments are read first because the loaders below need routeId; the list view must
		// exist before setupSearchBar, whose listener reads its adapter.
		readArguments(getIntent());
		setupDbAdapters();
		loadBusStops();
		setupListView();
		setupButtons();
		setupSearchBar();
		
		setupBusStopFilterSpinner();
		
		// in case we are selecting an end bus-stop
		setupBusStopButtons();
	}

	private void readArguments(Intent intent) {
		// Keys prefixed with SelectType.START become "STARTstop_id" through the enum's default
		// toString.
		routeId = intent.getLongExtra("route_id", -1L);
		currentStopId = intent.getLongExtra("stop_id", -1L);
		startStopId = intent.getLongExtra(SelectType.START+"stop_id", -1L);
		startBusStopId = getIntent().getLongExtra("busstop_id", -1L);
		// The SELECT_TYPE extra must be "START" or "END"; if it is missing or holds another value,
		// valueOf throws and the screen fails to open.
		selectType = SelectType.valueOf(getIntent().getStringExtra(SELECT_TYPE));
	}
	
	private void setupBusStopButtons() {
		startBusStopButton = (Button)findViewById(R.id.btn_select_start_bus_stop);
		// Without a start bus stop the button is hidden. The nested START instance built by
		// createSelectBusStopActivityIntent is never given "busstop_id", so it always hides the
		// button.
		if(startBusStopId == -1) {
			startBusStopButton.setVisibility(View.GONE);
		} else {
			setStartBusStopButtonText(busStopDbAdapter.getName(startBusStopId));
			startBusStopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivityForResult(createSelectBusStopActivityIntent(), START_BUSTOP_ACTIVITY_REQUEST_CODE);
				}
			});
		}
	}

	@NonNull
	private Intent createSelectBusStopActivityIntent() {
		Intent i = new Intent(SelectBusStopActivity.this, SelectBusStopActivity.class);
		i.putExtra("route_id", routeId);
		i.putExtra("stop_id", currentStopId);
		// The nested instance runs in START mode, so its results come back under the START keys
		// that onActivityResult reads.
		i.putExtra(SELECT_TYPE, SelectType.START.name());
		return i;
	}
	
	private void setStartBusStopButtonText(String busStopName) {
		startBusStopButton.setText("Start: " + busStopName);
	}
	
	private void setupBusStopFilterSpinner() {
		Spinner busStopFilterSpinner = (Spinner)findViewById(R.id.sp_bus_stop_filter);
		busStopFilterSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.bus_stop_filters, R.layout.filter_spinner_item));
		busStopFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				optionsDbAdapter.updateOption("option_select_bus_stop_filter",position);
				// Position 4, and any position above 5, fall to the default branch, which loads
				// every bus stop.
				switch(position) {
					case 0:
						loadBusStopsOrdered(routeId,currentStopId);
						setupListView();
						break;
					case 1:
						loadOnDemandBusStopsOrdered(routeId,currentStopId);
						setupListView();
						break;
					case 2:
						loadBusStopsAlphabetical(routeId);
						setupListView();
						break;
					case 3:
						loadOnDemandBusStopsAlphabetical(routeId);
						setupListView();
						break;
					case 5:
						loadBusStopsNotAssigned();
						setupListView();
						break;
					default:
						loadBusStops();
						setupListView();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		busStopFilterSpinner.setSelection(optionsDbAdapter.getIntOption("option_select_bus_stop_filter"));
	}

	private void loadBusStopsNotAssigned() {
		this.allBusStops = busStopDbAdapter.fetchAllBusStopsNotAssigned();
	}

	private void loadBusStopsAlphabetical(long routeId) {
		List<StopBusStop> stopBusStops = stopDbAdapter.fetchStopsWithRouteOrderedByNameAsList(routeId); 
		allBusStops = new ArrayList<BusStop>();
		// contains keeps each bus stop only once, as judged by BusStop.equals, so a bus stop
		// served several times stays at its first place in the name order.
		for(StopBusStop stopBusStop : stopBusStops) {
			BusStop busStop = stopBusStop.getBusStop();
			if(!allBusStops.contains(busStop))
				allBusStops.add(busStop);
		}
		markOnDemandBusStops(allBusStops, routeId);
	}

	private void loadOnDemandBusStopsAlphabetical(long routeId) {
		List<StopBusStop> stopBusStops = stopDbAdapter.fetchStopsWithRouteOrderedByNameAsList(routeId); 
		allBusStops = new ArrayList<BusStop>();
		for(StopBusStop stopBusStop : stopBusStops) {
			// Keeps a bus stop only if at least one of its route stops is on demand, and still
			// only once.
			if(!allBusStops.contains(stopBusStop.getBusStop()) && stopBusStop.getStop().isOnDemand())
				allBusStops.add(stopBusStop.getBusStop());
		}
		markOnDemandBusStops(allBusStops, routeId);
	}

	private void loadBusStopsOrdered(long routeId, long stopId) {
		allBusStops = new ArrayList<BusStop>();
		// There is no de-duplication here, so a bus stop served twice after the current stop
		// appears twice, and each entry is flagged only by its own stop's on-demand state.
		for(StopBusStop stopBusStop : fetchBusStopsOrdered(routeId, stopId)) {
			stopBusStop.getBusStop().setHasOnDemandStops(stopBusStop.getStop().isOnDemand());
			allBusStops.add(stopBusStop.getBusStop());
		}
	}

	private void loadOnDemandBusStopsOrdered(long routeId, long stopId) {
		allBusStops = new ArrayList<BusStop>();
		for(StopBusStop stopBusStop : fetchBusStopsOrdered(routeId, stopId)) {
			if(stopBusStop.getStop().isOnDemand()) {
				allBusStops.add(stopBusStop.getBusStop());
			}
		}
		// Flags each listed bus stop from all of its stops on the route, not only the stops in the
		// trimmed list.
		markOnDemandBusStops(allBusStops, routeId);
	}
	
	private void loadBusStops() {
		allBusStops = busStopDbAdapter.fetchAllBusStops();
		markOnDemandBusStops(allBusStops, routeId);
	}
	
	private List<StopBusStop> fetchBusStopsOrdered(long routeId, long stopId) {
		List<StopBusStop> stopBusStops = stopDbAdapter.fetchStopsWithRouteOrderedAsList(routeId);
		ListCursor<StopBusStop> stopBusStopsCursor = new ListCursor<StopBusStop>(stopBusStops);
		int cursorPosition = StopUtil.findCurrentStop(stopBusStopsCursor, stopId);
		// The list is cut to start at the current stop. If findCurrentStop gives a negative
		// position such as -1, the cut starts at 0 and the whole route is shown. subList returns a
		// view of the fetched list.
		return stopBusStops.subList(Math.max(cursorPosition,0), stopBusStops.size());
	}
	
	/**
	 * Only ever sets the flag to true and never clears it. It issues one stop query per bus stop.
	 */
	private void markOnDemandBusStops(List<BusStop> allBusStops, long routeId) {
		for(BusStop busStop : allBusStops) {
			List<Stop> stops = stopDbAdapter.fetchAllStopsByBustopAndRoute(busStop.getId(), routeId);
			if(containsOnDemandStop(stops))
				busStop.setHasOnDemandStops(true);
		}
	}
	
	private void setupSearchBar() {
		searchBar = (TextView)findViewById(R.id.et_searchbar);
		searchBar.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				BusStopListAdapter busStopListAdapter = ((BusStopListAdapter) listView.getAdapter());
				// Empty text restores the full list; any other text shows the matches from
				// getFilteredBusStops.
				if(s.toString().equals(""))
					busStopListAdapter.setBusStops(allBusStops);
				else busStopListAdapter.setBusStops(getFilteredBusStops(s.toString()));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled child, such as the nested START instance closed with back, leaves the
		// current start selection unchanged.
		if(resultCode == RESULT_CANCELED) {
			return;
		}
		switch(requestCode) {
			case START_BUSTOP_ACTIVITY_REQUEST_CODE:
				// After a normal click the child returns no stop extra, so updateStartStop resets
				// startStopId to -1. Only a long click with on-demand stops sets it.
				updateStartBusStop(data); 
				updateStartStop(data);
				break;
		}
	}

	private void updateStartStop(Intent data) {
		startStopId = data.getLongExtra(SelectType.START+"stop_id", -1L);
	}

	private void updateStartBusStop(Intent data) {
		startBusStopId = data.getLongExtra(SelectType.START+"busstop_id", -1L);	
		updateStartBusStopButton(startBusStopId);
	}

	private void updateStartBusStopButton(long busStopId) {
		// Reopens the adapter in case onStop closed it while the child screen was in front.
		if(!busStopDbAdapter.isOpen())
			busStopDbAdapter.open();
		setStartBusStopButtonText(busStopDbAdapter.getName(busStopId));
	}
	
	/**
	 * Matching ignores case. Names that start with the needle come first, then names that only
	 * contain it. For example, "ma" puts "Main St" before "Old Mall".
	 */
	private List<BusStop> getFilteredBusStops(String needle) {
		List<BusStop> filteredBusStops = new ArrayList<BusStop>();
		List<BusStop> remainingBusStops = new ArrayList<BusStop>(allBusStops);
		needle = needle.toLowerCase();
		for(BusStop busStop : remainingBusStops) {
			if(busStop.getName().toLowerCase().startsWith(needle)) 
				filteredBusStops.add(busStop);
		}
		// Removing the prefix matches first stops them from being added a second time by the
		// contains pass.
		remainingBusStops.removeAll(filteredBusStops);
		for(BusStop busStop : remainingBusStops) {
			if(busStop.getName().toLowerCase().contains(needle))
				filteredBusStops.add(busStop);
		}
		return filteredBusStops;
	}

	private void setupListView() {
		listView = (ListView)findViewById(R.id.lv_select_start_bus_stop_list);
		// A new adapter is built from allBusStops each time, which also drops any search
		// filtering.
		listView.setAdapter(new BusStopListAdapter(allBusStops));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, final long busStopId) {
				final Intent intent = new Intent();
				putBusStopExtra(intent, busStopId);
				finishOk(intent);
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, final long busStopId) {
				final Intent intent = new Intent();
				final List<Stop> stops = fetchStops(busStopId);
				// There are three outcomes. With no on-demand stop, only the bus stop is returned.
				// With exactly one stop, which must then be on demand, that stop is returned as
				// well. Otherwise the user picks from a dialog that lists every fetched stop, on
				// demand or not.
				if(!containsOnDemandStop(stops)) {
					putBusStopExtra(intent, busStopId);
					Toast.makeText(getApplicationContext(), R.string.no_on_demand_stops, Toast.LENGTH_LONG).show();
					finishOk(intent);
				} else if(stops.size() == 1) {
					putBusStopExtra(intent, busStopId);
					putStopExtra(intent, stops.get(0).getId());
					Toast.makeText(getApplicationContext(), R.string.single_on_demand_stop, Toast.LENGTH_LONG).show();
					finishOk(intent);
				} else {
					final String[] stopTitles = getStopTitles(stops);
					AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					builder.setTitle("Halt auswählen");
					builder.setItems(stopTitles, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int selectedStop) {
							putBusStopExtra(intent, busStopId);
							putStopExtra(intent, stops.get(selectedStop).getId());
							finishOk(intent);
						}
					});
					builder.show();
				}
				// Returning true consumes the long click, so the normal item-click listener does
				// not also finish the screen.
				return true;
			}
		});
	}

	private List<Stop> fetchStops(long busStopId) {
		final List<Stop> stops;
		// This option limits the offered stops to the current route; otherwise stops from all
		// routes at this bus stop are offered.
		if(optionsDbAdapter.getBooleanOption("option_on_demand_stops_show_only_route")) {
			stops = stopDbAdapter.fetchAllStopsByBustopAndRoute(busStopId, routeId);
		} else {
			stops = stopDbAdapter.fetchAllStopsByBustop(busStopId);
		}
		return stops;
	}

	private void finishOk(Intent intent) {
		setResult(RESULT_OK, intent);
		finish();
	}

	private void putBusStopExtra(final Intent intent, final long busStopId) {
		switch(selectType) {
		case END:
			// In END mode the current start is echoed back, so the caller gets both ends in one
			// result.
			intent.putExtra(SelectType.START+"busstop_id", startBusStopId);
			intent.putExtra(SelectType.END+"busstop_id", busStopId);
			break;
		case START:
			intent.putExtra(SelectType.START+"busstop_id", busStopId);
			break;
		}
	}

	private void putStopExtra(Intent intent, long stopId) {
		switch(selectType) {
		case END:
			intent.putExtra(SelectType.START+"stop_id", startStopId);
			intent.putExtra(SelectType.END+"stop_id", stopId);
			break;
		case START:
			intent.putExtra(SelectType.START+"stop_id", stopId);
			break;
		}
	}

	private boolean containsOnDemandStop(final List<Stop> stops) {
		for(Stop stop : stops) {
			if(stop.isOnDemand())
				return true;
		}
		return false;
	}
	
	/**
	 * String.format is used without a Locale, which is why the lint warning is suppressed.
	 */
	@SuppressLint("DefaultLocale")
	private String[] getStopTitles(final List<Stop> stops) {
		List<String> stopTitles = new ArrayList<String>();
		for(Stop stop : stops) {
			String routeName = routeDbAdapter.getRouteName(stop.getRouteId());
			String busStopName = busStopDbAdapter.getName(stop.getBusStopId());
			// For example, route "R1", bus stop "X", hour 7 and minute 5 give "R1 - X - 07:05".
			stopTitles.add(String.format("%s - %s - %02d:%02d",routeName, busStopName, stop.getHour(), stop.getMinute()));
		}
		return stopTitles.toArray(new String[stops.size()]);
	}

	private void setupButtons() {
		Button backButton = (Button)findViewById(R.id.btn_select_start_bus_stop_back);
		backButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		Button cancelSearch = (Button)findViewById(R.id.btn_cancel_search);
		cancelSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text already restores allBusStops through the text watcher.
				// setupListView then also rebuilds the adapter and its listeners.
				searchBar.setText("");
				setupListView();
			}
		});
	}
	
	private void setupDbAdapters() {
		busStopDbAdapter = new BusStopDbAdapter(this).open();
		stopDbAdapter = new StopDbAdapter(this).open();
		optionsDbAdapter = new OptionsDbAdapter(this).open();
		routeDbAdapter = new RouteDbAdapter(this).open();
	}
	
	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		
		// In START mode, back means no selection. In END mode back still succeeds, so a start
		// changed through the nested screen reaches the caller even without an end.
		switch(selectType) {
		case START:
			setResult(RESULT_CANCELED, i);
			break;
		case END:
			/* set startBusStopId (it may have been changed) */
			i.putExtra(SelectType.START + "busstop_id", startBusStopId);
			setResult(RESULT_OK, i);
			break;	
		}
		
		busStopDbAdapter.close();
		stopDbAdapter.close();
		optionsDbAdapter.close();
		routeDbAdapter.close();
		finish();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Closing here pairs with the reopening in onRestart, since the adapters are only created
		// once, in onCreate.
		busStopDbAdapter.close();
		stopDbAdapter.close();
		optionsDbAdapter.close();
		routeDbAdapter.close();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		busStopDbAdapter.open();
		stopDbAdapter.open();
		optionsDbAdapter.open();
		routeDbAdapter.open();
	}
	
	public enum SelectType {
		START,
		END
	}

}
