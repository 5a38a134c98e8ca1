/*
 * Composes a route's timetable: the user steps through routes with previous/next buttons, picks a
 * bus stop, time, on-demand flag and an optional audio file, and adds or updates one stop row of
 * the current route. Three database adapters opened in onCreate and closed in onDestroy back every
 * handler. The shared fields mRouteRowId, mStopRowId and isEditing decide which route is shown,
 * which stop the form reflects and whether saving creates or updates. fillData refreshes the route
 * header, bus stop spinner, audio spinner, on-demand checkbox and stop list together. A context
 * menu on list rows deletes a stop or loads it into the form for editing.
 */
package com.android.BuergerBus.activities;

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
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.dataStructure.ListCursor;
import com.android.BuergerBus.db.entity.Stop;
import com.android.BuergerBus.db.entity.StopBusStop;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.IntBoolUtil;
import com.android.BuergerBus.util.SerialNumberUtil;
import com.android.BuergerBus.viewbinder.StopViewBinder;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class RouteCompositionSettingsActivity extends GPSListActivity {
    private static final String TAG = "RouteCompositionSett";
    private StopDbAdapter mStopDbHelper;
    private BusStopDbAdapter mBusStopDbHelper;
    private RouteDbAdapter mRouteDbHelper;
    /**
     * Row id of the stop loaded for editing, or -1 before any edit; saveState leaves it set, and
     * updateAudioSpinner and updateOnDemandStopCheckbox read it.
     */
    private int mStopRowId;
    /**
     * Row id of the displayed route, or -1 when there is none; the add button, the navigation
     * buttons and the stop list all check it first.
     */
    private int mRouteRowId;
    private Button mAddButton;
    private Spinner mBusStopSpinner;
    private Spinner mAudioFileSpinner;
    private CheckBox mOnDemandStopCheckBox;
    private CheckBox mPlayAudioCheckBox;
    /**
     * True from choosing Edit in the context menu until the next save, deletion of that stop or
     * onRestart; it switches saveState from createStop to updateStop and sets the add button's
     * label.
     */
    private boolean isEditing;
    private ImageButton mNextRouteButton;
    private ImageButton mPreviousRouteButton;
    private TimePicker mTimePicker;
    private TextView mRouteTitleTextView;
    private TextView mRouteSubTitleTextView;
    private ImageButton routeEditButton;
    private ImageButton busStopEditButton;
    /**
     * Context menu ids, offset from Menu.FIRST so they stay distinct in the one menu group.
     */
    private static final int DELETE_ID = Menu.FIRST;
    private static final int EDIT_ID = Menu.FIRST + 1;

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

        // Both ids start at -1 so the first updateRouteNavigation call picks the first route and
        // no stop is treated as being edited.
        isEditing = false;
        mStopRowId = -1;
        mRouteRowId = -1;

        this.mNextRouteButton = (ImageButton) findViewById(R.id.nextRouteButton);
        this.mPreviousRouteButton = (ImageButton) findViewById(R.id.previousRouteButton);
        this.mRouteTitleTextView = (TextView) findViewById(R.id.routeTitleTextView);
        this.mRouteSubTitleTextView = (TextView) findViewById(R.id.routeSubtitleTextView);
        this.mBusStopSpinner = (Spinner) findViewById(R.id.busStopSpinner);
        this.mAudioFileSpinner = (Spinner) findViewById(R.id.audio_spinner);
        // The audio spinner stays hidden until the play-audio checkbox is checked; the listener
        // below keeps its visibility and enabled state tied to that box.
        this.mAudioFileSpinner.setVisibility(View.INVISIBLE);
        this.mTimePicker = (TimePicker) findViewById(R.id.stopTimePicker);
        this.mTimePicker.setIs24HourView(true);
        this.mOnDemandStopCheckBox = (CheckBox) findViewById(R.id.cb_on_demand);
        this.mPlayAudioCheckBox = (CheckBox) findViewById(R.id.play_audio);
        mPlayAudioCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                mAudioFileSpinner.setEnabled(isChecked);
                mAudioFileSpinner.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            }
        });
        // Starts unchecked; fillData may check it again through updateAudioSpinner if the stop it
        // finds has an audio file.
        mPlayAudioCheckBox.setChecked(false);
        // fillData runs only after the header views, spinners, time picker and checkboxes are
        // bound, because it writes to all of them; it does not touch mAddButton, which is bound
        // later.
        fillData();

        this.busStopEditButton = (ImageButton) findViewById(R.id.busStopEditButton);
        this.busStopEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), BusStopSettingsActivity.class);
                // Request code 0 is not read anywhere; when the editor closes, onRestart reloads
                // all data so changed bus stops or routes appear.
                startActivityForResult(i, 0);
            }
        });

        this.routeEditButton = (ImageButton) findViewById(R.id.editRouteButton);
        this.routeEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), RouteSettingsActivity.class);
                startActivityForResult(i, 0);
            }
        });

        this.mAddButton = (Button) findViewById(R.id.stopAddButton);
        this.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Adding needs a route and at least one bus stop, because saveState turns the
                // spinner's selected position into a bus stop row id.
                if ((RouteCompositionSettingsActivity.this.mRouteRowId != -1) &&
                    (RouteCompositionSettingsActivity.this.mBusStopSpinner.getCount() > 0)) {
                    saveState();
                    fillStopsListWithData();
                }
            }
        });
        this.mNextRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (RouteCompositionSettingsActivity.this.mRouteRowId != -1) {
                    // The cursor is positioned on the current route, so moveToNext lands on its
                    // neighbour; updateRouteNavigation disables this button on the last route,
                    // keeping the move in range. Column 0 holds the route row id.
                    Cursor routeCursor = RouteCompositionSettingsActivity.this.mRouteDbHelper.fetchAllRoutesPositionedAt(mRouteRowId);
                    routeCursor.moveToNext();
                    RouteCompositionSettingsActivity.this.mRouteRowId = routeCursor.getInt(0);
                    routeCursor.close();
                    // Re-queries with the new id to refresh button states and the title, then
                    // reloads that route's stops.
                    updateRouteNavigation();
                    fillStopsListWithData();
                } else {
                    Log.d(TAG, "mRouteId = -1, doing nothing");
                }
            }
        });
        this.mPreviousRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (RouteCompositionSettingsActivity.this.mRouteRowId != -1) {
                    Cursor routeCursor = RouteCompositionSettingsActivity.this.mRouteDbHelper.fetchAllRoutesPositionedAt(mRouteRowId);
                    // Mirror of the next button: the previous button is disabled on the first
                    // route, so moveToPrevious stays in range.
                    routeCursor.moveToPrevious();
                    RouteCompositionSettingsActivity.this.mRouteRowId = routeCursor.getInt(0);
                    routeCursor.close();
                    updateRouteNavigation();
                    fillStopsListWithData();
                } else {
                    Log.d(TAG, "mRouteId = -1, doing nothing");
                }
            }
        });
        // A long press on a stop row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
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
        case DELETE_ID:
            // The menu only gives a list position, so the same ordered query the list adapter uses
            // is run again and moved to that position to read the stop's id from column 0.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Cursor stopCursor = mStopDbHelper.fetchStopsWithRouteOrdered(mRouteRowId);
            stopCursor.moveToPosition(info.position);
            Long deleteId = stopCursor.getLong(0);
            stopCursor.close();
            mStopDbHelper.deleteStop(deleteId);
            // If the stop being edited is deleted, edit mode ends so the next save creates a new
            // row instead of updating the removed one.
            if (this.isEditing && deleteId == this.mStopRowId) {
                this.isEditing = false;
                this.mAddButton.setText(R.string.add_item);
            }
            fillData();
            return true;

        case EDIT_ID:
            AdapterView.AdapterContextMenuInfo editInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Columns read: 0 stop id, 1 hour, 2 minute, 4 bus stop row id.
            Cursor stopEditCursor = mStopDbHelper.fetchStopsWithRouteOrdered(mRouteRowId);
            if (stopEditCursor != null) {
                stopEditCursor.moveToPosition(editInfo.position);
                int stopId = stopEditCursor.getInt(0);
                int hour = stopEditCursor.getInt(1);
                int minute = stopEditCursor.getInt(2);
                int rowId = stopEditCursor.getInt(4);
                stopEditCursor.close();
                this.mAddButton.setText(R.string.menu_edit);
                // mStopRowId must be set before updateAudioSpinner and updateOnDemandStopCheckbox
                // run, since both look the stop up by this id.
                this.mStopRowId = stopId;
                this.isEditing = true;
                updateBusStopSpinner(rowId);
                updateTimePicker(hour, minute);
                updateAudioSpinner();
                updateOnDemandStopCheckbox();
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void updateBusStopSpinner(int rowId) {
        // The spinner is indexed by position in fetchAll's order, so the bus stop row id is
        // converted to its position among all bus stops.
        this.mBusStopSpinner.setSelection(mBusStopDbHelper.fetchPositionOfBusStopInAllBusStops(rowId));
    }

    private void updateTimePicker(int hour, int minute) {
        this.mTimePicker.setCurrentHour(hour);
        this.mTimePicker.setCurrentMinute(minute);

    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        // The audio folder is rescanned on every resume, so files added to the card appear and the
        // checkbox state is applied again for the current stop.
        updateAudioSpinner();
        super.onResume();
    }

    @Override
    public void onRestart() {
        Log.d(TAG, "onRestart()");
        // Runs after returning from the bus stop or route editor; data is reloaded and edit mode
        // dropped, since the edited stop's bus stop or route may have changed.
        fillData();
        this.isEditing = false;
        this.mAddButton.setText(R.string.add_item);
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
        // Closes the adapters opened in onCreate.
        mRouteDbHelper.close();
        mStopDbHelper.close();
        mBusStopDbHelper.close();
        super.onDestroy();
    }

    private void fillSpinnerWithBusStopData() {
        Cursor busStopCursor = mBusStopDbHelper.fetchAll();
        // The managed cursor follows the activity's lifecycle; each fillData call creates and
        // manages a new one.
        startManagingCursor(busStopCursor);

        String[] from = new String[] { "name" };
        int[] to = new int[] { R.id.busStopSpinnerName };

        SimpleCursorAdapter busStops =
            new SimpleCursorAdapter(this, R.layout.bus_stop_spinner_item, busStopCursor,
                                    from, to);
        mBusStopSpinner.setAdapter(busStops);
    }

    private void fillStopsListWithData() {
        // The list shows the current route's stops in the same order the context menu queries use,
        // so positions match rows.
        Cursor stopsCursor = mStopDbHelper.fetchStopsWithRouteOrdered(mRouteRowId);
        startManagingCursor(stopsCursor);

        String[] from = new String[] { "hour",
                                       "minute",
                                       "name" };
        int[] to = new int[] { R.id.stopHourText, R.id.stopMinuteText,
                               R.id.bus_stop_title };

        SimpleCursorAdapter stops =
            new SimpleCursorAdapter(this, R.layout.route_row, stopsCursor, from, to);
        // Bound values pass through StopViewBinder before being set on the row views.
        stops.setViewBinder(new StopViewBinder());
        setListAdapter(stops);
    }

    private void updateRouteNavigation() {
        Log.d(TAG, "updateRouteNavigation()");
        Cursor routeCursor = mRouteDbHelper.fetchAllRoutesPositionedAt(mRouteRowId);
        // If no route is selected, or the cursor ends up past the last row, the first route is
        // taken when any exist; with no routes the id becomes -1; otherwise the cursor stays on
        // the current route. Example: routes 3, 5, 9 with id -1 gives id 3, where isFirst is true,
        // so Previous is disabled and Next enabled.
        if ((mRouteRowId == -1 || routeCursor.isAfterLast()) && routeCursor.getCount() > 0) {
            routeCursor.moveToFirst();
            mRouteRowId = routeCursor.getInt(0);
        } else if (routeCursor.getCount() == 0) {
            mRouteRowId = -1;
        }

        if (mRouteRowId != -1) {
            this.mNextRouteButton.setEnabled(!routeCursor.isLast());
            this.mPreviousRouteButton.setEnabled(!routeCursor.isFirst());
            // Column 1 is the title; columns 2 to 8 are weekday flags, Monday to Sunday. Each flag
            // equal to 1 appends that day's short name and a space; Sunday's name gets no space.
            // With only columns 2 and 6 set, the subtitle is Monday's then Friday's short name,
            // each followed by a space.
            this.mRouteTitleTextView.setText(routeCursor.getString(1));
            String weekdaysString = "";
            Resources res = this.getResources();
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
            this.mRouteSubTitleTextView.setText(weekdaysString);
        } else {
            // With no route, both navigation buttons are disabled and the header is cleared.
            this.mNextRouteButton.setEnabled(false);
            this.mPreviousRouteButton.setEnabled(false);
            this.mRouteTitleTextView.setText("");
            this.mRouteSubTitleTextView.setText("");
        }
        // Closed on both branches once the header is filled.
        routeCursor.close();
    }

    private void fillData() {
        // Route navigation runs first because it settles mRouteRowId, which the audio spinner and
        // stop list read.
        updateRouteNavigation();
        fillSpinnerWithBusStopData();
        updateAudioSpinner();
        updateOnDemandStopCheckbox();
        // Without a route the stop list is not refilled, so it keeps whatever adapter it already
        // had.
        if (mRouteRowId != -1) {
            fillStopsListWithData();
        }
    }

    private void updateOnDemandStopCheckbox() {
        // When mStopRowId matches no stop, fetchStop returning null leaves the checkbox as it is.
        Stop stop = mStopDbHelper.fetchStop(mStopRowId);
        if (stop != null) {
            mOnDemandStopCheckBox.setChecked(stop.isOnDemand());
        }
    }

    private void saveState() {
        if (this.mRouteRowId != -1) {
            // Position maps to a row id, assuming the spinner's adapter and getRowIdByPos use the
            // same bus stop order.
            long busStopRowId =
                mBusStopDbHelper.getRowIdByPos(this.mBusStopSpinner.getSelectedItemPosition());
            int hour = this.mTimePicker.getCurrentHour();
            int minute = this.mTimePicker.getCurrentMinute();
            String audioFile = "";
            // An audio file is stored only when play-audio is checked and the spinner holds an
            // item; otherwise an empty string is saved, which updateAudioSpinner reads as no
            // audio.
            boolean fileSelected = this.mAudioFileSpinner.getSelectedItem() != null ? true : false;
            if (this.mPlayAudioCheckBox.isChecked() && fileSelected) {
                audioFile = this.mAudioFileSpinner.getSelectedItem().toString();
            }
            Log.d(TAG, "setting audio file: " + audioFile);
            // An update ends edit mode and resets the label and checkboxes; a create leaves the
            // form as is, so several stops can be added with similar settings.
            if (this.isEditing) {
                mStopDbHelper.updateStop(mStopRowId, hour, minute, mRouteRowId,
                                         busStopRowId, audioFile, IntBoolUtil.boolToInt(mOnDemandStopCheckBox.isChecked()));
                this.mAddButton.setText(R.string.add_item);
                this.mPlayAudioCheckBox.setChecked(false);
                this.mOnDemandStopCheckBox.setChecked(false);
                this.isEditing = false;
            } else {
                mStopDbHelper.createStop(hour, minute, mRouteRowId,
                       busStopRowId, audioFile, IntBoolUtil.boolToInt(mOnDemandStopCheckBox.isChecked()));
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private String[] getAudioFileNames(String path) {
        File dir = new File(path);
        // Accepts only regular files under 1 MiB (1024 * 1024 = 1048576 bytes) whose names end in
        // .mp3 or .wav in any letter case.
        File[] fileList = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() &&
                file.length() < (1024 * 1024) &&
                (file.getName().toUpperCase().endsWith(".MP3") ||
                        file.getName().toUpperCase().endsWith(".WAV"));
            }
        });

        // listFiles returns null when the directory is missing or unreadable; an empty array then
        // leaves the spinner empty.
        if (fileList == null) return new String[0];
        ArrayList<String> fileNames = new ArrayList<String>(fileList.length);
        for (final File f : fileList) {
            fileNames.add(f.getName());
            Log.d("TAG", "added file: " + f.toString());
        }
        return fileNames.toArray(new String[fileNames.size()]);
    }

    private void updateAudioSpinner() {
        // Audio files are read from the audio folder on the removable SD card.
        String path = ExternalSDCard.getRemovableSDCardPath() + "/audio/";
        ArrayAdapter<String> pathAdapter =
                new ArrayAdapter<String>(this, R.layout.audio_file_item,
                                         R.id.textView1, getAudioFileNames(path));
        mAudioFileSpinner.setAdapter(pathAdapter);

        // The current route's stops, moved to mStopRowId; if that stop is found, its saved audio
        // setting is applied to the form.
        ListCursor<StopBusStop> stopBusStops = mStopDbHelper.fetchStopsWithRouteOrderedAndMovedToAsList(mRouteRowId, mStopRowId);

        if (!stopBusStops.isAfterLast()) {
            String audioFile = stopBusStops.get().getStop().getAudioFile();

            // An empty file name unchecks play-audio, which also hides the spinner through the
            // checkbox listener.
            if (!audioFile.isEmpty()) {
                mPlayAudioCheckBox.setChecked(true);
                int pos = pathAdapter.getPosition(audioFile);
                // setAdapter leaves position 0 selected, so only later positions need
                // setSelection; a name not in the list gives -1 and keeps that default.
                if (pos > 0) {
                    mAudioFileSpinner.setSelection(pos);
                }
            } else {
                mPlayAudioCheckBox.setChecked(false);
            }
        }
    }
}
