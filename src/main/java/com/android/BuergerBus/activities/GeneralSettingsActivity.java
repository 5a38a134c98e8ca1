/*
 * Builds a settings screen that reads stored options into checkboxes, text fields, a seek bar and
 * a storage spinner, and writes them back through OptionsDbAdapter. Toggles, the seek bar and the
 * spinner are saved at once; the three numeric fields are saved on pause. Buttons change the
 * password, copy the whole database file to or from the selected removable storage, and import or
 * export CSV files for drivers, bus stops, routes, prices and zones, each through confirmation
 * dialogs that call a matching import or export method. The two long-lived helpers,
 * mPasswordHelper and mOptionsHelper, are opened in onCreate, closed and reopened around every
 * database file copy, and closed in onDestroy.
 */
package com.android.BuergerBus.activities;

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
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.adapter.TariffDbAdapter;
import com.android.BuergerBus.db.adapter.ZoneDbAdapter;
import com.android.BuergerBus.db.adapter.ZoneMatrixDbAdapter;
import com.android.BuergerBus.db.entity.ZoneInfo;
import com.android.BuergerBus.fileOperations.AudioFileOperations;
import com.android.BuergerBus.fileOperations.BusStopFileOperations;
import com.android.BuergerBus.fileOperations.BusStopZoneFileOperations;
import com.android.BuergerBus.fileOperations.DriverFileOperations;
import com.android.BuergerBus.fileOperations.FileOperations;
import com.android.BuergerBus.fileOperations.LogFileOperations;
import com.android.BuergerBus.fileOperations.OnDemandFileOperations;
import com.android.BuergerBus.fileOperations.PriceFileOperations;
import com.android.BuergerBus.fileOperations.RouteFileOperations;
import com.android.BuergerBus.fileOperations.RoutePriceFileOperations;
import com.android.BuergerBus.fileOperations.ZoneMatrixFileOperations;
import com.android.BuergerBus.fileOperations.elements.BusStopElement;
import com.android.BuergerBus.fileOperations.elements.DriverElement;
import com.android.BuergerBus.fileOperations.elements.PriceElement;
import com.android.BuergerBus.fileOperations.elements.RouteElement;
import com.android.BuergerBus.fileOperations.elements.RouteNameElement;
import com.android.BuergerBus.fileOperations.elements.RoutePriceElement;
import com.android.BuergerBus.fileOperations.elements.ZoneMatrixElement;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.SerialNumberUtil;
import com.android.BuergerBus.util.SimpleTime;
import com.android.BuergerBus.views.RouteOverviewResizedTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeneralSettingsActivity extends Activity {
	
	private static final String TAG = "GeneralSettingsActivity";
    /**
     * The leading slash lets this name be appended straight to a storage directory path that has
     * no trailing separator, giving that directory plus "/buergerbus_database.db".
     */
    public static final String DB_FILE = "/buergerbus_database.db"; 
    /**
     * Computed once when the class loads from the removable path known at that moment; the spinner
     * listener recomputes it, and exportDatabase and importDatabase both read it, so they always
     * use the most recently selected device.
     */
    private static String EXTERNAL_DB_FILEPATH = ExternalSDCard.getRemovableSDCardPath() + DB_FILE;
	
    /**
     * Holds the new password; changePassword compares it with mNewPasswordAgain and acts only when
     * the two texts are equal.
     */
    private EditText mNewPassword;
	private EditText mNewPasswordAgain;
	/**
	 * Opened in onCreate and used by changePassword; exportDatabase and importDatabase close it
	 * before touching the database file and open it again afterwards.
	 */
	private PasswordDbAdapter mPasswordHelper;
	/**
	 * Shared by loadOptions, every listener and onPause; it must be open whenever one of them
	 * runs, which is why the database copy methods reopen it on their way out.
	 */
	private OptionsDbAdapter mOptionsHelper;
	private CheckBox mAskRefuelCost;
	private CheckBox mAskPin;
	private CheckBox mAskMileage;
	/**
	 * Holds a number as text; it is parsed and stored only in onPause, so an edit is lost if the
	 * activity ends without pausing.
	 */
	private EditText mFontSizeButton;
	private EditText mFontSizeDriver;
	private TextView mExportImportLog;
	/**
	 * Its progress is stored on every change, and it is also pushed into
	 * RouteOverviewResizedTextView so the new size applies without a restart.
	 */
	private SeekBar mRouteOverviewDisplaySizeSeekBar;
	private Spinner mExtSdcardSpinner;
	/**
	 * Parsed and stored in onPause together with the two font size fields; loadOptions fills it
	 * from "option_bus_number".
	 */
	private EditText mBusNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_general);
		
		// add company name to title
        SerialNumberUtil snu = new SerialNumberUtil(this);
        // Appends the company name that SerialNumberUtil reports to the title already set for this
        // activity.
        setTitle(getTitle() + " - " + snu.getCompanyName());

        // Both helpers are opened before any widget is filled, because loadOptions reads all its
        // values through mOptionsHelper.
        mPasswordHelper = new PasswordDbAdapter(this);
        mPasswordHelper.open();
        mOptionsHelper = new OptionsDbAdapter(this);
        mOptionsHelper.open();
        
        // Every widget field is looked up before loadOptions runs, since loadOptions writes
        // straight into these fields.
        mFontSizeDriver = (EditText) findViewById(R.id.font_size_driver);
        mFontSizeButton = (EditText) findViewById(R.id.font_size_button);
        mExtSdcardSpinner = (Spinner) findViewById(R.id.spinnerExtSdcardPath);
        mAskRefuelCost = (CheckBox) findViewById(R.id.ask_refuel_cost_checkBox);
        mAskPin = (CheckBox) findViewById(R.id.checkBoxAskPin);
        mAskMileage = (CheckBox) findViewById(R.id.ask_mileage_checkBox);
        mRouteOverviewDisplaySizeSeekBar = (SeekBar) findViewById(R.id.seekBarRouteOverviewDisplaySize);
        mBusNumber = (EditText) findViewById(R.id.et_bus_number);
        
        // Runs before the checkbox and seek bar listeners are attached, so setting their stored
        // values here does not trigger writes back to the options table.
        loadOptions();        
        
        mRouteOverviewDisplaySizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Called for each step of the bar, both while dragging and for changes made in
				// code, so every intermediate value is written and applied; the fromUser flag is
				// not consulted.
				mOptionsHelper.updateOption("route_overview_display_size", progress);
				RouteOverviewResizedTextView.setSMLXLSize(progress);
			}
        	
        });
        
        mAskRefuelCost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Each checkbox writes its boolean under its own option key as soon as it changes;
				// loadOptions reads the same three keys.
				mOptionsHelper.updateOption("ask_refuel_cost", isChecked);
			}
        	
        });
        
        mAskPin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mOptionsHelper.updateOption("ask_pin", isChecked);
			}
        	
        });
        
        mAskMileage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mOptionsHelper.updateOption("option_ask_mileage", isChecked);
			}
        	
        });
        
        Button showSerialButton = (Button)findViewById(R.id.show_serial);
        showSerialButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens EnterSerialNumberActivity for a result with request code 0.
				Intent serialIntent =
						new Intent(getApplicationContext(), EnterSerialNumberActivity.class);
				startActivityForResult(serialIntent, 0);
			}
		});

        mExtSdcardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View view, int pos, long id) {
				// The item text itself is used as the storage path: it is stored as
				// "path_ext_sdcard", handed to ExternalSDCard, and then used to rebuild the
				// database file path.
				String selectedDevice = parent.getItemAtPosition(pos).toString();
				Log.d(TAG, "New external storage device selected: " + selectedDevice);
				mOptionsHelper.updateOption("path_ext_sdcard", selectedDevice);
				ExternalSDCard.setRemovableSDCardPath(selectedDevice);
				// Needed because EXTERNAL_DB_FILEPATH is only computed once at class load; without
				// this, export and import would keep using the old device.
				GeneralSettingsActivity.EXTERNAL_DB_FILEPATH = ExternalSDCard.getRemovableSDCardPath() + DB_FILE;
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}
        	
        });
        
        mNewPassword = (EditText)findViewById(R.id.editTextNewPassword);
        mNewPasswordAgain = (EditText)findViewById(R.id.editTextNewPasswordAgain);
    	mExportImportLog = (TextView)findViewById(R.id.textViewImportExport);
        
        Button changePasswordButton = (Button)findViewById(R.id.buttonChangePassword);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				changePassword();
			}
		});
        
        Button exportButton = (Button)findViewById(R.id.buttonExport);
        exportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				exportDB();
			}
		});
        
        Button importButton = (Button)findViewById(R.id.buttonImport);
        importButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				importDB();
			}
		});
                      
        Button importDriversCsvButton = (Button) findViewById(R.id.buttonImportDrivers);
        importDriversCsvButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                importDriversCsvDialog();
            }
        });

        Button importBusstopsCsvButton = (Button) findViewById(R.id.buttonImportBusstops);
        importBusstopsCsvButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                importBusStopsCsvDialog();
            }
        });

        Button importRoutesCsvButton = (Button) findViewById(R.id.buttonImportRoutes);
        importRoutesCsvButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                importRoutesCsvDialog();
            }
        });

        Button importPricesCsvButton = (Button) findViewById(R.id.buttonImportPrices);
        importPricesCsvButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                importPricesCsvDialog();
            }
        });

        Button importZoneMatrixCsvButton = (Button) findViewById(R.id.buttonImportZoneMatrix);
        importZoneMatrixCsvButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                importZoneMatrixCsvDialog();
            }
        });
        
        Button exportLogsButton = (Button) findViewById(R.id.buttonExportLogs);
        exportLogsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				// Writes the log export directly, with no dialog and no result shown to the user.
				LogFileOperations.writeLog();
            }
        });
                        
        Button exportDriversCsvButton = (Button) findViewById(R.id.buttonExportDrivers);
        exportDriversCsvButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each export button opens its own adapter and hands it to exportCsvDialog, which
                // takes over closing it on every path.
                DriverDbAdapter driverDbAdapter = new DriverDbAdapter(v.getContext());
                driverDbAdapter.open();
                exportCsvDialog(driverDbAdapter, DriverFileOperations.getInstance());
            }
        });
        
        Button exportBusstopsCsvButton = (Button) findViewById(R.id.buttonExportBusstops);
        exportBusstopsCsvButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BusStopDbAdapter busStopDbAdapter = new BusStopDbAdapter(v.getContext());
                busStopDbAdapter.open();
                exportCsvDialog(busStopDbAdapter, BusStopFileOperations.getInstance());
            }
        });
        
        Button exportRoutesCsvButton = (Button) findViewById(R.id.buttonExportRoutes);
        exportRoutesCsvButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RouteDbAdapter routeDbAdapter = new RouteDbAdapter(v.getContext());
                routeDbAdapter.open();
                // Routes are exported as two files in turn, routes first and then the
                // route-to-price links; each call may show its own overwrite question, so two
                // dialogs can be open at once.
                exportCsvDialog(routeDbAdapter, RouteFileOperations.getInstance());
                RoutePriceDbAdapter routePriceDbAdapter = new RoutePriceDbAdapter(v.getContext());
                routePriceDbAdapter.open();
                exportCsvDialog(routePriceDbAdapter, RoutePriceFileOperations.getInstance(v.getContext()));
            }
        });

        Button exportPricesCsvButton = (Button) findViewById(R.id.buttonExportPrices);
        exportPricesCsvButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PriceDbAdapter priceDbAdapter = new PriceDbAdapter(v.getContext());
                priceDbAdapter.open();
                // Unlike the other exports, price export builds a new PriceFileOperations with the
                // view's context instead of asking for a shared instance.
                exportCsvDialog(priceDbAdapter, new PriceFileOperations(v.getContext()));
            }
        });

        Button exportBusStopZoneButton = (Button) findViewById(R.id.buttonExportZoneMatrix);
        exportBusStopZoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
        		BusStopZoneDbAdapter busStopZoneDbAdapter = new BusStopZoneDbAdapter(v.getContext());
                busStopZoneDbAdapter.open();
                // Zone export writes two files in turn: bus stop to zone assignments, then the
                // zone matrix, each with its own adapter and possible overwrite dialog.
                exportCsvDialog(busStopZoneDbAdapter, BusStopZoneFileOperations.getInstance(v.getContext()));
        		ZoneMatrixDbAdapter zoneMatrixDbAdapter = new ZoneMatrixDbAdapter(v.getContext());
                zoneMatrixDbAdapter.open();
                exportCsvDialog(zoneMatrixDbAdapter, ZoneMatrixFileOperations.getInstance(v.getContext()));
            }
        });
        
        ListView cashRegisterList = (ListView) findViewById(R.id.cash_register_name);
        // The stored string is turned into a CashRegisters constant and back into text for
        // display; by Enum.valueOf, a stored value matching no constant throws
        // IllegalArgumentException and a null value throws NullPointerException, both inside
        // onCreate.
        String cashRegister = CashRegisters.valueOf(mOptionsHelper.getStringOption("option_selected_cash_register")).toString();
		String[] values = new String[] {cashRegister};
		// A one-row list showing the selected cash register, built from the single-element values
		// array.
		ArrayAdapter<String> cashRegisterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, values);
        cashRegisterList.setAdapter(cashRegisterAdapter);
        
        // The screen stays on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

    /**
     * Writes one table to its CSV file, asking first when the file exists, and always closes the
     * given ElementDbAdapter: after the export, on "Abbrechen", or when the dialog is dismissed
     * with back. When the file does not exist the export runs at once and no dialog is shown.
     */
    private void exportCsvDialog(final ElementDbAdapter eda, final FileOperations fo) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Export");
        // This default button only matters in the existing-file branch, where it is replaced
        // straight away; in the other branch the builder is never shown.
        alert.setPositiveButton("OK", null);

        if (fo.checkFileExists()) {
            alert.setMessage("Die Datei '" + fo.getFileName() + "' existiert bereits, soll diese Datei überschrieben werden?");
            alert.setPositiveButton("Überschreiben", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The export runs before close so the adapter is still open while exportCsv
                    // reads its cursor.
                    exportCsv(eda, fo);
                    eda.close();
                }
            });
            alert.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    eda.close();
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    eda.close();
                }
            });
            alert.show();
        } else {
            exportCsv(eda, fo);
            eda.close();
        }
    }

    /**
     * Reads every row of the adapter's table, turns each row into a DataElement through the
     * FileOperations object, and passes the whole list to writeElements with this activity as
     * context.
     */
    private void exportCsv(ElementDbAdapter eda, FileOperations fo) {
        Cursor cur = eda.fetchAll();
        ArrayList<DataElement> elements = new ArrayList<DataElement>();
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and writeElements receives an empty list.
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            elements.add(fo.fromCursor(cur));
        }
        // The cursor is closed before writing, so the file write works only on the copied list.
        cur.close();
        fo.writeElements(elements, GeneralSettingsActivity.this);
    }

    /**
     * Shows an error when the price file is missing; otherwise asks whether to overwrite or
     * append, runs importPricesCsv with that choice and reports the count. A count of zero shows
     * the format error even in append mode, for example when every row is rejected by createPrice.
     */
    private void importPricesCsvDialog() {
        // One result builder is made up front and reused by both choice handlers to show either
        // the success or the failure text.
        final AlertDialog.Builder alertSuccFail = new AlertDialog.Builder(GeneralSettingsActivity.this);
        alertSuccFail.setTitle("Import");
        alertSuccFail.setPositiveButton("OK", null);

        if (!new PriceFileOperations(this).checkFileExists()) {
            alertSuccFail.setMessage("Bitte stellen Sie sicher, dass 'buerger_bus_preise.csv' existiert und lesbar ist.");
            alertSuccFail.show();
        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(GeneralSettingsActivity.this);
            alert.setTitle("Existierende Daten löschen?");
            alert.setMessage("Möchten Sie die Preisliste überschreiben oder ergänzen?");
            alert.setPositiveButton("Überschreiben", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    int importCount = importPricesCsv(true);
                    if (importCount > 0) {
                        alertSuccFail.setMessage(importCount + " Preise erfolgreich importiert.");
                        alertSuccFail.show();
                    } else {
                        alertSuccFail.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_preise.csv' das richtige Format haben.");
                        alertSuccFail.show();
                    }
                }
            });
            alert.setNegativeButton("Ergänzen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    int importCount = importPricesCsv(false);
                    if (importCount > 0) {
                        alertSuccFail.setMessage(importCount + " Preise erfolgreich importiert.");
                        alertSuccFail.show();
                    } else {
                        alertSuccFail.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_preise.csv' das richtige Format haben.");
                        alertSuccFail.show();
                    }
                }
            });
            alert.show();
        }
    }

    /**
     * Opens four adapters, optionally clears prices and route-price links, inserts one price per
     * CSV row and then reloads the route-price links. The return value counts only price rows for
     * which createPrice returned a positive id; links are not counted. Tariffs and routes are
     * never deleted here.
     */
    private int importPricesCsv(boolean deleteBeforeImport) {
        int importCounter = 0;
        PriceDbAdapter priceDbAdapter = new PriceDbAdapter(this);
        priceDbAdapter.open();
        RoutePriceDbAdapter routePriceDbAdapter = new RoutePriceDbAdapter(this);
        routePriceDbAdapter.open();
        RouteDbAdapter routeDbAdapter = new RouteDbAdapter(this);
        routeDbAdapter.open();
        TariffDbAdapter tariffDbAdapter = new TariffDbAdapter(this);
        tariffDbAdapter.open();
        if (deleteBeforeImport) {
            priceDbAdapter.deleteAll();
            // Route-price links point at price rows, so they are cleared together with the prices
            // when overwriting; the links are rebuilt from their own file below.
            routePriceDbAdapter.deleteAll();
        }
        List<PriceElement> priceElements = PriceFileOperations.readPriceElements();
        for (PriceElement priceElement : priceElements) {
            // Each row resolves its tariff name through getOrCreateTariff, so an unknown name adds
            // a new tariff; the ticket type is stored by its enum constant name.
            if (priceDbAdapter.createPrice(priceElement.getName(), priceElement.getValue(), priceElement.getPos(), priceElement.getPrint(), priceElement.getColor(), priceElement.getCountInStats(), priceElement.getOpenCashDrawer(), priceElement.getPrintStorno(), priceElement.getZoneDistance(), tariffDbAdapter.getOrCreateTariff(priceElement.getTariffName()), priceElement.getCheckoutInstantly(), priceElement.getTicketType().name()) > 0) {
                importCounter++;
            }
        }
        // Runs after all prices are inserted so that price names in the link file can be resolved
        // to the newly created rows.
        importRoutePricesCsv(routeDbAdapter, routePriceDbAdapter, priceDbAdapter);
        // All four adapters opened above are closed here, in the reverse roles of their use.
        priceDbAdapter.close();
        routePriceDbAdapter.close();
        routeDbAdapter.close();
        tariffDbAdapter.close();
        return importCounter;
    }

    /**
     * Needs both the zone matrix file and the bus stop to zone file; each missing file gets its
     * own message and stops the import before any choice is offered.
     */
    private void importZoneMatrixCsvDialog() {
        final AlertDialog.Builder alertSuccFail = new AlertDialog.Builder(GeneralSettingsActivity.this);
        alertSuccFail.setTitle("Import");
        alertSuccFail.setPositiveButton("OK", null);

        if (!ZoneMatrixFileOperations.getInstance(this).checkFileExists()) {
            alertSuccFail.setMessage("Bitte stellen Sie sicher, dass 'buerger_bus_zonenmatrix.csv' existiert und lesbar ist.");
            alertSuccFail.show();
        } else if (!BusStopZoneFileOperations.getInstance(this).checkFileExists()) {
            alertSuccFail.setMessage("Bitte stellen Sie sicher, dass 'buerger_bus_zone_haltestelle.csv' existiert und lesbar ist.");
            alertSuccFail.show();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(GeneralSettingsActivity.this);
            alert.setTitle("Existierende Daten löschen?");
            alert.setMessage("Möchten Sie die Haltestellen-Zonen-Zuordnung überschreiben oder ergänzen?");
            alert.setPositiveButton("Überschreiben", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The reported number counts zone matrix entries, not zones or bus stop
                    // assignments; one CSV row can add up to two entries.
                    int importCount = importZoneMatrixCsv(true);
                    if (importCount > 0) {
                        alertSuccFail.setMessage(importCount + " Zonen erfolgreich importiert.");
                        alertSuccFail.show();
                    } else {
                        alertSuccFail.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_zonenmatrix.csv' das richtige Format haben.");
                        alertSuccFail.show();
                    }
                }
            });
            alert.setNegativeButton("Ergänzen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    int importCount = importZoneMatrixCsv(false);
                    if (importCount > 0) {
                        alertSuccFail.setMessage(importCount + " Zonen erfolgreich importiert.");
                        alertSuccFail.show();
                    } else {
                        alertSuccFail.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_zonenmatrix.csv' das richtige Format haben.");
                        alertSuccFail.show();
                    }
                }
            });
            alert.show();
        }
    }

    /**
     * Assigns bus stops to zones from the bus stop zone file: each bus stop name is looked up by
     * name, each zone name is found or created, and a link row is inserted. Returns the number of
     * links inserted, which importZoneMatrixCsv does not use.
     */
    private int importBusstopZonesCsv(BusStopDbAdapter busStopDbAdapter, ZoneDbAdapter zoneDbAdapter, BusStopZoneDbAdapter busStopZoneDbAdapter) {
        int importCounter = 0;
        List<BusStopZoneElement> zoneElements = BusStopZoneFileOperations.readElements();
        for (BusStopZoneElement zoneElement : zoneElements) {
            long busStopId = busStopDbAdapter.getRowIdByName((zoneElement.getBusStopName()));
            // A zone named only in this file is created here, so it can exist without any zone
            // matrix entry.
            long zoneId = zoneDbAdapter.getOrCreateZone(zoneElement.getZone());
            if (busStopZoneDbAdapter.createBusStopZone(busStopId, zoneId) > 0) {
                importCounter++;
            }
        }
        return importCounter;
    }

    /**
     * Optionally clears zone matrix, zones and bus stop assignments, then for each CSV row finds
     * or creates both zones and the tariff and stores the distance, priority and tariff in both
     * directions. Example on empty tables: one row for zones A and B adds A to B and B to A, so
     * the count is 2; a later row for the same pair adds nothing. Bus stop assignments are then
     * imported with the same adapters.
     */
    private int importZoneMatrixCsv(boolean deleteBeforeImport) {
        int importCounter = 0;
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
        if (deleteBeforeImport) {
            zoneMatrixDbAdapter.deleteAll();
            zoneDbAdapter.deleteAll();
            // Zones themselves are deleted too, so all zone ids are recreated by getOrCreateZone
            // below and the old assignments must go with them.
            busStopZoneDbAdapter.deleteAll();
        }
        List<ZoneMatrixElement> zoneMatrixElements = ZoneMatrixFileOperations.readElements();
        for (ZoneMatrixElement zoneMatrixElement : zoneMatrixElements) {
            long zone1Id = zoneDbAdapter.getOrCreateZone(zoneMatrixElement.getZone1Name());
            long zone2Id = zoneDbAdapter.getOrCreateZone(zoneMatrixElement.getZone2Name());
            long tariffId = tariffDbAdapter.getOrCreateTariff(zoneMatrixElement.getTariffName());
            // An entry is created only when fetchZoneInfo returns the very object ZoneInfo.empty()
            // returns, since == compares references; this relies on that shared empty instance
            // standing for a missing pair.
            if (zoneMatrixDbAdapter.fetchZoneInfo(zone1Id, zone2Id) == ZoneInfo.empty()) {
                if (zoneMatrixDbAdapter.createZoneMatrixEntry(zone1Id, zone2Id, zoneMatrixElement.getDistance(), zoneMatrixElement.getPriority(), tariffId) > 0) {
                    importCounter++;
                }
            }
            // The reverse direction is checked separately, so a row whose reverse already exists
            // still adds its forward entry and counts once.
            if (zoneMatrixDbAdapter.fetchZoneInfo(zone2Id, zone1Id) == ZoneInfo.empty()) {
                if (zoneMatrixDbAdapter.createZoneMatrixEntry(zone2Id, zone1Id, zoneMatrixElement.getDistance(), zoneMatrixElement.getPriority(), tariffId) > 0) {
                    importCounter++;
                }
            }
        }
        // Bus stops are only looked up, never created, so bus stops should already be imported
        // before this runs.
        importBusstopZonesCsv(busStopDbAdapter, zoneDbAdapter, busStopZoneDbAdapter);
        zoneMatrixDbAdapter.close();
        zoneDbAdapter.close();
        busStopZoneDbAdapter.close();
        busStopDbAdapter.close();
        tariffDbAdapter.close();
        return importCounter;
    }

    /**
     * Same flow as the other import dialogs; the result message uses the number of newly created
     * routes returned by importRoutesCsv.
     */
    private void importRoutesCsvDialog() {
        final AlertDialog.Builder alertSuccFail = new AlertDialog.Builder(GeneralSettingsActivity.this);
        alertSuccFail.setTitle("Import");
        alertSuccFail.setPositiveButton("OK", null);

        if (!RouteFileOperations.getInstance().checkFileExists()) {
            alertSuccFail.setMessage("Bitte stellen Sie sicher, dass 'buerger_bus_routen.csv' existiert und lesbar ist.");
            alertSuccFail.show();
        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(GeneralSettingsActivity.this);
            alert.setTitle("Existierende Daten löschen?");
            alert.setMessage("Möchten Sie die Routen überschreiben oder ergänzen?");
            alert.setPositiveButton("Überschreiben", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    int importCount = importRoutesCsv(true);
                    if (importCount > 0) {
                        alertSuccFail.setMessage(importCount + " Routen erfolgreich importiert.");
                        alertSuccFail.show();
                    } else {
                        alertSuccFail.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_routen.csv' das richtige Format haben.");
                        alertSuccFail.show();
                    }
                }
            });
            alert.setNegativeButton("Ergänzen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    int importCount = importRoutesCsv(false);
                    if (importCount > 0) {
                        alertSuccFail.setMessage(importCount + " Routen erfolgreich importiert.");
                        alertSuccFail.show();
                    } else {
                        alertSuccFail.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_routen.csv' das richtige Format haben.");
                        alertSuccFail.show();
                    }
                }
            });
            alert.show();
        }

    }

    /**
     * Reads a mixed list where each RouteNameElement starts a route and the following RouteElement
     * rows add stops to it. Existing routes with the same name are reused, so their new stops are
     * appended. Each non-empty time of a row becomes one stop with an audio file and an on-demand
     * value. Returns only the number of newly created routes, so appending stops to routes that
     * already exist returns 0 and the caller shows the failure message.
     */
    private int importRoutesCsv(boolean deleteBeforeImport) {
		int importCounterRoutes = 0;
		int importCounterStops = 0;
        ArrayList<String> missingBusStops = new ArrayList<String>();
		
		RouteDbAdapter routeHelper = new RouteDbAdapter(this);
        routeHelper.open();
    	StopDbAdapter stopHelper = new StopDbAdapter(this);
    	stopHelper.open();
        BusStopDbAdapter busStopHelper = new BusStopDbAdapter(this);
        busStopHelper.open();
        RoutePriceDbAdapter routePriceDbAdapter = new RoutePriceDbAdapter(this);
        routePriceDbAdapter.open();
        PriceDbAdapter priceDbAdapter = new PriceDbAdapter(this);
        priceDbAdapter.open();

		if (deleteBeforeImport) {
			Log.d(TAG, "Benutzer will Daten ersetzen, lösche alle Routen.");
			// Routes, stops and route-price links are cleared, but bus stops are kept because stop
			// rows are resolved against them by name.
			routeHelper.deleteAllRoutes();
			stopHelper.deleteAllStops();
            routePriceDbAdapter.deleteAll();
		}

		List<DataElement> routeElements = RouteFileOperations.readRouteElements();
		// Minus one marks that no route header has been read yet; stop rows seen while it holds -1
		// are skipped.
		long currentRouteRowId = -1;

        // Both maps are read once per import and looked up per stop by a key joined from route
        // name, bus stop name and time.
        Map<String, String> audioFiles = AudioFileOperations.readAudioFiles();
        Map<String, String> onDemandStops = OnDemandFileOperations.readOnDemandStops();

		for (DataElement dataElement : routeElements) {
			if (dataElement instanceof RouteNameElement) {
				RouteNameElement rne = (RouteNameElement)dataElement;
				Log.d(TAG, "Neue Route startet: " + rne.getName());
				// Looking up by name first means a header for a route that already exists
				// continues that route instead of adding a duplicate.
				currentRouteRowId = routeHelper.getRowIdByName(rne.getName());
				Log.d(TAG, "currentRouteRowId = " + currentRouteRowId);
				if (currentRouteRowId == -1) {
					// The seven day flags are read as isDayActive(0) through isDayActive(6) and
					// stored in that order.
					currentRouteRowId = routeHelper.createRoute(rne.getName(), rne.isDayActive(0), rne.isDayActive(1), rne.isDayActive(2), rne.isDayActive(3), rne.isDayActive(4), rne.isDayActive(5), rne.isDayActive(6));
					if (currentRouteRowId > 0) {
						importCounterRoutes++;
						Log.d(TAG, "Neue Route erzeugt: " + rne.getName());
					}
				}
			} else {
                if (currentRouteRowId != -1) {
                    RouteElement routeElement = (RouteElement) dataElement;
                    Log.d(TAG, "Neuer Halt zur aktuellen Route hinzugefügt: " + routeElement.getName());

                    // The bus stop must already exist; importing bus stops before routes avoids
                    // the missing stop list below.
                    long busStopRowId = busStopHelper.getRowIdByName(routeElement.getName());
                    if (busStopRowId == -1) {
                        Log.e(TAG, "Haltestelle existiert nicht: " + routeElement.getName());
                        // The missing name is recorded once per row, so a bus stop used in three
                        // rows appears three times in the warning.
                        missingBusStops.add(routeElement.getName());
                    } else {
                        // One stop row is created for each non-empty time in the row; empty time
                        // cells add nothing and are not counted.
                        for (SimpleTime time : routeElement.getTimes()) {
                            if (!time.isEmpty()) {
                                // extract audio file name from map
                                String audioFile = extractAudioFileName(audioFiles, routeHelper.getRouteName(currentRouteRowId), busStopHelper.getName(busStopRowId), time);
                                int onDemandStop = isOnDemandStop(onDemandStops, routeHelper.getRouteName(currentRouteRowId), busStopHelper.getName(busStopRowId), time);
                                stopHelper.createStop(time.getHours(), time.getMinutes(), currentRouteRowId, busStopRowId, audioFile, onDemandStop);
                                // Stops are counted whether or not createStop succeeds; the count
                                // is only logged, never returned.
                                importCounterStops++;
                            }
                        }
                    }
                }
            }
		}

        // This warning is shown from inside the import, so it appears together with the result
        // dialog the caller shows afterwards.
        if (missingBusStops.size() > 0) {
            AlertDialog.Builder alertBusStopMissing = new AlertDialog.Builder(GeneralSettingsActivity.this);
            alertBusStopMissing.setTitle("Import-Fehler");
            alertBusStopMissing.setMessage("In Routen verwendete Haltestellen existieren nicht: \n" + missingBusStops.toString() + "\n Importierte Routen sind ggf. unvollständig!");
            alertBusStopMissing.setPositiveButton("OK", null);
            alertBusStopMissing.show();
        }

        // Runs after routes are created so route names in the link file resolve to rows; price
        // names are resolved against prices already in the database.
        importRoutePricesCsv(routeHelper, routePriceDbAdapter, priceDbAdapter);
        
		priceDbAdapter.close();
        routePriceDbAdapter.close();
		routeHelper.close();
		stopHelper.close();
        busStopHelper.close();
		
		Log.i(TAG, importCounterRoutes + " Routen mit " + importCounterStops + " Halten hinzugefügt.");
		// Only new routes are returned; the stop count is only written to the log above.
		return importCounterRoutes;	
	}

    /**
     * Creates one route-to-price link per element by resolving the route name and the price name
     * to row ids; every element is cast to RoutePriceElement, so any other DataElement type in the
     * list would throw ClassCastException.
     */
    private void importRoutePricesCsv(RouteDbAdapter routeDbAdapter, RoutePriceDbAdapter routePriceDbAdapter, PriceDbAdapter priceDbAdapter) {
        List<DataElement> routePrices = RoutePriceFileOperations.readRoutePriceElements();
        for (DataElement de : routePrices) {
            RoutePriceElement rpe = (RoutePriceElement) de;
            routePriceDbAdapter.createRoutePrice(routeDbAdapter.getRowIdByName(rpe.getRouteName()), priceDbAdapter.getRowIdByName(rpe.getPriceName()));
        }
    }

    /**
     * Returns the integer stored for the route, bus stop and time key, or 0 when there is no entry
     * or the value is not a number. Example: a value "1" gives 1; a value "x" is logged and gives
     * 0.
     */
    private int isOnDemandStop(Map<String, String> onDemandStops, String routeName, String busStopName, SimpleTime time) {
        int result = 0;
        String onDemandStop = onDemandStops.get(routeName + ";" + busStopName + ";" + time.getHHMM());
        if (onDemandStop != null) {
            try {
                result = Integer.parseInt(onDemandStop);
            } catch (NumberFormatException nfe) {
                Log.d(TAG, String.format("Konnte Bedarfshaltestelle nicht parsen: %s", nfe));
            }
        }
        return result;
    }

    /**
     * Returns the audio file name stored for the route, bus stop and time key, or an empty string
     * when there is none, so createStop never receives null.
     */
    private String extractAudioFileName(Map<String, String> audioFiles, String routeName, String busStopName, SimpleTime time) {
        String audioFile = audioFiles.get(routeName + ";" + busStopName + ";" + time.getHHMM());
        if (audioFile == null) {
            audioFile = "";
        }
        return audioFile;
    }

    /**
     * Same flow as the other imports, using the bus stop file and importBusStopsCsv.
     */
    private void importBusStopsCsvDialog() {
        final AlertDialog.Builder alertSuccFail = new AlertDialog.Builder(GeneralSettingsActivity.this);
        alertSuccFail.setTitle("Import");
        alertSuccFail.setPositiveButton("OK", null);

        if (!BusStopFileOperations.getInstance().checkFileExists()) {
            alertSuccFail.setMessage("Bitte stellen Sie sicher, dass 'buerger_bus_haltestellen.csv' existiert und lesbar ist.");
            alertSuccFail.show();
        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(GeneralSettingsActivity.this);
            alert.setTitle("Existierende Daten löschen?");
            alert.setMessage("Möchten Sie die Haltestellenliste überschreiben oder ergänzen?");
            alert.setPositiveButton("Überschreiben", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    int importCount = importBusStopsCsv(true);
                    if (importCount > 0) {
                        alertSuccFail.setMessage(importCount + " Haltestellen erfolgreich importiert.");
                        alertSuccFail.show();
                    } else {
                        alertSuccFail.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_haltestellen.csv' das richtige Format haben.");
                        alertSuccFail.show();
                    }
                }
            });
            alert.setNegativeButton("Ergänzen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    int importCount = importBusStopsCsv(false);
                    if (importCount > 0) {
                        alertSuccFail.setMessage(importCount + " Haltestellen erfolgreich importiert.");
                        alertSuccFail.show();
                    } else {
                        alertSuccFail.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_haltestellen.csv' das richtige Format haben.");
                        alertSuccFail.show();
                    }
                }
            });
            alert.show();
        }
    }

    /**
     * Optionally deletes all bus stops, then inserts one bus stop per CSV element and returns how
     * many inserts returned a positive id. Overwriting does not touch routes or stops.
     */
    private int importBusStopsCsv(boolean deleteBeforeImport) {
        int importCounter = 0;
        BusStopDbAdapter busStopHelper = new BusStopDbAdapter(this);
        busStopHelper.open();
        if (deleteBeforeImport) {
            busStopHelper.deleteAllBusStops();
        }
        List<BusStopElement> busstops = BusStopFileOperations.readBusStopElements();
        for (BusStopElement busstop : busstops) {
            // The mandatory value is stored as a boolean: 0 becomes false, and any other number,
            // for example 1 or 2, becomes true.
            if (busStopHelper.createBusStop(busstop.getName(), busstop.getLatitude(), busstop.getLongitude(), busstop.getMandatory() != 0) > 0) {
                importCounter++;
            }
        }
        busStopHelper.close();
        return importCounter;
    }

    /**
     * Same flow as the other imports, using the driver file and importDriversCsv.
     */
    private void importDriversCsvDialog() {
        final AlertDialog.Builder alertSuccFail = new AlertDialog.Builder(GeneralSettingsActivity.this);
        alertSuccFail.setTitle("Import");
        alertSuccFail.setPositiveButton("OK", null);

        if (!DriverFileOperations.getInstance().checkFileExists()) {
            alertSuccFail.setMessage("Bitte stellen Sie sicher, dass 'buerger_bus_fahrer.csv' existiert und lesbar ist.");
            alertSuccFail.show();
        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(GeneralSettingsActivity.this);
            alert.setTitle("Existierende Daten löschen?");
            alert.setMessage("Möchten Sie die Fahrerliste überschreiben oder ergänzen?");
            alert.setPositiveButton("Überschreiben", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    int importCount = importDriversCsv(true);
                    if (importCount > 0) {
                        alertSuccFail.setMessage(importCount + " Fahrer erfolgreich importiert.");
                        alertSuccFail.show();
                    } else {
                        alertSuccFail.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_fahrer.csv' das richtige Format haben.");
                        alertSuccFail.show();
                    }
                }
            });
            alert.setNegativeButton("Ergänzen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    int importCount = importDriversCsv(false);
                    if (importCount > 0) {
                        alertSuccFail.setMessage(importCount + " Fahrer erfolgreich importiert.");
                        alertSuccFail.show();
                    } else {
                        alertSuccFail.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten in 'buerger_bus_fahrer.csv' das richtige Format haben.");
                        alertSuccFail.show();
                    }
                }
            });
            alert.show();
        }
    }

    /**
     * Optionally deletes all drivers, then inserts each driver from the file with first name,
     * name, sex and pin, counting inserts that returned a positive id.
     */
    private int importDriversCsv(boolean deleteBeforeImport) {
		int importCounter = 0;
		DriverDbAdapter driverHelper = new DriverDbAdapter(this);
        driverHelper.open();
        if (deleteBeforeImport) {
            driverHelper.deleteAllDrivers();
        }
		ArrayList<DriverElement> drivers = DriverFileOperations.readDriverElements();

		for (DriverElement driver : drivers) {
			if (driverHelper.createDriver(driver.getFirstname(), driver.getName(), driver.getSex(), driver.getPin()) > 0)
                importCounter++;
		}
        driverHelper.close();
		return importCounter;
	}
	
	@Override
    public void onDestroy()
    {
		// Closes the two helpers opened in onCreate; no listener may write options after this
		// point.
		mPasswordHelper.close();
		mOptionsHelper.close();
        super.onDestroy();
    }
	
	/**
	 * Saves the three numeric text fields. Each field is parsed in its own try block, so one bad
	 * value does not stop the others from saving. Example: "14" is stored as 14, while an empty
	 * field or a number beyond int range throws NumberFormatException, is logged, and leaves the
	 * stored option unchanged.
	 */
	@Override
    public void onPause()
    {		
		try {
			int driverFontSize = Integer.parseInt(mFontSizeDriver.getText().toString());
			mOptionsHelper.updateOption("text_size_driver_name", driverFontSize);
		} catch (NumberFormatException e) {
			Log.w(TAG, "Invalid driver font size: " + e);
		}
		
		try {
			int buttonFontSize = Integer.parseInt(mFontSizeButton.getText().toString());
			mOptionsHelper.updateOption("text_size_cash_button", buttonFontSize);
		} catch (NumberFormatException e) {
			Log.w(TAG, "Invalid button font size: " + e);
		}

		try {
			int busNumber = Integer.parseInt(mBusNumber.getText().toString());
			mOptionsHelper.updateOption("option_bus_number", busNumber);
		} catch (NumberFormatException e) {
			Log.w(TAG, "Invalid bus number: " + e);
		}
		
        super.onPause();
    }
	
	@Override
	public void onStop() {
		// Runs the same three saves again just before stopping, which also calls super.onPause a
		// second time.
		onPause();
        super.onStop();
	}

	/**
	 * Acts only when both fields hold equal text. An equal empty pair removes the existing
	 * password, and does nothing at all when none exists; a non-empty pair updates the existing
	 * password or creates one. Every success dialog clears both fields when confirmed; a mismatch
	 * shows both entered texts and leaves the fields as they are.
	 */
	private void changePassword() {
		String newPassword = mNewPassword.getText().toString();
		String newPasswordAgain = mNewPasswordAgain.getText().toString();
		
		if (newPassword.compareTo(newPasswordAgain) == 0) {
			
			if (newPassword.compareTo("") == 0)  {

				// delete password
				if (mPasswordHelper.hasPassword()) {
					// Only the first row of the password cursor is used, and its column 0 is taken
					// as the row id to delete.
					Cursor passwordCursor = mPasswordHelper.fetchAllPasswords();
					passwordCursor.moveToFirst();
					int passwordRowId = passwordCursor.getInt(0);
					passwordCursor.close();

					// remove the password
					mPasswordHelper.deletePassword(passwordRowId);
					
					// tell the users about the update
					new AlertDialog.Builder(this)
					.setTitle("Passwort entfernt")
					.setMessage("Das Password wurde entfernt.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mNewPassword.setText("");
							mNewPasswordAgain.setText("");
						}
					}
					)
					.show();
				} 
			} else {
				if (mPasswordHelper.hasPassword()) {
					// As in the delete branch, the first password row and its column 0 identify
					// the row that gets the new password.
					Cursor passwordCursor = mPasswordHelper.fetchAllPasswords();
					passwordCursor.moveToFirst();
					int passwordRowId = passwordCursor.getInt(0);
					passwordCursor.close();

					// update the password
					mPasswordHelper.updatePassword(passwordRowId, newPassword);
					
					// tell the users about the update
					new AlertDialog.Builder(this)
					.setTitle("Passwort gesetzt")
					.setMessage("Das Password '" + newPassword + "' wurde gesetzt.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mNewPassword.setText("");
							mNewPasswordAgain.setText("");
						}
					}
					)
					.show();
				} else {
					mPasswordHelper.createPassword(newPassword);
					
					// tell the users about the update
					new AlertDialog.Builder(this)
					.setTitle("Passwort gesetzt")
					.setMessage("Das Password '" + newPassword + "' wurde gesetzt.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mNewPassword.setText("");
							mNewPasswordAgain.setText("");
						}
					}
					)
					.show();
				}
			}
		} else {
			// The mismatch message shows both typed passwords in full.
			new AlertDialog.Builder(this)
			.setTitle("Passwort nicht gesetzt")
			.setMessage("Das Password '" + newPassword + "' und '" + newPasswordAgain +"' stimmen nicht überein.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			}
			)
			.show();
		}	
	}
	
	/**
	 * Saves the serial number, sets it to an empty string, copies the database file out, and
	 * restores the saved serial in finally whether the copy worked or not. If getSerial itself
	 * throws, serial stays null and nothing is restored. Any exception leaves success false and
	 * shows the error dialog.
	 */
	private void exportDB() {
		
		boolean success = false;
		String serial = null;
		
		
		SerialNumberUtil snu = new SerialNumberUtil(this);
		
		try {

			// clear serial number during export
			serial = snu.getSerial();
			snu.setSerial("");
			
			success = exportDatabase();
			
		} catch (Exception e) {
			Log.e(TAG, "Error exporting DB: " + e);
		} finally {
			
			// restore serial number
			if (serial != null) {
				// Restoring in finally keeps the device's serial set even when exportDatabase
				// throws.
				snu.setSerial(serial);
			}
		}
		
		if (success) {
			final AlertDialog.Builder successMessage = new AlertDialog.Builder(this);
			successMessage.setTitle("Erfolgreicher Export");
			successMessage.setMessage("Die Daten wurden erfolgreich exportiert.");
			successMessage.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			}
			);
			successMessage.show();
		} else {
			final AlertDialog.Builder errorMessage = new AlertDialog.Builder(this);
			errorMessage.setTitle("Export fehlgeschlagen");
			errorMessage.setMessage("Die Daten konnten nicht exportiert werden. Stellen Sie sicher, dass eine SD-Karte eingeschoben ist und diese nicht schreibgeschützt ist.");
			errorMessage.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			}
			);
			errorMessage.show();
		}
	}
	
	/**
	 * Builds both result dialogs up front, then asks before overwriting; only "Ja" runs the
	 * import. The serial read before the copy is written back afterwards, so the value set before
	 * the import remains set after the database file is replaced.
	 */
	private void importDB() {
		
    	final AlertDialog.Builder successMessage = new AlertDialog.Builder(this);
		successMessage.setTitle("Erfolgreicher Import");
		successMessage.setMessage("Die Daten wurden erfolgreich überschrieben.");
		successMessage.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		}
    	);
		
    	final AlertDialog.Builder errorMessage = new AlertDialog.Builder(this);
    	errorMessage.setTitle("Import fehlgeschlagen");
    	errorMessage.setMessage("Die Daten konnten nicht importiert werden. Stellen Sie sicher, dass die neuen Daten auf der SD-Karte den namen: 'buergerbus_database.db' haben.");
    	errorMessage.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {}
    	}
    	);
    	
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Existierende Daten löschen?");
		alert.setMessage("Bei einem Import werden alle existierenden Daten überschrieben. Wollen Sie die existierenden Daten überschreiben?");
		alert.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				boolean success = false;
				String serial = null;

				SerialNumberUtil snu = new SerialNumberUtil(GeneralSettingsActivity.this);
				
				try {
					// store serial number
					serial = snu.getSerial();
				
					// Returns false when no database file exists at EXTERNAL_DB_FILEPATH, which
					// shows the error dialog naming the expected file name.
					success = importDatabase();
					
				} catch (Exception e) {
					Log.e(TAG, "Error importing DB: " + e);					
				} finally {
					
					// restore serial number
					if (serial != null) {
						snu.setSerial(serial);
					}
				}
				
				if (success) {
					successMessage.show();
				} else {
					errorMessage.show();
				}
			}
		});
		alert.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}
	
	/**
	 * Closes both helpers so the database is not open through them during the copy, copies the
	 * internal database file to EXTERNAL_DB_FILEPATH, and reopens the helpers in finally even if
	 * the copy throws. It returns true whenever no exception escapes.
	 */
	public boolean exportDatabase() throws IOException {

		mPasswordHelper.close();
		mOptionsHelper.close();

		try {
		String exportPath = EXTERNAL_DB_FILEPATH;
		Log.d(TAG, "exportPath = " + exportPath);
        File newDb = new File(exportPath);

        // getDatabasePath gives the full path of the app database named "data" in the app's
        // database directory.
        File oldDb = getDatabasePath("data");

        if (newDb.exists()) {
        	// An existing target file is overwritten, since opening a FileOutputStream on it
        	// truncates it first.
        	copyDbFile(oldDb, newDb);
        } else {
            // A missing target is created first; if creation fails, the failure is only logged and
            // nothing is copied.
            if (newDb.createNewFile()) {
            	copyDbFile(oldDb, newDb);
            } else {
            	Log.e(TAG, "Could not create db file");
            }
        }
		} finally {
		mPasswordHelper.open();
		mOptionsHelper.open();
		}
		
        return true;
	}

	/**
	 * Opens the source as a stream and closes it in finally; the target stream is handed to
	 * copyFile, which closes the channel it gets from it.
	 */
	private void copyDbFile(File from, File to) throws IOException {
		FileInputStream in = new FileInputStream(from);
		try {
			copyFile(in, new FileOutputStream(to));
		} finally {
			in.close();
		}
	}

	/**
	 * Closes both helpers, and when the external file exists, copies it over the internal database
	 * file and opens and closes a DbAdapter once on the copied file. Both helpers are reopened on
	 * both branches. Returns true only when a file was found and copied.
	 */
	public boolean importDatabase() throws IOException {
		
		mPasswordHelper.close();
		mOptionsHelper.close();

		boolean imported;
		
		String importPath = EXTERNAL_DB_FILEPATH;
		Log.d(TAG, "importPath = " + importPath);
        File newDb = new File(importPath);
        
        File oldDb = getDatabasePath("data");
        
        if (newDb.exists()) {
        	// The internal database file is truncated and replaced by the external file's bytes in
        	// one transfer.
        	copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));        	
            // open the copied database once
            DbAdapter dbHelper = new DbAdapter(this);
            dbHelper.open();
            dbHelper.close();
            
            mPasswordHelper.open();
            mOptionsHelper.open();

            imported = true;
        } else {

            mPasswordHelper.open();
            mOptionsHelper.open();

        	imported = false;
        }
        
        return imported;
	}
	
	/**
	 * Copies with one transferTo call from position 0 for the source channel's full size. The
	 * nested finally closes the target channel even when closing the source channel throws.
	 */
	private void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
	    FileChannel fromChannel = null;
	    FileChannel toChannel = null;
	    
	    try {
	        fromChannel = fromFile.getChannel();
	        toChannel = toFile.getChannel();
	        
	        fromChannel.transferTo(0, fromChannel.size(), toChannel);
	        
	    } finally {
	        try {
	            if (fromChannel != null) {
	                fromChannel.close();
	            }
	        } finally {
	            if (toChannel != null) {
	                toChannel.close();
	            }
	        }
	    }
	}

	/**
	 * Reads each option with its typed getter and writes it into the matching widget; numbers are
	 * shown in text fields as their decimal text.
	 */
	private void loadOptions() {

		// ask refuel cost
		boolean askRefuelCost = mOptionsHelper.getBooleanOption("ask_refuel_cost");
		mAskRefuelCost.setChecked(askRefuelCost);
		
		// ask pin
		boolean askPin = mOptionsHelper.getBooleanOption("ask_pin");
		mAskPin.setChecked(askPin);

		// ask mileage
		boolean askMileage = mOptionsHelper.getBooleanOption("option_ask_mileage");
		mAskMileage.setChecked(askMileage);
		
		// text size driver
		int fontSizeDriver = mOptionsHelper.getIntOption("text_size_driver_name");
		mFontSizeDriver.setText("" + fontSizeDriver);
		
		// text size cashbutton
		int fontSizeButton = mOptionsHelper.getIntOption("text_size_cash_button");
		mFontSizeButton.setText("" + fontSizeButton);
		
		// setup sdcard list
        ArrayList<String> storageDeviceList = ExternalSDCard.getMountedStorageList();
		ArrayAdapter<String> sdcard_spinner_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, storageDeviceList);
		sdcard_spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mExtSdcardSpinner.setAdapter(sdcard_spinner_adapter);
		
		// set selected sdcard
        String selectedPath = mOptionsHelper.getStringOption("path_ext_sdcard");
		// indexOf matches by string equality, so the stored path must equal a listed entry exactly
		// to be preselected; otherwise the spinner keeps its default selection.
		int index = storageDeviceList.indexOf(selectedPath);
		if (index != -1) {
			mExtSdcardSpinner.setSelection(index);
		}
		
		// routeoverview display size
		int routeOverviewDisplaySize = mOptionsHelper.getIntOption("route_overview_display_size");
		// Setting the progress here happens before the seek bar listener is attached in onCreate,
		// so it does not write the option back.
		mRouteOverviewDisplaySizeSeekBar.setProgress(routeOverviewDisplaySize);

        mBusNumber.setText("" + mOptionsHelper.getIntOption("option_bus_number"));

	}
}
