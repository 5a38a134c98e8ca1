package com.android.BuergerBus.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.BuergerBus.TicketPrinter.printer.PrinterType;
import com.android.BuergerBus.db.adapter.BusStopDbAdapter;
import com.android.BuergerBus.db.adapter.DriverDbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.db.adapter.PriceDbAdapter;
import com.android.BuergerBus.db.adapter.RouteDbAdapter;
import com.android.BuergerBus.db.adapter.StopDbAdapter;
import com.android.BuergerBus.util.ExternalSDCard;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A trip as the app sets it up: the launcher creates the database and the default options, the
 * card and the printer port (StarIO stand-in) are temporary folders, and driver Max Adler drives
 * route "Linie 1" (every day) over Markt 8:00, Kirche 8:10 (on demand), Bahnhof 8:20 (mandatory
 * stop) and Ende 8:30, about 1.1 km apart, with bus number 7.
 */
public final class TripTestSupport {

    public final Application app = RuntimeEnvironment.getApplication();
    public final File card;
    private final File ports;
    private final PausedExecutorService background = new PausedExecutorService();
    public final OptionsDbAdapter options;
    public final long driver;
    public final long route;
    /** Bus stops and the route's stops, in route order: Markt, Kirche, Bahnhof, Ende. */
    public final long[] busStops = new long[4];
    public final long[] stops = new long[4];
    public static final String[] NAMES = {"Markt", "Kirche", "Bahnhof", "Ende"};

    public TripTestSupport(TemporaryFolder tmp) throws IOException {
        card = tmp.newFolder("card");
        ports = tmp.newFolder("ports");
        System.setProperty("starioport.dir", ports.getPath());
        ShadowPausedAsyncTask.overrideExecutor(background);
        Activity launcher = Robolectric.buildActivity(BuergerBusActivity.class).create().get();
        while (shadowOf(launcher).getNextStartedActivity() != null) {
            // drops the serial screen the launcher asks for
        }
        options = new OptionsDbAdapter(app).open();
        options.updateOption("path_ext_sdcard", card.getPath());
        ExternalSDCard.setRemovableSDCardPath(card.getPath());
        options.updateOption("option_bus_number", 7);
        options.updateOption("option_printer_type", PrinterType.STAR_MICRONICS_MINI_58MM.name());
        options.updateOption("print_logo", 0);
        DriverDbAdapter drivers = new DriverDbAdapter(app).open();
        driver = drivers.createDriver("Max", "Adler", 1, "0000");
        drivers.close();
        RouteDbAdapter routes = new RouteDbAdapter(app).open();
        route = routes.createRoute("Linie 1", true, true, true, true, true, true, true);
        routes.close();
        BusStopDbAdapter busStopDb = new BusStopDbAdapter(app).open();
        StopDbAdapter stopDb = new StopDbAdapter(app).open();
        for (int i = 0; i < 4; i++) {
            busStops[i] = busStopDb.createBusStop(NAMES[i], 51f + i / 100f, 7f, i == 2);
            stops[i] = stopDb.createStop(8, 10 * i, route, busStops[i], "", i == 1 ? 1 : 0);
        }
        busStopDb.close();
        stopDb.close();
    }

    /** Adds a price at the next position: print count, count in stats, open drawer, print storno. */
    public long price(String name, float value, int print, boolean count, boolean drawer, boolean storno,
                      int zoneDistance, long tariff, boolean instantly) {
        PriceDbAdapter prices = new PriceDbAdapter(app).open();
        long id = prices.createPrice(name, value, prices.nextPos(), print, 0xff3366cc, count ? 1 : 0, drawer ? 1 : 0,
                storno ? 1 : 0, zoneDistance, tariff, instantly ? 1 : 0, "SINGLE");
        prices.close();
        return id;
    }

    /** The extras the route overview gives a register, at the given stop of the trip. */
    public Intent registerIntent(int stop) {
        return new Intent().putExtra("driver_id", driver).putExtra("route_id", route)
                .putExtra("busstop_id", busStops[stop]).putExtra("stop_id", stops[stop])
                .putExtra("busstopname", NAMES[stop]).putExtra("scheduled_departure_time", "08:00:00")
                .putExtra("mPrintTickets", options.getBooleanOption("use_ticket_printer"));
    }

    /** Runs the queued print tasks and what they post to the main thread. */
    public void runTasks() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the printer port received since the last call (Latin-1), or "" if nothing. */
    public String printed() throws IOException {
        runTasks();
        File file = new File(ports, "BT_Star_Micronics.bin");
        if (!file.exists()) {
            return "";
        }
        String out = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        file.delete();
        return out;
    }

    /** A card file as written ("" if there is none). */
    public String readRaw(String name) throws IOException {
        File file = new File(card, name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** A card file with today's date as D and each time of day as T ("" if there is none). */
    public String read(String name) throws IOException {
        return readRaw(name).replace(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), "D")
                .replaceAll("\\d\\d:\\d\\d:\\d\\d", "T");
    }

    /** Clicks a button of the newest dialog and lets the main thread run. */
    public static AlertDialog click(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    public static final int YES = DialogInterface.BUTTON_POSITIVE;

    /** The screen the activity started last, checked by class. */
    public static Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
