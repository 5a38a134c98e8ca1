/*
 * Screen for maintaining ticket prices: a form for name, value, colour, ticket type and printing
 * and cash-drawer options sits above a list of all stored prices. The form switches between adding
 * and editing through isEditing, with mRowId and mPos holding the loaded row; the context menu's
 * edit action fills the form, and the add button saves, clears and returns to add mode. Leaving
 * with the back key also saves whatever is in the form. The colour is picked in
 * ColorChooserActivity, passed as an int extra in both directions, and kept as the colour button's
 * background, which saveState reads back.
 */
package com.android.BuergerBus.activities;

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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.PriceDbAdapter;
import com.android.BuergerBus.db.entity.Price;
import com.android.BuergerBus.db.enums.TicketType;
import com.android.BuergerBus.util.IntBoolUtil;
import com.android.BuergerBus.util.NumUtil;
import com.android.BuergerBus.util.SerialNumberUtil;

public class PriceSettingsActivity extends ListActivity {

    private static final String TAG = "PriceSettingsActivity";
	/**
	 * Zone distance given to each new price; an edit keeps the zone distance already stored.
	 */
	public static final int DEFAULT_ZONE_DISTANCE = 1;
	private static final int DELETE_ID = Menu.FIRST;
    private static final int EDIT_ID = Menu.FIRST + 1;
	private PriceDbAdapter mPriceHelper;
	/**
	 * Row id and list position of the price being edited, -1 until one is loaded; mPos is passed
	 * unchanged to updatePrice, so an edit keeps the price's place in the order.
	 */
	private int mRowId = -1;
	private int mPos = -1;
	private Button mAddButton;
	private EditText mPriceName;
    private EditText mPriceValue;
    private CheckBox mCountInStats;
    private EditText mMultiTicketAmount;
    private Spinner mTicketTypeSpinner;
    private CheckBox mPrintPrice;
    private boolean isEditing = false;
    private Button mColorButton ;
    private CheckBox mOpenCashDrawer;
    private CheckBox mPrintStorno;
    private CheckBox mCheckoutInstantly;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_price);
        
        SerialNumberUtil snu = new SerialNumberUtil(this);
        setTitle(getTitle() + " - " + snu.getCompanyName());
        
        mPriceHelper = new PriceDbAdapter(this);
        mPriceHelper.open();
        fillData();
        
        
        mPriceName = (EditText) findViewById(R.id.price_nameEditText);
        mPriceValue = (EditText) findViewById(R.id.priceEditText);
        mColorButton = (Button) findViewById(R.id.btn_color_chooser);
        // Default colour, the same one clearFields restores.
        mColorButton.setBackgroundColor(0xFF393C39);
        mColorButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent(getApplicationContext(), ColorChooserActivity.class);
    			// setBackgroundColor leaves a ColorDrawable as the background, which this cast
    			// relies on. Request code 0 is the one onActivityResult checks.
    			intent.putExtra("color", ((ColorDrawable)mColorButton.getBackground()).getColor());    		
    			startActivityForResult(intent, 0);
    		}
    	});
        
        mCountInStats = (CheckBox) findViewById(R.id.cbCountInStats);
        mMultiTicketAmount = (EditText) findViewById(R.id.editTextMultiTicket); 
        
        mTicketTypeSpinner = (Spinner) findViewById(R.id.sp_ticket_type);
        mTicketTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
            	// Item id 1 is the multi-ticket type, the same test isMultiTicket uses; only then
            	// is the amount field shown.
            	if( id == 1){                  	
            		mMultiTicketAmount.setVisibility(View.VISIBLE);
            	}else{
            		mMultiTicketAmount.setVisibility(View.GONE);
            	}    
              }
       
			public void onNothingSelected(AdapterView<?> parent) {
									
			}
        });        
        mOpenCashDrawer = (CheckBox) findViewById(R.id.cb_open_cash_drawer);
        mPrintStorno = (CheckBox) findViewById(R.id.cb_print_storno);
        mCheckoutInstantly = (CheckBox) findViewById(R.id.cb_checkout_instantly);
        mPrintPrice = (CheckBox) findViewById(R.id.cb_print_price);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        mAddButton = (Button) findViewById(R.id.addPriceButton);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveState();
                fillData();
                // Whether the save added or updated, the form goes back to add mode and is
                // cleared.
                isEditing = false;                
                mAddButton.setText(R.string.add_item);
                
                clearFields();            
            }

			
        });
    
        registerForContextMenu(getListView());
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, DELETE_ID, 0, R.string.menu_delete);
        menu.add(0, EDIT_ID, 0, R.string.menu_edit);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
                case DELETE_ID:
                    AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();                    
                    // Deleting ends any edit in progress, even one on a different row, because the
                    // form is cleared and reset.
                    mPriceHelper.deletePrice(info.id);
                    fillData();
                    clearFields();
                    isEditing = false;
                    mAddButton.setText(R.string.add_item);
                    return true;
                case EDIT_ID:
                    AdapterContextMenuInfo editInfo = (AdapterContextMenuInfo) item.getMenuInfo();
                    
                    Price price = mPriceHelper.fetchPrice(editInfo.id);
                    mPriceName.setText(price.getName());
                    mPriceValue.setText(NumUtil.extract2DigitsDecimal(price.getValue()));
                    mCountInStats.setChecked(price.isCountInStats());
                    // The print field is an int: 0 leaves the checkbox unchecked, any other value
                    // checks it, and the same number fills the multi-ticket amount. Example: print
                    // 5 gives a checked box and amount "5".
                    mPrintPrice.setChecked(price.getPrint() == 0 ? false : true);
                    mMultiTicketAmount.setText("" + price.getPrint());
                    mColorButton.setBackgroundColor(price.getColor());
                    mOpenCashDrawer.setChecked(price.isOpenCashDrawer());
                    mPrintStorno.setChecked(price.isPrintStorno());
                    mAddButton.setText(R.string.menu_edit);
                    mCheckoutInstantly.setChecked(price.isCheckoutInstantly());
                    // The spinner position is taken from the enum ordinal, so this relies on the
                    // spinner entries being in TicketType order.
                    mTicketTypeSpinner.setSelection(price.getTicketType().ordinal());
                    mRowId = (int) editInfo.id;
                    mPos = price.getPos();
                    Log.d(TAG,"Editing item with rowId '"+mRowId+"', pos '"+mPos+"', price '"+mPriceValue.getText().toString()+"'");
                    isEditing = true;
                    return true;
        }
 
        return super.onContextItemSelected(item);
    }

    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
        // Saving on back means edit mode updates the loaded row, and add mode creates a price only
        // if a name was typed.
        saveState();
        super.onBackPressed();
    }

    
    @Override
    public void onDestroy() {
    	// The form is cleared before the adapter opened in onCreate is closed.
    	clearFields();
    	mPriceHelper.close();
        super.onDestroy();        
    }
    
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	if(requestCode == 0) {
    		// Request 0 is the colour chooser; light grey is used if the result has no colour
    		// extra.
    		int color = intent.getIntExtra("color", Color.LTGRAY);
	    	mColorButton.setBackgroundColor(color);    	
    	}    	    	
    }
    
	/**
	 * Replaces the list adapter with one over a fresh cursor of all prices, showing each name;
	 * called after each save and delete.
	 */
	private void fillData() {
        Cursor priceCursor = mPriceHelper.fetchAll();
        startManagingCursor(priceCursor);
        String[] from = new String[]{"name"};
        int[] to = new int[]{R.id.price_row};
        SimpleCursorAdapter notes = new SimpleCursorAdapter(this, R.layout.price_row, priceCursor, from, to);
        setListAdapter(notes);
    }
	
    /**
     * The print value is 1 or 0 from its checkbox, but for a multi-ticket the amount text replaces
     * it, with 1 passed to stringToInt as the fallback. An empty price field is stored as 0.
     */
    private void saveState() {
    	final String price_name = mPriceName.getText().toString();
    	final String price = mPriceValue.getText().toString();
    	final int countInStats = IntBoolUtil.boolToInt(mCountInStats.isChecked());
    	int printPrice = mPrintPrice.isChecked() ? 1 : 0;
    	    	
    	if(isMultiTicket()){
    		printPrice = NumUtil.stringToInt(mMultiTicketAmount.getText().toString(), 1);    		
    	}
    	final int openCashDrawer = IntBoolUtil.boolToInt(mOpenCashDrawer.isChecked());
    	final int printStorno = IntBoolUtil.boolToInt(mPrintStorno.isChecked());
    	// The ticket type comes from the selected spinner item id and is stored by its enum name.
    	final TicketType ticketType = TicketType.valueOf(mTicketTypeSpinner.getSelectedItemId());
    	    	
    	Float price_value = 0f;
    	if(!price.isEmpty()){
    		price_value = Float.valueOf(price);
    	}		
    	
    	final int color = ((ColorDrawable) mColorButton.getBackground()).getColor();
    	if (isEditing) {    		
    		// The stored row is read again so its zone distance and tariff id, which the form does
    		// not show, are written back unchanged.
    		Price oldPrice = mPriceHelper.fetchPrice(mRowId);
    		    		
	    	mPriceHelper.updatePrice(mRowId, price_name, price_value, 
	    			mPos, printPrice, color, countInStats, openCashDrawer, printStorno, 
	    			oldPrice.getZoneDistance(), oldPrice.getTariffId(), IntBoolUtil.boolToInt(mCheckoutInstantly.isChecked()),
	    			ticketType.name());
	    	
	    } else {
	    	// A new price needs a name; it is placed at nextPos and given tariff id -1.
	    	if(!price_name.isEmpty()){
	    		    		
	    		//add the price to the database
	    		Log.v(TAG,"creating new price with name: '"+price_name+"' and price: '"+price+"'");
	    		mPriceHelper.createPrice(price_name, price_value, 
	    				mPriceHelper.nextPos(), printPrice, 
	    				color, countInStats, openCashDrawer, printStorno, DEFAULT_ZONE_DISTANCE, -1, 
	    				IntBoolUtil.boolToInt(mCheckoutInstantly.isChecked()),
	    				ticketType.name());
	    	}	    			    	
	    }
    }
    
    /**
     * Resets the form to the defaults set in onCreate; the multi-ticket amount text and the mode
     * fields are left as they are.
     */
    private void clearFields(){
    	mPriceName.setText("");
    	mPriceValue.setText("");
    	mCountInStats.setChecked(false);
    	mPrintPrice.setChecked(false);
    	mColorButton.setBackgroundColor(0xFF393C39);
    	mOpenCashDrawer.setChecked(false);
    	mPrintStorno.setChecked(false);
    	mCheckoutInstantly.setChecked(false);
    	mTicketTypeSpinner.setSelection(0);
    }
    
    /**
     * True when the selected spinner item id is 1, the multi-ticket type.
     */
    public boolean isMultiTicket() {
		return mTicketTypeSpinner.getSelectedItemId() == 1 ? true : false;
	}
}
