/*
 * Lists the drivers stored in the database and lets the user add, edit and delete them, each with
 * a four-digit PIN kept only as an scrypt hash. The Edit context-menu item loads a driver into the
 * form and puts the activity into edit mode, shown by the add button's label. The add button then
 * calls saveState, which either updates that driver or creates a new one, and fillData requeries
 * the list. The form state is shared by all handlers: isEditing, mRowId and mPin. mPin starts as
 * the hash of "0000" and goes back to it after each successful save.
 */
package com.android.BuergerBus.activities.settings;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.lambdaworks.crypto.SCryptUtil;

public class UserSettingsActivity extends ListActivity {
    private static final String TAG = "UserSettingsActivity";
    static final String[] DRIVERS = new String[] {"Aalberg", "Abelsen", "Birkholt", "Brenner",
            "Bollmer", "Bruckmeyer", "Bunge", "Dornfeld", "Grotewald",
            "Holtkamp", "Kessing", "Lindhorst", "Merkamp", "Pohlmeier", "A. Rengering",
            "K.P. Rengering", "T. Sandkuhl", "Tegeler", "Wiemers"};
    static final String[] GENDERS = new String[] {"-", "Frau", "Herr"};

    /**
     * Context-menu ids start at Menu.FIRST, and EDIT_ID takes the next value so the two items
     * never clash.
     */
    private static final int DELETE_ID = Menu.FIRST;
    private static final int EDIT_ID = DELETE_ID + 1;

    private DriverDbAdapter mDbHelper;
    private EditText mFirstnameText;
    private EditText mLastnameText;
    private Button mAddButton;
    private Spinner mSexSpinner;
    /**
     * Holds -1 when no driver is loaded; while isEditing is true it holds the id of the driver
     * picked with Edit.
     */
    private int mRowId;
    /**
     * This field is a boxed Boolean, so it must be set in onCreate before any listener unboxes it,
     * or reading it would throw.
     */
    private Boolean isEditing;

    /**
     * Hash string used for the driver in the form, made with scrypt cost N=1024, r=1, p=1; by
     * default it is the hash of "0000".
     */
    String mPin = SCryptUtil.scrypt("0000", 1024, 1, 1);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_user);

        mDbHelper = new DriverDbAdapter(this);
        // The database must be open before fillData queries it on the next line.
        mDbHelper.open();
        this.fillData();
		isEditing=false;
		mRowId=-1;
        mFirstnameText = (EditText) findViewById(R.id.firstnameEditText);
        mLastnameText = (EditText) findViewById(R.id.lastnameEditText);
        mSexSpinner = (Spinner) findViewById(R.id.sexSpinner);
        // The spinner position is what gets stored as the driver's sex value, and position 0 is
        // what the form resets to.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.gender_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSexSpinner.setAdapter(adapter);
        Button setPinButton = (Button) findViewById(R.id.set_pin_button);

        setPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());

                alert.setTitle("PIN");
                alert.setMessage("Bitte geben Sie Pin für diesen Benutzer ein.");

                // Set an EditText view to get user input
                final EditText inputField = new EditText(v.getContext());
                // Shows a numeric keypad and masks the typed digits.
                inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                alert.setView(inputField);

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = inputField.getText().toString();
                        // Only exactly four characters are accepted. For example, "123" or "12345"
                        // closes the dialog with mPin unchanged and no message.
                        if(value.length() == 4){
                            // SCryptUtil salts each hash at random, so the same PIN entered twice
                            // gives two different stored strings.
                            mPin = SCryptUtil.scrypt(value, 1024, 1, 1);
                            // In edit mode the current name and spinner fields are written along
                            // with the PIN, so unsaved form edits are persisted too. In add mode
                            // the hash waits in mPin until saveState creates the driver.
                            if(isEditing){
                                // update entity right away
                                String firstname = mFirstnameText.getText().toString();
                                String lastname = mLastnameText.getText().toString();
                                int sex = mSexSpinner.getSelectedItemPosition();
                                mDbHelper.updateDriver(mRowId, firstname, lastname, sex, mPin);
                            }
                        }
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                alert.show();
            }
        });

        mAddButton = (Button) findViewById(R.id.addDriverButton);

        mAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The save runs first so the requery in fillData shows the new or changed row.
                saveState();
                fillData();
            }
        });

        // Keeps the screen awake while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A long press on a list row then opens the Delete/Edit menu built below.
        registerForContextMenu(getListView());
    }

    @Override
    public void onDestroy() {
        // Closes the connection opened in onCreate before the activity goes away.
        mDbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, DELETE_ID, 0, R.string.menu_delete);
        menu.add(0, EDIT_ID, 0, R.string.menu_edit);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case DELETE_ID:
                // info.id is the row id that the SimpleCursorAdapter reads from the cursor.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                mDbHelper.deleteDriver(info.id);
                // If the deleted driver is the one loaded in the form, edit mode is left so a
                // later save cannot update a row that no longer exists; the typed text stays in
                // the fields.
                if (isEditing && info.id == mRowId) {
                    mAddButton.setText(R.string.add_item);
                    mRowId = -1;
                    isEditing = false;
                }
                fillData();
                return true;
            case EDIT_ID:
                AdapterView.AdapterContextMenuInfo editInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // The columns are read by position: 1 first name, 2 last name, 3 sex, 4 PIN hash.
                Cursor driverCursor = mDbHelper.fetchDriver(editInfo.id);
                if (driverCursor != null){
                    mFirstnameText.setText(driverCursor.getString(1));
                    mLastnameText.setText(driverCursor.getString(2));
                    mSexSpinner.setSelection(driverCursor.getInt(3));
                    // The stored hash is copied in, so saving without setting a new PIN keeps the
                    // driver's existing one.
                    mPin = driverCursor.getString(4);
                    mAddButton.setText(R.string.menu_edit);
                    mRowId = (int)editInfo.id;
                    isEditing=true;
                    driverCursor.close();
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }


    private void fillData() {
        Cursor driversCursor = mDbHelper.fetchAll();
        // Each refresh hands a new cursor to the activity, which then deactivates and requeries it
        // along with its own lifecycle.
        startManagingCursor(driversCursor);

        // Only the name columns are bound to the row layout; the sex and PIN values are not shown
        // in the list.
        String[] from = new String[]{"firstname", "lastname"};
        int[] to = new int[]{R.id.user_row_firstname, R.id.user_row_lastname};

        SimpleCursorAdapter notes =
                new SimpleCursorAdapter(this, R.layout.user_row, driversCursor, from, to);
        setListAdapter(notes);
    }

    private void saveState() {
        String firstname = mFirstnameText.getText().toString();
        String lastname = mLastnameText.getText().toString();
        int sex = mSexSpinner.getSelectedItemPosition();
        // Edit mode updates without the empty-name check that creation uses; it keeps the driver's
        // PIN unless a new one was set, then resets mPin as creation does.
        if(isEditing){
            mDbHelper.updateDriver(mRowId, firstname, lastname, sex, mPin);
            // Resets the PIN so the next new driver does not inherit the edited driver's hash.
            mPin = SCryptUtil.scrypt("0000", 1024, 1, 1);
            mFirstnameText.setText("");
            mLastnameText.setText("");
            mSexSpinner.setSelection(0);
            mAddButton.setText(R.string.add_item);
            isEditing=false;

        }else if(!lastname.isEmpty() && !firstname.isEmpty()){
            Log.v(TAG, "creating new user with lastname: '" + lastname + "' and firstname: '" + firstname + "'");
            // Only a positive id clears the form. Otherwise the names, spinner and mPin stay as
            // they are so the user can try again.
            long id = mDbHelper.createDriver(firstname, lastname, sex, mPin);
            if (id > 0) {
                mFirstnameText.setText("");
                mLastnameText.setText("");
                mSexSpinner.setSelection(0);
                mPin = SCryptUtil.scrypt("0000", 1024, 1, 1);
            }
        }
    }
}
