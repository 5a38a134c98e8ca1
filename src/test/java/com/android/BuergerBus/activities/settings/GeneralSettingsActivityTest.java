/*
 * Robolectric tests for the general settings screen, which @Before opens on a fresh temporary card
 * folder. Tests press buttons and answer dialogs through the SettingsTestSupport helpers. They
 * then check either files on the card or database rows. Imports read hand-written CSV files, and
 * exports write them back; a round trip confirms that re-importing the exported files leaves the
 * tables unchanged. Further tests cover whole-database export and import keeping the current
 * serial, crash log export, the settings password, and options stored when the screen pauses.
 */
package com.android.BuergerBus.activities.settings;

import static com.android.BuergerBus.activities.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsActivityTest {

    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private Application app;
    private OptionsDbAdapter options;
    /**
     * The controller is kept so that a test can destroy the screen and build it again.
     */
    private ActivityController<GeneralSettingsActivity> controller;
    private GeneralSettingsActivity a;

    @Before
    public void openScreen() throws Exception {
        app = launch(card.getRoot());
        options = new OptionsDbAdapter(app).open();
        controller = Robolectric.buildActivity(GeneralSettingsActivity.class).setup();
        a = controller.get();
        // Idling after setup lets work posted during creation finish before the first click.
        idle();
    }

    /**
     * Files go to the card root as UTF-8, where the import buttons read them.
     */
    private void write(String name, String content) throws Exception {
        Files.write(new File(card.getRoot(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(card.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    private String click(int button, int answer) {
        a.findViewById(button).performClick();
        // The idle lets the button's dialog appear before it is answered; the message returned is
        // that of the dialog shown after the answer.
        idle();
        answer(answer);
        return message();
    }

    /**
     * Ordered by route name, then hour and minute, so a route's stops come out in time order.
     */
    private static final String ROUTES = "SELECT r.name, r.weekdaymo, r.weekdaytu, b.name, s.hour, s.minute, s.audiofile, s.on_demand"
            + " FROM stop s JOIN route r ON r._id = s.connectedroute JOIN busstop b ON b._id = s.connectedbusstop ORDER BY 1, 5, 6";
    /**
     * The LEFT JOIN keeps matrix entries without a tariff, with a null tariff name.
     */
    private static final String ZONES = "SELECT z1.name, z2.name, distance, prio, t.name FROM zonematrix m"
            + " JOIN zone z1 ON z1._id = m.zone1 JOIN zone z2 ON z2._id = m.zone2 LEFT JOIN tariff t ON t._id = m.tariff ORDER BY 1, 2";
    private static final String BUS_STOP_ZONES = "SELECT b.name, z.name FROM busstop_zone bz JOIN busstop b ON b._id = bz.busstop"
            + " JOIN zone z ON z._id = bz.zone ORDER BY 1, 2";

    /** Hand-written files in the documented formats, imported with "Überschreiben" in an order that finds what each refers to. */
    private void importCardFiles() throws Exception {
        // The second line uses commas and omits the mandatory flag; the asserted row shows it
        // imported with mandatory 0.
        write("buerger_bus_haltestellen.csv", "Markt;51.5;7.25;1\nBahnhof,50.5,6.5\n");
        // Fields follow the price columns listed in the export test's query; the short line leaves
        // the rest to defaults, giving print 0, zone distance 1, no tariff and SINGLE in the
        // expected row.
        write("buerger_bus_preise.csv", "Einzel;2.5;1\nKind;1.5;2;3;#123456;0;1;1;2;Normal;1;MULTI\n");
        // A header line starts each route; a stop line with two times, as Markt at 08:00 and
        // 09:00, yields two stops.
        write("buerger_bus_routen.csv", "===;Linie 1;01;;===\nMarkt;08:00;09:00;;\nBahnhof;08:15;;;\n===;Linie 2;6;;===\nBahnhof;07:05;;;\n");
        // The audio and on-demand files name route, stop and time; the expected routes show
        // markt.mp3 on Markt 08:00 and on-demand 1 on Bahnhof 08:15.
        write("buerger_bus_audio.csv", "Linie 1;Markt;08:00;markt.mp3\n");
        write("buerger_bus_bedarfshalte.csv", "Linie 1;Bahnhof;08:15;1\n");
        write("buerger_bus_routen_preise.csv", "Linie 1;Einzel\nLinie 2;Kind\n");
        write("buerger_bus_zonenmatrix.csv", "Nord;Sued;2;1;Normal\n");
        // The second driver line leaves the PIN field empty.
        write("buerger_bus_zone_haltestelle.csv", "Markt;Nord\nBahnhof;Sued\n");
        write("buerger_bus_fahrer.csv", "Zander;Eva;Frau;4711\nAdler;Max;Herr;\n");
        assertEquals(" 2 Haltestellen 2 Preise 2 Routen 2 Zonen 2 Fahrer", importAll());
    }

    /** The counts the five success dialogs report. */
    private String importAll() {
        // Each success message is cut down to its count and noun. The five buttons also bring in
        // the audio, on-demand, route-price and zone-bus-stop files, as the table checks show.
        StringBuilder counts = new StringBuilder();
        for (int button : new int[] {R.id.buttonImportBusstops, R.id.buttonImportPrices, R.id.buttonImportRoutes,
                R.id.buttonImportZoneMatrix, R.id.buttonImportDrivers})
            counts.append(' ').append(click(button, AlertDialog.BUTTON_POSITIVE).replace(" erfolgreich importiert.", ""));
        return counts.toString();
    }

    @Test
    public void importsReadTheCardFilesAndOverwriteOrAdd() throws Exception {
        importCardFiles();
        assertEquals("Bahnhof|50.5|6.5|0\nMarkt|51.5|7.25|1", rows("SELECT name, latitude, longitude, mandatory FROM busstop ORDER BY name"));
        assertEquals("Einzel|2.5|1|0|1|null|SINGLE\nKind|1.5|2|3|2|Normal|MULTI", rows("SELECT p.name, value, pos, print,"
                + " zone_distance, t.name, ticket_type FROM price p LEFT JOIN tariff t ON t._id = p.tariff ORDER BY pos"));
        assertEquals("Linie 1|1|1|Markt|8|0|markt.mp3|0\nLinie 1|1|1|Bahnhof|8|15||1\nLinie 1|1|1|Markt|9|0||0\n"
                + "Linie 2|0|0|Bahnhof|7|5||0", rows(ROUTES));
        assertEquals("Linie 1|Einzel\nLinie 2|Kind", rows("SELECT r.name, p.name FROM route_price rp"
                + " JOIN route r ON r._id = rp.route_id JOIN price p ON p._id = rp.price_id ORDER BY 1"));
        // One matrix line yields both directions with the options as they stand after launch.
        assertEquals("Nord|Sued|2|1|Normal\nSued|Nord|2|1|Normal", rows(ZONES));
        assertEquals("Bahnhof|Sued\nMarkt|Nord", rows(BUS_STOP_ZONES));
        // The third column shows Frau stored as 0 and Herr as 1.
        assertEquals("Eva|Zander|0\nMax|Adler|1", rows("SELECT firstname, lastname, sex FROM driver ORDER BY firstname"));

        // "Ergänzen" adds to what is there (prices need free positions); routes of the same name take the stops again.
        write("buerger_bus_preise.csv", "Senior;2;3\nWoche;20;4;1;#123456;0;1;1;1;;1;WOCHE\n");    // no such ticket type
        // The negative button answers the question with adding instead of overwriting.
        click(R.id.buttonImportBusstops, AlertDialog.BUTTON_NEGATIVE);
        click(R.id.buttonImportDrivers, AlertDialog.BUTTON_NEGATIVE);
        click(R.id.buttonImportPrices, AlertDialog.BUTTON_NEGATIVE);
        click(R.id.buttonImportRoutes, AlertDialog.BUTTON_NEGATIVE);
        click(R.id.buttonImportZoneMatrix, AlertDialog.BUTTON_NEGATIVE);
        // Bus stops and drivers double to 4. Only one new price fits, giving 3. Route names match,
        // so there are still 2 routes, while their four stops are added again, giving 8.
        assertEquals("4|4|3|2|8|2", rows("SELECT (SELECT count(*) FROM busstop), (SELECT count(*) FROM driver),"
                + " (SELECT count(*) FROM price), (SELECT count(*) FROM route), (SELECT count(*) FROM stop), (SELECT count(*) FROM zonematrix)"));
    }

    @Test
    public void exportsWriteTheCardFilesThatImportBackAndAskBeforeOverwriting() throws Exception {
        importCardFiles();
        // five times at Markt take two lines of the route file
        BusStopDbAdapter busStops = new BusStopDbAdapter(app).open();
        RouteDbAdapter routes = new RouteDbAdapter(app).open();
        StopDbAdapter stops = new StopDbAdapter(app).open();
        // Hours 10 to 12 add three more Markt times to Linie 1, five in all, which the export
        // splits into a line of four times and a line of one.
        for (int h = 10; h <= 12; h++) stops.createStop(h, 0, routes.getRowIdByName("Linie 1"), busStops.getRowIdByName("Markt"), "", 0);
        // Snapshots of these queries are compared after re-importing the exported files.
        String[] tables = {"SELECT name, latitude, longitude, mandatory FROM busstop ORDER BY name",
                "SELECT name, value, pos, print, color, count_in_stats, open_cash_drawer, print_storno, zone_distance, tariff,"
                        + " checkout_instantly, ticket_type FROM price ORDER BY pos", ROUTES, ZONES, BUS_STOP_ZONES,
                "SELECT firstname, lastname, sex, pin FROM driver ORDER BY firstname",
                "SELECT r.name, p.name FROM route_price rp JOIN route r ON r._id = rp.route_id JOIN price p ON p._id = rp.price_id ORDER BY 1"};
        // Emptying the card lets each export write without the overwrite question.
        for (File f : card.getRoot().listFiles()) f.delete();

        for (int button : new int[] {R.id.buttonExportBusstops, R.id.buttonExportPrices, R.id.buttonExportRoutes,
                R.id.buttonExportZoneMatrix, R.id.buttonExportDrivers}) {
            a.findViewById(button).performClick();
        }
        assertTrue(read("buerger_bus_fahrer.csv").contains("Zander;Eva;"));
        assertTrue(read("buerger_bus_haltestellen.csv").contains("Markt;51.5;7.25;1"));
        // a route's stops in route order
        assertTrue(read("buerger_bus_routen.csv").startsWith("===;Linie 1;01;;===\nMarkt;08:00;09:00;10:00;11:00\n"
                + "Markt;12:00;;;\nBahnhof;08:15;;;\n"));
        assertTrue(read("buerger_bus_audio.csv").contains("Linie 1;Markt;08:00;markt.mp3"));
        assertTrue(read("buerger_bus_bedarfshalte.csv").contains("Linie 1;Bahnhof;08:15;1"));
        assertTrue(read("buerger_bus_routen_preise.csv").contains("Linie 2;Kind"));
        assertTrue(read("buerger_bus_zonenmatrix.csv").contains("Nord;Sued;2;1;Normal"));
        assertTrue(read("buerger_bus_zone_haltestelle.csv").contains("Bahnhof;Sued"));

        DriverDbAdapter drivers = new DriverDbAdapter(app).open();
        // The PIN is hashed with the scrypt library at N=1024, r=1, p=1 to match the stored
        // format.
        drivers.createDriver("Tom", "Berg", 1, com.lambdaworks.crypto.SCryptUtil.scrypt("1", 1024, 1, 1));
        drivers.close();
        a.findViewById(R.id.buttonExportDrivers).performClick();
        // The file left by the earlier export makes the screen ask before overwriting.
        assertTrue(message().contains("'buerger_bus_fahrer.csv' existiert bereits"));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(read("buerger_bus_fahrer.csv").contains("Berg;Tom;"));

        String[] before = new String[tables.length];
        for (int i = 0; i < tables.length; i++) before[i] = rows(tables[i]);
        // Importing the exported files must report the new driver count and leave every snapshot
        // unchanged.
        assertEquals(" 2 Haltestellen 2 Preise 2 Routen 2 Zonen 3 Fahrer", importAll());
        for (int i = 0; i < tables.length; i++) assertEquals(before[i], rows(tables[i]));
    }

    @Test
    public void theDatabaseIsExportedWithoutTheSerialAndImportedKeepingIt() throws Exception {
        options.updateOption("option_serial", "SERIAL-1");
        DriverDbAdapter drivers = new DriverDbAdapter(app).open();
        drivers.createDriver("Eva", "Zander", 0, "x");
        a.findViewById(R.id.buttonExport).performClick();
        assertEquals("Die Daten wurden erfolgreich exportiert.", answer(AlertDialog.BUTTON_POSITIVE));
        // Opens the exported copy directly with flags 0, read-write.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(card.getRoot() + "/buergerbus_database.db", null, 0);
        android.database.Cursor c = copy.rawQuery("SELECT str_value FROM options WHERE name = 'option_serial'", null);
        c.moveToFirst();
        // The copy holds an empty serial although the live database holds one.
        assertEquals("", c.getString(0));
        c.close();
        copy.close();

        // A driver added after the export must vanish once the copy is imported.
        drivers.createDriver("Max", "Adler", 1, "x");
        drivers.close();
        a.findViewById(R.id.buttonImport).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Die Daten wurden erfolgreich überschrieben.", message());
        assertEquals("Eva", rows("SELECT firstname FROM driver"));
        // The imported database replaces the driver table, yet the serial of the running database
        // is kept.
        assertEquals("SERIAL-1", rows("SELECT str_value FROM options WHERE name = 'option_serial'"));
    }

    @Test
    public void logExportWritesTheCrashLogHeaderOnTheCard() throws Exception {
        a.findViewById(R.id.buttonExportLogs).performClick();
        // The log file starts with a stack-trace header even when no crash has happened.
        assertTrue(read("buerger_bus_crash_log.txt").startsWith("------- Stack Trace: \n"));
    }

    @Test
    public void theSettingsPasswordIsSetChangedAndRemoved() throws Exception {
                // Groups of four: new password, repetition, expected dialog message, then the
                // literal password stored afterwards. A mismatch keeps the previous one, and two
                // empty fields store an empty string.
                String[] steps = {"geheim", "geheim", "Das Password 'geheim' wurde gesetzt.", "geheim",
                "neu", "neu", "Das Password 'neu' wurde gesetzt.", "neu",
                "neu", "anders", "Das Password 'neu' und 'anders' stimmen nicht überein.", "neu",
                "", "", "Das Password wurde entfernt.", ""};
        for (int i = 0; i < steps.length; i += 4) {
            ((EditText) a.findViewById(R.id.editTextNewPassword)).setText(steps[i]);
            ((EditText) a.findViewById(R.id.editTextNewPasswordAgain)).setText(steps[i + 1]);
            a.findViewById(R.id.buttonChangePassword).performClick();
            assertEquals(steps[i + 2], answer(AlertDialog.BUTTON_POSITIVE));
            assertEquals(steps[i + 3], rows("SELECT literalpassword FROM password"));
        }
    }

    @Test
    public void optionsAreStoredAndTheServerAndSerialScreensOpen() throws Exception {
        // The extra external directory is registered before the screen is rebuilt, so its spinner
        // lists it.
        File second = ShadowEnvironment.addExternalDir(card.getRoot() + "/second");
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(GeneralSettingsActivity.class).setup();
        a = controller.get();
        idle();
        ((EditText) a.findViewById(R.id.font_size_driver)).setText("33");
        ((EditText) a.findViewById(R.id.font_size_button)).setText("44");
        ((EditText) a.findViewById(R.id.et_bus_number)).setText("7");
        ((SeekBar) a.findViewById(R.id.seekBarRouteOverviewDisplaySize)).setProgress(3);
        ((Spinner) a.findViewById(R.id.sp_bus_type)).setSelection(1);
        Spinner cards = a.findViewById(R.id.spinnerExtSdcardPath);
        String path = null;
        for (int i = 0; i < cards.getCount(); i++) {
            // The last entry other than the card root is selected, and its path is what must be
            // stored.
            if (!cards.getItemAtPosition(i).equals(card.getRoot().getPath())) {
                cards.setSelection(i);
                path = cards.getItemAtPosition(i).toString();
            }
        }
        int[] boxes = {R.id.ask_refuel_cost_checkBox, R.id.checkBoxAskPin, R.id.ask_mileage_checkBox, R.id.cb_import_zones_both_directions,
                R.id.cb_on_demand_stops_show_only_route, R.id.cb_show_all_on_demand_stops_in_route_overview,
                R.id.cb_all_on_demand_stops_mandatory_in_route_overview};
        // One click toggles each box. The stored values below show the zone-matrix-both-directions
        // box starting on, ending at 0; the on-demand show-only-route and show-all boxes also end
        // at 0. The others end at 1.
        for (int box : boxes) a.findViewById(box).performClick();
        // Options are stored on pause; idling lets that finish before reading them.
        controller.pause();
        idle();
        String[] names = {"text_size_driver_name", "text_size_cash_button", "option_bus_number", "route_overview_display_size",
                "option_bus_type", "ask_refuel_cost", "ask_pin", "option_ask_mileage", "option_import_zone_matrix_both_directions",
                "option_on_demand_stops_show_only_route", "option_show_all_on_demand_stops_in_route_overview",
                "option_all_on_demand_stops_mandatory_in_route_overview", "path_ext_sdcard"};
        StringBuilder stored = new StringBuilder();
        // ifnull takes the integer value when set and otherwise the string value.
        for (String name : names) stored.append(rows("SELECT ifnull(int_value, str_value) FROM options WHERE name = '" + name + "'")).append(' ');
        assertEquals("33 44 7 3 1 1 1 1 0 0 0 1 " + path + " ", stored.toString());
        assertTrue(new File(path).isDirectory());

        a.findViewById(R.id.btn_network_settings).performClick();
        assertEquals(NetworkSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.show_serial).performClick();
        assertEquals(EnterSerialNumberActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
