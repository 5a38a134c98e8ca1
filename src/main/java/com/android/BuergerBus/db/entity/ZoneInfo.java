/*
 * Pairs a zone distance with a tariff id. The two shared instances both carry distance 1 and
 * NO_TARIFF (-1); they are separate objects, so only a reference comparison tells what empty()
 * returned from what ignore() returned.
 */
package com.android.BuergerBus.db.entity;

public class ZoneInfo {

    public static final long NO_TARIFF = -1;
    public static final int DEFAULT_DISTANCE = 1;
    private static ZoneInfo empty = new ZoneInfo(DEFAULT_DISTANCE, NO_TARIFF);
    private static ZoneInfo ignore = new ZoneInfo(DEFAULT_DISTANCE, NO_TARIFF);
    private long zoneDistance;
    private long tariffId;

    public ZoneInfo(long zoneDistance, long tariffId) {
        this.zoneDistance = zoneDistance;
        this.tariffId = tariffId;
    }

    public static ZoneInfo ignore() {
        return ignore;
    }

    public static ZoneInfo empty() {
        return empty;
    }

    public long getZoneDistance() {
        return zoneDistance;
    }

    public long getTariffId() {
        return tariffId;
    }
}
