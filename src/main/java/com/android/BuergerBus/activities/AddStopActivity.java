package com.android.BuergerBus.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.RouteOnDemandStopDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.adapter.TmpOnDemandStopDbAdapter;
import com.android.BuergerBus.db.entity.BusStop;
import com.android.BuergerBus.db.entity.Stop;
import com.android.BuergerBus.onDemandStops.rest.OnDemandStopService;
import com.android.BuergerBus.onDemandStops.rest.model.RegisteredOnDemandStopDto;
import com.android.BuergerBus.openStreetMap.rest.RequestRouteService;
import com.android.BuergerBus.openStreetMap.rest.RestClient;
import com.android.BuergerBus.openStreetMap.rest.model.OsrmDto;
import com.android.BuergerBus.util.SerialNumberUtil;
import com.android.BuergerBus.viewbinder.HighlightedStopViewBinder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for adding on-demand stops to one route, and for removing them again. It shows the
 * route's stops as a list and the on-demand bus stops offered for that route in a spinner. Added
 * or removed stop ids go back to the caller in returnIntent under "ADDED_STOP_ID" or
 * "DELETED_STOP_ID".
 */
public class AddStopActivity extends GPSListActivity {

	private BusStopDbAdapter mBusStopHelper;
	private StopDbAdapter mStopHelper;
	private OptionsDbAdapter mOptionsHelper;
	private TmpOnDemandStopDbAdapter mTmpOnDemandStopHelper;
	private DriverDbAdapter mDriverHelper;
	private RouteDbAdapter mRouteHelper;
	private RouteOnDemandStopDbAdapter mRouteOnDemandStopHelper;

	private Date currentTime;
	private String apiKey;
	private long mRouteId;
	private String mRouteName;
	private String mDriverName;
	private String url;
	private long addedStopId;

	private Intent returnIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetching routeId-Extra from Intent
		mRouteId = getIntent().getLongExtra("route_id", -1);
		long mDriverId = getIntent().getLongExtra("driver_id", -1);

		// Report closable objects that are never closed
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder(StrictMode.getVmPolicy()).detectLeakedClosableObjects()
				.build());

		// Setting up layout
		setContentView(R.layout.add_stop);
		// SerialNumberUtil is closed as soon as the company name is read for the title.
		SerialNumberUtil snu = new SerialNumberUtil(this);
		setTitle(getTitle() + " - " + snu.getCompanyName());
		snu.close();

		// Setting a default return Intent, if no other is defined
		returnIntent = new Intent();

		// Fetch current time to check the minimum notice period for new stops
		currentTime = Calendar.getInstance().getTime();

		// Setting up the helpers
		mBusStopHelper = new BusStopDbAdapter(this);
		mStopHelper = new StopDbAdapter(this);
		mOptionsHelper = new OptionsDbAdapter(this);
		mTmpOnDemandStopHelper = new TmpOnDemandStopDbAdapter(this);
		mDriverHelper = new DriverDbAdapter(this);
		mRouteHelper = new RouteDbAdapter(this);
		mRouteOnDemandStopHelper = new RouteOnDemandStopDbAdapter(this);

		openDb();

		// URL and API Key
		url = mOptionsHelper.getStringOption("option_server_url");
		Log.d("URL UPLOAD:", url);
		apiKey = mOptionsHelper.getStringOption("option_api_key");

		// Driver and Route Names
		mDriverName = mDriverHelper.getFullName(mDriverId);
		mRouteName = mRouteHelper.getRouteName(mRouteId);

		setupBackButton();

		// Creating the data to display stops that can be added from
		List<String> onDemandStopNames = mRouteOnDemandStopHelper.fetchAllNamesFromRoute(mRouteName);
		Cursor onDemandStopsCursor = mBusStopHelper.fetchWithNamesOrdered(onDemandStopNames);

		// Displaying the data
		String[] fromColumnsSpinner = new String[]{"name"};
		int[] toViewsSpinner = new int[]{R.id.bus_stop_name};
		SimpleCursorAdapter mSpinnerAdapter = new SimpleCursorAdapter(this, R.layout.large_text_spinner_item_yellow,
			onDemandStopsCursor, fromColumnsSpinner, toViewsSpinner, 0);
		final Spinner onDemandStopSpinner = findViewById(R.id.add_stop_spinner);
		onDemandStopSpinner.setAdapter(mSpinnerAdapter);

		// Registering to the context menu
		fillData();
		this.getListView().setOnCreateContextMenuListener(this);

		// Finding a suiting time
		final TimePicker timePicker = findViewById(R.id.timePicker);
		final TextView textView = findViewById(R.id.timePickerTextView);
		timePicker.setIs24HourView(true);

		// Creating a function to perform actions if the spinner selected item changes
		// Initialising arrays which are accessible via lambdas
		if (!mSpinnerAdapter.isEmpty()) {
			// Without on-demand stops for this route, neither the time picker listener nor the
			// button listener is attached, so picking a time or pressing add does nothing. The
			// spinner cursor is read by column index: 0 id, 1 name, 2 latitude, 3 longitude.
			final Cursor[] selectedStop = {mSpinnerAdapter.getCursor()};
			final float[] selectedStopLatitude = {selectedStop[0].getFloat(2)};
			final float[] selectedStopLongitude = {selectedStop[0].getFloat(3)};

			AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					selectedStop[0] = (Cursor) mSpinnerAdapter.getItem(position);
					selectedStopLatitude[0] = selectedStop[0].getFloat(2);
					selectedStopLongitude[0] = selectedStop[0].getFloat(3);

					// Empties the text field when another spinner item is selected
					textView.setText("");
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			};

			// Applying the listener
			onDemandStopSpinner.setOnItemSelectedListener(onItemSelectedListener);

			// Setting up the http service
			final RequestRouteService requestRouteService = new RestClient().getRequestRouteService();

			// Setting up arrays to store the times for the next and previous stops
			final String[] newPreviousHour = new String[1];
			final String[] newPreviousMinute = new String[1];
			final String[] newNextHour = new String[1];
			final String[] newNextMinute = new String[1];

			// Changing the timePicker text when the time of it changes
			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				// Storing the estimated time
				private int previousEstimatedDuration;
				private int nextEstimatedDuration;
				// The coordinates that the two durations were answered for
				private String durationsFor;

				@Override
				public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
					// Opened again on every change because each earlier exit path ends with
					// closeDb.
					openDb();

					// Stop does already exist at that time
					if (mStopHelper.stopExistsInRoute(mRouteId, hour, minute)) {
						textView.setText("Es existiert bereits ein Halt um diese Zeit!");
						return;
					} else {
						// Gets the coordinates of Previous and Next stop and stores them
						Stop previousStop = mStopHelper.fetchPreviousStop(mRouteId, hour, minute);
						Stop nextStop = mStopHelper.fetchNextStop(mRouteId, hour, minute);

						// Checking for null when trying to add a stop before or after route
						if (previousStop == null) {
							textView.setText("Es gibt keinen vorherigen Halt");
							closeDb();
							return;
						} else if (nextStop == null) {
							textView.setText("Es gibt keinen nächsten Halt");
							closeDb();
							return;
						}

						BusStop previousBusstop = mBusStopHelper.fetchBusStop(previousStop.getBusStopId());
						BusStop nextBusstop = mBusStopHelper.fetchBusStop(nextStop.getBusStopId());

						// A gap from "Routenende" to "Routenstart" lies between two runs of the
						// route and counts as a break. These bus stop names are matched literally.
						if (Objects.equals(previousBusstop.getName(), "Routenende")
								&& Objects.equals(nextBusstop.getName(), "Routenstart")) {
							textView.setText("Ausgewählte Uhrzeit liegt in einer Pause");
							closeDb();
							return;
						}

						// Putting coordinates together to get string with Lon and Lat
						String previousCoordinates = String.valueOf(previousBusstop.getLongitude()) + ","
								+ previousBusstop.getLatitude() + ";" + selectedStopLongitude[0] + ","
								+ selectedStopLatitude[0];

						String nextCoordinates = String.valueOf(nextBusstop.getLongitude()) + ","
								+ nextBusstop.getLatitude() + ";" + selectedStopLongitude[0] + ","
								+ selectedStopLatitude[0];
						final String coordinates = previousCoordinates + ";" + nextCoordinates;
						final int[] answers = {0};

						// Calling to OSRM API to store the estimated route duration
						try {
							requestRouteService.getRoute(previousCoordinates,
									"YOUR_OSRM_API_KEY")
									.enqueue(new Callback<OsrmDto>() {
										@Override
										public void onResponse(Call<OsrmDto> call, Response<OsrmDto> response) {
											Log.d("URL ADRESSE", String.valueOf(call.request().url()));
											if (response.body() != null) {
												// Only the first route's duration is kept. It is
												// stored in the listener field and used by the time
												// arithmetic below.
												previousEstimatedDuration = (int) response.body().getDuration(0);
												if (++answers[0] == 2 && !coordinates.equals(durationsFor)) {
													durationsFor = coordinates;
													onTimeChanged(timePicker, timePicker.getHour(), timePicker.getMinute());
												}
											} else {
												Toast.makeText(AddStopActivity.this, "Keine Antwort vom Server erhalten", Toast.LENGTH_SHORT).show();
											}
										}

										@Override
										public void onFailure(Call<OsrmDto> call, Throwable t) {
											Log.d("ERROR", Objects.requireNonNull(t.toString()));
										}
									});
						} catch (Exception e) {
							textView.setText("Keine Netzwerkverbindung zu OpenStreetMap. Routenberechnung fehlgeschlagen.");
							closeDb();
							return;
						}


						// Calling to OSRM API to store the estimated route duration
						try {
							requestRouteService.getRoute(nextCoordinates,
									"YOUR_OSRM_API_KEY")
									.enqueue(new Callback<OsrmDto>() {
										@Override
										public void onResponse(Call<OsrmDto> call, Response<OsrmDto> response) {
											if (response.body() != null) {
												nextEstimatedDuration = (int) response.body().getDuration(0);
												if (++answers[0] == 2 && !coordinates.equals(durationsFor)) {
													durationsFor = coordinates;
													onTimeChanged(timePicker, timePicker.getHour(), timePicker.getMinute());
												}
											} else {
												Toast.makeText(AddStopActivity.this, "Keine Antwort vom Server erhalten", Toast.LENGTH_SHORT).show();
											}
										}

										@Override
										public void onFailure(Call<OsrmDto> call, Throwable t) {
											Log.d("ERROR", Objects.requireNonNull(t.toString()));
										}
									});
						} catch (Exception e) {
							textView.setText("Keine Netzwerkverbindung zu OpenStreetMap. Routenberechnung fehlgeschlagen.");
							closeDb();
							return;
						}

						// The window needs both durations for these stops. Until OSRM has answered for
						// both, none is shown; their answers then compute it again for the picked time.
						if (!coordinates.equals(durationsFor)) {
							textView.setText("");
							newPreviousHour[0] = null;
							closeDb();
							return;
						}

						// The OSRM duration in seconds is cut down to whole minutes by integer
						// division, so 150 becomes 2. The previous stop's minutes of the day plus
						// this gives the earliest departure: 8:50 plus 2 gives 532, shown as "08"
						// and "52".
						int newPreviousEstimatedDuration = Math.round(previousEstimatedDuration / 60);
						int previousStopTime = previousStop.getHour() * 60 + previousStop.getMinute();
						int newPreviousTime = previousStopTime + newPreviousEstimatedDuration;

						newPreviousHour[0] = String.valueOf(Math.floorDiv(newPreviousTime, 60));
						newPreviousMinute[0] = String.valueOf(newPreviousTime % 60);

						// Pads single digits so the window reads as HH:MM, for example 9 becomes
						// "09". The click handler parses these strings back to ints.
						newPreviousHour[0] = (Integer.parseInt(newPreviousHour[0]) < 10) ? "0" + newPreviousHour[0] : newPreviousHour[0];
						newPreviousMinute[0] = (Integer.parseInt(newPreviousMinute[0]) < 10) ? "0" + newPreviousMinute[0] : newPreviousMinute[0];

						int newNextEstimatedDuration = Math.round(nextEstimatedDuration / 60);
						int nextStopTime = nextStop.getHour() * 60 + nextStop.getMinute();
						// Subtracting the drive to the next stop gives the latest arrival that
						// still reaches it on time.
						int newNextTime = nextStopTime - newNextEstimatedDuration;

						newNextHour[0] = String.valueOf(Math.floorDiv(newNextTime, 60));
						newNextMinute[0] = String.valueOf(newNextTime % 60);

						newNextHour[0] = (Integer.parseInt(newNextHour[0]) < 10) ? "0" + newNextHour[0] : newNextHour[0];
						newNextMinute[0] = (Integer.parseInt(newNextMinute[0]) < 10) ? "0" + newNextMinute[0] : newNextMinute[0];

						// Ends if the sum of both estimated durations, taken from previous and next stop, are greater than the timeslot
						if (newPreviousTime > newNextTime) {
							String displayedText = String.format("Kein Halt zwischen \"%s\" und \"%s\" mehr möglich!",
									previousBusstop.getName(), nextBusstop.getName());
							textView.setText(displayedText);
							closeDb();
							return;
						}

						// A "Routenstart" before the picked time means a break comes first, so
						// only the arrival limit is shown. A "Routenende" after it means only the
						// departure limit applies.
						if (Objects.equals(previousBusstop.getName(), "Routenstart")) {
							String displayedText = String.format("Vorheriger Halt: Pause\n" +
											"Nächster Halt: \"%s\" um %s\nAnkunftszeit bis %s:%s",
									nextBusstop.getName(), nextStop.getFormattedTime(), newNextHour[0], newNextMinute[0]);
							textView.setText(displayedText);
							closeDb();
							return;
						} else if (Objects.equals(nextBusstop.getName(), "Routenende")) {
							String displayedText = String.format("Vorheriger Halt: \"%s\" um %s\nAbfahrtszeit ab %s:%s\n" +
											"Nächster Halt: Pause.",
									previousBusstop.getName(), previousStop.getFormattedTime(), newPreviousHour[0], newPreviousMinute[0]);
							textView.setText(displayedText);
							closeDb();
							return;
						}

						// Preparing the displayed text and displaying it in the timePickerTextView
						String displayedText = String.format("Vorheriger Halt: \"%s\" um %s" +
										"\nAbfahrtszeit ab %s:%s\nNächster Halt: \"%s\" um %s\nAnkunftszeit bis %s:%s",
								previousBusstop.getName(), previousStop.getFormattedTime(), newPreviousHour[0], newPreviousMinute[0],
								nextBusstop.getName(), nextStop.getFormattedTime(), newNextHour[0], newNextMinute[0]);

						textView.setText(displayedText);
					}

					closeDb();
				}
			});

			// Get the add_stop button
			final Button addStopButton = findViewById(R.id.btn_add_stop);

			// Perform actions based on the timePicker
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openDb();

					// Preparing the comparing values
					int currentHourInMinutes = currentTime.getHours() * 60;
					int currentTotalMinutes = currentTime.getMinutes() + currentHourInMinutes;

					int pickerHourInMinutes = timePicker.getCurrentHour() * 60;
					int timePickerTotalMinutes = timePicker.getCurrentMinute() + pickerHourInMinutes;

					// The notice period comes from the hour and minute options. For example, 1
					// hour and 30 minutes gives 90.
					int optionHoursInMinutes = mOptionsHelper.getIntOption("option_hours_before") * 60;
					int minimumDifference = mOptionsHelper.getIntOption("option_minutes_before")
							+ optionHoursInMinutes;

					// Gets the onDemandStopService, if the URL is not valid aborts execution
					OnDemandStopService onDemandStopService;
					try {
						onDemandStopService = new com.android.BuergerBus.onDemandStops.rest.RestClient(url)
								.getOnDemandStopService();
					} catch (Exception e) {
						Toast.makeText(AddStopActivity.this, "Ungültige URL. Bitte prüfen Sie die Netzwerkeinstellungen",
								Toast.LENGTH_LONG).show();
						closeDb();
						return;
					}

					// Stop does already exist at that time
					if (mStopHelper.stopExistsInRoute(mRouteId, timePicker.getCurrentHour(),
							timePicker.getCurrentMinute())) {
						Toast.makeText(AddStopActivity.this, "Es existiert bereits ein Halt um diese Zeit!",
								Toast.LENGTH_LONG).show();
						closeDb();
						return;
					}

					// Check if input is valid
					// Getting coordinates again to check if stop is placed before next stop and after previous stop
					Stop previousStop = mStopHelper.fetchPreviousStop(mRouteId, timePicker.getHour(), timePicker.getMinute());
					Stop nextStop = mStopHelper.fetchNextStop(mRouteId, timePicker.getHour(), timePicker.getMinute());

					if (previousStop == null || nextStop == null) {
						Toast.makeText(AddStopActivity.this, "Halt kann an dieser Stelle nicht eingefügt werden.",
								Toast.LENGTH_LONG).show();
						closeDb();
						return;
					}

					// Checking if people try to add an ondemand-stop in break
					BusStop previousBusstop = mBusStopHelper.fetchBusStop(previousStop.getBusStopId());
					BusStop nextBusstop = mBusStopHelper.fetchBusStop(nextStop.getBusStopId());

					if (Objects.equals(previousBusstop.getName(), "Routenende")
							&& Objects.equals(nextBusstop.getName(), "Routenstart")) {
						Toast.makeText(AddStopActivity.this, "Halt darf nicht in einer Pause liegen",
								Toast.LENGTH_LONG).show();
						closeDb();
						return;
					}

					// Checking the newEstimatedTimes as well as timePicker values to make sure time is valid
					if (newPreviousMinute[0] == null || newPreviousHour[0] == null) {
						closeDb();
						return;
					}

					int previousMinute = Integer.parseInt(newPreviousMinute[0]);
					int previousHour = Integer.parseInt(newPreviousHour[0]);
					int totalPreviousTime = previousHour * 60 + previousMinute;

					// The picked time must lie inside the window computed for the last time
					// change. The comparison uses minutes of the day.
					if (timePickerTotalMinutes < totalPreviousTime) {
						Toast.makeText(AddStopActivity.this, "Halt liegt vor vorgegebener Abfahrtszeit",
								Toast.LENGTH_LONG).show();
						return;
					}

					int nextMinute = Integer.parseInt(newNextMinute[0]);
					int nextHour = Integer.parseInt(newNextHour[0]);
					int totalNextTime = nextHour * 60 + nextMinute;

					if (timePickerTotalMinutes > totalNextTime) {
						Toast.makeText(AddStopActivity.this, "Halt liegt nach vorgegebener Ankunftszeit",
								Toast.LENGTH_LONG).show();
						return;
					}

					// Checking if input is affected by the minimumDifference
					if ((timePickerTotalMinutes - currentTotalMinutes) >= minimumDifference) {
						// Binding the spinner's rows moves its cursor, so it is put back on the selection
						selectedStop[0].moveToPosition(onDemandStopSpinner.getSelectedItemPosition());
						// Adds new ondemand-stop if all conditions are met
						addedStopId = mStopHelper.createStop(timePicker.getCurrentHour(), timePicker.getCurrentMinute(),
								mRouteId, selectedStop[0].getInt(0), "", 1, "",
								1, "");
						RegisteredOnDemandStopDto registeredOnDemandStopDto = new RegisteredOnDemandStopDto(1,
								selectedStop[0].getString(1), mRouteName, timePicker.getCurrentHour(),
								timePicker.getCurrentMinute(), mDriverName);

						// Tries to call the service if there is a response
						try {
							onDemandStopService.uploadOnDemandStop(apiKey, registeredOnDemandStopDto)
								.enqueue(new Callback<RegisteredOnDemandStopDto>() {
									@Override
									public void onResponse(Call<RegisteredOnDemandStopDto> call, Response<RegisteredOnDemandStopDto> response) {
										Log.d("RESPONSE", response.message());
										if (response.isSuccessful()) {
											Toast.makeText(AddStopActivity.this, R.string.successful_upload,
													Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(AddStopActivity.this, R.string.failed_upload,
													Toast.LENGTH_LONG).show();
										}
									}

									@Override
									public void onFailure(Call<RegisteredOnDemandStopDto> call, Throwable t) {
										Log.d("FAILURE", Objects.requireNonNull(t.getMessage()));
									}
								});
						} catch (Exception e) {
							// No internet connection -> only show a message
							Toast.makeText(AddStopActivity.this, "Es konnte keine Verbindung zum Server " +
									"hergestellt werden", Toast.LENGTH_LONG).show();
						}

						mTmpOnDemandStopHelper.bookOnTablet(addedStopId);

						// Sets the added stop id in the return intent
						returnIntent.putExtra("ADDED_STOP_ID", addedStopId);
						setResult(RESULT_OK, returnIntent);

						// Rebuilds the list adapter to display the added onDemandStop
						fillData();
					} else {
						Toast.makeText(AddStopActivity.this, "Halt muss mindestens " + minimumDifference
								+ " Minuten vorher angemeldet werden", Toast.LENGTH_LONG).show();
					}

					closeDb();
				}
			};

			// Apply the listener
			addStopButton.setOnClickListener(onClickListener);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Setup the context menu depending on if it is an on-demand-stop
		if (v.getId() == android.R.id.list) {
			// Only rows whose "on_demand" column is 1 get the remove item. Its id 1 is the case
			// handled in onContextItemSelected.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
			if (cursor.getInt(cursor.getColumnIndex("on_demand")) == 1)
				menu.add(0, 1, 0, "Halt entfernen");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only the stop and bus stop helpers are needed here, so only these two are opened, not
		// the full set.
		mStopHelper.open();
		mBusStopHelper.open();

		// Gets the selected stopId, returns if stop is null
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		long deleteId = info.id;
		Cursor stopCursor = mStopHelper.fetchStopCursor(deleteId);

		if (stopCursor == null || !stopCursor.moveToFirst()) {
			mStopHelper.close();
			return super.onContextItemSelected(item);
		}

		// Preparing the busstop name
		int hour = stopCursor.getInt(1);
		int minute = stopCursor.getInt(2);
		long busstopId = stopCursor.getLong(4);
		String busstopName = mBusStopHelper.getName(busstopId);

		// Closed before the switch so every return path below is free of this cursor.
		stopCursor.close();

		switch(item.getItemId()) {
			case 1:
				// Gets the onDemandStopService, if the URL is not valid aborts execution
				OnDemandStopService onDemandStopService = null;
				try {
					onDemandStopService = new com.android.BuergerBus.onDemandStops.rest.RestClient(url)
							.getOnDemandStopService();
				} catch (Exception e) {
					Toast.makeText(this, "Ungültige URL. Bitte prüfen Sie die Netzwerkeinstellungen",
							Toast.LENGTH_LONG).show();
					mBusStopHelper.close();
					mStopHelper.close();
					return false;
				}

				// Delete the onDemandStop and uploads it if deleting is possible
				try {
					onDemandStopService.deleteOnDemandStop(apiKey, mRouteName, busstopName, hour, minute)
						.enqueue(new Callback<Void>() {
							@Override
							public void onResponse(Call<Void> call, Response<Void> response) {
								Log.d("RESPONSE", response.message());
								if (response.isSuccessful()) {
									Toast.makeText(AddStopActivity.this, "Bedarfshalt erfolgreich gelöscht.",
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(AddStopActivity.this, "Es gab einen Fehler beim Hochladen " +
											"der Änderung.", Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onFailure(Call<Void> call, Throwable t) {
								Log.d("FAILURE", Objects.requireNonNull(t.getMessage()));
							}
						});
				} catch (Exception e) {
					// No internet connection -> show a message and abort
					Toast.makeText(this, "Es konnte keine Verbindung zum Server " +
							"hergestellt werden", Toast.LENGTH_LONG).show();
					mBusStopHelper.close();
					mStopHelper.close();
					return false;
				}

				// The local delete runs as soon as the request is enqueued, without waiting for
				// the server's answer. It is skipped only if building or enqueuing the request
				// throws.
				mStopHelper.deleteStop(deleteId);
				// Rebuilds the list adapter so the removed stop disappears.
				fillData();
				returnIntent.putExtra("DELETED_STOP_ID", deleteId);
				setResult(RESULT_OK, returnIntent);

				mBusStopHelper.close();
				mStopHelper.close();
				return true;
		}

		mStopHelper.close();
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the stop list for the route and installs it as the list adapter. startManagingCursor
	 * ties the cursor to the activity lifecycle.
	 */
	private void fillData() {
		Cursor stopsCursor = mStopHelper.fetchStopsWithRouteOrdered(mRouteId);
		startManagingCursor(stopsCursor);

		String[] from = new String[] { "hour",
				"minute", "name" };

		// and an array of the fields we want to bind those columns to
		int[] to = new int[] { R.id.stopHourText, R.id.stopMinuteText,
				R.id.bus_stop_title };

		// Now create a simple cursor adapter and set it to display
		android.widget.SimpleCursorAdapter stops =
				new android.widget.SimpleCursorAdapter(this, R.layout.route_row, stopsCursor, from, to);
		// HighlightedStopViewBinder controls how each row is rendered.
		stops.setViewBinder(new HighlightedStopViewBinder());
		setListAdapter(stops);
	}

	private void setupBackButton() {
		// Get the back button
		final Button backButton = findViewById(R.id.btn_add_stop_back);

		// Perform action on click
		backButton.setOnClickListener(view -> this.onBackPressed());
	}

	/**
	 * Each handler opens all helpers on entry and closes them on exit. A helper has to be open
	 * before any of its queries run.
	 */
	private void openDb() {
		mBusStopHelper.open();
		mStopHelper.open();
		mOptionsHelper.open();
		mTmpOnDemandStopHelper.open();
		mDriverHelper.open();
		mRouteHelper.open();
		mRouteOnDemandStopHelper.open();
	}

	private void closeDb() {
		mBusStopHelper.close();
		mStopHelper.close();
		mOptionsHelper.close();
		mTmpOnDemandStopHelper.close();
		mDriverHelper.close();
		mRouteHelper.close();
		mRouteOnDemandStopHelper.close();
	}

}
