/*
 * Tests the bus stop picker on the TripTestSupport route, plus an extra bus stop "Zoo" that
 * belongs to no route. The open helper starts the picker at the Kirche stop with a select type
 * (START or END) and an optional start bus stop. It then idles the main looper so the list is
 * filled. The tests cover the filter spinner entries and the stored filter option, the search
 * ordering, the result extras for a click, a long click and a dialog choice, and the result of
 * back.
 */
package com.android.BuergerBus.activities.cashRegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.TripTestSupport;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.entity.BusStop;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectBusStopActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TripTestSupport trip;
    private SelectBusStopActivity screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        trip = new TripTestSupport(tmp);
        // Zoo is on no route, so only the filter entries that list every bus stop can show it.
        new BusStopDbAdapter(trip.app).open().createBusStop("Zoo", 52f, 8f, false);
    }

    /** Opens the picker at Kirche, as a register does. */
    private void open(String type, long startBusStop) {
        screen = Robolectric.buildActivity(SelectBusStopActivity.class, new Intent().putExtra("route_id", trip.route)
                .putExtra("stop_id", trip.stops[1]).putExtra("busstop_id", startBusStop).putExtra("select_type", type))
                .setup().get();
        // Lets work posted to the main thread finish before the list adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        list = screen.findViewById(R.id.lv_select_start_bus_stop_list);
    }

    /**
     * Joins the listed bus stop names with commas and adds no comma after the last one, e.g.
     * "Kirche,Bahnhof,Ende".
     */
    private String shown() {
        StringBuilder names = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(((BusStop) adapter.getItem(i)).getName()).append(i + 1 < adapter.getCount() ? "," : "");
        }
        return names.toString();
    }

    private int position(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((BusStop) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        // Fails the test with the missing name, so a stop that is absent from the list shows up at
        // once.
        throw new AssertionError(name);
    }

    private void longClick(String name) {
        int i = position(name);
        // Calls the long click listener directly with the list as the view and the adapter's item
        // id, acting as a long press on that row.
        list.getOnItemLongClickListener().onItemLongClick(list, list, i, list.getAdapter().getItemId(i));
    }

    @Test
    public void eachFilterListsItsStopsAndIsKeptAndTheSearchPutsPrefixesFirst() {
        open("START", -1);
        // One expectation per spinner index. Index 0 lists the route from Kirche onward in route
        // order, indexes 2 and 4 list route stops or all bus stops alphabetically, and index 5
        // lists only Zoo.
        String[] expected = {"Kirche,Bahnhof,Ende", "Kirche", "Bahnhof,Ende,Kirche,Markt", "Kirche",
                "Bahnhof,Ende,Kirche,Markt,Zoo", "Zoo"};
        Spinner filter = screen.findViewById(R.id.sp_bus_stop_filter);
        for (int i = 0; i < expected.length; i++) {
            filter.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected[i], shown());
            // Each selection is saved at once in option_select_bus_stop_filter, which is why a
            // later open starts at the last filter used.
            assertEquals(i, trip.options.getIntOption("option_select_bus_stop_filter"));
        }
        filter.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) screen.findViewById(R.id.et_searchbar)).setText("e");
        assertEquals("Ende,Kirche", shown());
        // Cancelling the search restores the full alphabetical list of filter 4.
        screen.findViewById(R.id.btn_cancel_search).performClick();
        assertEquals("Bahnhof,Ende,Kirche,Markt,Zoo", shown());
    }

    @Test
    public void clickReturnsTheBusStopAndLongClickItsOnDemandStop() {
        // The filter is stored before opening so the picker starts on the alphabetical route list
        // that includes Markt.
        trip.options.updateOption("option_select_bus_stop_filter", 2);
        open("START", -1);
        // Result keys are prefixed with the select type, so a START click returns STARTbusstop_id.
        list.performItemClick(null, position("Markt"), trip.busStops[0]);
        assertEquals(trip.busStops[0], shadowOf(screen).getResultIntent().getLongExtra("STARTbusstop_id", -1));

        open("START", -1);
        // A long click on Kirche returns the on-demand stop of this route at Kirche, stops[1], as
        // STARTstop_id.
        longClick("Kirche");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(trip.stops[1], shadowOf(screen).getResultIntent().getLongExtra("STARTstop_id", -1));

        // another route's on-demand stop at Kirche: the driver picks one in a dialog
        trip.options.updateOption("option_on_demand_stops_show_only_route", 0);
        long route2 = new RouteDbAdapter(trip.app).open().createRoute("Linie 2", true, true, true, true, true, true, true);
        // A second route's on-demand stop at Kirche, at 9:05, gives Kirche two possible on-demand
        // stops.
        long other = new StopDbAdapter(trip.app).open().createStop(9, 5, route2, trip.busStops[1], "", 1);
        // In END mode with a start bus stop, the start button shows that stop's name.
        open("END", trip.busStops[0]);
        assertEquals("Start: Markt", ((TextView) screen.findViewById(R.id.btn_select_start_bus_stop)).getText().toString());
        longClick("Kirche");
        // Dialog entries read "route - bus stop - hh:mm"; entry 1 is the stop on Linie 2.
        assertEquals("Linie 2 - Kirche - 09:05", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(other, result.getLongExtra("ENDstop_id", -1));
        assertEquals(trip.busStops[1], result.getLongExtra("ENDbusstop_id", -1));
        // The END result also carries on the start bus stop it was opened with.
        assertEquals(trip.busStops[0], result.getLongExtra("STARTbusstop_id", -1));

        open("END", trip.busStops[0]);
        // Back in END mode still ends with RESULT_OK and returns the start bus stop, so a start
        // that was already picked is kept.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(trip.busStops[0], shadowOf(screen).getResultIntent().getLongExtra("STARTbusstop_id", -1));
        assertTrue(screen.isFinishing());
    }
}
