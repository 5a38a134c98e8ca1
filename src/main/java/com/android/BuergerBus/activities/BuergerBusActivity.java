/*
 * Start screen that lists the drivers from the database and sends the chosen driver on to mileage
 * entry or route selection. onCreate opens the option, driver, password and on-demand-stop
 * adapters that the other methods share, seeds missing option defaults, checks the serial number
 * and applies text sizes and the SD card path from the options. onDestroy closes those adapters.
 * Settings screens are reached through the options menu, behind a password dialog when one is
 * stored, and tapping a driver can require a PIN checked against an scrypt hash. The statistics
 * upload service runs while the activity is resumed, if its option is on.
 */
package com.android.BuergerBus.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.android.BuergerBus.R;
import com.android.BuergerBus.TicketPrinter.printer.PrinterType;
import com.android.BuergerBus.activities.cashRegister.CashRegisters;
import com.android.BuergerBus.activities.settings.EnterSerialNumberActivity;
import com.android.BuergerBus.activities.settings.GeneralSettingsActivity;
import com.android.BuergerBus.activities.settings.PriceSettingsActivity;
import com.android.BuergerBus.activities.settings.PrinterSettingsActivity;
import com.android.BuergerBus.activities.settings.RouteCompositionSettingsActivity;
import com.android.BuergerBus.activities.settings.UserSettingsActivity;
import com.android.BuergerBus.db.adapter.DbAdapter;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.PasswordDbAdapter;
import com.android.BuergerBus.db.adapter.TmpOnDemandStopDbAdapter;
import com.android.BuergerBus.fileOperations.CashRegisterFileOperations;
import com.android.BuergerBus.fileOperations.LogFileOperations;
import com.android.BuergerBus.fileOperations.StatisticsFileOperations;
import com.android.BuergerBus.statistics.service.StatisticsUploadService;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.SerialNumberUtil;
import com.android.BuergerBus.views.ResizedTextButtonXXL;
import com.android.BuergerBus.views.ResizedTextViewXL;
import com.android.BuergerBus.views.ResizedTextViewXXL;
import com.android.BuergerBus.views.RouteOverviewResizedTextView;
import com.lambdaworks.crypto.SCryptUtil;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class BuergerBusActivity extends GPSListActivity
{
  private static final String TAG = "BuergerBusActivity";
  private DriverDbAdapter driverDbAdapter;
  private OptionsDbAdapter optionsDbAdapter;
  private PasswordDbAdapter passwordDbAdapter;
  private TmpOnDemandStopDbAdapter tmpOnDemandStopDbAdapter;
  /**
   * Built once in onCreate and reused, so that onResume and onPause start and stop the same
   * service.
   */
  private Intent statisticsUploadService;
  /**
   * Static, so the default exception handler is wrapped at most once per process, even when this
   * activity is created again.
   */
  private static boolean uncaughtHandlerInstalled = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {


    super.onCreate(savedInstanceState);

    final String appName = getString(R.string.app_name);
    Log.d(TAG, "BBus Version: " + appName);
    setContentView(R.layout.select_user);

    // create database and connection
    DbAdapter mDbHelper = new DbAdapter(this);
    // Opened and closed straight away, before any other adapter is opened; only the side effects
    // of open() are needed here.
    mDbHelper.open();
    mDbHelper.close();

    optionsDbAdapter = new OptionsDbAdapter(this);
    // Must be open before createOptions and setCashRegisterFromSerial, which both go through it.
    optionsDbAdapter.open();

    // Setup default values for options
    createOptions();

    SerialNumberUtil snu = new SerialNumberUtil(this);
    // When the serial is not accepted, the serial entry screen is launched but onCreate still
    // continues. The title is refreshed in onActivityResult under request code 1138.
    if (!snu.isSerialOk()) {
      Intent serialIntent = new Intent(getApplicationContext(), EnterSerialNumberActivity.class);
      startActivityForResult(serialIntent, 1138);
    }

    setTitle(getTitle() + " - " + snu.getCompanyName());

    if (snu.isTrialSerial()) {
      // Trial serials put both the cash register and the statistics file operations into trial
      // mode.
      CashRegisterFileOperations.setTrial(true);
      StatisticsFileOperations.setTrial(true);
    }
    // Runs after createOptions, so option_selected_cash_register already holds its default when
    // the serial may override it.
    setCashRegisterFromSerial(snu);

    // Catch errors
    if (!uncaughtHandlerInstalled) {
      uncaughtHandlerInstalled = true;
      // The previous handler is kept so the wrapper can pass the crash on after logging it.
      final Thread.UncaughtExceptionHandler defaultUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex)
        {
          ex.printStackTrace();
          // Arrays.toString gives the frames as one bracketed, comma-separated string; the
          // exception message itself is not written.
          LogFileOperations.writeLog(Arrays.toString(ex.getStackTrace()));
          // Delegating keeps the normal crash handling once the trace has been saved.
          defaultUncaughtHandler.uncaughtException(thread, ex);
        }
      });
    }

    // Get adapters for database
    driverDbAdapter = new DriverDbAdapter(this);
    Log.w(TAG, "opening DB connection via DbHelber now");

    driverDbAdapter.open();

    // Reads from driverDbAdapter, so it must come after open().
    fillData();
    passwordDbAdapter = new PasswordDbAdapter(this);
    passwordDbAdapter.open();

    // set font sizes
    ResizedTextViewXXL.setGlobalSize(optionsDbAdapter.getIntOption("text_size_driver_name"));
    // XL text is 60% of the XXL size read back just above; with the seeded default of 40 that is
    // 24.
    ResizedTextViewXL.setGlobalSize(ResizedTextViewXXL.getGlobalSize() * 0.6f);
    ResizedTextButtonXXL.setGlobalSize(optionsDbAdapter.getIntOption("text_size_cash_button"));
    RouteOverviewResizedTextView.setSMLXLSize(optionsDbAdapter.getIntOption("route_overview_display_size"));

    // Defaults to /mnt/sdcard through createOptions when no path has been stored.
    String path = optionsDbAdapter.getStringOption("path_ext_sdcard");
    ExternalSDCard.setRemovableSDCardPath(path);
    // Keeps the display awake while this window is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    Log.v(TAG, "onCreate()");
    tmpOnDemandStopDbAdapter = new TmpOnDemandStopDbAdapter(this).open();
    // Each creation clears old tablet bookings through deleteBookedOnTabletYesterday; the adapter
    // stays open until onDestroy.
    tmpOnDemandStopDbAdapter.deleteBookedOnTabletYesterday();

    // Only builds the intent; whether the service runs is decided in onResume.
    setupStatisticsUploadService();
  }

  private void setupStatisticsUploadService() {
    statisticsUploadService = new Intent(this, StatisticsUploadService.class);
  }

  /**
   * The checks are ordered: passenger-count serials first, then zone-matrix, then standard. Each
   * writes the CashRegisters constant's name(), the same form that createOptions seeds.
   */
  private void setCashRegisterFromSerial(SerialNumberUtil snu)
  {
    // cash register have to be set automatically depending on serial;
    // other serials keep what's currently set
    if(snu.isCountPassengersSerial() || snu.isCountPassengersTrialSerial())
      optionsDbAdapter.updateOption("option_selected_cash_register", CashRegisters.PASSENGER_COUNT_CASH_REGISTER.name());
    else if(snu.isZoneMatrixSerial() || snu.isZoneMatrixTrialSerial())
      optionsDbAdapter.updateOption("option_selected_cash_register", CashRegisters.ZONE_MATRIX_CASH_REGISTER.name());
    else if(snu.isStandardSerial() || snu.isStandardTrialSerial())
      optionsDbAdapter.updateOption("option_selected_cash_register", CashRegisters.STANDARD_CASH_REGISTER.name());
  }

  private void fillData()
  {
    // Get all of the drivers from the database and create the
    // item list
    Cursor driversCursor = driverDbAdapter.fetchAll();
    // startManagingCursor ties the cursor to the activity lifecycle, so it is not closed here.
    startManagingCursor(driversCursor);

    String[] from = new String[]{"firstname", "lastname"};
    int[] to = new int[]{R.id.user_row_firstname, R.id.user_row_lastname};

    // now create a cursor adapter and set it to display using our row
    SimpleCursorAdapter notes =
            new SimpleCursorAdapter(this, R.layout.user_row, driversCursor, from, to, 0);
    // Each row shows a driver's first and last name. The row id that onListItemClick receives is
    // the cursor's row id, which is used there as the driver id.
    setListAdapter(notes);
  }

  /**
   * Handles only request 1138, whatever its result code. The title is rebuilt from app_name so
   * that the company name is not appended a second time.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode) {
      case 1138:
        SerialNumberUtil snu = new SerialNumberUtil(this);
        setTitle(getString(R.string.app_name) + " - " + snu.getCompanyName());
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {

    MenuInflater inflater = new MenuInflater(getApplication());
    inflater.inflate(R.menu.activity_buerger_bus_settings_menu, menu);

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Maps a settings menu item to its screen. Every screen is started with request code 0, which
   * onActivityResult ignores; unknown ids are only logged.
   */
  private void launchActivityForMenuItem(int itemId)
  {
    Intent intent;
    switch (itemId) {
      case R.id.price_settings:
        intent = new Intent(getApplicationContext(), PriceSettingsActivity.class);
        startActivityForResult(intent, 0);
        break;
      case R.id.user_settings:
        intent = new Intent(getApplicationContext(), UserSettingsActivity.class);
        startActivityForResult(intent, 0);
        break;
      case R.id.printer_settings:
        intent = new Intent(getApplicationContext(), PrinterSettingsActivity.class);
        startActivityForResult(intent, 0);
        break;
      case R.id.general_settings:
        intent = new Intent(getApplicationContext(), GeneralSettingsActivity.class);
        startActivityForResult(intent, 0);
        break;
      case R.id.route_settings:
        intent = new Intent(getApplicationContext(), RouteCompositionSettingsActivity.class);
        startActivityForResult(intent, 0);
        break;
      default:
        Log.d(TAG, "unknown item id " + itemId);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Final so that the dialog's click listener can still use it after this method has returned.
    final int itemId = item.getItemId();

    if (passwordDbAdapter.hasPassword()) {
      Cursor cur = passwordDbAdapter.fetchAllPasswords();
      cur.moveToFirst();

      // Only the first password row is read, and column index 1 is taken as the stored password.
      final String password = cur.getString(1);
      cur.close();

      AlertDialog.Builder alert = new AlertDialog.Builder(this);

      alert.setTitle("Passwort");
      alert.setMessage("Bitte geben Sie das Passwort für die Einstellungen ein.");

      // Set an EditText view to get user input
      final EditText inputField = new EditText(this);
      alert.setView(inputField);

      alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          String value = inputField.getText().toString();

          // compareTo returning 0 means an exact, case-sensitive match with the stored text.
          if (value.compareTo(password) == 0) {

            launchActivityForMenuItem(itemId);
          } else {

            // wrong password
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // A wrong entry vibrates for one second and the dialog closes, so the user has to pick
            // the menu item again.
            v.vibrate(1000);
          }
        }
      });

      alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          // Canceled.
        }
      });
      // show() does not block, so the lines below run before the user answers, whatever they
      // enter.
      alert.show();
    } else {

      // no password set
      launchActivityForMenuItem(itemId);
    }
    // Re-seeds only the options that are missing; existing values are left unchanged.
    createOptions();
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onDestroy()
  {
    // Closes each adapter opened in onCreate before the base class tears down.
    driverDbAdapter.close();
    passwordDbAdapter.close();
    optionsDbAdapter.close();
    tmpOnDemandStopDbAdapter.close();
    super.onDestroy();
  }

  @Override
  public void onRestart()
  {
    Log.d(TAG, "restart");
    createOptions();
    // Re-checks the serial when this screen comes back, e.g. after a settings screen. Here request
    // code 0 is used, so onActivityResult does not refresh the title.
    SerialNumberUtil snu = new SerialNumberUtil(this);
    if (!snu.isSerialOk()) {
      Intent serialIntent = new Intent(getApplicationContext(), EnterSerialNumberActivity.class);
      startActivityForResult(serialIntent, 0);
    }

    super.onRestart();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // The option is read on every resume, so a change made in settings takes effect when this
    // screen returns.
    if(optionsDbAdapter.getBooleanOption("option_statistics_upload")) {
      startService(statisticsUploadService);
    }
  }

  /**
   * Called when the activity is about to lose focus
   */
  @Override
  public void onPause()
  {
    super.onPause();
    // Stops the service while this screen is not in the foreground, when the upload option is on.
    if(optionsDbAdapter.getBooleanOption("option_statistics_upload")) {
      stopService(statisticsUploadService);
    }
  }

  @Override
  protected void onListItemClick(final ListView l, View v, int position, final long id)
  {

    super.onListItemClick(l, v, position, id);
    final Intent enterMileageIntent = new Intent(this, EnterMileageActivity.class);
    // Both intents carry the clicked row id as driver_id; option_ask_mileage decides which one is
    // started.
    enterMileageIntent.putExtra("driver_id", id);
    final Intent selectRouteIntent = new Intent(this, SelectRouteActivity.class);
    selectRouteIntent.putExtra("driver_id", id);
    final Cursor cur = driverDbAdapter.fetchDriver(id);
    // Column 4 holds the stored PIN hash. It is read before the cursor is closed so that the
    // dialog listener can use it later.
    final String hashedPin = cur.getString(4);
    cur.close();
    if (optionsDbAdapter.getBooleanOption("ask_pin")) {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);

      alert.setTitle("PIN");
      alert.setMessage("Bitte geben Sie Ihre PIN ein.");

      // Set an EditText view to get user input
      final EditText inputField = new EditText(this);
      // Numeric keypad with the typed digits masked.
      inputField.setInputType(InputType.TYPE_CLASS_NUMBER
              | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

      alert.setView(inputField);

      alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          String pin = inputField.getText().toString();

          // An empty entry is rejected before SCryptUtil.check verifies the typed PIN against the
          // stored scrypt hash.
          if (pin.length() > 0 && SCryptUtil.check(pin, hashedPin)) {

            if (optionsDbAdapter.getBooleanOption("option_ask_mileage")) {
              startActivityForResult(enterMileageIntent, 0);
            } else {
              startActivityForResult(selectRouteIntent, 0);
            }

          } else {
            // wrong pin
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // A wrong PIN vibrates for 1000 ms and the dialog closes; the driver must be tapped
            // again.
            v.vibrate(1000);
          }
        }
      });

      alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          // Canceled.
        }
      });
      alert.show();
    } else { // PIN is not necessary
      // Without a PIN prompt, the same routing happens at once.
      if (optionsDbAdapter.getBooleanOption("option_ask_mileage")) {
        startActivityForResult(enterMileageIntent, 0);
      } else {
        startActivityForResult(selectRouteIntent, 0);
      }
    }
  }

  @SuppressWarnings("deprecation")
  private void createOptions()
  {
    // The screen size is only logged, together with the default driver-name font size for that
    // height; the value seeded below is a fixed 40.
    Point size = new Point();
    Display display = getWindowManager().getDefaultDisplay();
    size.set(display.getWidth(), display.getHeight());
    Log.d(TAG, "Screen size: x = " + size.x + ", y = " + size.y);
    Log.d(TAG, "Setting font size to " + OptionsDbAdapter.getDefaultDriverNameFontSize(size.y));

    // Each initOption writes its default only when the key is absent, so values changed in the
    // settings screens survive the repeated calls from onCreate, onRestart and
    // onOptionsItemSelected.
    initOption("text_size_driver_name", 40);
    initOption("text_size_cash_button", 40);
    initOption("ask_refuel_cost", 0);
    initOption("ask_pin", 0);
    initOption("option_ask_mileage", 0);
    initOption("use_ticket_printer", 0);
    initOption("path_ext_sdcard", "/mnt/sdcard");
    initOption("text_last_line", "www.ticket-app.example");
    initOption("route_overview_display_size", 1);
    initOption("print_advert", 0);
    initOption("option_company_name", "UNREGISTERED");
    initOption("option_serial", "");
    initOption("option_bus_number", 0);
    // Stored as the enum name, so it can be turned back into a PrinterType by name.
    initOption("option_printer_type", PrinterType.NOT_SELECTED.name());
    initOption("print_logo", 1);
    initOption("option_selected_cash_register", CashRegisters.STANDARD_CASH_REGISTER.name());
    initOption("option_select_bus_stop_filter", 0);
    initOption("option_import_zone_matrix_both_directions", 1);
    initOption("option_server_url", "");
    initOption("option_api_key", "");
    initOption("option_on_demand_stops_show_only_route", 1);
    initOption("option_on_demand_stops_use_server", 0);
    initOption("option_ask_print_statistics", 1);
    initOption("option_statistics_upload", 0);
    initOption("option_statistics_upload_period", "DAILY");
    // The last upload time defaults to one day and one minute before the moment of seeding,
    // formatted as yyyy-MM-dd HH:mm:ss, so it starts just over a day in the past.
    initOption("option_statistics_upload_last_datetime", DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(DateTime.now().minusDays(1).minusMinutes(1)));
    initOption("option_show_all_on_demand_stops_in_route_overview", 1);
    initOption("option_printer_device_name", "");
    initOption("option_all_on_demand_stops_mandatory_in_route_overview", 0);
    initOption("option_bus_type", 0);
    // Notice period for adding an on-demand stop (AddStopActivity): hours plus minutes.
    initOption("option_hours_before", 1);
    // With these defaults the notice period is 1 h 30 min, that is 90 minutes.
    initOption("option_minutes_before", 30);
  }

  /**
   * The String and int overloads follow the same check-then-create rule: an existing key is never
   * overwritten, even by a value of a different type.
   */
  private void initOption(String option, String value)
  {
    if (!optionsDbAdapter.hasOption(option)) {
      optionsDbAdapter.createOption(option, value);
    }
  }

  private void initOption(String option, int value)
  {
    if (!optionsDbAdapter.hasOption(option)) {
      optionsDbAdapter.createOption(option, value);
    }
  }
}
