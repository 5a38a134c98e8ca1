/*
 * Fills the refuelling form twice and checks both the file it writes and the statistics screen it
 * opens. The first save uses default options, where the cost field is hidden. After bus type 1 and
 * ask_refuel_cost are set, a rebuilt screen labels the volume in kWh, shows the cost field and
 * refuses to save without a cost. The saved lines are then listed by
 * RefuelingStopsStatisticsActivity, which uses the kWh label as well.
 */
package com.android.BuergerBus.activities;

import static com.android.BuergerBus.activities.TripTestSupport.started;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.fileOperations.RefuelingStopFileOperations;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefuelingStopActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RefuelingStopActivity screen;

    /**
     * Types mileage, volume and cost into the form and presses save; the fields of the current
     * screen are used.
     */
    private void save(String mileage, String volume, String cost) {
        ((EditText) screen.findViewById(R.id.mileageEditText)).setText(mileage);
        ((EditText) screen.findViewById(R.id.volumeEditText)).setText(volume);
        ((EditText) screen.findViewById(R.id.costEditText)).setText(cost);
        screen.findViewById(R.id.btn_saveButton).performClick();
    }

    @Test
    public void litresWithoutCostThenKwhWithCostAndTheListShowsThem() throws Exception {
        TripTestSupport trip = new TripTestSupport(tmp);
        screen = Robolectric.buildActivity(RefuelingStopActivity.class, new Intent().putExtra("driver_id", trip.driver)).setup().get();
        // With default options the cost field is hidden, so an empty cost is accepted.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.costEditText).getVisibility());
        save("12000", "40", "");
        // A successful save clears the mileage field.
        assertEquals("", ((EditText) screen.findViewById(R.id.mileageEditText)).getText().toString());

        trip.options.updateOption("option_bus_type", 1);
        trip.options.updateOption("ask_refuel_cost", 1);
        // Options changed above are read when the screen is created, so a new instance is built.
        screen = Robolectric.buildActivity(RefuelingStopActivity.class, new Intent().putExtra("driver_id", trip.driver)).setup().get();
        assertEquals(screen.getString(R.string.volume_kwh), ((TextView) screen.findViewById(R.id.tv_volume)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.costEditText).getVisibility());
        save("12500", "50", "");
        // Once a cost is required, saving with an empty cost shows the "Speichern fehlgeschlagen"
        // dialog and writes no line.
        assertEquals("Speichern fehlgeschlagen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        save("12500", "50", "70.5");
        // One line per successful save, and the rejected save adds none; the last field follows
        // option_bus_type, 0 then 1. replace(',', '.') keeps the check from depending on a decimal
        // comma in the written numbers.
        assertEquals("D;T;0.00;40.00;12000;0.00;7;0\nD;T;10.00;50.00;12500;70.50;7;1\n",
                trip.read(RefuelingStopFileOperations.FILE_NAME).replace(',', '.'));

        screen.findViewById(R.id.list_refuel_stops_btn).performClick();
        // Builds the statistics screen from the intent the list button started.
        RefuelingStopsStatisticsActivity list = Robolectric.buildActivity(RefuelingStopsStatisticsActivity.class,
                started(screen, RefuelingStopsStatisticsActivity.class)).setup().get();
        assertEquals(list.getString(R.string.kwh_per_hundred_km), ((TextView) list.findViewById(R.id.tv_liters_per_hundred)).getText().toString());
        GridView grid = list.findViewById(R.id.statsGrid);
        // The grid for the two saved stops has 10 cells, and cell 8 holds the second stop's
        // mileage, 12500.
        assertEquals(10, grid.getAdapter().getCount());
        assertEquals("12500", ((TextView) grid.getAdapter().getView(8, null, grid)).getText().toString());
    }
}
