/*
 * Tests the driver settings screen under Robolectric. It adds drivers with and without a PIN,
 * edits a name and a PIN, and deletes a driver. PINs are checked against the stored scrypt hashes.
 * With ask_pin switched on, picking a driver in the launcher and entering that driver's PIN starts
 * SelectRouteActivity with the driver's id.
 */
package com.android.BuergerBus.activities.settings;

import static com.android.BuergerBus.activities.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.BuergerBusActivity;
import com.android.BuergerBus.activities.SelectRouteActivity;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.lambdaworks.crypto.SCryptUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest {

    /**
     * Sex is stored as the spinner position.
     */
    private static final String DRIVERS = "SELECT firstname, lastname, sex FROM driver ORDER BY _id";

    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Types a PIN into the dialog of the PIN button (or of the launcher) and presses Ok. */
    private static void enterPin(String pin) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(pin);
        // Confirms the PIN dialog and idles the main looper so that its action runs.
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Returns the stored scrypt hash, which SCryptUtil.check verifies against a plain PIN.
     */
    private static String pinOf(String firstname) {
        return rows("SELECT pin FROM driver WHERE firstname = '" + firstname + "'");
    }

    @Test
    public void driversAreAddedEditedAndDeletedAndTheirPinOpensTheLauncher() throws Exception {
        OptionsDbAdapter options = new OptionsDbAdapter(launch(card.getRoot())).open();
        UserSettingsActivity a = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        type(a, R.id.firstnameEditText, "Eva");
        type(a, R.id.lastnameEditText, "Zander");
        ((Spinner) a.findViewById(R.id.sexSpinner)).setSelection(1);
        a.findViewById(R.id.set_pin_button).performClick();
        enterPin("4711");
        // Eva is stored with PIN 4711 and sex 1, from spinner position 1.
        a.findViewById(R.id.addDriverButton).performClick();
        type(a, R.id.firstnameEditText, "Max");
        type(a, R.id.lastnameEditText, "Adler");
        // Max was given no PIN, so he is stored with "0000", as checked below.
        a.findViewById(R.id.addDriverButton).performClick();
        assertEquals("Eva|Zander|1\nMax|Adler|0", rows(DRIVERS));
        assertTrue(SCryptUtil.check("4711", pinOf("Eva")));
        assertTrue(SCryptUtil.check("0000", pinOf("Max")));

        // Editing the name keeps the PIN; a PIN set while editing is stored at once.
        long eva = Long.parseLong(rows("SELECT _id FROM driver WHERE firstname = 'Eva'"));
        long max = Long.parseLong(rows("SELECT _id FROM driver WHERE firstname = 'Max'"));
        // Eva is row 0 of the list.
        contextItem(a, EDIT, 0, eva);
        type(a, R.id.firstnameEditText, "Evelyn");
        // Saving the edited name keeps the stored PIN hash.
        a.findViewById(R.id.addDriverButton).performClick();
        assertTrue(SCryptUtil.check("4711", pinOf("Evelyn")));
        contextItem(a, EDIT, 1, max);
        a.findViewById(R.id.set_pin_button).performClick();
        // A PIN entered while editing is written to the driver at once, before add is pressed.
        enterPin("1234");
        assertTrue(SCryptUtil.check("1234", pinOf("Max")));
        a.findViewById(R.id.addDriverButton).performClick();
        contextItem(a, DELETE, 1, max);
        type(a, R.id.firstnameEditText, "Tom");
        type(a, R.id.lastnameEditText, "Berg");
        // Tom is a new row and, with no PIN entered, also gets "0000".
        a.findViewById(R.id.addDriverButton).performClick();
        assertEquals("Evelyn|Zander|1\nTom|Berg|0", rows(DRIVERS));
        assertTrue(SCryptUtil.check("0000", pinOf("Tom")));

        // Makes the launcher ask for a PIN before moving on.
        options.updateOption("ask_pin", 1);
        BuergerBusActivity launcher = Robolectric.buildActivity(BuergerBusActivity.class).setup().get();
        // Drops the activities started during setup, so the next started activity comes from the
        // click.
        shadowOf(launcher).clearNextStartedActivities();
        // Position 1 is Zander, that is Evelyn, whose PIN is still 4711.
        shadowOf(launcher.getListView()).performItemClick(1); // by last name: Berg, Zander
        enterPin("4711");
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SelectRouteActivity.class.getName(), next.getComponent().getClassName());
        // The edit kept Eva's row, so Evelyn's driver id equals the id read earlier as Eva's.
        assertEquals(eva, next.getLongExtra("driver_id", -1));
    }
}
