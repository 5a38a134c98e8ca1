/*
 * Screen for maintaining the stored bus stops: one form both adds a new stop and edits an existing
 * one, and the list below it shows every stop by name. The form switches between the two modes
 * through isEditing and mRowId; the context menu's edit action loads a row into the form and
 * enters edit mode, and saving from edit mode returns to add mode. Deleting a stop first collects
 * the route stop rows that refer to it through StopDbAdapter and, if there are any, asks before
 * removing them together with the bus stop. Coordinates can be typed in or taken from the last GPS
 * fix held by GPSListActivity, which is checked for accuracy and age.
 */
package com.android.BuergerBus.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.util.SerialNumberUtil;

import java.util.ArrayList;

public class BusStopSettingsActivity extends GPSListActivity{
	/**
	 * Menu ids added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	private static final int DELETE_ID = Menu.FIRST;
    private static final int EDIT_ID = Menu.FIRST + 1;
	private BusStopDbAdapter mDbHelper;
	private Button mAddButton;
	private EditText mNameText;
    private EditText mLatitudeText;
    private EditText mLongitudeText;
    private CheckBox mMandatory;
    private TextView mLocationAgeText;
    /**
     * Form mode: while isEditing is true, saveState updates row mRowId instead of creating a stop;
     * mRowId stays -1 until a row is loaded for editing.
     */
    private Boolean isEditing;
    private int mRowId;
    private StopDbAdapter mStopDbHelper;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_bus_stop);
        SerialNumberUtil snu = new SerialNumberUtil(this);
        setTitle(getTitle() + " - " + snu.getCompanyName());
        mDbHelper = new BusStopDbAdapter(this);
        mDbHelper.open();
        // fillData only needs mDbHelper, which is opened just above, so it can run before the form
        // views are looked up.
        fillData();
        
        // Used only when deleting, to find and remove route stop rows that point at a bus stop.
        mStopDbHelper = new StopDbAdapter(this);
        mStopDbHelper.open();
        
        isEditing = false;
        mRowId = -1;
               
        mNameText = (EditText) findViewById(R.id.busStopNameEditText);
        mLatitudeText = (EditText) findViewById(R.id.latitudeEditText);
        mLongitudeText = (EditText) findViewById(R.id.longitudeEditText);
        mLocationAgeText = (TextView) findViewById(R.id.locationAgeText);
        mMandatory = (CheckBox) findViewById(R.id.mandatory);
        mAddButton = (Button) findViewById(R.id.busStopAddButton);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Save, then rebuild the list so an added or changed stop shows at once.
                saveState();
                fillData();
            }
        });
                
        // Built once and shown each time the location button is pressed before any fix has
        // arrived.
        final AlertDialog.Builder errorMessage = new AlertDialog.Builder(this);
        errorMessage.setTitle("Keine GPS Daten");
        errorMessage.setMessage("Es besteht noch keine GPS Verbindung. Bitte versuchen Sie es sp\ufffdter noch einmal.");
        errorMessage.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) { }
        });
        
        ImageButton currentLocationButton =(ImageButton) findViewById(R.id.currentLocationButton);
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// currentLocation comes from GPSListActivity; null means no fix has been received
            	// yet.
            	if (currentLocation != null) {
            		makeUseOfNewLocation(currentLocation);
            	} else {
            		errorMessage.show();
            	}
            }
        });
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // A long press on a list row opens the delete and edit menu.
        registerForContextMenu(getListView());
    }
    
    
    @Override
    public void onDestroy() {
    	// Both adapters opened in onCreate are closed before the superclass teardown.
    	mDbHelper.close();
    	mStopDbHelper.close();
        super.onDestroy();        
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, DELETE_ID, 0, R.string.menu_delete);
        menu.add(0, EDIT_ID, 0, R.string.menu_edit);
    }
    
    /**
     * Asks before deleting a bus stop that stopIds route entries still use. OK deletes each listed
     * stop row first, then the bus stop, then rebuilds the list; Cancel changes nothing. Example:
     * with three referencing rows the message reports 3, and OK makes three deleteStop calls and
     * one deleteBusStop call.
     */
    private void askIfDeletionOk(final ArrayList<Integer> stopIds, final Long deleteId) {
    	final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	
    	alertDialog.setTitle("Halestelle wird genutzt");
    	alertDialog.setMessage("Die Halestelle besitzt " + stopIds.size() + " Eintr\ufffdge in einer Route.\nSollen diese Eintr\ufffdge auch gel\ufffdscht werden?");
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				for (Integer integer : stopIds) {
					mStopDbHelper.deleteStop(integer);
				}
				mDbHelper.deleteBusStop(deleteId);
				fillData();
				
			}});
		alertDialog.setButton2("Abbrechen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }});
		
    	// The dialog is shown through runOnUiThread, which runs it at once when already on the UI
    	// thread.
    	runOnUiThread(new Runnable() {
            public void run() {
            	alertDialog.show();
            }
        });
    	
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
                case DELETE_ID:
                        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
                        
                        // info.id is the row id of the long-pressed list item. Column 0 of each
                        // referencing row is collected, reading from the cursor's current position
                        // until it is past the last row.
                        Cursor stopCursor = mStopDbHelper.fetchStopsWithBusStop(info.id);
                        ArrayList<Integer> stopIds = new ArrayList<Integer>();
                        while(!stopCursor.isAfterLast()){
                        	stopIds.add(new Integer(stopCursor.getInt(0)));
                        	stopCursor.moveToNext();
                        }
                        stopCursor.close();
                        
                        // With no references the stop is deleted at once; otherwise the dialog
                        // decides.
                        if (stopIds.isEmpty()) {
                        	mDbHelper.deleteBusStop(info.id);
                        	fillData();
                        } else {
                        	askIfDeletionOk(stopIds, info.id);
                        }

                        return true;
                        
                case EDIT_ID:
                    AdapterContextMenuInfo editInfo = (AdapterContextMenuInfo) item.getMenuInfo();
                    // Columns used: 0 id (for the mandatory flag), 1 name, 2 latitude, 3
                    // longitude. The button label switches to edit so the next save is an update.
                    Cursor busStopCursor = mDbHelper.fetchBusStopCursor(editInfo.id);                    
                    if (busStopCursor != null) {
                        mNameText.setText(busStopCursor.getString(1));
                        mLatitudeText.setText(""+busStopCursor.getDouble(2));
                        mLongitudeText.setText(""+busStopCursor.getDouble(3));
                        mAddButton.setText(R.string.menu_edit);
                        mMandatory.setChecked(mDbHelper.isStopMandatory(busStopCursor.getInt(0)));
                        busStopCursor.close();
                        
                        // Remembering the row and entering edit mode makes the next saveState
                        // update this row.
                        mRowId = (int) editInfo.id;
                        isEditing = true;
                    }
        }
 
        // The edit case also reaches this call, since it has no return of its own.
        return super.onContextItemSelected(item);
    }
    
    /**
     * Writes the fix's coordinates into the form in every case, then reports its quality: accuracy
     * over 30 metres shows the inaccuracy dialog; otherwise an age over 120 seconds hides the age
     * text and shows the stale dialog; otherwise the age in seconds is shown.
     */
    private void makeUseOfNewLocation(Location location) {
        final String currentLatitude = "" + location.getLatitude();
        final String currentLongitude = "" + location.getLongitude();
        
        long locationTime = location.getTime();
        long currentTime = System.currentTimeMillis();
        // A fix time later than the device clock is moved back by a fixed millisecond offset
        // before the age is computed.
        if (locationTime > currentTime) {
            // location time lies in the future: shift it back
            locationTime = locationTime - 86300000;
        }
        
        // Whole seconds, truncated: a fix taken 45,500 ms ago gives 45. The value can still be
        // negative, so the text below clamps it to 0.
        final int locationAge = (int) ((currentTime - locationTime)/1000);
        
        final float accuracy = location.getAccuracy(); 
        
        final AlertDialog alertDialog = new AlertDialog.Builder(BusStopSettingsActivity.this).create();
		alertDialog.setTitle("GPS ungenau");
		alertDialog.setMessage("Bitte versuchen Sie es noch einmal.");
	    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) { return; } });
	    
	    final AlertDialog alertAgeDialog = new AlertDialog.Builder(BusStopSettingsActivity.this).create();
	    alertAgeDialog.setTitle("GPS Koordinaten zu alt");
	    alertAgeDialog.setMessage("Es wurden seit mehr als 2 Minuten keine neuen Koordinaten empfangen. Bitte versuchen Sie es erneut.");
	    alertAgeDialog.setButton("OK", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) { return; } });
	    
	    runOnUiThread(new Runnable() {
            public void run() {
                mLatitudeText.setText(currentLatitude);
                mLongitudeText.setText(currentLongitude);
                // Accuracy is tested before age, so a fix that is both inaccurate and old shows
                // only the inaccuracy dialog.
                if (accuracy > 30) {
                    alertDialog.show();
                } else if (locationAge > 120){
                    mLocationAgeText.setVisibility(View.INVISIBLE);
                    alertAgeDialog.show();
                } else {
                    mLocationAgeText.setText("Koordinaten vor " + Math.max(locationAge,0)+ " Sekunden " + "empfangen");
                    mLocationAgeText.setVisibility(View.VISIBLE);
                }
            }
        });
        
    }

	/**
	 * Replaces the list adapter with one over a fresh cursor of all bus stops, binding the name
	 * column to the row text; startManagingCursor hands the cursor's lifecycle to the activity.
	 * Called after each add, edit and delete.
	 */
	private void fillData() {
        Cursor busStopCursor = mDbHelper.fetchAll();
        startManagingCursor(busStopCursor);
        String[] from = new String[]{"name"};
        int[] to = new int[]{R.id.busStopName};
        SimpleCursorAdapter busStops = new SimpleCursorAdapter(this, R.layout.bus_stop_row, busStopCursor, from, to);
        setListAdapter(busStops);
    }
    
    
    /**
     * Nothing is saved unless both coordinate fields hold numbers, since Double.valueOf throws on
     * empty or non-numeric text. Coordinates are stored as float. In edit mode mRowId is updated even with
     * an empty name, and the form returns to add mode. Adding needs a non-empty name.
     */
    private void saveState() {
    	String name = mNameText.getText().toString();
    	double latitude;
    	double longitude;
    	try {
    		latitude = Double.valueOf(mLatitudeText.getText().toString());
    		longitude = Double.valueOf(mLongitudeText.getText().toString());
    	} catch (NumberFormatException e) {
    		return;
    	}
    	boolean mandatory = mMandatory.isChecked();
	    
	    // After an update the form is cleared and reset to add mode whatever the update returned.
	    if (isEditing) {
	    	mDbHelper.updateBusStop(mRowId, name, (float) latitude, (float) longitude, mandatory);
	    	mNameText.setText("");
	    	mLatitudeText.setText("");
	    	mLongitudeText.setText("");
	    	mLocationAgeText.setVisibility(View.INVISIBLE);
	    	mAddButton.setText(R.string.add_item);
	    	mMandatory.setChecked(false);
	    	isEditing = false;
	    } else {
	    	// add a new bus stop
	    	if (!name.isEmpty()) {
	    		// The form is cleared only when createBusStop returns a positive value; otherwise
	    		// the input stays for another try.
	    		if (mDbHelper.createBusStop(name, (float) latitude, (float) longitude, mandatory) > 0) {
	    			mNameText.setText("");
			    	mLatitudeText.setText("");
			    	mLongitudeText.setText("");
			        mLocationAgeText.setVisibility(View.INVISIBLE);
			        mMandatory.setChecked(false);
	    		}
	    	}
	    }
    }
}
