/*
 * Records a refueling stop from the mileage, volume and, optionally, cost fields, and appends it
 * as a RefuelingStopElement through RefuelingStopFileOperations. Consumption per 100 km is
 * computed against the last stored stop before the new one is written. The ask_refuel_cost option
 * decides whether the cost field is shown and parsed. An option_bus_type of 1 switches the volume
 * label to kWh. Bus number and type are stored with each entry, and the three database adapters
 * are opened in onCreate and closed in onDestroy.
 */
package com.android.BuergerBus.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.PasswordDbAdapter;
import com.android.BuergerBus.fileOperations.RefuelingStopFileOperations;
import com.android.BuergerBus.fileOperations.elements.RefuelingStopElement;
import com.android.BuergerBus.util.SerialNumberUtil;

import java.util.ArrayList;
import java.util.Date;

public class RefuelingStopActivity extends Activity {

	private static final String TAG = "RefuelingStopActivity";

	private EditText mMileage;
	private EditText mVolume;
	private EditText mCost;
	private TextView mVolumeLabel;

	private DriverDbAdapter mDriverHelper;
	private PasswordDbAdapter mPasswordHelper;
	private long mDriverId;
	private OptionsDbAdapter mOptionsHelper;
	private boolean withCost = false; // Indicator, if fuel cost needs to be
										// entered

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refueling_stop);
		SerialNumberUtil snu = new SerialNumberUtil(this);
		setTitle(getTitle() + " - " + snu.getCompanyName());

		// Keeps the display awake while this form is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mDriverId = getIntent().getLongExtra("driver_id", -1);

		// Init Database
		mPasswordHelper = new PasswordDbAdapter(this);
		mPasswordHelper.open();

		// Should fuel cost be asked?
		mOptionsHelper = new OptionsDbAdapter(this);
		mOptionsHelper.open();
		// Any nonzero ask_refuel_cost value enables the cost field; with 0 the cost is never
		// parsed and is saved as 0.
		if(mOptionsHelper.getIntOption("ask_refuel_cost") == 0)
			withCost = false;
		else
			withCost = true;
			
		mDriverHelper = new DriverDbAdapter(this);
		mDriverHelper.open();

		mMileage = (EditText) findViewById(R.id.mileageEditText);
		mVolume = (EditText) findViewById(R.id.volumeEditText);
		mCost = (EditText) findViewById(R.id.costEditText);
		mVolumeLabel = (TextView) findViewById(R.id.tv_volume);
		if(mOptionsHelper.getIntOption("option_bus_type") == 1) // Bustyp Electric
			mVolumeLabel.setText(R.string.volume_kwh);
		
		// If needed, hide fuel cost
		if (!withCost) {
			// INVISIBLE rather than GONE keeps the hidden field's space in the layout.
			mCost.setVisibility(View.INVISIBLE);
			TextView costText = (TextView) findViewById(R.id.cost_textView);
			costText.setVisibility(View.INVISIBLE);
		}

		Button backButton = (Button) findViewById(R.id.refuel_stop_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RefuelingStopActivity.this.finish();
			}
		});

		Button statButton = (Button) findViewById(R.id.list_refuel_stops_btn);
		statButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 0; this class defines no onActivityResult, so the statistics
				// screen's result is ignored.
				startActivityForResult(new Intent(getApplicationContext(),
						RefuelingStopsStatisticsActivity.class), 0);
			}
		});
		
		Button saveButton = (Button) findViewById(R.id.btn_saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveStateCSV();
				
			}
		});
	}

	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		mPasswordHelper.close();
		mOptionsHelper.close();
		mDriverHelper.close();
		super.onDestroy();
	}

	
	/**
	 * Parses the form, derives consumption, writes the entry and clears the form; any unparsable
	 * required field shows an alert and writes nothing.
	 */
	public void saveStateCSV() {

		try {
			long mileage = Long.parseLong(mMileage.getText().toString());
			// Parsed as float and widened to double; an empty field throws NumberFormatException
			// like a malformed one.
			double volume = Float.parseFloat(mVolume.getText().toString());
			double cost = 0;
			double litersPerHundredKm = 0;

			// Read previous entries to compute the consumption
			ArrayList<RefuelingStopElement> allRse = RefuelingStopFileOperations
					.readRefuelingStopElements();

			// With no earlier entries there is no reference mileage, so consumption is stored as
			// 0.
			if (allRse.size() > 0) {
				RefuelingStopElement rse = allRse.get(allRse.size() - 1);// Get
																			// last
																			// Entry
				if (rse != null) {
					// Distance since the last stop, for example 12500 - 12000 = 500 km; with 40
					// litres this gives 40 * (100.0 / 500) = 8.0 per 100 km.
					long miles = mileage - rse.getMileage();
					// Skips the division when the mileage equals the last entry, leaving
					// consumption at 0.
					if (miles != 0)
						litersPerHundredKm = volume * (100.0 / miles);
				}
			}

			// Get cost, if needed
			if (withCost) {
				// Only reached when the cost field is visible, so an empty cost fails the save
				// only in that mode.
				cost = Float.parseFloat(mCost.getText().toString());
			}

			Log
					.d(
							TAG,
							"Creating new refueling stop csv entry with litersPerHundredKm="
									+ litersPerHundredKm + ", mileage="
									+ mileage + ", volume=" + volume
									+ ", cost=" + cost);
			int busNr = mOptionsHelper
					.getIntOption("option_bus_number");
			int busType = mOptionsHelper
					.getIntOption("option_bus_type");
			// The entry is timestamped with the current time at save.
			RefuelingStopFileOperations.writeRefuelingStop(new RefuelingStopElement(
							new Date(), litersPerHundredKm, volume, mileage,
							cost, busNr, busType));

			// If created sucessfully, reset all values
			mMileage.setText("");
			mVolume.setText("");
			mCost.setText("");

			// Show confirmation
			Toast.makeText(getApplicationContext(), R.string.was_saved,
					Toast.LENGTH_LONG).show();
		} catch (NumberFormatException e) {
			// Shown for any NumberFormatException raised above, whichever field caused it.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Speichern fehlgeschlagen");
			alert
					.setMessage("Der Tankstopp konnte nicht gespeichert werden, bitte geben Sie alle benötigten Werte an!");
			alert.setPositiveButton("Ok", null);
			alert.show();
			Log
					.d(
							TAG,
							"Failed to create new refueling stop because of NumberFormatException. This usually means that not all fields were filled.");
		}

	}
}
