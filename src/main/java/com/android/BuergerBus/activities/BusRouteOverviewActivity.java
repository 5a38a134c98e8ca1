/*
 * Drives the bus driver's route screen: it shows the current stop and the two after it from the
 * route's ordered stop list, and it moves through that list on button presses or on GPS fixes. A
 * location update first marks arrival at the current stop, and later departure from it, with a gap
 * between the two distance thresholds. Each arrival or departure writes a cash register record and
 * may play a stop announcement. The four database adapters are opened in onCreate, reopened in
 * onRestart and closed in onStop, and location handling runs only while they are open. Logout may
 * ask for the end mileage before finishing with RESULT_LOGOUT.
 */
package com.android.BuergerBus.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.BuergerBus.CashRegisterFileOperations;
import com.android.BuergerBus.MileageFileOperations;
import com.android.BuergerBus.R;
import com.android.BuergerBus.RefuelingStopElement;
import com.android.BuergerBus.RefuelingStopFileOperations;
import com.android.BuergerBus.dbAdapter.BusStopDbAdapter;
import com.android.BuergerBus.dbAdapter.DriverDbAdapter;
import com.android.BuergerBus.dbAdapter.OptionsDbAdapter;
import com.android.BuergerBus.dbAdapter.StopDbAdapter;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.SerialNumberUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BusRouteOverviewActivity extends GPSActivity {
	static private final String TAG = "BusRouteOverviewActivity";
    
    /** Result code for logout. */
    public static final int RESULT_LOGOUT = RESULT_FIRST_USER + 1;

    /** Treshold in meters for approaching to a bus stop. */
    private static final float BUS_ARRIVE_DISTANCE = 40.0f;
    /** Treshold in meters for leaving a bus stop. */
    private static final float BUS_DRIVE_AWAY_DISTANCE = 50.0f;
    /** The minimum desired accuracy for bus stop location checking. */
    private static final float BUS_MIN_ACCURACY = 30.0f;

    /**
     * These four adapters share one lifecycle: opened in onCreate, closed in onStop and reopened
     * in onRestart. isDbConnected checks all four.
     */
    private DriverDbAdapter mDriverHelper;
    private StopDbAdapter mStopHelper;
    private BusStopDbAdapter mBusStopHelper;
    private OptionsDbAdapter mOptionsHelper;
    /**
     * Defaults to -1 when the intent has no "driver_id"; the driver-name label is then left
     * unchanged.
     */
    private long mDriverId;
    private long mRouteId;
    /**
     * Row id of the stop shown in the first row; -1 means no stop has been chosen yet.
     * updateBusStops then picks the stop closest to the current time.
     */
    private long mStopId;
    /**
     * True between arrival (under BUS_ARRIVE_DISTANCE) and departure (over
     * BUS_DRIVE_AWAY_DISTANCE) at the current stop.
     */
    private boolean isStoppingAtCurrentBusStop;
    
    /** Drawable id for bus stop icon. */
    private int mBusStopItemDrawableId;
    /** Drawable id for halting bus stop icon. */
    private int mBusStopHaltingItemDrawableId;
    
    /** Scheduled time of the current stop (HH:mm:ss). */
    private String mSchedTime = "00:00:00";
    /**
     * Only its hour and minute are read, by updateTimerView; it stays null until a first stop row
     * has been rendered.
     */
    private Date mNextStopTime;

    /** The stored start value of the driver's mileage. */
    private long mStartMileage;
    
    /** Timer which periodically executes a TimerTask to update the time view. */
    private Timer mTimeTimer;

    // UI elements
    private TextView mTimeView;
    private TextView mTimeLeft;

    private TextView mStopTitle1;
    private TextView mStopTitle2;
    private TextView mStopTitle3;

    private TextView mStopTime1;
    private TextView mStopTime2;
    private TextView mStopTime3;

    private ImageView mStopSymbol1;
    private ImageView mStopSymbol2;
    private ImageView mStopSymbol3;

    private ImageButton mPreviousStopButton;
    private ImageButton mNextStopButton;
    
    /**
     * Media players which are currently playing.
     */
    private List<MediaPlayer> mediaPlayers = new ArrayList<MediaPlayer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: adapters must be open and views bound before updateBusStops runs. The
        // display size is applied last so that it sets all three row icons.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.route_overview);

        // add company name to window title
        SerialNumberUtil snu = new SerialNumberUtil(this);
        setTitle(getTitle() + " - " + snu.getCompanyName());
        
        // -1 marks a missing route; updateBusStops and locationChanged then do nothing with stops.
        mDriverId = getIntent().getLongExtra("driver_id", -1);
        
        mRouteId = getIntent().getLongExtra("route_id", -1);
        
        mStopId = -1;
        
        isStoppingAtCurrentBusStop = false;
        
        // Kept so the last refueling stop can be checked against the range of this shift when the
        // end mileage is entered.
        mStartMileage = getIntent().getLongExtra("START_MILEAGE", 0);

        mDriverHelper = new DriverDbAdapter(this);
        mDriverHelper.open();
        mStopHelper = new StopDbAdapter(this);
        mStopHelper.open();
        mBusStopHelper = new BusStopDbAdapter(this);
        mBusStopHelper.open();
        mOptionsHelper = new OptionsDbAdapter(this);
        mOptionsHelper.open();
        
        // Keeps the screen on while this activity is showing, so the route stays visible during
        // the drive.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mTimeView = (TextView)this.findViewById(R.id.timeTextView);
        
        mStopTitle1 = (TextView)this.findViewById(R.id.stopTitleText1);
        mStopTitle2 = (TextView)this.findViewById(R.id.stopTitleText2);
        mStopTitle3 = (TextView)this.findViewById(R.id.stopTitleText3);

        mStopTime1 = (TextView)this.findViewById(R.id.stopTimeText1);
        mStopTime2 = (TextView)this.findViewById(R.id.stopTimeText2);
        mStopTime3 = (TextView)this.findViewById(R.id.stopTimeText3);
        
        mStopSymbol1 = (ImageView)this.findViewById(R.id.stopSymbolImage1);
        mStopSymbol2 = (ImageView)this.findViewById(R.id.stopSymbolImage2);
        mStopSymbol3 = (ImageView)this.findViewById(R.id.stopSymbolImage3);
        
        mTimeLeft = (TextView)this.findViewById(R.id.stopTimeLeftText);

        mNextStopButton = (ImageButton) this.findViewById(R.id.downImageButton);
        mNextStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToNextBusStop();
            }
        });

        mPreviousStopButton = (ImageButton) this.findViewById(R.id.upImageButton);
        mPreviousStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToPreviousBusStop();
            }
        });

        Button cashRegisterButton = (Button) this.findViewById(R.id.cash_register_button);
        cashRegisterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cash register screen gets the current stop name and the scheduled time that
                // the last arrival or departure set, so its records match the current stop.
                Intent i = new Intent(v.getContext(), CashRegisterActivity.class);
                i.putExtra("driver_id", mDriverId);
                
                String busStopName = BusRouteOverviewActivity.this.calculateCurrentBusStopName();
                i.putExtra("busstopname", busStopName);
                i.putExtra("scheduled_departure_time", BusRouteOverviewActivity.this.mSchedTime);
                
                i.putExtra("mPrintTickets", mOptionsHelper.getBooleanOption("use_ticket_printer"));
                
                startActivityForResult(i, 0);
            }

        });
        
        Button logoutButton = (Button) this.findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BusRouteOverviewActivity.this.createLogoutDialog().show();
            }
        });

        Button userStatsButton = (Button) this.findViewById(R.id.user_stats_button);
        // Cursor columns 1 and 2 are used as first and last name, as in askAndWriteMileage.
        if (mDriverId >= 0) {
            // set button label to the driver's first and last name
            Cursor currentDriver = mDriverHelper.fetchDriver(mDriverId);
            userStatsButton.setText(currentDriver.getString(1) + 
                    " " + currentDriver.getString(2));
            currentDriver.close();
        }
        userStatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), UserStatisticsActivity.class);
                i.putExtra("driver_id", mDriverId);
                startActivityForResult(i, 0);
            }

        });

        // The first render also fixes mStopId to the stop closest to the current time, so later
        // button and GPS moves start from there.
        updateBusStops();
        updateTimerView();
        
        // Unknown size values keep the earlier drawable ids; before any valid call those are the
        // int default 0.
        changeBusStopDisplaySize(mOptionsHelper.getIntOption("route_overview_display_size"));
    }
    
    @Override
    public void onBackPressed() {
        // Show the logout dialog instead of leaving directly
        this.createLogoutDialog().show();
    }

    /**
     * Builds the confirmation dialog without showing it; callers call show(). When
     * "option_ask_mileage" is set, finishing is left to the mileage dialog's Ok button, so the
     * activity stays open until that dialog is answered.
     */
    private AlertDialog.Builder createLogoutDialog() {
        AlertDialog.Builder logoutAlertDialog = new AlertDialog.Builder(this);
        logoutAlertDialog.setTitle("Abmelden");
        logoutAlertDialog.setMessage("M\u00f6chten Sie sich wirklich abmelden?");
        logoutAlertDialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mOptionsHelper.getBooleanOption("option_ask_mileage")) {
                    dialog.dismiss();
                    askAndWriteMileage();
                } else {
                    BusRouteOverviewActivity.this.setResult(RESULT_LOGOUT);
                    dialog.dismiss();
                    BusRouteOverviewActivity.this.finish();
                }
            }
        });
        logoutAlertDialog.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
                return;
            }
        });
        return logoutAlertDialog;
    }

    @Override
    public void onRestart() {
    	
    	// Databases were closed in onStop, so they are reopened here before the base class
    	// continues the restart.
    	Log.v("BusRouteOverviewActivity", "Restarting!");
    	
        // reopen the databases
        mDriverHelper.open();
        mBusStopHelper.open();
        mStopHelper.open();
        mOptionsHelper.open();
        super.onRestart();
    }
    
    @Override
    public void onStop() {
        // Closing here means any later location callback is skipped by the isDbConnected check
        // until onRestart reopens the adapters.
        mDriverHelper.close();
        mBusStopHelper.close();
        mStopHelper.close();
        mOptionsHelper.close();
        
        // Stops and frees every announcement player so none keeps playing or holds resources while
        // the screen is hidden.
        releaseAllMediaPlayers();
        
        super.onStop();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // A cancelled Timer cannot be reused, so each resume makes a new one. It is a daemon
        // thread and first fires after one second, then every second.
        mTimeTimer = new Timer("timeTimer", true);
        final TimerTask updateTimeViewTask = new TimerTask() {
            @Override
            public void run() {
                BusRouteOverviewActivity.this.updateTimerView();
            }
        };
        mTimeTimer.schedule(updateTimeViewTask, 1000, 1000);
    }
    
    @Override
    public void onPause() {
        // Pairs with onResume: without the cancel, ticks would keep posting UI updates while
        // paused.
        mTimeTimer.cancel();
        mTimeTimer.purge();
        super.onPause();
    }

    /**
     * Reads the end mileage, writes it, and then finalizes the mileage record with or without the
     * last refueling stop. Non-numeric or empty input writes nothing, but the activity still
     * finishes with RESULT_LOGOUT.
     */
    private void askAndWriteMileage() {
        Cursor cur = mDriverHelper.fetchDriver(mDriverId);
        String driverName = cur.getString(1) + 
        " " + cur.getString(2);
        cur.close();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Kilometerstand");
        alert.setMessage("Bitte geben Sie den aktuellen Kilometerstand des Fahrzeugs ein.");
 
        // Set an EditText view to get user input 
        final EditText inputField = new EditText(this);
        // Limits the keyboard to digits, but empty input can still reach Long.valueOf and is
        // caught as NumberFormatException.
        inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(inputField);
 
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                long mileageInKilometers;
                try {
                    mileageInKilometers = Long.valueOf(inputField.getText().toString());

                    MileageFileOperations.getInstance().writeEndMileage(
                            mileageInKilometers);
                    
                    {
                        // write last refueling stop
                        List<RefuelingStopElement> refuelingStops = RefuelingStopFileOperations.readRefuelingStopElements();

                        RefuelingStopElement lastRse = null;
                        // Only the most recent refueling stop in the file is considered; an empty
                        // list finalizes without refueling.
                        if (refuelingStops.size() > 0) {
                            lastRse = refuelingStops.get(refuelingStops.size() - 1);
                        }

                        if (lastRse != null) {
                            // The refueling is counted only if its mileage lies in this shift's
                            // range, ends included. Example: start 12000 and end 12150 with
                            // refueling at 12080 uses it; refueling at 11950 does not.
                            if (lastRse.getMileage() >= mStartMileage && lastRse.getMileage() <= mileageInKilometers) {
                                // use last refueling stop
                                MileageFileOperations.getInstance().writeFirnalizeWithRefuelingStop(
                                        lastRse.getMileage(), lastRse.getVolume(), lastRse.getCost());

                            } else {
                                // do not use refueling
                                MileageFileOperations.getInstance().writeFinalizeWithoudRefuelingStop();
                            }
                        } else {
                            MileageFileOperations.getInstance().writeFinalizeWithoudRefuelingStop();
                        }
                    }

                } catch (NumberFormatException e) {
                    // do not write anything...
                }
                dialog.dismiss();
                BusRouteOverviewActivity.this.setResult(RESULT_LOGOUT);
                BusRouteOverviewActivity.this.finish();
            }
        });

        alert.show();
    }
    
    /**
     * The cursor is treated as sitting on the current stop within the route's ordered stops. On
     * the last row mStopId stays unchanged, but the display and countdown are still refreshed. A
     * null cursor changes nothing.
     */
    private void moveToNextBusStop() {
        Cursor stopCursor = mStopHelper.fetchStopsWithRouteOrderedAndMovedTo(mRouteId, mStopId);
        if (stopCursor != null) {
	        if (!stopCursor.isLast() && !stopCursor.isAfterLast()) {
	            stopCursor.moveToNext();
	            mStopId = stopCursor.getInt(0);
	        }
	        stopCursor.close();
	        updateBusStops();
            updateTimerView();
        }
    }
    
    private void moveToPreviousBusStop() {
        Cursor stopCursor = mStopHelper.fetchStopsWithRouteOrderedAndMovedTo(mRouteId, mStopId);
        if (stopCursor != null) {
	        // On the first stop there is nothing earlier, so mStopId is kept and only the display
	        // is refreshed.
	        if (!stopCursor.isFirst()) {
	            stopCursor.moveToPrevious();
	            mStopId = stopCursor.getInt(0);
	        }
	        stopCursor.close();
	        updateBusStops();
            updateTimerView();
        }
    }
    
    @Override
    protected void locationChanged(Location location)
    {
    	// Skips fixes that arrive while the adapters are closed, for example between onStop and
    	// onRestart, because every branch below queries them.
    	if(isDbConnected()){
    	    Log.v(TAG, "locationChanged");
	        // Nothing can be measured until both a route and a current stop are known.
	        if (mRouteId == -1 || mStopId == -1) {
	        	Log.v(TAG, "Could not check distance to current busStop because stop or route id invalid.");
	        } else if (location.getAccuracy() > BUS_MIN_ACCURACY) {
	        	// check for accuracy of location (do nothing on low accuracy)
	        	Log.v(TAG, "Could not check distance to current busStop because accuracy is too low.");
	        } else {
	        	Location stopLoc = getLocationForCurrentStop();
	            if (stopLoc == null) {
	                Log.v(TAG, "Could not find current busStop location.");
	            } else {
	                // Distance is taken from the currentLocation field rather than from the
	                // location parameter.
	                double distanceToCurrent = currentLocation.distanceTo(stopLoc);
	                if (isStoppingAtCurrentBusStop) {
	                    // currently at or approaching bus stop
	                	Log.v(TAG, "isStopping at Bus Stop with distance: " + distanceToCurrent);
	                    if (distanceToCurrent > BUS_DRIVE_AWAY_DISTANCE) {
	                        // Save departure info
	                        Log.v(TAG, "Moving to next Stop");
	                        // The name and scheduled time are taken before moveToNextBusStop, so
	                        // the departure record describes the stop being left and not the next
	                        // one.
	                        String currentBusStopName = this.calculateCurrentBusStopName();
	                        setScheduledTimeForCurrentStop(); // set time for previous bus stop
	                        int busnr = mOptionsHelper.getIntOption("option_bus_number");
	                        CashRegisterFileOperations.writeDepartedAtStop(currentBusStopName, new Date(), mSchedTime, busnr);

	                        // After advancing, row 1 shows the next stop, so its icon is set back
	                        // to the plain icon and the state returns to not stopping.
	                        moveToNextBusStop();
	                        // clear BusStopHalting Icon
	                        mStopSymbol1.setImageResource(mBusStopItemDrawableId);
	                        // update status
	                        isStoppingAtCurrentBusStop = false;
	                    }
	                } else {
	                    // currently not stopping at a bus stop
	                	Log.v(TAG, "is NOT stopping at Bus Stop with distance: " + distanceToCurrent);
	                    // Arrival at the current stop has priority. The look-ahead below runs only
	                    // when the current stop is not within 40 m.
	                    if (distanceToCurrent < BUS_ARRIVE_DISTANCE) {
	                        // Entered bus stop
	                        handleCurrentStop();
	                    } else {
	                        // Not approaching any bus stop.
	                        // So check the two next bus stops in order to avoid falling behind
	                        
	                        // Only optional stops are allowed for this kind auto forward!
	                        Cursor currentStop = mStopHelper.fetchStop(mStopId);
	                        // Column 4 of a stop row holds its bus stop id, which the bus stop
	                        // adapter uses for the mandatory flag, the name and the coordinates.
	                        int busStopId = currentStop.getInt(4);
	                        currentStop.close();
	                        // Skipping ahead is allowed only from an optional current stop, so a
	                        // mandatory stop is never passed automatically.
	                        if (!mBusStopHelper.isStopMandatory(busStopId)) {
	                            // This is an optional stop => it is save to check for auto forward.
	                            
	                            Location nextStopLocation = getLocationForStopWithOffset(1);
	                            if (nextStopLocation != null) {
	                                if (currentLocation.distanceTo(nextStopLocation) < BUS_ARRIVE_DISTANCE) {
	                                    // Entered the next bus stop
	                                    moveToNextBusStop();
	                                    handleCurrentStop();

	                                } else {
	                                    // Checked only when the next stop is not within range.
	                                    // Arriving at the stop two ahead advances twice, treating
	                                    // the next stop as missed.
	                                    Location nextNextStopLocation = getLocationForStopWithOffset(2);
	                                    if (nextNextStopLocation != null) {
	                                        if (currentLocation.distanceTo(nextNextStopLocation) < BUS_ARRIVE_DISTANCE) {
	                                            // Entered NEXTNEXT bus stop.
	                                            // So we assume, that we missed
	                                            // the next bus stop.
	                                            moveToNextBusStop();
	                                            moveToNextBusStop();
	                                            handleCurrentStop();
	                                        }
	                                    }
	                                }
	                            }
	                            
	                        }

	                    }
	                }
	            }
	        }
        }
    }

    /**
     * Marks arrival at the stop that is now current. It refreshes mSchedTime for that stop, shows
     * the halting icon in row 1, sets the stopping state, plays the announcement and writes an
     * arrival record with the configured bus number.
     */
    private void handleCurrentStop() {
        setScheduledTimeForCurrentStop();
        Log.v(TAG, "bus arriving, changing icon");
        
        // change icon to 'bus stopping' icon
        mStopSymbol1.setImageResource(mBusStopHaltingItemDrawableId);
                    
        // change state to 'stopping'
        isStoppingAtCurrentBusStop = true;
        
        playAudioForCurrentStop();
        
        // write data to disk
        int busnr = mOptionsHelper.getIntOption("option_bus_number");

        CashRegisterFileOperations.writeArrivedAtStop(
                BusRouteOverviewActivity.this.calculateCurrentBusStopName(), new Date(), busnr);
    }
    
    /**
     * Column 5 of the current stop row is a file name under the removable SD card's audio folder.
     * A missing file or a directory just returns with no sound.
     */
    private void playAudioForCurrentStop() {
        Log.d(TAG, "playAudioForCurrentStop()");
        
        Cursor cur = mStopHelper.fetchStopsWithRouteOrderedAndMovedTo(mRouteId, mStopId);
        if (cur == null) {
            return;
        }
        
        String filename = ExternalSDCard.getRemovableSDCardPath() + "/audio/" + cur.getString(5);

        cur.close();
        
        File file = new File(filename);

        if (!file.exists()) {
            Log.d(TAG, "audio filename not found, returning");
            return;
        }
        if (file.isDirectory()) {
            Log.d(TAG, "audio filename is a directory, returning");
            return;
        }
        
        // The player is added to mediaPlayers before use, so a failure below can release it and
        // remove it from the list.
        MediaPlayer mp = makeMediaPlayer();
        
        try {
            Log.d(TAG, "playing sound file: " + filename);
            mp.setDataSource(filename);
            mp.prepare();
            mp.start();
        }
        catch (Exception e){
            e.printStackTrace();
            mp.release();
            mediaPlayers.remove(mp);
        } 
        finally {
            // Runs after both success and failure. The player just started is playing and is kept;
            // older players that have finished are freed.
            releaseStoppedMediaPlayers();
        }
        
    }
    
    /**
     * Creates a new MediaPlayer. And adds it to the {@link #mediaPlayers} list.
     * @return the created mediaPlayer
     */
    private MediaPlayer makeMediaPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mediaPlayers.add(mp);
        return mp;
    }
    
    /**
     * Finished players are collected in a second list and removed afterwards, because removing
     * from mediaPlayers inside the for-each loop would fail.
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
                // this MediaPlayer was not properly initialized or already released
                mp.release();
                finishedPlayers.add(mp);
            }
        }
        mediaPlayers.removeAll(finishedPlayers);
    }
    
    /**
     * Frees every player, playing or not, and empties the list; used from onStop.
     */
    private void releaseAllMediaPlayers() {
        for (MediaPlayer mp : mediaPlayers) {
            mp.stop();
            mp.release();
        }
        mediaPlayers.clear();
    }
    
    /**
     * Returns the location for {@link #mStopId}.
     * @return the location for the current bus stop.
     */
    private Location getLocationForCurrentStop() {
        return getLocationForStopWithOffset(0);
    }
    
    /**
     * Returns the location for the stop which is offset stops away from
     * the current stop.
     * 
     * @param offset the stop offset relative to the current stop
     * @return the location of that bus stop, or null if it could not be found.
     */
    private Location getLocationForStopWithOffset(int offset) {
        // Steps offset rows forward from the current stop's cursor position. If the walk reaches
        // the end first, null is returned. Example: with offset 2 and the current stop second to
        // last, the walk ends on the last row and no location is made.
        Location returnLocation = null;
        Cursor stopCursor = null;
        Cursor busStopCursor = null;
        
        try {
            // Get stop info for current Stop
            Boolean errorFindingBusStop = false;
            stopCursor = mStopHelper.fetchStopsWithRouteOrderedAndMovedTo(mRouteId, mStopId);
            
            if (stopCursor != null) {
                for (int i = 0; i < offset; ++i) {
                    if (stopCursor.isLast() || stopCursor.isAfterLast()) {
                        errorFindingBusStop = true;
                        break;
                    } else {
                        stopCursor.moveToNext();
                    }
                }

                // Read before the error check; the value is used only when the walk succeeded.
                long busStopId = stopCursor.getLong(4);
                stopCursor.close();
                if (!errorFindingBusStop) {
                    // Get bus stop info for the bus stop id. 
                    busStopCursor = mBusStopHelper.fetchBusStop(busStopId);
                    // create the location from the database information (latitude, longitude)
                    returnLocation = new Location("BusRouteOverview");
                    returnLocation.setLatitude(busStopCursor.getDouble(2)); 
                    returnLocation.setLongitude(busStopCursor.getDouble(3));
                    busStopCursor.close();
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } finally {
            if (stopCursor != null) { stopCursor.close(); }
            if (busStopCursor != null) {busStopCursor.close();}
        }
        
        return returnLocation;
    }
    
    private void setScheduledTimeForCurrentStop() {
        setScheduledTimeForStopWithOffset(0);
    }
    
    /**
     * Sets mSchedTime from the stop offset rows after the current one, using columns 1 and 2 as
     * hour and minute. Example: 7 and 5 give "07:05:00". Past the end, the old value is kept.
     */
    private void setScheduledTimeForStopWithOffset(int offset) {
        Cursor stopCursor = mStopHelper.fetchStopsWithRouteOrderedAndMovedTo(mRouteId, mStopId);
        while (offset-- > 0) {
            stopCursor.moveToNext();
        }
        if (!stopCursor.isAfterLast()) {
            long hour = stopCursor.getLong(1);
            long min = stopCursor.getLong(2);
            
            // Pads both parts to two digits, so the stored time always has the HH:mm:ss shape the
            // field's comment gives.
            DecimalFormat twoDigitFormatter = new DecimalFormat("00");
            
            String timeHour = twoDigitFormatter.format(hour);
            String timeMinute = twoDigitFormatter.format(min);
            
            mSchedTime = timeHour + ":" + timeMinute + ":00";
            Log.v(TAG, "Changing scheduled departure time to: " + mSchedTime);
        } else {
            Log.v(TAG, "Scheduled departure time NOT changed: " + mSchedTime);
        }
        stopCursor.close();
    }

    /**
     * Called from the timer thread every second and also directly after stop changes, so the view
     * work is posted to the UI thread.
     */
    public void updateTimerView() {    	
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	            String currentDateTimeString = dateFormat.format(new Date());
	            mTimeView.setText("Uhrzeit: " + currentDateTimeString);
	            
	            if (mNextStopTime != null) {
	                Date currentTime = new Date();
	                // Only hours and minutes are compared, so the date parts of both Date values
	                // do not matter. Example: next stop 14:05 and now 13:58 gives 60 + 5 - 58 = 7
	                // minutes.
	                int timeToNextStop = (mNextStopTime.getHours() - currentTime.getHours()) * 60 + mNextStopTime.getMinutes() - currentTime.getMinutes();
	                
	                mTimeLeft.setText(String.valueOf(timeToNextStop) + " Min.");
	                
	                // Values from -2 to 2 minutes are shown in white; anything further off, early
	                // or late, is shown in the warning color. Example: 7 is red and 2 is white.
	                if (timeToNextStop < 3 && timeToNextStop > -3) {
	                    mTimeLeft.setTextColor(getResources().getColor(R.color.white));
	                } else {
	                    mTimeLeft.setTextColor(getResources().getColor(R.color.red_warning));
	                }
	            } else {
	                // could not set next stop time. Set to default. "---"
	                mTimeLeft.setText("---");
	                mTimeLeft.setTextColor(getResources().getColor(R.color.white));
	            }
			}
		});
    }
    
    /**
     * INVISIBLE keeps the row's layout space, so the remaining rows do not move when stops run out
     * near the route's end.
     */
    private void hideBusStopRow(ImageView symbolImageView, TextView titleTextView, TextView timeTextView){
        symbolImageView.setVisibility(View.INVISIBLE);
        titleTextView.setVisibility(View.INVISIBLE);
        timeTextView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Fills one row from the stop at the cursor's current position; the cursor is not moved. The
     * hour is not padded but the minute is, so hour 7 and minute 5 show as "7:05 Uhr".
     */
    private void updateBusStopRowWithCursor(Cursor stop, ImageView symbolImageView, TextView titleTextView, TextView timeTextView) {
        // Make visible
        symbolImageView.setVisibility(View.VISIBLE);
        titleTextView.setVisibility(View.VISIBLE);
        timeTextView.setVisibility(View.VISIBLE);
        
        // Set content
        // First, fetch BusStop by BusStop id
        Cursor busStopCursor = mBusStopHelper.fetchBusStop(stop.getLong(4));
        // Column 1 of the bus stop row is its display name, also used by
        // calculateCurrentBusStopName.
        titleTextView.setText(busStopCursor.getString(1));
        busStopCursor.close();
        
        String minuteString = stop.getString(2);
        if (stop.getInt(2) < 10) {
            // add leading zero manually
            minuteString = "0" + minuteString;
        }

        timeTextView.setText(stop.getString(1) + ":" + minuteString + " Uhr");
        
    }

    /**
     * Is executed when no bus stops are avaliable.
     */
    private void clearBusStops(Cursor stops) {
        // clean up Overview
        mPreviousStopButton.setEnabled(false);
        mNextStopButton.setEnabled(false);
        
        // All three rows are hidden because there is no stop to show.
        hideBusStopRow(mStopSymbol1, mStopTitle1, mStopTime1);
        hideBusStopRow(mStopSymbol2, mStopTitle2, mStopTime2);
        hideBusStopRow(mStopSymbol3, mStopTitle3, mStopTime3);
    }

    /**
     * Renders up to three rows starting from the cursor's current row, and moves the cursor
     * forward as it goes. Buttons are only enabled here; updateBusStops has already disabled them
     * and greyed them out.
     */
    private void updateBusStopsWithCursor(Cursor stops) {
    	Log.v(TAG, "updating bus stops");
        if(stops.isAfterLast()) {
        	Log.e(TAG, "ERROR: trying to update stops but no stops avaliable");
            return;
        }
        
        // Show "Up" Button if it is not on first Stop
        if (!stops.isFirst()) {
            mPreviousStopButton.setEnabled(true);
            mPreviousStopButton.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up));
        }
        
        // Show "Down" Button if it is not on last Stop
        if (!stops.isLast()) {
            mNextStopButton.setEnabled(true);
            mNextStopButton.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down));
        }
        
        // the rest of this method assumes, that stops is not after the last entry!
        updateBusStopRowWithCursor(stops, mStopSymbol1, mStopTitle1, mStopTime1);
        // The countdown targets the stop in row 1; only its hour and minute are used later.
        mNextStopTime = new Date(1982, 9, 12, stops.getInt(1), stops.getInt(2));
        // Move to next row
        stops.moveToNext();
        
        // Show second stop if we are not after the last row
        if(stops.isAfterLast()) {
            hideBusStopRow(mStopSymbol2, mStopTitle2, mStopTime2);
            hideBusStopRow(mStopSymbol3, mStopTitle3, mStopTime3);
        } else {
            updateBusStopRowWithCursor(stops, mStopSymbol2, mStopTitle2, mStopTime2);
            
            // Move to next row again
            stops.moveToNext();

            // Show third stop if we are not after the last row
            if(stops.isAfterLast()) {
                hideBusStopRow(mStopSymbol3, mStopTitle3, mStopTime3);
            } else {
                updateBusStopRowWithCursor(stops, mStopSymbol3, mStopTitle3, mStopTime3);
            }
        }
    }
    
    /**
     * Resets both buttons to disabled and grey first, so that a route or stop that cannot be found
     * leaves them unusable.
     */
    private void updateBusStops() {
        Log.d(TAG, "updateBusStops entered");
    	
        // disable next/previous buttons
        mNextStopButton.setEnabled(false);
        mPreviousStopButton.setEnabled(false);
        mNextStopButton.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_grey));
        mPreviousStopButton.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_grey));
        
        if (mRouteId == -1) {
        	Log.e(TAG, "ERROR: route row id was -1. Can not fetch stops!");
            return;
        }
        
        // With no stop chosen yet, the stop whose time is closest to now becomes current, and its
        // id is stored so later refreshes use the positioned query.
        if (mStopId == -1) {
            // Start at the stop closest to the current time
            Cursor stopCursor = mStopHelper.fetchStopsWithRouteOrdered(mRouteId);
            
            Log.d(TAG, "stopCursor generated");
            
            moveToStopWithClosestTime(stopCursor);
            
            // moveToStopWithClosestTime already hid the rows in this case; only a warning is
            // logged.
            if (stopCursor.isAfterLast()) { // no stops found
            	Log.w(TAG, "WARNING: no stops found for route: " + mRouteId);
            } else {
                // found data
                mStopId = stopCursor.getInt(0);
                updateBusStopsWithCursor(stopCursor);
            }
            
            stopCursor.close();
            
        } else {
            // The cursor is treated as positioned on mStopId. A null cursor leaves the screen as
            // it was, apart from the disabled buttons.
            Cursor stopCursor = this.mStopHelper.fetchStopsWithRouteOrderedAndMovedTo(mRouteId, mStopId);
            if (stopCursor != null) {
            	updateBusStopsWithCursor(stopCursor);
            	stopCursor.close();
            } else {
            	Log.w(TAG, "WARNING: the specified stop was not found: " + mStopId);
            }
        }
    }
    
    /**
     * Returns "Undefined BusStop" when route or stop is unknown. Otherwise it resolves the current
     * stop's bus stop id from column 4 to the name in column 1 of the bus stop row.
     */
    private String calculateCurrentBusStopName() {
        String busStopName = "";
        Cursor stopCursor = null;
        Cursor busStopCursor = null;
        
        if(mRouteId == -1 || mStopId == -1) {
        	Log.v(TAG, "Nearest BusStop could not be calculated because RouteId or StopId invalid!");
        	busStopName = "Undefined BusStop";
        } else {
            stopCursor = this.mStopHelper.fetchStopsWithRouteOrderedAndMovedTo(mRouteId, mStopId);
            
            long busStopId = stopCursor.getLong(4);
            
            stopCursor.close();

            // Get bus stop info for the bus stop id. 
            busStopCursor = mBusStopHelper.fetchBusStop(busStopId);
            busStopName = busStopCursor.getString(1);
            
            busStopCursor.close();
        }
        
        return busStopName;
    }
    
    /**
     * Scans every stop and keeps the one with the smallest distance in minutes from the current
     * time of day. Example: at 8:10 (490), stops at 8:00 (diff 10) and 8:15 (diff 5) give 8:15.
     * Because the comparison is strict, ties keep the earlier row.
     */
    private void moveToStopWithClosestTime(Cursor stopCursor) {
        stopCursor.moveToFirst();
        if(!stopCursor.isAfterLast()) {
            Date now = new Date();
            int nowTimeInMinutes = now.getHours() * 60 + now.getMinutes(); // Note: ignores midnight (i.e. switch between day and night)
            int closestStop = stopCursor.getPosition();
            long closestTimeDiff = Math.abs(nowTimeInMinutes -( (stopCursor.getInt(1) * 60)
                    + stopCursor.getInt(2)) );
            
            while(stopCursor.moveToNext()) {
                long timeDiff = Math.abs(nowTimeInMinutes - ( (stopCursor.getInt(1) * 60)
                        + stopCursor.getInt(2)) );
                if (timeDiff < closestTimeDiff) {
                    closestTimeDiff = timeDiff;
                    closestStop = stopCursor.getPosition();
                }
            }
            stopCursor.moveToPosition(closestStop);
        } else {
            // An empty route disables both buttons and hides all rows.
            clearBusStops(stopCursor);
        }
    }

    /**
     * Sizes 0 to 3 select the small, medium, large or extra-large icon pair. Row icons are reset
     * to the plain icon, so any halting icon in row 1 is replaced.
     */
    private void changeBusStopDisplaySize(final int sizeId) {
        switch (sizeId) {
        case 0:
            mBusStopItemDrawableId = R.drawable.bus_stop_item_small;
            mBusStopHaltingItemDrawableId = R.drawable.bus_stop_halting_item_small;
            break;
        case 1:
            mBusStopItemDrawableId = R.drawable.bus_stop_item_medium;
            mBusStopHaltingItemDrawableId = R.drawable.bus_stop_halting_item_medium;
            break;
        case 2:
            mBusStopItemDrawableId = R.drawable.bus_stop_item_large;
            mBusStopHaltingItemDrawableId = R.drawable.bus_stop_halting_item_large;
            break;
        case 3:
            mBusStopItemDrawableId = R.drawable.bus_stop_item_extra_large;
            mBusStopHaltingItemDrawableId = R.drawable.bus_stop_halting_item_extra_large;
            break;
        default:
            break;
        }
        mStopSymbol1.setImageResource(mBusStopItemDrawableId);
        mStopSymbol2.setImageResource(mBusStopItemDrawableId);
        mStopSymbol3.setImageResource(mBusStopItemDrawableId);
    }
    
    /**
     * True only when all four adapters report open; locationChanged uses this as its guard.
     */
    private boolean isDbConnected() {
        return  mDriverHelper.isOpen() &&
                mStopHelper.isOpen() &&
                mBusStopHelper.isOpen() &&
                mOptionsHelper.isOpen();
    }
    
    /**
     * Opens only the adapters that are closed, so adapters that are already open are not opened a
     * second time.
     */
    private void reconnectDb() {
        if (!mDriverHelper.isOpen()) {
            mDriverHelper.open();
        }
        if (!mStopHelper.isOpen()) {
            mStopHelper.open();
        }
        if (!mBusStopHelper.isOpen()) {
            mBusStopHelper.open();
        }
        if (!mOptionsHelper.isOpen()) {
            mOptionsHelper.open();
        }
    }

}
