package com.android.BuergerBus.activities.cashRegister;

import static com.android.BuergerBus.activities.TripTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.TripTestSupport;
import com.android.BuergerBus.db.adapter.BusStopZoneDbAdapter;
import com.android.BuergerBus.db.adapter.TariffDbAdapter;
import com.android.BuergerBus.db.adapter.TmpOnDemandStopDbAdapter;
import com.android.BuergerBus.db.adapter.ZoneDbAdapter;
import com.android.BuergerBus.db.adapter.ZoneMatrixDbAdapter;
import com.android.BuergerBus.fileOperations.CashRegisterFileOperations;
import com.android.BuergerBus.util.PassengerUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoneMatrixCashRegisterActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ZoneMatrixCashRegisterActivity register;

    private String text(int id) {
        return ((TextView) register.findViewById(id)).getText().toString();
    }

    /** Zone A holds Markt, zone B Kirche and Bahnhof; A to B is 2 zones, B to B 1 zone, both tariff Normal. */
    @Test
    public void stopsPickTheZonePricesAndTheCartIsCheckedOutWithATicketEach() throws Exception {
        TripTestSupport trip = new TripTestSupport(tmp);
        trip.options.updateOption("use_ticket_printer", 1);
        long normal = new TariffDbAdapter(trip.app).open().createTariff("Normal");
        ZoneDbAdapter zones = new ZoneDbAdapter(trip.app).open();
        long a = zones.createZone("A");
        long b = zones.createZone("B");
        BusStopZoneDbAdapter busStopZones = new BusStopZoneDbAdapter(trip.app).open();
        busStopZones.createBusStopZone(trip.busStops[0], a);
        busStopZones.createBusStopZone(trip.busStops[1], b);
        busStopZones.createBusStopZone(trip.busStops[2], b);
        ZoneMatrixDbAdapter matrix = new ZoneMatrixDbAdapter(trip.app).open();
        matrix.createZoneMatrixEntry(a, b, 2, 1, normal);
        matrix.createZoneMatrixEntry(b, b, 1, 1, normal);
        trip.price("Zwei Zonen", 3f, 1, true, false, false, 2, normal, false);
        trip.price("Eine Zone", 2f, 1, true, false, false, 1, normal, false);
        trip.price("Zwei Zonen Sondertarif", 4f, 1, true, false, false, 2, -1, false);
        trip.price("Tageskarte", 6f, 1, false, true, false, 2, normal, true);

        register = Robolectric.buildActivity(ZoneMatrixCashRegisterActivity.class,
                trip.registerIntent(0).putExtra("select_end_bus_stop", true)).setup().get();
        Intent pick = started(register, SelectBusStopActivity.class);
        assertEquals("END", pick.getStringExtra("select_type"));
        assertEquals(trip.busStops[0], pick.getLongExtra("busstop_id", -1));
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("STARTbusstop_id", trip.busStops[0])
                .putExtra("ENDbusstop_id", trip.busStops[2]).putExtra("ENDstop_id", trip.stops[2]));
        assertEquals("Ziel: Bahnhof", text(R.id.btn_end_bus_stop));
        assertEquals("Zwei Zonen", text(R.id.cashButton1));
        assertEquals("Tageskarte", text(R.id.cashButton2));
        assertEquals(View.INVISIBLE, register.findViewById(R.id.cashButton3).getVisibility());

        long passengers = PassengerUtil.getInstance().getNumPassengers();
        register.findViewById(R.id.cashButton1).performClick();
        register.findViewById(R.id.cashButton1).performClick();
        assertTrue(text(R.id.tv_shopping_cart).matches("(?s).*Zwei Zonen.*Zwei Zonen.*Gesamtpreis *6[.,]00"));
        assertEquals("", trip.printed());
        register.findViewById(R.id.btn_print).performClick();
        String tickets = trip.printed();
        assertEquals(2, tickets.split("Zwei Zonen", -1).length - 1);
        assertTrue(tickets.contains("Einstieg: \tMarkt") && tickets.contains("Ausstieg: \tBahnhof"));
        assertEquals(passengers + 2, PassengerUtil.getInstance().getNumPassengers());

        register.findViewById(R.id.cashButton2).performClick();    // checked out at once, opens the drawer
        tickets = trip.printed();
        assertTrue(tickets.contains("Tageskarte") && tickets.endsWith("\u0007"));

        register.findViewById(R.id.btn_start_bus_stop).performClick();
        pick = started(register, SelectBusStopActivity.class);
        assertEquals("START", pick.getStringExtra("select_type"));
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("STARTbusstop_id", trip.busStops[1])
                .putExtra("STARTstop_id", trip.stops[1]));
        assertEquals("Start: Kirche", text(R.id.btn_start_bus_stop));
        assertEquals("Eine Zone", text(R.id.cashButton1));
        register.findViewById(R.id.cashButton1).performClick();
        register.findViewById(R.id.btn_print).performClick();
        assertTrue(new TmpOnDemandStopDbAdapter(trip.app).open().exists(trip.stops[1]));

        register.findViewById(R.id.btn_cash_register_back).performClick();
        assertEquals("Max Adler;Markt;D;T;Zwei Zonen;3;T;7;1;Bahnhof\n"
                + "Max Adler;Markt;D;T;Zwei Zonen;3;T;7;1;Bahnhof\n"
                + "Max Adler;Markt;D;T;Tageskarte;6;T;7;0;Bahnhof\n"
                + "Max Adler;Kirche;D;T;Eine Zone;2;T;7;1;Bahnhof\n", trip.read(CashRegisterFileOperations.STAT_FILE_NAME));
    }

    @Test
    public void theCartTotalCountsTheItemsBeyondTheFiveShown() throws Exception {
        TripTestSupport trip = new TripTestSupport(tmp);
        trip.price("Kurz", 1.5f, 0, true, false, false, 1, -1, false);
        register = Robolectric.buildActivity(ZoneMatrixCashRegisterActivity.class, trip.registerIntent(0)).setup().get();
        register.findViewById(R.id.btn_end_bus_stop).performClick();
        shadowOf(register).receiveResult(started(register, SelectBusStopActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("ENDbusstop_id", trip.busStops[3]));
        for (int i = 0; i < 6; i++) register.findViewById(R.id.cashButton1).performClick();
        assertTrue(text(R.id.tv_shopping_cart).matches("(?s).*Gesamtpreis *9[.,]00"));
    }

    @Test
    public void stornoGetsCartAndHistoryAndCancelledItemsAreWrittenAsStorno() throws Exception {
        TripTestSupport trip = new TripTestSupport(tmp);
        trip.price("Kurz", 1.5f, 0, true, false, false, 1, -1, false);
        register = Robolectric.buildActivity(ZoneMatrixCashRegisterActivity.class, trip.registerIntent(0)).setup().get();
        register.findViewById(R.id.btn_end_bus_stop).performClick();
        Intent pick = started(register, SelectBusStopActivity.class);
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("ENDbusstop_id", trip.busStops[3]));
        register.findViewById(R.id.cashButton1).performClick();
        register.findViewById(R.id.btn_print).performClick();
        register.findViewById(R.id.cashButton1).performClick();
        register.findViewById(R.id.btn_storno).performClick();
        Intent storno = started(register, StornoActivity.class);
        assertTrue(storno.getStringExtra(StornoActivity.SHOPPING_CART).contains("Kurz"));
        assertTrue(storno.getStringExtra(StornoActivity.CHECKOUT_HISTORY).contains("Kurz"));
        StornoActivity screen = Robolectric.buildActivity(StornoActivity.class, storno).setup().get();
        ((android.widget.ListView) screen.findViewById(R.id.lv_storno_checkout_history)).performItemClick(null, 1, 0);
        screen.onBackPressed();
        shadowOf(register).receiveResult(storno, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        register.findViewById(R.id.btn_print).performClick();
        register.findViewById(R.id.btn_cash_register_back).performClick();
        assertEquals("Max Adler;Markt;D;T;STORNO Kurz;0;T;7;1;Ende\n"
                + "Max Adler;Markt;D;T;Kurz;1.5;T;7;1;Ende\n", trip.read(CashRegisterFileOperations.STAT_FILE_NAME));
    }
}
