/*
 * Reads the mileage and the route type the driver enters and passes both, with the driver id it
 * received, to SelectRouteActivity. The screen closes as soon as that activity returns, whatever
 * its result.
 */
package com.android.BuergerBus.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;

/**
 * The driver has to enter the current mileage and the route type
 * before selecting a route.
 */
public class EnterMileageActivity extends Activity{

	private DriverDbAdapter driverAdapter;
	private long driverId;
	private EditText mileageEdit;
	private Spinner routeTypeSpinner;
	private Button nextButton;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_mileage);
		// Falls back to -1 when the caller sent no driver id, and that value is forwarded
		// unchanged.
		driverId = getIntent().getLongExtra("driver_id", -1);
		mileageEdit = (EditText) findViewById(R.id.et_mileage);
		routeTypeSpinner = (Spinner) findViewById(R.id.sp_route_type);
		driverAdapter = new DriverDbAdapter(this);
		driverAdapter.open();
		nextButton = (Button) findViewById(R.id.btn_next);
		// The intent is built once and reused, so each click overwrites the previous mileage and
		// route type extras.
		final Intent selectRouteIntent = new Intent(this,
				SelectRouteActivity.class);
		selectRouteIntent.putExtra("driver_id", driverId);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Empty or non-numeric text, such as "12a", throws here, so nothing is started
					// and the screen stays open.
					long mileageInKilometers = Long.valueOf(mileageEdit
							.getText().toString());
					selectRouteIntent.putExtra("START_MILEAGE",
							mileageInKilometers);
					selectRouteIntent.putExtra("ROUTE_TYPE", routeTypeSpinner.getSelectedItem().toString());
					startActivityForResult(selectRouteIntent, 0);
				} catch (NumberFormatException e) {
					// Invalid or empty mileage: stay on this screen
				}

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Finishes regardless of request or result code, so coming back from route selection also
		// leaves this screen.
		finish();
	}

	@Override
	protected void onStop() {
		driverAdapter.close();
		super.onStop();
	}

}
