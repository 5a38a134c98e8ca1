/*
 * Runs a bus cash register screen. It reads the driver, route, stop, scheduled time and a print
 * flag from the launching intent, loads the route's prices (or all prices, sorted, when the route
 * has none) and shows them eight at a time on fixed buttons with paging. Each price press adds an
 * entry to the front of an in-memory history, may count a passenger, and may print a ticket or
 * open the cash drawer. The history goes to StornoActivity as JSON and is replaced by what comes
 * back. On back, or on an accurate GPS fix more than 50 m from the first accurate fix, the history
 * and get-out count are written to file and the screen finishes.
 */
package com.android.BuergerBus.activities.cashRegister;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.TicketPrinter.OpenCashDrawerTask;
import com.android.BuergerBus.TicketPrinter.SimplePrinterFunctions;
import com.android.BuergerBus.activities.GPSActivity;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.PriceDbAdapter;
import com.android.BuergerBus.db.adapter.RoutePriceDbAdapter;
import com.android.BuergerBus.db.entity.Price;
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

public class CashRegisterActivity extends GPSActivity implements CashRegister {
    private static final String TAG = "CashRegisterActivity";
    private PriceDbAdapter mPriceHelper;
    private final Gson gson;
    private DriverDbAdapter mDriverHelper;
    private OptionsDbAdapter mOptionsHelper;
    private RoutePriceDbAdapter mRoutePriceDbAdapter;


    /**
     * Newest entry first, because checkoutArticle inserts at index 0. The list is replaced after
     * StornoActivity returns and cleared once it has been written to file.
     */
    private ArrayList<CashRegisterElement> checkoutHistory;
    private Button[] cashButtons;
    private TextView checkoutHistoryLabel;
    /**
     * Matches the StornoActivity result in onActivityResult.
     */
    private final int STORNO_ACTIVITY_REQUEST_CODE = 1337;
    /**
     * Loaded once in onCreate. The paging offset and fetchPrices(int) index into this list.
     */
    private List<Price> mPrices;
    /**
     * Index of the first price shown. Both scroll handlers keep it a multiple of 8, so each page
     * starts on a page boundary.
     */
    private int mPriceBtnScrollOffset = 0;
    private long mRouteId;
    private long mDriverId;
    private String mBusStopName;
    /**
     * Overwritten in onCreate by the intent extra, which is null when the extra is absent.
     */
    private String mSchedTime = "00:00:00";
    private boolean mPrintTickets = false;
    private SimplePrinterFunctions mPrinterFunctions = null;
    private final PrintUtil printUtil;
    /**
     * First accurate fix since the last pause, used as the reference point for the drive-away
     * check.
     */
    private Location lastKnownLocation = null;

    public CashRegisterActivity() {
        gson = new GsonBuilder().create();
        printUtil = new PrintUtil(CashRegisterActivity.this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cash_register);

        SerialNumberUtil snu = new SerialNumberUtil(this);
        setTitle(getTitle() + " " + snu.getCompanyName());

        // Both ids fall back to -1 when the caller does not supply them.
        mDriverId = getIntent().getLongExtra("driver_id", -1);
        mRouteId = getIntent().getLongExtra("route_id", -1);
        mBusStopName = getIntent().getStringExtra("busstopname");
        mSchedTime = getIntent().getStringExtra("scheduled_departure_time");
        mPrintTickets = getIntent().getBooleanExtra("mPrintTickets", false);
        // The printer instance is only fetched when printing is on, and setupPrinterButton
        // dereferences it only under the same flag.
        if (mPrintTickets)
            mPrinterFunctions = SimplePrinterFunctions.getInstance();

        // The adapters must be open before fetchPrices queries them.
        setupDbAdapters();

        // mPrices must exist before setupCashButtons, because adjustButtons pages through it.
        mPrices = fetchPrices();
        checkoutHistory = new ArrayList<CashRegisterElement>();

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
    }

    private void setupDbAdapters() {
        mDriverHelper = new DriverDbAdapter(this);
        mDriverHelper.open();
        mOptionsHelper = new OptionsDbAdapter(this);
        mOptionsHelper.open();
        mPriceHelper = new PriceDbAdapter(this);
        mPriceHelper.open();
        mRoutePriceDbAdapter = new RoutePriceDbAdapter(this);
        mRoutePriceDbAdapter.open();
    }

    private void setupStornoButton() {
        Button stornoButton = (Button) this.findViewById(R.id.btn_storno);
        stornoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "pushing checkoutHistory: " + String.valueOf(checkoutHistory));
                Intent i = new Intent(CashRegisterActivity.this, StornoActivity.class);
                // The history crosses to StornoActivity as a JSON string under the key that
                // onActivityResult reads back.
                i.putExtra("checkoutHistory", gson.toJson(checkoutHistory));
                startActivityForResult(i, STORNO_ACTIVITY_REQUEST_CODE);
            }
        });
    }

    private void setupBackButton() {
        Button backButton = (Button) findViewById(R.id.btn_cash_register_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setupGetOutButtons() {
        // PassengerUtil is a singleton, so the get-out counter is reset each time this screen is
        // created.
        PassengerUtil.getInstance().clearNumGetOut();
        Button getOutButton = (Button) findViewById(R.id.btn_get_out);
        getOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PassengerUtil passengerUtil = PassengerUtil.getInstance();
                // A get-out moves one person out of the passenger count and into the get-out
                // count. The label then reads, for example, "3x" plus a newline plus the get-out
                // text.
                passengerUtil.minusPassenger();
                passengerUtil.plusNumGetOut();
                Log.d(TAG, "amountGotOut: " + passengerUtil.getNumGetOut());
                Button currentButton = (Button) v;
                String getout = getString(R.string.getout);
                currentButton.setText(passengerUtil.getNumGetOut() + "x\n" + getout);
            }
        });

        Button undoGetoutButton = (Button) findViewById(R.id.btn_undo_get_out);
        undoGetoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PassengerUtil passengerUtil = PassengerUtil.getInstance();
                // Undo does nothing at zero, so the counter never goes negative, and the passenger
                // is restored only when a get-out was actually undone.
                if(passengerUtil.getNumGetOut() > 0){
                    passengerUtil.minusNumGetOut();
                    Log.d(TAG, "amountGotOut: " + passengerUtil.getNumGetOut());
                    Button getOutButtonView = (Button) findViewById(R.id.btn_get_out);
                    String getout = getString(R.string.getout);
                    getOutButtonView.setText(passengerUtil.getNumGetOut() + "x\n" + getout);
                    passengerUtil.plusPassenger();
                }
            }
        });
    }

    private void setupPrinterButton() {
        if (mPrintTickets) {
            Button printerButton = (Button) this.findViewById(R.id.btn_printer);
            printerButton.setVisibility(Button.VISIBLE);

            // Printer status is checked once during setup and the icon is not refreshed
            // afterwards.
            if (mPrinterFunctions.checkPrinter()) {
                printerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.printer_online));
            } else {
                printerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.printer_offline));
            }
        }
    }

    private void setupCashButtons() {
        // Eight fixed buttons. The page size 8 is repeated in the scroll handlers, adjustButtons
        // and fetchPrices(int).
        cashButtons = new Button[8];

        cashButtons[0] = (Button) CashRegisterActivity.this
                .findViewById(R.id.cashButton1);
        cashButtons[1] = (Button) CashRegisterActivity.this
                .findViewById(R.id.cashButton2);
        cashButtons[2] = (Button) CashRegisterActivity.this
                .findViewById(R.id.cashButton3);
        cashButtons[3] = (Button) CashRegisterActivity.this
                .findViewById(R.id.cashButton4);
        cashButtons[4] = (Button) CashRegisterActivity.this
                .findViewById(R.id.cashButton5);
        cashButtons[5] = (Button) CashRegisterActivity.this
                .findViewById(R.id.cashButton6);
        cashButtons[6] = (Button) CashRegisterActivity.this
                .findViewById(R.id.cashButton7);
        cashButtons[7] = (Button) CashRegisterActivity.this
                .findViewById(R.id.cashButton8);

        adjustButtons();
    }

    private void setupScrollButtons() {
        Button upButton = (Button) this.findViewById(R.id.btn_prices_up);
        upButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "price scroll up button clicked, scroll_offset=" + mPriceBtnScrollOffset);
                // Going up from the first page wraps to the start of the last page. With 19
                // prices: 0 - 8 < 0, so the offset becomes 18 - (18 % 8) = 16, a page of 3 prices.
                mPriceBtnScrollOffset = mPriceBtnScrollOffset - 8;
                // wrap around to the start of the last page
                if (mPriceBtnScrollOffset < 0)
                    mPriceBtnScrollOffset = (mPrices.size() - 1) - ((mPrices.size() - 1) % 8);

                adjustButtons();
            }

        });

        Button downButton = (Button) this.findViewById(R.id.btn_prices_down);
        downButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "price scroll down button clicked, scroll_offset="
                        + mPriceBtnScrollOffset);
                // Advances only if prices exist beyond the current page, otherwise wraps to 0.
                // With 16 prices at offset 8, 16 > 16 is false, so the offset returns to 0.
                if (mPrices.size() > (mPriceBtnScrollOffset + 8))
                    mPriceBtnScrollOffset = mPriceBtnScrollOffset + 8;
                else
                    mPriceBtnScrollOffset = 0;

                adjustButtons();
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == STORNO_ACTIVITY_REQUEST_CODE) {
            // Any result for this request code replaces the whole history with the list decoded
            // from the returned JSON, then the label is redrawn.
            checkoutHistory = gson.fromJson(data.getStringExtra("checkoutHistory"), new TypeToken<List<CashRegisterElement>>() {
            }.getType());
            refreshCheckoutHistoryLabel();
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // The history is saved before finishing. locationChanged also reaches this path.
        writeCheckouthistory();
        finish();
    }

    private void writeCheckouthistory() {
        Log.v(TAG, "Writing cash register elements.");
        int busNr = mOptionsHelper.getIntOption("option_bus_number");
        CashRegisterFileOperations.writeCashRegisterElements(checkoutHistory, busNr);
        // Clearing after writing stops a later call, for example back after a drive-away close,
        // from writing the same entries twice.
        checkoutHistory.clear();

        long numGetOut = PassengerUtil.getInstance().getNumGetOut();
        // A get-out record is written only for a nonzero count, with the current time and the
        // driver's name, and then the counter is reset.
        if (numGetOut > 0) {
            String driverName = mDriverHelper.getFullName(mDriverId);
            CashRegisterFileOperations.writeAmountGotOut(numGetOut, mBusStopName, new Date(), driverName, busNr);
            PassengerUtil.getInstance().clearNumGetOut();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        // Dropping the reference means the first accurate fix after resuming becomes the new point
        // that distances are measured from.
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
        // Reopens the adapters that onStop closed, so clicks and price lookups work again after
        // the screen returns from stopped.
        mDriverHelper.open();
        mPriceHelper.open();
        mOptionsHelper.open();
        mRoutePriceDbAdapter.open();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        mDriverHelper.close();
        mPriceHelper.close();
        mOptionsHelper.close();
        mRoutePriceDbAdapter.close();
        super.onStop();
    }

    @Override
    protected void locationChanged(Location location) {
        // Fixes with accuracy worse than 30 m are ignored. The first good fix becomes the
        // reference, and a later good fix more than 50 m from it, for example at 60 m, closes the
        // register through onBackPressed.
        if (location.getAccuracy() > 30) {
            Log.d(TAG, "Accuracy is too low.");
        } else if (lastKnownLocation == null) {
            Log.d(TAG, "Setting lastKnownLocation.");
            lastKnownLocation = location;
        } else if (location.distanceTo(lastKnownLocation) > 50) {
            Log.d(TAG, "Driving away, closing cash register.");
            onBackPressed();
        }
    }

    private void adjustButtons() {
        //set all buttons to visibility false
        for (int i = 0; i < 8; i++) {
            cashButtons[i].setVisibility(Button.INVISIBLE);
            cashButtons[i].setText("");
            cashButtons[i].setTag(R.id.button_number, -1);
            cashButtons[i].setOnClickListener(null);
        }
        //iterate over prices and set relevant button visibility to true, with correct name and id
        final List<Price> allPrices = fetchPrices(mPriceBtnScrollOffset);
        for (int i = 0; i < allPrices.size(); i++) {
            final Price price = allPrices.get(i);
            cashButtons[i].setVisibility(Button.VISIBLE);
            cashButtons[i].setText(price.getName());
            // The tag holds the price's position, not its list index. The click handler looks the
            // price up again by that position.
            cashButtons[i].setTag(R.id.button_number, price.getPos());
            cashButtons[i].setBackgroundColor(price.getColor());
            cashButtons[i].setOnClickListener(createCashButtonOnClickListener());
        }
    }

    @NonNull
    private android.view.View.OnClickListener createCashButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unboxes the Integer tag set in adjustButtons.
                int articleId = (int) ((Button) v).getTag(R.id.button_number);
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
        // Route-specific prices are used when the route has price ids. Otherwise all prices are
        // used, sorted by Price's natural ordering, while route prices keep the adapter's order.
        if (mRoutePriceDbAdapter.fetchPriceIds(mRouteId).isEmpty()) {
            prices = mPriceHelper.fetchAllAsList();
            Collections.sort(prices);
        } else {
            prices = mPriceHelper.fetchByRouteIdAsList(mRouteId);
        }
        return prices;
    }

    private List<Price> fetchPrices(int offset) {
        // The end is clipped to the list size. With 19 prices at offset 16 this returns
        // subList(16, 19).
        return mPrices.subList(offset, Math.min(offset + 8, mPrices.size()));
    }

    private void refreshCheckoutHistoryLabel() {
        // Shows up to four entries. Because the history is newest first, subList(0, diff) gives
        // the latest ones, and an empty history gives an empty label.
        int diff = 4;
        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        final int numCharsPerLine = 60;
        String historyString = "";
        String tmpStr;
        CashRegisterElement cre;

        // show at most the four newest entries
        int len = checkoutHistory.size();
        if (len < 4)
            diff = len;
        List<CashRegisterElement> displayHistory = checkoutHistory.subList(0, diff);

        for (int i = 0; i < displayHistory.size(); i++) {
            cre = displayHistory.get(i);
            tmpStr = dateFormat.format(cre.getOperationDate()) + " - " + cre.getOperationName();
            // Each entry is padded to a 60-character column. A newline follows every second entry
            // (odd index), giving two entries per line.
            historyString += StringUtil.padStringRight(tmpStr, numCharsPerLine, ' ', 30) + "    ";
            if (i % 2 == 1) {
                historyString += "\n";
            }
        }

        checkoutHistoryLabel.setText(historyString);
    }

    public void checkoutArticle(int articleID) {
        Log.v(TAG, "Artikel " + articleID + " wurde gekauft.");
        // The price is re-read from the database by position rather than taken from mPrices.
        Price price = mPriceHelper.fetchPriceWithPosition(articleID);
        // Only prices flagged for statistics add a passenger. The same flag is stored on the
        // history entry.
        if (price.isCountInStats()) {
            PassengerUtil.getInstance().plusPassenger();
        }
        String driverName = mDriverHelper.getFullName(mDriverId);
        // Inserting at the front keeps the newest entry first, which refreshCheckoutHistoryLabel
        // relies on.
        checkoutHistory.add(0, new CashRegisterElement(driverName, new Date(), price.getName(), price.getValue(), mBusStopName, mSchedTime, price.isCountInStats(), price.getPos()));
        refreshCheckoutHistoryLabel();
    }

    public void printTicket(int articleID) {
        Price price = mPriceHelper.fetchPriceWithPosition(articleID);
        String deviceName = mOptionsHelper.getStringOption("option_printer_device_name");
        // Any nonzero print value means this price produces a ticket.
        boolean printThisTicket = (price.getPrint() != 0) ? true : false; //check if this price should print a ticket

        //open cash drawer
        if (!printThisTicket) {
            // Without a ticket, the drawer may still open on its own when the price requests it.
            if (price.isOpenCashDrawer()) {
                OpenCashDrawerTask task = new OpenCashDrawerTask(deviceName);
                task.execute();
            }
        } else {
            //print the ticket
            boolean printAdvert = mOptionsHelper.getBooleanOption("print_advert");
            // Advert and logo images are read from the root of the removable SD card. getBitmap
            // also receives the option flag for each.
            String advertPicturePath = ExternalSDCard.getRemovableSDCardPath() + "/buergerbus_advertisement.jpg";
            boolean printLogo = mOptionsHelper.getBooleanOption("print_logo");
            String logoPicturePath = ExternalSDCard.getRemovableSDCardPath() + "/ticket_logo.jpg";
            printUtil.printTicket(price, mOptionsHelper.getStringOption("option_printer_device_name"),
                    printUtil.getBitmap(printAdvert, advertPicturePath),
                    printUtil.getBitmap(printLogo, logoPicturePath),
                    mOptionsHelper.getStringOption("text_last_line"),
                    mBusStopName, false);

            //check if cash drawer should be opened
            if (price.isOpenCashDrawer()) {
                OpenCashDrawerTask task = new OpenCashDrawerTask(deviceName);
                task.execute();
            }
        }
    }
}
