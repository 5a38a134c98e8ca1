package com.android.BuergerBus.activities;

import static com.android.BuergerBus.activities.TripTestSupport.YES;
import static com.android.BuergerBus.activities.TripTestSupport.click;
import static com.android.BuergerBus.activities.TripTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.cashRegister.CashRegisters;
import com.android.BuergerBus.activities.cashRegister.PassengerCountCashRegisterActivity;
import com.android.BuergerBus.activities.cashRegister.StandardCashRegisterActivity;
import com.android.BuergerBus.activities.cashRegister.ZoneMatrixCashRegisterActivity;
import com.android.BuergerBus.db.adapter.TmpOnDemandStopDbAdapter;
import com.android.BuergerBus.fileOperations.CashRegisterFileOperations;
import com.android.BuergerBus.fileOperations.MileageFileOperations;
import com.android.BuergerBus.fileOperations.RefuelingStopFileOperations;
import com.android.BuergerBus.fileOperations.elements.RefuelingStopElement;
import com.android.BuergerBus.util.PassengerUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RouteOverviewActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TripTestSupport trip;
    private RouteOverviewActivity overview;

    @Before
    public void setUp() throws Exception {
        trip = new TripTestSupport(tmp);
    }

    /** Opens the overview as route selection does and selects the first stop with the up arrow. */
    private void open() {
        overview = Robolectric.buildActivity(RouteOverviewActivity.class, new Intent().putExtra("driver_id", trip.driver)
                .putExtra("route_id", trip.route).putExtra("START_MILEAGE", 1000L)).setup().get();
        View up = overview.findViewById(R.id.upImageButton);
        while (up.isEnabled()) {
            up.performClick();
        }
    }

    private String text(int id) {
        return ((TextView) overview.findViewById(id)).getText().toString();
    }

    private String rows() {
        return text(R.id.stopTitleText1) + " " + text(R.id.stopTimeText1) + ", " + text(R.id.stopTitleText2) + " "
                + text(R.id.stopTimeText2) + ", " + text(R.id.stopTitleText3) + " " + text(R.id.stopTimeText3);
    }

    /** A GPS fix the given metres north of a stop of the trip. */
    private void fix(int stop, double metresNorth, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude((double) (51f + stop / 100f) + metresNorth / 111200.0);
        location.setLongitude(7f);
        location.setAccuracy(accuracy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) trip.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsThreeStopsWithTimesAndTheArrowsMoveTheSelection() {
        open();
        assertEquals("Markt 8:00 Uhr, Kirche 8:10 Uhr, Bahnhof 8:20 Uhr", rows());
        assertEquals(Color.YELLOW, ((TextView) overview.findViewById(R.id.stopTitleText2)).getCurrentTextColor());
        assertTrue(text(R.id.stopTimeLeftText).matches("-?\\d+ Min\\."));
        assertTrue(text(R.id.timeTextView).matches("Uhrzeit: \\d\\d:\\d\\d:\\d\\d"));
        overview.findViewById(R.id.downImageButton).performClick();
        overview.findViewById(R.id.downImageButton).performClick();
        assertTrue(rows().startsWith("Bahnhof 8:20 Uhr, Ende 8:30 Uhr, "));
        assertEquals(View.INVISIBLE, overview.findViewById(R.id.stopTitleText3).getVisibility());
        overview.findViewById(R.id.downImageButton).performClick();
        assertFalse(overview.findViewById(R.id.downImageButton).isEnabled());
        assertTrue(text(R.id.stopTitleText1).equals("Ende"));

        long before = PassengerUtil.getInstance().getNumPassengers();
        overview.findViewById(R.id.btn_num_passengers_plus).performClick();
        overview.findViewById(R.id.btn_num_passengers_plus).performClick();
        overview.findViewById(R.id.btn_num_passengers_minus).performClick();
        assertEquals(overview.getString(R.string.num_passengers) + " " + (before + 1), text(R.id.tv_num_passengers));
    }

    @Test
    public void gpsFixesMarkArrivalAndDepartureAndSkipAhead() throws Exception {
        open();
        fix(0, 0, 31);                        // too inaccurate
        fix(0, 30, 10);                       // arrives at Markt
        fix(0, 45, 10);                       // between 40 and 50 m: still there
        fix(0, 60, 10);                       // departs, Kirche is next
        assertEquals("Kirche", text(R.id.stopTitleText1));
        overview.findViewById(R.id.downImageButton).performClick();
        fix(3, 0, 10);                        // Bahnhof is mandatory: no skipping past it
        overview.findViewById(R.id.upImageButton).performClick();
        fix(3, 0, 10);                        // from Kirche the look-ahead reaches Ende
        assertEquals("Ende", text(R.id.stopTitleText1));
        assertEquals("angekommen;Markt;D;T;;7\n"
                + "abgefahren;Markt;D;T;T;7\n"
                + "angekommen;Ende;D;T;;7\n", trip.read(CashRegisterFileOperations.PROTOCOL_FILE_NAME));
        assertTrue(trip.readRaw(CashRegisterFileOperations.PROTOCOL_FILE_NAME).contains(";08:00:00;7\n"));
    }

    @Test
    public void onDemandStopsFromTheUpdateBroadcastAreShown() {
        trip.options.updateOption("option_show_all_on_demand_stops_in_route_overview", 0);
        trip.options.updateOption("option_on_demand_stops_use_server", 1);
        open();
        assertEquals("Markt 8:00 Uhr, Bahnhof 8:20 Uhr, Ende 8:30 Uhr", rows());
        new TmpOnDemandStopDbAdapter(trip.app).open().create(trip.stops[1]);
        trip.app.sendBroadcast(new Intent("com.android.BuergerBus.onDemandStops.OnDemandStopsUpdated"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Markt 8:00 Uhr, Kirche 8:10 Uhr, Bahnhof 8:20 Uhr", rows());
    }

    @Test
    public void theRegisterButtonOpensTheSelectedRegister() {
        open();
        overview.findViewById(R.id.cash_register_button).performClick();
        Intent register = started(overview, StandardCashRegisterActivity.class);
        assertEquals(trip.stops[0], register.getLongExtra("stop_id", -1));
        assertEquals(trip.busStops[0], register.getLongExtra("busstop_id", -1));
        assertEquals("Markt", register.getStringExtra("busstopname"));
        assertEquals(trip.route, register.getLongExtra("route_id", -1));
        assertFalse(register.getBooleanExtra("select_bus_stop", false));
        overview.findViewById(R.id.cash_register_button).performLongClick();
        assertTrue(started(overview, StandardCashRegisterActivity.class).getBooleanExtra("select_bus_stop", false));

        trip.options.updateOption("option_selected_cash_register", CashRegisters.PASSENGER_COUNT_CASH_REGISTER.name());
        open();
        assertEquals(overview.getString(R.string.passenger_count), text(R.id.cash_register_button));
        overview.findViewById(R.id.cash_register_button).performClick();
        started(overview, PassengerCountCashRegisterActivity.class);

        trip.options.updateOption("option_selected_cash_register", CashRegisters.ZONE_MATRIX_CASH_REGISTER.name());
        open();
        assertEquals(View.GONE, overview.findViewById(R.id.tv_num_passengers).getVisibility());
        overview.findViewById(R.id.cash_register_button).performClick();
        assertTrue(started(overview, ZoneMatrixCashRegisterActivity.class).getBooleanExtra("select_end_bus_stop", false));
    }

    @Test
    public void menuOpensTheCashDrawerAndRefuellingAndTheNameButtonTheStatistics() throws Exception {
        open();
        assertEquals("Max Adler", text(R.id.user_stats_button));
        shadowOf(overview).clickMenuItem(R.id.menu_open_cash_register);
        assertEquals("\u0007", trip.printed());
        shadowOf(overview).clickMenuItem(R.id.menu_refueling_stop);
        assertEquals(trip.driver, started(overview, RefuelingStopActivity.class).getLongExtra("driver_id", -1));
        overview.findViewById(R.id.user_stats_button).performClick();
        assertEquals(trip.driver, started(overview, UserStatisticsActivity.class).getLongExtra("driver_id", -1));
    }

    @Test
    public void logoutWritesRouteEndAndEndMileageWithTheRefuellingAndPrintsTheStatistics() throws Exception {
        trip.options.updateOption("option_ask_mileage", 1);
        trip.options.updateOption("use_ticket_printer", 1);
        RefuelingStopFileOperations.writeRefuelingStop(new RefuelingStopElement(new Date(), 8, 40, 1150, 60, 7, 0));
        open();
        overview.findViewById(R.id.logout_button).performClick();
        click(YES);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("1200");
        click(YES);
        assertEquals("Statistik drucken", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(YES);

        assertTrue(trip.printed().contains("Fahrer: Max Adler"));
        assertEquals("Route beendet (Fahrer: Max Adler);Linie 1;D;T;;;;7\n", trip.read(CashRegisterFileOperations.STAT_FILE_NAME));
        assertEquals("T;1200;T;1150;40.0;60.0;0", trip.read(MileageFileOperations.FILE_NAME));
        assertTrue(overview.isFinishing());
        assertEquals(RouteOverviewActivity.RESULT_LOGOUT, shadowOf(overview).getResultCode());

        // a refuelling beyond the end mileage is not counted
        open();
        overview.findViewById(R.id.logout_button).performClick();
        click(YES);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("1100");
        click(YES);
        assertTrue(trip.read(MileageFileOperations.FILE_NAME).endsWith("T;1100;;;;;0"));
    }
}
