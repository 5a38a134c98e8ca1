/*
 * Checks each table adapter against the database that DbAdapter creates, with one test per group
 * of tables. The groups are drivers, prices with their tariffs and routes, routes and their
 * weekdays, stops joined to bus stops, tablet bookings of on-demand stops, and the zone matrix
 * import with its views. Adapters are opened per test and closed at the end. Where a state cannot
 * be reached through an adapter, such as an old inserted_at, the test writes SQL straight to the
 * database file.
 */
package com.android.BuergerBus.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.BuergerBus.db.adapter.*;
import com.android.BuergerBus.db.dataStructure.ListCursor;
import com.android.BuergerBus.db.entity.*;
import com.android.BuergerBus.db.enums.TicketType;
import com.android.BuergerBus.fileOperations.elements.ZoneMatrixElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The database "data" as DbAdapter creates it, and the rules of each table adapter. */
@RunWith(RobolectricTestRunner.class)
public class DbAdaptersTest {

    private Context ctx;

    @Before
    public void createDb() {
        ctx = RuntimeEnvironment.getApplication();
        // DbAdapter must open the file first: the other helpers neither create nor migrate.
        new DbAdapter(ctx).open().close();
    }

    @Test
    public void driversAreListedByLastNameAndNamedFirstLast() {
        DriverDbAdapter d = new DriverDbAdapter(ctx).open();
        // createDriver returns the new row id, which the update, full-name and delete calls take.
        long zoe = d.createDriver("Zoe", "Bauer", 0, "pin");
        d.createDriver("Anton", "Zander", 1, "pin");
        long max = d.createDriver("Max", "Adler", 1, "pin");
        assertTrue(d.updateDriver(zoe, "Zoe", "Becker", 0, "pin2"));
        android.database.Cursor c = d.fetchAll();
        StringBuilder names = new StringBuilder();
        // Column 2 is read as the last name. The renamed driver, Bauer to Becker, still sorts
        // between Adler and Zander.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) names.append(c.getString(2)).append(' ');
        c.close();
        assertEquals("Adler Becker Zander ", names.toString());
        assertEquals("Max Adler", d.getFullName(max));
        assertTrue(d.deleteDriver(max));
        // The row is already gone, so the second delete reports false.
        assertFalse(d.deleteDriver(max));
        d.close();
    }

    /**
     * Each price is placed at nextPos, so a, b and c get positions 1, 2 and 3. A tariff of -1
     * stands for no tariff, the value getOrCreateTariff returns for null.
     */
    private static long price(PriceDbAdapter p, String name, long tariff) {
        return p.createPrice(name, 2.5f, p.nextPos(), 1, 0xff00ff00, 1, 0, 1, 2, tariff, 0, TicketType.SINGLE.name());
    }

    @Test
    public void pricesKeepGaplessPositionsAndTheirTariffAndRoutes() {
        PriceDbAdapter p = new PriceDbAdapter(ctx).open();
        TariffDbAdapter t = new TariffDbAdapter(ctx).open();
        RoutePriceDbAdapter rp = new RoutePriceDbAdapter(ctx).open();
        long normal = t.getOrCreateTariff("Normal");
        assertEquals(normal, t.getOrCreateTariff("Normal"));
        assertEquals(-1, t.getOrCreateTariff(null));
        assertEquals("", t.getName(Tariff.NONE.getId()));
        long a = price(p, "A", normal), b = price(p, "B", -1), c = price(p, "C", normal);
        assertTrue(p.deletePrice(b));
        // After b, at position 2, is deleted, c moves up from 3 to 2, and the next free position
        // becomes 3 rather than 4.
        assertEquals(3, p.nextPos());
        Price moved = p.fetchPrice(c);
        assertEquals(2, moved.getPos());
        assertEquals(normal, moved.getTariffId());
        // The int arguments 1, 0 and 1 from the price helper come back as the flags checked here,
        // and 2 as the zone distance.
        assertTrue(moved.isCountInStats() && moved.isPrintStorno() && !moved.isOpenCashDrawer());
        assertEquals(2, moved.getZoneDistance());
        assertEquals(0xff00ff00, moved.getColor());
        // A deleted price id still yields a name: "N/A".
        assertEquals("N/A", p.getPriceName(b));

        rp.createRoutePrices(7, Arrays.asList(b, c));
        rp.createRoutePrices(7, Arrays.asList(a)); // replaces the route's prices
        rp.createRoutePrice(8, c);
        // Route 7 keeps only a from its second call; c, added for route 8, does not show here.
        assertEquals(Arrays.asList(a), rp.fetchPriceIds(7));
        List<Price> ofRoute = p.fetchByRouteIdAsList(7);
        assertEquals(1, ofRoute.size());
        assertEquals("A", ofRoute.get(0).getName());
        assertEquals(TicketType.SINGLE, ofRoute.get(0).getTicketType());
        p.close();
        t.close();
        rp.close();
    }

    @Test
    public void routesKeepTheirWeekdaysAndTodayListsOnlyRoutesServedToday() {
        RouteDbAdapter r = new RouteDbAdapter(ctx).open();
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Monday gives (2 + 5) % 7 = 0 and
        // Sunday gives (1 + 5) % 7 = 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday = 0
        boolean[] only = new boolean[7], others = new boolean[7];
        for (int i = 0; i < 7; i++) {
            only[i] = i == today;
            others[i] = i != today;
        }
        r.createRoute("heute", only[0], only[1], only[2], only[3], only[4], only[5], only[6]);
        long other = r.createRoute("Sonst", others[0], others[1], others[2], others[3], others[4], others[5], others[6]);
        // Binary order would put "Sonst" before "heute", because 'S' sorts before 'h'.
        assertEquals("heute", r.fetchAllAsList().get(0).getName()); // case-insensitive order
        assertTrue(Arrays.equals(others, r.getRouteByName("Sonst").getWeekdays()));
        assertNull(r.getRouteByName("Fehlt"));
        // A missing name gives null for the route and -1 for its row id.
        assertEquals(-1, r.getRowIdByName("Fehlt"));
        android.database.Cursor c = r.fetchAllRoutesForToday();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("heute", c.getString(1));
        c.close();
        // With every weekday set, "Sonst" also runs today, so both routes are listed.
        assertTrue(r.updateRoute(other, "Sonst", true, true, true, true, true, true, true));
        c = r.fetchAllRoutesForToday();
        assertEquals(2, c.getCount());
        c.close();
        r.close();
    }

    @Test
    public void stopsAreJoinedToBusStopsAndOnDemandStopsShowOnlyWhenBooked() {
        BusStopDbAdapter b = new BusStopDbAdapter(ctx).open();
        StopDbAdapter s = new StopDbAdapter(ctx).open();
        TmpOnDemandStopDbAdapter tmp = new TmpOnDemandStopDbAdapter(ctx).open();
        long markt = b.createBusStop("Markt", 51.5f, 7.25f, true);
        long bahnhof = b.createBusStop("Bahnhof", 51.0f, 7.0f, false);
        long frei = b.createBusStop("Feld", 50.0f, 6.0f, false);
        // Stops of route 1 are created out of time order, at 9:05, 8:30 and 8:00; the 8:00 stop of
        // route 2 must not appear in route 1's lists.
        long late = s.createStop(9, 5, 1, markt, "markt.mp3", 0);
        long onDemand = s.createStop(8, 30, 1, bahnhof, "", 1);
        long early = s.createStop(8, 0, 1, markt, "", 0);
        s.createStop(8, 0, 2, bahnhof, "", 0);

        List<StopBusStop> all = s.fetchStopsWithRouteOrderedAsList(1);
        assertEquals(3, all.size());
        // Ordered by time: early at 8:00, then the on-demand stop at 8:30, then late at 9:05.
        assertEquals(early, all.get(0).getStop().getId());
        // The floats 51.5 and 7.25 are exact in binary, so the stored values equal these doubles.
        assertEquals(new BusStop(markt, "Markt", 51.5, 7.25, true), all.get(0).getBusStop());
        assertEquals("Bahnhof", all.get(1).getBusStop().getName());
        assertEquals("markt.mp3", all.get(2).getStop().getAudioFile());
        // The unbooked on-demand stop at 8:30 is left out, which leaves two stops.
        assertEquals(2, s.fetchStopsWithRouteOrderedAsListOnDemand(1).size());
        // The moved-to cursor is empty while the on-demand stop is not booked.
        assertTrue(s.fetchStopsWithRouteOrderedAndMovedToAsListOnDemand(1, onDemand).isAfterLast());
        assertEquals("Bahnhof", s.fetchStopsWithRouteOrderedByNameAsList(1).get(0).getBusStop().getName());

        tmp.bookOnTablet(onDemand);
        ListCursor<StopBusStop> cur = s.fetchStopsWithRouteOrderedAndMovedToAsListOnDemand(1, onDemand);
        // Once the stop is booked it is listed again, and the cursor stands on it at index 1,
        // between 8:00 and 9:05.
        assertEquals(1, cur.getPosition());
        assertTrue(cur.get().getStop().isOnDemand());
        assertEquals(late, s.fetchStopWithBusstopName(1, "Markt", 9, 5).getStop().getId());
        // There is no stop at 9:06, so the result is null rather than the nearest stop.
        assertNull(s.fetchStopWithBusstopName(1, "Markt", 9, 6));
        // Only Feld has no stop assigned to it.
        assertEquals(Arrays.asList(new BusStop(frei, "Feld", 50.0, 6.0, false)), b.fetchAllBusStopsNotAssigned());
        // Positions follow name order: Bahnhof 0, Feld 1, Markt 2.
        assertEquals(bahnhof, b.getRowIdByPos(0));
        assertEquals(2, b.fetchPositionOfBusStopInAllBusStops(markt));
        b.close();
        s.close();
        tmp.close();
    }

    @Test
    public void tabletBookingsCountUpAndDownAndServerRowsAreLeftAlone() {
        TmpOnDemandStopDbAdapter tmp = new TmpOnDemandStopDbAdapter(ctx).open();
        // Row 5 is created without the tablet flag. A tablet booking on it returns -1, and a
        // tablet cancel leaves it in place.
        tmp.create(5);
        assertEquals(-1, tmp.bookOnTablet(5));
        tmp.cancelOnTablet(5);
        assertTrue(tmp.exists(5));
        long row = tmp.bookOnTablet(6);
        // Booking stop 6 twice returns the same row. It takes two cancels to remove it, one for
        // each booking.
        assertEquals(row, tmp.bookOnTablet(6));
        tmp.cancelOnTablet(6);
        assertTrue(tmp.exists(6));
        tmp.cancelOnTablet(6);
        assertFalse(tmp.exists(6));

        tmp.bookOnTablet(7);
        tmp.bookOnTablet(8);
        SQLiteDatabase db = ctx.openOrCreateDatabase(DbAdapter.DATABASE_NAME, 0, null);
        // Moves stop 8's booking two days back, before the cleanup cut-off, while stop 7 keeps
        // today's timestamp.
        db.execSQL("UPDATE tmp_on_demand_stop SET inserted_at = date('now', '-2 days') WHERE stop_id = 8");
        db.close();
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // inserted_at is UTC, the cut-off a local date
        try {
            tmp.cleanup();
        } finally {
            TimeZone.setDefault(zone);
        }
        assertTrue(tmp.exists(7));
        assertFalse(tmp.exists(8));
        // Cleanup also removes row 5, which was created by create and not booked on the tablet,
        // even though it is from today.
        assertFalse(tmp.exists(5));
        tmp.close();
    }

    @Test
    public void zoneMatrixCreatorFillsBothDirectionsAndUpdatesOnReimport() {
        List<ZoneMatrixElement> file = Arrays.asList(
                new ZoneMatrixElement("Nord", "Sued", 3, 1, "Normal"),
                new ZoneMatrixElement("Nord", "Mitte", 2, 2, "Kind"));
        // Two file rows become four matrix rows, one for each direction; the three zones and two
        // tariffs are created along the way.
        assertEquals(4, ZoneMatrixCreator.createZoneMatrix(file, ctx, true, true));
        // Reimport updates the forward rows only; nothing new is counted.
        assertEquals(0, ZoneMatrixCreator.createZoneMatrix(Arrays.asList(
                new ZoneMatrixElement("Nord", "Sued", 5, 1, "Kind")), ctx, false, false));

        ZoneDbAdapter z = new ZoneDbAdapter(ctx).open();
        TariffDbAdapter t = new TariffDbAdapter(ctx).open();
        ZoneMatrixDbAdapter m = new ZoneMatrixDbAdapter(ctx).open();
        long nord = z.getRowIdByName("Nord"), sued = z.getRowIdByName("Sued"), mitte = z.getRowIdByName("Mitte");
        long kind = t.getRowIdByName("Kind");
        assertEquals(3, z.fetchAllAsList().size());
        ZoneInfo forward = m.fetchZoneInfo(nord, sued);
        // The reimport changed Nord-Sued to distance 5 and tariff Kind, while Sued-Nord keeps the
        // first import's 3.
        assertEquals(5, forward.getZoneDistance());
        assertEquals(kind, forward.getTariffId());
        assertEquals(3, m.fetchZoneInfo(sued, nord).getZoneDistance());
        // Several possible zones: the lowest prio wins.
        assertEquals(5, m.fetchZoneInfo(Arrays.asList(nord), Arrays.asList(mitte, sued)).getZoneDistance());
        // A missing pair returns the shared empty instance, so identity is checked rather than
        // equality.
        assertSame(ZoneInfo.empty(), m.fetchZoneInfo(sued, mitte));
        z.close();
        t.close();
        m.close();

        ZoneMatrixTariffZoneDbAdapter full = new ZoneMatrixTariffZoneDbAdapter(ctx).open();
        List<ZoneMatrixTariffZone> rows = full.fetchAllAsList();
        assertEquals(4, rows.size());
        assertEquals("Nord", rows.get(0).getZone1().getName());
        assertEquals("Kind", rows.get(0).getTariff().getName());
        full.close();

        BusStopZoneDbAdapter bz = new BusStopZoneDbAdapter(ctx).open();
        bz.createBusStopZone(1, nord);
        bz.createBusStopZone(1, mitte);
        assertTrue(bz.exists(1, mitte));
        assertFalse(bz.exists(2, mitte));
        // Zone ids come back in the order they were linked to bus stop 1.
        assertEquals(Arrays.asList(nord, mitte), bz.fetchZoneIds(1));
        bz.close();
    }
}
