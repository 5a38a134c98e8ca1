/*
 * Runs a touch cash register for one bus stop. The driver taps buttons to record passengers
 * getting in and out and to sell priced items, and each tap adds a CashRegisterElement to the
 * front of an in-memory history. The price buttons show one page of eight stored prices at a time,
 * and the up and down buttons page through them. Cancellations happen in StornoActivity, which
 * receives the history as JSON and returns an edited copy. Leaving, either by the back button or
 * by a GPS fix far enough from the first accurate one, writes the history and in/out totals to
 * file and then updates the shared passenger count.
 */
package com.android.BuergerBus.activities.cashRegister;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.GPSActivity;
import com.android.BuergerBus.activities.GpsConstants;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.PriceDbAdapter;
import com.android.BuergerBus.db.entity.Price;
import com.android.BuergerBus.fileOperations.CashRegisterFileOperations;
import com.android.BuergerBus.fileOperations.elements.CashRegisterElement;
import com.android.BuergerBus.util.PassengerUtil;
import com.android.BuergerBus.util.SerialNumberUtil;
import com.android.BuergerBus.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PassengerCountCashRegisterActivity extends GPSActivity {

	private static final String TAG = "CashRegisterActivity";

	/**
	 * Buttons per price page; it is also the paging step, and half of it is how many history
	 * entries the label shows.
	 */
	private static final int PRICE_BUTTON_COUNT = 8;

	private long mDriverId;
	private String mBusStopName;
	private DriverDbAdapter mDriverHelper;
	private PriceDbAdapter mPriceHelper;
	private OptionsDbAdapter mOptionsHelper;

	/**
	 * The newest entry is always at index 0 because every add inserts at the front; undo and the
	 * label rely on that order. The list is replaced by the one StornoActivity returns and is
	 * cleared once written.
	 */
	private ArrayList<CashRegisterElement> checkoutHistory;
	private TextView checkoutHistoryLabel;
	/**
	 * Counts of active in and out taps; they are recomputed from the history after a storno and
	 * written as totals on exit.
	 */
	private int amountGotIn;
	private int amountGotOut;
	/**
	 * First accurate GPS fix since the last pause; later fixes are measured against it.
	 */
	private Location lastKnownLocation;
	private Button[] cashButtons;

	private Button upButton;
	private Button downButton;
	private Button getInButton;
	private Button getOutButton;
	private Button undoGetInButton;
	private Button undoGetOutButton;

	private final int STORNO_ACTIVITY_REQUEST_CODE = 1337;
	private final Gson gson = new GsonBuilder().create();

	/**
	 * Maps a price position (cursor column 3) to how often it was sold on this screen. Every
	 * stored price gets a zero before the buttons are drawn, because the captions and the click
	 * handler unbox these values.
	 */
	private Map<Integer, Integer> amountsPrice = new HashMap<Integer, Integer>();

	/**
	 * Index of the first price row on the current page; every update keeps it a multiple of
	 * PRICE_BUTTON_COUNT.
	 */
	private int mPriceBtnScrollOffset = 0;

	private String mSchedTime = "00:00:00";
	/**
	 * True while the price rows replace the in/out buttons; it decides what the up button does at
	 * offset zero.
	 */
	private boolean showingPriceLayout = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.passenger_count_cash_register);

		SerialNumberUtil snu = new SerialNumberUtil(this);

		setTitle(getTitle() + " " + snu.getCompanyName());

		// Driver id, stop name and scheduled time come from the starting intent and are copied
		// into every history entry; a missing driver id becomes -1.
		mDriverId = getIntent().getLongExtra("driver_id", -1);
		mBusStopName = getIntent().getStringExtra("busstopname");
		mSchedTime = getIntent().getStringExtra("scheduled_departure_time");

		// init DB
		mDriverHelper = new DriverDbAdapter(this);
		mDriverHelper.open();

		mOptionsHelper = new OptionsDbAdapter(this);
		mOptionsHelper.open();

		// init the checkoutHistory with an empty array list
		checkoutHistory = new ArrayList<CashRegisterElement>();

		mPriceHelper = new PriceDbAdapter(this);
		mPriceHelper.open();

		// Must run after mPriceHelper is opened and before adjustButtons, which reads amountsPrice
		// for each visible price.
		resetPriceAmounts(); //Creating amountsPrice Map with default 0s for each key

		cashButtons = new Button[PRICE_BUTTON_COUNT];
		cashButtons[0] = (Button) findViewById(R.id.cashButton1);
		cashButtons[1] = (Button) findViewById(R.id.cashButton2);
		cashButtons[2] = (Button) findViewById(R.id.cashButton3);
		cashButtons[3] = (Button) findViewById(R.id.cashButton4);
		cashButtons[4] = (Button) findViewById(R.id.cashButton5);
		cashButtons[5] = (Button) findViewById(R.id.cashButton6);
		cashButtons[6] = (Button) findViewById(R.id.cashButton7);
		cashButtons[7] = (Button) findViewById(R.id.cashButton8);

		adjustButtons(); // adjust buttons according to configured items

		TextView busStopName = (TextView) findViewById(R.id.textViewBusStopName);
		busStopName.setText(mBusStopName);

		upButton = (Button) findViewById(R.id.btn_prices_up);
		downButton = (Button) findViewById(R.id.btn_prices_down);

		upButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// On the first page with prices showing, the up button does not scroll; it hides
				// the price rows and the storno button and restores the in/out buttons.
				if (showingPriceLayout  && mPriceBtnScrollOffset == 0) {
					View layoutEinAus = findViewById(R.id.linearLayoutEinAus);
					View layoutInner1 = findViewById(R.id.linearLayoutInner1);
					View layoutInner2 = findViewById(R.id.linearLayoutInner2);
					View buttonUndo = findViewById(R.id.buttonUndoPrice);

					layoutEinAus.setVisibility(View.VISIBLE);
					layoutInner1.setVisibility(View.GONE);
					layoutInner2.setVisibility(View.GONE);
					buttonUndo.setVisibility(View.GONE);
					
					showingPriceLayout = false;
				} else {
					Log.d(TAG, "price scroll up button clicked, scroll_offset="
							+ mPriceBtnScrollOffset);

					// Steps back one page; going below zero wraps to the start of the last page,
					// e.g. 19 prices gives 16, and 16 prices give 8.
					mPriceBtnScrollOffset -= PRICE_BUTTON_COUNT;

					if (mPriceBtnScrollOffset < 0) {
						// Integer division and re-multiplication round the last index down to its
						// page start, and Math.max keeps the offset at zero when no prices exist.
						mPriceBtnScrollOffset = Math.max(mPriceHelper.getPriceCount() - 1, 0)
								/ PRICE_BUTTON_COUNT * PRICE_BUTTON_COUNT;
					}

				}
				adjustButtons();
			}
		});

		downButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d(TAG, "price scroll down button clicked, scroll_offset="
						+ mPriceBtnScrollOffset);
				// Advances only while prices remain beyond this page and otherwise wraps to the
				// start. For example, with 19 prices and offset 16, 19 is not above 24, so the
				// offset returns to 0.
				if (mPriceHelper.getPriceCount() > mPriceBtnScrollOffset
						+ PRICE_BUTTON_COUNT) {
					mPriceBtnScrollOffset += PRICE_BUTTON_COUNT;
				} else {
					mPriceBtnScrollOffset = 0;
				}

				adjustButtons();
			}
		});

		// Set back button
		Button backButton = (Button) findViewById(R.id.cash_back_button);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Goes through onBackPressed so the history is written before the activity
				// finishes.
				onBackPressed();
			}
		});

		// set up getInButton and getOutButton and setup button listeners

		amountGotOut = 0;
		getOutButton = (Button) findViewById(R.id.getOutButton);
		getOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap bumps the counter, relabels the button and records an "Ausstieg" entry
				// with value 0. The driver name is columns 1 and 2 of the driver row, joined by a
				// space.
				amountGotOut++;
				Button currentButton = (Button) v;
				
				currentButton.setText(amountGotOut + "x\nAusstieg");

				Cursor myDriver = mDriverHelper.fetchDriver(mDriverId);
				//noinspection ConstantConditions
				String driverName = myDriver.getString(1) + " "
						+ myDriver.getString(2);
				myDriver.close();
				CashRegisterElement cre = new CashRegisterElement(driverName,
						new Date(), "Ausstieg", 0, mBusStopName, mSchedTime);
				// Inserting at index 0 keeps the newest entries first, which the undo search and
				// the label expect.
				checkoutHistory.add(0, cre);
				refreshCheckoutHistoryLabel();
			}
		});

		checkoutHistoryLabel = (TextView) findViewById(R.id.checkoutHistory);
		
		amountGotIn = 0;
		getInButton = (Button) findViewById(R.id.getInButton);
		getInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Same steps as the get-out handler, but the entry is recorded as "Einstieg".
				amountGotIn++;
				Button currentButton = (Button) v;
				
				currentButton.setText(amountGotIn + "x\nEinstieg");

				Cursor myDriver = mDriverHelper.fetchDriver(mDriverId);
				//noinspection ConstantConditions
				String driverName = myDriver.getString(1) + " "
						+ myDriver.getString(2);
				myDriver.close();
				CashRegisterElement cre = new CashRegisterElement(driverName,
						new Date(), "Einstieg", 0, mBusStopName, mSchedTime);
				checkoutHistory.add(0, cre);
				refreshCheckoutHistoryLabel();
			}
		});

		setupStornoButton();

		undoGetOutButton = (Button) findViewById(R.id.buttonUndoGetOut);
		undoGetOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Cancels the latest active exit entry. The counter is only lowered while above
				// zero, so repeated undos cannot make it negative.
				undoGetOutCheckout();
				if (amountGotOut > 0) {
					amountGotOut--;
					setUndoButtonTexts();
				}
				refreshCheckoutHistoryLabel();
			}
		});
		
		undoGetInButton = (Button) findViewById(R.id.buttonUndoGetIn);
		undoGetInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Here the label refresh happens inside undoGetInCheckout.
				undoGetInCheckout();
				if (amountGotIn > 0) {
					amountGotIn--;
				}
				setUndoButtonTexts();
			}
		});
		
		Button buttonDownToPrices = (Button) findViewById(R.id.downButtonToPrices);
		buttonDownToPrices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// remove Layout1 (Einstieg/Ausstieg Buttons)
				// add Layout2 and 3 with Prices

				View layoutEinAus = findViewById(R.id.linearLayoutEinAus);
				View layoutInner1 = findViewById(R.id.linearLayoutInner1);
				View layoutInner2 = findViewById(R.id.linearLayoutInner2);
				View buttonUndo = findViewById(R.id.buttonUndoPrice);
				
				// Swaps the in/out row for the two price rows and shows the storno button; the up
				// button reverses this on the first page.
				layoutEinAus.setVisibility(View.GONE);
				layoutInner1.setVisibility(View.VISIBLE);
				layoutInner2.setVisibility(View.VISIBLE);
				
				buttonUndo.setVisibility(View.VISIBLE);
				
				showingPriceLayout = true;
			}
		});

		// Keeps the screen on while the register is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void setUndoButtonTexts() {
		getOutButton.setText(amountGotOut + "x\nAusstieg");
		getInButton.setText(amountGotIn + "x\nEinstieg");
	}
	
	/**
	 * Rebuilds both counters from the history after StornoActivity may have cancelled entries.
	 * Cancelled entries and price sales are not counted; for example, Einstieg, a cancelled
	 * Einstieg, Ausstieg and a price give in 1 and out 1.
	 */
	private void calcGetInGetOut() {
		amountGotIn = 0;
		amountGotOut = 0;
		for (int i = 0; i < checkoutHistory.size(); i++) {
			if (!checkoutHistory.get(i).isCancelled()) {
				switch (checkoutHistory.get(i).getOperationName()) {
					case "Einstieg":
						amountGotIn++;
						break;
					case "Ausstieg":
						amountGotOut++;
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Sends the whole history to StornoActivity as a JSON array, with countCancelPassenger false
	 * and the stop name. The edited list returns to onActivityResult under the same request code.
	 */
	private void setupStornoButton() {
		Button stornoButton = (Button) findViewById(R.id.buttonUndoPrice);
		stornoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d(TAG, "pushing checkoutHistory: "
						+ String.valueOf(checkoutHistory));

				Intent i = new Intent(PassengerCountCashRegisterActivity.this,
						StornoActivity.class);
				i.putExtra("checkoutHistory", gson.toJson(checkoutHistory));
				i.putExtra("countCancelPassenger", false);
				i.putExtra("busstopname", mBusStopName);

				startActivityForResult(i, STORNO_ACTIVITY_REQUEST_CODE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The returned JSON replaces the history list, and the counters are recounted from it
		// before the button captions are set.
		if (requestCode == STORNO_ACTIVITY_REQUEST_CODE) {
			checkoutHistory = gson.fromJson(
					data.getStringExtra("checkoutHistory"),
					new TypeToken<List<CashRegisterElement>>() {
					}.getType());
			refreshCheckoutHistoryLabel();
			calcGetInGetOut();
			setUndoButtonTexts();
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		// Order matters: countPassengers runs both counters down below zero, so the totals must be
		// written first.
		writeCheckouthistory();
		countPassengers();

		this.finish();
	}

	private void countPassengers() {
		// Applies one plusPassenger per boarding and one minusPassenger per exit to the shared
		// PassengerUtil instance. For example, in 3 and out 1 give a net of +2, and both counters
		// end at -1.
		while (amountGotIn-- > 0) {
			PassengerUtil.getInstance().plusPassenger();
		}

		while (amountGotOut-- > 0) {
			PassengerUtil.getInstance().minusPassenger();
		}
	}

	@Override
	public void onPause() {
		// Clearing the anchor makes the first accurate fix after resuming the new reference point.
		lastKnownLocation = null;
		super.onPause();
	}

	/**
	 * Passes the whole history, cancelled entries included, to the file writer with the configured
	 * bus number, then empties the list. The in/out totals are written separately, and only when
	 * positive.
	 */
	private void writeCheckouthistory() {
		int busNr = mOptionsHelper.getIntOption("option_bus_number");

		Log.d(TAG, "onPause()");

		Log.v(TAG, "Writing cash register elements.");
		CashRegisterFileOperations.writeCashRegisterElements(checkoutHistory, busNr);
		checkoutHistory.clear();
		String driverName = mDriverHelper.getFullName(mDriverId);
		if (amountGotIn > 0) {
			CashRegisterFileOperations.writeAmountGotInOut(amountGotIn,
					mBusStopName, new Date(), driverName, "Einstieg", busNr);
		}
		if (amountGotOut > 0) {
			CashRegisterFileOperations.writeAmountGotInOut(amountGotOut,
					mBusStopName, new Date(), driverName, "Ausstieg", busNr);
		}
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
	}

	@Override
	public void onRestart() {
		Log.d(TAG, "onRestart()");
		super.onRestart();

		// Reopens the adapters closed in onStop; the options adapter stays open from onCreate
		// until onDestroy.
		mDriverHelper.open();
		mPriceHelper.open();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop()");
		mDriverHelper.close();
		mPriceHelper.close();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mOptionsHelper.close();
		super.onDestroy();
	}

	@Override
	protected void locationChanged(Location location) {
		Log.d(TAG, "locationChanged");
		float accuracy = location.getAccuracy();

		// Fixes whose accuracy value exceeds MIN_ACCURACY are ignored; they neither set the anchor
		// nor close the screen.
		if (accuracy > GpsConstants.MIN_ACCURACY) {
			Log.d(TAG, "Accuracy is too low.");
			return;
		}

		if (lastKnownLocation == null) {
			Log.d(TAG, "Setting lastKnownLocation.");
			lastKnownLocation = location;
			return;
		}

		// Moving farther than BUS_DRIVE_AWAY_DISTANCE from the anchor closes the register through
		// onBackPressed, which writes the history just like a manual exit.
		if (location.distanceTo(lastKnownLocation) > GpsConstants.BUS_DRIVE_AWAY_DISTANCE) {
			Log.d(TAG, "Driving away, closing cash register.");
			onBackPressed();
		}
	}

	private void resetPriceAmounts() {
		Cursor c = mPriceHelper.fetchAll();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			int pricePos = c.getInt(3);
			amountsPrice.put(pricePos, 0);
			c.moveToNext();
		}
		c.close();
	}

	/**
	 * Redraws the current page. It first hides and detaches all eight buttons, then fills them
	 * from up to eight cursor rows starting at mPriceBtnScrollOffset. It runs again after each
	 * sale so the counts in the captions update.
	 */
	private void adjustButtons() {
		OnClickListener cashButtonOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the price position set below; buttons reset to -1 have no
				// listener, so only filled buttons reach this handler.
				int articleId = ((Integer) ((Button) v)
						.getTag(R.id.button_number));

				checkoutArticle(articleId);

				int amount = amountsPrice.get(articleId);
				amountsPrice.put(articleId, ++amount);

				Log.d(TAG, "Price button pressed with pos '" + articleId + "'");
				Log.d(TAG, "amount: " + amountsPrice.get(articleId));
				adjustButtons();
			}
		};

		Cursor c = mPriceHelper.fetchAll();
		c.moveToFirst();
		// Skips the rows of earlier pages; an offset past the end leaves the cursor after the last
		// row, so nothing is drawn.
		c.move(mPriceBtnScrollOffset);

		for (int i = 0; i < PRICE_BUTTON_COUNT; i++) {
			cashButtons[i].setVisibility(View.INVISIBLE);
			cashButtons[i].setText("");
			cashButtons[i].setTag(R.id.button_number, -1);
			cashButtons[i].setOnClickListener(null);
		}

		int doneItems = 0;
		while (!c.isAfterLast()  && doneItems < PRICE_BUTTON_COUNT) {
			int pricePos = c.getInt(3);

			// The button slot comes from the stored position plus the offset modulo 8, not from
			// the row order. For example, position 10 at offset 8 gives (10+8)%8 = 2.
			int absPos = (pricePos + mPriceBtnScrollOffset) % PRICE_BUTTON_COUNT;

			if (absPos >= 0) {
				// Rows with an empty column-1 label stay hidden and unclickable.
				if (c.getString(1).equals("")) {
					cashButtons[absPos].setVisibility(View.INVISIBLE);
				} else {
					cashButtons[absPos].setVisibility(View.VISIBLE);
					cashButtons[absPos].setText(String.valueOf(amountsPrice
							.get(pricePos))
							+ "x "
							+ c.getString(1)
					);

					// Save the position of the price as well in the tag.
					cashButtons[absPos].setTag(R.id.button_number, pricePos);
					// Column 5 supplies the button background colour.
					cashButtons[absPos].setBackgroundColor(c.getInt(5));

					// Set on click listener.
					cashButtons[absPos].setOnClickListener(cashButtonOnClickListener);
				}
			}

			c.moveToNext();
			doneItems++;
		}
		c.close();
	}
	
	private void undoGetInCheckout() {
		if (checkoutHistory.isEmpty()) {
			return;
		}
		
		// Scans from the newest entry and flags the first active "Einstieg" as cancelled. Entries
		// are flagged, not removed, so StornoActivity and the file still receive them.
		for (int i = 0; i < checkoutHistory.size(); i++) {
			if (checkoutHistory.get(i).getOperationName().equals("Einstieg")
					&& !checkoutHistory.get(i).isCancelled()) {
				checkoutHistory.get(i).setCancelled(true);
				break;
			}
		}
		
		refreshCheckoutHistoryLabel();
	}
	
	private void undoGetOutCheckout() {
		if (checkoutHistory.isEmpty()) {
			return;
		}
		
		// Same newest-first search, here for the latest active "Ausstieg".
		for (int i = 0; i < checkoutHistory.size(); i++) {
			if (checkoutHistory.get(i).getOperationName().equals("Ausstieg")
					&& !checkoutHistory.get(i).isCancelled()) {
				checkoutHistory.get(i).setCancelled(true);
				break;
			}
		}
		
		refreshCheckoutHistoryLabel();
	}

	/*
	 * Method for refreshing the checkout history label.
	 */
	private void refreshCheckoutHistoryLabel() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		int numCharsPerLine = 60;

		String historyString = "";
		int len = checkoutHistory.size();
		// Shows at most the four newest entries, or all of them when fewer exist; cancelled
		// entries are shown too.
		int diff = PRICE_BUTTON_COUNT / 2;
		if(len < diff) {
			diff = len;
		}
		List<CashRegisterElement> displayHistory = checkoutHistory.subList(0,
				diff);

		for (int i = 0; i < displayHistory.size(); i++) {
			CashRegisterElement cre = displayHistory.get(i);
			String tmpStr = dateFormat.format(cre.getOperationDate()) + " - "
					+ cre.getOperationName();
			// Each line is passed to StringUtil.padStringRight with width 60 and a space fill,
			// then followed by four spaces. A line break after every second entry puts two entries
			// on each row.
			historyString += StringUtil.padStringRight(tmpStr, numCharsPerLine,
					' ', numCharsPerLine / 2)
					+ "    ";
			if (i % 2 == 1) {
				historyString += "\n";
			}
		}
		checkoutHistoryLabel.setText(historyString);
	}

	/**
	 * Records one sale of the price at this position: it looks up the price, adds an entry with
	 * its name, value, stats flag and position to the front, and refreshes the label. The caller
	 * updates amountsPrice.
	 */
	public void checkoutArticle(int articleID) {
		Log.v(TAG, "Artikel " + articleID + " wurde gekauft.");

		Price price = mPriceHelper.fetchPriceWithPosition(articleID);

		String driverName = mDriverHelper.getFullName(mDriverId);
		checkoutHistory.add(
				0,
				new CashRegisterElement(driverName, new Date(), price.getName(),
						price.getValue(), mBusStopName, mSchedTime, price
						.isCountInStats(), price.getPos()));
		refreshCheckoutHistoryLabel();
	}

}
