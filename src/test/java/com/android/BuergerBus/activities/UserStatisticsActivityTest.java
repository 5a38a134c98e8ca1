package com.android.BuergerBus.activities;

import static com.android.BuergerBus.activities.TripTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.fileOperations.CashRegisterFileOperations;
import com.android.BuergerBus.fileOperations.elements.CashRegisterElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UserStatisticsActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsAndPrintsTheDriversDayAndOpensRefuelling() throws Exception {
        TripTestSupport trip = new TripTestSupport(tmp);
        trip.options.updateOption("use_ticket_printer", 1);
        Date now = new Date();
        CashRegisterFileOperations.writeCashRegisterElements(Arrays.asList(
                new CashRegisterElement("Max Adler", now, "Einzel", 2.5, "Markt", "08:00"),
                new CashRegisterElement("Max Adler", now, "Einzel", 2.5, "Kirche", "08:10"),
                new CashRegisterElement("Max Adler", now, "Tageskarte", 6, "Markt", "08:00"),
                new CashRegisterElement("Eva Zander", now, "Einzel", 2.5, "Markt", "08:00")), 7);
        UserStatisticsActivity screen = Robolectric.buildActivity(UserStatisticsActivity.class,
                new Intent().putExtra("driver_id", trip.driver)).setup().get();
        assertEquals("Statistiken für Max Adler", ((TextView) screen.findViewById(R.id.statsTitleTextView)).getText().toString());
        assertEquals("3", ((TextView) screen.findViewById(R.id.statsAmountTextView)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.statsIncomeTextView)).getText().toString().matches(".*11[.,]00.*"));
        TableLayout grid = screen.findViewById(R.id.statsGrid);
        assertEquals(1 + 2, grid.getChildCount()); // the header and a row per ticket type

        assertEquals(View.VISIBLE, screen.findViewById(R.id.print_stats_button).getVisibility());
        screen.findViewById(R.id.print_stats_button).performClick();
        String printed = trip.printed();
        assertTrue(printed.contains("Fahrer: Max Adler") && printed.matches("(?s).*Einzel +2 .*Tageskarte +1 .*"));
        assertTrue(printed.matches("(?s).*Einnahmen gesamt: +11[.,]00\n.*"));
        // the mPOP opens its drawer after the statistics
        trip.options.updateOption("option_printer_type", "STAR_MPOP");
        trip.options.updateOption("option_printer_device_name", "BT:Star Micronics");
        screen.findViewById(R.id.print_stats_button).performClick();
        assertTrue(trip.printed().endsWith("\u0007"));
        screen.findViewById(R.id.refuel_button).performClick();
        assertEquals(trip.driver, started(screen, RefuelingStopActivity.class).getLongExtra("driver_id", -1));
    }
}
