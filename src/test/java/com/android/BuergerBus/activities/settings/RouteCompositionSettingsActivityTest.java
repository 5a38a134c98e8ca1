/*
 * Drives the route composition screen under Robolectric on a database seeded with two routes, two
 * bus stops and an audio file. It pages to the second route, then adds, edits and deletes a stop
 * on it, checking each result through a joined query. Next it checks which screens three buttons
 * open. Finally it replays the lifecycle after all routes are deleted, expecting an empty title.
 */
package com.android.BuergerBus.activities.settings;

import static com.android.BuergerBus.activities.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.fileOperations.AudioFileOperations;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RouteCompositionSettingsActivityTest {

    /**
     * One row per stop, with route and bus stop names taken through the joins.
     */
    private static final String STOPS = "SELECT r.name, b.name, hour, minute, audiofile, on_demand FROM stop s"
            + " JOIN route r ON r._id = s.connectedroute JOIN busstop b ON b._id = s.connectedbusstop";

    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    /**
     * Clicks the button and returns the short class name of the activity it started, relative to
     * the application package.
     */
    private static String started(RouteCompositionSettingsActivity a, int button) {
        a.findViewById(button).performClick();
        return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void stopsAreAddedEditedAndDeletedOnThePickedRoute() throws Exception {
        Application app = launch(card.getRoot());
        RouteDbAdapter routes = new RouteDbAdapter(app).open();
        // The weekday flags run Monday to Sunday: Linie 1 runs Mondays only, Linie 2 on Saturday
        // and Sunday, which the subtitle shows as "Sa So".
        routes.createRoute("Linie 1", true, false, false, false, false, false, false);
        long linie2 = routes.createRoute("Linie 2", false, false, false, false, false, true, true);
        routes.close();
        BusStopDbAdapter busStops = new BusStopDbAdapter(app).open();
        busStops.createBusStop("Markt", 51f, 7f, false);
        busStops.createBusStop("Bahnhof", 50f, 6f, false);
        busStops.close();
        // The audio file must exist in AUDIO_FILE_DIR for a stop with play_audio ticked to store
        // its name.
        File audio = new File(AudioFileOperations.AUDIO_FILE_DIR, "ansage.mp3");
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), new byte[] {1, 2, 3});

        // The controller is kept so the lifecycle can be replayed at the end.
        ActivityController<RouteCompositionSettingsActivity> screen = Robolectric.buildActivity(RouteCompositionSettingsActivity.class).setup();
        RouteCompositionSettingsActivity a = screen.get();
        TextView title = a.findViewById(R.id.routeTitleTextView);
        // The first route is shown when the screen opens.
        assertEquals("Linie 1", title.getText().toString());
        a.findViewById(R.id.nextRouteButton).performClick();
        assertEquals("Linie 2 | Sa So", title.getText() + " | " + ((TextView) a.findViewById(R.id.routeSubtitleTextView)).getText());

        ((Spinner) a.findViewById(R.id.busStopSpinner)).setSelection(1); // by name: Bahnhof, Markt
        TimePicker time = a.findViewById(R.id.stopTimePicker);
        time.setCurrentHour(8);
        time.setCurrentMinute(15);
        ((CheckBox) a.findViewById(R.id.play_audio)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.cb_on_demand)).setChecked(true);
        // Bus stops are listed by name (Bahnhof, Markt), so position 1 adds the stop at Markt at
        // 8:15 with audio and on-demand.
        a.findViewById(R.id.stopAddButton).performClick();
        assertEquals("Linie 2|Markt|8|15|ansage.mp3|1", rows(STOPS));

        // Only one stop exists, so the query returns its id alone.
        long stop = Long.parseLong(rows("SELECT _id FROM stop"));
        ((CheckBox) a.findViewById(R.id.play_audio)).setChecked(false);
        // Editing loads the stop into the form and re-ticks play_audio, because the stop has an
        // audio file, even though it was unticked just before.
        contextItem(a, EDIT, 0, stop);
        assertTrue(((CheckBox) a.findViewById(R.id.play_audio)).isChecked());
        time.setCurrentHour(9);
        ((CheckBox) a.findViewById(R.id.cb_on_demand)).setChecked(false);
        // Saving updates the same row: the hour becomes 9, on_demand becomes 0, and the audio file
        // is kept.
        a.findViewById(R.id.stopAddButton).performClick();
        assertEquals("Linie 2|Markt|9|15|ansage.mp3|0", rows(STOPS));
        contextItem(a, DELETE, 0, stop);
        assertEquals("", rows(STOPS));
        // Deleting a stop leaves its route and that route's id unchanged.
        assertEquals(linie2 + "", rows("SELECT _id FROM route WHERE name = 'Linie 2'"));

        assertEquals(".activities.settings.BusStopSettingsActivity", started(a, R.id.busStopEditButton));
        assertEquals(".activities.settings.ZoneMatrixSettingsActivity", started(a, R.id.zoneMatrixEditButton));
        assertEquals(".activities.settings.RouteSettingsActivity", started(a, R.id.editRouteButton));
        // every route deleted there: back here, no route is shown
        new RouteDbAdapter(app).open().deleteAllRoutes();
        // Going through stop and restart makes the screen read the routes again; with none left,
        // the title is empty.
        screen.pause().stop().restart().start().resume();
        assertEquals("", title.getText().toString());
        audio.delete();
    }
}
