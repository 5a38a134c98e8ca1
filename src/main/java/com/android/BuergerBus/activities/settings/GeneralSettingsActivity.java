/*
 * Shows and stores the app's general settings, and moves data between the app database and files
 * on removable storage. onCreate opens the password and options adapters, fills the widgets from
 * stored options through loadOptions, and then attaches listeners that write each change straight
 * back through the options adapter; the text fields are saved in onPause instead. Each CSV import
 * button checks that its file exists, asks whether to overwrite or add, runs an import method that
 * opens its own table adapters and returns a count, and reports that count. Whole-database export
 * and import close the two long-lived adapters, copy the database file with FileChannel, and then
 * reopen them.
 */
package com.android.BuergerBus.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.cashRegister.CashRegisters;
import com.android.BuergerBus.db.DataElement;
import com.android.BuergerBus.db.ZoneMatrixCreator;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.BusStopZoneDbAdapter;
import com.android.BuergerBus.db.adapter.DbAdapter;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.android.BuergerBus.db.adapter.ElementDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.PasswordDbAdapter;
import com.android.BuergerBus.db.adapter.PriceDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.RoutePriceDbAdapter;
import com.android.BuergerBus.db.adapter.TariffDbAdapter;
import com.android.BuergerBus.db.adapter.ZoneDbAdapter;
import com.android.BuergerBus.db.adapter.ZoneMatrixDbAdapter;
import com.android.BuergerBus.fileOperations.BusStopFileOperations;
import com.android.BuergerBus.fileOperations.BusStopZoneFileOperations;
import com.android.BuergerBus.fileOperations.DriverFileOperations;
import com.android.BuergerBus.fileOperations.FileOperations;
import com.android.BuergerBus.fileOperations.LogFileOperations;
import com.android.BuergerBus.fileOperations.PriceFileOperations;
import com.android.BuergerBus.fileOperations.RouteFileOperations;
import com.android.BuergerBus.fileOperations.RoutePriceFileOperations;
import com.android.BuergerBus.fileOperations.ZoneMatrixFileOperations;
import com.android.BuergerBus.fileOperations.elements.BusStopElement;
import com.android.BuergerBus.fileOperations.elements.BusStopZoneElement;
import com.android.BuergerBus.fileOperations.elements.DriverElement;
import com.android.BuergerBus.fileOperations.elements.PriceElement;
import com.android.BuergerBus.fileOperations.elements.ZoneMatrixElement;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.SerialNumberUtil;
import com.android.BuergerBus.views.RouteOverviewResizedTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds two adapters for its whole lifetime. Every option listener, loadOptions and onPause share
 * mOptionsHelper, so it must be open before loadOptions runs. It stays open until onDestroy, apart
 * from the short closes around database file copies.
 */
public class GeneralSettingsActivity extends Activity
{
	private static final String TAG = "GeneralSettingsActivity";

	/**
	 * Starts with a slash so it can be appended directly to a storage directory path, both here
	 * and in exportDatabase.
	 */
	public static final String DB_FILE = "/buergerbus_database.db";
	/**
	 * Static, so it is computed once, when the class loads, from the removable card path at that
	 * moment. The storage spinner listener recomputes it, and importDatabase reads it as the
	 * import source. A new selection therefore also carries over to later instances of this
	 * activity in the same process.
	 */
	private static String EXTERNAL_DB_FILEPATH = ExternalSDCard.getRemovableSDCardPath() + DB_FILE;

	/**
	 * Password table adapter, used by changePassword to read, update, create or delete the stored
	 * password row.
	 */
	private PasswordDbAdapter mPasswordHelper;
	/**
	 * Options adapter shared by every listener, loadOptions and onPause. exportDatabase and
	 * importDatabase close it and reopen it around the file copy.
	 */
	private OptionsDbAdapter mOptionsHelper;
	private EditText mNewPassword;
	private EditText mNewPasswordAgain;
	private EditText mFontSizeDriver;
	private EditText mFontSizeButton;
	private Spinner mExtSdcardSpinner;
	private Spinner mBusTypeSpinner;
	private SeekBar mRouteOverviewDisplaySizeSeekBar;
	private CheckBox mAskRefuelCost;
	private CheckBox mAskPin;
	private CheckBox mAskMileage;
	private CheckBox mImportZonesBothDirections;
	private CheckBox mOnDemandStopsShowOnlyRoute;
	private CheckBox mShowAllOnDemandStopsInRouteOverview;
	private CheckBox mAllOnDemandStopsMandatoryInRouteOverview;
	private TextView mExportImportLog;

	/**
	 * Bus number field; its content is stored as an int only in onPause, not on each edit.
	 */
	private EditText mBusNumber;

	/**
	 * Order matters here: the adapters open, the views are looked up, loadOptions fills them, and
	 * only then are the listeners attached, so the initial values are not written back.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_general);
		
		// changes the title text
		SerialNumberUtil snu = new SerialNumberUtil(this);
		// The title becomes the current activity title followed by " - " and the company name
		// returned by SerialNumberUtil.
		setTitle(getTitle() + " - " + snu.getCompanyName());

		mPasswordHelper = new PasswordDbAdapter(this);
		// Both adapters are opened before loadOptions, which reads from the options adapter, and
		// they stay open until onDestroy closes them.
		mPasswordHelper.open();

		mOptionsHelper = new OptionsDbAdapter(this);
		mOptionsHelper.open();

		// --------------------------------------------
		// general settings
		mFontSizeDriver = (EditText) findViewById(R.id.font_size_driver);
		mFontSizeButton = (EditText) findViewById(R.id.font_size_button);
		mExtSdcardSpinner = (Spinner) findViewById(R.id.spinnerExtSdcardPath);
		mBusTypeSpinner = (Spinner)findViewById(R.id.sp_bus_type);
		// --------------------------------------------

		// --------------------------------------------
		// checkbox settings
		mAskRefuelCost = (CheckBox) findViewById(R.id.ask_refuel_cost_checkBox);
		mAskPin = (CheckBox) findViewById(R.id.checkBoxAskPin);
		mAskMileage = (CheckBox) findViewById(R.id.ask_mileage_checkBox);
		mImportZonesBothDirections = (CheckBox) findViewById(R.id.cb_import_zones_both_directions);
		mOnDemandStopsShowOnlyRoute = (CheckBox) findViewById(R.id.cb_on_demand_stops_show_only_route);
		mShowAllOnDemandStopsInRouteOverview = (CheckBox) findViewById(R.id.cb_show_all_on_demand_stops_in_route_overview);
		mAllOnDemandStopsMandatoryInRouteOverview = (CheckBox) findViewById(R.id.cb_all_on_demand_stops_mandatory_in_route_overview);
		// --------------------------------------------

		mRouteOverviewDisplaySizeSeekBar = (SeekBar) findViewById(R.id.seekBarRouteOverviewDisplaySize);
		
		// Bus Number
		mBusNumber = (EditText)findViewById(R.id.et_bus_number);

		// Runs before any listener is attached, so putting the stored values into the checkboxes
		// and the seek bar triggers no updateOption calls back into the options table.
		loadOptions();
		
		// Every reported progress step is written to the options table and pushed to
		// RouteOverviewResizedTextView at once, so a drag from 0 to 3 that reports 1, 2 and 3
		// makes three writes.
		mRouteOverviewDisplaySizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				mOptionsHelper.updateOption("route_overview_display_size", progress);
				RouteOverviewResizedTextView.setSMLXLSize(progress);
			}
		});

		// Each checkbox listener writes its boolean under the same key that loadOptions reads, so
		// the key strings here and in loadOptions must stay identical for a setting to survive a
		// restart.
		mAskRefuelCost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mOptionsHelper.updateOption("ask_refuel_cost", isChecked);
			}
		});
		
		mAskPin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mOptionsHelper.updateOption("ask_pin", isChecked);
			}
		});
		
		mAskMileage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mOptionsHelper.updateOption("option_ask_mileage", isChecked);
			}
		});
		
		mImportZonesBothDirections.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mOptionsHelper.updateOption("option_import_zone_matrix_both_directions", isChecked);
			}
		});
		
		mOnDemandStopsShowOnlyRoute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mOptionsHelper.updateOption("option_on_demand_stops_show_only_route", isChecked);
			}
		});
		
		mShowAllOnDemandStopsInRouteOverview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mOptionsHelper.updateOption("option_show_all_on_demand_stops_in_route_overview", isChecked);
			}
		});
		
		mAllOnDemandStopsMandatoryInRouteOverview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mOptionsHelper.updateOption("option_all_on_demand_stops_mandatory_in_route_overview", isChecked);
			}
		});

		setupShowSerialButton();
		setupNetworkSettingsButton();
		
		// A storage selection updates three things together: the stored option, the path held by
		// ExternalSDCard, and EXTERNAL_DB_FILEPATH. A Spinner reports its current selection once
		// it is laid out, so this listener can also run for the selection made in loadOptions.
		mExtSdcardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView parent, View view, int pos, long id)
			{
				String selectedDevice = parent.getItemAtPosition(pos).toString();
				Log.d(TAG, "New external storage device selected: " + selectedDevice);
				mOptionsHelper.updateOption("path_ext_sdcard", selectedDevice);
				ExternalSDCard.updateRemovableSDCardPath(selectedDevice);
				// Recomputed here because the static field was fixed at class load; without this
				// line importDatabase would keep reading from the previously selected device.
				EXTERNAL_DB_FILEPATH = ExternalSDCard.getRemovableSDCardPath() + DB_FILE;
			}

			@Override
			public void onNothingSelected(AdapterView parent)
			{
			}
		});
		
		// Stores the position index, not the label, and loadOptions restores it with setSelection
		// on that index. Reordering the spinner entries therefore changes what already stored
		// values mean.
		mBusTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				mOptionsHelper.updateOption("option_bus_type", position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		// Passwort
		mNewPassword = (EditText) findViewById(R.id.editTextNewPassword);
		mNewPasswordAgain = (EditText) findViewById(R.id.editTextNewPasswordAgain);
		mExportImportLog = (TextView) findViewById(R.id.textViewImportExport);

		Button changePasswordButton = (Button) findViewById(R.id.buttonChangePassword);
		changePasswordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				changePassword();
			}
		});

		// Whole-database export, which writes a copy to every path returned by
		// ExternalSDCard.getOutputPaths.
		Button exportButton = (Button) findViewById(R.id.buttonExport);
		exportButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				exportDB();
			}
		});

		Button importButton = (Button) findViewById(R.id.buttonImport);
		importButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				importDB();
			}
		});

		Button importDriversCsvButton = (Button) findViewById(R.id.buttonImportDrivers);
		importDriversCsvButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				importDriversCsvDialog();
			}
		});

		Button importBusstopsCsvButton = (Button) findViewById(R.id.buttonImportBusstops);
		importBusstopsCsvButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				importBusStopsCsvDialog();
			}
		});

		Button importRoutesCsvButton = (Button) findViewById(R.id.buttonImportRoutes);
		importRoutesCsvButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				importRoutesCsvDialog();
			}
		});
		
		Button importPricesCsvButton = (Button) findViewById(R.id.buttonImportPrices);
		importPricesCsvButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				importPricesCsvDialog();
			}
		});
		
		Button importZoneMatrixCsvButton = (Button) findViewById(R.id.buttonImportZoneMatrix);
		importZoneMatrixCsvButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				importZoneMatrixCsvDialog();
			}
		});

		Button exportLogsButton = (Button) findViewById(R.id.buttonExportLogs);
		exportLogsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The log export runs directly, with no dialog and no result message in this
				// activity.
				LogFileOperations.writeLog();
			}
		});

		Button exportDriversCsvButton = (Button) findViewById(R.id.buttonExportDrivers);
		exportDriversCsvButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each CSV export opens a fresh table adapter here. exportCsvDialog closes it,
				// either right after exporting or when the overwrite dialog is answered or
				// cancelled.
				DriverDbAdapter driverDbAdapter = new DriverDbAdapter(v.getContext());
				driverDbAdapter.open();

				exportCsvDialog(driverDbAdapter, DriverFileOperations.getInstance());
			}
		});

		Button exportBusstopsCsvButton = (Button) findViewById(R.id.buttonExportBusstops);
		exportBusstopsCsvButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BusStopDbAdapter busStopDbAdapter = new BusStopDbAdapter(v.getContext());
				busStopDbAdapter.open();

				exportCsvDialog(busStopDbAdapter, BusStopFileOperations.getInstance());
			}
		});

		Button exportRoutesCsvButton = (Button) findViewById(R.id.buttonExportRoutes);
		exportRoutesCsvButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RouteDbAdapter routeDbAdapter = new RouteDbAdapter(v.getContext());
				routeDbAdapter.open();

				// Routes and route prices are exported as two separate files. When both files
				// already exist, two overwrite dialogs appear, and each one closes its own
				// adapter.
				exportCsvDialog(routeDbAdapter, RouteFileOperations.getInstance());

				RoutePriceDbAdapter routePriceDbAdapter = new RoutePriceDbAdapter(v.getContext());
				routePriceDbAdapter.open();

				exportCsvDialog(routePriceDbAdapter, RoutePriceFileOperations.getInstance(v.getContext()));
			}
		});
		
		Button exportPricesCsvButton = (Button) findViewById(R.id.buttonExportPrices);
		exportPricesCsvButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PriceDbAdapter priceDbAdapter = new PriceDbAdapter(v.getContext());
				priceDbAdapter.open();

				exportCsvDialog(priceDbAdapter, new PriceFileOperations(v.getContext()));
			}
		});
		
		Button exportBusStopZoneButton = (Button) findViewById(R.id.buttonExportZoneMatrix);
		exportBusStopZoneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BusStopZoneDbAdapter busStopZoneDbAdapter = new BusStopZoneDbAdapter(v.getContext());
				busStopZoneDbAdapter.open();

				// The zone export also writes two files, the bus-stop-to-zone links and the zone
				// matrix. These match the two files that importZoneMatrixCsvDialog requires.
				exportCsvDialog(busStopZoneDbAdapter, BusStopZoneFileOperations.getInstance(v.getContext()));

				ZoneMatrixDbAdapter zoneMatrixDbAdapter = new ZoneMatrixDbAdapter(v.getContext());
				zoneMatrixDbAdapter.open();

				exportCsvDialog(zoneMatrixDbAdapter, ZoneMatrixFileOperations.getInstance(v.getContext()));
			}
		});
		
		final ListView cashRegisterName = (ListView) findViewById(R.id.cash_register_name);
		// The stored string must equal the name of a CashRegisters constant. Enum.valueOf throws
		// IllegalArgumentException for any other text and NullPointerException for null.
		final CashRegisters selectedCashRegister = CashRegisters.valueOf(mOptionsHelper.getStringOption("option_selected_cash_register"));
		String cashRegister = selectedCashRegister.toString();
		// The list shows just one entry, the toString of the selected register; it is display only
		// and has no click handling.
		final String[] values = { cashRegister };

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, values);
		cashRegisterName.setAdapter(adapter);
		
		// Keeps the screen on for as long as this activity's window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Opens NetworkSettingsActivity. Activity.RESULT_CANCELED serves only as the request code
	 * here, and this class does not override onActivityResult.
	 */
	private void setupNetworkSettingsButton()
	{
		Button button = (Button) findViewById(R.id.btn_network_settings);

		button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), NetworkSettingsActivity.class);

				// the result is ignored
				startActivityForResult(intent, Activity.RESULT_CANCELED);
			}
		});
	}

	/**
	 * Opens EnterSerialNumberActivity the same way, with the same request code and no result
	 * handling.
	 */
	private void setupShowSerialButton()
	{
		Button button = (Button) findViewById(R.id.show_serial);

		button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), EnterSerialNumberActivity.class);

				// the result is ignored
				startActivityForResult(intent, Activity.RESULT_CANCELED);
			}
		});
	}

	/**
	 * This takes an adapter already opened by the caller and closes it after exportCsv. When the
	 * file exists, export waits until "Überschreiben" is pressed; cancelling only closes the adapter.
	 */
	private void exportCsvDialog(final ElementDbAdapter eda, final FileOperations fo)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Export");
		alert.setPositiveButton("OK", null);

		// The existence check decides the path. When no file exists, the export runs at once and
		// this builder is never shown, so no dialog appears.
		if (fo.checkFileExists())
		{
			alert.setMessage("Die Datei '" + fo.getFileName() + "' existiert bereits, soll diese Datei überschrieben werden?");
			alert.setPositiveButton("Überschreiben", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					exportCsv(eda, fo);
					eda.close();
				}
			});

			alert.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					eda.close();
				}
			});
			// Back or an outside touch goes through onCancel, not the negative button, so this
			// listener is needed for the adapter to be closed in that case as well.
			alert.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					eda.close();
				}
			});

			alert.show();
		}
		else
		{
			exportCsv(eda, fo);
			eda.close();
		}
	}

	/**
	 * Reads every row into memory before writing, so the file gets all rows in cursor order. An
	 * empty table gives an empty list, which is still passed to writeElements.
	 */
	private void exportCsv(ElementDbAdapter eda, FileOperations fo)
	{
		Cursor cur = eda.fetchAll();

		ArrayList<DataElement> elements = new ArrayList<DataElement>();

		// The loop starts with moveToFirst. On an empty cursor isAfterLast is true right away, so
		// no element is built.
		for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
		{
			elements.add(fo.fromCursor(cur));
		}

		// Closed before writing because the element list already holds all of the data.
		cur.close();

		fo.writeElements(elements, this);
	}

	/**
	 * All import dialogs follow one flow. A missing file gives a single message; otherwise
	 * "Überschreiben" calls the import with true (delete first) and "Ergänzen" calls it with false
	 * (append), and the returned count picks the success or the failure text.
	 */
	private void importPricesCsvDialog()
	{
		// One result builder is reused for whichever message is needed, with the message set just
		// before show.
		final AlertDialog.Builder alertSuccFail = new AlertDialog.Builder(this);
		alertSuccFail.setTitle("Import");
		alertSuccFail.setPositiveButton("OK", null);

		PriceFileOperations priceFileOperations = new PriceFileOperations(this);

		if (!priceFileOperations.checkFileExists())
		{
			alertSuccFail.setMessage("Bitte stellen Sie sicher, dass 'buerger_bus_preise.csv' existiert und lesbar ist.");
			alertSuccFail.show();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Existierende Daten löschen?");
			alert.setMessage("Möchten Sie die Preisliste überschreiben oder ergänzen?");
			alert.setPositiveButton("Überschreiben", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					int importCount = importPricesCsv(true);

					// A count of 0 is treated as failure even when the file was read, for example
					// when createPrice returned 0 or less for every row. Three inserted rows give
					// "3 Preise erfolgreich importiert."
					if (importCount > 0)
					{
						alertSuccFail.setMessage(importCount + " Preise erfolgreich importiert.");
						alertSuccFail.show();
					}
					else
					{
						alertSuccFail
								.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_preise.csv' das richtige Format haben.");
						alertSuccFail.show();
					}
				}
			});

			alert.setNegativeButton("Ergänzen", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					int importCount = importPricesCsv(false);

					if (importCount > 0)
					{
						alertSuccFail.setMessage(importCount + " Preise erfolgreich importiert.");
						alertSuccFail.show();
					}
					else
					{
						alertSuccFail
								.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_preise.csv' das richtige Format haben.");
						alertSuccFail.show();
					}
				}
			});

			alert.show();
		}
	}

	/**
	 * Opens the four adapters it needs and closes them all at the end. The returned count covers
	 * price rows only, not the route-price links created afterwards.
	 */
	private int importPricesCsv(boolean deleteBeforeImport)
	{
		int importCounter = 0;

		PriceDbAdapter priceDbAdapter = new PriceDbAdapter(this);
		priceDbAdapter.open();

		RoutePriceDbAdapter routePriceDbAdapter = new RoutePriceDbAdapter(this);
		routePriceDbAdapter.open();

		RouteDbAdapter routeDbAdapter = new RouteDbAdapter(this);
		routeDbAdapter.open();
		
		TariffDbAdapter tariffDbAdapter = new TariffDbAdapter(this);
		tariffDbAdapter.open();

		// Overwrite clears the route prices together with the prices. Both are rebuilt below:
		// prices from the CSV, and route prices by importRoutePricesCsv.
		if (deleteBeforeImport)
		{
			priceDbAdapter.deleteAll();
			routePriceDbAdapter.deleteAll();
		}

		List<PriceElement> pelements = PriceFileOperations.readPriceElements();

		for (PriceElement p : pelements)
		{
			// Tariff names become ids through getOrCreateTariff, so a tariff name not yet in the
			// table gets a new row. The ticket type is stored by its enum name, and any positive
			// return counts as one insert.
			if (priceDbAdapter.createPrice(p.getName(), p.getValue(), p.getPos(), p.getPrint(), p.getColor(),
					p.getCountInStats(), p.getOpenCashDrawer(), p.getPrintStorno(), p.getZoneDistance(), tariffDbAdapter.getOrCreateTariff(p.getTariffName()), p.getCheckoutInstantly(), p.getTicketType().name()) > 0)
			{
				importCounter++;
			}
		}

		// Runs after the price loop, so all newly created price rows are already in the table when
		// the route prices are imported.
		RouteImporter.importRoutePricesCsv(routeDbAdapter, routePriceDbAdapter, priceDbAdapter);

		priceDbAdapter.close();
		routePriceDbAdapter.close();
		routeDbAdapter.close();
		tariffDbAdapter.close();
		return importCounter;
	}
	
	/**
	 * Needs both the zone matrix file and the bus-stop-to-zone file. The matrix file is checked
	 * first, so when both are missing only its message appears.
	 */
	private void importZoneMatrixCsvDialog()
	{
		final AlertDialog.Builder alertSuccFail = new AlertDialog.Builder(this);
		alertSuccFail.setTitle("Import");
		alertSuccFail.setPositiveButton("OK", null);

		ZoneMatrixFileOperations matrixFileOperations = ZoneMatrixFileOperations.getInstance(this);

		if (!matrixFileOperations.checkFileExists())
		{
			alertSuccFail.setMessage("Bitte stellen Sie sicher, dass 'buerger_bus_zonenmatrix.csv' existiert und lesbar ist.");
			alertSuccFail.show();
		}
		else if (!BusStopZoneFileOperations.getInstance(this).checkFileExists())
		{
			alertSuccFail.setMessage("Bitte stellen Sie sicher, dass 'buerger_bus_zone_haltestelle.csv' existiert und lesbar ist.");
			alertSuccFail.show();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Existierende Daten löschen?");
			alert.setMessage("Möchten Sie die Haltestellen-Zonen-Zuordnung überschreiben oder ergänzen?");
			alert.setPositiveButton("Überschreiben", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					int importCount = importZoneMatrixCsv(true);

					if (importCount > 0)
					{
						// The reported number is the count returned by ZoneMatrixCreator;
						// bus-stop-zone links are not part of it.
						alertSuccFail.setMessage(importCount + " Zonen erfolgreich importiert.");
						alertSuccFail.show();
					}
					else
					{
						alertSuccFail
								.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_zonenmatrix.csv' das richtige Format haben.");
						alertSuccFail.show();
					}
				}
			});

			alert.setNegativeButton("Ergänzen", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					int importCount = importZoneMatrixCsv(false);

					if (importCount > 0)
					{
						alertSuccFail.setMessage(importCount + " Zonen erfolgreich importiert.");
						alertSuccFail.show();
					}
					else
					{
						alertSuccFail
								.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_zonenmatrix.csv' das richtige Format haben.");
						alertSuccFail.show();
					}
				}
			});

			alert.show();
		}
	}
	
	/**
	 * Links each bus stop, looked up by name in the existing bus stop table, to a zone, and
	 * getOrCreateZone adds the zone row when its name is new. The caller opens and closes all
	 * three adapters. Returns how many links createBusStopZone answered with a positive id.
	 */
	private int importBusstopZonesCsv(BusStopDbAdapter busStopDbAdapter, ZoneDbAdapter zoneDbAdapter, BusStopZoneDbAdapter busStopZoneDbAdapter)
	{
		int importCounter = 0;
		List<BusStopZoneElement> zoneElements = BusStopZoneFileOperations.readElements();
		
		for (BusStopZoneElement zoneElement : zoneElements)
		{
			long busStopId = busStopDbAdapter.getRowIdByName(zoneElement.getBusStopName());
			long zoneId = zoneDbAdapter.getOrCreateZone(zoneElement.getZone());
			
			if (busStopZoneDbAdapter.createBusStopZone(busStopId, zoneId) > 0)
			{
				importCounter++;
			}
		}
		
		return importCounter;
	}
	
	/**
	 * Reads the matrix file before opening any adapter. It then builds the matrix and the bus-stop
	 * links in that order, with one shared zone adapter, so zone names from both files resolve
	 * against the same zone table.
	 */
	private int importZoneMatrixCsv(boolean deleteBeforeImport)
	{
		List<ZoneMatrixElement> zoneMatrixElements = ZoneMatrixFileOperations.readElements();
		
		ZoneMatrixDbAdapter zoneMatrixDbAdapter = new ZoneMatrixDbAdapter(this);
		zoneMatrixDbAdapter.open();
		
		ZoneDbAdapter zoneDbAdapter = new ZoneDbAdapter(this);
		zoneDbAdapter.open();
		
		BusStopZoneDbAdapter busStopZoneDbAdapter = new BusStopZoneDbAdapter(this);
		busStopZoneDbAdapter.open();
		
		BusStopDbAdapter busStopDbAdapter = new BusStopDbAdapter(this);
		busStopDbAdapter.open();
		
		TariffDbAdapter tariffDbAdapter = new TariffDbAdapter(this);
		tariffDbAdapter.open();
		
		// Only the bus-stop links are cleared here. The same flag is passed on to
		// createZoneMatrix, which handles the matrix data itself.
		if (deleteBeforeImport)
		{
			busStopZoneDbAdapter.deleteAll();
		}
		
		// The both-directions option is read at import time, so toggling the checkbox affects the
		// next import and not data already stored.
		int importCounter = ZoneMatrixCreator.createZoneMatrix(zoneMatrixElements, zoneMatrixDbAdapter, zoneDbAdapter, tariffDbAdapter, deleteBeforeImport, mOptionsHelper.getBooleanOption("option_import_zone_matrix_both_directions"));

		// Uses the same open zone adapter as createZoneMatrix, so both steps resolve zone names
		// against the same table.
		importBusstopZonesCsv(busStopDbAdapter, zoneDbAdapter, busStopZoneDbAdapter);
		
		zoneMatrixDbAdapter.close();
		zoneDbAdapter.close();
		busStopZoneDbAdapter.close();
		busStopDbAdapter.close();
		tariffDbAdapter.close();
		
		return importCounter;
	}
	
	/**
	 * Creates a new RouteImporter on each click; the two buttons differ only in the Delete
	 * constant they pass.
	 */
	private void importRoutesCsvDialog()
	{
		final AlertDialog.Builder alertSuccFail = new AlertDialog.Builder(this);
		alertSuccFail.setTitle("Import");
		alertSuccFail.setPositiveButton("OK", null);

		RouteFileOperations routeFileOperations = RouteFileOperations.getInstance();

		if (!routeFileOperations.checkFileExists())
		{
			alertSuccFail.setMessage("Bitte stellen Sie sicher, dass 'buerger_bus_routen.csv' existiert und lesbar ist.");
			alertSuccFail.show();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Existierende Daten löschen?");
			alert.setMessage("Möchten Sie die Routen überschreiben oder ergänzen?");
			alert.setPositiveButton("Überschreiben", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					int importCount = new RouteImporter(GeneralSettingsActivity.this).importRoutesCsv(RouteImporter.Delete.DELETE_BEFORE_IMPORT);

					if (importCount > 0)
					{
						alertSuccFail.setMessage(importCount + " Routen erfolgreich importiert.");
						alertSuccFail.show();
					}
					else
					{
						alertSuccFail
								.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_routen.csv' das richtige Format haben.");
						alertSuccFail.show();
					}
				}
			});

			alert.setNegativeButton("Ergänzen", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					int importCount = new RouteImporter(GeneralSettingsActivity.this).importRoutesCsv(RouteImporter.Delete.DO_NOT_DELETE_BEFORE_IMPORT);

					if (importCount > 0)
					{
						alertSuccFail.setMessage(importCount + " Routen erfolgreich importiert.");
						alertSuccFail.show();
					}
					else
					{
						alertSuccFail
								.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_routen.csv' das richtige Format haben.");
						alertSuccFail.show();
					}
				}
			});

			alert.show();
		}
	}

	private void importBusStopsCsvDialog()
	{
		final AlertDialog.Builder alertSuccFail = new AlertDialog.Builder(this);
		alertSuccFail.setTitle("Import");
		alertSuccFail.setPositiveButton("OK", null);

		BusStopFileOperations busStopFileOperations = BusStopFileOperations.getInstance();

		if (!busStopFileOperations.checkFileExists())
		{
			alertSuccFail.setMessage("Bitte stellen Sie sicher, dass 'buerger_bus_haltestellen.csv' existiert und lesbar ist.");
			alertSuccFail.show();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Existierende Daten löschen?");
			alert.setMessage("Möchten Sie die Haltestellenliste überschreiben oder ergänzen?");
			alert.setPositiveButton("Überschreiben", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					int importCount = importBusStopsCsv(true);

					if (importCount > 0)
					{
						alertSuccFail.setMessage(importCount + " Haltestellen erfolgreich importiert.");
						alertSuccFail.show();
					}
					else
					{
						alertSuccFail
								.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_haltestellen.csv' das richtige Format haben.");
						alertSuccFail.show();
					}
				}
			});

			alert.setNegativeButton("Ergänzen", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					int importCount = importBusStopsCsv(false);

					if (importCount > 0)
					{
						alertSuccFail.setMessage(importCount + " Haltestellen erfolgreich importiert.");
						alertSuccFail.show();
					}
					else
					{
						alertSuccFail
								.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_haltestellen.csv' das richtige Format haben.");
						alertSuccFail.show();
					}
				}
			});

			alert.show();
		}
	}

	/**
	 * Adds bus stops from the CSV and counts the rows that createBusStop answered with a positive
	 * value.
	 */
	private int importBusStopsCsv(boolean deleteBeforeImport)
	{
		int importCounter = 0;

		BusStopDbAdapter busStopHelper = new BusStopDbAdapter(this);
		busStopHelper.open();

		if (deleteBeforeImport)
		{
			// Overwrite deletes every bus stop before the file is read. If the file then yields no
			// rows, the table is left empty and the failure message is shown.
			busStopHelper.deleteAllBusStops();
		}

		List<BusStopElement> busstops = BusStopFileOperations.readBusStopElements();

		for (BusStopElement b : busstops)
		{
			// The element holds "mandatory" as a number and it is stored as a boolean: 0 gives
			// false, and any other value, for example 2, gives true.
			if (busStopHelper.createBusStop(b.getName(), b.getLatitude(), b.getLongitude(), b.getMandatory() != 0) > 0)
			{
				importCounter++;
			}
		}

		busStopHelper.close();

		return importCounter;
	}

	private void importDriversCsvDialog()
	{
		final AlertDialog.Builder alertSuccFail = new AlertDialog.Builder(this);
		alertSuccFail.setTitle("Import");
		alertSuccFail.setPositiveButton("OK", null);

		DriverFileOperations driverFileOperations = DriverFileOperations.getInstance();

		if (!driverFileOperations.checkFileExists())
		{
			alertSuccFail.setMessage("Bitte stellen Sie sicher, dass 'buerger_bus_fahrer.csv' existiert und lesbar ist.");
			alertSuccFail.show();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Existierende Daten löschen?");
			alert.setMessage("Möchten Sie die Fahrerliste überschreiben oder ergänzen?");
			alert.setPositiveButton("Überschreiben", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					int importCount = importDriversCsv(true);

					if (importCount > 0)
					{
						alertSuccFail.setMessage(importCount + " Fahrer erfolgreich importiert.");
						alertSuccFail.show();
					}
					else
					{
						alertSuccFail
								.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_fahrer.csv' das richtige Format haben.");
						alertSuccFail.show();
					}
				}
			});

			alert.setNegativeButton("Ergänzen", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					int importCount = importDriversCsv(false);

					if (importCount > 0)
					{
						alertSuccFail.setMessage(importCount + " Fahrer erfolgreich importiert.");
						alertSuccFail.show();
					}
					else
					{
						alertSuccFail
								.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_fahrer.csv' das richtige Format haben.");
						alertSuccFail.show();
					}
				}
			});

			alert.show();
		}
	}

	/**
	 * Each driver is created from first name, name, sex and PIN. Rows for which createDriver
	 * returns 0 or less are not counted.
	 */
	private int importDriversCsv(boolean deleteBeforeImport)
	{
		int importCounter = 0;

		DriverDbAdapter driverHelper = new DriverDbAdapter(this);
		driverHelper.open();

		if (deleteBeforeImport)
		{
			driverHelper.deleteAllDrivers();
		}

		ArrayList<DriverElement> drivers = DriverFileOperations.readDriverElements();

		for (DriverElement d : drivers)
		{
			if (driverHelper.createDriver(d.getFirstname(), d.getName(), d.getSex(), d.getPin()) > 0)
			{
				importCounter++;
			}
		}

		driverHelper.close();

		return importCounter;
	}

	/**
	 * Closes the two adapters opened in onCreate. Export and import reopen them after their
	 * copies, so they are open again when this runs.
	 */
	@Override
	public void onDestroy()
	{
		mPasswordHelper.close();
		mOptionsHelper.close();
		super.onDestroy();
	}

	/**
	 * The text fields are saved here rather than through listeners, and an empty field keeps the
	 * stored value. For example, "18" in the driver font field stores 18 under
	 * text_size_driver_name.
	 */
	@Override
	public void onPause()
	{
		if (!mFontSizeDriver.getText().toString().equals(""))
		{
			int driverFontSize = Integer.parseInt(mFontSizeDriver.getText().toString());
			mOptionsHelper.updateOption("text_size_driver_name", driverFontSize);
		}

		if (!mFontSizeButton.getText().toString().equals(""))
		{
			int buttonFontSize = Integer.parseInt(mFontSizeButton.getText().toString());
			mOptionsHelper.updateOption("text_size_cash_button", buttonFontSize);
		}

		if (!mBusNumber.getText().toString().equals(""))
		{
			int busNumber = Integer.parseInt(mBusNumber.getText().toString());
			mOptionsHelper.updateOption("option_bus_number", busNumber);
		}
		
		super.onPause();
	}

	@Override
	public void onStop()
	{
		// Runs this class's onPause again, so the text values are written once more when the
		// activity stops; super.onPause also runs again through that call.
		onPause();
		super.onStop();
	}

	/**
	 * Acts only when both fields match. Two empty fields remove the stored password if there is
	 * one and do nothing visible otherwise. A non-empty match, for example "abc" twice, updates
	 * the first stored row to "abc", or creates a row when none exists.
	 */
	private void changePassword()
	{
		String newPassword = mNewPassword.getText().toString();
		String newPasswordAgain = mNewPasswordAgain.getText().toString();

		if (newPassword.compareTo(newPasswordAgain) == 0)
		{
			if (newPassword.compareTo("") == 0)
			{
				if (mPasswordHelper.hasPassword())
				{
					Cursor passwordCursor = mPasswordHelper.fetchAllPasswords();
					// Only the first row of the cursor is used, and column 0 is read as its row
					// id.
					passwordCursor.moveToFirst();

					int passwordRowId = passwordCursor.getInt(0);
					passwordCursor.close();

					mPasswordHelper.deletePassword(passwordRowId);

					new AlertDialog.Builder(this).setTitle("Passwort entfernt").setMessage("Das Password wurde entfernt.")
							.setPositiveButton("Ok", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									mNewPassword.setText("");
									mNewPasswordAgain.setText("");
								}
							}).show();
				}
			} else
			{
				if (mPasswordHelper.hasPassword())
				{
					Cursor passwordCursor = mPasswordHelper.fetchAllPasswords();
					passwordCursor.moveToFirst();

					int passwordRowId = passwordCursor.getInt(0);
					passwordCursor.close();

					mPasswordHelper.updatePassword(passwordRowId, newPassword);

					new AlertDialog.Builder(this)
							.setTitle("Passwort gesetzt")
							.setMessage("Das Password '" + newPassword + "' wurde gesetzt.")
							.setPositiveButton("Ok", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									mNewPassword.setText("");
									mNewPasswordAgain.setText("");
								}
							}).show();
				} else
				{
					mPasswordHelper.createPassword(newPassword);

					new AlertDialog.Builder(this)
							.setTitle("Passwort gesetzt")
							.setMessage("Das Password '" + newPassword + "' wurde gesetzt.")
							.setPositiveButton("Ok", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									mNewPassword.setText("");
									mNewPasswordAgain.setText("");
								}
							}).show();
				}
			}
		} else
		{
			// On a mismatch both entries are shown in the message, and the fields keep what was
			// typed.
			new AlertDialog.Builder(this).setTitle("Passwort nicht gesetzt")
					.setMessage("Das Password '" + newPassword + "' und '" + newPasswordAgain + "' stimmen nicht überein.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).show();
		}
	}

	/**
	 * Wraps exportDatabase. Any exception, including an IOException from a copy, is logged and
	 * leads to the error dialog, while a normal return shows the confirmation.
	 */
	private void exportDB()
	{
		boolean success = false;
		String serial = null;
		
		SerialNumberUtil snu = new SerialNumberUtil(this);
		
		try
		{
			// the serial is cleared for the export and restored afterwards
			serial = snu.getSerial();
			snu.setSerial("");
			
			success = exportDatabase();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error exporting DB: " + e);
		}
		finally
		{
			// Sits in finally so the serial is restored even when the export throws. If getSerial
			// itself threw, serial is still null and nothing is written back.
			if (serial != null)
				snu.setSerial(serial);
		}
		
		if (success)
		{
			AlertDialog.Builder successMessage = new AlertDialog.Builder(this);
			successMessage.setTitle("Erfolgreicher Export");
			successMessage.setMessage("Die Daten wurden erfolgreich exportiert.");
			successMessage.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			successMessage.show();
		} else
		{
			AlertDialog.Builder errorMessage = new AlertDialog.Builder(this);
			errorMessage.setTitle("Export fehlgeschlagen");
			errorMessage.setMessage("Die Daten konnten nicht exportiert werden. Stellen Sie sicher, dass eine SD-Karte eingeschoben ist und diese nicht schreibgeschützt ist.");
			errorMessage.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			errorMessage.show();
		}
	}

	/**
	 * Builds both result dialogs up front and then asks for confirmation. Only "Ja" runs
	 * importDatabase; "Nein" does nothing.
	 */
	private void importDB()
	{
		final AlertDialog.Builder successMessage = new AlertDialog.Builder(this);
		successMessage.setTitle("Erfolgreicher Import");
		successMessage.setMessage("Die Daten wurden erfolgreich überschrieben.");
		successMessage.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		final AlertDialog.Builder errorMessage = new AlertDialog.Builder(this);
		errorMessage.setTitle("Import fehlgeschlagen");
		errorMessage
				.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten auf der SD-Karte den namen: 'buergerbus_database.db' haben.");
		errorMessage.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Existierende Daten löschen?");
		alert.setMessage("Bei einem Import werden alle existierenden Daten überschrieben. Wollen Sie die existierenden Daten überschreiben?");
		alert.setPositiveButton("Ja", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				boolean success = false;
				String serial = null;
				SerialNumberUtil snu = new SerialNumberUtil(GeneralSettingsActivity.this);
				
				try
				{
					// The serial is read before the database file is replaced and written back
					// afterwards, so setSerial receives the value from before the import.
					serial = snu.getSerial();
					
					success = importDatabase();
				}
				catch (Exception e)
				{
					Log.e(TAG, "Error importing DB: " + e);
				}
				finally
				{
					if (serial != null)
						snu.setSerial(serial);
				}
				
				if (success)
					successMessage.show();
				else
					errorMessage.show();
			}
		});

		alert.setNegativeButton("Nein", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});

		alert.show();
	}

	/**
	 * Copies the live database file to DB_FILE under each output path in turn. The first failing
	 * copy reopens the adapters and rethrows, so later paths are skipped while earlier ones
	 * already hold a copy. With no output paths it copies nothing and still returns true.
	 */
	public boolean exportDatabase() throws IOException
	{
		// the helpers are closed while the database file is copied
		mPasswordHelper.close();
		mOptionsHelper.close();
		
		for (String outputPath : ExternalSDCard.getOutputPaths())
		{
			Log.d(TAG, "exportPath = " + outputPath);

			// A directory such as /storage/card becomes /storage/card/buergerbus_database.db
			// because DB_FILE starts with a slash.
			outputPath += DB_FILE;

			try
			{
				copyDbToFile(outputPath);
			}
			catch (IOException e)
			{
				mPasswordHelper.open();
				mOptionsHelper.open();
				throw e;
			}
		}

		mPasswordHelper.open();
		mOptionsHelper.open();

		return true;
	}

	/**
	 * The source is the app's database file named "data". An existing target is overwritten and a
	 * missing one is created first. If creation fails, an error is logged and nothing is copied,
	 * with no exception raised.
	 */
	private void copyDbToFile(String exportPath) throws IOException
	{
		File newDb = new File(exportPath);
		File oldDb = getDatabasePath("data");
		if (newDb.exists())
		{
			copyDbFile(oldDb, newDb);
		} else if (newDb.createNewFile())
		{
			copyDbFile(oldDb, newDb);
		} else
			Log.e(TAG, "Could not create db file");
	}

	/**
	 * @return true if importing was successful, otherwise false
	 */
	public boolean importDatabase() throws IOException
	{
		// the helpers are closed while the database file is copied
		mPasswordHelper.close();
		mOptionsHelper.close();

		// The source is EXTERNAL_DB_FILEPATH, which follows the storage spinner. When no file
		// exists there, the adapters are reopened and false is returned without touching the app
		// database.
		String importPath = EXTERNAL_DB_FILEPATH;
		Log.d(TAG, "importPath = " + importPath);

		File newDb = new File(importPath);
		File oldDb = getDatabasePath("data");
		if (newDb.exists())
		{
			try
			{
				// The copy runs in the opposite direction to the export: the card file overwrites
				// the app's "data" database. On IOException the adapters are reopened before
				// rethrowing, so later option reads and writes find them open.
				copyDbFile(newDb, oldDb);
			}
			catch (IOException e)
			{
				mPasswordHelper.open();
				mOptionsHelper.open();
				throw e;
			}

			// open and close the copied database once
			DbAdapter dbHelper = new DbAdapter(this);
			dbHelper.open();
			dbHelper.close();

			mPasswordHelper.open();
			mOptionsHelper.open();

			return true;
		}

		mPasswordHelper.open();
		mOptionsHelper.open();

		return false;
	}

	@SuppressWarnings("resource")
	/**
	 * The source stream is closed here as well, also when the target cannot be opened.
	 */
	private void copyDbFile(File from, File to) throws IOException
	{
		FileInputStream in = new FileInputStream(from);
		try
		{
			// The output stream is created inline and handed to copyFile, whose finally block
			// closes the channel taken from it.
			copyFile(in, new FileOutputStream(to));
		} finally
		{
			in.close();
		}
	}

	/**
	 * Copies the whole file with one transferTo call from position 0 over fromChannel.size()
	 * bytes. The nested finally closes the target channel even when closing the source channel
	 * throws, and the null checks cover a failure before a channel was obtained.
	 */
	private void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException
	{
		FileChannel fromChannel = null;
		FileChannel toChannel = null;
		try
		{
			fromChannel = fromFile.getChannel();
			toChannel = toFile.getChannel();
			fromChannel.transferTo(0, fromChannel.size(), toChannel);
		} finally
		{
			try
			{
				if (fromChannel != null)
				{
					fromChannel.close();
				}
			} finally
			{
				if (toChannel != null)
				{
					toChannel.close();
				}
			}
		}
	}

	/**
	 * Fills every widget from the options table; onCreate calls it before any listener exists.
	 * Numbers become text through "" + value, so 14 becomes "14".
	 */
	private void loadOptions()
	{
		mAskRefuelCost.setChecked(mOptionsHelper.getBooleanOption("ask_refuel_cost"));
		mAskPin.setChecked(mOptionsHelper.getBooleanOption("ask_pin"));
		mAskMileage.setChecked(mOptionsHelper.getBooleanOption("option_ask_mileage"));
		mImportZonesBothDirections.setChecked(mOptionsHelper.getBooleanOption("option_import_zone_matrix_both_directions"));
		mOnDemandStopsShowOnlyRoute.setChecked(mOptionsHelper.getBooleanOption("option_on_demand_stops_show_only_route"));
		mShowAllOnDemandStopsInRouteOverview.setChecked(mOptionsHelper.getBooleanOption("option_show_all_on_demand_stops_in_route_overview"));
		mAllOnDemandStopsMandatoryInRouteOverview.setChecked(mOptionsHelper.getBooleanOption("option_all_on_demand_stops_mandatory_in_route_overview"));
		
		int fontSizeDriver = mOptionsHelper.getIntOption("text_size_driver_name");
		mFontSizeDriver.setText("" + fontSizeDriver);

		int fontSizeButton = mOptionsHelper.getIntOption("text_size_cash_button");
		mFontSizeButton.setText("" + fontSizeButton);
		
		ArrayList<String> storageDeviceList = ExternalSDCard.getMountedStorageList(this);
		
		ArrayAdapter<String> sdcardSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, storageDeviceList);	
		sdcardSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mExtSdcardSpinner.setAdapter(sdcardSpinnerAdapter);
		
		String selectedPath = mOptionsHelper.getStringOption("path_ext_sdcard");
		int index;
		// The stored path is selected only when it is in the current mounted list. Otherwise the
		// spinner stays on its first entry, which its listener may then store as the new path.
		if ((index = storageDeviceList.indexOf(selectedPath)) != -1)
			mExtSdcardSpinner.setSelection(index);
		
		int routeOverviewDisplaySize = mOptionsHelper.getIntOption("route_overview_display_size");
		// Set before the seek bar listener is attached, so this neither writes the value back nor
		// calls setSMLXLSize.
		mRouteOverviewDisplaySizeSeekBar.setProgress(routeOverviewDisplaySize);
		
		mBusNumber.setText("" + mOptionsHelper.getIntOption("option_bus_number"));
		// Restores the bus type by index, matching the position that the spinner listener stores.
		mBusTypeSpinner.setSelection(mOptionsHelper.getIntOption("option_bus_type"));
	}

}
