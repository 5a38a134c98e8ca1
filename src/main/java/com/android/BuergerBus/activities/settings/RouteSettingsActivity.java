/*
 * Shows a list of all routes and a form for adding or editing a route's name and its seven weekday
 * flags. The fields isEditing and mRouteId record whether the form edits an existing route and
 * which one it is. The context menu's Edit item loads a route into the form and switches the
 * button into update mode. The Delete item removes a route, first asking before it also deletes
 * that route's stops. The add button calls saveState and then fillData, which queries the routes
 * again and rebinds the list. Both database adapters are opened in onCreate and closed in
 * onDestroy, and the price button opens RoutePriceActivity for the route being edited.
 */
package com.android.BuergerBus.activities.settings;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.RoutePriceActivity;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;

import java.util.ArrayList;

public class RouteSettingsActivity extends ListActivity
{
	private static final String TAG = "RouteSettingsActivity";

	private RouteDbAdapter mDbHelper;
	private EditText mNameText;
	private CheckBox mMoCheckBox;
	private CheckBox mTuCheckBox;
	private CheckBox mWeCheckBox;
	private CheckBox mThCheckBox;
	private CheckBox mFrCheckBox;
	private CheckBox mSaCheckBox;
	private CheckBox mSuCheckBox;
	private Button mAddButton;
	private Button mBtnEditPrices;
	/**
	 * Holds the row id of the route loaded by Edit; it is meaningful only while isEditing is true.
	 */
	private int mRouteId = -1;

	private static final int DELETE_ID = Menu.FIRST;
	private static final int EDIT_ID = Menu.FIRST + 1;

	/**
	 * True from choosing Edit until the route is saved or that same route is deleted; saveState
	 * uses it to choose between update and create.
	 */
	private Boolean isEditing;

	private StopDbAdapter mStopDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_route_edit);

		// The adapter must be open before fillData, which queries it right away.
		mDbHelper = new RouteDbAdapter(this);
		mDbHelper.open();
		fillData();

		mStopDbHelper = new StopDbAdapter(this);
		mStopDbHelper.open();

		mNameText = (EditText) findViewById(R.id.routeNameText);

		isEditing = false;

		mMoCheckBox = (CheckBox) findViewById(R.id.weekdayMoCheckBox);
		mTuCheckBox = (CheckBox) findViewById(R.id.weekdayTuCheckBox);
		mWeCheckBox = (CheckBox) findViewById(R.id.weekdayWeCheckBox);
		mThCheckBox = (CheckBox) findViewById(R.id.weekdayThCheckBox);
		mFrCheckBox = (CheckBox) findViewById(R.id.weekdayFrCheckBox);
		mSaCheckBox = (CheckBox) findViewById(R.id.weekdaySaCheckBox);
		mSuCheckBox = (CheckBox) findViewById(R.id.weekdaySuCheckBox);

		mAddButton = (Button) findViewById(R.id.addRouteButton);
		mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RouteSettingsActivity.this.saveState();
				RouteSettingsActivity.this.fillData();
			}
		});

		mBtnEditPrices = (Button) findViewById(R.id.btn_edit_prices);
		// Hidden until a route is in edit mode, because mRouteId has no valid route before then.
		mBtnEditPrices.setVisibility(View.INVISIBLE);
		mBtnEditPrices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), RoutePriceActivity.class);
				// The edited route is passed as the int extra "routeId".
				i.putExtra("routeId", RouteSettingsActivity.this.mRouteId);
				RouteSettingsActivity.this.startActivityForResult(i, 0);
			}
		});

		// Keeps the screen on while this activity is visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// A long press on a list row opens the Delete and Edit menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	@Override
	public void onDestroy()
	{
		mDbHelper.close();
		mStopDbHelper.close();
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, DELETE_ID, 0, R.string.menu_delete);
		menu.add(0, EDIT_ID, 0, R.string.menu_edit);
	}

	/**
	 * Asks before deleting a route that still has stops: OK deletes every listed stop and then the
	 * route, and leaves edit mode if that route was the one in the form; Cancel changes nothing.
	 */
	private void askIfDeletionOk(final ArrayList<Integer> stopIds, final Long deleteId)
	{
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Route wird genutzt");
		alertDialog.setMessage("Die Route besitzt " + stopIds.size() + " Haltestellen. Sollen diese auch gelöscht werden?");

		alertDialog.setButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				for(Integer integer : stopIds)
					mStopDbHelper.deleteStop(integer);

				mDbHelper.deleteRoute(deleteId);
				// deleteId is a Long and mRouteId an int, so the comparison unboxes and widens
				// them to long values.
				if (isEditing && deleteId == mRouteId) {
					isEditing = false;
					mAddButton.setText(R.string.add_item);
					mBtnEditPrices.setVisibility(View.INVISIBLE);
				}
				fillData();
			}
		});

		alertDialog.setButton2("Abbrechen", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{ }
		});

		// The dialog is shown through runOnUiThread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				alertDialog.show();
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case DELETE_ID:
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				// The stop ids are read from column 0; the other columns are only written to the
				// verbose log.
				Cursor stopCursor = mStopDbHelper.fetchStopsWithRouteOrdered(info.id);

				ArrayList<Integer> stopIds = new ArrayList<Integer>();
				while(!stopCursor.isAfterLast())
				{
					stopIds.add(Integer.valueOf(stopCursor.getInt(0)));
					Log.v(TAG, "hour : '" + stopCursor.getString(1) + "' minute: '" + stopCursor.getString(2) +
							 "' busstopId: '" + stopCursor.getLong(4) + "' routeId: '" + stopCursor.getLong(3) + "'");
					stopCursor.moveToNext();
				}
				stopCursor.close();

				// A route without stops is deleted at once, without asking.
				if(stopIds.isEmpty())
				{
					mDbHelper.deleteRoute(info.id);
					if (isEditing && info.id == mRouteId) {
						isEditing = false;
						mAddButton.setText(R.string.add_item);
						mBtnEditPrices.setVisibility(View.INVISIBLE);
					}
					fillData();
				}
				else
					askIfDeletionOk(stopIds, info.id);

				return true;
			}
			case EDIT_ID:
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				// Column 1 holds the name and columns 2 to 8 the flags from Monday to Sunday,
				// where any value above 0 ticks the box.
				Cursor routeCursor = mDbHelper.fetchRoute(info.id);

				if(routeCursor != null)
				{
					mNameText.setText(routeCursor.getString(1));
					mMoCheckBox.setChecked(routeCursor.getInt(2) > 0);
					mTuCheckBox.setChecked(routeCursor.getInt(3) > 0);
					mWeCheckBox.setChecked(routeCursor.getInt(4) > 0);
					mThCheckBox.setChecked(routeCursor.getInt(5) > 0);
					mFrCheckBox.setChecked(routeCursor.getInt(6) > 0);
					mSaCheckBox.setChecked(routeCursor.getInt(7) > 0);
					mSuCheckBox.setChecked(routeCursor.getInt(8) > 0);
					mAddButton.setText(R.string.menu_edit);
					// The long list id is narrowed to int for mRouteId and for the price screen's
					// extra.
					mRouteId = (int) info.id;
					isEditing = true;
					mBtnEditPrices.setVisibility(View.VISIBLE);
					routeCursor.close();
				}
				
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	private void fillData()
	{
		Cursor routeCursor = mDbHelper.fetchAll();
		// startManagingCursor ties the cursor to the activity lifecycle, and each call to fillData
		// adds a new managed cursor.
		startManagingCursor(routeCursor);

		String[] from = new String[]{ "name" };
		int[] to = new int[]{ R.id.busStopName };

		SimpleCursorAdapter routes =
			new SimpleCursorAdapter(this, R.layout.bus_stop_row, routeCursor, from, to, 0);
		setListAdapter(routes);
	}

	private void saveState()
	{
		String name = mNameText.getText().toString();
		
		boolean weekdayMo = mMoCheckBox.isChecked();
		boolean weekdayTu = mTuCheckBox.isChecked();
		boolean weekdayWe = mWeCheckBox.isChecked();
		boolean weekdayTh = mThCheckBox.isChecked();
		boolean weekdayFr = mFrCheckBox.isChecked();
		boolean weekdaySa = mSaCheckBox.isChecked();
		boolean weekdaySu = mSuCheckBox.isChecked();

		// In edit mode the update runs without checking the input, so an empty name or no ticked
		// days is saved as it is; the form is then cleared and goes back to add mode.
		if (isEditing)
		{
			mDbHelper.updateRoute(mRouteId, name, weekdayMo, weekdayTu, weekdayWe, weekdayTh, weekdayFr, weekdaySa, weekdaySu);
			mNameText.setText("");
			mMoCheckBox.setChecked(false);
			mTuCheckBox.setChecked(false);
			mWeCheckBox.setChecked(false);
			mThCheckBox.setChecked(false);
			mFrCheckBox.setChecked(false);
			mSaCheckBox.setChecked(false);
			mSuCheckBox.setChecked(false);
			mAddButton.setText(R.string.add_item);
			isEditing = false;
			mBtnEditPrices.setVisibility(View.INVISIBLE);
		}
		else
		{
			// A new route needs a non-empty name and at least one ticked day, otherwise nothing
			// happens; the form is cleared only when createRoute returns a positive id, so the
			// input stays after a failed insert.
			if(!name.isEmpty() && (weekdayMo || weekdayTu || weekdayWe || weekdayTh || weekdayFr || weekdaySa || weekdaySu))
			{
				long result = mDbHelper.createRoute(name, weekdayMo, weekdayTu, weekdayWe, weekdayTh, weekdayFr, weekdaySa, weekdaySu);

				if(result > 0)
				{
					mNameText.setText("");
					mMoCheckBox.setChecked(false);
					mTuCheckBox.setChecked(false);
					mWeCheckBox.setChecked(false);
					mThCheckBox.setChecked(false);
					mFrCheckBox.setChecked(false);
					mSaCheckBox.setChecked(false);
					mSuCheckBox.setChecked(false);
				}
			}
		}
	}
}
