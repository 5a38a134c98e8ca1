/*
 * Shows a sale's shopping cart and checkout history, received as JSON extras, in one list, and
 * lets the user cancel or restore single tickets by tapping them. A tap flips the element's
 * cancelled flag in place. It also moves the shared passenger count down or up, unless the caller
 * turned that off, and cancels or rebooks on-demand start and end stops in the temporary stop
 * table. Cancelling also prints a cancellation ticket when the price allows it. On back, both
 * lists go back to the caller as JSON in the result. The four database adapters opened in onCreate
 * are closed only at that point.
 */
package com.android.BuergerBus.activities.cashRegister;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.PriceDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.adapter.TmpOnDemandStopDbAdapter;
import com.android.BuergerBus.db.entity.Price;
import com.android.BuergerBus.db.entity.Stop;
import com.android.BuergerBus.fileOperations.elements.CashRegisterElement;
import com.android.BuergerBus.listAdapter.CashRegisterElementAdapter;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.PassengerUtil;
import com.android.BuergerBus.util.PrintUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;

public class StornoActivity extends Activity {

  /**
   * Keys used both for the incoming extras and for the returned result, so the caller reads back
   * the edited lists under the same names.
   */
  public static final String SHOPPING_CART = "shoppingCart";
  public static final String CHECKOUT_HISTORY = "checkoutHistory";
  public static final String COUNT_CANCEL_PASSENGER = "countCancelPassenger";

  private static final String TAG = "StornoActivity";

  private PriceDbAdapter priceDbAdapter;
  private OptionsDbAdapter optionsDbAdapter;
  private StopDbAdapter stopDbAdapter;
  private TmpOnDemandStopDbAdapter tmpOnDemandStopDbAdapter;

  private final Gson gson = new GsonBuilder().create();
  private final PrintUtil printUtil = new PrintUtil(this);

  private boolean mCountCancelPassenger;
  private String mBusStopName;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mBusStopName = getIntent().getStringExtra("busstopname");
    // Defaults to true, so passenger counting follows cancellations unless the caller passes
    // false.
    mCountCancelPassenger = getIntent().getBooleanExtra(COUNT_CANCEL_PASSENGER, true);

    priceDbAdapter = new PriceDbAdapter(this).open();
    optionsDbAdapter = new OptionsDbAdapter(this).open();
    stopDbAdapter = new StopDbAdapter(this).open();
    tmpOnDemandStopDbAdapter = new TmpOnDemandStopDbAdapter(this).open();

    setContentView(R.layout.storno);

    // Both lists must be filled before setupListView. The adapter shares these same lists,
    // toggling changes their elements in place, and onBackPressed serialises them back.
    // A recreated screen goes on with the lists as they were edited, not as they came in.
    if (savedInstanceState != null) {
      // Saved state uses the same keys as the extras, so these entries replace the original JSON
      // and the lists below are read from the saved copy.
      getIntent().putExtras(savedInstanceState);
    }
    shoppingCart = getJsonListExtra(SHOPPING_CART);
    checkoutHistory = getJsonListExtra(CHECKOUT_HISTORY);

    setupListView();
    setupBackButton();
  }

  private void setupBackButton() {
    Button backButton = (Button) findViewById(R.id.btn_back);
    backButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  private void setupListView() {
    ListView listView = (ListView) findViewById(R.id.lv_storno_checkout_history);
    final CashRegisterElementAdapter cashRegisterElementAdapter = new CashRegisterElementAdapter(shoppingCart, checkoutHistory);
    listView.setAdapter(cashRegisterElementAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
        // The toggle only edits the element, which the adapter holds by reference, so
        // notifyDataSetChanged is enough to redraw its state.
        toggleCancelTicket(cashRegisterElementAdapter.getItem(position));
        cashRegisterElementAdapter.notifyDataSetChanged();
      }
    });
  }

  private List<CashRegisterElement> shoppingCart;
  private List<CashRegisterElement> checkoutHistory;

  private List<CashRegisterElement> getJsonListExtra(String extra) {
    TypeToken<List<CashRegisterElement>> typeToken = new TypeToken<List<CashRegisterElement>>() {
    };
    final String json = getIntent().getStringExtra(extra);
    // Gson returns null when the extra is absent, which the return below turns into an empty list.
    List<CashRegisterElement> elements = gson.fromJson(json, typeToken.getType());
    Log.d(TAG, String.format("popped %s: %s", extra, elements));
    // The empty fallback is immutable, which holds up here because the code in this file only
    // changes elements and never adds or removes them.
    return elements != null ? elements : Collections.<CashRegisterElement> emptyList();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Both lists are stored as JSON so that a recreated screen keeps the cancelled flags set so
    // far.
    outState.putString(SHOPPING_CART, gson.toJson(shoppingCart));
    outState.putString(CHECKOUT_HISTORY, gson.toJson(checkoutHistory));
  }

  @Override
  public void onBackPressed() {
    Intent i = new Intent();
    i.putExtra(SHOPPING_CART, gson.toJson(shoppingCart));
    i.putExtra(CHECKOUT_HISTORY, gson.toJson(checkoutHistory));

    // The result is RESULT_OK for both the hardware back key and the back button. The adapters are
    // closed right after, so no database call may follow this method.
    setResult(RESULT_OK, i);
    priceDbAdapter.close();
    optionsDbAdapter.close();
    stopDbAdapter.close();
    tmpOnDemandStopDbAdapter.close();
    finish();
  }

  /**
   * A cancelled element is restored without printing. An active one is cancelled first and then
   * printed, so the print sees the element already marked cancelled.
   */
  private void toggleCancelTicket(CashRegisterElement cre) {
    if (cre.isCancelled()) {
      uncancelTicket(cre);
    } else {
      cancelTicket(cre);
      printTicket(cre);
    }
  }

  private void printTicket(CashRegisterElement cre) {
    Price price = priceDbAdapter.fetchPriceWithPosition(cre.getPriceID());
    if (price == null) {
      return;
    }

    // No print when the price has a print value of 0 or is not flagged for cancellation printing.
    // A missing price, checked above, also skips printing.
    if (price.getPrint() == 0 || !price.isPrintStorno()) {
      return;
    }

    boolean printAdvert = optionsDbAdapter.getBooleanOption("print_advert");
    // Both images are read from the removable SD card root. getBitmap receives the option flag
    // alongside the path.
    String advertFileName = ExternalSDCard.getRemovableSDCardPath() + "/buergerbus_advertisement.jpg";
    boolean printLogo = optionsDbAdapter.getBooleanOption("print_logo");
    String logoFileName = ExternalSDCard.getRemovableSDCardPath() + "/ticket_logo.jpg";
    printUtil.printTicket(price, optionsDbAdapter.getPrinter(),
        printUtil.getBitmap(printAdvert, advertFileName),
        printUtil.getBitmap(printLogo, logoFileName),
        optionsDbAdapter.getStringOption("text_last_line"), mBusStopName, true);
  }

  /**
   * Mirror of cancelTicket: it raises the passenger count, clears the flag and rebooks any
   * on-demand stops.
   */
  private void uncancelTicket(CashRegisterElement cre) {
    if (mCountCancelPassenger)
      PassengerUtil.getInstance().plusPassenger();
    cre.setCancelled(false);
    bookOnDemandStops(cre);
  }

  private void bookOnDemandStops(CashRegisterElement cre) {
    bookWithId(cre.getStartStopId(), "Booking local on demand stop for START at stopId: ");
    bookWithId(cre.getEndStopId(), "Booking local on demand stop for END at stopId: ");
  }

  /**
   * A stop id of -1 means the ticket has no stop on that side. Only stops found in the database
   * and marked on demand are booked.
   */
  private void bookWithId(long stopId, String logMsg) {
    if (stopId == -1)
      return;
    Stop stop = stopDbAdapter.fetchStop(stopId);
    if (stop != null && stop.isOnDemand()) {
      Log.i(TAG, logMsg + stopId);
      tmpOnDemandStopDbAdapter.bookOnTablet(stopId);
    }
  }

  /**
   * It lowers the passenger count before marking the element, then releases any on-demand stops it
   * used.
   */
  private void cancelTicket(CashRegisterElement cre) {
    if (mCountCancelPassenger)
      PassengerUtil.getInstance().minusPassenger();
    cre.setCancelled(true);
    cancelOnDemandStops(cre);
  }

  private void cancelOnDemandStops(CashRegisterElement cre) {
    cancelWithId(cre.getStartStopId(), "Canceling local on demand stop for START at stopId: ");
    cancelWithId(cre.getEndStopId(), "Canceling local on demand stop for END at stopId: ");
  }

  /**
   * Same filter as bookWithId: -1, unknown stops and regular stops are skipped.
   */
  private void cancelWithId(long stopId, String logMsg) {
    if (stopId == -1)
      return;
    Stop stop = stopDbAdapter.fetchStop(stopId);
    if (stop != null && stop.isOnDemand()) {
      Log.i(TAG, logMsg + stopId);
      tmpOnDemandStopDbAdapter.cancelOnTablet(stopId);
    }
  }
}
