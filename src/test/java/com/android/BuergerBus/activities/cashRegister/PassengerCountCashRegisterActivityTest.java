/*
 * Tests the passenger counting register at Markt, stop 0 of the trip. Boarding and alighting are
 * counted with their undo buttons, a sale is made on the price page, and its undo is handed to
 * StornoActivity. Back then finishes the register and writes the counts and sales to the card
 * files.
 */
package com.android.BuergerBus.activities.cashRegister;

import static com.android.BuergerBus.activities.TripTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.TripTestSupport;
import com.android.BuergerBus.fileOperations.CashRegisterFileOperations;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PassengerCountCashRegisterActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void boardingAlightingAndSalesAreWrittenOnBack() throws Exception {
        TripTestSupport trip = new TripTestSupport(tmp);
        // Price "Einzel": print count 1, counted in statistics, no drawer, no storno ticket, zone
        // distance 1, tariff -1, not instant.
        trip.price("Einzel", 2.5f, 1, true, false, false, 1, -1, false);
        PassengerCountCashRegisterActivity register = Robolectric.buildActivity(PassengerCountCashRegisterActivity.class,
                trip.registerIntent(0)).setup().get();
        Button getIn = register.findViewById(R.id.getInButton);
        getIn.performClick();
        getIn.performClick();
        register.findViewById(R.id.getOutButton).performClick();
        // Two boardings, one alighting and one undone boarding leave the boarding button at 1x.
        register.findViewById(R.id.buttonUndoGetIn).performClick();
        assertEquals("1x\nEinstieg", getIn.getText().toString());

        register.findViewById(R.id.downButtonToPrices).performClick();
        Button price = register.findViewById(R.id.cashButton2);
        assertEquals("0x Einzel", price.getText().toString());
        price.performClick();
        assertEquals("1x Einzel", price.getText().toString());
        // Undo on the price page does not drop the sale itself. It opens StornoActivity with the
        // history, which contains Einzel, and with COUNT_CANCEL_PASSENGER set to false.
        register.findViewById(R.id.buttonUndoPrice).performClick();
        Intent storno = started(register, StornoActivity.class);
        assertFalse(storno.getBooleanExtra(StornoActivity.COUNT_CANCEL_PASSENGER, true));
        assertTrue(storno.getStringExtra(StornoActivity.CHECKOUT_HISTORY).contains("Einzel"));

        register.findViewById(R.id.cash_back_button).performClick();
        assertTrue(register.isFinishing());
        // Each file line holds type, stop, count, date, time, driver and bus number: here one
        // boarding and one alighting.
        assertEquals("Einstieg;Markt;1;D;T;Max Adler;7\nAusstieg;Markt;1;D;T;Max Adler;7\n",
                trip.read(CashRegisterFileOperations.AMOUNT_IN_OUT_FILE_NAME));
        // The statistics file is expected in this order: the sale at 2.5, the alighting, the
        // undone boarding as a STORNO line with value 0, and the remaining boarding.
        assertEquals("Max Adler;Markt;D;T;Einzel;2.5;T;7;1;\n"
                + "Max Adler;Markt;D;T;Ausstieg;0;T;7;1;\n"
                + "Max Adler;Markt;D;T;STORNO Einstieg;0;T;7;1;\n"
                + "Max Adler;Markt;D;T;Einstieg;0;T;7;1;\n", trip.read(CashRegisterFileOperations.STAT_FILE_NAME));
    }
}
