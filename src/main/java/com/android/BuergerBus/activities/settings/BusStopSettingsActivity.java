/*
 * Settings screen for maintaining bus stops. The list shows each stop's name from the database,
 * and a form holds name, latitude, longitude, a mandatory flag and a zone multi-select popup.
 * mRowId and isEditing record which row the form edits, with -1 and false meaning a new stop. The
 * context menu's edit item loads a row into the form, and the add button then updates it, or
 * creates a stop, and refreshes the list. Deleting a stop that route entries still use asks first
 * and then removes those entries too. The location button copies the base class's current GPS fix
 * into the coordinate fields and reports on its accuracy and age.
 */
package com.android.BuergerBus.activities.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.GPSListActivity;
import com.android.BuergerBus.activities.GpsConstants;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.BusStopZoneDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.adapter.ZoneDbAdapter;
import com.android.BuergerBus.db.entity.Zone;
import com.android.BuergerBus.listAdapter.MultiSelectDropdownListAdapter;
import com.android.BuergerBus.listAdapter.MultiSelectDropdownListAdapter.SelectableItem;
import com.android.BuergerBus.util.SerialNumberUtil;

import java.util.ArrayList;
import java.util.List;

public class BusStopSettingsActivity extends GPSListActivity {
  /**
   * Age limit in seconds for a GPS fix. The age dialog text speaks of 2 minutes to match it. The
   * same value also decides when a fix time counts as ahead of the clock.
   */
  public static final int LOCATION_AGE_THRESHOLD_SECONDS = 120;
  /**
   * Item ids for the list's long-press context menu.
   */
  private static final int DELETE_ID = 1;
  private static final int EDIT_ID = 2;
  private BusStopDbAdapter mBusStopDbAdapter;
  private StopDbAdapter mStopDbHelper;
  private EditText mNameText;
  private EditText mLatitudeText;
  private EditText mLongitudeText;
  private TextView mLocationAgeText;
  /**
   * Row id of the stop the form is bound to, or -1. It is set by edit and by a successful create,
   * and saveState resets it at the end.
   */
  private long mRowId;
  private Button mAddButton;
  /**
   * Chooses between update and create in saveState, and switches the button label between edit and
   * add.
   */
  private Boolean isEditing;
  private CheckBox mMandatory;
  private EditText mSelectedZones;
  private LinearLayout mPopupZoneSelect;
  /**
   * Rebuilt by updateSelectedZoneList. saveState reads the selection flags from these items to
   * sync zone links.
   */
  private List<SelectableItem> selectableZoneList;
  private ZoneDbAdapter mZoneDbAdapter;
  private BusStopZoneDbAdapter mBusStopZoneDbAdapter;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings_bus_stop);
    final SerialNumberUtil snu = new SerialNumberUtil(this);
    setTitle(getTitle() + " - " + snu.getCompanyName());
    mBusStopDbAdapter = new BusStopDbAdapter(this).open();
    fillBusStopData();
    mStopDbHelper = new StopDbAdapter(this).open();
    mBusStopZoneDbAdapter = new BusStopZoneDbAdapter(this).open();
    mZoneDbAdapter = new ZoneDbAdapter(this).open();
    isEditing = false;
    // Must be set before setupZonePopup, which builds the zone list from the links of mRowId.
    mRowId = -1;

    mNameText = (EditText) findViewById(R.id.busStopNameEditText);
    mLatitudeText = (EditText) findViewById(R.id.latitudeEditText);
    mLongitudeText = (EditText) findViewById(R.id.longitudeEditText);
    mLocationAgeText = (TextView) findViewById(R.id.locationAgeText);
    mMandatory = (CheckBox) findViewById(R.id.mandatory);
    mAddButton = (Button) findViewById(R.id.busStopAddButton);
    mAddButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View view) {
        // Saves the form first and then reloads the list so that a created or renamed stop
        // appears.
        saveState();
        fillBusStopData();
      }
    });

    setupZonePopup();

    final AlertDialog.Builder errorMessage = new AlertDialog.Builder(this);
    errorMessage.setTitle("Keine GPS Daten");
    errorMessage.setMessage("Es besteht noch keine GPS Verbindung. Bitte versuchen Sie es später noch einmal.");
    errorMessage.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

      public void onClick(final DialogInterface dialog, final int whichButton) {
      }
    });

    final ImageButton currentLocationButton = (ImageButton) findViewById(R.id.currentLocationButton);
    currentLocationButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        // currentLocation comes from GPSListActivity. While no fix has arrived it is null and the
        // error dialog is shown instead.
        if (BusStopSettingsActivity.this.currentLocation != null) {
          makeUseOfNewLocation(BusStopSettingsActivity.this.currentLocation);
        } else {
          errorMessage.show();
        }
      }
    });

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Enables the delete and edit context menu on long-press of a list row.
    registerForContextMenu(getListView());
  }


  private void setupZonePopup() {
    mSelectedZones = (EditText) findViewById(R.id.et_bus_stop_zones);
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    mPopupZoneSelect = (LinearLayout) inflater.inflate(R.layout.popup_listview,
        (ViewGroup) findViewById(R.id.popup_listview));

    final PopupWindow pw = new PopupWindow(mPopupZoneSelect, ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, true);
    pw.setContentView(mPopupZoneSelect);
    pw.setTouchable(true);
    pw.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    // Needs mPopupZoneSelect inflated above, because the zone ListView is looked up inside it.
    updateSelectedZoneList();

    mSelectedZones.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pw.showAsDropDown(mSelectedZones);
      }
    });
  }

  private void updateSelectedZoneList() {
    selectableZoneList = createSelectableZoneList();
    ListView lvZones = (ListView) mPopupZoneSelect.findViewById(R.id.listview);
    // A new item list and adapter are created on each call, so the selections from the previous
    // list are discarded.
    lvZones.setAdapter(new MultiSelectDropdownListAdapter(selectableZoneList, mSelectedZones));
  }

  private List<SelectableItem> createSelectableZoneList() {
    List<SelectableItem> items = new ArrayList<SelectableItem>();
    List<Zone> zones = mZoneDbAdapter.fetchAllAsList();
    // Zones linked to the current row start checked. All other zones start unchecked.
    List<Long> selectedZones = mBusStopZoneDbAdapter.fetchZoneIds(mRowId);
    for (Zone z : zones) {
      boolean selected = selectedZones.contains(z.getId());
      items.add(new SelectableItem(z, selected));
    }
    return items;
  }

  @Override
  public void onDestroy() {
    mBusStopDbAdapter.close();
    mStopDbHelper.close();
    mBusStopZoneDbAdapter.close();
    mZoneDbAdapter.close();
    super.onDestroy();
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.add(0, DELETE_ID, 0, R.string.menu_delete);
    menu.add(0, EDIT_ID, 0, R.string.menu_edit);
  }

  /**
   * Asks before deleting a stop that route entries still use. OK deletes every listed route stop,
   * then the bus stop, leaves edit mode if that stop was being edited, and reloads the list.
   * Cancel leaves everything as it was.
   */
  private void askIfDeletionOk(final ArrayList<Integer> stopIds, final Long deleteId) {
    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    alertDialog.setTitle("Halestelle wird genutzt");
    alertDialog.setMessage("Die Halestelle besitzt " + stopIds.size()
        + " Eintr\uFFFDge in einer Route.\nSollen diese Eintr\uFFFDge auch gel\uFFFDscht werden?");
    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

      public void onClick(final DialogInterface dialog, final int which) {
        for (final Integer integer : stopIds) {

          mStopDbHelper.deleteStop(integer);

        }

        mBusStopDbAdapter.deleteBusStop(deleteId);
        // deleteId is unboxed for the comparison, so this compares values, not references.
        if (isEditing && deleteId == mRowId) {
          isEditing = false;
          mRowId = -1;
          mAddButton.setText(R.string.add_item);
        }
        fillBusStopData();

      }
    });
    alertDialog.setButton2("Abbrechen", new DialogInterface.OnClickListener() {

      public void onClick(final DialogInterface dialog, final int which) {

      }
    });

    // The dialog is shown through runOnUiThread.
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        alertDialog.show();
      }
    });

  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case DELETE_ID:
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Collects the first column of each route stop linked to the long-pressed bus stop,
        // reading from the cursor's current position until past the end.
        final Cursor stopCursor = mStopDbHelper.fetchStopsWithBusStop(info.id);
        final ArrayList<Integer> stopIds = new ArrayList<Integer>();
        while (!stopCursor.isAfterLast()) {
          stopIds.add(new Integer(stopCursor.getInt(0)));
          stopCursor.moveToNext();
        }
        stopCursor.close();

        // With no route entries the stop is deleted at once. Otherwise askIfDeletionOk decides.
        if (stopIds.isEmpty()) {

          mBusStopDbAdapter.deleteBusStop(info.id);
          // If the deleted row was open in the form, the form goes back to add mode so a later
          // save does not target a missing row. The field texts are not cleared.
          if (isEditing && info.id == mRowId) {
            isEditing = false;
            mRowId = -1;
            mAddButton.setText(R.string.add_item);
          }
          fillBusStopData();
        } else {
          askIfDeletionOk(stopIds, info.id);
        }
        return true;

      case EDIT_ID:
        final AdapterView.AdapterContextMenuInfo editInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        final Cursor busStopCursor = mBusStopDbAdapter.fetchBusStopCursor(editInfo.id);
        // Values are read from the cursor's current row without moving it first.
        if (busStopCursor != null) {
          // columns: 0 = id, 1 = name, 2 = latitude, 3 = longitude
          mNameText.setText(busStopCursor.getString(1));
          mLatitudeText.setText("" + busStopCursor.getDouble(2));
          mLongitudeText.setText("" + busStopCursor.getDouble(3));

          mAddButton.setText(R.string.menu_edit);
          mMandatory.setChecked(mBusStopDbAdapter.isStopMandatory(busStopCursor.getInt(0)));
          busStopCursor.close();
          // Binding the row here makes the next saveState update it and sync its zones.
          this.mRowId = (int) editInfo.id;
          isEditing = true;

          // The zone popup is rebuilt so that its checks show this stop's zone links.
          updateSelectedZoneList();
        }
        // Edit, like any id not handled above, falls through to the superclass call.
        break;
    }

    return super.onContextItemSelected(item);
  }

  private void makeUseOfNewLocation(final Location location) {
    final String currentLatitude = "" + location.getLatitude();
    final String currentLongitude = "" + location.getLongitude();
    long locationTimeMillis = location.getTime();
    final long currentTimeMillis = System.currentTimeMillis();
    // A fix time more than the age limit ahead of the device clock is shifted back by a fixed
    // offset before the age is computed. One just ahead of a clock that is slightly behind is not.
    if (locationTimeMillis > currentTimeMillis + LOCATION_AGE_THRESHOLD_SECONDS * 1000L) {
      locationTimeMillis -= 86300000; // adjust old date to new date so that
      // the milliseconds are correct
    }
    // Age in whole seconds. It can be negative for a fix slightly ahead of the clock. For example,
    // with the clock at 1,000,000 ms and a fix at 1,050,000 ms (50 s ahead, below the 120 s
    // limit), there is no shift and the age is -50, which the label shows as 0.
    final int locationAgeSeconds = (int) ((currentTimeMillis - locationTimeMillis) / 1000);
    final float accuracy = location.getAccuracy();
    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    alertDialog.setTitle("GPS ungenau");
    alertDialog.setMessage("Bitte versuchen Sie es noch einmal.");
    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

      public void onClick(final DialogInterface dialog, final int which) {

      }
    });
    final AlertDialog alertAgeDialog = new AlertDialog.Builder(this).create();
    alertAgeDialog.setTitle("GPS Koordinaten zu alt");
    alertAgeDialog.setMessage(
        "Es wurden seit mehr als 2 Minuten keine neuen Koordinaten empfangen. Bitte versuchen Sie es erneut.");
    alertAgeDialog.setButton("OK", new DialogInterface.OnClickListener() {

      public void onClick(final DialogInterface dialog, final int which) {

      }
    });
    final Runnable updateUiRunnable = new Runnable() {

      @Override
      public void run() {
        // The coordinates are written before the checks, so they stay in the fields even when a
        // dialog then reports the fix as too inaccurate or too old.
        mLatitudeText.setText(currentLatitude);
        mLongitudeText.setText(currentLongitude);
        // Accuracy is checked first, so an inaccurate fix only shows the accuracy dialog even if
        // it is also old. An accurate fix with an age of 130 s hides the age label and shows the
        // age dialog.
        if (accuracy > GpsConstants.MIN_ACCURACY) {
          alertDialog.show();

        } else if (locationAgeSeconds > LOCATION_AGE_THRESHOLD_SECONDS) {
          mLocationAgeText.setVisibility(View.INVISIBLE);
          alertAgeDialog.show();
        } else {
          mLocationAgeText
              .setText("Koordinaten vor " + (Math.max(locationAgeSeconds, 0)) + " Sekunden empfangen");
          mLocationAgeText.setVisibility(View.VISIBLE);
        }
      }
    };
    runOnUiThread(updateUiRunnable);
  }

  /**
   * Each call queries all stops again and binds only the name column. startManagingCursor ties the
   * cursor's lifecycle to the activity.
   */
  private void fillBusStopData() {
    final Cursor busStopCursor = mBusStopDbAdapter.fetchAll();
    startManagingCursor(busStopCursor);

    // Create an array to specify the fields we want to display in the list
    // (only name)
    final String[] from = new String[]{"name"};

    // and an array of the fields we want to bind those fields to (in this
    // case just label)
    final int[] to = new int[]{R.id.busStopName};

    // Now create a simple cursor adapter and set it to display
    final SimpleCursorAdapter busStops =
        new SimpleCursorAdapter(this, R.layout.bus_stop_row, busStopCursor, from, to);
    setListAdapter(busStops);
  }

  /**
   * Nothing is saved unless both coordinate fields hold numbers, since Double.valueOf throws on
   * empty or non-numeric text. In edit mode the row is updated even with an empty name, while
   * creating requires a name.
   */
  private void saveState() {
    final String name = mNameText.getText().toString();
    final double latitude;
    final double longitude;
    try {
      latitude = Double.valueOf(mLatitudeText.getText().toString());
      longitude = Double.valueOf(mLongitudeText.getText().toString());
    } catch (NumberFormatException e) {
      return;
    }
    final boolean mandatory = mMandatory.isChecked();

    if (isEditing) {
      // Coordinates are stored as float, so the parsed doubles lose precision here.
      mBusStopDbAdapter.updateBusStop(mRowId, name, (float) latitude, (float) longitude, mandatory);
      mNameText.setText("");
      mLatitudeText.setText("");
      mLongitudeText.setText("");
      mLocationAgeText.setVisibility(View.INVISIBLE);
      mAddButton.setText(R.string.add_item);
      mMandatory.setChecked(false);
      isEditing = false;

    } else if (!name.isEmpty()) {
      final long id = mBusStopDbAdapter.createBusStop(name, (float) latitude, (float) longitude, mandatory);
      // The fields are cleared only when the insert returns a positive id. That id becomes mRowId,
      // so the zone sync below links the new stop.
      if (id > 0) {
        mNameText.setText("");
        mLatitudeText.setText("");
        mLongitudeText.setText("");
        mLocationAgeText.setVisibility(View.INVISIBLE);
        mMandatory.setChecked(false);
        mRowId = id;
      }
    }

    // Missing links for checked zones are added and links for unchecked zones removed, unless no
    // bus stop was saved.
    if (mRowId != -1) {
      for (SelectableItem item : selectableZoneList) {
        Long zoneId = item.getId();
        // The existence check avoids duplicate links. Unchecked zones are deleted without a check,
        // whether a link exists or not.
        if (item.isSelected() && !mBusStopZoneDbAdapter.exists(mRowId, zoneId)) {
          mBusStopZoneDbAdapter.createBusStopZone(mRowId, zoneId);
        } else if (!item.isSelected()) {
          mBusStopZoneDbAdapter.deleteBusStopZone(mRowId, zoneId);
        }
      }
    }
    // Resets the binding so the next save creates a stop. The zone list is then rebuilt from the
    // links of -1.
    mRowId = -1;
    updateSelectedZoneList();
  }
}
