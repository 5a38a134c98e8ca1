/*
 * Drives the price settings screen under Robolectric on a database and card that
 * SettingsTestSupport.launch prepares, and reads the results back as pipe-joined rows. The first
 * test fills every field, picks a colour through ColorChooserActivity and hands its result back by
 * hand. It then adds, edits and deletes the price. The second test checks which keys the value
 * field accepts, that a decimal comma is read, and that back stores the pending form with an empty
 * value as zero.
 */
package com.android.BuergerBus.activities.settings;

import static com.android.BuergerBus.activities.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.ColorChooserActivity;
import com.android.BuergerBus.db.adapter.TariffDbAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PriceSettingsActivityTest {

    /**
     * Columns in the order of the expected strings: id, name, value, pos, print, colour, three
     * flags, zone distance, tariff name, checkout flag and ticket type.
     */
    private static final String PRICES = "SELECT p._id, p.name, value, pos, print, color, count_in_stats, open_cash_drawer,"
            + " print_storno, zone_distance, t.name, checkout_instantly, ticket_type FROM price p"
            + " LEFT JOIN tariff t ON t._id = p.tariff ORDER BY pos";

    /**
     * Serves as both the SD card and the external storage of each test.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private static void type(PriceSettingsActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void addEditAndDeleteAPriceWithItsColourFromTheChooser() throws Exception {
        // The tariff must exist before the screen opens, so that its spinner lists "Normal" at
        // position 1.
        TariffDbAdapter tariffs = new TariffDbAdapter(launch(card.getRoot())).open();
        tariffs.getOrCreateTariff("Normal");
        tariffs.close();
        PriceSettingsActivity a = Robolectric.buildActivity(PriceSettingsActivity.class).setup().get();
        type(a, R.id.et_price_name, "10er");
        type(a, R.id.et_price, "20.5");
        type(a, R.id.et_zone_distance, "3");
        ((Spinner) a.findViewById(R.id.sp_tariff)).setSelection(1);
        ((Spinner) a.findViewById(R.id.sp_ticket_type)).setSelection(1);
        // Lets the spinner selections take effect before the multi-ticket count is typed.
        idle();
        type(a, R.id.editTextMultiTicket, "10");
        // Each click toggles an unticked box, so all four read 1 in the stored row.
        for (int box : new int[] {R.id.cbCountInStats, R.id.cb_open_cash_drawer, R.id.cb_print_storno, R.id.cb_checkout_instantly})
            a.findViewById(box).performClick();

        a.findViewById(R.id.btn_color_chooser).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // Built with the very intent the price screen started, as the framework would do.
        ColorChooserActivity colours = Robolectric.buildActivity(ColorChooserActivity.class, chooser.intent).setup().get();
        ((SeekBar) colours.findViewById(R.id.sb_red)).setProgress(0x12);
        ((SeekBar) colours.findViewById(R.id.sb_green)).setProgress(0x34);
        ((SeekBar) colours.findViewById(R.id.sb_blue)).setProgress(0x56);
        colours.findViewById(R.id.btn_done).performClick();
        // Delivers the chooser's result code and intent back to the price screen.
        shadowOf(a).receiveResult(chooser.intent, shadowOf(colours).getResultCode(), shadowOf(colours).getResultIntent());
        a.findViewById(R.id.addPriceButton).performClick();
        String id = rows("SELECT _id FROM price");
        // Red 0x12, green 0x34 and blue 0x56 at full alpha give 0xff123456, stored as the signed
        // int -15584170. The print column holds 10, the count typed into the multi-ticket field.
        assertEquals(id + "|10er|20.5|1|10|" + 0xff123456 + "|1|1|1|3|Normal|1|MULTI", rows(PRICES));

        // Edit loads the row into the form; the change keeps its position.
        contextItem(a, EDIT, 0, Long.parseLong(id));
        type(a, R.id.et_price, "22");
        a.findViewById(R.id.cb_print_storno).performClick();
        a.findViewById(R.id.addPriceButton).performClick();
        // Same id and pos 1, so saving an edit updates the row in place; only the value and
        // print_storno (now 0) change.
        assertEquals(id + "|10er|22|1|10|" + 0xff123456 + "|1|1|0|3|Normal|1|MULTI", rows(PRICES));

        contextItem(a, DELETE, 0, Long.parseLong(id));
        // The row is gone, and rows returns an empty string when there are no rows.
        assertEquals("", rows(PRICES));
    }

    @Test
    public void theValueFieldRefusesLettersAndBackStoresAnEmptyValueAsZero() throws Exception {
        // Only the setup is needed here; the application it returns is not used.
        launch(card.getRoot());
        PriceSettingsActivity a = Robolectric.buildActivity(PriceSettingsActivity.class).setup().get();
        EditText value = a.findViewById(R.id.et_price);
        // Each key is sent as a down and an up event; X is refused, so only "1.5" arrives.
        for (int key : new int[] {KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5}) {
            value.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            value.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("1.5", value.getText().toString());
        type(a, R.id.et_price_name, "Einzel");
        // Einzel is stored with value 1.5 at pos 1.
        a.findViewById(R.id.addPriceButton).performClick();
        // a German keyboard types a decimal comma
        type(a, R.id.et_price_name, "Gruppe");
        // The comma is read as a decimal point, so 2.5 is stored.
        type(a, R.id.et_price, "2,5");
        a.findViewById(R.id.addPriceButton).performClick();

        type(a, R.id.et_price_name, "Kind");
        // Back stores the unsaved "Kind" form; its empty value becomes 0 at the next pos, 3.
        a.onBackPressed();
        assertEquals("Einzel|1.5|1|0|SINGLE\nGruppe|2.5|2|0|SINGLE\nKind|0|3|0|SINGLE",
                rows("SELECT name, value, pos, print, ticket_type FROM price ORDER BY pos"));
    }
}
