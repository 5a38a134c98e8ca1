package com.android.BuergerBus.TicketPrinter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.android.BuergerBus.TicketPrinter.printer.MPopPrinter;
import com.android.BuergerBus.TicketPrinter.printer.MiniPrinter;
import com.android.BuergerBus.TicketPrinter.printer.Printer;
import com.android.BuergerBus.TicketPrinter.printer.PrinterType;
import com.android.BuergerBus.db.entity.Price;
import com.android.BuergerBus.db.enums.TicketType;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.PrintUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;

/**
 * Print jobs through the app's printing classes to the StarIO stand-in, whose ports write to
 * files in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PausedExecutorService background = new PausedExecutorService();
    private File portDir;

    @Before
    public void setUp() throws Exception {
        portDir = tmp.newFolder("ports");
        System.setProperty("starioport.dir", portDir.getPath());
        ExternalSDCard.setRemovableSDCardPath(tmp.newFolder("card").getPath());
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        System.clearProperty("starioport.dir");
    }

    private void runTasks() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stand-in port of this printer received, as Latin-1 text; the file is then removed. */
    private String printed(Printer printer) throws Exception {
        File file = new File(portDir, printer.getDeviceName().replaceAll("[^A-Za-z0-9._-]", "_") + ".bin");
        String out = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(file.delete());
        return out;
    }

    private static Printer printer(PrinterType type) {
        return type == PrinterType.STAR_MPOP ? new MPopPrinter(type, "BT:STAR mPOP") : new MiniPrinter(type);
    }

    /** A price as the price list stores it; print = how many times the ticket is printable. */
    private static Price price(String name, double value, int print) {
        return new Price(1, name, value, 0, print, 0, true, false, true, 1, -1, false,
                print > 1 ? TicketType.MULTI : TicketType.SINGLE);
    }

    /** As the cash registers do: no advert, no logo, the last line option, the current stop. */
    private String printTicket(Price price, Printer printer, boolean storno) throws Exception {
        new PrintUtil(RuntimeEnvironment.getApplication()).printTicket(price, printer, null, null,
                "Gute Fahrt!", "Rathaus Süd", storno);
        runTasks();
        return printed(printer);
    }

    @Test
    public void printsATicketForAPriceOnEachPrinterType() throws Exception {
        String value = new DecimalFormat("0.00").format(2.5);
        for (PrinterType type : PrinterType.values()) {
            if (type == PrinterType.NOT_SELECTED) {
                continue;
            }
            String out = printTicket(price("Einzelfahrt", 2.5, 1), printer(type), false);
            assertTrue(type.name(), out.matches("(?s).*Einzelfahrt.*" + value + ".*Rathaus.*Gute Fahrt!.*"));
            // the umlaut in the printer's code page: 1252 or 850
            assertTrue(type.name(), out.contains("S\u00fcd") || out.contains("S\u0081d"));
            if (type == PrinterType.STAR_MPOP) {
                // ESC d 3 is the last byte of the job; the code page fix must not drop it
                assertTrue(out.endsWith("\u001bd\u0003"));
            }
        }
    }

    @Test
    public void printsAMultiTicketWithCirclesAboveAndBelow() throws Exception {
        // 9 rides: five circles above the ticket, four below, each an ESC/POS raster image with dots set
        String out = printTicket(price("10er-Karte", 18, 9), printer(PrinterType.STAR_MICRONICS_MINI_58MM), false);
        String raster = "\u001dv0";
        assertTrue(out.indexOf(raster) >= 0 && out.indexOf(raster) < out.indexOf("10er-Karte"));
        int below = out.lastIndexOf(raster);
        assertTrue(below > out.indexOf("Gute Fahrt!"));
        int size = (out.charAt(below + 4) | out.charAt(below + 5) << 8) * (out.charAt(below + 6) | out.charAt(below + 7) << 8);
        assertTrue(!out.substring(below + 8, below + 8 + size).replace("\u0000", "").isEmpty());
    }

    @Test
    public void aLogoReachesThePrinterAsItIs() throws Exception {
        // one row of 16 dots, 11000011 10100100: the bytes of a UTF-8 "ä"
        Bitmap logo = Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 16; x++) {
            logo.setPixel(x, 0, (0xc3a4 & 0x8000 >> x) != 0 ? Color.BLACK : Color.WHITE);
        }
        Printer printer = printer(PrinterType.STAR_MICRONICS_MINI_58MM);
        new PrintUtil(RuntimeEnvironment.getApplication()).printTicket(price("Einzelfahrt", 2.5, 1), printer, null, logo,
                "Gute Fahrt!", "Rathaus", false);
        runTasks();
        assertTrue(printed(printer).contains("\u001dv0\u0000\u0002\u0000\u0001\u0000\u00c3\u00a4"));
    }

    @Test
    public void printsAStornoTicket() throws Exception {
        String out = printTicket(price("Einzelfahrt", 2.5, 1), printer(PrinterType.STAR_MICRONICS_TSP700II_80MM), true);
        assertTrue(out.contains("Einzelfahrt STORNO"));
    }
}
