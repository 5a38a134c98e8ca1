/*
 * Drives the zone matrix settings screen under Robolectric, with the app's storage on a temporary
 * card folder, and reads back what reaches the zonematrix table through an SQL join. The single
 * test first adds two rows and leaves with the back button. It then reopens the screen, edits one
 * row, deletes both directions of another pair and leaves a blank row, this time leaving with
 * onBackPressed. The expected strings show that each entered pair is stored in both directions and
 * that an empty tariff cell stores no tariff.
 */
package com.android.BuergerBus.activities.settings;

import static com.android.BuergerBus.activities.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.android.BuergerBus.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZoneMatrixSettingsActivityTest {

    /**
     * The LEFT JOIN keeps rows without a tariff, which then show the tariff name as null. Ordering
     * by the two zone names puts both directions of a pair in a fixed order in the expected
     * string.
     */
    private static final String MATRIX = "SELECT z1.name, z2.name, distance, prio, t.name FROM zonematrix m"
            + " JOIN zone z1 ON z1._id = m.zone1 JOIN zone z2 ON z2._id = m.zone2 LEFT JOIN tariff t ON t._id = m.tariff ORDER BY 1, 2";

    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    /**
     * Sets the EditText cells of one table row from the leftmost cell on. Cells past the given
     * values keep their text, so three values change only the zones and the distance.
     */
    private static void fill(TableLayout table, int row, String... cells) {
        for (int i = 0; i < cells.length; i++) ((EditText) ((TableRow) table.getChildAt(row)).getChildAt(i)).setText(cells[i]);
    }

    @Test
    public void addedRowsAreSavedInBothDirectionsOnBack() throws Exception {
        launch(card.getRoot());
        ZoneMatrixSettingsActivity a = Robolectric.buildActivity(ZoneMatrixSettingsActivity.class).setup().get();
        TableLayout table = a.findViewById(R.id.tl_zone_matrix);
        // A fresh screen shows the header plus one empty row; after the add click, rows 1 and 2
        // are the ones filled.
        assertEquals(2, table.getChildCount());
        a.findViewById(R.id.btn_zms_add_row).performClick();
        fill(table, 1, "1", "2", "3", "1", "Normal");
        fill(table, 2, "2", "3", "5", "2", "");
        a.findViewById(R.id.btn_zms_back).performClick();
        assertTrue(a.isFinishing());
        // Two entered rows give four stored rows: 1-2 is also saved as 2-1 and 2-3 as 3-2, and the
        // empty tariff of 2-3 reads back as null.
        assertEquals("1|2|3|1|Normal\n2|1|3|1|Normal\n2|3|5|2|null\n3|2|5|2|null", rows(MATRIX));

        // Shown again on the next visit; a changed value is saved over the old one.
        a = Robolectric.buildActivity(ZoneMatrixSettingsActivity.class).setup().get();
        table = a.findViewById(R.id.tl_zone_matrix);
        // The header plus the four stored rows, one per direction.
        assertEquals(5, table.getChildCount());
        List<View> deleteButtons = new ArrayList<>();
        for (int row = 1; row < 5; row++) {
            TableRow cells = (TableRow) table.getChildAt(row);
            // Joins the two zone cells, so "23" means zone 2 to zone 3 and "32" its reverse.
            String zones = ((EditText) cells.getChildAt(0)).getText() + "" + ((EditText) cells.getChildAt(1)).getText();
            if (zones.equals("23"))
                fill(table, row, "2", "3", "7");
            if (zones.equals("12") || zones.equals("21"))
                deleteButtons.add(cells.getChildAt(5));
        }
        for (View delete : deleteButtons) delete.performClick();    // both directions of 1-2 go
        a.findViewById(R.id.btn_zms_add_row).performClick();    // left blank: no zone without a name
        a.onBackPressed();
        // The edited 2-3 row now has distance 7 while 3-2 keeps 5, so an edit changes only the
        // direction it was typed in. Both 1-2 rows are gone, and the blank row adds nothing.
        assertEquals("2|3|7|2|null\n3|2|5|2|null", rows(MATRIX));
    }
}
