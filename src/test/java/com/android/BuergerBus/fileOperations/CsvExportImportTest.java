package com.android.BuergerBus.fileOperations;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.BuergerBus.db.DataElement;
import com.android.BuergerBus.db.ZoneMatrixCreator;
import com.android.BuergerBus.db.adapter.*;
import com.android.BuergerBus.db.enums.TicketType;
import com.android.BuergerBus.fileOperations.elements.*;
import com.android.BuergerBus.util.ExternalSDCard;
import com.android.BuergerBus.util.SimpleTime;
import com.lambdaworks.crypto.SCryptUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Each CSV export of the general settings reads back into the same rows, driven through the calls
 * GeneralSettingsActivity and RouteImporter make, in their order. The file operations that keep a
 * context (route prices, zone matrix, bus-stop zones) are singletons: each is used in one test only.
 */
@RunWith(RobolectricTestRunner.class)
public class CsvExportImportTest {

    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        new DbAdapter(ctx).open().close();
        ExternalSDCard.setRemovableSDCardPath(card.getRoot().getPath());
    }

    /** GeneralSettingsActivity.exportCsvDialog on a new file: exportCsv, then close. */
    private void export(ElementDbAdapter eda, FileOperations fo) {
        Cursor cur = eda.fetchAll();
        ArrayList<DataElement> elements = new ArrayList<>();
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) elements.add(fo.fromCursor(cur));
        cur.close();
        fo.writeElements(elements, ctx);
        eda.close();
    }

    private List<String> rows(String sql) {
        SQLiteDatabase db = ctx.openOrCreateDatabase(DbAdapter.DATABASE_NAME, 0, null);
        Cursor c = db.rawQuery(sql, null);
        List<String> rows = new ArrayList<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) row.append(c.getString(i)).append('|');
            rows.add(row.toString());
        }
        c.close();
        db.close();
        return rows;
    }

    private void busStops(BusStopDbAdapter b) {
        b.createBusStop("Markt", 51.123456f, 7.654321f, true);
        b.createBusStop("Bahnhof", 50.5f, -6.25f, false);
    }

    @Test
    public void driversReadBackWithTheirPinHash() {
        DriverDbAdapter d = new DriverDbAdapter(ctx).open();
        d.createDriver("Max", "Adler", 1, SCryptUtil.scrypt("1234", 1024, 1, 1));
        d.createDriver("Eva", "Zander", 0, SCryptUtil.scrypt("0000", 1024, 1, 1));
        String sql = "SELECT firstname, lastname, sex, pin FROM driver ORDER BY lastname";
        List<String> before = rows(sql);
        export(d, DriverFileOperations.getInstance());
        assertTrue(DriverFileOperations.getInstance().checkFileExists());

        // importDriversCsv(true)
        d = new DriverDbAdapter(ctx).open();
        d.deleteAllDrivers();
        for (DriverElement e : DriverFileOperations.readDriverElements())
            assertTrue(d.createDriver(e.getFirstname(), e.getName(), e.getSex(), e.getPin()) > 0);
        d.close();
        assertEquals(before, rows(sql));
        assertTrue(SCryptUtil.check("1234", rows(sql).get(0).split("\\|")[3]));
    }

    @Test
    public void busStopsReadBackWithPositionAndMandatoryFlag() {
        BusStopDbAdapter b = new BusStopDbAdapter(ctx).open();
        busStops(b);
        String sql = "SELECT name, latitude, longitude, mandatory FROM busstop ORDER BY name";
        List<String> before = rows(sql);
        export(b, BusStopFileOperations.getInstance());

        // importBusStopsCsv(true)
        b = new BusStopDbAdapter(ctx).open();
        b.deleteAllBusStops();
        for (BusStopElement e : BusStopFileOperations.readBusStopElements())
            assertTrue(b.createBusStop(e.getName(), e.getLatitude(), e.getLongitude(), e.getMandatory() != 0) > 0);
        b.close();
        assertEquals(before, rows(sql));
    }

    /** RouteImporter.importRoutesCsv(DELETE_BEFORE_IMPORT): its calls in its order; a missing bus stop fails here. */
    private int importRoutes() {
        RouteDbAdapter r = new RouteDbAdapter(ctx).open();
        StopDbAdapter s = new StopDbAdapter(ctx).open();
        BusStopDbAdapter b = new BusStopDbAdapter(ctx).open();
        RoutePriceDbAdapter rp = new RoutePriceDbAdapter(ctx).open();
        PriceDbAdapter p = new PriceDbAdapter(ctx).open();
        r.deleteAllRoutes();
        s.deleteAllStops();
        rp.deleteAll();
        List<DataElement> elements = RouteFileOperations.readRouteElements();
        Map<String, String> audio = AudioFileOperations.readAudioFiles();
        Map<String, String> onDemand = OnDemandFileOperations.readOnDemandStops();
        int routes = 0;
        long routeId = -1;
        String routeName = "";
        for (DataElement de : elements) {
            if (de instanceof RouteNameElement) {
                RouteNameElement rne = (RouteNameElement) de;
                routeId = r.getRowIdByName(rne.getName());
                if (routeId == -1 && (routeId = r.createRoute(rne.getName(), rne.isDayActive(0), rne.isDayActive(1),
                        rne.isDayActive(2), rne.isDayActive(3), rne.isDayActive(4), rne.isDayActive(5), rne.isDayActive(6))) > 0) {
                    routes++;
                    routeName = rne.getName();
                }
            } else if (routeId != -1) {
                RouteElement re = (RouteElement) de;
                long busStopId = b.getRowIdByName(re.getName());
                assertNotEquals(re.getName(), -1, busStopId);
                for (SimpleTime t : re.getTimes()) {
                    if (t.isEmpty()) continue;
                    String key = routeName + ";" + re.getName() + ";" + t.getHHMM();
                    String file = audio.get(key);
                    s.createStop(t.getHours(), t.getMinutes(), routeId, busStopId, file == null ? "" : file,
                            onDemand.containsKey(key) ? Integer.parseInt(onDemand.get(key)) : 0);
                }
            }
        }
        for (DataElement de : RoutePriceFileOperations.readRoutePriceElements()) {
            RoutePriceElement rpe = (RoutePriceElement) de;
            rp.createRoutePrice(r.getRowIdByName(rpe.getRouteName()), p.getRowIdByName(rpe.getPriceName()));
        }
        p.close();
        rp.close();
        r.close();
        s.close();
        b.close();
        return routes;
    }

    @Test
    public void routesReadBackWithWeekdaysStopsAudioOnDemandAndPrices() {
        BusStopDbAdapter b = new BusStopDbAdapter(ctx).open();
        busStops(b);
        long markt = b.getRowIdByName("Markt"), bahnhof = b.getRowIdByName("Bahnhof");
        b.close();
        RouteDbAdapter r = new RouteDbAdapter(ctx).open();
        long l1 = r.createRoute("Linie 1", true, false, true, false, false, false, false);
        long l2 = r.createRoute("Linie 2", false, false, false, false, false, true, true);
        r.createRoute("Linie 3", false, false, false, false, false, false, false);
        r.close();
        StopDbAdapter s = new StopDbAdapter(ctx).open();
        s.createStop(8, 0, l1, markt, "markt.mp3", 0);
        s.createStop(8, 15, l1, bahnhof, "", 1);
        for (int h = 9; h <= 12; h++) s.createStop(h, 0, l1, markt, "", 0); // five times at Markt: two lines
        s.createStop(7, 5, l2, bahnhof, "bahnhof.mp3", 1);
        s.close();
        PriceDbAdapter p = new PriceDbAdapter(ctx).open();
        long einzel = p.createPrice("Einzel", 2.5f, 1, 1, 0xff393c39, 1, 0, 0, 1, -1, 0, "SINGLE");
        long kind = p.createPrice("Kind", 1.0f, 2, 1, 0xff393c39, 1, 0, 0, 1, -1, 0, "SINGLE");
        p.close();
        RoutePriceDbAdapter rp = new RoutePriceDbAdapter(ctx).open();
        rp.createRoutePrices((int) l1, Arrays.asList(einzel));
        rp.createRoutePrices((int) l2, Arrays.asList(einzel, kind));
        rp.close();

        String routeSql = "SELECT name, weekdaymo, weekdaytu, weekdaywe, weekdayth, weekdayfr, weekdaysa, weekdaysu FROM route ORDER BY name";
        String stopSql = "SELECT r.name, b.name, s.hour, s.minute, s.audiofile, s.on_demand FROM stop s"
                + " JOIN route r ON r._id = s.connectedroute JOIN busstop b ON b._id = s.connectedbusstop ORDER BY 1, 3, 4";
        String priceSql = "SELECT r.name, p.name FROM route_price rp JOIN route r ON r._id = rp.route_id"
                + " JOIN price p ON p._id = rp.price_id ORDER BY 1, 2";
        List<String> routes = rows(routeSql), stops = rows(stopSql), prices = rows(priceSql);
        assertEquals(7, stops.size());

        // buttonExportRoutes: routes (with the audio and on-demand side files), then route prices
        export(new RouteDbAdapter(ctx).open(), RouteFileOperations.getInstance());
        export(new RoutePriceDbAdapter(ctx).open(), RoutePriceFileOperations.getInstance(ctx));

        assertEquals(3, importRoutes());
        assertEquals(routes, rows(routeSql));
        assertEquals(stops, rows(stopSql));
        assertEquals(prices, rows(priceSql));
    }

    @Test
    public void pricesReadBackWithTheirTariffOrNone() {
        PriceDbAdapter p = new PriceDbAdapter(ctx).open();
        TariffDbAdapter t = new TariffDbAdapter(ctx).open();
        p.createPrice("Einzel", 2.5f, 1, 1, 0xff393c39, 1, 1, 0, 2, t.getOrCreateTariff("Normal"), 0, "SINGLE");
        p.createPrice("10er", 20f, 2, 0, 0xff123456, 0, 0, 1, 1, -1, 1, TicketType.MULTI.name());
        t.close();
        String sql = "SELECT p.name, value, pos, print, color, count_in_stats, open_cash_drawer, print_storno, zone_distance,"
                + " t.name, checkout_instantly, ticket_type FROM price p LEFT JOIN tariff t ON t._id = p.tariff ORDER BY pos";
        List<String> before = rows(sql);
        export(p, new PriceFileOperations(ctx));

        // importPricesCsv(true) without a route-price file
        p = new PriceDbAdapter(ctx).open();
        t = new TariffDbAdapter(ctx).open();
        p.deleteAll();
        for (PriceElement e : PriceFileOperations.readPriceElements())
            assertTrue(p.createPrice(e.getName(), e.getValue(), e.getPos(), e.getPrint(), e.getColor(), e.getCountInStats(),
                    e.getOpenCashDrawer(), e.getPrintStorno(), e.getZoneDistance(), t.getOrCreateTariff(e.getTariffName()),
                    e.getCheckoutInstantly(), e.getTicketType().name()) > 0);
        assertEquals(1, t.fetchAllAsList().size());
        p.close();
        t.close();
        assertEquals(before, rows(sql));
    }

    @Test
    public void zoneMatrixReadsBackWithBusStopZones() {
        BusStopDbAdapter b = new BusStopDbAdapter(ctx).open();
        busStops(b);
        long markt = b.getRowIdByName("Markt"), bahnhof = b.getRowIdByName("Bahnhof");
        b.close();
        // As ZoneMatrixSettingsActivity saves its table; a blank tariff field means no tariff.
        ZoneMatrixCreator.createZoneMatrix(Arrays.asList(new ZoneMatrixElement("Nord", "Sued", 2, 1, "Normal"),
                new ZoneMatrixElement("Nord", "Nord", 1, 2, "")), ctx, false, true);
        ZoneDbAdapter z = new ZoneDbAdapter(ctx).open();
        BusStopZoneDbAdapter bz = new BusStopZoneDbAdapter(ctx).open();
        bz.createBusStopZone(markt, z.getRowIdByName("Nord"));
        bz.createBusStopZone(markt, z.getRowIdByName("Sued"));
        bz.createBusStopZone(bahnhof, z.getRowIdByName("Sued"));
        z.close();
        bz.close();
        String matrixSql = "SELECT z1.name, z2.name, distance, prio, t.name FROM zonematrix m JOIN zone z1 ON z1._id = m.zone1"
                + " JOIN zone z2 ON z2._id = m.zone2 LEFT JOIN tariff t ON t._id = m.tariff ORDER BY 1, 2";
        String zoneSql = "SELECT b.name, z.name FROM busstop_zone bz JOIN busstop b ON b._id = bz.busstop"
                + " JOIN zone z ON z._id = bz.zone ORDER BY 1, 2";
        List<String> matrix = rows(matrixSql), zones = rows(zoneSql);
        assertEquals(3, matrix.size());

        // buttonExportZoneMatrix: bus-stop zones, then the matrix
        export(new BusStopZoneDbAdapter(ctx).open(), BusStopZoneFileOperations.getInstance(ctx));
        export(new ZoneMatrixDbAdapter(ctx).open(), ZoneMatrixFileOperations.getInstance(ctx));

        // importZoneMatrixCsv(true), one direction
        List<ZoneMatrixElement> file = ZoneMatrixFileOperations.readElements();
        ZoneMatrixDbAdapter m = new ZoneMatrixDbAdapter(ctx).open();
        z = new ZoneDbAdapter(ctx).open();
        bz = new BusStopZoneDbAdapter(ctx).open();
        b = new BusStopDbAdapter(ctx).open();
        TariffDbAdapter t = new TariffDbAdapter(ctx).open();
        bz.deleteAll();
        assertEquals(3, ZoneMatrixCreator.createZoneMatrix(file, m, z, t, true, false));
        for (BusStopZoneElement e : BusStopZoneFileOperations.readElements())
            bz.createBusStopZone(b.getRowIdByName(e.getBusStopName()), z.getOrCreateZone(e.getZone()));
        m.close();
        z.close();
        bz.close();
        b.close();
        t.close();
        assertEquals(matrix, rows(matrixSql));
        assertEquals(zones, rows(zoneSql));

        // The zone matrix editor lists every row with its tariff name.
        ZoneMatrixTariffZoneDbAdapter editor = new ZoneMatrixTariffZoneDbAdapter(ctx).open();
        List<String> tariffs = new ArrayList<>();
        for (com.android.BuergerBus.db.entity.ZoneMatrixTariffZone row : editor.fetchAllAsList()) tariffs.add(row.getTariff().getName());
        editor.close();
        assertEquals(3, tariffs.size());
        assertTrue(tariffs.contains(""));
    }
}
