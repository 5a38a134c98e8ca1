/*
 * Lets the user list, add, edit and delete ticket prices stored through PriceDbAdapter, using a
 * form below a list of price names. onCreate opens the price and tariff adapters, fills the list
 * and wires the form controls. The add button and the back key both go through saveState, which
 * creates a new row, or updates the chosen row once an edit was picked from the context menu. That
 * context menu sets mRowId, mPos and isEditing, and saveState reads them; the add button and
 * delete reset isEditing. The color button passes its background color to ColorChooserActivity and
 * takes back the chosen one.
 */
package com.android.BuergerBus.activities.settings;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.ColorChooserActivity;
import com.android.BuergerBus.db.adapter.PriceDbAdapter;
import com.android.BuergerBus.db.adapter.TariffDbAdapter;
import com.android.BuergerBus.db.entity.Price;
import com.android.BuergerBus.db.entity.Tariff;
import com.android.BuergerBus.db.enums.TicketType;
import com.android.BuergerBus.util.IntBoolUtil;
import com.android.BuergerBus.util.NumUtil;
import com.android.BuergerBus.util.SerialNumberUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriceSettingsActivity extends ListActivity {

    /**
     * Passed to NumUtil.stringToInt by saveState as the default zone distance for the zone
     * distance field.
     */
    public static final int DEFAULT_ZONE_DISTANCE = 1;
    private static final String TAG = "PriceSettingsActivity";
    private static final int DELETE_ID = Menu.FIRST;
    private static final int EDIT_ID = Menu.FIRST + 1;

    private EditText mPriceName;
    private EditText mPriceValue;
    private EditText mZoneDistance;
    private Button mColorButton;
    private CheckBox mCountInStats;
    private CheckBox mOpenCashDrawer;
    private CheckBox mCheckoutInstantly;
    private CheckBox mPrintStorno;
    private CheckBox mPrintPrice;
    private Button mAddButton;
    private PriceDbAdapter priceDbAdapter;
    private TariffDbAdapter tariffDbAdapter;
    private EditText mMultiTicketAmount;
    private Spinner mTariffSpinner;
    private Spinner mTicketTypeSpinner;
    /**
     * Row id and list position of the price being edited; saveState reads them only while
     * isEditing is true.
     */
    private int mRowId = -1;
    private int mPos = -1;
    private boolean isEditing = false;
    /**
     * Maps a tariff id to its position in the tariff spinner, so the edit action can preselect a
     * price's tariff.
     */
    private Map<Long, Integer> mTariffIdToPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_price);

        SerialNumberUtil snu = new SerialNumberUtil(this);
        setTitle(getTitle() + " - " + snu.getCompanyName());

        // Both adapters must be open before fillData and setupTariffSpinner query them; onDestroy
        // closes them.
        priceDbAdapter = new PriceDbAdapter(this).open();
        tariffDbAdapter = new TariffDbAdapter(this).open();
        fillData();

        mPriceName = (EditText) findViewById(R.id.et_price_name);
        mPriceValue = (EditText) findViewById(R.id.et_price);
        mZoneDistance = (EditText) findViewById(R.id.et_zone_distance);
        setupColorButton();
        mCountInStats = (CheckBox) findViewById(R.id.cbCountInStats);
        mMultiTicketAmount = (EditText) findViewById(R.id.editTextMultiTicket);
        setupTicketSpinner();
        mOpenCashDrawer = (CheckBox) findViewById(R.id.cb_open_cash_drawer);
        mPrintStorno = (CheckBox) findViewById(R.id.cb_print_storno);
        mCheckoutInstantly = (CheckBox) findViewById(R.id.cb_checkout_instantly);
        mPrintPrice = (CheckBox) findViewById(R.id.cb_print_price);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupAddButton();
        setupTariffSpinner();

        // Long-pressing a list row opens the delete/edit menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    private void setupTariffSpinner() {
        mTariffSpinner = (Spinner) findViewById(R.id.sp_tariff);
        mTariffIdToPosition = new HashMap<Long, Integer>();

        List<Tariff> tariffs = tariffDbAdapter.fetchAllAsList();
        // Tariff.NONE goes first, so position 0 means no tariff; clearFields relies on this when
        // it selects position 0.
        tariffs.add(0, Tariff.NONE);
        for (int i = 0; i < tariffs.size(); i++) {
            // Records position i for each tariff id, NONE included at 0; with a duplicate id the
            // later position wins.
            mTariffIdToPosition.put(tariffs.get(i).getId(), i);
        }

        ArrayAdapter<Tariff> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tariffs);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mTariffSpinner.setAdapter(adapter);
    }

    private void setupAddButton() {
        mAddButton = (Button) findViewById(R.id.addPriceButton);
        mAddButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saving before fillData makes the refreshed list include the new or updated row.
                saveState();
                fillData();
                // reset add button text after edit
                isEditing = false;
                mAddButton.setText(R.string.add_item);

                // clear the input fields
                clearFields();
            }
        });
    }

    private void setupColorButton() {
        mColorButton = (Button) findViewById(R.id.btn_color_chooser);
        // Default button color; clearFields restores the same value, and saveState stores whatever
        // color the background holds.
        mColorButton.setBackgroundColor(0xff393b39);
        mColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), ColorChooserActivity.class);
                // Passes the current color so the chooser can start from it; the result comes back
                // in onActivityResult under request code 0.
                i.putExtra("color", ((ColorDrawable) mColorButton.getBackground()).getColor());
                startActivityForResult(i, 0);
            }
        });
    }

    private void setupTicketSpinner() {
        mTicketTypeSpinner = (Spinner)findViewById(R.id.sp_ticket_type);
        mTicketTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Tests the item id rather than the position; id 1 is the same check isMultiTicket
            // makes, so the amount field is visible exactly when saveState will read it.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {

                // show the multi ticket count edit field only for multi tickets
                if(id == 1L) {
                    mMultiTicketAmount.setVisibility(EditText.VISIBLE);
                }
                else {
                    mMultiTicketAmount.setVisibility(EditText.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, DELETE_ID, 0, R.string.menu_delete);
        menu.add(0, EDIT_ID, 0, R.string.menu_edit);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case DELETE_ID:
                // infoDelete.id is the database row id that the SimpleCursorAdapter reports for
                // the long-pressed row.
                AdapterContextMenuInfo infoDelete = (AdapterContextMenuInfo) item.getMenuInfo();
                priceDbAdapter.deletePrice(infoDelete.id);
                fillData();
                clearFields();
                // Edit mode is dropped so a later save creates a new price instead of updating the
                // row just deleted.
                isEditing = false;
                mAddButton.setText(R.string.add_item);
                return true;
            case EDIT_ID:
                AdapterContextMenuInfo infoEdit = (AdapterContextMenuInfo) item.getMenuInfo();
                Price price = priceDbAdapter.fetchPrice(infoEdit.id);

                mPriceName.setText(price.getName());
                mPriceValue.setText(NumUtil.extract2DigitsDecimal(price.getValue()));
                mZoneDistance.setText(""+price.getZoneDistance());
                mTariffSpinner.setSelection(mTariffIdToPosition.get(price.getTariffId()));
                mCountInStats.setChecked(price.isCountInStats());
                // The print column holds both values: any non-zero value ticks the print box, and
                // the same number fills the multi-ticket amount, mirroring how saveState writes
                // it.
                mPrintPrice.setChecked(price.getPrint() != 0);
                mMultiTicketAmount.setText(""+price.getPrint());
                mColorButton.setBackgroundColor(price.getColor());
                mOpenCashDrawer.setChecked(price.isOpenCashDrawer());
                mPrintStorno.setChecked(price.isPrintStorno());
                mAddButton.setText(R.string.menu_edit);
                mCheckoutInstantly.setChecked(price.isCheckoutInstantly());
                // The spinner position is taken to be the ticket type's ordinal.
                mTicketTypeSpinner.setSelection(price.getTicketType().ordinal());

                // what  we are editing
                mRowId = (int) infoEdit.id;
                // Kept so that saveState writes the price back with its current pos rather than a
                // new one.
                mPos = price.getPos();
                Log.d(TAG, "Editing item with rowId '" + mRowId + "', pos '" + mPos + "', price '"
                        + mPriceValue.getText().toString() + "'");

                // enable editing
                isEditing = true;
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Pending form input is saved on leaving, so back acts like pressing add; while editing it
        // updates the chosen row.
        saveState();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        clearFields();
        priceDbAdapter.close();
        tariffDbAdapter.close();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the color button uses request code 0; a result without a color extra falls back to
        // light gray.
        if (requestCode == 0) {
            int color = data.getIntExtra("color", Color.LTGRAY);
            mColorButton.setBackgroundColor(color);
        }
    }

    private void fillData() {
        Cursor c = priceDbAdapter.fetchAll();
        // The activity manages the cursor's lifecycle along with its own, and each fillData call
        // adds another managed cursor.
        startManagingCursor(c);

        // Only the name column is shown, in the view with id price_row of each row layout.
        String[] from = new String[] {"name"};
        int[] to = new int[] {R.id.price_row};

        SimpleCursorAdapter notes =
                new SimpleCursorAdapter(this, R.layout.price_row, c, from, to);
        setListAdapter(notes);
    }

    /**
     * Reads the whole form and either updates the edited row or creates a new price. Nothing is
     * written when the price text is not a number, or when not editing and the name is empty.
     */
    private void saveState() {
        String price_name = mPriceName.getText().toString();
        String price = mPriceValue.getText().toString();
        int zoneDistance = NumUtil.stringToInt(mZoneDistance.getText().toString(),DEFAULT_ZONE_DISTANCE);
        // Stores Tariff.NONE's id when no real tariff is chosen.
        long tarrifId = ((Tariff) mTariffSpinner.getSelectedItem()).getId();
        int countInStats = IntBoolUtil.boolToInt(mCountInStats.isChecked());
        // For multi tickets the print value is replaced by the ticket count: an amount of '5'
        // stores 5; otherwise 1 is passed as the default.
        int printPrice = mPrintPrice.isChecked() ? PriceDbAdapter.OPTION_PRINT : PriceDbAdapter.OPTION_NO_PRINT;
        if (isMultiTicket()) {
            printPrice = NumUtil.stringToInt(mMultiTicketAmount.getText().toString(),1);
        }
        Float price_value = 0F;
        int openCashDrawer = IntBoolUtil.boolToInt(mOpenCashDrawer.isChecked());
        int printStorno = IntBoolUtil.boolToInt(mPrintStorno.isChecked());
        // The ticket type comes from the selected item id, paired with the ordinal-based selection
        // made when editing.
        TicketType ticketType = TicketType.valueOf(mTicketTypeSpinner.getSelectedItemId());

        // An empty price is saved as 0, and a comma decimal is accepted: '2,50' becomes '2.50' and
        // parses to 2.5.
        if (!price.isEmpty()) {
            try {
                price_value = Float.valueOf(price.replace(',', '.'));
            } catch (NumberFormatException e) {
                Log.w(TAG, "Invalid price value '" + price + "', price not saved");
                // Returning skips both update and create, though the add button still refreshes
                // the list and clears the form afterwards.
                return;
            }
        }

        // Reads the color set by setBackgroundColor, so the background must still be a
        // ColorDrawable for this cast.
        int color = ((ColorDrawable) mColorButton.getBackground()).getColor();
        // An update runs even with an empty name, whereas a new price needs one.
        if (isEditing) {
            priceDbAdapter.updatePrice(mRowId, price_name, price_value, mPos, printPrice, color,
                    countInStats, openCashDrawer, printStorno, zoneDistance, tarrifId,
                    IntBoolUtil.boolToInt(mCheckoutInstantly.isChecked()), ticketType.name());
        } else if (!price_name.isEmpty()) {
                Log.v(TAG, "creating new price with name: '" + price_name + "' and price: '" + price + "'");
                // nextPos supplies the position for the new row.
                priceDbAdapter.createPrice(price_name, price_value, priceDbAdapter.nextPos(),
                        printPrice, color, countInStats, openCashDrawer, printStorno, zoneDistance,
                        tarrifId, IntBoolUtil.boolToInt(mCheckoutInstantly.isChecked()),
                        ticketType.name());
        }
    }

    /**
     * Resets the form to its defaults but leaves the multi-ticket amount text and the edit state
     * untouched.
     */
    private void clearFields() {
        mPriceName.setText("");
        mPriceValue.setText("");
        mZoneDistance.setText("");
        mTariffSpinner.setSelection(0);
        mCountInStats.setChecked(false);
        mPrintPrice.setChecked(false);
        mColorButton.setBackgroundColor(0xff393b39);
        mOpenCashDrawer.setChecked(false);
        mPrintStorno.setChecked(false);
        mCheckoutInstantly.setChecked(false);
        mTicketTypeSpinner.setSelection(0);
    }

    /**
     * True when the ticket type spinner's selected item id is 1, the same item that shows the
     * amount field.
     */
    public boolean isMultiTicket() {
        return mTicketTypeSpinner.getSelectedItemId() == 1L;
    }
}
