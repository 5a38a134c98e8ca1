/*
 * Runs the network settings screen under Robolectric against a local ReplacementServer that
 * startServer launches for each test and stopServer shuts down afterwards. The first test seeds
 * routes, bus stops and stops in the database. It checks that a successful connectivity check
 * enables the upload button and that the upload gives the server the bus stops and the routes,
 * with each route stop pointing at the bus stop id the server assigned. The second test lets the
 * connectivity check fail, presses back, and checks that the form's values are stored only after
 * the dialog is confirmed.
 */
package com.android.BuergerBus.activities.settings;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.BuergerBus.R;
import com.android.BuergerBus.ServerTestSupport;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkSettingsActivityTest {

    /**
     * The application context shared by the database adapters and the activity within a test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both tests assign this through startServer, and stopServer dereferences it without a null
     * check.
     */
    private ReplacementServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private String startServer() throws Exception {
        // Port 0 lets the server take a free port, which getPort reports. "key" matches the API
        // key the tests put into the options.
        server = new ReplacementServer(0, "key", null, null);
        server.start();
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    @Test
    public void pingThenUploadsBusStopsThenRoutesWithTheServersIds() throws Exception {
        // Stores the server URL and key in the options before the activity reads them; the adapter
        // that comes back is closed at once because only the stored rows matter.
        ServerTestSupport.createServerOptions(app, startServer(), "key").close();
        // The seven flags are the weekdays Monday to Sunday, so R1 runs Monday to Friday and R2 on
        // Saturday and Sunday.
        long r1 = new RouteDbAdapter(app).open().createRoute("R1", true, true, true, true, true, false, false);
        long r2 = new RouteDbAdapter(app).open().createRoute("R2", false, false, false, false, false, true, true);
        BusStopDbAdapter busStops = new BusStopDbAdapter(app).open();
        // "Leer" belongs to no route, and the server later holds only two bus stops, so only bus
        // stops used by a stop are uploaded.
        busStops.createBusStop("Leer", 50f, 6f, false);
        long markt = busStops.createBusStop("Markt", 51f, 7f, false);
        long kirche = busStops.createBusStop("Kirche", 51.5f, 7.5f, true);
        StopDbAdapter stops = new StopDbAdapter(app).open();
        // Each call passes hour, minute, route and bus stop: R1 stops at Markt at 8:00 and at
        // Kirche at 8:10.
        stops.createStop(8, 0, r1, markt, "", 0);
        stops.createStop(8, 10, r1, kirche, "", 1);
        stops.createStop(9, 0, r2, kirche, "", 0);

        NetworkSettingsActivity activity = Robolectric.buildActivity(NetworkSettingsActivity.class).setup().get();
        Button upload = activity.findViewById(R.id.btn_upload_routes);
        // The upload stays disabled until a connectivity check has succeeded.
        assertFalse(upload.isEnabled());
        activity.findViewById(R.id.btn_check_connectivity).performClick();
        // The check runs asynchronously, so the main looper is idled until its result enables the
        // button.
        ServerTestSupport.idleUntil(upload::isEnabled);
        upload.performClick();
        // Two routes on the server means the upload has reached its last step, after the bus
        // stops.
        ServerTestSupport.idleUntil(() -> server.getRoutes().size() == 2);

        // Maps the ids the server assigned back to names, so the assertions compare names rather
        // than ids that may differ from the local ones.
        Map<Long, String> serverNames = new HashMap<>();
        for (JsonObject busStop : server.getBusStops()) {
            serverNames.put(busStop.get("id").getAsLong(), busStop.get("name").getAsString());
        }
        assertEquals(2, serverNames.size());
        Map<String, List<String>> routeStops = new HashMap<>();
        for (JsonObject route : server.getRoutes()) {
            List<String> names = new ArrayList<>();
            for (JsonElement stop : route.getAsJsonArray("stops")) {
                names.add(serverNames.get(stop.getAsJsonObject().get("busstop_id").getAsLong()));
            }
            routeStops.put(route.get("name").getAsString(), names);
        }
        // Markt comes before Kirche, as at 8:00 and 8:10, so the stop order survives the upload.
        assertEquals(Arrays.asList("Markt", "Kirche"), routeStops.get("R1"));
        assertEquals(Arrays.asList("Kirche"), routeStops.get("R2"));
    }

    @Test
    public void backSavesSettingsAfterAskingWhenTheServerWasNotReached() throws Exception {
        // Stopping the server straight away leaves a valid URL on which nothing answers, so the
        // ping fails.
        String url = startServer();
        server.stop();
        // The stored URL starts empty; the assertions below use this to tell whether saving has
        // happened.
        OptionsDbAdapter options = ServerTestSupport.createServerOptions(app, "", "");

        NetworkSettingsActivity activity = Robolectric.buildActivity(NetworkSettingsActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.cb_use_server_on_demand)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.cb_upload_statistics)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.sp_upload_period)).setSelection(1);
        ((EditText) activity.findViewById(R.id.et_server_url)).setText(url);
        ((EditText) activity.findViewById(R.id.et_api_key)).setText("key");
        activity.findViewById(R.id.btn_check_connectivity).performClick();
        String noConnection = app.getString(R.string.toast_no_server_connection);
        // The failed check reports itself only through this toast, so the test waits for its text.
        ServerTestSupport.idleUntil(() -> noConnection.equals(ShadowToast.getTextOfLatestToast()));

        // Because the server was not reached, back first asks with a dialog, and nothing is
        // written before it is answered.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("", options.getStringOption(OptionsDbAdapter.OPTION_SERVER_URL));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, which saves the settings and finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(url, options.getStringOption(OptionsDbAdapter.OPTION_SERVER_URL));
        assertEquals("key", options.getStringOption(OptionsDbAdapter.OPTION_API_KEY));
        assertTrue(options.getBooleanOption(OptionsDbAdapter.OPTION_ON_DEMAND_STOPS_USE_SERVER));
        assertTrue(options.getBooleanOption(OptionsDbAdapter.OPTION_STATISTICS_UPLOAD));
        // Spinner position 1 is stored as the period name "WEEKLY".
        assertEquals("WEEKLY", options.getStringOption(OptionsDbAdapter.OPTION_STATISTICS_UPLOAD_PERIOD));
    }
}
