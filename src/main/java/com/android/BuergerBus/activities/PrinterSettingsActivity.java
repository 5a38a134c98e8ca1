package com.android.BuergerBus.activities;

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
import com.android.BuergerBus.TicketPrinter.SimplePrinterFunctions;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.util.ExternalSDCard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PrinterSettingsActivity extends Activity {
	/**
	 * File name of picture to use for advertisement on each printed ticket.
	 */
	public static final String PRINT_ADVERT_PICTURE_FILE = "buergerbus_advertisement.jpg";
	
	/**
	 * File name of picture to use as logo on each printed ticket.
	 */
	public static final String TICKET_LOGO_PICTURE_FILE = "ticket_logo.jpg";
	
	public static final String TAG = "PrinterSettingsActivity";
	
	private boolean				mSearchingPrinters;
	
	private OptionsDbAdapter	mOptionsHelper;
	// Options which should be edited
	private EditText	mTextLastLine;
	private Spinner		mPrinterSpinner;
	private CheckBox	mUseTicketPrinter;
	private CheckBox	mPrintAdvert;
	private CheckBox	mPrintTicketLogo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_printer);

		mOptionsHelper = new OptionsDbAdapter(this);
		mOptionsHelper.open();

		mTextLastLine = (EditText) this.findViewById(R.id.edit_text_last_line);
		mPrinterSpinner = (Spinner) this.findViewById(R.id.spPrinters);
		mPrinterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selected view may be null. In that case nothing is stored.
				if (view != null) {
					// Items use simple_spinner_item, whose view is a TextView.
					String deviceName = ((TextView) view).getText().toString();
					mOptionsHelper.updateOption("option_printer_device_name", deviceName);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mPrinterSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Only one search runs at a time. The flag is cleared only in onPostExecute, so
				// further touches are ignored until the task finishes.
				if (!mSearchingPrinters) {
					mSearchingPrinters = true;
					(new SearchPrintersTask(view.getContext())).execute();
					// Done searching of printers should be indicated by onPostExecute() of SearchPrintersTask
					// TODO: Take care when task is killed before printers ar actually set.
				}
				// Still allow default action - i.e. open selection dialog...
				return false;
			}
		});
		mUseTicketPrinter = (CheckBox) this.findViewById(R.id.check_box_print_tickets);
		mUseTicketPrinter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mOptionsHelper.updateOption("use_ticket_printer", isChecked);
				// The printer selection is shown only while the ticket printer is enabled.
				if (isChecked) {
					// TODO: check if printer is available?
					mPrinterSpinner.setVisibility(View.VISIBLE);
				} else {
					mPrinterSpinner.setVisibility(View.GONE);
				}
			}
		});
		new AlertDialog.Builder(this);
		mPrintAdvert = (CheckBox) this.findViewById(R.id.check_box_print_advert);
        mPrintAdvert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if ( isChecked ) {
                         // The picture must be readable on the removable card before the option
                         // can be enabled. Otherwise the box is reset and a dialog explains why.
                         File root = new File(ExternalSDCard.getRemovableSDCardPath());
                         if ( !root.canRead() ) {
                              buttonView.setChecked(false);
                              alertOkDialog("SD-Karte nicht lesbar", "Bitte stellen Sie sicher, dass eine "
                                            + "SD-Karte eingesteckt und lesbar ist und der korrekte Pfad eingestellt ist.");
                              return;
                         }
                         else {
                              File advert_file = new File(root, PRINT_ADVERT_PICTURE_FILE);
                              if ( !advert_file.exists() ) {
                                   buttonView.setChecked(false);
                                   alertOkDialog("Werbebild nicht gefunden", "Bitte stellen Sie sicher, dass eine "
                                                 + "Datei mit dem Namen '" + PRINT_ADVERT_PICTURE_FILE + "' exisitiert.");
                                   return;
                              }
                         }
                    }
                    // Reached only when unchecking or when both file checks pass. The
                    // setChecked(false) calls above re-enter this listener with false, which
                    // stores false.
                    mOptionsHelper.updateOption("print_advert", isChecked);
                }
           });
		mPrintTicketLogo = (CheckBox) this.findViewById(R.id.check_box_print_logo);
		mPrintTicketLogo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					File root = new File(ExternalSDCard.getRemovableSDCardPath());
					if (!root.canRead()) {
						buttonView.setChecked(false);
						alertOkDialog("SD-Karte nicht lesbar", "Bitte stellen Sie sicher, dass eine "
								+ "SD-Karte eingesteckt und lesbar ist und der korrekte Pfad eingestellt ist.");
						return;
					}
					else {
						File logo_file = new File(root, TICKET_LOGO_PICTURE_FILE);
						if (!logo_file.exists()) {
							buttonView.setChecked(false);
							alertOkDialog("Logo nicht gefunden", "Bitte stellen Sie sicher, dass eine "
									+ "Datei mit dem Namen '" + TICKET_LOGO_PICTURE_FILE + "' exisitiert.");
							return;
						}
					}
				}
				mOptionsHelper.updateOption("print_logo", isChecked);

			}
		});
		// Keeps the screen on while this settings screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Must run after the listeners are attached. Restoring the boxes then fires their
		// listeners, but only where the stored state differs from the current one. So the card
		// checks also run at startup and may reset a stored option to false.
		loadOptions();
	};

	//TODO: public?
	private void alertOkDialog(String title, String text) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PrinterSettingsActivity.this);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(text);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// all ok...
				}
			});
		dialogBuilder.show();
		
	}
	
	/**
	 * Stores the text of the last ticket line.
	 */
	@Override
	public void onPause ()
	{
		String textLastLine = mTextLastLine.getText().toString();
		if ((mOptionsHelper != null) && (textLastLine != null)) {
			mOptionsHelper.updateOption("text_last_line", textLastLine);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// The activity has become visible (it is now "resumed").
		mOptionsHelper.open();
		super.onResume();
	}

	@Override
	public void onStop() {
		// Stores the last ticket line once more while the options database is still open.
		onPause();
		mOptionsHelper.close();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void loadOptions() {
		String textLastLine = mOptionsHelper.getStringOption("text_last_line");
		// A missing option is shown as an empty field.
		mTextLastLine.setText(textLastLine == null ? "" : textLastLine);
		mUseTicketPrinter.setChecked(mOptionsHelper.getBooleanOption("use_ticket_printer"));
		mPrintAdvert.setChecked(mOptionsHelper.getBooleanOption("print_advert"));
		mPrintTicketLogo.setChecked(mOptionsHelper.getBooleanOption("print_logo"));
		
		// TODO: Shall we have an option to select the printer from the spinner?
		// If so, by which default will the spinner be filled?
		// Alternative: do not store printer device name in db as option and established connection
		// to printer everytime upon activity start.
		List<String> printerDeviceName = new ArrayList<String>();
		// Until a search has run, the spinner holds at most one entry: the stored device name.
		String storedDeviceName = mOptionsHelper.getStringOption("option_printer_device_name");
		if (storedDeviceName != null) {
			printerDeviceName.add(storedDeviceName);
		}
		mPrinterSpinner.setAdapter(new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, printerDeviceName));
	}
	
	/**
	 * Searches for printers off the UI thread and refills the spinner with the found ports. As an
	 * inner class it uses the activity's spinner and search flag.
	 */
	public class SearchPrintersTask extends AsyncTask<Void, Integer, Integer> {

		/**
		 * This is the context which will be used to search for printers and to
		 * fill the spinner once we have finished search...
		 */
		private Context mContext;

		/**
		 * List of ports of printers to fill the spinner with...
		 */
		private List<String> mPortList;

		public SearchPrintersTask(Context context) {
			mContext = context;
			Log.d("PrinterSettingsActivity", "SearchPrintersTask created!");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Runs on a background thread. The list is only read in onPostExecute on the UI
			// thread.
			mPortList = SimplePrinterFunctions.getInstance().searchPrinters(mContext);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer doNotUse) {
			// set the spinner from the ui thread
			mPrinterSpinner.setAdapter(new ArrayAdapter<String>( mContext, android.R.layout.simple_spinner_item, mPortList));
			// Clearing the flag lets the next touch start a new search.
			mSearchingPrinters = false;
		}

	}


}
