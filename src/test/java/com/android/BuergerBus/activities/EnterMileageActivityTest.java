/*
 * Opens the mileage screen for a driver set up by TripTestSupport. It shows that text which is not
 * a plain number starts nothing, and that a number is passed to route selection as START_MILEAGE
 * along with the driver id and the first route type. When route selection returns RESULT_LOGOUT,
 * the mileage screen finishes.
 */
package com.android.BuergerBus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.android.BuergerBus.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnterMileageActivityTest {

    /**
     * Gives TripTestSupport a fresh directory for each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aNumberGoesOnToRouteSelectionWithMileageAndRouteType() throws Exception {
        TripTestSupport trip = new TripTestSupport(tmp);
        EnterMileageActivity screen = Robolectric.buildActivity(EnterMileageActivity.class,
                new Intent().putExtra("driver_id", trip.driver)).setup().get();
        EditText mileage = screen.findViewById(R.id.et_mileage);
        // "12 km" is not a plain number, so pressing next starts no activity.
        mileage.setText("12 km");
        screen.findViewById(R.id.btn_next).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());

        mileage.setText("12000");
        screen.findViewById(R.id.btn_next).performClick();
        // started returns the intent of the activity the screen launched and checks that it
        // targets SelectRouteActivity.
        Intent next = TripTestSupport.started(screen, SelectRouteActivity.class);
        assertEquals(trip.driver, next.getLongExtra("driver_id", -1));
        assertEquals(12000, next.getLongExtra("START_MILEAGE", 0));
        // With no route type chosen, the first entry of the route types array is sent.
        assertEquals(screen.getResources().getStringArray(R.array.route_types_array)[0], next.getStringExtra("ROUTE_TYPE"));
        // Feeding RESULT_LOGOUT back as the route selection result makes the mileage screen finish
        // too.
        shadowOf(screen).receiveResult(next, RouteOverviewActivity.RESULT_LOGOUT, null);
        assertTrue(screen.isFinishing());
    }
}
