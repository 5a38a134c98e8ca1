/*
 * Checks the CSV rows that CashRegisterFileOperations appends during a trip, with ExternalSDCard
 * pointed at a temporary folder that acts as the card. Each write lands both on the card and on
 * primary external storage. read asserts the two copies match, then masks today's date and the
 * times so the expected text stays fixed. The tests cover statistics rows, reading back one
 * driver's tickets for today, get-out and in/out counts, protocol rows, a copy that cannot be
 * written, and trial mode, whose static flag is reset after each test.
 */
package com.android.BuergerBus.fileOperations;

import static org.junit.Assert.*;

import android.os.Environment;

import com.android.BuergerBus.fileOperations.elements.CashRegisterElement;
import com.android.BuergerBus.util.ExternalSDCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The rows a trip leaves behind: statistics, protocol and get-out counts, each
 * appended on the card and on the primary external storage (ExternalSDCard.getOutputPaths).
 */
@RunWith(RobolectricTestRunner.class)
public class TripFilesTest {

    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private final Date now = new Date();
    /**
     * Today's date in the same format the rows use, so read can replace it with D.
     */
    private final String day = new SimpleDateFormat("dd.MM.yyyy").format(now);

    @Before
    public void setCard() {
        ExternalSDCard.setRemovableSDCardPath(card.getRoot().getPath());
    }

    @After
    public void noTrial() {
        // The trial flag is static; resetting it keeps a trial run from silencing the writes of
        // later tests.
        CashRegisterFileOperations.setTrial(false);
    }

    /** The card file with today's date as D and every time of day as T. */
    private String read(String name) throws IOException {
        File onCard = new File(card.getRoot(), name);
        String content = new String(Files.readAllBytes(onCard.toPath()), StandardCharsets.UTF_8);
        File primary = new File(Environment.getExternalStorageDirectory(), name);
        assertEquals(content, new String(Files.readAllBytes(primary.toPath()), StandardCharsets.UTF_8));
        // Only times with seconds become T, so departure times such as "08:00" stay readable in
        // the expected text.
        return content.replace(day, "D").replaceAll("\\d\\d:\\d\\d:\\d\\d", "T");
    }

    @Test
    public void statisticsHoldTheTripAndTodaysTicketsOfTheDriver() throws IOException {
        // The trailing 3 passed to each write appears as a column in every row of the files.
        CashRegisterFileOperations.writeRouteStarted("Linie 1", now, "Max Adler", 3);
        CashRegisterElement storno = new CashRegisterElement("Max Adler", now, "Kind", 1.0, "Markt", "08:00", true);
        storno.setCancelled(true);
        CashRegisterFileOperations.writeCashRegisterElements(Arrays.asList(
                new CashRegisterElement("Max Adler", now, "Einzel", 2.5, "Markt", "08:00", true, 1, "Bahnhof"),
                new CashRegisterElement("Max Adler", now, "Gepaeck", 3.0, "Markt", "", false),
                storno,
                new CashRegisterElement("Eva Zander", now, "Einzel", 2.5, "Markt", "08:00")), 3);
        CashRegisterFileOperations.writeRouteStopped("Linie 1", now, "Max Adler", 3);
        // The baggage ticket prints 3.0 as "3" with flag 0. The cancelled ticket gets the "STORNO
        // " prefix and a value of 0. Elements built without that boolean argument show 1.
        assertEquals("Route gestartet (Fahrer: Max Adler);Linie 1;D;T;;;;3\n"
                + "Max Adler;Markt;D;T;Einzel;2.5;08:00;3;1;Bahnhof\n"
                + "Max Adler;Markt;D;T;Gepaeck;3;;3;0;\n"
                + "Max Adler;Markt;D;T;STORNO Kind;0;08:00;3;1;\n"
                + "Eva Zander;Markt;D;T;Einzel;2.5;08:00;3;1;\n"
                + "Route beendet (Fahrer: Max Adler);Linie 1;D;T;;;;3\n",
                read(CashRegisterFileOperations.STAT_FILE_NAME));

        // Three of the four tickets belong to the asked driver; the other driver's ticket and the
        // route start and stop rows are not returned.
        List<CashRegisterElement> mine = CashRegisterFileOperations.readTodaysCashRegisterElementsWithDriver("Max Adler");
        assertEquals(3, mine.size());
        assertEquals("Einzel 2.5", mine.get(0).toString());
        assertEquals("Markt", mine.get(0).getStartBusStopName());
        assertFalse(mine.get(1).isCountInStats());
        assertTrue(mine.get(2).isCancelled());
        assertEquals(0.0, mine.get(2).getOperationValue(), 0);

        CashRegisterFileOperations.writeAmountGotOut(2, "Bahnhof", now, "Max Adler", 3);
        CashRegisterFileOperations.writeAmountGotInOut(4, "Markt", now, "Max Adler", "Einstieg", 3);
        // The two count files use different column orders: the get-out file starts with the stop,
        // the in/out file with the direction word.
        assertEquals("Bahnhof;2;D;T;Max Adler;3\n", read(CashRegisterFileOperations.AMOUNT_FILE_NAME));
        assertEquals("Einstieg;Markt;4;D;T;Max Adler;3\n", read(CashRegisterFileOperations.AMOUNT_IN_OUT_FILE_NAME));
        // The protocol file was not written in this test, so only the three written names are
        // listed.
        assertEquals(Arrays.asList(CashRegisterFileOperations.STAT_FILE_NAME, CashRegisterFileOperations.AMOUNT_FILE_NAME,
                CashRegisterFileOperations.AMOUNT_IN_OUT_FILE_NAME), StatisticsFileOperations.getExistingFiles());
    }

    @Test
    public void protocolHoldsArrivalsAndDeparturesAndTrialWritesNothing() throws IOException {
        CashRegisterFileOperations.writeArrivedAtStop("Markt", now, 3);
        CashRegisterFileOperations.writeDepartedAtStop("Markt", now, "08:00", 3);
        assertEquals("angekommen;Markt;D;T;;3\nabgefahren;Markt;D;T;08:00;3\n",
                read(CashRegisterFileOperations.PROTOCOL_FILE_NAME));

        // a copy that cannot be written does not keep the row from the other one
        List<String> paths = ExternalSDCard.getOutputPaths();
        // A directory with the file's name makes appending to that copy fail.
        assertTrue(new File(paths.get(0), CashRegisterFileOperations.AMOUNT_FILE_NAME).mkdir());
        CashRegisterFileOperations.writeAmountGotOut(2, "Bahnhof", now, "Max Adler", 3);
        // The row still reaches the other output path.
        assertTrue(new File(paths.get(1), CashRegisterFileOperations.AMOUNT_FILE_NAME).isFile());

        CashRegisterFileOperations.setTrial(true);
        CashRegisterFileOperations.writeArrivedAtStop("Bahnhof", now, 3);
        CashRegisterFileOperations.writeRouteStarted("Linie 1", now, "Max Adler", 3);
        // Still only the two earlier rows: in trial mode the arrival at Bahnhof was not appended.
        assertEquals(2, read(CashRegisterFileOperations.PROTOCOL_FILE_NAME).split("\n").length);
        // The route start in trial mode did not create the statistics file either.
        assertFalse(new File(card.getRoot(), CashRegisterFileOperations.STAT_FILE_NAME).exists());
        assertTrue(CashRegisterFileOperations.readTodaysCashRegisterElementsWithDriver("Max Adler").isEmpty());
    }
}
