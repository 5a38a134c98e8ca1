/*
 * Lets the driver pick one of the routes from fetchAllRoutesForToday in a spinner, greets the
 * driver by gendered title and name, and starts the chosen route. Starting a route writes a
 * route-start record through CashRegisterFileOperations and the start mileage through
 * MileageFileOperations, then opens RouteOverviewActivity with the driver id, route id and start
 * mileage. The three database adapters and the spinner's cursor are closed in onStop and reopened,
 * with a fresh cursor, in onRestart. The screen finishes only when RouteOverviewActivity returns
 * its logout result.
 */
package com.android.BuergerBus.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.fileOperations.CashRegisterFileOperations;
import com.android.BuergerBus.fileOperations.MileageFileOperations;
import com.android.BuergerBus.util.SerialNumberUtil;

import java.util.Date;

/**
 * The class SelectRouteActivity lets the driver pick one of today's routes
 * and starts it
 * 
 */
public class SelectRouteActivity extends Activity {

	/**
	 * Request code used to recognise RouteOverviewActivity's result in onActivityResult.
	 */
	public final static int BUS_ROUTE_OVERVIEW_ACTIVITY_REQUEST = 1;

	private static final String TAG = "SelectRouteActivity";
	private DriverDbAdapter mDriverHelper;
	private RouteDbAdapter mRouteHelper;
	private long mDriverId;
	private String mDriverName;
	private Spinner mRouteSpinner;
	private Button mWelcomeStartButton;
	private TextView mWelcomeText;
	private OptionsDbAdapter mOptionsHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_route);
		SerialNumberUtil snu = new SerialNumberUtil(this);
		setTitle(getTitle() + " - " + snu.getCompanyName());
		// -1 when no driver id was passed; the greeting below is then skipped.
		mDriverId = getIntent().getLongExtra("driver_id", -1);

		mDriverHelper = new DriverDbAdapter(this);
		mDriverHelper.open();

		mRouteHelper = new RouteDbAdapter(this);
		mRouteHelper.open();

		mOptionsHelper = new OptionsDbAdapter(this);
		mOptionsHelper.open();

		mRouteSpinner = (Spinner) findViewById(R.id.routeSpinner);
		mWelcomeText = (TextView) findViewById(R.id.welcomeRequestText);

		if (mDriverId >= 0) {
			TextView welcomeTextView = (TextView) findViewById(R.id.welcomeTextView);
			Cursor currentDriver = mDriverHelper.fetchDriver(mDriverId);
			// Column 2 holds the name, column 3 the gender index
			mDriverName = currentDriver
					.getString(2);
			Resources res = getResources();
			// The gender value stored for the driver is used as an index into gender_array to pick
			// the title.
			String driverTitle = res.getStringArray(R.array.gender_array)[currentDriver
					.getInt(3)];
			welcomeTextView.setText(res.getString(R.string.welcome) + " "
					+ driverTitle + " " + mDriverName);
			currentDriver.close();
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mWelcomeStartButton = (Button) findViewById(R.id.welcomeStartButton);
		mWelcomeStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(),
						RouteOverviewActivity.class);
				i
						.putExtra("driver_id",
								mDriverId);
				// START_MILEAGE comes from the intent that opened this screen, 0 if absent, and is
				// forwarded unchanged.
				long startMileage = getIntent().getLongExtra("START_MILEAGE", 0);
				i.putExtra("START_MILEAGE", startMileage);
				Cursor
						routeCursor = mRouteHelper
								.fetchAllRoutesForToday();
				// A new cursor is queried and moved to the spinner's position, so this relies on
				// the query returning rows in the same order as the spinner's cursor.
				routeCursor.moveToPosition(mRouteSpinner
						.getSelectedItemPosition());

				// Column 0 holds the route id, column 1 the route name
				long selectedRouteId = routeCursor
						.getLong(0);
				String routeName = routeCursor
						.getString(1);

				int busNr = mOptionsHelper
						.getIntOption("option_bus_number");
				// Logs the route start with the current time and the driver's full name before the
				// overview is opened.
				CashRegisterFileOperations
						.writeRouteStarted(
								routeName,
								new Date(),
								mDriverHelper
										.getFullName(mDriverId), busNr);
				
				// ROUTE_TYPE is the route type text forwarded from the previous screen and may be
				// null if it was not sent.
				MileageFileOperations.getInstance()
						.writeStartMileage(busNr,
								mDriverHelper.getFullName(mDriverId),
								getIntent().getStringExtra("ROUTE_TYPE"),
								startMileage);
				// Closed after both records are written; only the route id and name are needed
				// from it.
				routeCursor.close();
				i.putExtra("route_id",
						selectedRouteId);
				// Started for a result so a logout there can also close this screen.
				startActivityForResult(i, BUS_ROUTE_OVERVIEW_ACTIVITY_REQUEST);
			}
		});

		Button backButton = (Button) findViewById(R.id.welcomeBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectRouteActivity.this.finish();
			}
		});

		fillSpinnerWithRouteData();

	}

	/**
	 * Reopens the adapters closed in onStop and refills the spinner.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		Log.v(TAG, "Restarting!");
		// Reopens what onStop closed; the spinner then needs a new cursor, which
		// fillSpinnerWithRouteData supplies.
		mDriverHelper.open();
		mRouteHelper.open();
		mOptionsHelper.open();
		fillSpinnerWithRouteData();
	}

	@Override
	public void onStop() {
		((SimpleCursorAdapter) mRouteSpinner.getAdapter()).getCursor().close();
		mDriverHelper.close();
		mRouteHelper.close();
		mOptionsHelper.close();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as a plain back press, leaves this screen open for another route.
		if (requestCode == BUS_ROUTE_OVERVIEW_ACTIVITY_REQUEST
				&& resultCode == RouteOverviewActivity.RESULT_LOGOUT) {
			finish();
		}
	}

	private void fillSpinnerWithRouteData() {
		Cursor routeCursor = mRouteHelper.fetchAllRoutesForToday();
		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.medium_spinner_item_text_view };
		SimpleCursorAdapter routes = new SimpleCursorAdapter(this,
				R.layout.route_spinner_item, routeCursor, from, to);
		mRouteSpinner.setAdapter(routes);
		// On an empty result the cursor reports isAfterLast immediately, so the start button is
		// disabled and a no-route message is shown.
		if (routeCursor.isAfterLast()) {
			mWelcomeStartButton.setEnabled(false);
			mWelcomeText.setText(getResources().getString(
					R.string.no_route_avaliable));
		}
	}
}
