package com.android.BuergerBus.db.adapter;

import android.content.Context;

import com.android.BuergerBus.db.entity.HasId;
import com.android.BuergerBus.db.entity.Tariff;
import com.android.BuergerBus.db.entity.Zone;
import com.android.BuergerBus.db.entity.ZoneMatrixEntry;
import com.android.BuergerBus.db.entity.ZoneMatrixTariffZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This database adapter combines the zone matrix information with its zones and tariffs.
 * Queries zoneMatrixDbAdapter for all the zone matrix information, then tariffDbAdapter for the tariff information and zoneDbAdapter for the zone information.
 * The entries are turned into ZoneMatrixTariffZone objects.
 */
public class ZoneMatrixTariffZoneDbAdapter {

    private ZoneDbAdapter zoneDbAdapter;
    private TariffDbAdapter tariffDbAdapter;
    private ZoneMatrixDbAdapter zoneMatrixDbAdapter;

    public ZoneMatrixTariffZoneDbAdapter(Context context) {
        this.zoneDbAdapter      = new ZoneDbAdapter(context);
        this.tariffDbAdapter    = new TariffDbAdapter(context);
        this.zoneMatrixDbAdapter= new ZoneMatrixDbAdapter(context);
    }

    /**
     * Each adapter opens its own helper on the shared database file. close() must be called to
     * release all three.
     */
    public ZoneMatrixTariffZoneDbAdapter open() {
        this.zoneDbAdapter.open();
        this.tariffDbAdapter.open();
        this.zoneMatrixDbAdapter.open();
        return this;
    }

    public void close() {
        this.zoneDbAdapter.close();
        this.tariffDbAdapter.close();
        this.zoneMatrixDbAdapter.close();
    }


    /**
     * Fetches information of all entries in the database as list.
     *
     * @return the relevant data on every entry in the database
     */
    public List<ZoneMatrixTariffZone> fetchAllAsList() {
        // Zones and tariffs are loaded once into id maps, so each matrix row is resolved by a map
        // lookup instead of a query per row.
        Map<Long, Zone> zoneMap = createIdMap(zoneDbAdapter.fetchAllAsList());
        Map<Long, Tariff> tariffMap = createIdMap(tariffDbAdapter.fetchAllAsList());
        tariffMap.put(Tariff.NONE.getId(), Tariff.NONE);

        List<ZoneMatrixEntry> zoneMatrix = zoneMatrixDbAdapter.fetchAllAsList();
        List<ZoneMatrixTariffZone> completeZoneMatrix = new ArrayList<>();
        for (ZoneMatrixEntry entry : zoneMatrix) {
            // A zone or tariff id with no loaded entry becomes null here, because Map.get returns
            // null for a missing key; tariff -1 is Tariff.NONE.
            ZoneMatrixTariffZone fullEntry = new ZoneMatrixTariffZone(
                    zoneMap.get(entry.getZone1Id()),
                    zoneMap.get(entry.getZone2Id()),
                    entry.getDistance(),
                    entry.getPriority(),
                    tariffMap.get(entry.getTariffId())
            );
            completeZoneMatrix.add(fullEntry);
        }

        return completeZoneMatrix;
    }


    private <T extends HasId> Map<Long, T> createIdMap(List<T> list) {
        Map<Long, T> map = new HashMap<>();
        for(T t: list) {
            // If two elements share an id, the later one replaces the earlier.
            map.put(t.getId(), t);
        }
        return map;
    }

}
