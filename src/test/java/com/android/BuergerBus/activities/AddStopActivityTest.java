/*
 * Drives AddStopActivity against a local ReplacementServer with the clock set to 8:00. Route R1
 * runs from Anger at 9:00 to Bahnhof at 11:00, with Markt and Post as on-demand bus stops. Picking
 * 9:04 fails the earliest departure and 9:10 fails the notice period. 9:40 is stored and booked on
 * the server. The stop is then deleted through the context menu, which also removes the booking,
 * and is added again at 9:41.
 */
package com.android.BuergerBus.activities;

import android.app.Application;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.ServerTestSupport;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.RouteOnDemandStopDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.adapter.TmpOnDemandStopDbAdapter;
import com.android.BuergerBus.db.entity.Stop;
import com.android.BuergerBus.openStreetMap.rest.RestClient;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddStopActivityTest {

    private final TimeZone timeZone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private ReplacementServer server;

    @Before
    public void startServerAtEightInTheMorning() throws Exception {
        // A zone in which it is 8:00 now, so the route below lies ahead whenever the test runs.
        long day = 24 * 3600 * 1000L;
        // Milliseconds from now (UTC) to the next 8:00 UTC, kept in 0..day; adding day and taking
        // the remainder again turns a negative remainder positive. At 10:00 UTC, 8h - 10h = -2h,
        // which gives 22h.
        int offset = (int) (((8 * 3600 * 1000L - System.currentTimeMillis() % day) % day + day) % day);
        // Offsets over 12 h are folded back, so 22h becomes -2h. SimpleTimeZone has no
        // daylight-saving rule, so the offset holds all day.
        TimeZone.setDefault(new SimpleTimeZone(offset > day / 2 ? offset - (int) day : offset, "Test"));
        server = new ReplacementServer(0, "key", null, null);
        server.start();
        // Points RestClient.BASE_URL_PROPERTY at the same local server.
        System.setProperty(RestClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void tearDown() {
        // The default time zone is shared by the whole JVM, so it is restored for the tests that
        // run later.
        System.clearProperty(RestClient.BASE_URL_PROPERTY);
        server.stop();
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void addsABookedStopInsideTheWindowAndNoticePeriodThenDeletesIt() throws Exception {
        // The launcher creates the options, among them the notice period of 1 h 30 min.
        Robolectric.buildActivity(BuergerBusActivity.class).create();
        OptionsDbAdapter options = new OptionsDbAdapter(app).open();
        // updateOption, because the launcher's create already made these option rows.
        options.updateOption(OptionsDbAdapter.OPTION_SERVER_URL, "http://127.0.0.1:" + server.getPort() + "/");
        options.updateOption(OptionsDbAdapter.OPTION_API_KEY, "key");
        options.updateOption(OptionsDbAdapter.OPTION_ON_DEMAND_STOPS_USE_SERVER, true);
        long driver = new DriverDbAdapter(app).open().createDriver("Max", "Muster", 0, "x");
        // Runs on all seven days, so the test does not depend on today's weekday.
        long route = new RouteDbAdapter(app).open().createRoute("R1", true, true, true, true, true, true, true);
        BusStopDbAdapter busStops = new BusStopDbAdapter(app).open();
        StopDbAdapter stops = new StopDbAdapter(app).open();
        // 0.05 degrees of longitude at latitude 50 are 3574 m: 357 s at 10 m/s, 5 minutes.
        stops.createStop(9, 0, route, busStops.createBusStop("Anger", 50f, 7f, false), "", 0);
        // Markt lies halfway between Anger and Bahnhof: 9:00 plus five minutes' drive gives the
        // window's earliest departure, 09:05.
        long markt = busStops.createBusStop("Markt", 50f, 7.05f, false);
        stops.createStop(11, 0, route, busStops.createBusStop("Bahnhof", 50f, 7.1f, false), "", 0);
        // A second on-demand bus stop of R1; it is never picked.
        busStops.createBusStop("Post", 50f, 7.09f, false);
        // Links route and bus stop by their names, not their ids.
        new RouteOnDemandStopDbAdapter(app).open().createRouteOnDemandStop("R1", "Markt");
        new RouteOnDemandStopDbAdapter(app).open().createRouteOnDemandStop("R1", "Post");

        AddStopActivity activity = Robolectric.buildActivity(AddStopActivity.class, new Intent(app, AddStopActivity.class)
                .putExtra("route_id", route).putExtra("driver_id", driver)).setup().get();
        // The drop-down shows its rows, Markt stays selected.
        Spinner spinner = activity.findViewById(R.id.add_stop_spinner);
        // Only renders each drop-down row; the selection does not change.
        for (int row = 0; row < spinner.getCount(); row++) spinner.getAdapter().getDropDownView(row, null, spinner);
        TimePicker picker = activity.findViewById(R.id.timePicker);
        picker.setHour(9);
        picker.setMinute(3);
        // the window is shown once both durations are in
        TextView window = activity.findViewById(R.id.timePickerTextView);
        ServerTestSupport.idleUntil(() -> window.getText().toString().contains("Abfahrtszeit ab 09:05"));

        // 9:04 lies before 09:05.
        pick(activity, 4);
        assertEquals("Halt liegt vor vorgegebener Abfahrtszeit", ShadowToast.getTextOfLatestToast());
        // 8:00 plus 90 minutes' notice is 9:30, so 9:10 is too early, while 9:40 meets both
        // limits.
        pick(activity, 10);
        assertEquals("Halt muss mindestens 90 Minuten vorher angemeldet werden", ShadowToast.getTextOfLatestToast());
        pick(activity, 40);
        // The booking is uploaded asynchronously; the success toast marks its end.
        ServerTestSupport.idleUntil(() -> app.getString(R.string.successful_upload).equals(ShadowToast.getTextOfLatestToast()));

        List<Stop> routeStops = stops.fetchStopsWithRouteAsList(route);
        assertEquals(3, routeStops.size());
        // The new stop is at index 2 of this list, while the activity's list shows it at position
        // 1, between 9:00 and 11:00.
        Stop added = routeStops.get(2);
        assertEquals(9 * 60 + 40, added.getHour() * 60 + added.getMinute());
        assertEquals(markt, added.getBusStopId());
        assertTrue(added.isOnDemand());
        assertTrue(new TmpOnDemandStopDbAdapter(app).open().exists(added.getId()));
        assertEquals(added.getId(), shadowOf(activity).getResultIntent().getLongExtra("ADDED_STOP_ID", -1));
        // The server has recorded the booking with the bus stop name and the driver's first and
        // last name.
        JsonObject booking = server.getBookings().get(0);
        assertEquals("Markt", booking.get("busstopName").getAsString());
        assertEquals("Max Muster", booking.get("driverName").getAsString());

        // Delete it again through the list's context menu.
        ListAdapter list = activity.getListAdapter();
        int position = 1;
        assertEquals(added.getId(), list.getItemId(position));
        // No long-press takes place, so the menu info the activity reads is built by hand, with a
        // null target view.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, list.getItemId(position));
        assertTrue(activity.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        }));
        // Deleting also cancels the server booking; the test waits until none is left.
        ServerTestSupport.idleUntil(() -> server.getBookings().isEmpty());
        assertEquals(2, stops.fetchStopsWithRouteAsList(route).size());
        assertFalse(stops.stopExistsInRoute(route, 9, 40));
        assertEquals(added.getId(), shadowOf(activity).getResultIntent().getLongExtra("DELETED_STOP_ID", -1));

        // added again, the list shows it
        pick(activity, 41);
        assertEquals(3, activity.getListAdapter().getCount());
    }

    /**
     * Sets only the minute; the hour stays at 9 from the earlier setHour.
     */
    private static void pick(AddStopActivity activity, int minute) {
        ((TimePicker) activity.findViewById(R.id.timePicker)).setMinute(minute);
        activity.findViewById(R.id.btn_add_stop).performClick();
    }
}
