/*
 * Builds a route in the app's SQLite database through the db adapters, opens
 * AdditionalInfoActivity for it with the "route_id" extra, and reads the rows it adds to the stops
 * container. The first test shows that only a stop entered in the temporary on-demand booking
 * table is listed, with its time, passenger name, count and notes. The second writes a database by
 * hand in the layout of schema version 32. It lets DbAdapter upgrade that database and checks that
 * the booked stop is still listed, with an empty name and a count of zero.
 */
package com.android.BuergerBus.activities;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.DbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.RouteOnDemandStopDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.db.adapter.TmpOnDemandStopDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdditionalInfoActivityTest {

    @Test
    public void listsTheBookedOnDemandStopsWithPassengerNameCountAndNotes() {
        Application app = RuntimeEnvironment.getApplication();
        // Opening and closing the general adapter comes before any table adapter is used; the
        // second test shows that this open is the step that brings an older database up to date.
        new DbAdapter(app).open().close();
        // createRoute returns the new row id, which is the value later passed as "route_id"; the
        // boolean flags are not checked here.
        long route = new RouteDbAdapter(app).open().createRoute("R1", true, true, true, true, true, false, false);
        BusStopDbAdapter busStops = new BusStopDbAdapter(app).open();
        StopDbAdapter stops = new StopDbAdapter(app).open();
        TmpOnDemandStopDbAdapter bookings = new TmpOnDemandStopDbAdapter(app).open();
        // The stop at 8:00 uses the short overload with a trailing 0, so it carries no booking
        // data.
        stops.createStop(8, 0, route, busStops.createBusStop("Routenstart", 50f, 7f, false), "", 0);
        // The stop at 9:05 takes the longer overload with flag 1, passenger name, count 2 and
        // notes. Its id goes to bookings.create, which makes it the only stop the activity should
        // show.
        bookings.create(stops.createStop(9, 5, route, busStops.createBusStop("Markt", 50f, 7f, false), "", 1,
                "Anna Muster", 2, "Rollstuhl"));
        // Not booked: left out, like the regular stop above.
        stops.createStop(10, 0, route, busStops.createBusStop("Kirche", 50f, 7f, false), "", 1, "Ben", 1, "");

        // setup() runs the activity through create, start and resume, so the rows are built before
        // they are read.
        AdditionalInfoActivity activity = Robolectric.buildActivity(AdditionalInfoActivity.class,
                new Intent(app, AdditionalInfoActivity.class).putExtra("route_id", route)).setup().get();
        LinearLayout container = activity.findViewById(R.id.stopsContainer);
        assertEquals(1, container.getChildCount());
        View row = container.getChildAt(0);
        assertEquals("Markt", text(row, R.id.stopNameText));
        // The hour is shown without padding and the minute with two digits: hour 9 and minute 5
        // give "9:05".
        assertEquals("9:05", text(row, R.id.stopTimeText));
        // The name and count line reads "Buchung: " followed by the name, then the count in
        // brackets.
        assertEquals("Buchung: Anna Muster (2)", text(row, R.id.personNameText));
        assertEquals("Rollstuhl", text(row, R.id.descriptionText));
    }

    @Test
    public void aVersion32DatabaseIsUpgradedAndItsBookedStopsListed() {
        Application app = RuntimeEnvironment.getApplication();
        // The databases directory may not exist yet in a fresh test environment, and
        // openOrCreateDatabase needs it to create the file.
        app.getDatabasePath("data").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("data"), null);
        old.execSQL("create table busstop (_id integer primary key autoincrement, name TEXT not null,latitude FLOAT not null,longitude FLOAT not null,mandatory INTEGER DEFAULT 0)");
        // This stop table has no columns for passenger name, count or notes, unlike the one the
        // first test fills.
        old.execSQL("create table stop (_id integer primary key autoincrement, hour INTEGER not null,minute INTEGER not null,connectedroute INTEGER not null,connectedbusstop INTEGER not null,audiofile TEXT NOT NULL DEFAULT '',on_demand INTEGER NOT NULL DEFAULT 0)");
        old.execSQL("create table tmp_on_demand_stop (_id INTEGER PRIMARY KEY AUTOINCREMENT,stop_id INTEGER NOT NULL,booked_on_tablet INTEGER DEFAULT 0,inserted_at DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL)");
        old.execSQL("insert into busstop (name, latitude, longitude) values ('Markt', 50, 7)");
        // The stop is on route 1 and bus stop 1 with on_demand set; no route row is written, yet
        // route 1 is what the activity is asked for below.
        old.execSQL("insert into stop (hour, minute, connectedroute, connectedbusstop, on_demand) values (14, 30, 1, 1, 1)");
        old.execSQL("insert into tmp_on_demand_stop (stop_id) values (1)");
        // Marking the file as version 32 makes the next open through DbAdapter see an older
        // schema.
        old.setVersion(32);
        old.close();

        new DbAdapter(app).open().close();
        AdditionalInfoActivity activity = Robolectric.buildActivity(AdditionalInfoActivity.class,
                new Intent(app, AdditionalInfoActivity.class).putExtra("route_id", 1L)).setup().get();
        View row = ((LinearLayout) activity.findViewById(R.id.stopsContainer)).getChildAt(0);
        assertEquals("Markt", text(row, R.id.stopNameText));
        assertEquals("14:30", text(row, R.id.stopTimeText));
        // After the upgrade the missing name becomes empty and the count becomes 0, which leaves
        // two spaces between "Buchung:" and "(0)".
        assertEquals("Buchung:  (0)", text(row, R.id.personNameText));
        // The upgrade leaves no bus stop names assigned as on-demand stops to any route.
        assertEquals(0, new RouteOnDemandStopDbAdapter(app).open().fetchAllBusStopNames().size());
    }

    /**
     * Reads the text of one TextView inside a row view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
