/*
 * Lets the user pick a route and build its timetable of timed stops at bus stops, each with an
 * optional audio file and an on-demand flag. Three database adapters are opened in onCreate and
 * closed in onDestroy. The state that drives saveState lives in mRouteRowId (the shown route),
 * mStopRowId (the stop loaded into the form) and isEditing. fillData refreshes the route header,
 * the spinners, the checkbox and the stop list; it runs at creation, after a delete and on
 * onRestart after a child settings screen returns. Choosing Edit in a row's context menu loads
 * that stop into the form, and the Add button then updates that stop instead of inserting a new
 * one.
 */
package com.android.BuergerBus.activities.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.GPSListActivity;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.dataStructure.ListCursor;
import com.android.BuergerBus.db.entity.Stop;
import com.android.BuergerBus.db.entity.StopBusStop;
import com.android.BuergerBus.fileOperations.AudioFileOperations;
import com.android.BuergerBus.util.IntBoolUtil;
import com.android.BuergerBus.util.SerialNumberUtil;
import com.android.BuergerBus.viewbinder.StopViewBinder;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class RouteCompositionSettingsActivity extends GPSListActivity {
	private static final String TAG = "RouteCompositionSett";

	/**
	 * Context menu item ids; onContextItemSelected switches on them.
	 */
	private static final int DELETE_ID = Menu.FIRST;

	private static final int EDIT_ID = Menu.FIRST + 1;

	private RouteDbAdapter mRouteDbHelper;

	private StopDbAdapter mStopDbHelper;

	private BusStopDbAdapter mBusStopDbHelper;

	private ImageButton mNextRouteButton;

	private ImageButton mPreviousRouteButton;

	private TextView mRouteTitleTextView;

	private TextView mRouteSubTitleTextView;

	private Spinner mBusStopSpinner;

	private TimePicker mTimePicker;

	private Button mAddButton;

	/**
	 * Row id of the stop loaded into the form, or -1 before any edit; saving does not reset it, so
	 * the audio and on-demand lookups keep using the last edited stop.
	 */
	private int mStopRowId;

	/**
	 * Row id of the displayed route, -1 when there is none; the add and navigation handlers do
	 * nothing while it is -1.
	 */
	private int mRouteRowId;

	private ImageButton busStopEditButton;

	private ImageButton routeEditButton;
	private Spinner mAudioFileSpinner;

	/**
	 * Chooses between updateStop and createStop in saveState and selects the Add button's label.
	 */
	private boolean isEditing;

	private CheckBox mPlayAudioCheckBox, mOnDemandStopCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_route);
		
		SerialNumberUtil snu = new SerialNumberUtil(this);
		
		setTitle(getTitle() + " - " + snu.getCompanyName());

		mBusStopDbHelper = new BusStopDbAdapter(this);
		mBusStopDbHelper.open();
		mRouteDbHelper = new RouteDbAdapter(this);
		mRouteDbHelper.open();
		mStopDbHelper = new StopDbAdapter(this);
		mStopDbHelper.open();
		isEditing = false;
		mStopRowId = -1;

		mRouteRowId = -1;

		mNextRouteButton = (ImageButton) findViewById(R.id.nextRouteButton);
		mPreviousRouteButton = (ImageButton) findViewById(R.id.previousRouteButton);

		mRouteTitleTextView = (TextView) findViewById(R.id.routeTitleTextView);
		mRouteSubTitleTextView = (TextView) findViewById(R.id.routeSubtitleTextView);
		mBusStopSpinner = (Spinner) findViewById(R.id.busStopSpinner);

		// audio file spinner
		mAudioFileSpinner = (Spinner) findViewById(R.id.audio_spinner);
		// Hidden until the play-audio checkbox is checked; the listener below keeps visibility and
		// enabled state in step with the checkbox.
		mAudioFileSpinner.setVisibility(ViewGroup.INVISIBLE);
		
		mTimePicker = (TimePicker) findViewById(R.id.stopTimePicker);
		mTimePicker.setIs24HourView(true);

		mOnDemandStopCheckBox = (CheckBox) findViewById(R.id.cb_on_demand);

		// audio file checkbox
		mPlayAudioCheckBox = (CheckBox) findViewById(R.id.play_audio);
		mPlayAudioCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mAudioFileSpinner.setEnabled(isChecked);
						mAudioFileSpinner.setVisibility(isChecked ? ViewGroup.VISIBLE
								: ViewGroup.INVISIBLE);
					}
				});

		// Form starts with audio off; fillData may check it again through updateAudioSpinner when
		// the current stop has an audio file.
		mPlayAudioCheckBox.setChecked(false);

		// Needs every view above to be bound already; with no route chosen yet it selects the
		// first route.
		fillData();

		busStopEditButton = (ImageButton) findViewById(R.id.busStopEditButton);
		busStopEditButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(view.getContext(),
						BusStopSettingsActivity.class);
				// On return this activity goes through onRestart, which reloads all data, so
				// changes made in the child screen appear here.
				startActivityForResult(i, 0);
			}
		});

		ImageButton zoneMatrixEditButton = (ImageButton) findViewById(R.id.zoneMatrixEditButton);
		zoneMatrixEditButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(view.getContext(),
						ZoneMatrixSettingsActivity.class);
				startActivityForResult(i, 0);
			}
		});

		routeEditButton = (ImageButton) findViewById(R.id.editRouteButton);
		routeEditButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(view.getContext(),
						RouteSettingsActivity.class);
				startActivityForResult(i, 0);
			}
		});

		mAddButton = (Button) findViewById(R.id.stopAddButton);
		mAddButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Needs a route and at least one bus stop, since saveState maps the spinner's
				// selected position to a bus stop row.
				if (mRouteRowId != -1
						&& mBusStopSpinner.getCount() > 0) {
					saveState();
					fillStopsListWithData();
				}
			}
		});

		mNextRouteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mRouteRowId != -1) {
					// Cursor over all routes placed on the current one; stepping one row and
					// reading column 0 gives the neighbour's id. updateRouteNavigation disables
					// this button on the last route, so the step lands on a row.
					Cursor routeCursor = mRouteDbHelper
							.fetchAllRoutesPositionedAt(mRouteRowId);
					routeCursor.moveToNext();
					mRouteRowId = routeCursor.getInt(0);
					routeCursor.close();
					updateRouteNavigation();
					fillStopsListWithData();
				} else {
					Log.d(TAG, "mRouteId = -1, doing nothing");
				}
			}
		});

		mPreviousRouteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mRouteRowId != -1) {
					// Mirror of the next handler, stepping back one row; disabled on the first
					// route.
					Cursor routeCursor = mRouteDbHelper
							.fetchAllRoutesPositionedAt(mRouteRowId);
					routeCursor.moveToPrevious();
					mRouteRowId = routeCursor.getInt(0);
					routeCursor.close();
					updateRouteNavigation();
					fillStopsListWithData();
				} else {
					Log.d(TAG, "mRouteId = -1, doing nothing");
				}
			}
		});

		// Long-pressing a stop row opens the Delete/Edit menu built in onCreateContextMenu.
		registerForContextMenu(getListView());

		// Set the flag to keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(0, DELETE_ID, 0, R.string.menu_delete);
		menu.add(0, EDIT_ID, 0, R.string.menu_edit);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case DELETE_ID: {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			// Re-runs the same ordered query that fills the list, so info.position points at the
			// row the user pressed.
			Cursor stopCursor = mStopDbHelper.fetchStopsWithRouteOrdered(mRouteRowId);
			stopCursor.moveToPosition(info.position);
			// column 0: stop row id
			Long deleteId = stopCursor.getLong(0);
			stopCursor.close();

			mStopDbHelper.deleteStop(deleteId);
			// If the deleted stop is the one in the form, leave edit mode so the next save creates
			// a stop rather than updating a removed row.
			if (isEditing && deleteId == mStopRowId) {
				isEditing = false;
				mAddButton.setText(R.string.add_item);
			}
			fillData();
			return true;
		}

		case EDIT_ID:
			AdapterView.AdapterContextMenuInfo editInfo = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			Cursor stopEditCursor = mStopDbHelper.fetchStopsWithRouteOrdered(mRouteRowId);
			if (stopEditCursor != null) {
				stopEditCursor.moveToPosition(editInfo.position);
				// joined cursor: 0 = stop id, 1 = hour, 2 = minute, 4 = bus stop id
				int stopId = stopEditCursor
						.getInt(0);
				int hour = stopEditCursor
						.getInt(1);
				int minute = stopEditCursor
						.getInt(2);
				int rowId = stopEditCursor
						.getInt(4);

				stopEditCursor.close();

				// Puts the form in edit mode: the button reads Edit and the selected stop's bus
				// stop, time, audio and on-demand values are loaded.
				mAddButton.setText(R.string.menu_edit);
				mStopRowId = stopId;
				isEditing = true;

				updateBusStopSpinner(rowId);
				updateTimePicker(hour, minute);
				updateAudioSpinner();
				updateOnDemandStopCheckbox();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Turns a bus stop row id into the spinner position of that bus stop.
	 */
	private void updateBusStopSpinner(int rowId) {
		mBusStopSpinner.setSelection(mBusStopDbHelper
				.fetchPositionOfBusStopInAllBusStops(rowId));
	}

	private void updateTimePicker(int hour, int minute) {
		mTimePicker.setCurrentHour(hour);
		mTimePicker.setCurrentMinute(minute);
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		// Rebuilds the audio file list so files added while the activity was in the background
		// show up.
		updateAudioSpinner();
		super.onResume();
	}

	@Override
	public void onRestart() {
		Log.d(TAG, "onRestart()");
		// Reached after returning from a child settings screen; reloads everything and leaves edit
		// mode.
		fillData();
		isEditing = false;
		mAddButton.setText(R.string.add_item);
		super.onRestart();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		mRouteDbHelper.close();
		mStopDbHelper.close();
		mBusStopDbHelper.close();
		super.onDestroy();
	}

	private void fillSpinnerWithBusStopData() {
		Cursor busStopCursor = mBusStopDbHelper.fetchAll();
		// Lets the activity manage this cursor's lifecycle, because the adapter keeps it open.
		startManagingCursor(busStopCursor);
		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.medium_spinner_item_text_view };
		SimpleCursorAdapter busStops = new SimpleCursorAdapter(this,
				R.layout.medium_text_spinner_item, busStopCursor, from, to);
		mBusStopSpinner.setAdapter(busStops);
	}

	private void fillStopsListWithData() {
		Cursor stopsCursor = mStopDbHelper.fetchStopsWithRouteOrdered(mRouteRowId);
		startManagingCursor(stopsCursor);
		String[] from = new String[] { "hour", "minute",
				"name" };
		int[] to = new int[] { R.id.stopHourText, R.id.stopMinuteText, R.id.bus_stop_title };
		SimpleCursorAdapter stops = new SimpleCursorAdapter(this,
				R.layout.route_row, stopsCursor, from, to);

		// Formats the hour, minute and name columns for each row.
		stops.setViewBinder(new StopViewBinder());

		setListAdapter(stops);
	}

	private void updateRouteNavigation() {
		Log.d(TAG, "updateRouteNavigation()");
		Cursor routeCursor = mRouteDbHelper
				.fetchAllRoutesPositionedAt(mRouteRowId);
		// Falls back to the first route when none is selected yet, or when the stored id no longer
		// positions the cursor on a row. With zero routes the id becomes -1 and the header is
		// cleared below.
		if ((mRouteRowId == -1 || routeCursor
				.isAfterLast()) && routeCursor.getCount() > 0) {
			routeCursor.moveToFirst();
			mRouteRowId = routeCursor.getInt(0);
		} else if (routeCursor.getCount() == 0) {
			mRouteRowId = -1;
		}
		if (mRouteRowId != -1) {
			// With three routes and the cursor on the second, both buttons are enabled; on the
			// first or last route, the matching button is disabled.
			mNextRouteButton.setEnabled(!routeCursor.isLast());
			mPreviousRouteButton.setEnabled(!routeCursor.isFirst());
			// column 1: title, columns 2 to 8: Monday to Sunday flags
			mRouteTitleTextView.setText(routeCursor
					.getString(1));
			// Joins the short names of the days whose flag is 1. For example, flags set in columns
			// 2 and 4 give the Monday and Wednesday names, each followed by a space.
			String weekdaysString = "";
			Resources  res = getResources();
			if (routeCursor.getInt(2) == 1) {
				weekdaysString += res.getString(R.string.weekday_mo_short) + " ";
			}
			if (routeCursor.getInt(3) == 1) {
				weekdaysString += res.getString(R.string.weekday_tu_short) + " ";
			}
			if (routeCursor.getInt(4) == 1) {
				weekdaysString += res.getString(R.string.weekday_we_short) + " ";
			}
			if (routeCursor.getInt(5) == 1) {
				weekdaysString += res.getString(R.string.weekday_th_short) + " ";
			}
			if (routeCursor.getInt(6) == 1) {
				weekdaysString += res.getString(R.string.weekday_fr_short) + " ";
			}
			if (routeCursor.getInt(7) == 1) {
				weekdaysString += res.getString(R.string.weekday_sa_short) + " ";
			}
			if (routeCursor.getInt(8) == 1) {
				weekdaysString += res.getString(R.string.weekday_su_short);
			}
			mRouteSubTitleTextView.setText(weekdaysString);
		} else {
			mNextRouteButton.setEnabled(false);
			mPreviousRouteButton.setEnabled(false);

			mRouteTitleTextView.setText("");
			mRouteSubTitleTextView.setText("");
		}
		routeCursor.close();
	}

	private void fillData() {
		// Runs first because every later step reads the mRouteRowId it sets.
		updateRouteNavigation();

		fillSpinnerWithBusStopData();
		updateAudioSpinner();
		updateOnDemandStopCheckbox();

		if (mRouteRowId != -1) {
			fillStopsListWithData();
		}
	}

	private void updateOnDemandStopCheckbox() {
		Stop stop = 
		 mStopDbHelper
				.fetchStop(mStopRowId);

		// No matching stop leaves the checkbox as it is.
		if (stop == null) {
			return;
		}
		mOnDemandStopCheckBox.setChecked(stop.isOnDemand());
	}

	private void saveState() {
		// Nothing can be stored without a route.
		if (mRouteRowId == -1) {
			return;
		}

		// Maps the spinner's selected position back to a bus stop row id.
		long busStopRowId = mBusStopDbHelper.getRowIdByPos(mBusStopSpinner
				.getSelectedItemPosition());
		int hour = mTimePicker.getCurrentHour();
		int minute = mTimePicker.getCurrentMinute();

		// An empty string is stored when audio is off or no file is selected.
		String audioFile = "";
		boolean fileSelected = mAudioFileSpinner.getSelectedItem() != null;
		if (mPlayAudioCheckBox.isChecked() && fileSelected) {
			audioFile = mAudioFileSpinner.getSelectedItem().toString();
		}
		Log.d(TAG, "setting audio file: " + audioFile);

		// Updating ends edit mode and clears both checkboxes; creating keeps the form as it is, so
		// the next stop can be added after small changes.
		if (isEditing) {
			mStopDbHelper.updateStop(mStopRowId, hour, minute, mRouteRowId,
					busStopRowId, audioFile, IntBoolUtil.boolToInt(mOnDemandStopCheckBox.isChecked()));
			mAddButton.setText(R.string.add_item);
			mPlayAudioCheckBox.setChecked(false);
			mOnDemandStopCheckBox.setChecked(false);
			isEditing = false;
		} else {
			mStopDbHelper
					.createStop(hour, minute, mRouteRowId, busStopRowId, audioFile, IntBoolUtil.boolToInt(mOnDemandStopCheckBox.isChecked()));
		}
	}

	@SuppressLint("DefaultLocale")
	private String[] getAudioFileNames(String path) {
		File dir = new File(path);

		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (!f.isFile())
					return false;

				if (f.length() < 1024 * 1024
						&& (f.getName().toUpperCase().endsWith(".MP3") || f
								.getName().toUpperCase().endsWith(".WAV")))
					return true;

				return false;
			}
		});

		// listFiles gives null when the directory is missing or cannot be read, so the spinner
		// gets an empty list instead.
		if (files == null) {
			return new String[0];
		}

		ArrayList<String> fileNames = new ArrayList<String>(files.length);
		for (File f : files) {
			fileNames.add(f.getName());
			Log.d("TAG", "added file: " + f.toString());
		}

		return fileNames.toArray(new String[fileNames.size()]);
	}

	private void updateAudioSpinner() {
		// Each call builds a new adapter, which resets the selection to the first file before the
		// stop's own file is applied below.
		String path = AudioFileOperations.AUDIO_FILE_DIR;

		ArrayAdapter<String> pathAdapter = new ArrayAdapter<String>(this,
				R.layout.audio_file_item, R.id.textView1, getAudioFileNames(path));
		mAudioFileSpinner.setAdapter(pathAdapter);
		
		
		// Cursor over the route's stops, moved to mStopRowId; after-last means that stop is not in
		// this route (for example -1), so the checkbox is left alone.
		ListCursor<StopBusStop> stopBusStops = 
				 mStopDbHelper
				.fetchStopsWithRouteOrderedAndMovedToAsList(mRouteRowId, mStopRowId);
		
		if (stopBusStops.isAfterLast()) {
			return;
		}
		
		String audioFile = stopBusStops.get().getStop().getAudioFile();
		// Checking the box fires its listener, which shows the spinner.
		if (!audioFile.isEmpty()) {
			mPlayAudioCheckBox.setChecked(true);
			int pos = pathAdapter.getPosition(audioFile);
			// A new adapter already shows position 0, so only later positions need setting; a file
			// that is no longer on disk gives -1 and leaves the first file selected.
			if (pos > 0) {
				mAudioFileSpinner.setSelection(pos);
			}
		} else {
			mPlayAudioCheckBox.setChecked(false);
		}
	}

}
