package com.android.BuergerBus.activities.cashRegister;

import static com.android.BuergerBus.activities.TripTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.TripTestSupport;
import com.android.BuergerBus.db.adapter.TmpOnDemandStopDbAdapter;
import com.android.BuergerBus.fileOperations.CashRegisterFileOperations;
import com.android.BuergerBus.util.PassengerUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandardCashRegisterActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TripTestSupport trip;
    private StandardCashRegisterActivity register;

    @Before
    public void setUp() throws Exception {
        trip = new TripTestSupport(tmp);
        trip.options.updateOption("use_ticket_printer", 1);
        trip.price("Einzel", 2.5f, 1, true, true, true, 1, -1, false);
        trip.price("Gepaeck", 1f, 0, false, false, false, 1, -1, false);
        for (int i = 3; i <= 9; i++) {
            trip.price("P" + i, i, 0, false, false, false, 1, -1, false);
        }
    }

    private Button button(int id) {
        return register.findViewById(id);
    }

    private void open(Intent intent) {
        register = Robolectric.buildActivity(StandardCashRegisterActivity.class, intent).setup().get();
    }

    @Test
    public void sellsPrintsOpensTheDrawerPagesAndBackWritesSalesAndGetOuts() throws Exception {
        open(trip.registerIntent(0));
        long passengers = PassengerUtil.getInstance().getNumPassengers();
        assertEquals("Einzel", button(R.id.cashButton1).getText().toString());
        button(R.id.cashButton1).performClick();
        String ticket = trip.printed();
        assertTrue(ticket, ticket.contains("Einzel") && ticket.contains("Markt") && ticket.endsWith("\u0007"));
        button(R.id.cashButton2).performClick();
        assertEquals("", trip.printed());
        assertEquals(passengers + 1, PassengerUtil.getInstance().getNumPassengers());

        button(R.id.btn_prices_down).performClick();
        assertEquals("P9", button(R.id.cashButton1).getText().toString());
        assertEquals(View.INVISIBLE, button(R.id.cashButton2).getVisibility());
        button(R.id.btn_prices_down).performClick();
        assertEquals("Einzel", button(R.id.cashButton1).getText().toString());
        button(R.id.btn_prices_up).performClick();
        assertEquals("P9", button(R.id.cashButton1).getText().toString());

        button(R.id.btn_get_out).performClick();
        button(R.id.btn_get_out).performClick();
        button(R.id.btn_undo_get_out).performClick();
        assertEquals("1x\n" + register.getString(R.string.getout), button(R.id.btn_get_out).getText().toString());
        button(R.id.btn_cash_register_back).performClick();
        register.onBackPressed();    // a second back before the screen is gone writes nothing again
        assertTrue(register.isFinishing());
        assertEquals("Max Adler;Markt;D;T;Gepaeck;1;T;7;0;Markt\n"
                + "Max Adler;Markt;D;T;Einzel;2.5;T;7;1;Markt\n", trip.read(CashRegisterFileOperations.STAT_FILE_NAME));
        assertEquals("Markt;1;D;T;Max Adler;7\n", trip.read(CashRegisterFileOperations.AMOUNT_FILE_NAME));
    }

    @Test
    public void aStopPickedByLongClickIsBookedOnTheTabletBySelling() {
        open(trip.registerIntent(0).putExtra("select_bus_stop", true));
        Intent pick = started(register, SelectBusStopActivity.class);
        assertEquals("START", pick.getStringExtra("select_type"));
        assertEquals(trip.route, pick.getLongExtra("route_id", -1));
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("STARTstop_id", trip.stops[1]));
        button(R.id.cashButton2).performClick();
        assertTrue(new TmpOnDemandStopDbAdapter(trip.app).open().exists(trip.stops[1]));
    }

    @Test
    public void aSaleWithoutAStopIsRecorded() throws Exception {
        open(trip.registerIntent(0).putExtra("stop_id", -1L));
        button(R.id.cashButton2).performClick();
        button(R.id.btn_cash_register_back).performClick();
        assertEquals("Max Adler;Markt;D;T;Gepaeck;1;T;7;0;Markt\n", trip.read(CashRegisterFileOperations.STAT_FILE_NAME));
    }

    @Test
    public void aSaleCancelledInStornoIsWrittenAsStorno() throws Exception {
        open(trip.registerIntent(0));
        button(R.id.cashButton1).performClick();
        trip.printed();
        button(R.id.btn_storno).performClick();
        Intent stornoIntent = started(register, StornoActivity.class);
        StornoActivity storno = Robolectric.buildActivity(StornoActivity.class, stornoIntent).setup().get();
        ((ListView) storno.findViewById(R.id.lv_storno_checkout_history)).performItemClick(null, 0, 0);
        assertTrue(trip.printed().contains("Einzel STORNO"));
        storno.findViewById(R.id.btn_back).performClick();
        shadowOf(register).receiveResult(stornoIntent, shadowOf(storno).getResultCode(), shadowOf(storno).getResultIntent());
        button(R.id.btn_cash_register_back).performClick();
        assertEquals("Max Adler;Markt;D;T;STORNO Einzel;0;T;7;1;Markt\n", trip.read(CashRegisterFileOperations.STAT_FILE_NAME));
    }
}
