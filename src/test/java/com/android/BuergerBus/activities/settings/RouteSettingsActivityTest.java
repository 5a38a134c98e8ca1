/*
 * Tests the route settings screen under Robolectric. fill types a name, toggles weekday boxes by
 * index from Monday (0) to Sunday (6) and presses add. The test adds routes, edits one, and
 * assigns it prices in RoutePriceActivity, whose choices are stored once it pauses. It then
 * renames the route and deletes another that has a stop, which first asks through a dialog.
 */
package com.android.BuergerBus.activities.settings;

import static com.android.BuergerBus.activities.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.RoutePriceActivity;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.PriceDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RouteSettingsActivityTest {

    private static final String ROUTES = "SELECT name, weekdaymo, weekdaytu, weekdaywe, weekdayth, weekdayfr, weekdaysa, weekdaysu"
            + " FROM route ORDER BY name";

    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    /**
     * Clicks toggle the boxes, so on an edited route a listed day flips whatever the form loaded
     * instead of ticking it.
     */
    private static void fill(RouteSettingsActivity a, String name, int... days) {
        ((EditText) a.findViewById(R.id.routeNameText)).setText(name);
        int[] boxes = {R.id.weekdayMoCheckBox, R.id.weekdayTuCheckBox, R.id.weekdayWeCheckBox, R.id.weekdayThCheckBox,
                R.id.weekdayFrCheckBox, R.id.weekdaySaCheckBox, R.id.weekdaySuCheckBox};
        for (int day : days) a.findViewById(boxes[day]).performClick();
        a.findViewById(R.id.addRouteButton).performClick();
    }

    /**
     * The name goes straight into the SQL, which holds only for names without quotes, as in this
     * test.
     */
    private static long id(String route) {
        return Long.parseLong(rows("SELECT _id FROM route WHERE name = '" + route + "'"));
    }

    @Test
    public void routesWithTheirWeekdaysAndPricesAreAddedEditedAndDeleted() throws Exception {
        Application app = launch(card.getRoot());
        PriceDbAdapter prices = new PriceDbAdapter(app).open();
        // Einzel and Kind appear as rows 0 and 1 of the route price list.
        long einzel = prices.createPrice("Einzel", 2.5f, 1, 1, 0, 1, 0, 0, 1, -1, 0, "SINGLE");
        long kind = prices.createPrice("Kind", 1f, 2, 1, 0, 1, 0, 0, 1, -1, 0, "SINGLE");
        prices.close();
        RouteSettingsActivity a = Robolectric.buildActivity(RouteSettingsActivity.class).setup().get();
        fill(a, "Linie 1", 0, 2, 4);
        fill(a, "Linie 2", 5, 6);
        // A route without weekdays is not stored, as the two-row result shows.
        fill(a, "Ohne Tage");
        assertEquals("Linie 1|1|0|1|0|1|0|0\nLinie 2|0|0|0|0|0|1|1", rows(ROUTES));

        // Loads Linie 1 into the form, so the prices button works on that route.
        contextItem(a, EDIT, 0, id("Linie 1"));
        a.findViewById(R.id.btn_edit_prices).performClick();
        Intent pricesOfRoute = shadowOf(a).getNextStartedActivity();
        // The route id travels as an int extra.
        assertEquals(id("Linie 1"), pricesOfRoute.getIntExtra("routeId", -1));
        ActivityController<RoutePriceActivity> routePrices = Robolectric.buildActivity(RoutePriceActivity.class, pricesOfRoute).setup();
        ListView list = routePrices.get().findViewById(R.id.lv_route_price);
        // Ticks Kind; the choice reaches route_price once the screen pauses.
        shadowOf(list).performItemClick(1);
        routePrices.pause();
        assertEquals(id("Linie 1") + "|" + kind, rows("SELECT route_id, price_id FROM route_price"));
        routePrices.resume();
        shadowOf(list).performItemClick(0);
        // Ticking Einzel and clicking Kind again leaves Einzel as the only price.
        shadowOf(list).performItemClick(1);
        routePrices.pause();
        assertEquals(id("Linie 1") + "|" + einzel, rows("SELECT route_id, price_id FROM route_price"));

        fill(a, "Linie 1a", 0, 1);
        // Linie 1 had Mo, We and Fr; toggling 0 and 1 clears Mo and sets Tu, which gives
        // 0|1|1|0|1|0|0 under the new name.
        assertEquals("Linie 1a|0|1|1|0|1|0|0\nLinie 2|0|0|0|0|0|1|1", rows(ROUTES));

        // A route without stops goes at once; one with stops asks, then takes its stops along.
        BusStopDbAdapter busStops = new BusStopDbAdapter(app).open();
        long markt = busStops.createBusStop("Markt", 51f, 7f, false);
        busStops.close();
        StopDbAdapter stops = new StopDbAdapter(app).open();
        stops.createStop(8, 0, id("Linie 2"), markt, "", 0);
        stops.createStop(9, 0, id("Linie 1a"), markt, "", 0);
        stops.close();
        // Position 1 is Linie 2 in name order. Because it has stops, the delete asks first, with
        // the stop count in the message.
        contextItem(a, DELETE, 1, id("Linie 2"));
        assertTrue(answer(AlertDialog.BUTTON_POSITIVE).contains("1 Haltestellen"));
        // Linie 2 and its stop are gone; Linie 1a keeps its 9:00 stop.
        assertEquals("Linie 1a|9", rows("SELECT r.name, hour FROM route r LEFT JOIN stop s ON s.connectedroute = r._id"));
    }
}
