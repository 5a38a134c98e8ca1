package com.android.BuergerBus.activities;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.BuergerBus.CashRegisterElement;
import com.android.BuergerBus.CashRegisterFileOperations;
import com.android.BuergerBus.R;
import com.android.BuergerBus.TicketPrinter.PrintTicketTask;
import com.android.BuergerBus.TicketPrinter.PrintableTicket;
import com.android.BuergerBus.TicketPrinter.SimplePrinterFunctions;
import com.android.BuergerBus.dbAdapter.DriverDbAdapter;
import com.android.BuergerBus.dbAdapter.OptionsDbAdapter;
import com.android.BuergerBus.dbAdapter.PriceDbAdapter;
import com.android.BuergerBus.util.BitmapUtil;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.SerialNumberUtil;
import com.android.BuergerBus.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class handles the cash register: 8 buttons representing the prices are on the screen.
 * 
 */
public class CashRegisterActivity extends Activity {

	private static final String TAG = "CashRegisterActivity";

	private Button[] cashButtons;
	private TextView checkoutHistoryLabel;
	private Button undoButton;
	private int amountGotOut;
	
	/**
	 * Used for scrolling the price buttons.
	 */
	private int mPriceBtnScrollOffset = 0;
	
	/**
	 * Button for scrolling the price buttons up.
	 */
	private Button upButton;
	
	/**
	 * Button for scrolling the price buttons down.
	 */
	private Button downButton;
	
	/**
	 * DriverDBHelper.
	 */
	private DriverDbAdapter mDriverHelper;
	
	/**
	 * PriceDBHelper.
	 */
	private PriceDbAdapter mPriceHelper;
	
	/**
	 * DB Helper for reading the user-defined options.
	 */
	private OptionsDbAdapter mOptionsHelper;
	
	/**
	 * The id of the current driver.
	 */
	private long mDriverId;
	
	/**
	 * The registered checkouts, most recent first.
	 */
	private ArrayList<CashRegisterElement> checkoutHistory;
	
	/**
	 * The name of the current bus stop.
	 */
	private String mBusStopName;

	/**
	 * The scheduled time of departure when logging in.
	 */
	private String mSchedTime = "00:00:00";

	private boolean mPrintTickets = false;
	
	private SimplePrinterFunctions mPrinterFunctions = null;
	
	private Button printerButton;
	
	private TimerTask mCheckPrinterTask = null;
	private Timer mPrinterTaskTimer = null;
	
	/**
	 * Specifies the interval in milliseconds in which the printer check task will be run.
	 */
	private int mCheckPrinterInterval = 3200;
	
	/**
	 * Counts how many times connecting to the printer failed.
	 */
	private int mPrinterConnectFailCount = 0;
	
	/**
	 * While this is true, no printer connect checks will be performed, but only a decrement of
	 * mPrinterConnectFailCount. This flag will be set to true for 10 TimerTask runs if the
	 * printer task fails to connect to the printer 10 times in total.
	 */
	private boolean mPrinterConnectPause = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		android.util.Log.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.cash_register);
		
		SerialNumberUtil snu = new SerialNumberUtil(this);
		setTitle(getTitle() + " " + snu.getCompanyName());
		
		// receive the activities extras
		mDriverId = this.getIntent().getLongExtra("driver_id", -1l);
		mBusStopName = this.getIntent().getStringExtra("busstopname");
		mSchedTime = this.getIntent().getStringExtra("scheduled_departure_time");
		mPrintTickets = this.getIntent().getBooleanExtra("mPrintTickets", false);
		
		// mPrinterFunctions stays null unless printing is enabled. Every printer call below is
		// guarded by mPrintTickets.
		if (mPrintTickets) {
			mPrinterFunctions = SimplePrinterFunctions.getInstance();
		}
		
		mDriverHelper = new DriverDbAdapter(this);
		mDriverHelper.open();
		
		mOptionsHelper = new OptionsDbAdapter(this);
		mOptionsHelper.open();
		
		// create the list for undoing the last checkouts
		checkoutHistory = new ArrayList<CashRegisterElement>();
		
		mPriceHelper = new PriceDbAdapter(this);
		mPriceHelper.open();
		
		// initialise the button array
		cashButtons = new Button[8];
		cashButtons[0] = (Button) findViewById(R.id.cashButton1);
		cashButtons[1] = (Button) findViewById(R.id.cashButton2);
		cashButtons[2] = (Button) findViewById(R.id.cashButton3);
		cashButtons[3] = (Button) findViewById(R.id.cashButton4);
		cashButtons[4] = (Button) findViewById(R.id.cashButton5);
		cashButtons[5] = (Button) findViewById(R.id.cashButton6);
		cashButtons[6] = (Button) findViewById(R.id.cashButton7);
		cashButtons[7] = (Button) findViewById(R.id.cashButton8);

		// refresh price buttons with price list
		adjustButtons();
		
		TextView busStopName = (TextView) findViewById(R.id.textViewBusStopName);
		busStopName.setText(mBusStopName);
		
		upButton = (Button) findViewById(R.id.btn_prices_up);
		downButton = (Button) findViewById(R.id.btn_prices_down);
		
		// listeners of this button
		upButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "price scroll up button clicked, scroll_offset=" +
						mPriceBtnScrollOffset);
				
				// mPriceBtnScrollOffset always stays a multiple of 8, because the wrap below
				// rounds down. With 19 prices, going up from 0 jumps to 16, the page with prices
				// 16 to 18.
				mPriceBtnScrollOffset -= 8;
				if (mPriceBtnScrollOffset < 0) {
					mPriceBtnScrollOffset = (mPriceHelper.getPriceCount() - 1) -
							((mPriceHelper.getPriceCount() - 1) % 8);
				}
				
				adjustButtons();
			}
		});
		// listeners of this button
		downButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "price scroll down button clicked, scroll_offset=" +
						mPriceBtnScrollOffset);
				
				// Advances only while prices remain past this page, otherwise wraps to 0. With 19
				// prices, offset 16 wraps, since 19 is not greater than 24.
				if (mPriceHelper.getPriceCount() > (mPriceBtnScrollOffset + 8)) {
					mPriceBtnScrollOffset += 8;
				} else {
					mPriceBtnScrollOffset = 0;
				}
				
				adjustButtons();
			}
		});
		
		// printer things...
		if (mPrintTickets) {
			printerButton = (Button)findViewById(R.id.btn_printer);
			printerButton.setVisibility(View.VISIBLE);
			
			if (mPrinterFunctions.checkPrinter()) {
				printerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.printer_online));
			} else {
				printerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.printer_offline));
			}
			
			setupPrinterTasks();
		}
		
		// listeners of the back button
		Button backButton = (Button) findViewById(R.id.cash_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// listeners of the undo button
		undoButton = (Button) findViewById(R.id.buttonUndo);
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoCheckout();
			}
		});
		
		// listeners of the people get out button
		amountGotOut = 0;
		Button getOutButton = (Button) findViewById(R.id.getOutButton);
		getOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				amountGotOut++;
				Button currentButton = (Button) v;
				String getout = CashRegisterActivity.this.getString(R.string.getout);
				currentButton.setText(amountGotOut + "x\n" +  getout);
			}
		});
		
		// store a reference to the textView checkoutHistory for later use
		checkoutHistoryLabel = (TextView) findViewById(R.id.checkoutHistory);
		
		// listeners of the "undo getout" button
		Button undoGetoutButton = (Button) findViewById(R.id.buttonUndoGetout);
		undoGetoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (amountGotOut > 0) {
					amountGotOut--;
					Button getOutButton = (Button) findViewById(R.id.getOutButton);
					String getout = CashRegisterActivity.this.getString(R.string.getout);
					getOutButton.setText(amountGotOut + "x\n" +  getout);
				}
			}
		});
		
		// keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onPause() {
		android.util.Log.d(TAG, "onPause()");
		
		android.util.Log.v(TAG, "Writing cash register elements.");
		int busNr = mOptionsHelper.getIntOption("option_bus_number");
		// The history is cleared after writing so a later pause does not write the same checkouts
		// again. Undo cannot reach entries written here.
		CashRegisterFileOperations.writeCashRegisterElements(checkoutHistory, busNr);
		checkoutHistory.clear();
		
		if (amountGotOut > 0) {
			Cursor driverCursor = mDriverHelper.fetchDriver(mDriverId);
			
			String driverName = driverCursor.getString(1) + " " + driverCursor.getString(2);
			driverCursor.close();
			
			CashRegisterFileOperations.writeAmountGotOut(
					amountGotOut, mBusStopName, new Date(), driverName, busNr);
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		android.util.Log.d(TAG, "onResume()");
		super.onResume();
	}

	@Override
	public void onRestart() {
		android.util.Log.d(TAG, "onRestart()");
		super.onRestart();
		
		if (mPrintTickets) {
			resumePrinterTasks();
		}
		
		// Reopens the helpers that onStop closed. The printer timer is restarted for the same
		// reason.
		mDriverHelper.open();
		mPriceHelper.open();
		mOptionsHelper.open();
	}
	
	@Override
	public void onStop() {
		android.util.Log.d(TAG, "onStop()");
		
		mDriverHelper.close();
		mPriceHelper.close();
		mOptionsHelper.close();
		
		if (mPrintTickets) {
			cancelPrinterTasks();
		}
		
		super.onStop();
	}
	
	/**
	 * A cancelled Timer cannot schedule again. It is nulled so resumePrinterTasks creates a new
	 * one.
	 */
	private void cancelPrinterTasks() {
		if (mPrinterTaskTimer != null) {
			mPrinterTaskTimer.cancel();
			mPrinterTaskTimer.purge();
			mPrinterTaskTimer = null;
		}
	}
	
	private void resumePrinterTasks() {
		// start the printer task again, if there isn't one going
		if (mPrinterTaskTimer == null) {
			mPrinterTaskTimer = new Timer();
			if (mCheckPrinterTask != null) {
				// A fresh TimerTask is created because a TimerTask cannot be scheduled a second
				// time.
				mPrinterTaskTimer.schedule(createPrinterTask(), 0, this.mCheckPrinterInterval);
			}
		}
	}
	
	private void setupPrinterTasks() {
		TimerTask checkPrinterTask = createPrinterTask();
		mCheckPrinterTask = checkPrinterTask;
		mPrinterTaskTimer = new Timer();
		if (mPrinterTaskTimer != null) {
			mPrinterTaskTimer.schedule(checkPrinterTask, 0, this.mCheckPrinterInterval);
		}
	}
	
	private TimerTask createPrinterTask() {
		// The Handler binds to the Looper of the thread calling createPrinterTask, here the UI
		// thread from onCreate or onRestart. This lets the timer thread update printerButton
		// through it. what 0 means online, anything else offline.
		final Handler checkPrinterHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0) {
					printerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.printer_online));
				} else {
					printerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.printer_offline));
				}
				return false;
			}
		});
		
		Log.d(TAG, "Setting up printer watchdog.");
		return new TimerTask() {
			@Override
			public void run() {
				// if it failed connecting 10 times in total, pause for 10 runs
				if (mPrinterConnectFailCount == 10) {
					mPrinterConnectPause = true;
					Log.d(TAG, "TimerTask: failed to connect to printer 10 times total, " +
							"skipping next 10 checks.");
				}
				
				if (mPrinterConnectPause) {
					mPrinterConnectFailCount--;
					if (mPrinterConnectFailCount == 0) {
						mPrinterConnectPause = false;
						Log.d(TAG, "Skipped 10 checks, resuming.");
					} else {
						Log.d(TAG, "Skipped printer connection check.");
					}
					return;
				}
				
				Log.d(TAG, "Checking printer...");
				boolean printerStatus = mPrinterFunctions.checkPrinter();
				
				Message msg = Message.obtain(checkPrinterHandler, printerStatus ? 0 : 1);
				checkPrinterHandler.sendMessage(msg);
				
				if (!printerStatus) {
					Log.d(TAG, "TimerTask: printer not connected, trying to connect.");
					
					// The connection is dropped and reopened. Success is only seen by the next
					// run's checkPrinter.
					mPrinterFunctions.disconnectPrinter();
					mPrinterFunctions.connectPrinter();
					
					mPrinterConnectFailCount++;
				}
			}
		};
	}

	/**
	 * This method deletes all buttons and recreates them. It uses the categories
	 * saved in the database for filling the buttons with texts.
	 */
	private void adjustButtons() {
		// onClickListener
		View.OnClickListener cashButtonOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// track the last pos and print it if enabled
				int articleId = (Integer)((Button) v).getTag(R.id.button_number);
				checkoutArticle(articleId);
				
				if (mPrintTickets) {
					printTicket(articleId);
				}
				Log.d(TAG, "Price button pressed with pos '" + articleId + "'");
			}
		};
		
		// fetch all from Price source
		Cursor allPrices = mPriceHelper.fetchAll();
		
		// move cursor to first pos
		allPrices.moveToFirst();
		
		// move cursor mPriceBtnScrollOffset positions forwards
		allPrices.move(mPriceBtnScrollOffset);
		
		// clear all buttons, they will be set in the next step
		for (int i = 0; i < 8; ++i) {
			// Every slot is reset first, so slots without a price on this page stay invisible,
			// tagged -1 and without a listener.
			cashButtons[i].setVisibility(View.INVISIBLE);
			cashButtons[i].setText("");
			cashButtons[i].setTag(R.id.button_number, Integer.valueOf(-1));
			cashButtons[i].setOnClickListener(null);
		}
		
		// and refill with new prices (if any)
		for (int i = 0; !allPrices.isAfterLast() && i < 8; ++i) {
			// Column 3 is the stored position. Because the offset is a multiple of 8, this is
			// pricePos % 8. For example, position 10 on the page at offset 8 gives (10 + 8) % 8 =
			// 2.
			int pricePos = allPrices.getInt(3);
			int buttonPos = (pricePos + mPriceBtnScrollOffset) % 8;
			if (buttonPos < 0) {
				// shouldn't happen in the first place
				allPrices.moveToNext();
				continue;
			}
			
			String priceButtonText = allPrices.getString(1);
			
			if (priceButtonText.equals("")) {
				// empty text -> hide the button
				cashButtons[buttonPos].setVisibility(View.INVISIBLE);
			} else {
				// make it visible
				cashButtons[buttonPos].setVisibility(View.VISIBLE);
				cashButtons[buttonPos].setText(priceButtonText);
				// and store the pos of the price
				cashButtons[buttonPos].setTag(R.id.button_number, Integer.valueOf(pricePos));
				cashButtons[buttonPos].setOnClickListener(cashButtonOnClickListener);
			}
			
			allPrices.moveToNext();
		}
		
		allPrices.close();
	}
	
	/**
	 * Cancels the last registered checkout.
	 */
	private void undoCheckout() {
		// The history is most recent first, so the newest checkout that is not yet cancelled is
		// undone.
		if (!checkoutHistory.isEmpty()) {
			int pos = 0;
			// search the first checkout matching the criteria (has to be not cancelled)
			while (pos < checkoutHistory.size() && checkoutHistory.get(pos).isCancelled()) {
				++pos;
			}
			
			// if we've found such an element
			if (pos < checkoutHistory.size()) {
				// mark it as cancelled
				CashRegisterElement cre = checkoutHistory.remove(pos);
				cre.setCancelled(true);
				String priceName = "STORNO " + cre.getOperationName();
				cre.setOperationName(priceName);
				cre.setOperationValue(0f);
				checkoutHistory.add(pos, cre);
				
				refreshCheckoutHistoryLabel();
			}
		}
	}
	
	/**
	 * This method refreshes the checkoutHistoryLabel according to the 
	 * checkoutHistory list.
	 */
	private void refreshCheckoutHistoryLabel() {
		// determine number of entries to show
		int diff = 4;
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		int numCharsPerLine = 60;
		int len = checkoutHistory.size();
		String historyString = "";
		
		// Shows at most the 4 newest entries. subList is a view of the history, not a copy.
		if (len < 4) {
			diff = len;
		}
		
		List<CashRegisterElement> displayHistory = checkoutHistory.subList(0, diff);
		
		for (int i = 0; i < displayHistory.size(); i++) {
			CashRegisterElement cre = displayHistory.get(i);
			// tmp used for the last part
			String tmpStr = dateFormat.format(cre.getOperationDate()) +
					" - " + cre.getOperationName();
			// add the entry, two entries per line
			historyString += StringUtil.padStringRight(tmpStr, numCharsPerLine, ' ', 30)
					+ "    ";
			// A line break follows every second entry, giving two entries per line.
			if (i % 2 == 1) {
				historyString += "\n";
			}
		}
		
		checkoutHistoryLabel.setText(historyString);
	}
	
	/**
	 * This method is called, when a checkout is made.
	 * @param articleID
	 */
	public void checkoutArticle(int articleID) {
		android.util.Log.v(TAG, "Artikel " + articleID + " wurde gekauft.");
		
		Cursor elementPriceCursor = mPriceHelper.fetchPriceWithPosition(articleID);
		// get the attributes
		String priceName = elementPriceCursor.getString(1);
		float priceValue = elementPriceCursor.getFloat(2);
		elementPriceCursor.close();
		
		// same procedure as above but for the driver
		Cursor driverCursor = mDriverHelper.fetchDriver(mDriverId);
		String driverName = driverCursor.getString(1) + " " + driverCursor.getString(2);
		driverCursor.close();
		
		// create a CashRegisterElement to save
		CashRegisterElement cre = new CashRegisterElement(driverName, new Date(),
				priceName, priceValue, mBusStopName, mSchedTime);
		// Inserting at the front keeps the history most recent first, which undo and the label
		// depend on.
		checkoutHistory.add(0, cre);
		
		refreshCheckoutHistoryLabel();
	}
	
	/**
	 * This method prints a ticket showing the info from the article at articleID.
	 * @param articleID
	 */
	public void printTicket(int articleID) {
		boolean printThisTicket;
		// check if print ticket is ticked for this item
		Cursor elementPriceCursor = mPriceHelper.fetchPriceWithPosition(articleID);
		// get the attributes
		if (elementPriceCursor.getInt(4) == 0) {
			printThisTicket = false;
		} else {
			printThisTicket = true;
		}
		
		if (printThisTicket) {
			// check printer status
			if (mPrinterFunctions.checkPrinter()) {
				android.util.Log.v(TAG, "Drucke Ticket f\u00fcr articleID: " + articleID);
				
				// get the attributes
				String priceName = elementPriceCursor.getString(1);
				float priceValue = elementPriceCursor.getFloat(2);
				
				Bitmap pictureMultiTicketTop = null;
				Bitmap pictureMultiTicketBottom = null;
				// multiticket status: 1 for single tickets (no circles on ticket), more than 1
				// for multitickets (circles on ticket)
				int multiTicket = elementPriceCursor.getInt(4);
				// For example, 7 gives a top row of 5 circles and a bottom row of 2. A value of 3
				// gives only a top row, and 1 gives no circles.
				if (multiTicket > 5) {
					pictureMultiTicketTop = getMultiTicketCircles(5);
					pictureMultiTicketBottom = getMultiTicketCircles(multiTicket - 5);
				} else if (multiTicket > 1) {
					pictureMultiTicketTop = getMultiTicketCircles(multiTicket);
				}
				
				Bitmap pictureAdvert = null;
				// get the advert from SD card, if option 'print_advert' is enabled
				boolean printAdvert = mOptionsHelper.getBooleanOption("print_advert");
				if (printAdvert) {
					pictureAdvert = BitmapFactory.decodeFile(ExternalSDCard.getRemovableSDCardPath() + "/"
							+ "buergerbus_advertisement.jpg");
				}
				
				// busticket logo from resources
				Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.bus_logo_ticket);
				
				long millis = System.currentTimeMillis();
				
				// get last line of text from settings
				String lastLine = mOptionsHelper.getStringOption("text_last_line");
				
				// create a PrintableTicket that will be printed by the PrintTicketTask
				PrintTicketTask task = new PrintTicketTask();
				task.execute(new PrintableTicket(priceName, priceValue, mBusStopName, logo, lastLine,
						pictureMultiTicketTop, pictureMultiTicketBottom, pictureAdvert));
				
				long tdiff = System.currentTimeMillis() - millis;
				Log.d(TAG, "millis to print: " + tdiff);
			} else {
				Log.e(TAG, "Printer not ready, not printing ticket.");
			}
		}
		elementPriceCursor.close();
	}
	
	private Bitmap getMultiTicketCircles(int multiTicket) {
		// Only 5 circles per line
		Bitmap fiveCircles = BitmapFactory.decodeResource(getResources(), R.drawable.ic_circles_05);
		Bitmap fourCircles = BitmapFactory.decodeResource(getResources(), R.drawable.ic_circles_04);
		Bitmap threeCircles = BitmapFactory.decodeResource(getResources(), R.drawable.ic_circles_03);
		Bitmap twoCircles = BitmapFactory.decodeResource(getResources(), R.drawable.ic_circles_02);
		Bitmap oneCircle = BitmapFactory.decodeResource(getResources(), R.drawable.ic_circles_01);
		// Index n - 1 gives n circles for a remainder of 1 to 4.
		Bitmap[] nCircles = { oneCircle, twoCircles, threeCircles, fourCircles };
		
		// For example, 7 gives one full row and a two-circle row. For 5 the extra slot stays null
		// and is passed to combineVertical as it is.
		int numFullRows = multiTicket / 5;
		Bitmap[] bitmaps = new Bitmap[numFullRows + 1];	// extra row if needed
		for (int i = 0; i < numFullRows; i++) {
			bitmaps[i] = fiveCircles;
		}
		if (multiTicket % 5 != 0) {
			bitmaps[numFullRows] = nCircles[(multiTicket % 5) - 1];
		}
		return BitmapUtil.combineVertical(bitmaps);
	}
}
