/*
 * Tests StornoActivity as the standard register at Kirche opens it. The history of one Einzel sale
 * is given as Gson JSON and is tied to the booked on-demand stop at Kirche. The first tap on the
 * sale prints a storno ticket, removes one passenger and unbooks the stop, and a second tap
 * restores both without printing. A cancellation survives recreating the screen, and back returns
 * the history with the sale marked cancelled and RESULT_OK.
 */
package com.android.BuergerBus.activities.cashRegister;

import static com.android.BuergerBus.activities.TripTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.activities.TripTestSupport;
import com.android.BuergerBus.db.adapter.TmpOnDemandStopDbAdapter;
import com.android.BuergerBus.fileOperations.elements.CashRegisterElement;
import com.android.BuergerBus.util.PassengerUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StornoActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tapCancelsWithAStornoTicketAndUnbooksTheStopAndTapAgainRestores() throws Exception {
        TripTestSupport trip = new TripTestSupport(tmp);
        // The storno flag is true, so cancelling this price prints a storno ticket.
        trip.price("Einzel", 2.5f, 1, true, false, true, 1, -1, false);
        // opened as the register at Kirche opens it, with a sale in its history
        StandardCashRegisterActivity register = Robolectric.buildActivity(StandardCashRegisterActivity.class,
                trip.registerIntent(1)).setup().get();
        // The test reuses the intent the register starts and only replaces its history extra.
        register.findViewById(R.id.btn_storno).performClick();
        TmpOnDemandStopDbAdapter bookings = new TmpOnDemandStopDbAdapter(trip.app).open();
        // Books the stop and adds a passenger, giving the cancellation a booking and a count to
        // undo.
        bookings.bookOnTablet(trip.stops[1]);
        PassengerUtil.getInstance().plusPassenger();
        long passengers = PassengerUtil.getInstance().getNumPassengers();
        Gson gson = new Gson();
        // The sale refers to stops[1], the stop just booked, which is how cancelling it can unbook
        // that stop.
        String history = gson.toJson(Collections.singletonList(new CashRegisterElement("Max Adler", new Date(), "Einzel",
                2.5, "Kirche", "08:10:00", true, 1, "Ende", "08:30", trip.stops[1], -1)));
        ActivityController<StornoActivity> screen = Robolectric.buildActivity(StornoActivity.class,
                started(register, StornoActivity.class).putExtra(StornoActivity.CHECKOUT_HISTORY, history)).setup();
        StornoActivity storno = screen.get();
        ListView list = storno.findViewById(R.id.lv_storno_checkout_history);

        // First tap cancels the sale.
        list.performItemClick(null, 0, 0);
        String printed = trip.printed();
        assertTrue(printed.contains("Einzel STORNO") && printed.contains("Einstieg: \tKirche"));
        assertEquals(passengers - 1, PassengerUtil.getInstance().getNumPassengers());
        assertFalse(bookings.exists(trip.stops[1]));
        // Second tap restores the sale without printing anything and books the stop again.
        list.performItemClick(null, 0, 0);
        assertEquals("", trip.printed());
        assertEquals(passengers, PassengerUtil.getInstance().getNumPassengers());
        assertTrue(bookings.exists(trip.stops[1]));

        list.performItemClick(null, 0, 0);
        // Cancels once more, then recreates the activity as a rotation would; the cancelled state
        // has to survive it.
        storno = screen.recreate().get();    // turned: the cancellation stays
        storno.findViewById(R.id.btn_back).performClick();
        // The list type is passed as a TypeToken because a plain List class would not give Gson
        // the element type.
        List<CashRegisterElement> back = gson.fromJson(shadowOf(storno).getResultIntent()
                .getStringExtra(StornoActivity.CHECKOUT_HISTORY), new TypeToken<List<CashRegisterElement>>() {}.getType());
        assertTrue(back.get(0).isCancelled());
        assertEquals(Activity.RESULT_OK, shadowOf(storno).getResultCode());
    }
}
