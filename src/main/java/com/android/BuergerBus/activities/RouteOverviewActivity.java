/*
 * Runs the route screen. It shows the current stop of the selected route and the next two, each
 * with its scheduled time, plus a clock and the minutes left until the current stop. From here the
 * driver can step through stops, open the configured cash register and log out. The current stop
 * is held only as mStopId: each refresh asks the stop adapter for the route list moved to that id
 * and redraws three rows from it, and an id of -1 makes updateStops pick the stop closest in time
 * to now. GPS fixes arriving in locationChanged switch between an arriving and a departing state,
 * which writes arrival and departure records, plays stop audio and advances the stop. Adapters,
 * the clock timer and the optional on-demand service and receiver are opened or started in
 * onResume and closed or stopped in onPause, and every logout path ends in RESULT_LOGOUT.
 */
package com.android.BuergerBus.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.TicketPrinter.PublicPrinterFunctions;
import com.android.BuergerBus.TicketPrinter.tasks.OpenCashDrawerTask;
import com.android.BuergerBus.activities.cashRegister.CashRegisters;
import com.android.BuergerBus.activities.cashRegister.PassengerCountCashRegisterActivity;
import com.android.BuergerBus.activities.cashRegister.StandardCashRegisterActivity;
import com.android.BuergerBus.activities.cashRegister.ZoneMatrixCashRegisterActivity;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.dataStructure.ListCursor;
import com.android.BuergerBus.db.entity.BusStop;
import com.android.BuergerBus.db.entity.Stop;
import com.android.BuergerBus.db.entity.StopBusStop;
import com.android.BuergerBus.fileOperations.AudioFileOperations;
import com.android.BuergerBus.fileOperations.CashRegisterFileOperations;
import com.android.BuergerBus.fileOperations.MileageFileOperations;
import com.android.BuergerBus.fileOperations.RefuelingStopFileOperations;
import com.android.BuergerBus.fileOperations.elements.RefuelingStopElement;
import com.android.BuergerBus.fileOperations.elements.Statistics;
import com.android.BuergerBus.onDemandStops.service.OnDemandStopsUpdateSchedulerService;
import com.android.BuergerBus.statistics.StatisticsGenerator;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.PassengerUtil;
import com.android.BuergerBus.util.PrintUtil;
import com.android.BuergerBus.util.SerialNumberUtil;
import com.android.BuergerBus.util.SimpleTime;
import com.android.BuergerBus.util.StopUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * GPSActivity delivers position fixes through locationChanged and provides the currentLocation
 * field that the distance checks measure from.
 */
public class RouteOverviewActivity extends GPSActivity {
	
	private final int STANDARD_CASH_REGISTER_BUSSTOP_ACTIVITY_REQUEST_CODE = 1337;
	
    private static final String TAG = "BRouteOverviewActivity";
    /**
     * Result code set just before finish on every logout path, whether or not the mileage and
     * statistics dialogs run in between.
     */
    public static final int RESULT_LOGOUT = 2;
    
    
    
    private DriverDbAdapter driverDbAdapter;
    private StopDbAdapter stopDbAdapter;
    private BusStopDbAdapter busStopDbAdapter;
    private OptionsDbAdapter optionsDbAdapter;
    private RouteDbAdapter routeDbAdapter;
    
    private Button mLogoutButton;
    private ImageButton mNextStopButton;
    private ImageButton mPreviousStopButton;
    private Button mCashRegisterButton; //use onClickListener to call Cash Register (activated from this Overview view)
    
    private TextView mTimeView;
    private TextView mStopTitle1;
    private TextView mStopTitle2;
    private TextView mStopTitle3;
    
    private TextView mStopTime1;
    private TextView mStopTime2;
    private TextView mStopTime3;
    private TextView mTimeLeft;
    private ImageView mStopSymbol1;
    private ImageView mStopSymbol2;
    private ImageView mStopSymbol3;

    private Timer mTimeTimer;
    
    private long mDriverId; 			//ID of driver, allows creating right context for other user-related activities
    private long mRouteId; 				//ID of route, needed to show all busStops for this route
    /**
     * -1 means no stop is selected yet. updateStops then chooses one by time, and locationChanged,
     * calculateCurrentBusStopName and calculateCurrentBusStopTime bail out while it is -1.
     */
    private long mStopId; 				//ID of the stop, needed for detailed information on the Stop
    
    /**
     * Odometer reading handed in at start. It defaults to 0 and is only used to decide whether the
     * last refuelling record falls inside this trip.
     */
    private long mStartMileage;
    /**
     * Scheduled time of the current stop as HH:mm:ss. It only changes in handleCurrentStop and
     * handleNextStop, so cash registers opened before the first GPS arrival receive this default.
     */
    private String mSchedTime="00:00:00";

    private TextView mNumPassengers;

    /**
     * Symbol drawables for the first row (halting and normal). They are set by
     * changeBusStopDisplaySize and swapped by handleCurrentStop and handleNextStop.
     */
    private int mBusStopHaltingItemDrawableId;
    private int mBusStopItemDrawableId;

    /**
     * indicates whether we're stopping at the current bus stop.
     * In this case, when we move more than 50 meter away from this stop, we mark
     * the bus as having moved to the next stop
     */
    private boolean isStoppingAtCurrentBusStop;

    /**
     * Scheduled time of the stop in the first row. Only its hours and minutes are read, by
     * updateTimerView, and it stays null until a row has been drawn.
     */
    private Date mNextStopTime;

    /**
     * Both this intent and the receiver below are only created when the on-demand server option is
     * on, and onResume and onPause check the same option before using them.
     */
    private Intent onDemandStopService;
    private BroadcastReceiver onDemandStopReceiver;
    /**
     * Snapshot of the stop list from the previous refresh. The receiver compares against it to
     * spot newly added stops.
     */
    private List<StopBusStop> oldStopBusStops;
    private boolean firstOnDemandStopReceive = true;

    /**
     * Every player created by makeMediaPlayer is kept here until it is released, so that none is
     * lost while still playing.
     */
    private List<MediaPlayer> mediaPlayers = new ArrayList<MediaPlayer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.route_overview);

        SerialNumberUtil snu = new SerialNumberUtil(this);
        setTitle(getTitle() + " - " +  snu.getCompanyName());

        // Missing extras give -1 for both ids, which updateStops and the location checks treat as
        // no route or stop.
        mDriverId = getIntent().getLongExtra("driver_id", -1);
        mRouteId = getIntent().getLongExtra("route_id", -1);
        mStopId = -1;
        isStoppingAtCurrentBusStop = false;
        mStartMileage = getIntent().getLongExtra("START_MILEAGE", 0);

        // The adapters must be open before fetchStops and the option reads below, since all of
        // them query the database.
        setupDbAdapters();
        
        // Initial snapshot, so that the first broadcast only treats stops added after start as
        // new.
        oldStopBusStops = fetchStops().getList();

        if (optionsDbAdapter.getBooleanOption("option_on_demand_stops_use_server")) {
            setupOnDemandStopService();
            setupOnDemandStopReceiver();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The views must be bound before the button setup, updateStops and the size change below
        // touch them.
        connectGuiVariables();

        mNextStopButton = (ImageButton) findViewById(R.id.downImageButton);

        mNextStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                moveToNextStop();
			}
		});

        mPreviousStopButton = (ImageButton) findViewById(R.id.upImageButton);

		mPreviousStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                moveToPreviousStop();
			}
		});
		
        // The cash register and passenger buttons both read option_selected_cash_register. An
        // unknown enum name makes valueOf throw IllegalArgumentException here.
        setupCashRegisterButton();
		
        setupLogoutButton();
        setupUserStatsButton();
		setupNumPassengerButtons();



        // mStopId is still -1 here, so this selects the stop closest to the current time and fills
        // the three rows.
        updateStops();
        updateTimerView();

        // Runs after updateStops and sets all three row symbols to the normal drawable of the
        // configured size.
        changeBusStopDisplaySize(optionsDbAdapter.getIntOption("route_overview_display_size"));

    }

    /**
     * On each broadcast, the refreshed list is scanned in route order. Stops earlier than now are
     * skipped, and the scan ends at the first stop later than the current stop's time. The first
     * stop in that window missing from the previous snapshot becomes the current stop. Example:
     * now 10:05 and current stop at 10:20; a newly added 10:12 stop is selected, a new 10:25 stop
     * is not.
     */
    private void setupOnDemandStopReceiver() {
        onDemandStopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only hours and minutes are compared, so a stop at the current minute still
                // counts as not in the past.
                Date now = new Date();
                SimpleTime currentTime = new SimpleTime(now.getHours(), now.getMinutes());
                ListCursor<StopBusStop> stopBusStopListCursor = fetchStops();
                List<StopBusStop> newStopBusStops = stopBusStopListCursor.getList();

                // Null when no stop is selected or it cannot be found. The scan is then skipped,
                // but the snapshot and display are still refreshed.
                SimpleTime currentStopTime = calculateCurrentBusStopTime();

                if (currentStopTime != null && oldStopBusStops != null) {
                    for (StopBusStop stopBusStop : newStopBusStops) {
                        Stop newStop = stopBusStop.getStop();

                        if (stopIsBefore(newStop, currentTime)) {
                            // don't show if it's in the past
                            continue;
                        }

                        if (stopIsLaterThan(newStop, currentStopTime)) {
                            // stop fetching if we reached later stops
                            break;
                        }

                        // Membership uses the list's contains, so equality is whatever
                        // StopBusStop.equals defines.
                        if (!oldStopBusStops.contains(stopBusStop)) {
                            // new bus stop!
                            mStopId = newStop.getId();
                            break;
                        }
                    }
                }

                // Takes the list again from the cursor, so the next broadcast compares against
                // this refresh.
                oldStopBusStops = stopBusStopListCursor.getList();

                // update anyways
                updateStops();
            }
        };
    }

    /**
     * Strictly earlier at minute resolution. Example: a stop at 9:59 is before 10:00, while a stop
     * at 10:00 is neither before nor later than 10:00.
     */
    private boolean stopIsBefore(Stop stop, SimpleTime time) {
        return stop.getHour() < time.getHours() ||
                stop.getHour() == time.getHours() && stop.getMinute() < time.getMinutes();
    }

    /**
     * Mirror of stopIsBefore. A stop at the same hour and minute is not later.
     */
    private boolean stopIsLaterThan(Stop stop, SimpleTime time) {
        return stop.getHour() > time.getHours() ||
                stop.getHour() == time.getHours() && stop.getMinute() > time.getMinutes();
    }

    private void setupOnDemandStopService() {
        onDemandStopService = new Intent(this, OnDemandStopsUpdateSchedulerService.class);
    }

    private void connectGuiVariables() {
        mTimeView = (TextView) findViewById(R.id.timeTextView);
        mStopTitle1 = (TextView) findViewById(R.id.stopTitleText1);
        mStopTitle2 = (TextView) findViewById(R.id.stopTitleText2);
        mStopTitle3 = (TextView) findViewById(R.id.stopTitleText3);
        mStopTime1 = (TextView) findViewById(R.id.stopTimeText1);
        mStopTime2 = (TextView) findViewById(R.id.stopTimeText2);
        mStopTime3 = (TextView) findViewById(R.id.stopTimeText3);
        mNumPassengers = (TextView) findViewById(R.id.tv_num_passengers);
        mStopSymbol1 = (ImageView) findViewById(R.id.stopSymbolImage1);
        mStopSymbol2 = (ImageView) findViewById(R.id.stopSymbolImage2);
        mStopSymbol3 = (ImageView) findViewById(R.id.stopSymbolImage3);
        mTimeLeft = (TextView) findViewById(R.id.stopTimeLeftText);
    }

    /**
     * Each adapter is opened immediately. openDb and closeDb reopen and close the same instances
     * across pause and resume.
     */
    private void setupDbAdapters() {
        driverDbAdapter = new DriverDbAdapter(this).open();
        stopDbAdapter = new StopDbAdapter(this).open();
        busStopDbAdapter = new BusStopDbAdapter(this).open();
        optionsDbAdapter = new OptionsDbAdapter(this).open();
        routeDbAdapter = new RouteDbAdapter(this).open();
    }

    private void setupLogoutButton() {
        mLogoutButton = (Button) findViewById(R.id.logout_button);
        mLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createLogoutDialog().show();
            }
        });
    }
    
    /**
     * Labels the button with the driver's name when an id was passed, and opens the statistics
     * screen for that driver on click.
     */
    private void setupUserStatsButton() {
        Button stats_button = (Button) findViewById(R.id.user_stats_button);   
        //TODO get font style to look like other Button
        	
        // show the driver's first and last name on the button
        if (mDriverId >= 0) {
            // Columns 1 and 2 of the driver row are joined with a space as the label. The cursor
            // is closed right after reading.
            Cursor currentDriver = driverDbAdapter.fetchDriver(mDriverId);
            stats_button.setText(currentDriver.getString(1) + " " + currentDriver.getString(2));
            currentDriver.close();
        }
        
        //switch to UserStatistics when that button (that shows Driver's name) is pressed
        stats_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request code 0 is shared with the cash register launches. No
				// onActivityResult is defined here.
				Intent newIntent = new Intent(v.getContext(), UserStatisticsActivity.class);
				newIntent.putExtra("driver_id", mDriverId);

				startActivityForResult(newIntent, 0);
			}
		});
    }

	/**
	 * Plus and minus change the shared count held by the PassengerUtil singleton and show the
	 * returned value. The zone matrix register hides the counter and its buttons and returns
	 * before any listener is attached.
	 */
	private void setupNumPassengerButtons() {
		Button numPassengersMinusButton = (Button) findViewById(R.id.btn_num_passengers_minus);
        Button numPassengersPlusButton = (Button) findViewById(R.id.btn_num_passengers_plus);


        CashRegisters selectedCashRegister = CashRegisters.valueOf(optionsDbAdapter.getStringOption("option_selected_cash_register"));

        // hide num passenger if zone matrix cash register
        if (selectedCashRegister == CashRegisters.ZONE_MATRIX_CASH_REGISTER) {
            // The counter and both buttons are hidden with GONE, so they take no layout space.
            mNumPassengers.setVisibility(View.GONE);
            numPassengersMinusButton.setVisibility(View.GONE);
            numPassengersPlusButton.setVisibility(View.GONE);
            return;
        }

		// The label text is looked up on every click and prefixed to the count.
		numPassengersMinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                String numPassengersLabel = getResources().getString(R.string.num_passengers);
		        mNumPassengers.setText(numPassengersLabel + " " + PassengerUtil.getInstance().minusPassenger());
			}
		});

        numPassengersPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String numPassengersLabel = getResources().getString(R.string.num_passengers);
                mNumPassengers.setText(numPassengersLabel + " " + PassengerUtil.getInstance().plusPassenger());
            }
        });
	}

	/**
	 * Wires the single button to whichever cash register activity the options select. Each launch
	 * goes through createCashRegisterIntent, so it carries the current driver, route, stop and
	 * scheduled time at click time, not at setup.
	 */
	private void setupCashRegisterButton() {
		
		mCashRegisterButton = (Button) findViewById(R.id.cash_register_button);
		
		CashRegisters selectedCashRegister = CashRegisters.valueOf(optionsDbAdapter.getStringOption("option_selected_cash_register"));
		switch (selectedCashRegister) {
            case STANDARD_CASH_REGISTER:
                mCashRegisterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent standardCashRegister = createCashRegisterIntent(StandardCashRegisterActivity.class, v.getContext());
                        startActivityForResult(standardCashRegister, 0);
                    }
                });
                // A long press opens the same standard register but also sets select_bus_stop.
                mCashRegisterButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Intent standardCashRegister = createCashRegisterIntent(StandardCashRegisterActivity.class, v.getContext());
                        standardCashRegister.putExtra("select_bus_stop", true);
                        startActivityForResult(standardCashRegister, 0);
                        return true;
                    }
                });
                break;
            // The passenger count register also gets its own button label.
            case PASSENGER_COUNT_CASH_REGISTER:
                mCashRegisterButton.setText(R.string.passenger_count);
                mCashRegisterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent countPassengercash = createCashRegisterIntent(PassengerCountCashRegisterActivity.class, v.getContext());
                        startActivityForResult(countPassengercash, 0);
                    }
                });
                break;
            case ZONE_MATRIX_CASH_REGISTER:
                mCashRegisterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent zoneCash = createCashRegisterIntent(ZoneMatrixCashRegisterActivity.class, v.getContext());
                        // The zone matrix register is always started with select_end_bus_stop set.
                        zoneCash.putExtra("select_end_bus_stop", true);
                        startActivityForResult(zoneCash, 0);
                    }
                });
                break;
            // Any other enum value shows a dialog asking the driver to choose a register. Its Ok
            // button only closes it.
            default:
                mCashRegisterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder errorMessage = new AlertDialog.Builder(v.getContext());
                        errorMessage.setTitle("Keine Kasse ausgew\u00e4hlt");
                        errorMessage.setMessage("Bitte w\u00e4hlen Sie eine Kasse.");
                        errorMessage.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        errorMessage.show();
                    }
                });
                break;
        }
	}

    /**
     * Rewrites the label from the shared count. onResume calls it, so changes made inside a cash
     * register are shown on return.
     */
    private void updateNumPassengerView() {
        mNumPassengers.setText(getResources().getString(R.string.num_passengers) + " " + PassengerUtil.getInstance().getNumPassengers());
    }

    /**
     * Computes the current bus stop name once and sends it both as a name and, through an adapter
     * lookup, as an id. Both refer to the same stop, alongside the raw stop id.
     */
    @NonNull
    public Intent createCashRegisterIntent(Class activityClass, Context context) {
        Intent intent = new Intent(context, activityClass);

        // create intent to call the cash register with the current driver and route IDs as parameter
        String currentBusStopName = calculateCurrentBusStopName();

        intent.putExtra("driver_id", mDriverId);
        intent.putExtra("route_id", mRouteId);

        // When no stop is selected, the name is the placeholder "Undefined BusStop", and the id is
        // whatever the adapter returns for that name.
        intent.putExtra("busstop_id", busStopDbAdapter.getRowIdByName(currentBusStopName));
        intent.putExtra("stop_id", mStopId);

        // TODO why are there two parameters for this?
        intent.putExtra("busstopname", currentBusStopName);
        // The time comes from the last arrival or departure, not from the stop now shown, so it
        // can differ after manual stepping.
        intent.putExtra("scheduled_departure_time", mSchedTime);

        // The cash register is told whether to print tickets from the use_ticket_printer option.
        intent.putExtra("mPrintTickets", optionsDbAdapter.getBooleanOption("use_ticket_printer"));
        return intent;
    }

    /**
     * Back never leaves directly. It shows the same confirmation as the logout button.
     */
    @Override
    public void onBackPressed() {
        // going back means logging out, so ask for confirmation
        createLogoutDialog().show();
    }

    /**
     * Yes first records the route end, then continues to the mileage dialog if enabled, otherwise
     * to the statistics dialog if enabled, otherwise finishes with RESULT_LOGOUT. The mileage
     * dialog itself moves on to statistics, so each chain ends in a finish. No leaves the screen
     * unchanged.
     */
    private AlertDialog.Builder createLogoutDialog() {
        AlertDialog.Builder logoutAlertDialog = new AlertDialog.Builder(this);
        logoutAlertDialog.setTitle("Abmelden");
        logoutAlertDialog.setMessage("M\u00f6chten Sie sich wirklich abmelden?");
        logoutAlertDialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //write into record book: the route was stopped
                writeRouteStopped();

                // The mileage option is checked first, so with both options on the statistics
                // question comes after the mileage entry.
                if (optionsDbAdapter.getBooleanOption("option_ask_mileage")) {
                    dialog.dismiss();
                    askAndWriteMileage();
                } else if (optionsDbAdapter.isAskPrintStatistics()) {
                    dialog.dismiss();
                    askAndPrintStatistics();
                } else {
                    dialog.dismiss();
                    setResult(RESULT_LOGOUT);
                    finish();
                }
            }
        });
        logoutAlertDialog.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        return logoutAlertDialog;
    }

	/**
	 * The route end record carries the route name, the current time, the driver's full name and
	 * the configured bus number.
	 */
	private void writeRouteStopped() {
		
		int busNr = optionsDbAdapter.getIntOption("option_bus_number");
		String routeName = routeDbAdapter.getRouteName(mRouteId);
				
		CashRegisterFileOperations.writeRouteStopped(routeName, new Date(), driverDbAdapter.getFullName(mDriverId), busNr);
	}

    @Override
    public void onRestart() {
        Log.v(TAG, "Restarting!");
        super.onRestart();
    }

    /**
     * Players are released here as well as when they stop, so none keeps its resources after the
     * screen is hidden.
     */
    @Override
    public void onStop() {
        releaseAllMediaPlayers();
        super.onStop();
    }

    /**
     * Reopens the adapters closed by closeDb in onPause. The same five are used in both.
     */
    private void openDb() {
        driverDbAdapter.open();
        busStopDbAdapter.open();
        stopDbAdapter.open();
        optionsDbAdapter.open();
        routeDbAdapter.open();
    }

    private void closeDb() {
        driverDbAdapter.close();
        busStopDbAdapter.close();
        stopDbAdapter.close();
        optionsDbAdapter.close();
        routeDbAdapter.close();
    }

    /**
     * A Timer cannot be restarted once cancelled, so onPause cancels the old one and a new daemon
     * timer is made on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        mTimeTimer = new Timer("timeTimer", true);
        TimerTask updateTimeViewTask = new TimerTask() {
            @Override
            public void run() {
                updateTimerView();
            }
        };
        // The first tick comes after one second, then one per second. updateTimerView posts its
        // work to the UI thread, since the task runs on the timer thread.
        mTimeTimer.schedule(updateTimeViewTask, 1000, 1000);

        updateNumPassengerView();

        // The adapters were closed in onPause, so they must be reopened before any later query or
        // option read.
        openDb();

        // The receiver is registered only for the action the update service broadcasts, and only
        // while the screen is resumed.
        if (optionsDbAdapter.getBooleanOption("option_on_demand_stops_use_server")) {
            startService(onDemandStopService);
            registerReceiver(onDemandStopReceiver, new IntentFilter("com.android.BuergerBus.onDemandStops.OnDemandStopsUpdated"));
        }


    }

    /**
     * Undoes onResume in the opposite direction. The timer stops, then the service and receiver,
     * and the database is closed last, so later GPS callbacks find it closed and return early.
     */
    @Override
    public void onPause() {
        super.onPause();
        mTimeTimer.cancel();
        mTimeTimer.purge();
        // Uses the option value as it is now. It must match the value at onResume, or
        // unregisterReceiver is called for a receiver that was never registered.
        if (optionsDbAdapter.getBooleanOption("option_on_demand_stops_use_server")) {
            stopService(onDemandStopService);
            unregisterReceiver(onDemandStopReceiver);
        }
        closeDb();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated with an inflater built on the application context, not on this
        // activity.
        MenuInflater menuInflater = new MenuInflater(getApplication());
        menuInflater.inflate(R.menu.activity_route_overview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles two menu entries and returns false for others, so the caller handles them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_open_cash_register:
                // The cash drawer task is given the configured printer and started without waiting
                // for it.
                OpenCashDrawerTask openCashDrawerTask = new OpenCashDrawerTask(optionsDbAdapter.getPrinter());
                openCashDrawerTask.execute();
                return true;
            case R.id.menu_refueling_stop:
                // The refuelling screen receives only the driver id and does not report back.
                Intent i = new Intent(this, RefuelingStopActivity.class);
                i.putExtra("driver_id", mDriverId);
                startActivity(i);
                return true;
            default:
                        return false;
        }
    }

    /**
     * Both answers end the screen with RESULT_LOGOUT. Yes first builds the day's statistics for
     * this driver and prints them with the optional logo.
     */
    private void askAndPrintStatistics() {
        new AlertDialog.Builder(this)
                .setTitle("Statistik drucken")
                .setMessage("M\u00f6chten Sie die Tagesstatistik drucken?")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String driverName = driverDbAdapter.getFullName(mDriverId);
                        // Statistics are generated by driver name, not id.
                        Statistics generatedStats = StatisticsGenerator.generateStatistics(driverName);

                        PublicPrinterFunctions.getInstance().printDriverStatistics(optionsDbAdapter.getPrinter(), generatedStats, driverName, loadLogoBitmap());
                        dialog.dismiss();
                        setResult(RESULT_LOGOUT);
                        finish();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        setResult(RESULT_LOGOUT);
                        finish();
                    }
                }).show();
    }

    /**
     * Passes both the print_logo flag and a fixed JPEG path on the removable SD card to PrintUtil.
     */
    private Bitmap loadLogoBitmap() {
        boolean printLogo = optionsDbAdapter.getBooleanOption("print_logo");
        String logoPicturePath = ExternalSDCard.getRemovableSDCardPath() + "/ticket_logo.jpg";
        return new PrintUtil(this).getBitmap(printLogo, logoPicturePath);
    }

    /**
     * Asks for the odometer reading, writes the end mileage and a closing record, then continues
     * the logout chain. The number-only input type does not stop an empty entry.
     */
    private void askAndWriteMileage() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Kilometerstand");
        alert.setMessage("Bitte geben Sie den aktuellen Kilometerstand des Fahrzeugs ein.");

        // Set an EditText view to get user input
        final EditText inputField = new EditText(this);
        // Limits the soft keyboard to digits.
        inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(inputField);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        	
        public void onClick(DialogInterface dialog, int whichButton) {

        	try {
                // Empty text or a number beyond the long range throws NumberFormatException.
                // Nothing is then written, but the dialog still moves on to statistics or logout
                // below.
                long mileageInKilometers = Long.parseLong(inputField.getText().toString());
                MileageFileOperations.getInstance().writeEndMileage(mileageInKilometers);

                // Only the last refuelling record is considered.
                List<RefuelingStopElement> refuelingStops = RefuelingStopFileOperations.readRefuelingStopElements();
                RefuelingStopElement lastRse = null;

                if (refuelingStops.size() > 0) {
                    lastRse = refuelingStops.get(refuelingStops.size() -1);
                }

                // The last refuelling is attached only if it lies after the start reading and not
                // after the end reading. Example: start 12000 and end 12150 use a refuel at 12080;
                // a refuel at 12000 or 12200 falls back to the record without refuelling.
                if (lastRse != null && lastRse.getMileage() > mStartMileage && lastRse.getMileage() <= mileageInKilometers){
                    MileageFileOperations.getInstance().writeFinalizeWithRefuelingStop(lastRse.getMileage(), lastRse.getVolume(), lastRse.getCost(), lastRse.getBusType());
                } else {
                    int busType = optionsDbAdapter.getIntOption("option_bus_type");
                    // Without a matching refuelling, the bus type comes from the options instead
                    // of from the refuelling record.
                    MileageFileOperations.getInstance().writeFinalizeWithoutRefuelingStop(busType);
                }

        	} catch (NumberFormatException e) {
        		//TODO validation? (or the check could be done in activity where mileage is entered as the view is passed here)
        	}

            // Runs whether or not the number parsed, so the logout chain always finishes.
            if (optionsDbAdapter.isAskPrintStatistics()) {
                dialog.dismiss();
                askAndPrintStatistics();
            } else {
                dialog.dismiss();
                setResult(RESULT_LOGOUT);
                finish();
            }
        }
        });
        alert.show();
    }

    /**
     * Selects the given stop and redraws. Used when a stop ahead is detected by GPS.
     */
    private void moveToStop(Stop stop) {
        mStopId = stop.getId();
        updateStops();
        updateTimerView();
    }

    /**
     * The cursor starts at the current stop, so one step forward is the next stop. At the end of
     * the route mStopId stays unchanged and null is returned, which handleNextStop uses to skip
     * the announcement.
     */
    private Stop moveToNextStop() {
        ListCursor<StopBusStop> stopBusStops = fetchStopsMovedTo();
        stopBusStops.moveToNext();
        if (!stopBusStops.isAfterLast()) {
            mStopId = stopBusStops.get().getStop().getId();
            updateStops();
            updateTimerView();
            return stopBusStops.get().getStop();
        }
        return null;
    }

    /**
     * Mirror of moveToNextStop. On the first stop, nothing changes.
     */
    private void moveToPreviousStop() {
        ListCursor<StopBusStop> stopBusStops = fetchStopsMovedTo();
        stopBusStops.moveToPrevious();
        if (!stopBusStops.isBeforeFirst()) {
            mStopId = stopBusStops.get().getStop().getId();
            updateStops();
            updateTimerView();
        }
    }

    /**
     * Two states, held in isStoppingAtCurrentBusStop. Not stopping: coming within arrival distance
     * of the current stop marks arrival. Stopping: moving beyond the drive-away distance marks
     * departure and advances to the next stop. While not stopping, stops just ahead are also
     * checked, unless the current stop must be served.
     */
    @Override
    protected void locationChanged(Location newLocation) {
        if (!isDbConnected()) {
            // check if DB connections are open (Lifecycle is faster than location fetching.
            // If we stop our application for routing, then the db connections will be closed, but GPS polling still continues)
            return;
        }

        Log.v(TAG, "locationChanged");

        // Perform a distance check to next stop
        if (mRouteId == -1 || mStopId == -1) { // check if there is a valid route
        	// Without a route or stop there is no target to measure against.
        	Log.v(TAG, "Could not check distance to current busStop because stop or route id invalid.");
        	return;
        }
        // Fixes whose reported accuracy radius exceeds the constant are ignored entirely,
        // including for departure.
        if (newLocation.getAccuracy() > GpsConstants.MIN_ACCURACY) {
        	Log.v(TAG, "Could not check distance to current busStop because accuracy is too low.");
        	return;
        }
        // Null when the current stop is no longer in the fetched list.
        Location stopLoc = getLocationForCurrentStop();
        if (stopLoc == null) {
        	Log.v(TAG, "Could not find current busStop location.");
        	return;
        }
        
        // check if distance to current stop is < 40 meters -> stopping at next stop
        double distanceToCurrent = currentLocation.distanceTo(stopLoc);
        // Once arrived, only the departure distance matters. Arrival checks and looking ahead are
        // skipped until departure.
        if (isStoppingAtCurrentBusStop) {
            //
            // move to next stop only if we're far away from the current stop
            //
            Log.v(TAG, "isStopping at Bus Stop with distance: " + distanceToCurrent);
            // Departure uses a separate, larger-named threshold than arrival, so small GPS jitter
            // near the stop does not trigger both.
            if (distanceToCurrent > GpsConstants.BUS_DRIVE_AWAY_DISTANCE) {
                // the bus has moved to the next stop
                handleNextStop();
                // Cleared after handleNextStop has moved on, so the next fix starts looking for
                // arrival at the new current stop.
                isStoppingAtCurrentBusStop = false;
            }
            return;
        }

        //
        // This section is reached when we're not in the vicinity of the currently selected bus stop
        //
        Log.v(TAG, "is NOT stopping at Bus Stop with distance: " + distanceToCurrent);
        // Arriving here sets the stopping flag, so the next fixes take the departure branch above.
        if (distanceToCurrent < GpsConstants.BUS_ARRIVE_DISTANCE) {
            // yes, we just arrived at the stop the driver selected
            handleCurrentStop();
            return;
        }

        //
        // in this section we're still not in the vicinity of the selected stop
        // next, we check if we've come into the vicinity of a following stop.
        // If so, we have missed the selected stop and will mark the following stop instead
        //


        Stop currentStop = stopDbAdapter.fetchStop(mStopId);

        // If the current stop is mandatory, or is on-demand while the option makes all on-demand
        // stops mandatory, the bus may not skip it. The method then returns before looking ahead.
        if (currentStop != null) {

            if (busStopDbAdapter.isStopMandatory(currentStop.getBusStopId())) {
                return;
            } else if (currentStop.isOnDemand() && optionsDbAdapter.getBooleanOption("option_all_on_demand_stops_mandatory_in_route_overview")) {
                return;
            }
        }

        // move through the list of stops and stop when we find the closest one next to our current location.
        // Look ahead for the next 3 stops
        ListCursor<StopBusStop> stopBusStops = fetchStopsMovedTo();
        // The window starts at the current stop and ends after three stops that are not on demand.
        // Example: regular A, on-demand B, regular C, regular D are all checked, because B does
        // not use up the count.
        int lookahead = 3;
        while(lookahead > 0 && !stopBusStops.isAfterLast()) {
            StopBusStop stopBusStop = stopBusStops.get();
            double distanceToNext = currentLocation.distanceTo(getBusStopLocation(stopBusStop.getBusStop()));
            // A stop ahead within arrival distance becomes the current stop and is treated as an
            // arrival, with the same record and audio as a normal arrival.
            if (distanceToNext < GpsConstants.BUS_ARRIVE_DISTANCE) {
                moveToStop(stopBusStops.get().getStop());
                handleCurrentStop();
            }
            if (stopCountsForLookahead(stopBusStops)) {
                lookahead--;
            }
            // The cursor was fetched before any moveToStop in this loop, so it keeps walking the
            // list it started with.
            stopBusStops.moveToNext();
        }
        
    }

    /**
     * Only stops that are not on demand reduce the look-ahead count.
     */
    private boolean stopCountsForLookahead(ListCursor<StopBusStop> stopBusStops) {
        return !stopBusStops.get().getStop().isOnDemand();
    }

    /**
     * The departure record must use the stop being left, so its time and name are taken before
     * moveToNextStop changes mStopId. Afterwards the next stop is announced if it is on demand,
     * and the first row's symbol goes back to the normal drawable.
     */
    private void handleNextStop() {
        //here happens the actual moving to next bus stop
        Log.v(TAG, "Moving to next Stop");
        setScheduledTimeForCurrentStop();  // first finds and sets the scheduled departure time of the current stop (hour, minute, second as string)
        
        // write into record book: last departed at stop (last bus stop before change)
    	String previousBusStopName = calculateCurrentBusStopName(); //name of bus stop
    	// Bus number comes from the options and goes into each departure record.
    	int busNr = optionsDbAdapter.getIntOption("option_bus_number");
    	
        CashRegisterFileOperations.writeDepartedAtStop(previousBusStopName, new Date(), mSchedTime, busNr);
        // moveToNextStop also redraws the rows, so the symbol reset below acts on the new first
        // row.
        Stop stop = moveToNextStop(); // moves to next stop, null if there is none
        if (stop != null && stop.isOnDemand()) {
            Log.d(TAG, "Playing audio file for on demand stop");
            playAudioFile(AudioFileOperations.AUDIO_FILE_DIR + "bedarfshalt.mp3");
        }
        // Undoes the halting symbol set in handleCurrentStop.
        mStopSymbol1.setImageResource(mBusStopItemDrawableId);
        
    }

    /**
     * Builds a Location with an empty provider that holds only latitude and longitude, which is
     * all distanceTo needs.
     */
    private Location getBusStopLocation(BusStop busStop) {
        Location location = new Location("");
        location.setLatitude(busStop.getLatitude());
        location.setLongitude(busStop.getLongitude());
        return location;
    }

    /**
     * Records the arrival. It takes the stop's scheduled time for later departure records and cash
     * register launches, shows the halting symbol, sets the stopping flag and plays the stop's own
     * audio file.
     */
    private void handleCurrentStop() {
        setScheduledTimeForCurrentStop();

        Log.v(TAG, "bus arriving, changing icon");
        mStopSymbol1.setImageResource(mBusStopHaltingItemDrawableId);
        isStoppingAtCurrentBusStop = true;
        playAudioForCurrentStop();
        
        //write transaction into file: bus arrives at stop
        int busNr = optionsDbAdapter.getIntOption("option_bus_number");
        CashRegisterFileOperations.writeArrivedAtStop(calculateCurrentBusStopName(), new Date(), busNr);
    }

    /**
     * Plays the audio file named on the current stop, resolved inside the audio directory. Does
     * nothing if the stop is not found.
     */
    private void playAudioForCurrentStop() {
        Log.d(TAG, "playAudioForCurrentStop()");
        ListCursor<StopBusStop> stopBusStops = fetchStopsMovedTo();
        if (stopBusStops.isAfterLast()) {
            // no stops available
            return;
        }
        Stop currentStop = stopBusStops.get().getStop();
        playAudioFile(AudioFileOperations.AUDIO_FILE_DIR + currentStop.getAudioFile());
    }

    /**
     * Missing paths and directories are skipped quietly. This covers stops without an audio file
     * name, where the path is the bare directory.
     */
    private void playAudioFile(String filename) {
        File file = new File(filename);
        if (!file.exists()) {
            Log.d(TAG, "audio filename not found, returning");
            return;
        }

        if (file.isDirectory()) {
            Log.d(TAG, "audio filename is a directory, returning");
            return;
        }

        // The player is registered before use, so the error path can release it and drop it from
        // the list.
        MediaPlayer mp = makeMediaPlayer();
        try {
            Log.d(TAG, "playing sound file: " + filename);
            mp.setDataSource(filename);
            mp.prepare();
            mp.start();

        } catch (Exception e) {
            e.printStackTrace();
            // A failed player is released at once and removed, so the cleanup below never sees it.
            mp.release();
            mediaPlayers.remove(mp);
        } finally {
            // Each playback also clears out players that have finished, so the list only grows by
            // those still playing.
            releaseStoppedMediaPlayers();
        }
    }

    private MediaPlayer makeMediaPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mediaPlayers.add(mp);
        return mp;
    }

    /**
     * Releases every player that is no longer playing. The list is only changed after the loop,
     * since removing during iteration would throw ConcurrentModificationException.
     */
    private void releaseStoppedMediaPlayers() {
        List<MediaPlayer> finishedPlayers = new ArrayList<MediaPlayer>();

        for (MediaPlayer mp : mediaPlayers) {
            try {
                if (!mp.isPlaying()) {
                    mp.release();
                    finishedPlayers.add(mp);
                }
            } catch (IllegalStateException e) {
                // isPlaying throws IllegalStateException in some player states. Such players
                // cannot be used further, so they are released like finished ones.
                mp.release();
                finishedPlayers.add(mp);
            }
        }
        mediaPlayers.removeAll(finishedPlayers);
    }

    /**
     * release all media player objects in order to prevent memory leaking
     */
    private void releaseAllMediaPlayers() {
        // Each remaining player is stopped and released, then the list is emptied, so no released
        // player is touched again.
        for (MediaPlayer mp : mediaPlayers) {
            mp.stop();
            mp.release();
        }
        mediaPlayers.clear();
    }

    // gets the location (GPS-coordinates) for the current stop (displayed in route overview) of the current route
    private Location getLocationForCurrentStop() {
    	// Takes the current stop from the list moved to mStopId and returns its bus stop
    	// coordinates.
    	ListCursor<StopBusStop> stopBusStops = fetchStopsMovedTo();

    	//check if there are even stops available
        if (stopBusStops.isAfterLast()) {
        	//TODO better error handling - what if a route is empty? then it seems to be unable to find a stop..
            // no stops available
        	Log.e(TAG, "Aktuelle Haltestellen in dieser Route nicht gefunden, gebe leere Location zur\u00fcck.");
	        // No location is available, so null is returned and locationChanged skips the
	        // distance check.
	        return null;
        }
        return getBusStopLocation(stopBusStops.get().getBusStop());
    }
    
    // Sets the scheduled departure time to the time of the current stop shown in the view
    
    private void setScheduledTimeForCurrentStop() {
    	// Formats the current stop's hour and minute with two digits and zero seconds. Example:
    	// hour 7, minute 5 gives "07:05:00". If the stop is not found, the previous value is kept.
    	ListCursor<StopBusStop> stopBusStops = fetchStopsMovedTo();
    	
    	if (stopBusStops.isAfterLast()) {
            //this should never happen
    		Log.v(TAG, "Scheduled departure time NOT changed: "+mSchedTime);
            return;
        }

        Stop stop = stopBusStops.get().getStop();
        DecimalFormat timeFormat = new DecimalFormat("00");
        mSchedTime = timeFormat.format(stop.getHour()) + ":" + timeFormat.format(stop.getMinute()) + ":00";
        Log.v(TAG, "Changing scheduled departure time to: "+mSchedTime);
    }
    
    /**
     * Updates the clock view. Has to be called regularly (once per
     * second).
     */
    public void updateTimerView() {
        // Can be called from the timer thread, so all view updates go through runOnUiThread.
        runOnUiThread(new Runnable() {
            public void run() {
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                String currentDateTimeString = dateFormat.format(new Date());
                mTimeView.setText("Uhrzeit: " + currentDateTimeString);

                if (mNextStopTime != null) {
                    Date now = new Date();
                    // timeleft = (diff_HOURS * 60 + diff_MINUTES)
                    int minutesLeft = (mNextStopTime.getHours() - now.getHours()) * 60 + mNextStopTime.getMinutes() - now.getMinutes();
                    mTimeLeft.setText(minutesLeft + " Min.");

                    // highlight in red if 3 or more minutes overdue or 3 or more minutes too early.
                    if (minutesLeft < 3 && minutesLeft > -3) {
                        // White only for -2 to 2 minutes; 3 or -3 is already shown in red.
                        mTimeLeft.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        mTimeLeft.setTextColor(getResources().getColor(R.color.red_warning));
                    }
                } else {
                    // With no stop drawn yet, a dash placeholder in white is shown.
                    mTimeLeft.setText("---");
                    mTimeLeft.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });
    }

    /**
     * Uses INVISIBLE rather than GONE, so the empty rows keep their space and the layout does not
     * shift.
     */
    private void hideBusStopRow(ImageView symbol, TextView title, TextView time) {
        symbol.setVisibility(View.INVISIBLE);
        title.setVisibility(View.INVISIBLE);
        time.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes the row visible again, since an earlier refresh may have hidden it. On-demand stops
     * get a yellow title and others white.
     */
    private void updateBusStopRowWithStop(Stop stop, ImageView symbol, TextView title, TextView time) {
        symbol.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        time.setVisibility(View.VISIBLE);
        title.setText(busStopDbAdapter.getName(stop.getBusStopId()));

        if (stop.isOnDemand()) {
            title.setTextColor(Color.YELLOW);
        } else {
            title.setTextColor(Color.WHITE);
        }

        // Only the minutes are zero-padded. Example: 7:05 is shown as "7:05 Uhr".
        String minutes = String.valueOf(stop.getMinute());
        if (stop.getMinute() < 10) {
            minutes = "0" + minutes;
        }
        time.setText(stop.getHour() + ":" + minutes + " Uhr");
    }

    /**
     * Used when the route has no stops: both arrows are disabled and all three rows hidden.
     */
    private void clearBusStopsDisplay() {
        mPreviousStopButton.setEnabled(false);
        mNextStopButton.setEnabled(false);

        hideBusStopRow(mStopSymbol1, mStopTitle1, mStopTime1);
        hideBusStopRow(mStopSymbol2, mStopTitle2, mStopTime2);
        hideBusStopRow(mStopSymbol3, mStopTitle3, mStopTime3);
    }

    /**
     * Fills rows 1 to 3 starting at the cursor's position and enables each arrow only when a stop
     * exists in that direction. updateStops has already disabled and greyed both. The cursor is
     * advanced up to two places, so callers must not rely on its position afterwards.
     */
    private void updateBusStopsWithCursor(ListCursor<StopBusStop> stopBusStops) {
        Log.v(TAG, "updating bus stops");


        if (stopBusStops.isAfterLast()) {
            Log.e(TAG, "ERROR: trying to update stops but no stops avaliable");
            return;
        }

        // Not first means a previous stop exists, so the up arrow is enabled and shown in colour.
        if (!stopBusStops.isFirst()) {
            mPreviousStopButton.setEnabled(true);
            mPreviousStopButton.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up));
        }

        if (!stopBusStops.isLast()) {
            mNextStopButton.setEnabled(true);
            mNextStopButton.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down));
        }

        Stop stop = stopBusStops.get().getStop();

        updateBusStopRowWithStop(stop, mStopSymbol1, mStopTitle1, mStopTime1);
        // The date part of this Date is never read. updateTimerView only uses its hours and
        // minutes.
        mNextStopTime = new Date(1982, 9, 12, stop.getHour(), stop.getMinute());
        stopBusStops.moveToNext();

        // Rows that run past the end of the route are hidden, so the last stop shows alone in row
        // 1.
        if (stopBusStops.isAfterLast()) {
            hideBusStopRow(mStopSymbol2, mStopTitle2, mStopTime2);
            hideBusStopRow(mStopSymbol3, mStopTitle3, mStopTime3);
        } else {
            updateBusStopRowWithStop(stopBusStops.get().getStop(), mStopSymbol2, mStopTitle2, mStopTime2);
            stopBusStops.moveToNext();

            if (stopBusStops.isAfterLast()) {
                hideBusStopRow(mStopSymbol3, mStopTitle3, mStopTime3);
            } else {
                updateBusStopRowWithStop(stopBusStops.get().getStop(), mStopSymbol3, mStopTitle3,
                        mStopTime3);
            }
        }
    }

    /**
     * Resets both arrows to disabled and grey, then redraws either from the stop closest in time
     * (when mStopId is -1) or from the current stop. Leaves the arrows disabled if no stop is
     * found.
     */
    private void updateStops() {
        Log.d(TAG, "updateStops entered");

        mNextStopButton.setEnabled(false);
        mPreviousStopButton.setEnabled(false);
        mNextStopButton.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_grey));
        mPreviousStopButton.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_grey));

        //check for invalid route
        if (mRouteId == -1) {
            // no valid route selected
            Log.e(TAG, "ERROR: route row id was -1. Can not fetch stops!");
            // With no route there is nothing to fetch, and the arrows stay disabled.
            return;
        }

        // mStopId is -1 at start and unchanged until a stop is found, so an empty route retries
        // this branch on every refresh.
        if (mStopId == -1) {
            // route changed or the activity was started -> get stop list and setup GUI

            ListCursor<StopBusStop> stopBusStops = fetchStops();
           
            // Positions the cursor, or clears the display and leaves it after the last element if
            // the route is empty.
            moveToStopWithClosestTime(stopBusStops);

            if (stopBusStops.isAfterLast()) {
                Log.w(TAG, "WARNING: no stops found for route: " + mRouteId);
                // no bus stops available, so do nothing
                return;
            }

            // stops available, so save the selected stop ID
            mStopId = stopBusStops.get().getStop().getId();
            // mStopId was read just above, before this call advances the cursor past the first
            // row.
            updateBusStopsWithCursor(stopBusStops);
        } else {
            // current stop id changed -> get position of old stop id and reset GUI
            ListCursor<StopBusStop> stopBusStops = fetchStopsMovedTo();
            
            // A missing stop shows up as an after-last cursor, which updateBusStopsWithCursor logs
            // and returns from without drawing.
            updateBusStopsWithCursor(stopBusStops);
            if(stopBusStops.isAfterLast()) {
                Log.w(TAG, "WARNING: the specified stop was not found: " + mStopId);
                // stop not available anymore, so do nothing
                return;
            }
        }
    }

    /**
     * The option chooses between the two adapter query variants. Callers treat the result as
     * positioned on mStopId, and after-last as the stop not being found.
     */
    private ListCursor<StopBusStop> fetchStopsMovedTo() {
        if (optionsDbAdapter.getBooleanOption("option_show_all_on_demand_stops_in_route_overview")) {
            return stopDbAdapter.fetchStopsWithRouteOrderedAndMovedToAsList(mRouteId, mStopId);
        }
        return stopDbAdapter.fetchStopsWithRouteOrderedAndMovedToAsListOnDemand(mRouteId, mStopId);
    }

    /**
     * Same option as fetchStopsMovedTo, but for the whole route list, wrapped in a new ListCursor.
     */
    private ListCursor<StopBusStop> fetchStops() {
        if (optionsDbAdapter.getBooleanOption("option_show_all_on_demand_stops_in_route_overview")) {
            return new ListCursor<StopBusStop>(stopDbAdapter.fetchStopsWithRouteOrderedAsList(mRouteId));
        }
        return new ListCursor<StopBusStop>(stopDbAdapter.fetchStopsWithRouteOrderedAsListOnDemand(mRouteId));
    }

    
    //calculates the name of the current busstop (displayed in route overview) of the current route
    private String calculateCurrentBusStopName() {
        // Returns the placeholder "Undefined BusStop" rather than null, so record writes and cash
        // register intents always get a string.
        if (mRouteId == -1 || mStopId == -1) { // check if there is a valid route and stop
        	Log.v(TAG, "Nearest BusStop could not be calculated because RouteId or StopId invalid!");
        	return "Undefined BusStop";
        }

        ListCursor<StopBusStop> stopBusStops = fetchStopsMovedTo();
        if (stopBusStops.isAfterLast()) {
            //TODO better error handling - what if a route is empty? then it seems to be unable to find a stop..
            // no stops available
            Log.e(TAG, "Current Bus Stop not found.");
            return "Undefined BusStop";
        }

        // The name is looked up by the joined bus stop's id, not read from the stop row.
        return busStopDbAdapter.getName(stopBusStops.get().getBusStop().getId());
    }

    //calculates the scheduled time of the current busstop (displayed in route overview) of the current route
    private SimpleTime calculateCurrentBusStopTime() {
        // Returns null for no route, no stop or a stop not found. The on-demand receiver skips its
        // scan on null.
        if (mRouteId == -1 || mStopId == -1) { // check if there is a valid route and stop
            Log.v(TAG, "Nearest BusStop could not be calculated because RouteId or StopId invalid!");
            return null;
        }

        ListCursor<StopBusStop> stopBusStops = fetchStopsMovedTo();
        if (stopBusStops.isAfterLast()) {
            //TODO better error handling - what if a route is empty? then it seems to be unable to find a stop..
            // no stops available
            Log.e(TAG, "Current Bus Stop not found.");
            return null;
        }

        Stop stop = stopBusStops.get().getStop();
        return new SimpleTime(stop.getHour(), stop.getMinute());
    }

    // Moves to the bus stop in the list with the closest matching time
    
    private void moveToStopWithClosestTime(ListCursor<StopBusStop> stopBusStops) {
        // Starts from the first element so that an empty list can be detected by isAfterLast
        // before StopUtil is asked for a position.
        Log.d(TAG, "Moving to stop with closest time");

        stopBusStops.moveToFirst();

        // no busStops in route?
        if (stopBusStops.isAfterLast()) {
            clearBusStopsDisplay();
            return;
        }
        // StopUtil picks the position from the list and the current time, and the cursor is moved
        // there.
        int closestStop = StopUtil.findClosestStop(stopBusStops, new Date());
        stopBusStops.moveToPosition(closestStop);
    }
    
    
    /**
     * Sizes 0 to 3 select small to extra large symbols. Any other value leaves both ids unchanged,
     * which on the first call from onCreate means they are still 0.
     */
    private void changeBusStopDisplaySize(int size) {
    	switch (size) {
    	case 0: mBusStopItemDrawableId = R.drawable.bus_stop_item_small;
    			mBusStopHaltingItemDrawableId = R.drawable.bus_stop_halting_item_small;
    			break;
    	case 1: mBusStopItemDrawableId = R.drawable.bus_stop_item_medium;
    			mBusStopHaltingItemDrawableId = R.drawable.bus_stop_halting_item_medium;
    			break;
    	case 2: mBusStopItemDrawableId = R.drawable.bus_stop_item_large;
    			mBusStopHaltingItemDrawableId = R.drawable.bus_stop_halting_item_large;
    			break;
    	case 3: mBusStopItemDrawableId = R.drawable.bus_stop_item_extra_large;
    			mBusStopHaltingItemDrawableId = R.drawable.bus_stop_halting_item_extra_large;
    			break;
    	}
    	// All three rows are reset to the normal drawable, including row 1 even if it was showing
    	// the halting symbol.
    	mStopSymbol1.setImageResource(mBusStopItemDrawableId);
    	mStopSymbol2.setImageResource(mBusStopItemDrawableId);
    	mStopSymbol3.setImageResource(mBusStopItemDrawableId);
    }

    /**
    * @return true if the DB connection is okay, false otherwise
     */
    private boolean isDbConnected() {
        // Only four of the five adapters are checked; routeDbAdapter is not used on the location
        // path.
        if (!driverDbAdapter.isOpen() || !stopDbAdapter.isOpen() || !busStopDbAdapter.isOpen() || !optionsDbAdapter.isOpen()) {
            return false;
        }
        return true;
    }
}
