/*
 * Tests the printer settings screen under Robolectric. setUp writes the printer options as the
 * launcher creates them, points the card at a temporary folder and sets a system property naming
 * one port. It also routes AsyncTask work onto a paused executor, so the test decides when the
 * printer search runs. The test checks that the logo option is switched off when no logo is found,
 * that the print-tickets box is stored, and that touching the printer list finds that single port.
 * It also checks that picking a printer type stores the type and port together as the printer.
 */
package com.android.BuergerBus.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.android.BuergerBus.R;
import com.android.BuergerBus.TicketPrinter.printer.Printer;
import com.android.BuergerBus.TicketPrinter.printer.PrinterType;
import com.android.BuergerBus.db.adapter.DbAdapter;
import com.android.BuergerBus.db.adapter.OptionsDbAdapter;
import com.android.BuergerBus.util.ExternalSDCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsActivityTest {

    /**
     * The one port the printer list is expected to hold after the search.
     */
    private static final String PORT = PrinterType.Constants.STAR_MICRONICS;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Work handed to AsyncTask waits here until runAll, so the search can be run at a chosen
     * point.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private OptionsDbAdapter options;

    @Before
    public void setUp() throws Exception {
        // The card is an empty temporary folder, so no logo file is found on it.
        ExternalSDCard.setRemovableSDCardPath(tmp.getRoot().getPath());
        // The search result is checked against this single port, so the property names exactly
        // PORT.
        System.setProperty("starioport.ports", PORT);
        // The executor must be in place before the activity is built, or its tasks would not be
        // held back.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Opening DbAdapter once creates the database before the options adapter writes to it.
        new DbAdapter(RuntimeEnvironment.getApplication()).open().close();
        options = new OptionsDbAdapter(RuntimeEnvironment.getApplication()).open();
        // the printer options as the launcher creates them
        options.createOption("use_ticket_printer", 0);
        options.createOption("text_last_line", "www.ticket-app.example");
        options.createOption("print_advert", 0);
        options.createOption("print_logo", 1);
        // Starts with no printer type and an empty device name, so any stored printer comes from
        // the screen.
        options.createOption("option_printer_type", PrinterType.NOT_SELECTED.name());
        options.createOption("option_printer_device_name", "");
    }

    @After
    public void tearDown() {
        // The property is global to the JVM, so it is cleared to keep it out of other tests.
        System.clearProperty("starioport.ports");
        options.close();
    }

    @Test
    public void searchesForPrintersAndChoosesAPrinterType() {
        PrinterSettingsActivity activity = Robolectric.buildActivity(PrinterSettingsActivity.class).setup().get();
        // there is no ticket_logo.jpg on the card: the logo box is refused and the option switched off
        assertEquals(false, options.getBooleanOption("print_logo"));
        ((CheckBox) activity.findViewById(R.id.check_box_print_tickets)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The checkbox is stored as the option only once the main looper has run.
        assertEquals(true, options.getBooleanOption("use_ticket_printer"));

        // touching the printer list searches; the one configured port is listed and chosen
        Spinner printers = activity.findViewById(R.id.spPrinters);
        long now = SystemClock.uptimeMillis();
        // A touch with equal down and event time is enough to start a search, which stays queued
        // on the paused executor.
        printers.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Runs the background part of the search; the following idle delivers its result to the
        // spinner.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, printers.getCount());
        assertEquals(PORT, printers.getSelectedItem());

        // a Star Micronics port offers the printer types
        Spinner type = activity.findViewById(R.id.spPrinterType);
        assertEquals(View.VISIBLE, type.getVisibility());
        // Spinner position 2 corresponds to the TSP700II 80 mm type.
        type.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The printer is built from the stored type and device name, so both options must have
        // been written.
        Printer printer = options.getPrinter();
        assertEquals(PrinterType.STAR_MICRONICS_TSP700II_80MM, printer.getPrinterType());
        assertEquals(PORT, printer.getDeviceName());
    }
}
