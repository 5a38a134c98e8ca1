/*
 * Creates route R1 and three bus stops, with Bahnhof already assigned to the route as an on-demand
 * stop, then opens the assignment screen for the route. Clicking a list item toggles that bus
 * stop's assignment. Once the screen is paused, the database holds only Markt for R1.
 */
package com.android.BuergerBus.activities;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.DbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.RouteOnDemandStopDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RouteOnDemandStopActivityTest {

    @Test
    public void tickedBusStopsBecomeTheRoutesOnDemandStops() {
        Application app = RuntimeEnvironment.getApplication();
        new DbAdapter(app).open().close();
        // The route id is put into the "routeId" extra as an int, not a long.
        int routeId = (int) new RouteDbAdapter(app).open().createRoute("R1", true, true, true, true, true, false, false);
        BusStopDbAdapter busStops = new BusStopDbAdapter(app).open();
        for (String name : new String[]{"Anger", "Bahnhof", "Markt"}) {
            busStops.createBusStop(name, 50f, 7f, false);
        }
        RouteOnDemandStopDbAdapter assigned = new RouteOnDemandStopDbAdapter(app).open();
        // Assignments are stored by route name and bus stop name, not by ids.
        assigned.createRouteOnDemandStops("R1", Collections.singletonList("Bahnhof"));

        ActivityController<RouteOnDemandStopActivity> controller = Robolectric.buildActivity(RouteOnDemandStopActivity.class,
                new Intent(app, RouteOnDemandStopActivity.class).putExtra("routeId", routeId)).setup();
        ListView list = controller.get().findViewById(R.id.lv_route_on_demand_stop);
        // Bahnhof was assigned already: a click takes it off; Markt is added.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        // The bus stops were created in alphabetical order, so positions 1 and 2 are Bahnhof and
        // Markt whether the list keeps creation order or sorts by name.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        // The database is read only after pause, the point at which this test expects the ticked
        // stops to be stored.
        controller.pause();

        assertEquals(Arrays.asList("Markt"), assigned.fetchAllNamesFromRoute("R1"));
    }
}
