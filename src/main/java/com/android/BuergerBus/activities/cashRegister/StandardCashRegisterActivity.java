/*
 * Runs the fare-collection screen for one bus stop. onCreate reads driver, route, stop and flags
 * from the launching Intent, opens the database adapters, loads the price list and maps it onto
 * eight price buttons that the scroll buttons page through. A price press adds a
 * CashRegisterElement to the front of an in-memory history, may count a passenger, books the stop
 * if it is on demand, and may print a ticket or open the cash drawer. The storno and bus-stop
 * selection screens return results that replace the history or the current stop. Leaving by back,
 * or by driving far enough from the first accurate GPS fix, writes the history and the get-out
 * count to files and finishes the screen.
 */
package com.android.BuergerBus.activities.cashRegister;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.BuergerBus.R;
import com.android.BuergerBus.TicketPrinter.PublicPrinterFunctions;
import com.android.BuergerBus.TicketPrinter.printer.Printer;
import com.android.BuergerBus.TicketPrinter.tasks.OpenCashDrawerTask;
import com.android.BuergerBus.activities.GPSActivity;
import com.android.BuergerBus.activities.GpsConstants;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.PriceDbAdapter;
import com.android.BuergerBus.db.adapter.RoutePriceDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.adapter.TmpOnDemandStopDbAdapter;
import com.android.BuergerBus.db.entity.Price;
import com.android.BuergerBus.db.entity.Stop;
import com.android.BuergerBus.fileOperations.CashRegisterFileOperations;
import com.android.BuergerBus.fileOperations.elements.CashRegisterElement;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.PassengerUtil;
import com.android.BuergerBus.util.PrintUtil;
import com.android.BuergerBus.util.SerialNumberUtil;
import com.android.BuergerBus.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Its public checkoutArticle and printTicket are the sale operations that each price button's
 * listener calls.
 */
public class StandardCashRegisterActivity extends GPSActivity implements CashRegister {
	private static final String TAG = "CashRegisterActivity";
	public static final String SELECT_BUS_STOP = "select_bus_stop";
	/**
	 * The two request codes tell onActivityResult which launched screen is returning data.
	 */
	private final int STORNO_ACTIVITY_REQUEST_CODE = 1337;
	private final int SELECT_BUS_STOP_ACTIVITY_REQUEST_CODE = 1338;
	private final Gson gson = new GsonBuilder().create();
	private PublicPrinterFunctions mPrinterFunctions;
	private long mDriverId;
	private long mRouteId;
	/**
	 * Stays -1 when the Intent has no "stop_id", and also when bus-stop selection returns no stop.
	 */
	private long mCurrentStopId = -1;
	private String mBusStopName;
	/**
	 * Index into mPrices of the first price on the visible page; the scroll handlers only ever set
	 * it to 0 or a multiple of 8.
	 */
	private int mPriceBtnScrollOffset = 0;
	private String mSchedTime = "00:00:00";
	private boolean mPrintTickets = false;
	private Button cashButtons[];
	private TextView checkoutHistoryLabel;
	/**
	 * Newest entries come first because checkoutArticle inserts at index 0; the label shows only
	 * the first four.
	 */
	private ArrayList<CashRegisterElement> checkoutHistory;
	private DriverDbAdapter driverDbAdapter;
	private PriceDbAdapter priceDbAdapter;
	private OptionsDbAdapter optionsDbAdapter;
	private RoutePriceDbAdapter routePriceDbAdapter;
	private StopDbAdapter stopDbAdapter;
	private TmpOnDemandStopDbAdapter tmpOnDemandStopDbAdapter;
	private BusStopDbAdapter busStopDbAdapter;
	private final PrintUtil printUtil = new PrintUtil(this);
	/**
	 * Loaded once in onCreate; adjustButtons takes pages of it as subList views.
	 */
	private List<Price> mPrices;
	private boolean selectBusStop;
	/**
	 * Reference point for the drive-away check; it is cleared in onPause so the first accurate fix
	 * after resuming becomes the new reference.
	 */
	private Location lastKnownLocation = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cash_register);

		final SerialNumberUtil snu = new SerialNumberUtil(this);
		setTitle(getTitle() + " " + snu.getCompanyName());

		// we expect that we recieve the driver id, route id and stop id to
		// allow the player to choose pricetypes that are assigned to the given
		// route.
		mDriverId = getIntent().getLongExtra("driver_id", -1);
		mRouteId = getIntent().getLongExtra("route_id", -1);
		mCurrentStopId = getIntent().getLongExtra("stop_id", -1);
		mBusStopName = getIntent().getStringExtra("busstopname");
		mSchedTime = getIntent().getStringExtra("scheduled_departure_time");
		mPrintTickets = getIntent().getBooleanExtra("mPrintTickets", false);
		selectBusStop = getIntent().getBooleanExtra(SELECT_BUS_STOP, false);

		// mPrinterFunctions is set only when printing is enabled, and setupPrinterButton reads it
		// only in that case.
		if (mPrintTickets) {
			mPrinterFunctions = PublicPrinterFunctions.getInstance();
		}

		// The adapters must be open before fetchPrices, which queries them.
		setupDbAdapters();

		// This must run before setupCashButtons, because adjustButtons reads mPrices.
		mPrices = fetchPrices();

		checkoutHistory = new ArrayList<>();

		checkoutHistoryLabel = (TextView) findViewById(R.id.checkoutHistory);

		final TextView busStopName = (TextView) findViewById(R.id.textViewBusStopName);
		busStopName.setText(mBusStopName);

		setupCashButtons();

		setupScrollButtons();

        setupPrinterButton();

        setupBackButton();

        setupStornoButton();

		setupGetOutButtons();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The selection screen starts after the layout is built; its result may replace
		// mCurrentStopId in onActivityResult.
		if (selectBusStop) {
			final Intent i = createSelectBusStopActivityIntent();
			startActivityForResult(i, SELECT_BUS_STOP_ACTIVITY_REQUEST_CODE);
		}
	}

	@NonNull
	private Intent createSelectBusStopActivityIntent() {
		final Intent i = new Intent(this, SelectBusStopActivity.class);
		i.putExtra("route_id", mRouteId);
		i.putExtra("stop_id", mCurrentStopId);
		// The select type is also the prefix of the result key that onActivityResult reads back.
		i.putExtra("select_type", SelectBusStopActivity.SelectType.START.name());
		return i;
	}

	private void setupDbAdapters() {
		driverDbAdapter = new DriverDbAdapter(this).open();
		optionsDbAdapter = new OptionsDbAdapter(this).open();
		priceDbAdapter = new PriceDbAdapter(this).open();
		routePriceDbAdapter = new RoutePriceDbAdapter(this).open();
		stopDbAdapter = new StopDbAdapter(this).open();
		tmpOnDemandStopDbAdapter = new TmpOnDemandStopDbAdapter(this).open();
		busStopDbAdapter = new BusStopDbAdapter(this).open();
	}

	private void setupStornoButton() {
		final Button stornoButton = (Button) findViewById(R.id.btn_storno);
		stornoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				Log.d(TAG, "pushing checkoutHistory: " + checkoutHistory);
				final Intent i = new Intent(StandardCashRegisterActivity.this, StornoActivity.class);
				// The history travels as JSON, and the storno screen returns the edited list under
				// the same key.
				i.putExtra("checkoutHistory", gson.toJson(checkoutHistory));
				i.putExtra("busstopname", mBusStopName);
				startActivityForResult(i, STORNO_ACTIVITY_REQUEST_CODE);
			}
		});
	}

	private void setupBackButton() {
        final Button backButton = (Button) findViewById(R.id.btn_cash_register_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                onBackPressed();
            }
        });
    }

	private void setupGetOutButtons() {
		// The get-out count starts at zero for each cash-register session; writeCheckouthistory
		// clears it again after saving.
		PassengerUtil.getInstance().clearNumGetOut();

        final Button getOutButton = (Button) findViewById(R.id.btn_get_out);
        getOutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                final PassengerUtil passengerUtil = PassengerUtil.getInstance();
                // Each press moves one passenger from aboard to got-out; the button shows the
                // running count, for example "3x" followed by the label on a second line.
                passengerUtil.minusPassenger();
                passengerUtil.plusNumGetOut();
                Log.d(TAG, "amountGotOut: " + passengerUtil.getNumGetOut());
                final Button currentButton = (Button) v;
                final String getout = getString(R.string.getout);
                currentButton.setText(passengerUtil.getNumGetOut() + "x\n" + getout);
            }
        });

        final Button undoGetoutButton = (Button) findViewById(R.id.btn_undo_get_out);
        undoGetoutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                final PassengerUtil passengerUtil = PassengerUtil.getInstance();
                // The guard keeps the get-out count from going below zero, and undoing adds the
                // passenger back.
                if (passengerUtil.getNumGetOut() > 0) {
                    passengerUtil.minusNumGetOut();
                    Log.d(TAG, "amountGotOut: " + passengerUtil.getNumGetOut());
                    final Button getOutButton = (Button) findViewById(R.id.btn_get_out);
                    final String getout = getString(R.string.getout);
                    getOutButton.setText(passengerUtil.getNumGetOut() + "x\n" + getout);
                    passengerUtil.plusPassenger();
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
	private void setupPrinterButton() {
        if (mPrintTickets) {
            final Button printerButton = (Button) findViewById(R.id.btn_printer);
            printerButton.setVisibility(View.VISIBLE);
            // Printer status is checked once, when the screen is created, to choose the online or
            // offline icon.
            if (mPrinterFunctions.checkPrinter()) {
                printerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.printer_online));
            } else {
                printerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.printer_offline));
            }
        }
    }

	private void setupCashButtons() {
		// The page size of 8 here matches the constant used by the scroll handlers, adjustButtons
		// and fetchPrices(offset).
		cashButtons = new Button[8];
        cashButtons[0] = (Button) findViewById(R.id.cashButton1);
        cashButtons[1] = (Button) findViewById(R.id.cashButton2);
        cashButtons[2] = (Button) findViewById(R.id.cashButton3);
        cashButtons[3] = (Button) findViewById(R.id.cashButton4);
        cashButtons[4] = (Button) findViewById(R.id.cashButton5);
        cashButtons[5] = (Button) findViewById(R.id.cashButton6);
        cashButtons[6] = (Button) findViewById(R.id.cashButton7);
        cashButtons[7] = (Button) findViewById(R.id.cashButton8);

        adjustButtons();
    }

	private void setupScrollButtons() {
		final Button upButton = (Button) findViewById(R.id.btn_prices_up);
        upButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.d(TAG, "price scroll up button clicked, scroll_offset=" + mPriceBtnScrollOffset);
                // Example with 19 prices: at offset 0, moving up gives -8, which wraps to
                // max(18,0)/8*8 = 16, the last page holding prices 16 to 18. With no prices it
                // wraps to 0.
                mPriceBtnScrollOffset -= 8;
                if (mPriceBtnScrollOffset < 0) {
                    // wrap around to the start of the last non-empty page
                    mPriceBtnScrollOffset = Math.max(mPrices.size() - 1, 0) / 8 * 8;
                }

                adjustButtons();
            }
        });

		final Button downButton = (Button) findViewById(R.id.btn_prices_down);
		downButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				Log.d(TAG, "price scroll down button clicked, scroll_offset=" + mPriceBtnScrollOffset);

                // there are more price types than buttons available
                // -> give the player the chance to scroll on the buttons
                if (mPrices.size() > (mPriceBtnScrollOffset + 8)) {
                    mPriceBtnScrollOffset += 8;
                } else {
                    mPriceBtnScrollOffset = 0;
                }

                adjustButtons();
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case STORNO_ACTIVITY_REQUEST_CODE:
                // The storno result replaces the whole history list, and the label is redrawn from
                // it.
                checkoutHistory = gson.fromJson(data.getStringExtra("checkoutHistory"), new TypeToken<List<CashRegisterElement>>() {
                }.getType());
                refreshCheckoutHistoryLabel();
                break;
			case SELECT_BUS_STOP_ACTIVITY_REQUEST_CODE:
				// The result key is the enum name "START" followed by "stop_id"; -1 keeps the
				// previous stop and shows a warning.
				final long stopId = data.getLongExtra(SelectBusStopActivity.SelectType.START + "stop_id", -1L);
				if (stopId == -1) {
					Toast.makeText(this, R.string.no_on_demand_stop_know_for_busstop, Toast.LENGTH_LONG).show();
				} else {
					mCurrentStopId = stopId;
				}
				break;
        }
    }

    @Override
    public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		// The history is saved before finish so sales made at this stop are written to file.
		writeCheckouthistory();
        finish();
    }

    private void writeCheckouthistory() {
		Log.v(TAG, "Writing cash register elements.");
		// The bus number option is attached to both the sales file and the get-out file.
		final int busNr = optionsDbAdapter.getIntOption("option_bus_number");
		CashRegisterFileOperations.writeCashRegisterElements(checkoutHistory, busNr);
		// Clearing the list after writing means a second call does not write the same sales twice.
		checkoutHistory.clear();
		final long numGetOut = PassengerUtil.getInstance().getNumGetOut();
		// A get-out record is written only when passengers got out, and the counter is then reset.
		if (numGetOut > 0) {
			final String driverName = driverDbAdapter.getFullName(mDriverId);
			CashRegisterFileOperations.writeAmountGotOut(numGetOut, mBusStopName, new Date(), driverName, busNr);
			PassengerUtil.getInstance().clearNumGetOut();
		}
	}

    @Override
    public void onPause() {
		Log.d(TAG, "onPause()");
		lastKnownLocation = null;
		super.onPause();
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
		// These adapters were closed in onStop; the first opening happens in setupDbAdapters,
		// since onRestart follows only an onStop.
		driverDbAdapter.open();
		priceDbAdapter.open();
		optionsDbAdapter.open();
		routePriceDbAdapter.open();
		stopDbAdapter.open();
		tmpOnDemandStopDbAdapter.open();
		busStopDbAdapter.open();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop()");
		driverDbAdapter.close();
		priceDbAdapter.close();
		optionsDbAdapter.close();
		routePriceDbAdapter.close();
		stopDbAdapter.close();
		tmpOnDemandStopDbAdapter.close();
		busStopDbAdapter.close();
		super.onStop();
	}

	@Override
	protected void locationChanged(final Location location) {
		// Ignore inaccurate readings
		if (location.getAccuracy() > GpsConstants.MIN_ACCURACY) {
			Log.d(TAG, "Accuracy is too low.");
			return;
		}

		// Don't react when we don't know where were were
		if (lastKnownLocation == null) {
			Log.d(TAG, "Setting lastKnownLocation.");
			lastKnownLocation = location;
			return;
		}

		// Close cash register when we're driving away from the last known
		// location.
		if (location.distanceTo(lastKnownLocation) > GpsConstants.BUS_DRIVE_AWAY_DISTANCE) {
			Log.d(TAG, "Driving away, closing cash register.");
			onBackPressed();
		}
	}

	private void adjustButtons() {
        // All eight buttons are reset first, so buttons past the end of a short page stay hidden,
        // with tag -1 and no listener.
        for (int i = 0; i < 8; ++i) {
            cashButtons[i].setVisibility(Button.INVISIBLE);
            cashButtons[i].setText("");
            cashButtons[i].setTag(R.id.button_number, -1);
            cashButtons[i].setOnClickListener(null);
        }

        final List<Price> prices = fetchPrices(mPriceBtnScrollOffset);

        for (int i = 0; i < prices.size(); ++i) {
            final Price price = prices.get(i);
            cashButtons[i].setVisibility(Button.VISIBLE);
            cashButtons[i].setText(price.getName());
            // The tag holds the price's position, not the button index; the click handler uses it
            // to look the price up again.
            cashButtons[i].setTag(R.id.button_number, price.getPos());
            cashButtons[i].setBackgroundColor(price.getColor());
            cashButtons[i].setOnClickListener(createCashButtonOnClickListener());
        }
    }

    @NonNull
    private OnClickListener createCashButtonOnClickListener() {
        return new OnClickListener() {
            @Override
			public void onClick(final View v) {
                final Button b = (Button) v;
                // The position stored in the tag is passed on to the sale and printing lookups.
                final int articleId = (Integer) b.getTag(R.id.button_number);
                checkoutArticle(articleId);
				if (mPrintTickets) {
					printTicket(articleId);
				}
                Log.d(TAG, "Price button pressed with pos '" + articleId + "'");
            }
        };
    }

    private List<Price> fetchPrices() {
		final List<Price> prices;
		// When the route has no assigned price ids, every price is shown in Price's natural sort
		// order; otherwise only the route's prices are shown.
		if (routePriceDbAdapter.fetchPriceIds(mRouteId).isEmpty()) {
			prices = priceDbAdapter.fetchAllAsList();
			Collections.sort(prices);
		} else {
			prices = priceDbAdapter.fetchByRouteIdAsList(mRouteId);
		}
		return prices;
	}

	private List<Price> fetchPrices(final int offset) {
		// This returns a view of at most eight prices; for example, 19 prices at offset 16 gives
		// indices 16 to 18. With no prices, offset 0 gives an empty list.
		return mPrices.subList(offset, Math.min(offset + 8, mPrices.size()));
	}

	private void refreshCheckoutHistoryLabel() {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		final int numCharsPerLine = 60;
		String historyString = "";
		// At most the four newest entries are shown.
		final int diff = Math.min(checkoutHistory.size(), 4);
		List<CashRegisterElement> displayHistory = checkoutHistory.subList(0, diff);
		for (int i = 0; i < displayHistory.size(); i++) {
			final CashRegisterElement cre = displayHistory.get(i);
			final String tmpStr = dateFormat.format(cre.getOperationDate()) + " - " + cre.getOperationName();
			// Each entry is padded to 60 characters and followed by four spaces; a line break
			// after every odd index puts two entries on each line.
			historyString += StringUtil.padStringRight(tmpStr, numCharsPerLine, ' ', numCharsPerLine / 2) + "    ";
			if (i % 2 == 1) {
				historyString += "\n";
			}
		}
		checkoutHistoryLabel.setText(historyString);
	}

	public void checkoutArticle(final int pricePos) {
		Log.v(TAG, "Artikel " + pricePos + " wurde gekauft.");

		// The price is fetched again by position, so the values recorded come from the database
		// rather than from the button.
		final Price price = priceDbAdapter.fetchPriceWithPosition(pricePos);
		if (price.isCountInStats()) {
			PassengerUtil.getInstance().plusPassenger();
		}

		// When no stop is found, the recorded stop time is an empty string.
		final Stop stop = stopDbAdapter.fetchStop(mCurrentStopId);
		final String driverName = driverDbAdapter.getFullName(mDriverId);
		checkoutHistory.add(0, new CashRegisterElement(driverName,
				new Date(), price.getName(), price.getValue(), mBusStopName,
				mSchedTime, price.isCountInStats(), price.getPos(),
				mBusStopName, stop == null ? "" : stop.getFormattedTime(), -1, mCurrentStopId));
		refreshCheckoutHistoryLabel();
		// Each sale at an on-demand stop books that stop on the tablet again.
		bookOnDemandStop(mCurrentStopId);
	}

	private void bookOnDemandStop(final long stopId) {
		final Stop stop = stopDbAdapter.fetchStop(stopId);
		// A missing stop, for example when no stop id was passed, ends the method without booking.
		if (stop == null) {
			return;
		}
		if (stop.isOnDemand()) {
			Log.i(TAG, "Booking local on demand stop at stopId: " + stopId);
			tmpOnDemandStopDbAdapter.bookOnTablet(stopId);
		}
	}

	public void printTicket(final int articleID) {
		final Price price = priceDbAdapter.fetchPriceWithPosition(articleID);
		final Printer printer = optionsDbAdapter.getPrinter();
		// A price that does not print may still open the cash drawer before returning.
		if (!price.isPrint()) {
			if (price.isOpenCashDrawer()) {
				new OpenCashDrawerTask(printer).execute();
			}
			return;
		}

		final boolean printAdvert = optionsDbAdapter.getBooleanOption("print_advert");
		// Both images are read from the removable SD card, and each is used only when its print
		// option is enabled.
		final String advertPicturePath = ExternalSDCard.getRemovableSDCardPath() + "/buergerbus_advertisement.jpg";
		final boolean printLogo = optionsDbAdapter.getBooleanOption("print_logo");
		final String logoPicturePath = ExternalSDCard.getRemovableSDCardPath() + "/ticket_logo.jpg";
		printUtil.printTicket(price, optionsDbAdapter.getPrinter(), printUtil
						.getBitmap(printAdvert, advertPicturePath),
				printUtil.getBitmap(printLogo, logoPicturePath),
				optionsDbAdapter.getStringOption("text_last_line"), mBusStopName, false);
		// The drawer task starts after the ticket print request, so the drawer opens only for
		// sales that also print.
		if (price.isOpenCashDrawer()) {
			new OpenCashDrawerTask(printer).execute();
		}
	}
}
