/*
 * Robolectric tests for the launcher activity and the serial number screen it opens. The @Before
 * step builds the launcher and keeps its shadow, which records started activities, and an options
 * adapter on the same database. Tests that store drivers, options or a password rebuild the
 * launcher so that its creation sees them. enterPin clicks the first driver row and answers the
 * newest alert dialog. clearStartedActivities empties the shadow's queue of started intents, so
 * later checks see only intents started after that point.
 */
package com.android.BuergerBus.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.settings.EnterSerialNumberActivity;
import com.android.BuergerBus.activities.settings.GeneralSettingsActivity;
import com.android.BuergerBus.activities.settings.PriceSettingsActivity;
import com.android.BuergerBus.activities.settings.PrinterSettingsActivity;
import com.android.BuergerBus.activities.settings.RouteCompositionSettingsActivity;
import com.android.BuergerBus.activities.settings.UserSettingsActivity;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.PasswordDbAdapter;
import com.lambdaworks.crypto.SCryptUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's jobs: start, serial screen, driver list, PIN login and the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class BuergerBusActivityTest {

    /**
     * Replaced by some tests with a rebuilt activity; shadow must then be refreshed to match.
     */
    private BuergerBusActivity activity;
    private ShadowActivity shadow;
    private OptionsDbAdapter options;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(BuergerBusActivity.class).setup().get();
        shadow = shadowOf(activity);
        // Reads options through its own adapter, so the checks see what the activity stored rather
        // than what it shows.
        options = new OptionsDbAdapter(activity).open();
    }

    @Test
    public void startCreatesDatabaseAndOptionsAndAsksForTheSerial() {
        assertTrue(activity.getDatabasePath("data").exists());
        // A first start with an empty database stores these defaults.
        assertEquals("UNREGISTERED", options.getStringOption("option_company_name"));
        assertEquals("STANDARD_CASH_REGISTER", options.getStringOption("option_selected_cash_register"));
        assertEquals(40, options.getIntOption("text_size_driver_name"));
        assertEquals(activity.getString(R.string.app_name) + " - UNREGISTERED", activity.getTitle().toString());
        // On a first start the launcher opens the serial screen for a result with request code
        // 1138.
        ShadowActivity.IntentForResult serial = shadow.getNextStartedActivityForResult();
        assertEquals(EnterSerialNumberActivity.class.getName(), serial.intent.getComponent().getClassName());
        assertEquals(1138, serial.requestCode);
    }

    @Test
    public void serialScreenRejectsAWrongSerialAndStays() {
        EnterSerialNumberActivity serial = Robolectric.buildActivity(EnterSerialNumberActivity.class).setup().get();
        ((TextView) serial.findViewById(R.id.company_name)).setText("Bürgerbusverein");
        ((TextView) serial.findViewById(R.id.serial)).setText("ABCD-EFGH-IJKL-MNOP");
        // The serial entered does not match, so accepting it shows an error dialog.
        serial.findViewById(R.id.accept_serial).performClick();

        assertEquals("Seriennummer falsch", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(serial.isFinishing());
        // Neither the serial nor the company name is stored after the rejected attempt.
        assertEquals("", options.getStringOption("option_serial"));
        assertEquals("UNREGISTERED", options.getStringOption("option_company_name"));
    }

    @Test
    public void driverListShowsTheDrivers() {
        DriverDbAdapter drivers = new DriverDbAdapter(activity).open();
        // scrypt with N=1024, r=1, p=1 keeps hashing the PIN cheap in tests; the check later
        // compares typed PINs against this hash.
        drivers.createDriver("Anna", "Berger", 0, SCryptUtil.scrypt("1234", 1024, 1, 1));
        drivers.createDriver("Carl", "Adam", 1, SCryptUtil.scrypt("1234", 1024, 1, 1));
        // The driver list is loaded when the activity is created, so a new instance is built to
        // see both drivers.
        activity = Robolectric.buildActivity(BuergerBusActivity.class).setup().get();

        ListView list = activity.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // The driver created second, Carl Adam, is at position 0, so the list is not in insertion
        // order.
        assertEquals("Adam", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.user_row_lastname)).getText().toString());
        assertEquals("Anna", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.user_row_firstname)).getText().toString());
    }

    @Test
    public void pinIsAskedRefusedWhenWrongAndOpensRouteSelectionOrMileage() {
        long driverId = new DriverDbAdapter(activity).open().createDriver("Anna", "Berger", 0, SCryptUtil.scrypt("1234", 1024, 1, 1));
        // With ask_pin set, picking a driver opens a PIN dialog; the activity is rebuilt
        // afterwards to pick the option up.
        options.updateOption("ask_pin", 1);
        activity = Robolectric.buildActivity(BuergerBusActivity.class).setup().get();
        shadow = shadowOf(activity);
        // Drains the serial screen intent started on creation; otherwise the null check after the
        // wrong PIN would fail.
        clearStartedActivities();

        enterPin("9999");
        assertNull(shadow.getNextStartedActivity());
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        // A wrong PIN starts nothing and makes the device vibrate for 1000 ms.
        assertEquals(1000, vibrator.getMilliseconds());

        enterPin("1234");
        Intent next = shadow.getNextStartedActivity();
        assertEquals(SelectRouteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(driverId, next.getLongExtra("driver_id", -1));

        // No rebuild follows this change, yet the next login goes to mileage entry, so this option
        // is read at login time.
        options.updateOption("option_ask_mileage", 1);
        enterPin("1234");
        assertEquals(EnterMileageActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    private void enterPin(String pin) {
        // Position 0 is the only driver created in this test.
        shadowOf(activity.getListView()).performItemClick(0);
        answerDialog(pin);
    }

    private static void answerDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper by the button click before the caller checks started
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clearStartedActivities() {
        // The loop has an empty body: each call removes one recorded intent until none are left.
        while (shadow.getNextStartedActivity() != null) {
        }
    }

    @Test
    public void settingsMenuOpensEachScreenBehindThePassword() {
        // items and screens are parallel arrays; index i of one belongs with index i of the other.
        int[] items = {R.id.price_settings, R.id.user_settings, R.id.printer_settings, R.id.general_settings, R.id.route_settings};
        Class<?>[] screens = {PriceSettingsActivity.class, UserSettingsActivity.class, PrinterSettingsActivity.class,
                GeneralSettingsActivity.class, RouteCompositionSettingsActivity.class};
        clearStartedActivities();
        for (int i = 0; i < items.length; i++) {
            // With no password stored, each menu item opens its screen directly.
            activity.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }

        // Once a password is stored, each settings item first asks for it in a dialog.
        new PasswordDbAdapter(activity).open().createPassword("geheim");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.general_settings));
        answerDialog("falsch");
        // A wrong password starts no screen.
        assertNull(shadow.getNextStartedActivity());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.general_settings));
        answerDialog("geheim");
        assertEquals(GeneralSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
