/*
 * Edits the printer options kept by OptionsDbAdapter, writing each option as soon as its control
 * changes instead of on a save button. onCreate wires every listener first and then calls
 * loadOptions, so restoring a checked box runs the same listener, SD card checks for the logo and
 * advert images included. The printer spinner starts with only the stored device name. Touching it
 * starts a SearchPrintersTask that replaces its items with the printers found, and
 * mSearchingPrinters keeps a second search from starting while one runs. The last-line text is
 * stored on pause, and onStop also closes the options adapter that onResume opens again.
 */
package com.android.BuergerBus.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.TicketPrinter.PublicPrinterFunctions;
import com.android.BuergerBus.TicketPrinter.printer.Printer;
import com.android.BuergerBus.TicketPrinter.printer.PrinterType;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.util.ExternalSDCard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PrinterSettingsActivity extends Activity {

    /**
     * Image file names that the logo and advert checkboxes look up in the root of the removable SD
     * card.
     */
    public static final String TICKET_LOGO_PICTURE_FILE = "ticket_logo.jpg";
    public static final String PRINT_ADVERT_PICTURE_FILE = "buergerbus_advertisement.jpg";
    public final static String TAG = "PrinterSettingsActivity";

    private OptionsDbAdapter mOptionsHelper;

    private EditText mTextLastLine;
    private CheckBox mUseTicketPrinter;
    private CheckBox mPrintAdvert;
    private CheckBox mPrintTicketLogo;
    private Spinner mPrinterSpinner;
    private Spinner mPrinterTypeSpinner;
    /**
     * True from the touch that starts a printer search until that search's onPostExecute runs.
     */
    private boolean mSearchingPrinters;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_printer);

        // Opened here and closed in onStop; onResume opens it again after each stop.
        mOptionsHelper = new OptionsDbAdapter(this);
        mOptionsHelper.open();

        mTextLastLine = (EditText) findViewById(R.id.edit_text_last_line);
        setupPrinterTypeSpinner();
        setupPrinterSpinner();
        setupTicketPrinterCheckbox();
        setupPrintAdvertCheckbox();
        setupPrintTicketLogoCheckbox();

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runs after all listeners are set, so restored values pass through them and may be
        // written back.
        loadOptions();
    }

    private void setupPrintTicketLogoCheckbox() {
        mPrintTicketLogo = (CheckBox) findViewById(R.id.check_box_print_logo);

        mPrintTicketLogo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking is validated; unchecking stores false directly.
                if (isChecked) {
                    // The card root must be readable before the logo file is looked for in it.
                    File root = new File(ExternalSDCard.getRemovableSDCardPath());
                    if (!root.canRead()) {
                        // The nested setChecked(false) does not reach this listener again, so
                        // false is stored here before returning.
                        mPrintTicketLogo.setChecked(false);
                        mOptionsHelper.updateOption("print_logo", false);
                        alertOkDialog("SD-Karte nicht lesbar", "Bitte stellen Sie sicher, " +
                                "dass eine SD-Karte eingesteckt und lesbar ist und der korrekte " +
                                "Pfad eingestellt ist.");
                        return;
                    }
                    // The logo must sit directly in the card root under the name
                    // TICKET_LOGO_PICTURE_FILE.
                    File f = new File(root, TICKET_LOGO_PICTURE_FILE);
                    if (!f.exists()) {
                        mPrintTicketLogo.setChecked(false);
                        mOptionsHelper.updateOption("print_logo", false);
                        alertOkDialog("Logo nicht gefunden", "Bitte stellen Sie sicher, " +
                                "dass eine Datei mit dem Namen '" + TICKET_LOGO_PICTURE_FILE + "' exisitiert.");
                        return;
                    }
                }
                // Reached only when the box was unchecked or when both checks passed.
                mOptionsHelper.updateOption("print_logo", isChecked);
            }
        });
    }

    private void setupPrintAdvertCheckbox() {
        mPrintAdvert = (CheckBox) findViewById(R.id.check_box_print_advert);

        mPrintAdvert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same checks as the logo checkbox, but for PRINT_ADVERT_PICTURE_FILE and the
                // print_advert option.
                if (isChecked) {
                    File root = new File(ExternalSDCard.getRemovableSDCardPath());
                    if (!root.canRead()) {
                        // As with the logo, false is stored here before returning.
                        mPrintAdvert.setChecked(false);
                        mOptionsHelper.updateOption("print_advert", false);
                        alertOkDialog("SD-Karte nicht lesbar", "Bitte stellen Sie sicher, " +
                                "dass eine SD-Karte eingesteckt und lesbar ist und der korrekte " +
                                "Pfad eingestellt ist.");
                        return;
                    }
                    File f = new File(root, PRINT_ADVERT_PICTURE_FILE);
                    if (!f.exists()) {
                        mPrintAdvert.setChecked(false);
                        mOptionsHelper.updateOption("print_advert", false);
                        alertOkDialog("Werbebild nicht gefunden", "Bitte stellen Sie sicher, " +
                                "dass eine Datei mit dem Namen '" + PRINT_ADVERT_PICTURE_FILE + "' exisitiert.");
                        return;
                    }
                }
                mOptionsHelper.updateOption("print_advert", isChecked);
            }
        });
    }

    private void setupTicketPrinterCheckbox() {
        mUseTicketPrinter = (CheckBox)findViewById(R.id.check_box_print_tickets);

        mUseTicketPrinter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored on every toggle, including the one caused by loadOptions.
                mOptionsHelper.updateOption("use_ticket_printer", isChecked);
                if(isChecked) {
                    // The printer choice is only visible while ticket printing is on.
                    mPrinterSpinner.setVisibility(Spinner.VISIBLE);
                }
                else {
                    mPrinterSpinner.setVisibility(Spinner.GONE);
                }
            }
        });
    }

    private void setupPrinterSpinner() {
        mPrinterSpinner = (Spinner)findViewById(R.id.spPrinters);
        mPrinterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {

                // A null view has no label to read, so nothing is stored for that selection.
                if(view == null) {
                    return;
                }
                // The row label is the device name itself, since the adapters hold plain strings.
                String deviceName = ((TextView) view).getText().toString();

                // if it is the STAR printer, show the STAR printer type selection
                // TODO: fix that for multiple printer types
                if (deviceName.contains("BT:Star Micronics")) {
                    // Star Micronics devices get the type spinner, and that spinner's listener
                    // stores the printer type.
                    mPrinterTypeSpinner.setVisibility(Spinner.VISIBLE);
                    mOptionsHelper.updateOption("option_printer_device_name", deviceName);
                } else {
                    // hide the STAR printer type spinner
                    mPrinterTypeSpinner.setVisibility(Spinner.GONE);
                    // Any other device is stored with PrinterType.STAR_MPOP as its type.
                    mOptionsHelper.updateOption("option_printer_type", PrinterType.STAR_MPOP.name());
                    mOptionsHelper.updateOption("option_printer_device_name", deviceName);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mPrinterSpinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // One gesture delivers several touch events, so the flag lets only the first start
                // a search until the running one finishes.
                if (mSearchingPrinters) {
                    return false;
                }
                mSearchingPrinters = true;
                SearchPrintersTask searchPrintersTask= new SearchPrintersTask(v.getContext());
                searchPrintersTask.execute();
                // Returning false leaves the touch to the spinner, so it still opens its list with
                // the current items while the search runs.
                return false;
            }
        });
    }

    private void setupPrinterTypeSpinner() {
        mPrinterTypeSpinner = (Spinner)findViewById(R.id.spPrinterType);
        // Only the Star Micronics types are offered, in the order starMicronicsValues returns
        // them.
        mPrinterTypeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,PrinterType.starMicronicsValues()));
        mPrinterTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {

                if(view == null) {
                    return;
                }

                String printerTypeName = ((TextView) view).getText().toString();
                // The label must equal an enum constant name, since valueOf throws
                // IllegalArgumentException otherwise; that name is what gets stored.
                mOptionsHelper.updateOption("option_printer_type", PrinterType.valueOf(printerTypeName).name());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Shows a message with a single Ok button whose click only dismisses the dialog.
     */
    private void alertOkDialog(String title, String text) {
        AlertDialog.Builder dialogBuilder = new  AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(text);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }});
        dialogBuilder.show();
    }

    @Override
    public void onPause() {
        String textLastLine = mTextLastLine.getText().toString();
        // Saves the last-line text on each pause.
        if(mOptionsHelper != null && textLastLine != null) {
            mOptionsHelper.updateOption("text_last_line", textLastLine);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        mOptionsHelper.open();
        super.onResume();
    }

    @Override
    public void onStop() {
        // Calls onPause again so the text is stored before the adapter closes.
        onPause();
        // Closed here and opened again in onResume when the activity returns.
        mOptionsHelper.close();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void loadOptions() {
        String textLastLine = mOptionsHelper.getStringOption("text_last_line");
        mTextLastLine.setText(""+textLastLine);
        // Setting these boxes fires their listeners when the stored value differs from the current
        // state, so a stored true re-runs the SD card checks and can be turned back to false.
        mUseTicketPrinter.setChecked(mOptionsHelper.getBooleanOption("use_ticket_printer"));
        mPrintAdvert.setChecked(mOptionsHelper.getBooleanOption("print_advert"));
        mPrintTicketLogo.setChecked(mOptionsHelper.getBooleanOption("print_logo"));

        // The spinner holds just the stored device name until a search replaces the list.
        List<String> printerDeviceName = new ArrayList<String>();
        Printer printer = mOptionsHelper.getPrinter();
        printerDeviceName.add(printer.getDeviceName());
        mPrinterSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, printerDeviceName));
        // The spinner position is taken to be the type's ordinal; a stored type whose ordinal is
        // not below the Star list length leaves the selection unchanged.
        if(printer.getPrinterType().ordinal() < PrinterType.starMicronicsValues().length) {
            mPrinterTypeSpinner.setSelection(printer.getPrinterType().ordinal());
        }
    }

    /**
     * Searches for printers off the UI thread and puts the result into the printer spinner.
     */
    public class SearchPrintersTask extends AsyncTask<Void, Integer, Integer> {
        private Context mContext;
        /**
         * Filled in doInBackground and read in onPostExecute.
         */
        private List<String> mPortList;

        public SearchPrintersTask(Context context) {
            mContext = context;
            Log.d(TAG, "SearchPrintersTask created!");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs on a background thread; the returned code is always 0 and goes unused.
            mPortList = PublicPrinterFunctions.getInstance().searchPrinters(mContext);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer doNotUse) {
            // fill the list with the found printers
            mPrinterSpinner.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, mPortList));
            // The flag is cleared only after the adapter is replaced, so the next touch can start
            // a new search.
            mSearchingPrinters = false;
        }
    };
}
