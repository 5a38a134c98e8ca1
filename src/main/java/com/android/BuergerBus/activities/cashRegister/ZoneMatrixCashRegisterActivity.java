/*
 * Runs a bus ticket cash register whose price buttons are filtered by the zone distance and tariff
 * between a chosen start and end bus stop. Stops come back as results from SelectBusStopActivity,
 * and once both are set updatePrices filters the route or global prices into mPrices, which
 * adjustPriceButtons pages onto ten buttons. Pressing a price button puts a CashRegisterElement at
 * the front of shoppingCart. Checkout, from the print button or a price flagged for instant
 * checkout, counts passengers, prints tickets, books on-demand stops and moves the items into
 * checkoutHistory. Storno passes both lists out and back as JSON, and leaving the screen, by back
 * press or by driving away, writes checkoutHistory to a file.
 */
package com.android.BuergerBus.activities.cashRegister;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.TicketPrinter.printer.Printer;
import com.android.BuergerBus.TicketPrinter.tasks.OpenCashDrawerTask;
import com.android.BuergerBus.activities.GPSActivity;
import com.android.BuergerBus.activities.GpsConstants;
import com.android.BuergerBus.activities.cashRegister.SelectBusStopActivity.SelectType;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.BusStopZoneDbAdapter;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.PriceDbAdapter;
import com.android.BuergerBus.db.adapter.RoutePriceDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.adapter.TmpOnDemandStopDbAdapter;
import com.android.BuergerBus.db.adapter.ZoneMatrixDbAdapter;
import com.android.BuergerBus.db.entity.Price;
import com.android.BuergerBus.db.entity.Stop;
import com.android.BuergerBus.db.entity.ZoneInfo;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ZoneMatrixCashRegisterActivity extends GPSActivity implements CashRegister {

  private static final String TAG = "ZoneMatrixCashRegister";
  public static final String SCHEDULED_DEPARTURE_TIME = "scheduled_departure_time";
  public static final String SELECT_END_BUS_STOP = "select_end_bus_stop";
  /**
   * Request codes are kept distinct so onActivityResult can tell which child activity answered.
   */
  private final int STORNO_ACTIVITY_REQUEST_CODE = 1337;
  private final int START_BUSTOP_ACTIVITY_REQUEST_CODE = 1338;
  private final int END_BUSTOP_ACTIVITY_REQUEST_CODE = 1339;
  /**
   * Elements already checked out during this visit; they are written to file and cleared in
   * writeCheckouthistory.
   */
  private ArrayList<CashRegisterElement> checkoutHistory;
  /**
   * Elements not yet checked out, newest at index 0 because checkoutArticle inserts at the front.
   */
  private ArrayList<CashRegisterElement> shoppingCart;
  private PriceDbAdapter mPriceDbAdapter;
  private RoutePriceDbAdapter mRoutePriceDbAdapter;
  private DriverDbAdapter mDriverDbAdapter;
  private OptionsDbAdapter mOptionsDbAdapter;
  private BusStopDbAdapter mBusStopDbAdapter;
  private long mCurrentBusStopId;
  private long mCurrentStopId;
  private String mBusStopName;
  private long mDriverId;
  private long mRouteId;
  private boolean selectEndBusStop;
  /**
   * A value of -1 means no stop is chosen; getZoneInfo, checkoutArticle, bookWithId and
   * printTickets all test for this sentinel.
   */
  private long mStartBusStopId = -1L;
  private long mEndBusStopId = -1L;
  private long mStartStopId = -1L;
  private long mEndStopId = -1L;

  private StopDbAdapter mStopDbAdapter;
  private TmpOnDemandStopDbAdapter mTmpOnDemandStopDbAdapter;

  private Button startBusStopButton;
  private Button endBusStopButton;

  private Button[] cashButtons;

  private TextView shoppingCartLabel;

  private boolean useTicketPrinter;

  private final Gson gson = new GsonBuilder().create();

  private final PrintUtil printUtil = new PrintUtil(this);

  /**
   * Index of the first price shown on the buttons; every update keeps it at a multiple of 10.
   */
  private int mPriceBtnScrollOffset = 0;
  private String mSchedTime = "00:00:00";
  /**
   * Zone-filtered prices for the chosen stops; it stays empty until updatePrices runs, so no price
   * button is visible at first.
   */
  private List<Price> mPrices = new ArrayList<>();
  /**
   * Reference position for drive-away detection; it is cleared on pause so a fresh fix becomes the
   * reference after resuming.
   */
  private Location lastKnownLocation = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate()");

    super.onCreate(savedInstanceState);
    setContentView(R.layout.zone_matrix_cash_register);

    SerialNumberUtil snu = new SerialNumberUtil(this);
    setTitle(getTitle() + " " + snu.getCompanyName());

    // Missing long extras fall back to -1, the same sentinel as an unselected stop.
    mDriverId = getIntent().getLongExtra("driver_id", -1L);
    mRouteId = getIntent().getLongExtra("route_id", -1L);
    mCurrentBusStopId = getIntent().getLongExtra("busstop_id", -1L);
    mCurrentStopId = getIntent().getLongExtra("stop_id", -1L);
    mBusStopName = getIntent().getStringExtra("busstopname");
    mSchedTime = getIntent().getStringExtra(SCHEDULED_DEPARTURE_TIME);
    selectEndBusStop = getIntent().getBooleanExtra(SELECT_END_BUS_STOP, false);

    // Adapters must be open before refreshSettings, which reads from the options adapter.
    setupDbAdapters();

    refreshSettings();

    // Both lists must exist before refreshShoppingCartLabel reads shoppingCart.
    checkoutHistory = new ArrayList<>();
    shoppingCart = new ArrayList<>();

    shoppingCartLabel = (TextView) findViewById(R.id.tv_shopping_cart);
    refreshShoppingCartLabel();

    // With mPrices still empty, adjustPriceButtons here hides all ten buttons.
    setupCashButtons();
    setupScrollButtons();
    setupBackButton();
    setupStornoButton();
    setupBusStopButtons();
    setupPrintButton();

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // When asked to, the end stop selection opens at once; price buttons fill only after its
    // result arrives.
    if (selectEndBusStop) {
      Intent i = createSelectBusStopActivityIntent();
      i.putExtra("select_type", SelectType.END.name());
      startActivityForResult(i, END_BUSTOP_ACTIVITY_REQUEST_CODE);
    }
  }

  private void setupPrintButton() {
    Button printButton = (Button) findViewById(R.id.btn_print);
    printButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        checkoutShoppingCart();
      }
    });
  }

  private void setupDbAdapters() {
    mDriverDbAdapter = new DriverDbAdapter(this).open();
    mOptionsDbAdapter = new OptionsDbAdapter(this).open();
    mPriceDbAdapter = new PriceDbAdapter(this).open();
    mRoutePriceDbAdapter = new RoutePriceDbAdapter(this).open();
    mBusStopDbAdapter = new BusStopDbAdapter(this).open();
    mStopDbAdapter = new StopDbAdapter(this).open();
    mTmpOnDemandStopDbAdapter = new TmpOnDemandStopDbAdapter(this).open();
  }

  private void refreshSettings() {
    useTicketPrinter = mOptionsDbAdapter.getBooleanOption("use_ticket_printer");
  }

  private void setupStornoButton() {
    Button stornoButton = (Button) findViewById(R.id.btn_storno);
    stornoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startStornoActivity();
      }
    });
  }

  /**
   * Both lists travel as JSON strings, and the result is read back under the same keys in
   * onActivityResult.
   */
  private void startStornoActivity() {
    Intent i = new Intent(this, StornoActivity.class);

    Log.d(TAG, "pushing checkoutHistory: " + checkoutHistory);
    i.putExtra("checkoutHistory", gson.toJson(checkoutHistory));

    Log.d(TAG, "pushing shoppingCart: " + shoppingCart);
    i.putExtra("shoppingCart", gson.toJson(shoppingCart));
    i.putExtra("busstopname", mBusStopName);

    startActivityForResult(i, STORNO_ACTIVITY_REQUEST_CODE);
  }

  private void setupBackButton() {
    Button backButton = (Button) findViewById(R.id.btn_cash_register_back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });

  }

  private void setupCashButtons() {
    // The array length must be 10, since adjustPriceButtons and fetchPrices use a page size of 10.
    cashButtons = new Button[10];
    cashButtons[0] = (Button) findViewById(R.id.cashButton1);
    cashButtons[1] = (Button) findViewById(R.id.cashButton2);
    cashButtons[2] = (Button) findViewById(R.id.cashButton3);
    cashButtons[3] = (Button) findViewById(R.id.cashButton4);
    cashButtons[4] = (Button) findViewById(R.id.cashButton5);
    cashButtons[5] = (Button) findViewById(R.id.cashButton6);
    cashButtons[6] = (Button) findViewById(R.id.cashButton7);
    cashButtons[7] = (Button) findViewById(R.id.cashButton8);
    cashButtons[8] = (Button) findViewById(R.id.cashButton9);
    cashButtons[9] = (Button) findViewById(R.id.cashButton10);

    adjustPriceButtons();
  }

  private void setupScrollButtons() {
    final Button upButton = (Button) findViewById(R.id.btn_prices_up);
    upButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Log.d(TAG, "price scroll up button clicked, scroll_offset=" + mPriceBtnScrollOffset);

        // Going up from the first page wraps to the last full page start; with 23 prices, offset 0
        // becomes -10 and then (22 / 10) * 10 = 20, showing prices 20 to 22. With no prices it
        // becomes 0.
        mPriceBtnScrollOffset -= 10;
        if (mPriceBtnScrollOffset < 0) {
          mPriceBtnScrollOffset = Math.max(0, mPrices.size() - 1) / 10 * 10;
        }

        adjustPriceButtons();
      }
    });

    final Button downButton = (Button) findViewById(R.id.btn_prices_down);
    downButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Log.d(TAG, "price scroll down button clicked, scroll_offset=" + mPriceBtnScrollOffset);

        // Going down moves only if another page exists; with 23 prices, offset 10 moves to 20,
        // while offset 20 (23 > 30 fails) wraps to 0.
        if (mPrices.size() > (mPriceBtnScrollOffset + 10)) {
          mPriceBtnScrollOffset += 10;
        } else {
          mPriceBtnScrollOffset = 0;
        }

        adjustPriceButtons();
      }
    });
  }

  private void setupBusStopButtons() {
    startBusStopButton = (Button) findViewById(R.id.btn_start_bus_stop);
    setStartBusStopButtonText(mBusStopName);
    // The start stop defaults to the stop passed in the intent.
    mStartBusStopId = mCurrentBusStopId;
    startBusStopButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = createSelectBusStopActivityIntent();
        i.putExtra("select_type", SelectType.START.name());
        startActivityForResult(i, START_BUSTOP_ACTIVITY_REQUEST_CODE);
      }
    });

    endBusStopButton = (Button) findViewById(R.id.btn_end_bus_stop);
    endBusStopButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = createSelectBusStopActivityIntent();
        i.putExtra("select_type", SelectType.END.name());
        startActivityForResult(i, END_BUSTOP_ACTIVITY_REQUEST_CODE);
      }
    });
  }

  /**
   * The current start stop id goes to the selector along with route and stop ids.
   */
  @NonNull
  private Intent createSelectBusStopActivityIntent() {
    Intent i = new Intent(this, SelectBusStopActivity.class);
    i.putExtra("route_id", mRouteId);
    i.putExtra("stop_id", mCurrentStopId);
    i.putExtra("busstop_id", mStartBusStopId);
    return i;
  }

  private void setStartBusStopButtonText(String busStopName) {
    startBusStopButton.setText("Start: " + busStopName);
  }

  private void setEndBusStopButtonText(String busStopName) {
    endBusStopButton.setText("Ziel: " + busStopName);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled results leave all state untouched, so no result extras are read.
    if (resultCode == RESULT_CANCELED) {
      return;
    }

    switch (requestCode) {
      case STORNO_ACTIVITY_REQUEST_CODE:
        updateCheckoutHistory(data);
        updateShoppingCart(data);
        break;
      case START_BUSTOP_ACTIVITY_REQUEST_CODE:
        // After a start change prices are refetched; if no end stop is set yet, getZoneInfo
        // returns ZoneInfo.empty() and filtering uses that.
        updateStartBusStop(data);
        updatePrices();
        adjustPriceButtons();
        break;
      case END_BUSTOP_ACTIVITY_REQUEST_CODE:
        // An end selection result may also carry a new start; prices are only refetched when both
        // stops are set, otherwise the earlier mPrices stay shown.
        updateStartBusStop(data);
        updateEndBusStop(data);
        if (mStartBusStopId != -1L && mEndBusStopId != -1L) {
          updatePrices();
        }
        adjustPriceButtons();
        break;
    }
  }

  private void updatePrices() {
    // The price adapter is reopened if closed, and the offset returns to the first page because
    // the list has changed.
    if (!mPriceDbAdapter.isOpen()) {
      mPriceDbAdapter.open();
    }
    mPrices = fetchPricesByZone(getZoneInfo());
    mPriceBtnScrollOffset = 0;
  }

  private void updateEndBusStop(Intent data) {
    // Result extras are keyed by the SelectType prefixed to the base key, and the button text
    // changes only when an end stop was returned.
    mEndBusStopId = data.getLongExtra(SelectType.END + "busstop_id", -1L);
    updateEndBusStopButton(mEndBusStopId);
    mEndStopId = data.getLongExtra(SelectType.END + "stop_id", -1L);
  }

  private void updateStartBusStop(Intent data) {
    // The start bus stop id is only replaced when the result holds one, so an end-only result
    // keeps the previous start; the stop id is overwritten even when absent, becoming -1.
    long startBusStopId = data.getLongExtra(SelectType.START + "busstop_id", -1L);
    if (startBusStopId != -1L) {
      mStartBusStopId = startBusStopId;
      updateStartBusStopButton(mStartBusStopId);
    }
    mStartStopId = data.getLongExtra(SelectType.START + "stop_id", -1L);
  }

  private void updateEndBusStopButton(long busStopId) {
    if (!mBusStopDbAdapter.isOpen()) {
      mBusStopDbAdapter.open();
    }
    // With no end stop the button keeps its previous text.
    if (busStopId != -1L) {
      setEndBusStopButtonText(mBusStopDbAdapter.getName(busStopId));
    }
  }

  private void updateStartBusStopButton(long busStopId) {
    if (!mBusStopDbAdapter.isOpen()) {
      mBusStopDbAdapter.open();
    }
    setStartBusStopButtonText(mBusStopDbAdapter.getName(busStopId));
  }

  private void updateCheckoutHistory(Intent data) {
    // The whole list is replaced by what StornoActivity returned; when history remains, the label
    // switches to the history view.
    checkoutHistory = gson.fromJson(data.getStringExtra("checkoutHistory"),
      new TypeToken<List<CashRegisterElement>>() {}.getType());

    if (!checkoutHistory.isEmpty()) {
      refreshShoppingCartLabelInstantCheckout();
    }
  }

  private void updateShoppingCart(Intent data) {
    shoppingCart = gson.fromJson(data.getStringExtra("shoppingCart"), new TypeToken<List<CashRegisterElement>>() {}.getType());

    // The cart view replaces the history view only if the cart has items or there is no history to
    // show.
    if (!shoppingCart.isEmpty() || checkoutHistory.isEmpty()) {
      refreshShoppingCartLabel();
    }
  }

  private ZoneInfo getZoneInfo() {
    // Without both stops no lookup is done.
    if (mStartBusStopId == -1L || mEndBusStopId == -1L) {
      return ZoneInfo.empty();
    }

    // These two adapters are opened for this lookup alone and closed before returning.
    BusStopZoneDbAdapter busStopZoneDbAdapter = new BusStopZoneDbAdapter(this).open();
    ZoneMatrixDbAdapter zoneMatrixDbAdapter = new ZoneMatrixDbAdapter(this).open();

    // A stop may belong to several zones, so both lists go to the zone matrix lookup together.
    List<Long> startBusStopZones = busStopZoneDbAdapter.fetchZoneIds(mStartBusStopId);
    List<Long> endBusStopZones = busStopZoneDbAdapter.fetchZoneIds(mEndBusStopId);

    ZoneInfo zoneInfo = zoneMatrixDbAdapter.fetchZoneInfo(startBusStopZones, endBusStopZones);

    busStopZoneDbAdapter.close();
    zoneMatrixDbAdapter.close();

    return zoneInfo;
  }

  @Override
  public void onBackPressed() {
    Log.d(TAG, "onBackPressed");

    // The history is written before finishing; the stop ids are reset afterwards.
    writeCheckouthistory();

    mStartBusStopId = -1L;
    mEndBusStopId = -1L;

    finish();
  }

  /**
   * The bus number option goes with the elements, and the list is cleared afterwards so a later
   * call does not write the same items again.
   */
  private void writeCheckouthistory() {
    Log.v(TAG, "Writing cash register elements.");
    int busNr = mOptionsDbAdapter.getIntOption("option_bus_number");
    CashRegisterFileOperations.writeCashRegisterElements(checkoutHistory, busNr);
    checkoutHistory.clear();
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
    // Adapters closed in onStop are reopened, and settings are reread since the printer option may
    // have changed meanwhile.
    mDriverDbAdapter.open();
    mPriceDbAdapter.open();
    mRoutePriceDbAdapter.open();
    mOptionsDbAdapter.open();
    mBusStopDbAdapter.open();
    mStopDbAdapter.open();
    mTmpOnDemandStopDbAdapter.open();
    refreshSettings();
  }

  @Override
  public void onStop() {
    Log.d(TAG, "onStop()");
    mDriverDbAdapter.close();
    mPriceDbAdapter.close();
    mRoutePriceDbAdapter.close();
    mOptionsDbAdapter.close();
    mBusStopDbAdapter.close();
    mStopDbAdapter.close();
    mTmpOnDemandStopDbAdapter.close();
    super.onStop();
  }

  @Override
  protected void locationChanged(Location location) {
    // Fixes whose accuracy radius exceeds the limit are ignored entirely, including as the
    // reference.
    if(location.getAccuracy() > GpsConstants.MIN_ACCURACY) {
      Log.d(TAG, "Accuracy is too low.");
      return;
    }

    // The first accurate fix only sets the reference position.
    if(lastKnownLocation == null){
      Log.d(TAG, "Setting lastKnownLocation.");
      lastKnownLocation = location;
      return;
    }

    // Moving beyond the drive-away distance from the reference closes the register through
    // onBackPressed, which also writes the history.
    if(location.distanceTo(lastKnownLocation) > GpsConstants.BUS_DRIVE_AWAY_DISTANCE){
      Log.d(TAG, "Driving away, closing cash register.");
      onBackPressed();
    }
  }

  private void adjustPriceButtons() {
    // Every button is reset first so nothing from the previous page remains when the new page has
    // fewer than ten prices.
    for (int i = 0; i < 10; ++i) {
      cashButtons[i].setVisibility(View.INVISIBLE);
      cashButtons[i].setText("");
      cashButtons[i].setTag(R.id.button_number, -1);
      cashButtons[i].setOnClickListener(null);
    }

    List<Price> allPrices = fetchPrices(mPriceBtnScrollOffset);

    for (int i = 0; i < allPrices.size(); ++i) {
      Price price = allPrices.get(i);
      cashButtons[i].setVisibility(View.VISIBLE);
      cashButtons[i].setText(price.getName());
      // The tag holds the price position, which the click listener passes on as the article id.
      cashButtons[i].setTag(R.id.button_number, price.getPos());
      cashButtons[i].setBackgroundColor(price.getColor());
      cashButtons[i].setOnClickListener(createCashButtonOnClickListener());
    }
  }

  @NonNull
  private View.OnClickListener createCashButtonOnClickListener() {
    return new View.OnClickListener() {
      public void onClick(View v) {
        // The tag was stored as an int and is read back as an Integer.
        int articleId = (Integer) ((Button) v).getTag(R.id.button_number);
        checkoutArticle(articleId);
        Log.d("ZoneMatrixCashRegister", "Price button pressed " + "with pos '" + articleId + "'");
      }
    };
  }

  private List<Price> fetchPrices() {
    List<Price> prices;
    // If no price ids are assigned to the route, all prices are used in their natural sort order;
    // otherwise the route's prices are used as returned.
    if (mRoutePriceDbAdapter.fetchPriceIds(mRouteId).isEmpty()) {
      prices = mPriceDbAdapter.fetchAllAsList();
      Collections.sort(prices);
    } else {
      prices = mPriceDbAdapter.fetchByRouteIdAsList(mRouteId);
    }
    return prices;
  }

  private List<Price> fetchPricesByZone(ZoneInfo zoneInfo) {
    List<Price> prices = fetchPrices();

    List<Price> result = new ArrayList<>();
    for (Price price : prices) {
      // Only prices whose zone distance and tariff id both equal the zone info are kept.
      if (price.getZoneDistance() == zoneInfo.getZoneDistance() && price.getTariffId() == zoneInfo.getTariffId()) {
        result.add(price);
      }
    }

    mPrices = result;
    return result;
  }

  private List<Price> fetchPrices(int offset) {
    // Returns a view onto mPrices for one page; with 23 prices and offset 20 it covers indices 20
    // to 22.
    return mPrices.subList(offset, Math.min(offset + 10, mPrices.size()));
  }

  /**
   * Shows up to seven lines: the whole cart plus the newest history entries filling the remaining
   * lines, with no total line.
   */
  private void refreshShoppingCartLabelInstantCheckout() {

    final DecimalFormat euroFormat = new DecimalFormat("0.00");
    String shoppingCartString = "";
    List<CashRegisterElement> displayShoppingCart = new ArrayList<>();
    displayShoppingCart.addAll(shoppingCart);

    List<CashRegisterElement> checkoutHistoryItems = new ArrayList<>();

    // Example: with 2 cart items and 10 history items, 5 lines are free, so history items 5 to 9
    // are taken.
    int linesFree = Math.max(0, 7 - displayShoppingCart.size());

    checkoutHistoryItems.addAll(
        checkoutHistory.subList(Math.max(0, checkoutHistory.size() - linesFree),
            checkoutHistory.size()));

    // After reversal the list is [c0, c1, h9, ... h5]; printing from the end shows h5 to h9, then
    // c1, then c0, oldest first.
    Collections.reverse(checkoutHistoryItems);

    displayShoppingCart.addAll(checkoutHistoryItems);

    for (int i = displayShoppingCart.size() - 1; i >= 0; i--) {
      CashRegisterElement cre = displayShoppingCart.get(i);

      // Names are padded to the same width and split point used by refreshShoppingCartLabel.
      shoppingCartString += StringUtil.padStringRight(cre.getOperationName(), 60, ' ', 34);
      shoppingCartString += "    ";

      shoppingCartString += euroFormat.format(cre.getOperationValue());
      shoppingCartString += "\n";
    }

    shoppingCartLabel.setText(shoppingCartString);
  }

  /**
   * Shows at most the five newest cart items, oldest on top, followed by a total over the whole
   * cart.
   */
  private void refreshShoppingCartLabel() {

    final DecimalFormat euroFormat = new DecimalFormat("0.00");
    final int numCharsPerLine = 60;
    String shoppingCartString = "";
    int diff;
    int len = shoppingCart.size();
    int numLines = 5;
    // diff is how many items are displayed; items beyond the first five are not shown but still go
    // into the total.
    if (len >= numLines) {
      diff = numLines;
    } else {
      diff = len;
    }

    double total = 0.0;
    // Example: with 7 items, items 5 and 6 are summed here and items 0 to 4 are added in the loop
    // below.
    for (CashRegisterElement hidden : shoppingCart.subList(diff, len)) {
      total += hidden.getOperationValue();
    }
    // With five or more items this is zero or negative and the padding loop does not run; with 3
    // items it adds 2 blank lines.
    int verticalPadding = numLines - len;

    List<CashRegisterElement> displayShoppingCart = shoppingCart.subList(0, diff);

    for (int i = displayShoppingCart.size() - 1; i >= 0; i--) {
      CashRegisterElement cre = displayShoppingCart.get(i);

      total += cre.getOperationValue();

      shoppingCartString += StringUtil.padStringRight(cre.getOperationName(), numCharsPerLine, ' ', numCharsPerLine / 2 + 4);
      shoppingCartString += "    ";
      shoppingCartString += euroFormat.format(cre.getOperationValue());
      shoppingCartString += "\n";
    }

    for (int i = 0; i < verticalPadding; i++) {
      shoppingCartString += "\n";
    }
    // The leading newline puts an empty line between the items and the total.
    shoppingCartString += StringUtil.padStringRight("\nGesamtpreis", numCharsPerLine, ' ', numCharsPerLine / 2);
    shoppingCartString += euroFormat.format(total);

    shoppingCartLabel.setText(shoppingCartString);
  }

  /**
   * The article id is a price position; the end stop name and time stay empty strings unless an
   * end stop was chosen.
   */
  public void checkoutArticle(int articleID) {
    Log.v(TAG, "Artikel " + articleID + " wurde gekauft.");
    Price price = mPriceDbAdapter.fetchPriceWithPosition(articleID);

    String driverName = mDriverDbAdapter.getFullName(mDriverId);

    String endBusStopName = "";
    String endBusStopTime = "";
    if (mEndBusStopId != -1L) {
      endBusStopName = mBusStopDbAdapter.getName(mEndBusStopId);
    }
    if (mEndStopId != -1L) {
      endBusStopTime = mStopDbAdapter.fetchStop(mEndStopId).getFormattedTime();
    }
    // The new element goes to the front, so the cart stays ordered newest first.
    shoppingCart.add(0, new CashRegisterElement(driverName, new Date(), price.getName(),
      price.getValue(), mBusStopDbAdapter.getName(mStartBusStopId), mSchedTime, price.isCountInStats(),
      price.getPos(), endBusStopName, endBusStopTime, mStartStopId, mEndStopId));

    refreshShoppingCartLabel();

    // Prices flagged for instant checkout complete the sale right after being added.
    if (price.isCheckoutInstantly()) {
      checkoutInstantly();
    }
  }

  private void checkoutInstantly() {

    // The history label is drawn while the cart still holds the new items, showing them together
    // with earlier history; it is not redrawn after the cart is cleared.
    countPassengers(shoppingCart);
    printTickets(shoppingCart);
    refreshShoppingCartLabelInstantCheckout();
    checkoutHistory.addAll(shoppingCart);
    bookOnDemandStops(shoppingCart);
    shoppingCart.clear();
  }

  private void bookOnDemandStops(List<CashRegisterElement> shoppingCart) {
    for (CashRegisterElement cre : shoppingCart) {
      // Cancelled elements book no stops; every other element books both its start and end stop.
      if (cre.isCancelled()) {
        continue;
      }

      bookWithId(cre.getStartStopId(), "Booking local on demand stop for START at stopId: ");
      bookWithId(cre.getEndStopId(), "Booking local on demand stop for END at stopId: ");
    }
  }

  private void bookWithId(long stopId, String message) {
    // A -1 id means no stop, and only stops marked on-demand are booked on the tablet.
    if (stopId != -1L) {
      Stop stop = mStopDbAdapter.fetchStop(stopId);
      if (stop != null && stop.isOnDemand()) {
        Log.i(TAG, message + stopId);
        mTmpOnDemandStopDbAdapter.bookOnTablet(stopId);
      }
    }
  }

  private void checkoutShoppingCart() {
    countPassengers(shoppingCart);
    // The cart is cleared only after it is counted, stored, printed and booked, and the refresh
    // then shows an empty cart with total 0.00.
    checkoutHistory.addAll(shoppingCart);
    printTickets(shoppingCart);
    bookOnDemandStops(shoppingCart);
    shoppingCart.clear();
    refreshShoppingCartLabel();
  }

  private void countPassengers(List<CashRegisterElement> shoppingCart) {
    for (CashRegisterElement cre : shoppingCart) {
      // Each element flagged for statistics adds one passenger.
      if (cre.isCountInStats()) {
        PassengerUtil.getInstance().plusPassenger();
      }
    }
  }

  public void printTickets(List<CashRegisterElement> cashRegisterElements) {
    // The option is read again here rather than taken from useTicketPrinter.
    if (!mOptionsDbAdapter.getBooleanOption("use_ticket_printer")) {
      return;
    }

    boolean printAdvert = mOptionsDbAdapter.getBooleanOption("print_advert");
    String advertPicturePath =
      ExternalSDCard.getRemovableSDCardPath() + "/buergerbus_advertisement.jpg";

    boolean printLogo = mOptionsDbAdapter.getBooleanOption("print_logo");
    String logoPicturePath =
      ExternalSDCard.getRemovableSDCardPath() + "/ticket_logo.jpg";

    boolean openCashDrawer = false;

    List<Price> prices = new ArrayList<>();
    // Each element's price is reloaded by position; the drawer opens if any price asks for it, and
    // only prices with a nonzero print value are printed.
    for (CashRegisterElement cashRegisterElement : cashRegisterElements) {
      Price price = mPriceDbAdapter.fetchPriceWithPosition(cashRegisterElement.getPriceID());
      openCashDrawer |= price.isOpenCashDrawer();
      if (price.getPrint() != 0) {
        prices.add(price);
      }
    }

    // The start name falls back to the name from the intent when no start stop id is set.
    String startBusStopName = mBusStopName;
    if (mStartBusStopId != -1L) {
      startBusStopName = mBusStopDbAdapter.getName(mStartBusStopId);
    }
    String endBusStopName = "";
    if (mEndBusStopId != -1L) {
      endBusStopName = mBusStopDbAdapter.getName(mEndBusStopId);
    }

    Printer printer = mOptionsDbAdapter.getPrinter();
    printUtil.printTickets(prices, printer,
      printUtil.getBitmap(printAdvert, advertPicturePath),
      printUtil.getBitmap(printLogo, logoPicturePath),
      mOptionsDbAdapter.getStringOption("text_last_line"),
      startBusStopName, endBusStopName, false);
    // The cash drawer task runs after the print call, on the same printer.
    if (openCashDrawer) {
      new OpenCashDrawerTask(printer).execute();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater blowUp = new MenuInflater(getApplication());
    blowUp.inflate(R.menu.zone_cash_register_menu, menu);

    // useTicketPrinter comes from refreshSettings, and it only changes the icon of the first menu
    // item.
    if (useTicketPrinter) {
      menu.getItem(0).setIcon(R.drawable.printer_online);
    }

    return super.onCreateOptionsMenu(menu);
  }
}
