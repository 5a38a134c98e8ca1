/*
 * Runs OnDemandStopsUpdateSchedulerService against a local ReplacementServer that serves a
 * bookings JSON, with the app's server options pointing at it. Route R1 gets four on-demand stops,
 * set up as a tablet booking from today, a server row, an old tablet booking, and a stop the
 * server books. Once the service has broadcast its action twice, tmp_on_demand_stop must hold only
 * the fresh tablet booking and the server's booking. The default time zone is set to UTC before
 * each test and restored afterwards, and the server is stopped if one was started.
 */
package com.android.BuergerBus.onDemandStops.service;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.BuergerBus.ServerTestSupport;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.adapter.TmpOnDemandStopDbAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnDemandStopsUpdateSchedulerServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The default zone is saved when the instance is created, before utc replaces it.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private ReplacementServer server;

    @Before
    public void utc() {
        // inserted_at is stored in UTC and cleanup compares it with the local date.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
        // The server is created in the test body, so it can still be null here.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void fetchesServerStopsKeepsTodaysTabletBookingsAndBroadcasts() throws Exception {
        File bookings = folder.newFile("bookings.json");
        // Only the first entry matches a known route, R1 at Kirche 9:30; the route "Unbekannt"
        // does not exist, so that entry must add no row.
        Files.write(bookings.toPath(), ("{\"data\":[{\"hour\":9,\"minute\":30,\"routeName\":\"R1\",\"busstopName\":\"Kirche\"},"
                + "{\"hour\":9,\"minute\":30,\"routeName\":\"Unbekannt\",\"busstopName\":\"Kirche\"}]}").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server take a free port, which getPort then reports for the options URL.
        server = new ReplacementServer(0, "key", bookings, null);
        server.start();

        Application app = RuntimeEnvironment.getApplication();
        ServerTestSupport.createServerOptions(app, "http://127.0.0.1:" + server.getPort() + "/", "key").close();
        long route = new RouteDbAdapter(app).open().createRoute("R1", true, true, true, true, true, true, true);
        BusStopDbAdapter busStops = new BusStopDbAdapter(app).open();
        StopDbAdapter stops = new StopDbAdapter(app).open();
        // The trailing 1 marks each stop as on demand.
        long markt = stops.createStop(9, 0, route, busStops.createBusStop("Markt", 51f, 7f, false), "", 1);
        long kirche = stops.createStop(9, 30, route, busStops.createBusStop("Kirche", 51f, 7f, false), "", 1);
        long schule = stops.createStop(10, 0, route, busStops.createBusStop("Schule", 51f, 7f, false), "", 1);
        long bahnhof = stops.createStop(10, 30, route, busStops.createBusStop("Bahnhof", 51f, 7f, false), "", 1);
        TmpOnDemandStopDbAdapter tmp = new TmpOnDemandStopDbAdapter(app).open();
        // A tablet booking made today; it must survive.
        tmp.bookOnTablet(markt);
        // A row without the tablet flag for Schule, which the server no longer lists; it must go.
        tmp.create(schule);
        SQLiteDatabase db = app.openOrCreateDatabase("data", 0, null);
        // A tablet booking with an old inserted_at, so cleanup removes it.
        db.execSQL("insert into tmp_on_demand_stop (stop_id, booked_on_tablet, inserted_at) values (?, 1, '2000-01-01 08:00:00')",
                new Object[]{bahnhof});

        ServiceController<OnDemandStopsUpdateSchedulerService> service =
                Robolectric.buildService(OnDemandStopsUpdateSchedulerService.class).create().startCommand(0, 1);
        // Waits for two broadcasts of the service's action before reading the table.
        ServerTestSupport.idleUntil(() -> broadcasts(app) == 2);

        List<Long> kept = new ArrayList<>();
        Cursor c = db.rawQuery("select stop_id from tmp_on_demand_stop order by stop_id", null);
        while (c.moveToNext()) {
            kept.add(c.getLong(0));
        }
        c.close();
        // Markt and Kirche remain, in stop id order; Schule and Bahnhof are gone.
        assertEquals(Arrays.asList(markt, kirche), kept);
        service.destroy();
    }

    private static long broadcasts(Application app) {
        // Counts only broadcast intents whose action is the service's BROADCAST_ACTION.
        return shadowOf(app).getBroadcastIntents().stream()
                .map(Intent::getAction).filter(OnDemandStopsUpdateSchedulerService.BROADCAST_ACTION::equals).count();
    }
}
