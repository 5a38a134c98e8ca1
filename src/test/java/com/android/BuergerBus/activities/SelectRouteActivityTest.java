/*
 * Robolectric tests for the route selection screen that each build the TripTestSupport trip
 * (driver Max Adler, bus 7, route "Linie 1" flagged for all seven days) and open the screen with
 * that driver, a start mileage of 1000 and the route type "Linienfahrt". One test presses start,
 * then checks the lines written to the statistics and mileage files, the extras handed to the
 * route overview, and that a logout result from the overview finishes the screen. The other
 * removes every route that runs today and checks that start is disabled with an explanatory text.
 */
package com.android.BuergerBus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.fileOperations.CashRegisterFileOperations;
import com.android.BuergerBus.fileOperations.MileageFileOperations;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectRouteActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * setup() drives the activity through create, start and resume, so its views are filled before
     * the test reads them.
     */
    private SelectRouteActivity open(TripTestSupport trip) {
        return Robolectric.buildActivity(SelectRouteActivity.class, new Intent().putExtra("driver_id", trip.driver)
                .putExtra("START_MILEAGE", 1000L).putExtra("ROUTE_TYPE", "Linienfahrt")).setup().get();
    }

    @Test
    public void startWritesRouteStartAndStartMileageAndOpensTheOverview() throws Exception {
        TripTestSupport trip = new TripTestSupport(tmp);
        SelectRouteActivity screen = open(trip);
        // The expected greeting is the welcome string, entry 1 of gender_array and the surname,
        // each separated by one space.
        assertEquals(screen.getString(R.string.welcome) + " " + screen.getResources().getStringArray(R.array.gender_array)[1]
                + " Adler", ((TextView) screen.findViewById(R.id.welcomeTextView)).getText().toString());
        screen.findViewById(R.id.welcomeStartButton).performClick();

        // read() swaps today's date for D and every hh:mm:ss for T, so the expected line does not
        // depend on the clock; the trailing 7 is the bus number option the fixture sets.
        assertEquals("Route gestartet (Fahrer: Max Adler);Linie 1;D;T;;;;7\n", trip.read(CashRegisterFileOperations.STAT_FILE_NAME));
        // The mileage line begins with a line break and ends with the start mileage of 1000 taken
        // from the intent extra.
        assertEquals("\nD;7;Max Adler;Linienfahrt;T;1000;", trip.read(MileageFileOperations.FILE_NAME));
        Intent overview = TripTestSupport.started(screen, RouteOverviewActivity.class);
        assertEquals(trip.route, overview.getLongExtra("route_id", -1));
        assertEquals(trip.driver, overview.getLongExtra("driver_id", -1));
        assertEquals(1000, overview.getLongExtra("START_MILEAGE", 0));
        // Feeding RESULT_LOGOUT back from the overview has to close this screen as well.
        shadowOf(screen).receiveResult(overview, RouteOverviewActivity.RESULT_LOGOUT, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noRouteTodayDisablesStartAndSaysSo() throws Exception {
        TripTestSupport trip = new TripTestSupport(tmp);
        // The fixture route is deleted and the only new route has all seven day flags false, so no
        // route is available today.
        new RouteDbAdapter(trip.app).open().deleteRoute(trip.route);
        new RouteDbAdapter(trip.app).open().createRoute("Nie", false, false, false, false, false, false, false);
        SelectRouteActivity screen = open(trip);
        assertFalse(screen.findViewById(R.id.welcomeStartButton).isEnabled());
        assertEquals(screen.getString(R.string.no_route_avaliable),
                ((TextView) screen.findViewById(R.id.welcomeRequestText)).getText().toString());
    }
}
