/*
 * Robolectric tests that drive the bus stop settings screen on a fresh temporary card folder
 * handed to launch. open() seeds two zones and grants fine location before the activity is built.
 * The first test fills the form, ticks zones in the popup list and presses add, then checks the
 * busstop table joined with its zones through BUS_STOPS. It also covers editing, and deleting with
 * and without route stops. The second test feeds GPS fixes through the shadow LocationManager and
 * checks which of them the current-location button accepts.
 */
package com.android.BuergerBus.activities.settings;

import static com.android.BuergerBus.activities.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.adapter.ZoneDbAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BusStopSettingsActivityTest {

    /**
     * One row per bus stop, ordered by name, with its zone names concatenated; a stop with no zone
     * link gets a NULL from group_concat over the LEFT JOINs, which the expected strings show as
     * null.
     */
    private static final String BUS_STOPS = "SELECT b.name, latitude, longitude, mandatory, group_concat(z.name) FROM busstop b"
            + " LEFT JOIN busstop_zone bz ON bz.busstop = b._id LEFT JOIN zone z ON z._id = bz.zone GROUP BY b._id ORDER BY b.name";

    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private Application app;

    private BusStopSettingsActivity open() throws Exception {
        // The zones must exist before the activity is built; popup rows 0 and 1 then stand for
        // Nord and Sued, as the zone names in the expected rows show.
        app = launch(card.getRoot());
        ZoneDbAdapter zones = new ZoneDbAdapter(app).open();
        zones.getOrCreateZone("Nord");
        zones.getOrCreateZone("Sued");
        zones.close();
        // Granted before setup, so the screen is created with the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(BusStopSettingsActivity.class).setup().get();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(BusStopSettingsActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Opens the zone popup from its field and ticks the zone in that row. */
    private void tickZone(BusStopSettingsActivity a, int row) {
        a.findViewById(R.id.et_bus_stop_zones).performClick();
        // Each call reopens the popup, so the latest popup window is the one just shown.
        ListView zones = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
        // The adapter builds the row view afresh and its checkbox is clicked, so a ticked zone is
        // unticked by the same call.
        zones.getAdapter().getView(row, null, zones).findViewById(R.id.cb_multi_select).performClick();
    }

    @Test
    public void busStopsWithZonesAreAddedEditedAndDeleted() throws Exception {
        BusStopSettingsActivity a = open();
        type(a, R.id.busStopNameEditText, "Markt");
        type(a, R.id.latitudeEditText, "51.5");
        type(a, R.id.longitudeEditText, "7.25");
        a.findViewById(R.id.mandatory).performClick();
        tickZone(a, 0);
        a.findViewById(R.id.busStopAddButton).performClick();
        type(a, R.id.busStopNameEditText, "Bahnhof");
        type(a, R.id.latitudeEditText, "50");
        type(a, R.id.longitudeEditText, "6");
        a.findViewById(R.id.busStopAddButton).performClick();
        // After a successful add the form is empty, so this click must leave the table unchanged.
        a.findViewById(R.id.busStopAddButton).performClick();    // the cleared form adds nothing
        assertEquals("Bahnhof|50|6|0|null\nMarkt|51.5|7.25|1|Nord", rows(BUS_STOPS));
        type(a, R.id.latitudeEditText, "50");
        type(a, R.id.longitudeEditText, "6");
        tickZone(a, 1);
        // The count catches zone links pointing at bus stop ids that do not exist, which an add
        // without a name would otherwise leave behind.
        a.findViewById(R.id.busStopAddButton).performClick();    // without a name: no bus stop, so no zone link
        assertEquals("0", rows("SELECT count(*) FROM busstop_zone WHERE busstop NOT IN (SELECT _id FROM busstop)"));

        // The id is needed as the target of the context menu actions below.
        long markt = Long.parseLong(rows("SELECT _id FROM busstop WHERE name = 'Markt'"));
        contextItem(a, EDIT, 1, markt);
        // Editing loads the stored values back into the form.
        assertEquals("51.5", ((EditText) a.findViewById(R.id.latitudeEditText)).getText().toString());
        type(a, R.id.busStopNameEditText, "Marktplatz");
        // A second click clears mandatory, 1 becoming 0 in the expected row.
        a.findViewById(R.id.mandatory).performClick();
        tickZone(a, 0);    // unticked
        tickZone(a, 1);
        // Saving an edited stop renames it in place, so there are still two rows.
        a.findViewById(R.id.busStopAddButton).performClick();
        assertEquals("Bahnhof|50|6|0|null\nMarktplatz|51.5|7.25|0|Sued", rows(BUS_STOPS));

        // An unused bus stop goes at once; a used one asks, then takes its route stops along.
        contextItem(a, DELETE, 0, Long.parseLong(rows("SELECT _id FROM busstop WHERE name = 'Bahnhof'")));
        StopDbAdapter stops = new StopDbAdapter(app).open();
        // A route stop now refers to Markt, which makes this deletion ask first.
        stops.createStop(8, 0, 1, markt, "", 0);
        stops.close();
        contextItem(a, DELETE, 0, markt);
        // Until the dialog is answered the used bus stop remains.
        assertEquals("Marktplatz|51.5|7.25|0|Sued", rows(BUS_STOPS));
        answer(AlertDialog.BUTTON_POSITIVE);
        // Accepting removes the bus stop together with the route stop that referred to it.
        assertEquals("0|0", rows("SELECT (SELECT count(*) FROM busstop), (SELECT count(*) FROM stop)"));
    }

    private static Location fix(float accuracy, long ageMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(7.25);
        location.setAccuracy(accuracy);
        // The age is taken off the wall clock, so a negative age puts the fix in the future.
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }

    /** A fix from the GPS provider, a while after the last one (the screen asks for one a second). */
    private static void deliver(LocationManager gps, Location fix) {
        // Time moves on by two seconds before each fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The fix is stamped with the current elapsed realtime.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(fix);
        // Draining the main looper lets the screen handle the fix before the next click.
        idle();
    }

    @Test
    public void theCurrentLocationIsTakenOnlyFromAnAccurateRecentFix() throws Exception {
        BusStopSettingsActivity a = open();
        View here = a.findViewById(R.id.currentLocationButton);
        here.performClick();
        // Before any fix arrives the button only reports that there is no GPS connection.
        assertEquals("Es besteht noch keine GPS Verbindung. Bitte versuchen Sie es später noch einmal.", message());

        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // An accuracy of 50 is refused with a plain retry message.
        deliver(gps, fix(50, 0));
        here.performClick();
        assertEquals("Bitte versuchen Sie es noch einmal.", message());
        // An age of 200000 ms is 200 seconds, beyond the two-minute limit in the message.
        deliver(gps, fix(5, 200_000));
        here.performClick();
        assertEquals("Es wurden seit mehr als 2 Minuten keine neuen Koordinaten empfangen. Bitte versuchen Sie es erneut.", message());

        deliver(gps, fix(5, -2_000));    // the clock is two seconds behind the fix
        here.performClick();
        assertEquals("Koordinaten vor 0 Sekunden empfangen", ((TextView) a.findViewById(R.id.locationAgeText)).getText().toString());
        // 10000 ms shows as 10 seconds, and the label is visible.
        deliver(gps, fix(5, 10_000));
        here.performClick();
        TextView age = a.findViewById(R.id.locationAgeText);
        assertEquals("Koordinaten vor 10 Sekunden empfangen", age.getText().toString());
        assertEquals(View.VISIBLE, age.getVisibility());
        type(a, R.id.busStopNameEditText, "Markt");
        // Only a name is typed; the coordinates come from the accepted fix.
        a.findViewById(R.id.busStopAddButton).performClick();
        assertEquals("Markt|51.5|7.25|0|null", rows(BUS_STOPS));
    }
}
